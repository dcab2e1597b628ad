/*
 * Wraps one AudioRecord for mono 16-bit capture. initRecorder picks a buffer size from the
 * platform minimum and the CPU's maximum frequency, then builds the record. startCapture and
 * stopCapture keep a recording flag in step with it, and readSamples reads into a caller's array.
 * release stops and frees the record, after which initRecorder must run again.
 */
package com.mividex.driver.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mividex.driver.system.CpuInfo;
import com.mividex.driver.system.DebugLog;

public class AudioRecorder {
    private static final String TAG = AudioRecorder.class.getSimpleName();
    private AudioRecord recorder;
    /**
     * Both sizes are in bytes; callers divide by 2 to get a sample count.
     */
    private int bufferSize = 0, minBufferSize = 0;
    /**
     * Static, so the most recent initRecorder on any instance decides what getSampleRate returns.
     */
    private static int sampleRate = 44100;
    /**
     * isRecording reports this flag, not the AudioRecord's own state. Only a successful
     * startRecording sets it.
     */
    private boolean recording = false;

    /**
     * Returns 0 on success, or -1 if AudioRecord rejects the parameters or cannot be initialised.
     */
    public final int initRecorder(int sampleRate) {
        int errorCode = 0;

        // 获取最小的缓冲区
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, 
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        new StringBuilder("获取到最小的录音缓存为：").append(minBufferSize);
        DebugLog.debug();
        // A negative value is an AudioRecord error code, in which case 8192 bytes is used as the
        // minimum.
        if (minBufferSize < 0)
            minBufferSize = 8192;

        // 获取最大的CPU频率
        int maxFrequency = 0;
        // Any failure or non-numeric answer leaves maxFrequency at 0, which selects the larger
        // 6400-byte floor.
        try {
            String cpu_max = CpuInfo.getMaxCpuFreq();
            if (!cpu_max.equalsIgnoreCase("N/A")) {
                try {
                    maxFrequency = Integer.valueOf(cpu_max);
                } catch (NumberFormatException e) {
                    maxFrequency = 0;
                }
            }
        } catch (Exception ignored) {
        }
        final int threshold = 1000000; // cpu频率阈值
        if (maxFrequency < threshold) {
            bufferSize = minBufferSize < 6400 ? 6400 : minBufferSize;
            // Rounds up to a multiple of minBufferSize, and the check below then raises the size
            // to at least two minimum buffers. With minBufferSize 1024 and a fast CPU, 3200
            // becomes 4096; with 3584 and a slow CPU, 6400 becomes 7168.
            bufferSize = (bufferSize + minBufferSize - 2) / minBufferSize * minBufferSize;
        } else {
            bufferSize = minBufferSize < 3200 ? 3200 : minBufferSize;
            bufferSize = (bufferSize + minBufferSize - 2) / minBufferSize * minBufferSize;
        }

        if (bufferSize <= minBufferSize * 2)
            bufferSize = minBufferSize * 2;
        new StringBuilder("录音缓存为：").append(bufferSize);
        DebugLog.debug();
        AudioRecorder.sampleRate = sampleRate;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A record that did not reach the initialised state is released and -1 is returned.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                errorCode = -1;
            }
        } catch (IllegalArgumentException e) {
            errorCode = -1;
        }

        return errorCode;
    }

    public final boolean isRecording() {
        return recording;
    }

    /**
     * Does nothing if already recording. A failing startRecording leaves recording false.
     */
    public final void startCapture() {
        if (recording)
            return;
        try {
            // 开始录音
            recorder.startRecording();
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
            recording = false;
        }
    }

    public final void stopCapture() {
        if (recording) {
            try {
                recorder.stop();
                DebugLog.debug();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recording = false;
        }
    }

    /**
     * Calls stopCapture first. Afterwards recorder is null, so initRecorder must run before
     * another readSamples or release.
     */
    public final void release() {
        stopCapture();
        DebugLog.debug();
        recorder.release();
        recorder = null;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    public final int readSamples(short[] samples, int length) {
        // Returns the number of samples read, 0, or a negative AudioRecord error code. The capture
        // thread handles each of these cases differently.
        return recorder.read(samples, 0, length);
    }

    public final int getBufferSize() {
        return bufferSize;
    }
}
