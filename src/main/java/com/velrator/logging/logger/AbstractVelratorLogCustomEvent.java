/*
 * Provides getAttributes that always returns null. Subclasses still supply getTypeId and
 * writeEventData.
 */
package com.velrator.logging.logger;

import java.util.Map;

public abstract class AbstractVelratorLogCustomEvent extends AbstractVelratorLogEvent implements IVelratorLogCustomEvent {

	/* (non-Javadoc)
	 * @see com.velrator.logging.logger.IVelratorLogEvent#getAttributes()
	 */
	@Override
	public Map<String, String> getAttributes() {
		return null;
	}

}
