package com.intel.stc.events;

/**
 * Stand-in for the vendor platform SDK's StcException (com.intel.stc.events), which no registry
 * serves: an error reported by the platform, with the platform's status code.
 */
public class StcException extends Exception {
	public final int errorCode;

	public StcException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public StcException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}
}
