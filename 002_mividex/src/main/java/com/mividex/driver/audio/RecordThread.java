/*
 * Records mono 16-bit PCM at 44100 Hz into a ring of four short buffers until asked to stop. The
 * caller and run coordinate through three flags. waitUntilReady polls ready, stopRecording clears
 * running and polls finished, and run sets ready and finished on every way out. The recorder is
 * created, started, stopped and released only on this thread.
 */
package com.mividex.driver.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mividex.driver.util.LogUtil;

public class RecordThread extends Thread {

    private static final String tag = RecordThread.class.getSimpleName();
    private short[][] buffers = null;
    private int[] bufferLengths = null;
    private int writeIndex = 0;
    private int sampleRate = 44100;
    private boolean running = true;
    private boolean finished = false;
    private boolean ready = false;

    public RecordThread() {
        ready = false;
        sampleRate = 44100;
        bufferLengths = new int[4];
        buffers = new short[4][];
    }

    /**
     * Polls every 10 ms for up to 6000 rounds, about 60 s, and returns even if ready never becomes
     * true.
     */
    public final void waitUntilReady() {

        int i = 0;

        for (; ready == false && i < 6000; ++i) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns once run has set finished, or after about 60 s. run itself stops and releases the
     * recorder.
     */
    public final void stopRecording() {
        LogUtil.d(tag, "setStatus: stop");
        running = false;
        int i = 0;

        for (; finished == false && i < 6000; ++i) {

            try {
                Thread.sleep(10);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {

        AudioRecord recorder = null;
        int len = 0;

        finished = false;

        try {

            LogUtil.d(tag, "thread start");

            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

            LogUtil.d(tag, "获取到最小的录音缓存为：" + minBufferSize);

            // Example with a minimum of 3528 bytes: len is raised to 8192, then (8192 + 3526) /
            // 3528 * 3528 gives 10584. That is more than 7056, so it stays, and each slot holds
            // 5292 shorts.
            len = minBufferSize;
            if (len < (8 * 1024))
                len = 8 * 1024;

            // round up to a multiple of the minimum buffer size
            len = (len + minBufferSize - 2)
                    / minBufferSize
                    * minBufferSize;

            if (len > minBufferSize * 2)
                len = len;
            else
                len = minBufferSize * 2;

            LogUtil.d(tag, "录音缓存为：" + len);

            for (int i = 0; i < 4; i++) {
                bufferLengths[i] = 0;
                buffers[i] = new short[len / 2];
            }

            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                        sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, len);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (recorder != null)
                    recorder.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set even when the recorder could not be created or started, so waitUntilReady is not
            // held up. With no recorder the loop below does not run.
            ready = true;
            writeIndex = 0;

            while (recorder != null && running == true) {
                // The four slots are reused in turn, so slot 0 is overwritten after slot 3.
                writeIndex = writeIndex % 4;
                final int SAMPLE_MAX_NUMBER = len / 2;
                int nLen = recorder.read(buffers[writeIndex], 0,
                        SAMPLE_MAX_NUMBER);

                // A failed read leaves writeIndex as it is, so the same slot is read again after
                // 50 ms.
                if (nLen <= 0) {
                    LogUtil.i(tag, "recorder error! nLen = " + nLen);

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    bufferLengths[writeIndex] = nLen;
                    writeIndex++;
                }
            }

            try {
                if (recorder != null) {

                    recorder.stop();
                    recorder.release();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtil.d(tag, "thread quit");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on every exit path, including an exception, so both waiting loops end.
        ready = true;
        finished = true;
    }
}
