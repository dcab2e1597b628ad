/*
 * Returns the key object for a key type; the audio case and the default both yield the same
 * AudioKey singleton.
 */
package com.mividex.slotapim;

import android.content.Context;

public class EsKeyFactory {
    public static final int KEY_TYPE_AUDIO = 0x01;

    private EsKeyFactory() {

    }

    public static Object createKey(Context context, int keyType) {
        Object key = null;
        switch (keyType) {
            case KEY_TYPE_AUDIO:
                key = AudioKey.getInstance(context);
                break;
            default:
                // Unknown types fall back to the audio key instead of returning null.
                key = AudioKey.getInstance(context);
        }
        return key;
    }
}
