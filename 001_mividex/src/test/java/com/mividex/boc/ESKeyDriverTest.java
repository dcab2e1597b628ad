/*
 * Drives the plug-in against a simulated key in the audio jack, checking error codes and the exact
 * callback sequence for connecting, key information, PIN changes, certificate lookup and signing.
 * Each test starts with a key holding an SM2 and an RSA-2048 signing pair and a driver already
 * connected by serial number. Callbacks are captured by a dynamic proxy as strings, and signatures
 * are verified with BouncyCastle against certificates read back from the key.
 */
package com.mividex.boc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.boc.device.key.BOCCallback;
import com.boc.device.key.BockeyAlgorithm;
import com.boc.device.key.BockeyType;
import com.boc.device.key.KeyCertInfo;
import com.boc.device.key.KeyCodeException;
import com.boc.device.key.KeyInfo;
import com.mividex.slotapi.EsDeviceManager;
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
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The bank-app plug-in on a key plugged into the audio jack. */
@RunWith(RobolectricTestRunner.class)
public class ESKeyDriverTest {
	static final String SN = "ES1000000001";
	static final String PIN = "13572468";
	static final String SM2_DN = "CN=SM2 " + SN;
	static final String RSA_DN = "CN=RSA " + SN;
	static final Provider BC = new BouncyCastleProvider();

	private final ESKeyDriver driver = ESKeyDriver.getInstance();
	private final List<String> calls = new ArrayList<>();
	private String signature;
	/**
	 * Records each callback as its name, followed by its first argument when there are two or
	 * more, so a keyModifyPinNeedConfirm call whose first argument is 3 becomes
	 * "keyModifyPinNeedConfirm 3".
	 */
	private final BOCCallback callback = (BOCCallback) Proxy.newProxyInstance(
			BOCCallback.class.getClassLoader(), new Class<?>[] {BOCCallback.class}, (p, m, args) -> {
				// The signature is saved for verify, and args is replaced by a one-slot array so
				// the entry holds just the method name, without the signature text.
				if (m.getName().equals("keyDidSignSuccess")) {
					signature = (String) args[0];
					args = new Object[1];
				}
				calls.add(m.getName() + (args.length > 1 ? " " + args[0] : ""));
				return null;
			});
	private Context context;
	private KeyDevice key;
	private int sm2Pair;
	private int rsaPair;

	@Before
	public void plugInKey() throws Exception {
		context = RuntimeEnvironment.getApplication();
		key = new KeyDevice(SN, 0, PIN, 3);
		sm2Pair = key.addKeyPair(KeyDevice.SM2, KeyDevice.SIGNATURE, SM2_DN + ", O=Test Bank", "CN=Test CA");
		rsaPair = key.addKeyPair(KeyDevice.RSA2048, KeyDevice.SIGNATURE, RSA_DN + ", O=Test Bank", "CN=Test CA");
		AudioJack.plug(context, key);
		assertEquals(0, driver.connectWithSN(context, SN, BockeyType.AudioKEY));
	}

	@After
	public void unplug() throws Exception {
		// disconnect's result is not checked, since some tests end with the key already
		// disconnected.
		driver.disconnect(BockeyType.AudioKEY);
		AudioJack.unplug(context);
	}

	@Test
	public void connectsOnTheKeysSnOrAnyWithAnEmptySnAndDisconnects() throws Exception {
		assertEquals(0, driver.disconnect(BockeyType.AudioKEY));
		assertEquals(BocError.BOC_NO_DEVICE, driver.disconnect(BockeyType.AudioKEY));
		assertError(BocError.BOC_NO_DEVICE, () -> driver.keyInfo());

		assertEquals(0, driver.connectWithSN(context, "", BockeyType.AudioKEY));
		assertEquals(SN, driver.keyInfo().getKeySN());
		// A serial that differs from the key's throws 15 and leaves nothing connected, as the
		// following keyInfo shows.
		assertError(15, () -> driver.connectWithSN(context, "ES1000000002", BockeyType.AudioKEY));
		assertError(BocError.BOC_NO_DEVICE, () -> driver.keyInfo());
	}

	@Test
	public void reportsTheKeyAndTheDriver() throws Exception {
		KeyInfo info = driver.keyInfo();
		assertEquals(SN, info.getKeySN());
		assertEquals(3, info.getPinStatus());
		assertTrue(info.isPinNeedModify());
		assertEquals(1, info.getBatteryStatus());
		assertEquals(3, driver.pinModifyRemainNumbers());
		assertEquals("1.0.2", driver.driverVerion());
		driver.reverseKeyScreen();
		assertTrue(key.isScreenReversed());
	}

	@Test
	public void modifiesThePinWithConfirmation() throws Exception {
		// The callback is told the remaining tries, 3, before confirming, and then gets the
		// success call.
		assertEquals(0, driver.modifyPIN(PIN, "24681357", "r", "s", callback));
		assertEquals(Arrays.asList("keyModifyPinNeedConfirm 3", "keyModifyPinDidConfirm",
				"keyDidModifyPINSuccess"), calls);
		assertFalse(driver.keyInfo().isPinNeedModify());
		assertEquals(0, driver.modifyPIN("24681357", PIN, "r", "s", callback));
	}

