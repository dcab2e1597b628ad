/*
 * Drives EsDeviceManager through AudioJack under Robolectric. Each test starts slot 1 and
 * registers a listener that puts every event in a blocking queue. It then plugs in a KeyDevice or
 * a bare headset and takes the events from the queue in the order they must arrive. The manager,
 * the jack and AudioComm are all reached through static calls, so tearDown unplugs, stops slot 1
 * and releases the driver before the next test runs.
 */
package com.mividex.slotapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EsDeviceManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final EsDeviceManager manager = EsDeviceManager.getInstance(context);
	private final BlockingQueue<EsEvent> events = new LinkedBlockingQueue<EsEvent>();

	/** A failed connect leaves the audio driver started: release it before the next test. */
	@After
	public void tearDown() {
		AudioJack.unplug(context);
		manager.stop(1);
		AudioComm.getInstance().release();
	}

	/**
	 * Waits up to 10 seconds for the next event. On a timeout poll gives null and getDeviceId then
	 * throws, so a missing event fails the test as an error rather than a failed assertion. Every
	 * event here must carry the device id 0x01000001.
	 */
	private EsEvent next() throws InterruptedException {
		EsEvent event = events.poll(10, TimeUnit.SECONDS);
		assertEquals(0x01000001, event.getDeviceId());
		return event;
	}

	@Test
	public void anAudioKeyPluggedInConnectsAndUnpluggedDisconnects() throws Exception {
		manager.start(1);
		manager.setListener(1, events::add);

		AudioJack.plug(context, new KeyDevice("AK0001", 0, "123456", 6));
		assertEquals(EsEvent.TYPE_DEVICE_CONNECTING, next().getType());
		assertEquals(EsEvent.TYPE_DEVICE_CONNECTED, next().getType());
		EsDevice device = manager.getDevice(0x01000001);
		assertTrue(device instanceof EsAudioDevice && device.isConnected());
		assertEquals(1, manager.getDeviceList().size());
		assertSame(device, manager.getDeviceList().get(0));
		// createDevice for slot 1 must hand back the connected device object itself, not a new
		// one.
		assertSame(device, manager.createDevice(1));
		assertEquals("AK0001", device.getMediaId());

		AudioJack.unplug(context);
		assertEquals(EsEvent.TYPE_DEVICE_DISCONNECTED, next().getType());
		assertTrue(manager.getDeviceList().isEmpty());
		manager.stop(1);
		// With slot 1 stopped, plugging in another key must raise no event within 300 ms; poll
		// gives null when nothing arrives.
		AudioJack.plug(context, new KeyDevice("AK0002", 0, "123456", 6));
		assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aHeadsetWithNoKeyGivesTheAudioCommError() throws Exception {
		manager.start(1);
		manager.setListener(1, events::add);

		AudioJack.plugHeadset(context);
		assertEquals(EsEvent.TYPE_DEVICE_CONNECTING, next().getType());
		EsEvent error = next();
		assertEquals(EsEvent.TYPE_ERROR, error.getType());
		assertEquals(0xE0601501, error.getErrorCode());
		assertTrue(manager.getDeviceList().isEmpty());
	}
}
