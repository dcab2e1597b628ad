package com.mividex.driver.audio;

import android.os.Message;

/**
 * Listener for receiving audio data, and callback in background thread
 */
final class AudioDataForwarder
        implements CaptureThread.DataListener {

    final AudioDriver driver;

    AudioDataForwarder(AudioDriver audioDriver) {
        this.driver = audioDriver;
    }

    @Override
    public final void onAudioData(short[] sample, int size) {
        // mHandler is null whenever player and recorder are stopped. Samples arriving then are
        // dropped.
        if (driver.mHandler == null) {
            return;
        }

        Message msg = driver.mHandler.obtainMessage(AudioHandler.MSG_DATA_COMING, size, 0, sample);
        driver.mHandler.sendMessage(msg);
    }
}
