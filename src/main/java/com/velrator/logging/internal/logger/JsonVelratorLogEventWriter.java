package com.velrator.logging.internal.logger;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.logger.IVelratorLogEventObject;
import com.velrator.logging.logger.IVelratorLogEventWriter;
import com.velrator.logging.logger.VelratorLogEventWriterException;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Log event writer in JSON format.
 */
public class JsonVelratorLogEventWriter implements IVelratorLogEventWriter {

	/** Actual writer */
	private JSONWriter fWriter;

	/**
	 * Create a JSON log event writer
	 * @param writer JSON writer to use
	 */
	public JsonVelratorLogEventWriter(JSONWriter writer) {
		// Every write method starts with key(), so the writer must already be positioned inside an
		// open JSON object.
		fWriter = writer;
	}

	/**
	 * Helper to create a new IO exception.
	 * @param message The message to attach to the exception.
	 * @param ex The exception to attach to the newly created exception.
	 * @return The new VelratorLogEventWriterException built from the inputs.
	 */
	private static VelratorLogEventWriterException newException(String message, JSONException ex) {
		// Wraps the JSON failure in an ERROR status tagged with this plugin's ID, keeping the
		// cause.
		return new VelratorLogEventWriterException(new Status(IStatus.ERROR, VelratorLoggingPlugin.PLUGIN_ID, message, ex));
	}

	/*
	 * (non-Javadoc)
	 * @see com.velrator.logging.logger.IVelratorLogEventWriter#writeArray(java.lang.String, java.lang.String[])
	 */
	@Override
	public void writeArray(String key, String[] values) throws VelratorLogEventWriterException
	{
		try{
			// Write out the name
			fWriter.key(key).array();
			// An empty values array writes "key":[]. A null array throws NullPointerException in
			// the for-each loop.
			for (String value : values)
			{
				fWriter.value(value);
			}
			fWriter.endArray();
		}catch(JSONException e){
			throw newException("Error writing array", e);  //$NON-NLS-1$
		}
	}

	/**
	 * Write a log Velrator log event object to the output writer.
	 * @param obj Velrator log event object to write
	 * @throws JSONException On failure
	 */
	private void writeEventObject(IVelratorLogEventObject obj) throws JSONException {
		fWriter.object();
		// Attributes are written in the map's iteration order. getAttributes() must not return
		// null here, because the loop dereferences it.
		for (Map.Entry<String, String> entry : obj.getAttributes().entrySet()) {
			fWriter.key(entry.getKey()).value(entry.getValue());
		}
		fWriter.endObject();
	}

	/*
	 * (non-Javadoc)
	 * @see com.velrator.logging.logger.IVelratorLogEventWriter#writeArray(java.lang.String, com.velrator.logging.logger.IVelratorLogEventObject[])
	 */
	@Override
	public void writeArray(String key, IVelratorLogEventObject[] values)	throws VelratorLogEventWriterException {
		try{
			// Write out the name
			fWriter.key(key).array();
			for (IVelratorLogEventObject value : values)
			{
				writeEventObject(value);
			}
			fWriter.endArray();
		}catch(JSONException e){
			throw newException("Error writing object array", e);  //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velrator.logging.logger.IVelratorLogEventWriter#writeAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public void writeAttribute(String key, String value) throws VelratorLogEventWriterException {
		try{
			// Write out the name
			fWriter.key(key).value(value);
		}catch(JSONException e){
			throw newException("Error writing attribute", e);  //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velrator.logging.logger.IVelratorLogEventWriter#writeAttribute(java.lang.String, long)
	 */
	@Override
	public void writeAttribute(String key, long value) throws VelratorLogEventWriterException {
		try{
			// Write out the name
			fWriter.key(key).value(value);
		}catch(JSONException e){
			throw newException("Error writing array", e);  //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velrator.logging.logger.IVelratorLogEventWriter#writeAttribute(java.lang.String, com.velrator.logging.logger.IVelratorLogEventObject)
	 */
	@Override
	public void writeAttribute(String key, IVelratorLogEventObject value) throws VelratorLogEventWriterException {
		try{
			// Write out the name
			fWriter.key(key);
			// The object written here becomes the value of the key written just above.
			writeEventObject(value);
		}catch(JSONException e){
			throw newException("Error writing array", e);  //$NON-NLS-1$
		}
	}
}
