/*
 * Stand-in for the phone's audio jack: plugging sends the headset-plug broadcast and sets the
 * wired-headset flag; the native audio stand-in talks to the key that is plugged in.
 */
package com.mividex.stubs;

import android.content.Context;

public class AudioJack {

	/** Plugs a key into the jack. */
	public static void plug(Context context, KeyDevice key) {
	}

	/** Plugs a headset with a microphone and no key. */
	public static void plugHeadset(Context context) {
	}

	/** Pulls out whatever is plugged in. */
	public static void unplug(Context context) {
	}

	/** The key in the jack, or null. */
	public static KeyDevice key() {
		return null;
	}
}
