package com.mividex.slotapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mividex.stubs.AudioJack;
import com.mividex.stubs.KeyDevice;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EsAudioDeviceTest {
	private static final Provider BC = new BouncyCastleProvider();
	private static final int SHA256 = 0x80000003, SM3 = 0x80000006;

	private final Context context = RuntimeEnvironment.getApplication();
	private final EsDeviceManager manager = EsDeviceManager.getInstance(context);
	private final BlockingQueue<EsEvent> events = new LinkedBlockingQueue<EsEvent>();
	private KeyDevice key;
	private int rsa, sm2;
	private EsDevice device;

	@Before
	public void plugTheKeyIn() throws Exception {
		key = new KeyDevice("AK1001", 0, "123456", 6);
		rsa = key.addKeyPair(KeyDevice.RSA2048, KeyDevice.SIGNATURE, "CN=Zhang San,O=Bank", "CN=Bank CA");
		sm2 = key.addKeyPair(KeyDevice.SM2, KeyDevice.EXCHANGE, "CN=Li Si,O=Bank", "CN=Bank SM2 CA");
		manager.start(1);
		manager.setListener(1, events::add);
		plug(key);
		device = manager.getDevice(0x01000001);
	}

	/** Waits for the disconnect, which runs on the connector's thread, before the next test. */
	@After
	public void unplug() throws Exception {
		AudioJack.unplug(context);
		await(EsEvent.TYPE_DEVICE_DISCONNECTED);
		manager.stop(1);
	}

	private void plug(KeyDevice key) throws Exception {
		AudioJack.plug(context, key);
		await(EsEvent.TYPE_DEVICE_CONNECTED);
	}

	private void await(int type) throws InterruptedException {
		while (events.poll(10, TimeUnit.SECONDS).getType() != type) {
		}
	}

	private X509Certificate certificate(int pair) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(device.readCert(pair)));
	}

	private boolean verifies(String algorithm, int pair, byte[] message, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm, BC);
		verifier.initVerify(certificate(pair).getPublicKey());
		verifier.update(message);
		return verifier.verify(signature);
	}

	private static int errorOf(ThrowingCall call) {
		try {
			call.run();
		} catch (EsException e) {
			return e.getErrorCode();
		}
		fail("no EsException");
		return 0;
	}

	private interface ThrowingCall {
		void run() throws EsException;
	}

	@Test
	public void readsSignsAndEncryptsWithTheConnectedKey() throws Exception {
		assertEquals("AK1001", device.getMediaId());
		assertArrayEquals(new int[] { rsa }, device.getKeyPairList(EsSlotApi.KEY_SPEC_SIGNATURE));
		assertArrayEquals(new int[] { rsa, sm2 }, device.getKeyPairList(3));
		assertEquals("CN=Zhang San,O=Bank", certificate(rsa).getSubjectX500Principal().getName());
		assertEquals(0xE0616A82, errorOf(() -> device.readCert(5)));
		assertTrue(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "123456"));

		byte[] message = "pay 100.00 to Wang Wu".getBytes("UTF-8");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
		assertTrue(verifies("SHA256withRSA", rsa, message, device.signHashValue(rsa, SHA256, hash)));
		String chinese = "转账100元给王五";
		byte[] utf8 = Base64.getDecoder().decode(device.signMessage(rsa, SHA256, chinese, "UTF-8"));
		assertTrue(verifies("SHA256withRSA", rsa, chinese.getBytes("UTF-8"), utf8));
		byte[] gbk = Base64.getDecoder().decode(device.signMessage(sm2, SM3, chinese, "gbk"));
		assertTrue(verifies("SM3withSM2", sm2, chinese.getBytes("GBK"), gbk));

		for (int pair : new int[] { rsa, sm2 }) {
			byte[] secret = "session key 0123".getBytes("US-ASCII");
			byte[] sealed = device.asymEncrypt(pair, secret);
			assertFalse(Arrays.equals(secret, sealed));
			assertArrayEquals(secret, device.asymDecrypt(pair, sealed));
		}

		// get media id, as a raw APDU of the key's command set
		byte[] response = new byte[64];
		int[] length = { response.length };
		assertEquals(0, device.sendApdu(new byte[] { (byte) 0x80, 0x01, 0, 0 }, 4, response, length));
		assertEquals("AK1001\u0090\u0000", new String(response, 0, length[0], "ISO-8859-1"));
	}

	@Test
	public void aWrongPinCostsATryAndTheLastOneLocksTheKey() throws Exception {
		assertFalse(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "654321"));
		assertArrayEquals(new int[] { 5, 6 }, device.getPinInfo(EsSlotApi.PIN_TYPE_USER));
		assertTrue(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "123456"));
		assertArrayEquals(new int[] { 6, 6 }, device.getPinInfo(EsSlotApi.PIN_TYPE_USER));

		for (int i = 0; i < 6; i++) {
			assertFalse(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "000000"));
		}
		assertArrayEquals(new int[] { 0, 6 }, device.getPinInfo(EsSlotApi.PIN_TYPE_USER));
		assertFalse(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "123456"));
		assertFalse(device.changePin(EsSlotApi.PIN_TYPE_USER, "123456", "246810"));
		assertEquals(0xE0603004, errorOf(() -> device.verifyPin(EsSlotApi.PIN_TYPE_USER, "")));
	}

	@Test
	public void changingThePinClearsTheMustChangeFlag() throws Exception {
		assertTrue(device.isPinNeedModify());
		assertFalse(device.changePin(EsSlotApi.PIN_TYPE_USER, "111111", "246810"));
		assertArrayEquals(new int[] { 5, 6 }, device.getPinInfo(EsSlotApi.PIN_TYPE_USER));
		assertTrue(device.changePin(EsSlotApi.PIN_TYPE_USER, "123456", "246810"));
		assertFalse(device.isPinNeedModify());
		assertFalse(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "123456"));
		assertTrue(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "246810"));
	}

	@Test
	public void signingAndDecryptingNeedThePinOfThisConnection() throws Exception {
		byte[] hash = new byte[32];
		assertEquals(0xE0616982, errorOf(() -> device.signHashValue(rsa, SHA256, hash)));
		assertTrue(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "123456"));
		device.signHashValue(rsa, SHA256, hash);
		device.initKey();
		assertEquals(0xE0616982, errorOf(() -> device.signMessage(rsa, SHA256, "text", "UTF-8")));
		assertEquals(0xE0616982, errorOf(() -> device.asymDecrypt(sm2, device.asymEncrypt(sm2, hash))));
		assertEquals(0xE0603004, errorOf(() -> device.signMessage(rsa, SHA256, "", "UTF-8")));

		assertTrue(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "123456"));
		AudioJack.unplug(context);
		await(EsEvent.TYPE_DEVICE_DISCONNECTED);
		assertEquals(0xE0616FF2, errorOf(() -> device.getMediaId()));
		plug(key);
		assertEquals(0xE0616982, errorOf(() -> device.signHashValue(rsa, SHA256, hash)));
	}

	@Test
	public void theKeysStateAndTheLibrarysPinRules() throws Exception {
		assertEquals(1, device.getBatteryStatus());
		key.setBatteryStatus(0);
		assertEquals(0, device.getBatteryStatus());
		device.reverseScreen();
		assertTrue(key.isScreenReversed());

		device.setCharset("gbk");
		assertEquals(0xE0603004, errorOf(() -> device.setCharset("ISO-8859-1")));

		// the media id is cached until clearCache
		assertEquals("AK1001", device.getMediaId());
		plug(new KeyDevice("AK1002", 0, "123456", 6));
		device.clearCache();
		assertEquals("AK1002", device.getMediaId());

		assertTrue(device.isValidPin("a1B2c3") && device.isValidPin("12345678"));
		assertFalse(device.isValidPin("12345") || device.isValidPin("123456789") || device.isValidPin("12345_"));
		assertTrue(device.isStrongPin("135790") && device.isStrongPin("112233"));
		assertFalse(device.isStrongPin("888888") || device.isStrongPin("234567") || device.isStrongPin("fedcba"));
	}
}
