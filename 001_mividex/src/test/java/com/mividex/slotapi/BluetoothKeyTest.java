package com.mividex.slotapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J3: the Bluetooth key through EsDeviceManager. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothKeyTest {
	private static final int BLUETOOTH = 2;
	private static final int KEY_ID = 0x02000001;

	private final BlockingQueue<EsEvent> events = new LinkedBlockingQueue<EsEvent>();
	private final KeyDevice key = new KeyDevice("BT00000001", 0, "123456", 6);
	private EsDeviceManager manager;

	@Before
	public void startBluetooth() {
		ReflectionHelpers.setStaticField(BluetoothComm.class, "sInstance", null);
		ReflectionHelpers.setStaticField(EsDeviceManager.class, "sManager", null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		manager = EsDeviceManager.getInstance(RuntimeEnvironment.getApplication());
		manager.start(BLUETOOTH);
		manager.setListener(BLUETOOTH, events::add);
	}

	@After
	public void stopBluetooth() {
		manager.stop(BLUETOOTH);
	}

	@Test
	public void keyConnectsAndLeaves() throws Exception {
		KeyBluetoothPeer peer = KeyBluetoothPeer.connect(key);
		EsEvent event = nextEvent(EsEvent.TYPE_DEVICE_CONNECTED);
		assertEquals(KEY_ID, event.getDeviceId());
		EsDevice device = manager.getDevice(KEY_ID);
		assertTrue(device.isConnected());
		assertEquals(Collections.singletonList(device), manager.getDeviceList());
		assertSame(device, manager.createDevice(BLUETOOTH));

		scanModeChanged(BluetoothAdapter.SCAN_MODE_CONNECTABLE,
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		scanModeChanged(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE,
				BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		assertEquals(0xE0601703, nextEvent(EsEvent.TYPE_ERROR).getErrorCode());

		peer.leave();
		assertEquals(KEY_ID, nextEvent(EsEvent.TYPE_DEVICE_DISCONNECTED).getDeviceId());
		assertFalse(device.isConnected());
		assertTrue(manager.getDeviceList().isEmpty());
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