	@Test
	public void modifyPinRejectsBadNewPinsAWrongOldPinAndALockedKey() throws Exception {
		// These rejections happen before any callback, so calls stays empty: 17 for a too-short
		// PIN and for a PIN equal to the old one, 19 for eight equal digits.
		assertError(17, () -> driver.modifyPIN(PIN, "123", "r", "s", callback));
		assertError(19, () -> driver.modifyPIN(PIN, "11111111", "r", "s", callback));
		assertError(17, () -> driver.modifyPIN(PIN, PIN, "r", "s", callback));
		assertTrue(calls.isEmpty());

		// A wrong old PIN still goes through both confirm callbacks before failing with 5, and the
		// remaining count falls from 3 to 2; the next wrong try still gives 5, and the third gives
		// 11.
		assertError(5, () -> driver.modifyPIN("97531864", "24681357", "r", "s", callback));
		assertEquals(Arrays.asList("keyModifyPinNeedConfirm 3", "keyModifyPinDidConfirm",
				"keyDidModifyPINFailWithError 5"), calls);
		assertEquals(2, driver.pinModifyRemainNumbers());
		assertError(5, () -> driver.modifyPIN("97531864", "24681357", "r", "s", callback));
		assertError(11, () -> driver.modifyPIN("97531864", "24681357", "r", "s", callback));
		calls.clear();
		// Once locked, even the correct PIN fails with 11, and only the failure callback is made,
		// with no confirmation step.
		assertError(11, () -> driver.modifyPIN(PIN, "24681357", "r", "s", callback));
		assertEquals(Arrays.asList("keyDidModifyPINFailWithError 11"), calls);
	}

	@Test
	public void certInfoFindsTheCertificateByDn() throws Exception {
		KeyCertInfo info = driver.certInfo(RSA_DN + ", O=Test Bank");
		assertEquals(RSA_DN + ", O=Test Bank", info.getOwner());
		assertTrue(info.getPublisher(), info.getPublisher().contains("CN=Test CA"));
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		assertEquals(day.format(certificate(rsaPair).getNotBefore()), info.getStartDate());
		assertEquals(day.format(certificate(rsaPair).getNotAfter()), info.getExpiredDate());
		assertTrue(driver.certInfo("").getOwner().contains(SM2_DN));

		// 16 when the DN does not carry this key's serial, 8 when it does but names no certificate
		// on the key.
		assertError(16, () -> driver.certInfo("CN=ES2000000009"));
		assertError(8, () -> driver.certInfo("CN=Nobody " + SN));
	}

	@Test
	public void signsWithSm2AndSm3() throws Exception {
		assertEquals(0, driver.sign("pay 100", PIN, SM2_DN, "r", "s", BockeyAlgorithm.BOCSM2,
				BockeyAlgorithm.BOCSM3, callback));
		assertEquals(Arrays.asList("keyDidSignSuccess"), calls);
		// The base64 signature captured by the callback must verify over the UTF-8 message with
		// the SM2 certificate's public key.
		assertTrue(verify("SM3withSM2", sm2Pair, "pay 100"));
	}

	@Test
	public void warnsAtTwoTriesLeftAndSignsWithRsaAndSha256() throws Exception {
		// The wrong PIN fails with 5 and uses up a try, so the next sign warns that 2 remain and
		// asks for confirmation before signing, unlike the SM2 test.
		assertEquals(5, driver.sign("pay 100", "97531864", RSA_DN, "r", "s", BockeyAlgorithm.BOCRSA,
				BockeyAlgorithm.BOCSHA256, callback));
		assertEquals(Arrays.asList("keyDidSignFailWithError 5"), calls);
		calls.clear();

		assertEquals(0, driver.sign("pay 100", PIN, RSA_DN, "r", "s", BockeyAlgorithm.BOCRSA,
				BockeyAlgorithm.BOCSHA256, callback));
		assertEquals(Arrays.asList("keyPinWarningNeedConfirm 2", "keyPinWarningDidConfirm", "keySignNeedConfirm",
				"keySignDidConfirm", "keyDidSignSuccess"), calls);
		assertTrue(verify("SHA256withRSA", rsaPair, "pay 100"));
	}

	@Test
	public void signsAHashWithRsaAndSha1() throws Exception {
		// Twenty characters, the size of a SHA-1 digest; only a non-empty signature is checked,
		// not whether it verifies.
		assertEquals(0, driver.sign("0123456789abcdefghij", PIN, RSA_DN, "r", "s", BockeyAlgorithm.BOCRSA,
				BockeyAlgorithm.BOCSHAH1, callback));
		assertEquals(Arrays.asList("keyDidSignSuccess"), calls);
		assertFalse(signature.isEmpty());
	}

	private X509Certificate certificate(int pair) throws Exception {
		// Reads the DER certificate from device 1 of the manager, bypassing the driver, and parses
		// it with BouncyCastle.
		byte[] der = EsDeviceManager.getInstance(context).createDevice(1).readCert(pair);
		return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(der));
	}

	private boolean verify(String algorithm, int pair, String message) throws Exception {
		Signature verifier = Signature.getInstance(algorithm, BC);
		verifier.initVerify(certificate(pair).getPublicKey());
		verifier.update(message.getBytes(StandardCharsets.UTF_8));
		return verifier.verify(Base64.getDecoder().decode(signature));
	}

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Shared with BluetoothKeyDriverTest. fail raises an AssertionError, which this catch does not
	 * take, so a job that returns normally still fails the test; other exceptions pass through.
	 */
	static void assertError(int code, Job job) throws Exception {
		try {
			job.run();
			fail("no KeyCodeException " + code);
		} catch (KeyCodeException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
