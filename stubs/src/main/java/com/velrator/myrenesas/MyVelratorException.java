/*
 * Stand-in for the host product's sign-in service exception, which no registry serves.
 */
package com.velrator.myrenesas;

/**
 * Failure of the sign-in service.
 */
public class MyVelratorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Kinds of failure of the sign-in service.
	 */
	public enum ExceptionType {
		/** The user's answer could not be stored */
		STORAGE_FAILED("Could not store the reporting agreement"); //$NON-NLS-1$

		/** Message of this failure */
		private final String fErrorMessage;

		ExceptionType(String errorMessage) {
			fErrorMessage = errorMessage;
		}

		/**
		 * @return Message of this failure
		 */
		public String getErrorMessage() {
			return fErrorMessage;
		}
	}

	/** Kind of this failure */
	private final ExceptionType fExceptionType;

	/**
	 * @param exceptionType Kind of the failure
	 * @param cause Underlying exception
	 */
	public MyVelratorException(ExceptionType exceptionType, Throwable cause) {
		super(exceptionType.getErrorMessage(), cause);
		fExceptionType = exceptionType;
	}

	/**
	 * @return Kind of this failure
	 */
	public ExceptionType getExceptionType() {
		return fExceptionType;
	}
}
