/*
 * Stand-in for the Facebook SDK's FacebookError (sign-in service, not rebuilt): an error that the
 * service reports to a Facebook.DialogListener.
 */
package com.valvovan.mom_brush.rolling.advanced.sns.facebook;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only a message, unlike the SDK's FacebookError, which also carries an error type and
	 * code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
