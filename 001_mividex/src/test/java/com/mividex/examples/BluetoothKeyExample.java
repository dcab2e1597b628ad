package com.mividex.examples;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.mividex.driver.bluetooth.BluetoothComm;
import com.mividex.security.X509CertReader;
import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsDeviceManager;
import com.mividex.slotapi.EsEvent;
import com.mividex.stubs.KeyBluetoothPeer;
import com.mividex.stubs.KeyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Bluetooth key connects to the phone; the program prints its media id, its certificate's CN and
 * a message signed with it. Run:
 * mvn -B -ntp -q test -pl 001_mividex -am -Dtest=BluetoothKeyExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothKeyExample {
	private static final int BLUETOOTH = 2;
	private static final int HASH_ALG_SHA256 = 0x80000003;

	@Test
	public void run() throws Exception {
		KeyDevice key = new KeyDevice("BT00000001", 0, "123456", 6);
		int pair = key.addKeyPair(KeyDevice.RSA2048, KeyDevice.SIGNATURE, "CN=Li Lei,O=Mividex",
				"CN=Mividex CA,O=Mividex");

		// The program's singletons may be left from another test in this process.
		ReflectionHelpers.setStaticField(BluetoothComm.class, "sInstance", null);
		ReflectionHelpers.setStaticField(EsDeviceManager.class, "sManager", null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		EsDeviceManager manager = EsDeviceManager.getInstance(RuntimeEnvironment.getApplication());
		final CountDownLatch connected = new CountDownLatch(1);
		manager.setListener(BLUETOOTH, event -> {
			if (event.getType() == EsEvent.TYPE_DEVICE_CONNECTED) {
				connected.countDown();
			}
		});
		manager.start(BLUETOOTH);
		KeyBluetoothPeer.connect(key);
		assertTrue(connected.await(5, TimeUnit.SECONDS));

		EsDevice device = manager.getDevice(0x02000001);
		System.out.println("Media id: " + device.getMediaId());
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(device.readCert(pair)));
		System.out.println("Certificate CN: " + new X509CertReader(cert).getHolderCn());
		device.verifyPin(1, "123456");
		System.out.println("Signature: " + new String(device.signMessage(pair, HASH_ALG_SHA256, "Pay 100", "UTF-8")));
		manager.stop(BLUETOOTH);
	}
}
