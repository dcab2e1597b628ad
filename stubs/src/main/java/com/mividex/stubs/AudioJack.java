/*
 * Stand-in for the phone's audio jack: plugging sends the headset-plug broadcast and sets the
 * wired-headset flag; the native audio stand-in talks to the key that is plugged in.
 */
package com.mividex.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

public class AudioJack {
	private static volatile KeyDevice sKey = null;

	/** Plugs a key into the jack. Call on the test's main thread: the broadcast is delivered. */
	public static void plug(Context context, KeyDevice key) {
		sKey = key;
		headset(context, true);
	}

	/** Plugs a headset with a microphone and no key. */
	public static void plugHeadset(Context context) {
		sKey = null;
		headset(context, true);
	}

	/** Pulls out whatever is plugged in. */
	public static void unplug(Context context) {
		sKey = null;
		headset(context, false);
	}

	/** The key in the jack, or null. */
	public static KeyDevice key() {
		return sKey;
	}

	private static void headset(Context context, boolean plugged) {
		// The microphone line gives a block of silence every 10 ms, not as fast as it is read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
		// Android sends the real headset-plug broadcast as sticky, so a receiver registered later
		// still gets the last state. This sends a plain broadcast, so only receivers already
		// registered see it.
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0)
				.putExtra("microphone", plugged ? 1 : 0).putExtra("name", "Headset"));
		ShadowLooper.idleMainLooper();
	}
}
