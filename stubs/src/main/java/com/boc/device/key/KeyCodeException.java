/*
 * Stand-in for the bank app's key-driver API, which the host app hands to the plug-in; only the
 * members that com.mividex.boc and its callers use.
 */
package com.boc.device.key;

public class KeyCodeException extends Exception {
	private final int errorCode;

	public KeyCodeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
