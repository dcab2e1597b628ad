/*
 * Keeps one shared key object for an audio-linked device. getInstance builds it lazily with
 * double-checked locking on the volatile field, so only the first caller's context is kept.
 * connect initializes and opens the shared AudioComm link, then reads the media ID; disconnect
 * closes the link and clears the native cache.
 */
package com.mividex.slotapim;

import android.content.Context;

import com.mividex.driver.audio.AudioComm;

public class AudioKey extends SlotApiBase {
    private static volatile AudioKey sAudioKey = null;

    private AudioComm mAudioComm = null;

    static AudioKey getInstance(Context context) {
        if (sAudioKey == null) {
            synchronized (AudioKey.class) {
                if (sAudioKey == null) {
                    sAudioKey = new AudioKey(context);
                }
            }
        }
        return sAudioKey;
    }

    private AudioKey(Context context) {
        super(context);
        mAudioComm = AudioComm.getInstance();
    }

    public synchronized boolean connect() {
        mAudioComm.init(mContext);

        int state = mAudioComm.connect();

        // Only STATE_DISCONNECTED counts as failure; any other state returns true.
        if (state == AudioComm.STATE_DISCONNECTED) {
            setLastErr(ErrorNo.ERROR_DRV_AUDIO_COMM);
            return false;
        }

        //连接后马上获取一次MediaID
        getMediaId();
        return true;
    }

    public synchronized void disconnect() {
        mAudioComm.disconnect();
        clearCache();
    }

    @Override
    protected int getDeviceType() {
        return 1;
    }
}
