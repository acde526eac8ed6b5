package com.velrator.logging.logger;

/**
 * An event that serializes its own content through a writer.
 */
public interface IVelratorLogCustomEvent extends IVelratorLogEvent {

	/**
	 * Serialize content of this custom log event
	 * @param output
	 * @throws VelratorLogEventWriterException
	 */
	void writeEventData(IVelratorLogEventWriter output) throws VelratorLogEventWriterException;
}
