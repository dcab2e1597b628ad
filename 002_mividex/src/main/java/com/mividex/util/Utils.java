/*
 * Converts byte arrays to uppercase hexadecimal text, two characters per byte.
 */
package com.mividex.util;

import java.util.Locale;

public class Utils {

	public static String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		String sTmp;

		for (int i = 0; i < bytes.length; i++) {
			sTmp = Integer.toHexString(0xFF & bytes[i]);
			// Pads single-digit values, for example 0x0A becomes "0A".
			if (sTmp.length() < 2)
				sb.append(0);
			sb.append(sTmp.toUpperCase(Locale.US));
		}

		return sb.toString();
	}

}
