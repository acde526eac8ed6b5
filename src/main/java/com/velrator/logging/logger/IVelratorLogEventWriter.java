package com.velrator.logging.logger;

/**
 * Receives named values from a custom event. Any write may throw VelratorLogEventWriterException,
 * which writeEventData passes to its caller.
 */
public interface IVelratorLogEventWriter {
	void writeAttribute(String name, String value) throws VelratorLogEventWriterException;
	void writeAttribute(String name, long value) throws VelratorLogEventWriterException;
	void writeAttribute(String name, IVelratorLogEventObject object) throws VelratorLogEventWriterException;
	void writeArray(String name, String [] values) throws VelratorLogEventWriterException;
	void writeArray(String name, IVelratorLogEventObject [] values) throws VelratorLogEventWriterException;
}
