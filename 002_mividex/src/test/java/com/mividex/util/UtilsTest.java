/*
 * Checks Utils.bytesToHexString: two uppercase digits per byte, negative bytes read as unsigned,
 * and an empty string for no bytes.
 */
package com.mividex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void bytesToHexStringPadsEachByteToTwoUppercaseDigits() {
		assertEquals("000AFF7F80", Utils.bytesToHexString(new byte[] {0x00, 0x0A, (byte) 0xFF, 0x7F, (byte) 0x80}));
		assertEquals("", Utils.bytesToHexString(new byte[0]));
	}
}
