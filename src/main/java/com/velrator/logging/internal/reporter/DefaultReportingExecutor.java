/*
 * Supplies a scheduled executor with a single worker thread, made by the nested factory, which
 * puts that thread in its own thread group named after the executor, with a numeric suffix for
 * each instance.
 */
package com.velrator.logging.internal.reporter;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Single-threaded executor used for the reporting library calls.
 *
 */
public class DefaultReportingExecutor extends ScheduledThreadPoolExecutor
{
    static class ReportingThreadFactory implements ThreadFactory
    {

        private String fThreadName;
        private Thread fThread;

        ReportingThreadFactory( String name )
        {
            fThreadName = name;
        }

        @Override
        public Thread newThread( Runnable r )
        {
            // Should only create 1 thread
            assert fThread == null;
            fThread = new Thread( new ThreadGroup( fThreadName ), r, fThreadName, 0 );
            return fThread;
        }

    }

    private static int fgInstanceCounter;


    public DefaultReportingExecutor()
    {
        // The static counter gives each new executor a name suffix one higher than the last,
        // starting at 0.
        super( 1, new ReportingThreadFactory( "Velrator Reporting-" + fgInstanceCounter++ ) );
    }
}
