/*
 * Runs captured audio off the capture thread: each MSG_DATA_COMING message on the looper given at
 * construction hands its sample array and count to esAudioProtocol.ProcessRecSampleData.
 */
package com.mividex.driver.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class AudioHandler
        extends Handler {
    /**
     * Packet received from CaptureThread
     */
    static final int MSG_DATA_COMING = 1;

    final AudioDriver driver;

    AudioHandler(AudioDriver audioDriver, Looper looper) {
        super(looper);
        this.driver = audioDriver;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {

            case MSG_DATA_COMING:
                // arg1 carries the sample count that goes with the array; messages with other
                // codes are ignored.
                short[] sample = (short[]) msg.obj;

                esAudioProtocol.ProcessRecSampleData(sample, msg.arg1);
                break;
        }
    }
}
