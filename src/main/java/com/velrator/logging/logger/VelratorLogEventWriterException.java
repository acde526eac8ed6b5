/*
 * A checked exception for event writers that carries its detail in the IStatus passed to the
 * constructor, as CoreException does.
 */
package com.velrator.logging.logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class VelratorLogEventWriterException extends CoreException {

	private static final long serialVersionUID = 1L;

	public VelratorLogEventWriterException(IStatus status) {
		super(status);
	}
}
