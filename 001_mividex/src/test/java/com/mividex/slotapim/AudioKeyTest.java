/*
 * Tests AudioKey through ISlotApi under Robolectric, with a KeyDevice in AudioJack. The first test
 * connects, reads the media id, pair list and certificate, and goes through the PIN checks and a
 * PIN change. It then signs a hash and a message and checks both signatures with the certificate's
 * public key. The second test walks through failing calls and reads getLastErr after each one; a
 * successful call resets it to ERROR_NO_ERROR.
 */
package com.mividex.slotapim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mividex.driver.audio.AudioComm;
import com.mividex.stubs.AudioJack;
import com.mividex.stubs.KeyDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AudioKeyTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ISlotApi key = (ISlotApi) EsKeyFactory.createKey(context, EsKeyFactory.KEY_TYPE_AUDIO);

	/** disconnect leaves the audio driver started: release it before the next test. */
	@After
	public void unplug() {
		AudioJack.unplug(context);
		AudioComm.getInstance().release();
	}

	/**
	 * Verifies SHA256withRSA over the raw message. It therefore accepts a PKCS#1 v1.5 signature
	 * over the DigestInfo of the message's SHA-256, which KeyDevice makes for both signHashValue
	 * and signMsg.
	 */
	private static boolean verifies(X509Certificate certificate, byte[] message, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate.getPublicKey());
		verifier.update(message);
		return verifier.verify(signature);
	}

	@Test
	public void anAudioKeyConnectsReadsAndSigns() throws Exception {
		KeyDevice device = new KeyDevice("AK2001", 0, "123456", 6);
		// addKeyPair takes the first free slot, so pair is 0 on this fresh key.
		int pair = device.addKeyPair(KeyDevice.RSA1024, KeyDevice.SIGNATURE, "CN=Wang Wu,O=Bank", "CN=Bank CA");
		AudioJack.plug(context, device);
		AudioKey audioKey = (AudioKey) key;
		assertTrue(audioKey.connect());

		assertEquals("AK2001", key.getMediaId());
		assertArrayEquals(new int[] { pair }, key.getKeyPairList(ISlotApi.KEYSPEC_SIGNATURE));
		X509Certificate certificate = (X509Certificate) key.readCertificate(pair);
		assertEquals("CN=Wang Wu,O=Bank", certificate.getSubjectX500Principal().getName());
		assertArrayEquals(certificate.getEncoded(), key.readCert(pair));

		// KeyDevice allows 6 tries, so one wrong PIN leaves 5. The last error is the retry-5 code,
		// isPinError gives 5, and getPinRetry gives tries left, then the maximum; because it
		// succeeds, it also clears the last error.
		assertFalse(key.verifyPin("000000"));
		assertEquals(ErrorNo.ERROR_COS_PASSWORD_RETRY_5, key.getLastErr());
		assertEquals(5, ErrorNo.isPinError(key.getLastErr()));
		assertArrayEquals(new int[] { 5, 6 }, key.getPinRetry());
		assertEquals(ErrorNo.ERROR_NO_ERROR, key.getLastErr());
		// No correct PIN has been given on this connection, so KeyDevice refuses to sign; the test
		// expects ERROR_COS_ACCESS_DENIED for this.
		assertNull(key.signHashValue(pair, ISlotApi.HASH_ALG_SHA256, new byte[32]));
		assertEquals(ErrorNo.ERROR_COS_ACCESS_DENIED, key.getLastErr());
		// changePin checks the old PIN first, which on KeyDevice also restores the tries and marks
		// the PIN as verified.
		assertTrue(key.changePin("123456", "135790"));
		assertTrue(key.verifyPin("135790"));

		byte[] message = "pay 100.00".getBytes("UTF-8");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
		assertTrue(verifies(certificate, message, key.signHashValue(pair, ISlotApi.HASH_ALG_SHA256, hash)));
		audioKey.setCharset("GBK");
		assertEquals(ErrorNo.ERROR_NO_ERROR, key.getLastErr());
		// signMsg answers in Base64 text, and the signature must verify against the message's
		// bytes in GBK, the charset passed in.
		byte[] signature = Base64.getDecoder().decode(key.signMsg(pair, ISlotApi.HASH_ALG_SHA256, "付款100元", "GBK"));
		assertTrue(verifies(certificate, "付款100元".getBytes("GBK"), signature));

		audioKey.disconnect();
	}

	@Test
	public void failuresLeaveTheirErrorCode() throws Exception {
		AudioKey audioKey = (AudioKey) key;
		AudioJack.plugHeadset(context);
		assertFalse(audioKey.connect());
		assertEquals(ErrorNo.ERROR_DRV_AUDIO_COMM, key.getLastErr());

		// The same AudioKey object connects again after the failed attempt. This key has only 2
		// PIN tries and no key pairs.
		AudioJack.plug(context, new KeyDevice("AK2002", 0, "123456", 2));
		assertTrue(audioKey.connect());
		assertNull(key.getKeyPairList(ISlotApi.KEYSPEC_SIGNATURE));
		assertEquals(ErrorNo.ERROR_SLOT_INFO_NOT_FOUND, key.getLastErr());
		// Slot 0 is empty, so KeyDevice answers 6A82; the test expects ERROR_SLOT_INFO_INVALID
		// here.
		assertNull(key.readCertificate(0));
		assertEquals(ErrorNo.ERROR_SLOT_INFO_INVALID, key.getLastErr());
		audioKey.setCharset("Big5");
		assertEquals(ErrorNo.ERROR_SLOT_INVALID_PARAM, key.getLastErr());

		// Two wrong PINs use up both tries, and the second answer reports 0 left. After that even
		// the right PIN is refused as locked, and isPinError gives -1 for that code.
		assertFalse(key.verifyPin("000000"));
		assertFalse(key.verifyPin("000000"));
		assertEquals(0, ErrorNo.isPinError(key.getLastErr()));
		assertFalse(key.verifyPin("123456"));
		assertEquals(ErrorNo.ERROR_COS_PIN_LOCKED, key.getLastErr());
		assertEquals(-1, ErrorNo.isPinError(key.getLastErr()));
		assertFalse(key.changePin("123456", "135790"));
		assertEquals(ErrorNo.ERROR_COS_PIN_LOCKED, key.getLastErr());
		audioKey.disconnect();
	}
}
