/*
 * Error object carrying a message, a numeric error code and the failing URL, readable only through
 * package-private getters.
 */
package com.valvovan.mom_brush.rolling.advanced.sns.facebook;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	private int m_errorCode;
	private String m_failingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		m_errorCode = errorCode;
		m_failingUrl = failingUrl;

	}

	int getErrorCode() {
		return m_errorCode;
	}

	String getFailingUrl() {
		return m_failingUrl;
	}
}
