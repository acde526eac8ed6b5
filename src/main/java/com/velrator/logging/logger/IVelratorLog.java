/*
 * Declares logging calls by severity: numbered errors with an optional cause, numbered warnings,
 * info, trace text, and events.
 */
package com.velrator.logging.logger;

public interface IVelratorLog {

	void logError(int errorNumber, String errorMsg);

	void logError(int errorNumber, String errorMsg, Throwable t);

	void logWarning(int warningNumber, String warningMsg);

	void logInfo(String infoMsg);

	void logTraceMessage(String traceMsg);

	/**
	 * @param event
	 */
	void logEvent(IVelratorLogEvent event);

}
