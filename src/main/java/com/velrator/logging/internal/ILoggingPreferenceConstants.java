package com.velrator.logging.internal;

/**
 * Preference constants for the logging plugin.
 */
@SuppressWarnings("nls") // No Nls analyze for preference constant strings
public interface ILoggingPreferenceConstants {

	/** Health Monitor Logging preference settings */
	String KEY_ENABLE_LOGGING = "enableLogging"; //$NON-NLS-1$
	/** Default setting for logging enable */
	boolean DEFAULT_ENABLE_LOGGING = false;
	/** Velrator Reporting preference settings */
	String KEY_ENABLE_REPORTING = "enableReporting"; //$NON-NLS-1$
	/** Default setting for reporting enable */
	boolean DEFAULT_ENABLE_REPORTING = false;
	/** Logging preference settings */
	String KEY_LOGGING_STARTUP_SHOWN = "loggingStartupShown"; //$NON-NLS-1$
	/** User agreement tracking ID */
	String KEY_AGREEMENT_ID = "agreementId"; //$NON-NLS-1$
	/** Interval of the reporting schedule */
	String KEY_REPORTING_TIMER = "reportingScheduleInterval";  //$NON-NLS-1$
	/** Default setting for reporting timer value */
	int DEFAULT_REPORTING_TIMER_VALUE = 180;
	/** Suppress reporting backend entirely (Boolean system variable) */
	String KEY_SUPPRESS_REPORTING = "velrator.logging.disableReporting"; //$NON-NLS-1$
	/** Override for the send data function (Boolean system variable) */
	String KEY_SEND_DATA_INTERVAL_OVERRIDE = "velrator.logging.sendDataIntervalOverride"; //$NON-NLS-1$
	/** Value for the send data interval override if its enabled (Integer system variable) */
	String KEY_SEND_DATA_INTERVAL_OVERRIDE_VALUE = "velrator.logging.sendDataIntervalOverrideValue"; //$NON-NLS-1$
	/** Allow exception upload files to stay on the PC after transfer (Boolean system variable) */
	String KEY_PRESERVE_REPORTING_FILES = "velrator.logging.preserveReportingFiles"; //$NON-NLS-1$
}
