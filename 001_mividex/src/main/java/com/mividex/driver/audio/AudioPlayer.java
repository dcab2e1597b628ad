/*
 * Drives PCM playback through a static AudioTrack that a worker thread feeds. openPlayback records
 * the control flags and calls startPlayback. That builds the track under bufferLock and starts
 * PlaybackRunnable, plus SilenceRunnable when CTRL_FLAG_SYNC_SILENCE is set. Producers hand blocks
 * over with queueSamples into a single pending slot, and the worker takes the slot and plays it
 * through writeSamples while holding bufferLock. stopPlayback clears running and sending, halts
 * both tracks, waits for the threads' ready flags and releases the tracks.
 */
package com.mividex.driver.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.mividex.driver.system.DebugLog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    // 启动后台线程，在AudioDriver.isHeadsetConnected()为真时持续输出静音数据
    private static final int CTRL_FLAG_SYNC_SILENCE = 2;
    // 播音后追加静音数据，并且不主动停止AudioTrack
    private static final int CTRL_FLAG_SILENCE_LEAD = 4;
    // 播音时的缓冲区大小，取决于isMono()和CTRL_FLAG_SILENCE_LEAD是否启用
    private static int bufferSize;
    // 本地播音最小的缓冲区大小
    private static int minBufferSize;
    // 当前的播音控制标识及待生效的播音控制标识
    private static int flags = 0, pendingFlags = 0;
    // 播音音频对象
    public static AudioTrack track = null, silenceTrack = null;
    // 设置默认参数
    private static int sampleRate = 44100;
    private static int channelConfig, encoding;
    /**
     * writing is true only while the worker is inside writeSamples.
     */
    private static boolean paused = false, writing = false;
    private static short[] silenceBuffer = null;
    // 播音控制标识
    static boolean running = false, sending = false, sendReady = false,
            workReady = false, sendRunning = false, workRunning = false;
    private static Thread sendThread = null, workThread = null;
    // 写锁
    private static final Semaphore bufferLock = new Semaphore(1);
    /**
     * A single slot, not a queue. A block queued before the worker takes the previous one replaces
     * it, and the caller's array is held by reference, so it must stay unchanged until played.
     */
    private static short[] pendingData = null;
    private static int pendingLength = 0;

    /**
     * Worker loop: polls the slot every 2 ms while it is empty and plays each taken block with
     * writeSamples. On exit it stops the track and sets workReady.
     */
    private static final class PlaybackRunnable implements Runnable {
        @Override
        public final void run() {
            workRunning = true;
            try {
                // minBufferSize is in bytes, so this is one minimum buffer of 16-bit silence.
                // writeSamples pads with it in CTRL_FLAG_SILENCE_LEAD mode.
                silenceBuffer = new short[minBufferSize / 2];
                for (int i = 0; i < (minBufferSize / 2); i++)
                    silenceBuffer[i] = 0;
                DebugLog.verbose();
                while (running) {
                    // On a 50 ms timeout the loop simply retries, so running is rechecked
                    // regularly even while queueSamples holds the lock.
                    if (tryAcquireLock(bufferLock)) {
                        if (pendingLength == 0) {
                            releaseLock(bufferLock);
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        short[] tmpData = pendingData;
                        int tmpDataLen = pendingLength;
                        // Zeroing pendingLength marks the slot as consumed. The lock stays held
                        // through writeSamples, so queueSamples blocks until the whole block has
                        // been written.
                        pendingLength = 0;
                        writing = true;
                        writeSamples(tmpData, tmpDataLen);
                        writing = false;
                        releaseLock(bufferLock);
                    }
                }
                // Reached only after running is cleared. Any exception here, including from a null
                // track, is logged and workReady is still set.
                track.pause();
                track.flush();
                track.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.verbose();
            workRunning = false;
            workReady = true;
        }
    }

    /**
     * Writes zeros to silenceTrack while sending is true and a headset is connected, and polls
     * every 50 ms otherwise. Sets sendReady on exit so stopPlayback can release silenceTrack.
     */
    private static final class SilenceRunnable implements Runnable {

        public final void run() {
            sendRunning = true;
            try {
                // silenceLen equals minBufferSize but is used as a sample count, so each write
                // covers two minimum buffers' worth of bytes.
                int silenceLen = minBufferSize;
                // The 8 extra elements keep the four-at-a-time fill below in range when silenceLen
                // is not a multiple of 4, since the last step can write up to three slots past
                // silenceLen.
                short[] leadSilence = new short[silenceLen + 8];
                DebugLog.verbose();
                silenceTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, sampleRate,
                        channelConfig, encoding,
                        minBufferSize, AudioTrack.MODE_STREAM);
                for (int i = 0; i < silenceLen;) {
                    leadSilence[i++] = 0;
                    leadSilence[i++] = 0;
                    leadSilence[i++] = 0;
                    leadSilence[i++] = 0;
                }
                silenceTrack.play();

                while (sending) {
                    if (AudioDriver.isHeadsetConnected()) {
                        // A write of 0 or less means nothing was accepted, so the loop waits 2 ms
                        // rather than spinning.
                        if (silenceTrack.write(
                                leadSilence, 0, silenceLen) <= 0) {
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                silenceTrack.pause();
                silenceTrack.flush();
                silenceTrack.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.verbose();
            sendRunning = false;
            sendReady = true;
        }
    }

    public static boolean isMono() {
        // Both the older and the newer mono constants count as mono, so callers may pass either.
        if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO
                || channelConfig == AudioFormat.CHANNEL_OUT_MONO) {
            return true;
        }
        return false;
    }

    /**
     * Callers must release only when this returns true. false means the 50 ms ran out or the wait
     * was interrupted.
     */
    public static boolean tryAcquireLock(Semaphore lock) {
        try {
            return lock.tryAcquire(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void releaseLock(Semaphore lock) {
        lock.release();
    }

    public static void setMode(int ctrlFlags) {
        // Only staged. writeSamples copies just the CTRL_FLAG_SILENCE_LEAD bit into flags at the
        // start of its next block, so other bits set here have no effect.
        pendingFlags = ctrlFlags;
    }

    private static boolean createTrack(int flags) {
        // 创建播音对象，失败时逐步降低缓冲区大小
        boolean trackCreated = false;

        // Example without the silence lead, mono, minBufferSize 10000: 307200 rounds down to
        // 300000. Each failure halves the size and rounds down to a multiple of 10000, giving
        // 150000, 70000, 30000 and finally 10000, the last size tried. With the lead, the first
        // try is twice minBufferSize.
        if ((flags & CTRL_FLAG_SILENCE_LEAD) != 0)
            bufferSize = minBufferSize * 2;
        else {
            int length = 300 * 1024 * (isMono() ? 1 : 2);
            // 采用300*1024字节的缓冲区，isMono()为假时加倍
            bufferSize = length / minBufferSize * minBufferSize;
            if (bufferSize <= minBufferSize)
                bufferSize = minBufferSize;
        }
        int targetLen = minBufferSize;
        do {
            DebugLog.verbose();
            try {
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC, sampleRate,
                        channelConfig, encoding,
                        bufferSize, AudioTrack.MODE_STREAM);
                // AudioTrack.stop throws IllegalStateException on a track that failed to
                // initialise, so reaching trackCreated means the track came up. The track stays
                // stopped until writeSamples calls play.
                track.stop();
                trackCreated = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stops after a success, or after a failed attempt at the minimum size.
            if (trackCreated || bufferSize <= targetLen)
                break;
            // 尝试降低缓冲区大小
            bufferSize = bufferSize / 2;
            bufferSize = bufferSize / targetLen * targetLen;
            if (bufferSize <= targetLen)
                bufferSize = targetLen;
        } while (!trackCreated);
        DebugLog.verbose();
        return trackCreated;
    }

    /**
     * Releases the old track, records the format, builds the track and starts whichever worker
     * threads are not already running. It then waits up to 3 s (300 × 10 ms) for them to run, and
     * returns the creation result even if they did not start in time. The track is swapped under
     * bufferLock, so a running worker is never writing to the track being released.
     */
    private static boolean startPlayback(final int sampleRate, final int channelConfig) {
        bufferLock.acquireUninterruptibly();
        if (track != null) {
            try {
                track.stop();
                track.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            track = null;
        }

        AudioPlayer.sampleRate = sampleRate;
        AudioPlayer.channelConfig = channelConfig;
        encoding = AudioFormat.ENCODING_PCM_16BIT;

        // 获取最小缓冲区大小
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        // A negative value is an AudioTrack error code for an unsupported rate or format. In that
        // case no track is built and no thread is started.
        if (minBufferSize < 0) {
            bufferLock.release();
            return false;
        }
        boolean bCreateTrack = createTrack(flags);
        bufferLock.release();

        // Marked ready before any thread starts, so stopPlayback does not wait on a thread that
        // was never launched. Each flag is cleared only when its thread is actually started.
        sendReady = true;
        workReady = true;
        if (bCreateTrack) {
            // A worker left running from an earlier open keeps going and picks up the new track,
            // because it reads the static field.
            if (!workRunning) {
                running = true;
                workReady = false;
                workThread = new Thread(new PlaybackRunnable(), "WorkThread");
                workThread.setPriority(Thread.NORM_PRIORITY + 3);
                workThread.start();
            }
            if ((flags & CTRL_FLAG_SYNC_SILENCE) != 0) {
                if (!sendRunning) {
                    sending = true;
                    sendReady = false;
                    sendThread = new Thread(new SilenceRunnable(), "SendAudioThread");
                    sendThread.setPriority(Thread.NORM_PRIORITY + 1);
                    sendThread.start();
                }
            }
            for (int loop = 0; loop < 300; loop++) {
                if (workRunning) {
                    if (sendRunning || ((flags & CTRL_FLAG_SYNC_SILENCE) == 0))
                        break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return bCreateTrack;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    /**
     * Runs under the class monitor shared with stopPlayback and queueSamples. flags is set
     * directly so the track is sized for it, but pendingFlags is left alone. If their
     * CTRL_FLAG_SILENCE_LEAD bits differ, the first writeSamples rebuilds the track to match
     * pendingFlags.
     */
    public static synchronized boolean openPlayback(final int ctrlFlags,
                                                              final int sampleRate,
                                                              final int channelConfig) {
        flags = ctrlFlags;
        return startPlayback(sampleRate, channelConfig);
    }

    /**
     * Order matters. Clearing running and sending lets both loops exit, and pausing and flushing
     * halts output. The release then waits up to 3 s for the ready flags, so neither thread is
     * using a track as it is released.
     */
    public static synchronized void stopPlayback() {
        running = false;
        sending = false;

        if (track != null) {
            try {
                track.pause();
                track.flush();
                track.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (silenceTrack != null) {
            try {
                silenceTrack.pause();
                silenceTrack.flush();
                silenceTrack.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 等待子线程已退出
        for (int loop = 0; loop < 300; loop++) {
            if (sendReady && workReady)
                break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (track != null) {
            try {
                track.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (silenceTrack != null) {
            try {
                silenceTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        track = null;
        silenceTrack = null;
    }

    /**
     * Plays one block on the worker thread with bufferLock held. It applies a staged change of the
     * silence-lead bit by rebuilding the track, starts play with one rebuild-and-retry, and writes
     * the samples in chunks. It then pads with silence in lead mode, and otherwise stops the
     * track.
     */
    public static void writeSamples(short[] samples, int length) {
        if (track == null)
            return;
        // 首先检查播音控制标识，如果改变则重建AudioTrack
        int recreateError = 0, position = 0;
        // Only the CTRL_FLAG_SILENCE_LEAD bit is compared and copied, because it changes the
        // buffer size createTrack picks.
        if ((pendingFlags & CTRL_FLAG_SILENCE_LEAD) != (flags & CTRL_FLAG_SILENCE_LEAD)) {
            flags &= ~CTRL_FLAG_SILENCE_LEAD;
            flags |= pendingFlags & CTRL_FLAG_SILENCE_LEAD;
            try {
                track.pause();
                track.flush();
                track.stop();
                track.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DebugLog.verbose();
                if (!createTrack(flags))
                    recreateError = -1;
                else track.play();
            } catch (Exception e) {
                e.printStackTrace();
                recreateError = -1;
            }
        }
        if (recreateError == 0) {
            // 启用CTRL_FLAG_SILENCE_LEAD时先停止播音
            try {
                // In silence-lead mode the track is left playing after each block, so it is
                // stopped here and restarted by the play below.
                if ((flags & CTRL_FLAG_SILENCE_LEAD) != 0)
                    track.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            isMono();
            DebugLog.verbose();
            try {
                track.play();
            } catch (Exception e) {
                e.printStackTrace();
                recreateError = -1;
            }
        }
        // One retry, only while running. After 100 ms the track is rebuilt at the current
        // bufferSize, without createTrack's shrinking loop. If that also fails, the block is
        // dropped.
        if (recreateError != 0 && running) {
            recreateError = 0;
            // 播音启动失败时，重建AudioTrack再试一次
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                track.pause();
                track.flush();
                track.stop();
                track.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                DebugLog.verbose();
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC, sampleRate,
                        channelConfig, encoding,
                        bufferSize, AudioTrack.MODE_STREAM);
                isMono();
                DebugLog.verbose();
                track.play();
            } catch (Exception e) {
                e.printStackTrace();
                recreateError = -1;
            }
        }
        if (recreateError != 0)
            return;
        try {
            // Head position in frames before writing. The silence loop compares against it to see
            // whether playback has moved.
            position = track.getPlaybackHeadPosition();
        } catch (Exception e) {
            e.printStackTrace();
            position = 0;
        }
        int written = 0, need = length;
        // 先输出数据
        while (running && (written < length)) {
            // Each write asks for at most bufferSize/2 samples, which is one full track buffer
            // because bufferSize is in bytes. With bufferSize 300000 and each write fully
            // accepted, a 400000-sample block goes out as 150000, 150000 and 100000. A write of 0
            // or less drops the rest.
            if (need > (bufferSize / 2))
                need = bufferSize / 2;
            int wrote = track.write(samples, written, need);
            if (wrote > 0) {
                written += wrote;
                need = length - written;
            } else {
                DebugLog.verbose();
                break;
            }
        }
        DebugLog.verbose();

        // 推入静音数据，直到播放位置前进，最多5次
        int silenceCount = 0;
        while (running && ((flags & CTRL_FLAG_SILENCE_LEAD) != 0) && (silenceCount < 5)) {
            // Up to five writes of one minimum buffer of silence, stopping early once the head
            // passes the position taken before writing.
            int silence = minBufferSize / 2;
            try {
                if (track.write(silenceBuffer, 0, silence) > 0) {
                    silenceCount++;
                    int pos = track.getPlaybackHeadPosition();
                    if (pos > position) {
                        DebugLog.verbose();
                        break;
                    }
                } else {
                    DebugLog.verbose();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        try {
            // Without the silence lead the track is stopped after each block. On a streaming
            // track, stop lets data already written finish playing.
            if ((flags & CTRL_FLAG_SILENCE_LEAD) != 0)
                return;
            track.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks while the worker holds bufferLock inside writeSamples, so the caller waits for the
     * current block to finish writing. The new block then overwrites any block not yet taken.
     */
    public static synchronized void queueSamples(short[] samples, int length) {
        try {
            bufferLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        pendingData = samples;
        pendingLength = length;
        bufferLock.release();
	}
}
