package com.galmefen.utils;

/**
 * Error of the device layers. The error code is set where the error arises (serial: -1, -2;
 * STXObj: -3 to -7); wrapping an STXException keeps its code, so it reaches the reply of
 * STX2Activate.
 */
public class STXException extends Exception {

	private int ErrorCode = 0;

	public STXException(String message) {
		super(message);
	}

	public STXException(String message, Throwable cause) {
		super(message, cause);
		keepErrorCode(cause);
	}

	public STXException(Throwable cause) {
		super(cause);
		keepErrorCode(cause);
	}

	private void keepErrorCode(Throwable cause) {
		if (cause instanceof STXException)
			this.ErrorCode = ((STXException) cause).getErrorCode();
	}

	public int getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(int ErrorCode) {
		this.ErrorCode = ErrorCode;
	}
}
