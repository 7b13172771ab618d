/*
 * Carries a numeric error code together with its message for a failed transport; the message is
 * also the exception's own message.
 */
package cn.m4399.operate;

public class TransportException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final String errorMessage;

	public TransportException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
