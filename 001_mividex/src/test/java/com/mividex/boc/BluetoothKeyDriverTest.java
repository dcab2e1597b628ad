/*
 * Checks that the plug-in connects to a key reached over Bluetooth and holds to the serial number
 * it is asked for. A simulated peer dials in after the device manager starts. The test waits for
 * the connected event, then connects the driver with the matching serial and then a different one.
 */
package com.mividex.boc;

import static com.mividex.boc.ESKeyDriverTest.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.boc.device.key.BockeyType;
import com.mividex.driver.bluetooth.BluetoothComm;
import com.mividex.slotapi.EsDeviceManager;
import com.mividex.slotapi.EsEvent;
import com.mividex.stubs.KeyBluetoothPeer;
import com.mividex.stubs.KeyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The bank-app plug-in on a key that has connected over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothKeyDriverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ESKeyDriver driver = ESKeyDriver.getInstance();

	/** The program's Bluetooth singletons outlive a test and its application: start them anew. */
	@Before
	@After
	public void newSingletons() {
		ReflectionHelpers.setStaticField(BluetoothComm.class, "sInstance", null);
		ReflectionHelpers.setStaticField(EsDeviceManager.class, "sManager", null);
	}

	@Test
	public void connectsWithTheKeysSnAndDropsTheLinkOnAnother() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		EsDeviceManager manager = EsDeviceManager.getInstance(context);
		CountDownLatch connected = new CountDownLatch(1);
		// Registered before start, so an event raised during start still reaches the listener; the
		// latch hands it over to the test thread.
		manager.setListener(2, event -> {
			if (event.getType() == EsEvent.TYPE_DEVICE_CONNECTED) {
				connected.countDown();
			}
		});
		manager.start(2);
		KeyBluetoothPeer peer = KeyBluetoothPeer.connect(new KeyDevice("BT00000001", 0, "13572468", 6));
		// Waits at most five seconds; false means the event never came and fails the test.
		assertTrue(connected.await(5, TimeUnit.SECONDS));

		assertEquals(0, driver.connectWithSN(context, "BT00000001", BockeyType.BluetoothKEY));
		assertEquals("BT00000001", driver.keyInfo().getKeySN());
		assertEquals(6, driver.pinModifyRemainNumbers());
		// A different serial throws error 15, and the driver then closes the Bluetooth link, which
		// the peer is expected to notice within five seconds.
		assertError(15, () -> driver.connectWithSN(context, "BT00000002", BockeyType.BluetoothKEY));
		assertTrue(peer.awaitClosed(5000));
		// disconnect is still expected to return 0 after the link was dropped.
		assertEquals(0, driver.disconnect(BockeyType.BluetoothKEY));
	}
}
