package com.velrator.logging.logger;

import java.util.Map;

/**
 * A nested value that a writer can emit as an attribute or as an array element.
 */
public interface IVelratorLogEventObject {

	/**
	 * (Optional) specialized attributes unique to the IVelratorLogEventObject
	 *
	 * <p>Note: there's no guarantee that the attribute map will reflect any future changes to the IVelratorLogEventObject</p>
	 */
	Map<String, String> getAttributes();

}
