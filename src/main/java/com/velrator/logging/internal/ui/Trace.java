/*
 * Prints debug lines to standard output for two tracing areas, each switched by a static flag.
 * Both flags are set once, when the class loads, from Eclipse debug options prefixed by the plugin
 * id. Callers pass one of these flags to debug, which prints only when that flag is true.
 */
package com.velrator.logging.internal.ui;

import com.velrator.logging.VelratorLoggingPlugin;

import org.eclipse.core.runtime.Platform;

@SuppressWarnings("nls")
public class Trace {

	private static final String TRACE_PREFIX = "Velrator Logging/Reporting: ";

	public static final boolean DEFAULT = false;

	public static boolean DEBUG_VELRATOR_DATA_REPORTER = DEFAULT;
	public static final String DEBUG_VELRATOR_DATA_REPORTER_LABEL = "VelratorDataReporter";
	public static boolean DEBUG_VELRATOR_REPORTING_LIBRARY = DEFAULT;
	public static final String DEBUG_VELRATOR_REPORTING_LIBRARY_LABEL = "ReportingLibrary";

	static {
		// Both sub-options are read only when the master "/debug" option is true. Otherwise both
		// flags stay false, even if a sub-option is set.
		if (getDebugOption("/debug")) {
			DEBUG_VELRATOR_DATA_REPORTER = getDebugOption("/debug/" + DEBUG_VELRATOR_DATA_REPORTER_LABEL);
			DEBUG_VELRATOR_REPORTING_LIBRARY = getDebugOption("/debug/" + DEBUG_VELRATOR_REPORTING_LIBRARY_LABEL);
		}
	}

	/**
	 * Cannot construct Trace
	 */
	private Trace() {

	}

	private static boolean getDebugOption(String option) {
		// Putting the literal first makes an unset option, which comes back as null, evaluate to
		// false.
		return "true".equalsIgnoreCase(Platform.getDebugOption(VelratorLoggingPlugin.PLUGIN_ID + option));
	}


	/**
	 * Print out a debug message
	 * @param debugEnabled control switch
	 *
	 * @param debugElement
	 * @param debugMessage
	 */
	public static void debug(boolean debugEnabled, String debugElement, String debugMessage) {
		if (debugEnabled) {
			// For example, this prints "Velrator Logging/Reporting: VelratorDataReporter: sent"
			// for element VelratorDataReporter and message "sent".
			System.out.println(TRACE_PREFIX + debugElement + ": " + debugMessage);
		}
	}
}
