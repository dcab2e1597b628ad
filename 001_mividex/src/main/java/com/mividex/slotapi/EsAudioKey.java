/*
 * Process-wide audio-channel device built over the AudioComm singleton. The first getInstance call
 * loads the native slot API and then builds the instance, which initializes AudioComm with that
 * context. connect and disconnect lock the instance and copy the AudioComm result into the
 * inherited device state.
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.driver.audio.AudioComm;
import com.mividex.nativelib.NativeLoader;

public class EsAudioKey extends EsDevice {
    private AudioComm mAudioComm = null;
    private Context mContext = null;

    private static EsAudioKey sAudioKey = null;

    private EsAudioKey(Context context) {
        mContext = context;
        mAudioComm = AudioComm.getInstance();
        mAudioComm.init(mContext);
    }

    /**
     * Only the first caller's context is used, and contexts passed on later calls are ignored.
     */
    public static EsAudioKey getInstance(Context context) {
        if (sAudioKey == null) {
            synchronized (EsAudioKey.class) {
                if (sAudioKey == null) {
                    NativeLoader.loadSlotApi(context);
                    sAudioKey = new EsAudioKey(context);
                }
            }
        }
        return sAudioKey;
    }

    public boolean connect() {
        synchronized (this) {
            // Any AudioComm state other than disconnected counts as connected.
            if (mAudioComm.connect() != AudioComm.STATE_DISCONNECTED) {
                setState(EsCommunicator.STATE_CONNECTED);
                return true;
            } else {
                setState(EsCommunicator.STATE_DISCONNECTED);
                return false;
            }
        }
    }

    public void disconnect() {
        synchronized (this) {
            setState(EsCommunicator.STATE_DISCONNECTED);
            mAudioComm.disconnect();
            clearCache();
        }
    }

    @Override
    public int getType() {
        return EsCommunicator.TYPE_AUDIO;
    }
}
