package com.velrator.logging.logger;

import org.eclipse.core.runtime.IPath;

/**
 * Trace messages and events are each tagged with the name of the calling component.
 */
public interface IVelratorLogger {
	/**
	 * Log a message to the trace file
	 * @param component
	 * @param message
	 */
	void logTraceMessage(String component, String message);

	/**
	 * Log an event to the trace file
	 * @param component
	 * @param event
	 */
	void logEvent(String component, IVelratorLogEvent event);

	/**
	 * Get the directory where the Velrator log file resides.
	 */
	IPath getLogFileDirectory();

}
