package com.velrator.logging.logger;

import java.time.temporal.Temporal;
import java.util.Map;

public interface IVelratorLogEvent {

	/**
	 * @return the time stamp of the event
	 */
	Temporal getTimeStamp();

	/**
	 * Identifies the kind of event, separately from its attributes.
	 */
	String getTypeId();

	Map<String, String> getAttributes();
}
