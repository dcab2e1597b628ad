/*
 * Runs audio capture on its own thread. run sets up an AudioRecorder at the given rate and then
 * keeps reading blocks of 16-bit samples into a ring of reusable arrays, handing each filled block
 * to the listener on this thread. Read errors make the loop pause, and after enough failures it
 * rebuilds the recorder. Other threads work through flags: requestStop clears running to end the
 * loop, while awaitStarted and awaitStopped poll the started and finished flags that run sets.
 */
package com.mividex.driver.audio;

import com.mividex.driver.system.DebugLog;

public class AudioCaptureThread extends Thread {
    private static final String TAG = AudioCaptureThread.class.getSimpleName();
    /**
     * A block passed to onData is reused by the 32nd successful read after it, so a listener that
     * keeps the array must be done with it by then.
     */
    private static final int RING_BUFFER_SIZE = 32;
    private short[][] buffers = null;
    private int[] bufferLengths = null;
    private int bufferIndex = 0, sampleRate;
    private AudioRecorder recorder = null;
    private boolean running = true, finished = false, started = false;
    private CaptureListener listener = null;

    public interface CaptureListener {
        void onData(short[] samples, int length);
    }

    public AudioCaptureThread(int sampleRate) {
        started = false;
        finished = false;
        this.sampleRate = sampleRate;
        recorder = new AudioRecorder();
        bufferLengths = new int[RING_BUFFER_SIZE];
        buffers = new short[RING_BUFFER_SIZE][];
    }

    public final void requestStop() {
        DebugLog.debug();
        running = false;
    }

    public final void awaitStarted() {
        // Polls every 10 ms for at most 6000 rounds, about 60 s, and returns whether or not the
        // thread has started. An interrupt is only logged and polling goes on.
        for (int loop = 0; !started && loop < 6000; loop++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void awaitStopped() {
        requestStop();
        for (int loop = 0; !finished && loop < 6000; loop++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void setListener(CaptureListener captureListener) {
        this.listener = captureListener;
    }

    public void run() {
        try {
            DebugLog.debug();

            // If initialisation fails, capture is not started. isRecording then stays false and
            // the loop below only sleeps in 100 ms steps until stopped.
            if (recorder.initRecorder(sampleRate) == 0)
                recorder.startCapture();
            // Set before the ring is allocated, so awaitStarted returns once the recorder has been
            // tried, not once data flows.
            started = true;

            int errorCount = 0;
            for (int i = 0; i < RING_BUFFER_SIZE; i++) {
                bufferLengths[i] = 0;
                // getBufferSize is in bytes and each sample takes two, so a 7168-byte recorder
                // buffer gives blocks of 3584 samples.
                buffers[i] = new short[recorder.getBufferSize() / 2];
            }
            bufferIndex = 0;
            while (running) {
                if (!recorder.isRecording()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // bufferIndex only grows after a successful read, and the modulo folds it back
                // into 0 to 31.
                bufferIndex = bufferIndex % RING_BUFFER_SIZE;
                int length = recorder.readSamples(
                        buffers[bufferIndex], recorder.getBufferSize() / 2);
                // A negative length rebuilds the recorder at once. Zero-length reads rebuild it on
                // the 12th in a row, because the post-increment lets counts 0 to 10 pass, which is
                // roughly 1.2 s of 100 ms pauses.
                if (length <= 0) {
                    DebugLog.error();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // 读取出错或连续多次读不到数据时，重建录音对象
                    if ((length < 0) || (errorCount++ > 10)) {
                        errorCount = 0;
                        if (recorder.isRecording()) {
                            recorder.stopCapture();
                            recorder.release();
                        }
                        if (recorder.initRecorder(sampleRate) == 0) {
                            recorder.startCapture();
                        }
                    }
                    continue;
                }
                errorCount = 0;
                bufferLengths[bufferIndex] = length;

                // onData runs synchronously on the capture thread, so time spent in it delays the
                // next read.
                if (listener != null) {
                    listener.onData(buffers[bufferIndex],
                            bufferLengths[bufferIndex]);
                }
                bufferIndex++;
            }

            if (recorder.isRecording()) {
                recorder.stopCapture();
                recorder.release();
            }
            DebugLog.debug();
        } catch (Exception e) {
            started = true;
            e.printStackTrace();
        }
        // started and finished are set on every exit, including after an exception, so neither
        // await method waits out its full minute after a failure.
        started = true;
        finished = true;
    }
}
