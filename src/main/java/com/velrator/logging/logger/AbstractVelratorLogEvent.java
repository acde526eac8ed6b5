/*
 * Stamps each event with the current UTC time once, when the object is constructed. getTimeStamp
 * is final, so subclasses cannot change it.
 */
package com.velrator.logging.logger;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;

public abstract class AbstractVelratorLogEvent implements IVelratorLogEvent {

	private ZonedDateTime fTimeStamp = ZonedDateTime.now(ZoneOffset.UTC);

	/* (non-Javadoc)
	 * @see com.velrator.logging.logger.IVelratorLogEvent#getTimeStamp()
	 */
	@Override
	public final Temporal getTimeStamp() {
		return fTimeStamp;
	}

}
