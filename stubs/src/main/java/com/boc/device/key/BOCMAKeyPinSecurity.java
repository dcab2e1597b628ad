/*
 * Stand-in for the bank app's key-driver API, which the host app hands to the plug-in; only the
 * members that com.mividex.boc and its callers use.
 */
package com.boc.device.key;

import java.nio.charset.StandardCharsets;

/**
 * The host's PIN protection is not reproduced: the bytes hold the PIN as text.
 */
public class BOCMAKeyPinSecurity {
	public static String decryptKeyPinFromData(byte[] data, String randomId, String sessionId) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
