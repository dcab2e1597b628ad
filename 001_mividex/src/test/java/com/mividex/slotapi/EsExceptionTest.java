/*
 * Checks that EsException.isPinError gives the tries left for a retry code, 0 for the locked code
 * and -1 for any other code, and how an error code appears in the message.
 */
package com.mividex.slotapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EsExceptionTest {

	@Test
	public void pinErrorCodesGiveTheTriesLeft() {
		assertEquals(3, EsException.isPinError(EsException.ERROR_COS_PASSWORD_RETRY_3));
		assertEquals(0, EsException.isPinError(EsException.ERROR_COS_PASSWORD_RETRY_0));
		assertEquals(0, EsException.isPinError(EsException.ERROR_COS_PIN_LOCKED));
		assertEquals(-1, EsException.isPinError(EsException.ERROR_COS_ACCESS_DENIED));
		assertEquals(-1, EsException.isPinError(EsException.ERROR_NO_ERROR));
		EsException e = new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
		assertEquals("ErrorCode(0xe0603004)", e.getMessage());
		assertEquals(0xE0603004, e.getErrorCode());
	}
}
