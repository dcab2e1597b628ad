package com.mividex.slotapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.mividex.driver.bluetooth.BluetoothComm;
import com.mividex.stubs.KeyBluetoothPeer;
import com.mividex.stubs.KeyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A key on the phone's RFCOMM server, through EsDeviceManager. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothKeyTest {
	private static final int BLUETOOTH = 2;
	private static final int KEY_ID = 0x02000001;
	private static final byte[] GET_MEDIA_ID = {(byte) 0x80, 0x01, 0x00, 0x00};

	private final BlockingQueue<EsEvent> events = new LinkedBlockingQueue<EsEvent>();
	private final KeyDevice key = new KeyDevice("BT00000001", 0, "123456", 6);
	private EsDeviceManager manager;

	@Before
	public void startBluetooth() {
		newSingletons();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		manager = EsDeviceManager.getInstance(RuntimeEnvironment.getApplication());
		manager.start(BLUETOOTH);
		manager.setListener(BLUETOOTH, events::add);
	}

	@After
	public void stopBluetooth() {
		manager.stop(BLUETOOTH);
		newSingletons();
	}

	/** The program's singletons outlive a test and its application: the next ones start anew. */
	private static void newSingletons() {
		ReflectionHelpers.setStaticField(BluetoothComm.class, "sInstance", null);
		ReflectionHelpers.setStaticField(EsDeviceManager.class, "sManager", null);
	}

	@Test
	public void keyConnectsAndLeaves() throws Exception {
		KeyBluetoothPeer peer = KeyBluetoothPeer.connect(key);
		assertEquals(KEY_ID, nextEvent(EsEvent.TYPE_DEVICE_CONNECTED).getDeviceId());
		EsDevice device = manager.getDevice(KEY_ID);
		assertTrue(device.isConnected());
		assertEquals(Collections.singletonList(device), manager.getDeviceList());
		assertSame(device, manager.createDevice(BLUETOOTH));

		scanModeChanged(BluetoothAdapter.SCAN_MODE_CONNECTABLE,
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		scanModeChanged(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE,
				BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		assertEquals(EsException.ERROR_DRV_BLUETOOTH_DISCOVERABLE_TIMEOUT,
				nextEvent(EsEvent.TYPE_ERROR).getErrorCode());

		peer.leave();
		assertEquals(KEY_ID, nextEvent(EsEvent.TYPE_DEVICE_DISCONNECTED).getDeviceId());
		assertFalse(device.isConnected());
		assertTrue(manager.getDeviceList().isEmpty());
	}

	@Test
	public void keyOperationsCrossTheLink() throws Exception {
		int pair = key.addKeyPair(KeyDevice.RSA2048, KeyDevice.SIGNATURE, "CN=Li Lei,O=Mividex",
				"CN=Mividex CA,O=Mividex");
		KeyBluetoothPeer.connect(key);
		EsDevice device = manager.getDevice(nextEvent(EsEvent.TYPE_DEVICE_CONNECTED).getDeviceId());

		assertEquals("BT00000001", device.getMediaId());
		assertFalse(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "654321"));
		assertTrue(device.verifyPin(EsSlotApi.PIN_TYPE_USER, "123456"));
		byte[] der = device.readCert(pair);
		assertTrue(der.length > 494);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		byte[] signature = device.signMessage(pair, EsSlotApi.HASH_ALG_SHA256, "Pay 100", "UTF-8");
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update("Pay 100".getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));

		byte[] rapdu = new byte[64];
		int[] rapduLen = {rapdu.length};
		assertEquals(0, device.sendApdu(GET_MEDIA_ID, GET_MEDIA_ID.length, rapdu, rapduLen));
		assertArrayEquals("BT00000001\u0090\u0000".getBytes(StandardCharsets.ISO_8859_1),
				Arrays.copyOf(rapdu, rapduLen[0]));
	}

	@Test
	public void withNoKeyTheLinkIsNotConnected() throws Exception {
		EsDevice device = manager.createDevice(BLUETOOTH);
		assertEquals(EsException.ERROR_DRV_BLUETOOTH_COMM,
				device.sendApdu(GET_MEDIA_ID, GET_MEDIA_ID.length, new byte[64], new int[] {64}));
		try {
			device.getMediaId();
			fail();
		} catch (EsException e) {
			assertEquals(EsException.ERROR_DRV_BLUETOOTH_COMM, e.getErrorCode());
		}

		// A phone without Bluetooth answers the same code.
		newSingletons();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothComm comm = BluetoothComm.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(EsException.ERROR_DRV_BLUETOOTH_COMM,
				comm.sendApdu(GET_MEDIA_ID, GET_MEDIA_ID.length, new byte[64], new int[] {64}));
	}

	@Test
	public void stopClosesTheLink() throws Exception {
		KeyBluetoothPeer peer = KeyBluetoothPeer.connect(key);
		nextEvent(EsEvent.TYPE_DEVICE_CONNECTED);
		manager.stop(BLUETOOTH);
		nextEvent(EsEvent.TYPE_DEVICE_DISCONNECTED);
		assertTrue(peer.awaitClosed(5000));
	}

	private EsEvent nextEvent(int type) throws InterruptedException {
		EsEvent event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull(event);
		assertEquals(type, event.getType());
		return event;
	}

	private void scanModeChanged(int previous, int current) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(current);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
						.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, previous)
						.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, current));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
