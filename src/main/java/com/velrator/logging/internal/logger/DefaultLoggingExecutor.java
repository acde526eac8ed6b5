package com.velrator.logging.internal.logger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * The single threaded executor which works outside the OSGi/Equinox event system to monitor and sends logged events to the file system.
 */
public class DefaultLoggingExecutor extends ScheduledThreadPoolExecutor {
	/** Instance counter for this thread. */
	private static int fgInstanceCounter = 0;

	static class LoggingThreadFactory implements ThreadFactory
	{

		/**
		 * Constructor with name provided for threads
		 *
		 * @param name
		 */
		LoggingThreadFactory(String name)
		{
			fThreadName = name;
		}

		/** Thread Name*/
		private String fThreadName;
		/** The current thread only needed for debugging */
		@SuppressWarnings("unused") // This field is only here for debugging purposes
		Thread fThread;

		/*
		 * (non-Javadoc)
		 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
		 */
		@Override
		public Thread newThread(Runnable r)
		{
			// Each factory is meant to make a single thread, matching the pool size of one.
			assert fThread == null;
			// Each thread gets its own thread group with the same name. A stack size of 0 leaves
			// the JVM default.
			fThread =  new Thread(new ThreadGroup(fThreadName), r, fThreadName, 0);
			return fThread;
		}

	}

	/**
	 * One core thread means tasks run one at a time in submission order. The counter gives each
	 * executor a distinct suffix, such as "- 0" and then "- 1".
	 */
	public DefaultLoggingExecutor() {
		// Single threaded execution
		super(1, new LoggingThreadFactory("Reneas Logging - " + fgInstanceCounter++));
	}
}
