/*
 * Stand-in for the host product's sign-in service interface, which no registry serves.
 * It holds only the members that com.velrator.logging calls.
 */
package com.velrator.myrenesas;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

/**
 * Sign-in service of the host product, registered as an OSGi service.
 */
public interface IMyVelrator {

	/**
	 * Logs the user in.
	 * @param shell Shell to show a prompt on
	 * @param forcePrompt True to ask the user, false to log in with what is kept
	 * @return OK when the user is logged in
	 * @throws MyVelratorException When the login fails
	 * @throws InterruptedException When the login is cancelled
	 */
	IStatus login(Shell shell, boolean forcePrompt) throws MyVelratorException, InterruptedException;

	/**
	 * @return True after a login that returned OK
	 */
	boolean isLoggedIn();

	/**
	 * @return True when the user agreed to share usage data
	 * @throws MyVelratorException When the answer cannot be read
	 */
	boolean isReportingEnabled() throws MyVelratorException;

	/**
	 * @return True when an updated privacy policy must be agreed to
	 */
	boolean isReportingAgreementRequired();

	/**
	 * Builds the body that is posted to the set-info URL.
	 * @param apiType API type of the data
	 * @param data Data to send
	 * @param compress True to gzip and Base64-encode the data
	 * @return The request body
	 */
	String getReportingContent(String apiType, String data, boolean compress);
}
