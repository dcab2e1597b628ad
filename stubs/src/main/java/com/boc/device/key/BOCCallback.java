/*
 * Stand-in for the bank app's key-driver API, which the host app hands to the plug-in; only the
 * members that com.mividex.boc and its callers use.
 */
package com.boc.device.key;

public interface BOCCallback {
	void keyModifyPinNeedConfirm(int pinCount, String sessionId);

	void keyModifyPinDidConfirm(String sessionId);

	void keyModifyPinDidCancel(String sessionId);

	void keyDidModifyPINSuccess(String sessionId);

	void keyDidModifyPINFailWithError(int errorCode, String sessionId);

	void keyPinWarningNeedConfirm(String pinCount, String sessionId);

	void keyPinWarningDidConfirm(String sessionId);

	void keyPinWarningDidCancel(String sessionId);

	void keyPinWarningFailWithError(int errorCode, String sessionId);

	void keySignNeedConfirm(String sessionId);

	void keySignDidConfirm(String sessionId);

	void keySignDidCancel(String sessionId);

	void keyDidSignSuccess(String signature, String sessionId);

	void keyDidSignFailWithError(int errorCode, String sessionId);
}
