/*
 * Tests AudioSettings against Robolectric's AudioManager. The music stream is set to volume 3
 * before each test so that restoreVolume has a known value to return to. The tests then check
 * raising, adjusting and restoring the volume, the effect-off broadcast and the headset flag.
 */
package com.mividex.driver.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest {
	private Context context;
	private AudioManager audioManager;
	private int max;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
	}

	@Test
	public void raisesAdjustsAndRestoresTheMusicVolume() {
		AudioSettings settings = new AudioSettings(context);

		// raiseVolume must leave the stream two steps below its maximum. adjustVolume(0x4000) must
		// then reach the maximum, and adjustVolume(0) must bring it back down.
		settings.raiseVolume();
		assertEquals(max - 2, volume());

		settings.adjustVolume(0x4000);
		assertEquals(max, volume());
		settings.adjustVolume(0);
		assertEquals(max - 2, volume());

		settings.restoreVolume();
		assertEquals(3, volume());
	}

	@Test
	public void disableEffectsUnloadsSoundEffectsAndBroadcastsTheEffectOff() {
		new AudioSettings(context).disableEffects();

		Intent sent = shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents().get(0);
		assertEquals("com.xiaomi.action_dolby_update", sent.getAction());
		// Using -1 as the default makes a missing extra fail the test instead of reading as 0.
		assertEquals(0, sent.getIntExtra("enable", -1));
	}

	@Test
	public void headsetStateFollowsTheWiredHeadset() {
		AudioSettings settings = new AudioSettings(context);
		// The settings object is made before the headset flag changes and still sees the change,
		// so isHeadsetPlugged reads the AudioManager on every call.
		assertFalse(settings.isHeadsetPlugged());
		audioManager.setWiredHeadsetOn(true);
		assertTrue(settings.isHeadsetPlugged());
	}

	private int volume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
}
