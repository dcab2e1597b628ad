/*
 * Stand-in for the bank app's key-driver API, which the host app hands to the plug-in; only the
 * members that com.mividex.boc and its callers use.
 */
package com.boc.device.key;

import android.content.Context;

public interface KeyDriver {
	int connectWithSN(Context context, String sn, BockeyType keyType) throws KeyCodeException;

	int disconnect(BockeyType keyType) throws KeyCodeException;

	KeyInfo keyInfo() throws KeyCodeException;

	int modifyPIN(String oldPin, String newPin, String randomId, String sessionId, BOCCallback callback)
			throws KeyCodeException;

	KeyCertInfo certInfo(String dn) throws KeyCodeException;

	String driverVerion() throws KeyCodeException;

	int sign(String signData, String pin, String dn, String randomId, String sessionId,
			BockeyAlgorithm signAlg, BockeyAlgorithm hashAlg, BOCCallback callback) throws KeyCodeException;

	int pinModifyRemainNumbers() throws KeyCodeException;

	void reverseKeyScreen() throws KeyCodeException;
}
