/*
 * Runs one audio-key session from start to finish under Robolectric and prints each result. A
 * simulated KeyDevice with an RSA pair and an SM2 pair is plugged into AudioJack. The test waits
 * for EsDeviceManager's connect event, then reads the certificates, checks the PIN and signs
 * through the EsDevice. The listener on channel 1 turns the connect and disconnect events into two
 * latches, so the main thread touches the device only after the connect latch opens. The manager
 * is started and the listener set before plugging, so the listener is in place when the connect
 * event comes; unplugging, waiting and stop come last, in that order.
 */
package com.mividex.examples;

import android.content.Context;

import com.mividex.security.X509CertReader;
import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsDeviceManager;
import com.mividex.slotapi.EsEvent;
import com.mividex.slotapim.ISlotApi;
import com.mividex.stubs.AudioJack;
import com.mividex.stubs.KeyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A session with an audio key: builds a key, plugs it into the audio jack, and reads and signs
 * through EsDeviceManager. Run it with
 * mvn -B -ntp -q test -pl 001_mividex -am -Dtest=AudioKeyExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AudioKeyExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		KeyDevice key = new KeyDevice("EXAMPLE0042", 0, "482913", 6);
		// Both pairs carry the SIGNATURE flag, so the signature key-pair list read below has two
		// entries and pairs[1] exists. The code takes the list in the order the pairs were added,
		// which is why pairs[0] is signed with SHA-256 and pairs[1] with SM3.
		key.addKeyPair(KeyDevice.RSA2048, KeyDevice.SIGNATURE, "CN=Chen Jing,OU=Retail,O=Example Bank,C=CN",
				"CN=Example Bank RSA CA,O=Example Bank,C=CN");
		key.addKeyPair(KeyDevice.SM2, KeyDevice.SIGNATURE | KeyDevice.EXCHANGE,
				"CN=Chen Jing SM2,O=Example Bank,C=CN", "CN=Example Bank SM2 CA,O=Example Bank,C=CN");

		EsDeviceManager manager = EsDeviceManager.getInstance(context);
		CountDownLatch connected = new CountDownLatch(1);
		CountDownLatch disconnected = new CountDownLatch(1);
		manager.start(1);
		manager.setListener(1, event -> {
			if (event.getType() == EsEvent.TYPE_DEVICE_CONNECTED) {
				connected.countDown();
			} else if (event.getType() == EsEvent.TYPE_DEVICE_DISCONNECTED) {
				disconnected.countDown();
			}
		});
		AudioJack.plug(context, key);
		// await returns false after 10 seconds with no connect event, and throwing then ends the
		// run before createDevice is reached.
		if (!connected.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the key did not connect");
		}

		EsDevice device = manager.createDevice(1);
		System.out.println("media id:      " + device.getMediaId());
		int[] pairs = device.getKeyPairList(ISlotApi.KEYSPEC_SIGNATURE);
		System.out.println("key pairs:     " + Arrays.toString(pairs));
		for (int pair : pairs) {
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(device.readCert(pair)));
			System.out.println("pair " + pair + " CN:     " + new X509CertReader(certificate).getHolderCn());
		}
		// The wrong PIN goes first so that getPinInfo shows the try counter after one failure. The
		// right PIN then opens the key, and the signing calls below need that verification on this
		// connection.
		System.out.println("wrong PIN:     " + device.verifyPin(1, "111111") + ", tries left "
				+ device.getPinInfo(1)[0]);
		System.out.println("right PIN:     " + device.verifyPin(1, "482913"));
		// signHashValue takes a finished digest, so the text is hashed here with SHA-256 to match
		// HASH_ALG_SHA256; signMessage below takes the text and a charset name instead.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("pay 100.00 CNY".getBytes("UTF-8"));
		byte[] signature = device.signHashValue(pairs[0], ISlotApi.HASH_ALG_SHA256, hash);
		System.out.println("signature:     " + signature.length + " bytes, " + hex(signature).substring(0, 32) + "...");
		// signMessage's bytes are printed as ASCII text, matching EsAudioDeviceTest, which
		// Base64-decodes the output of the same call.
		System.out.println("SM2 signature: "
				+ new String(device.signMessage(pairs[1], ISlotApi.HASH_ALG_SM3, "付款100元", "UTF-8"), "US-ASCII"));

		AudioJack.unplug(context);
		// The result of the disconnect wait is not checked; the last line prints whether the
		// device list ended up empty.
		disconnected.await(10, TimeUnit.SECONDS);
		manager.stop(1);
		System.out.println("unplugged:     " + manager.getDeviceList().isEmpty());
	}

	/**
	 * Writes two lowercase hex digits per byte, so substring(0, 32) in the print above shows the
	 * signature's first 16 bytes.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}
}
