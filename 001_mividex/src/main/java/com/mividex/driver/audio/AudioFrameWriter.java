/*
 * Records a binary trace of audio data as typed frames, either into size-limited numbered files or
 * into a caller-supplied byte array. Each entry point checks recordingEnabled, packs its arguments
 * into an optional 4-byte big-endian prefix and optional sample bytes, and hands off to
 * writeFrame. writeFrame serializes callers with a one-permit semaphore, picks or rotates the
 * output file, writes a date header frame into an empty file, then emits the frame. All state is
 * static and shared across threads: the open stream, the file index, the host buffer with its
 * offset, and two reusable sample buffers.
 */
package com.mividex.driver.audio;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

/**
 * Writes tagged frames of samples, counters and events to numbered files under storageDir, or into
 * hostBuffer when that is set. Nothing is written while recordingEnabled is 0.
 */
public final class AudioFrameWriter {
    /**
     * Any nonzero value turns recording on; the entry points test it before packing, and
     * writeFrame tests it again under writeLock.
     */
    static int recordingEnabled = 0;
    static int spareCounter = 0;
    /**
     * The file being appended to, or null before the first frame and after a rotation; writeFrame
     * opens it lazily.
     */
    static FileOutputStream outputStream = null;
    static FileInputStream inputStream = null;
    static int writeCount = 0;
    static int readCount = 0;
    /**
     * Substituted into fileNamePattern, so the first file is AudioCoding_0.dat; writeFrame
     * increments it each time the file at the current index has reached the size limit.
     */
    static int fileIndex = 0;
    /**
     * When non-null, frames are copied here starting at hostOffset, the next free byte, instead of
     * going to the file.
     */
    static byte[] hostBuffer = null;
    static int hostOffset = 0;
    /**
     * One permit, so only one writeFrame at a time touches the stream, the file index and
     * hostBuffer.
     */
    static final Semaphore writeLock;
    /**
     * Allocated once and overwritten by every call of the method that fills it, rather than
     * allocated per frame.
     */
    static byte[] pcmBuffer;
    static byte[] pcmBufferAlt;
    private static String fileNamePattern;
    private static String storageDir;

    static {
        storageDir = "/sdcard";
        fileNamePattern = "AudioCoding_%d.dat";
        writeLock = new Semaphore(1);
        // 204800 bytes, room for 102400 16-bit samples, so writePrimarySamples must get no larger
        // dataLen. pcmBufferAlt holds 307200 samples for writeSecondarySamples.
        pcmBuffer = new byte[10240 * 10 * 2];
        pcmBufferAlt = new byte[10240 * 30 * 2];
    }

    /**
     * Frame layout is a type byte, a 4-byte big-endian length counting the timestamp plus pa and
     * pb, a 4-byte big-endian timestamp, then pa and pb. A 4-byte pa and 320-byte pb give length
     * 328 and 333 bytes in all.
     */
    private static void writeFrame(final byte type, final byte[] pa, final int PaLen, final byte[] pb, final int PbLen) {
        // 32 bytes covers both the 9-byte frame header and the 28-byte date header, which share
        // this array.
        final byte[] head_buf = new byte[32];
        try {
            AudioFrameWriter.writeLock.acquire();
        } catch (InterruptedException ex) {
            // An interrupted wait drops the frame; it returns without release because no permit
            // was taken.
            ex.printStackTrace();
            return;
        }
        // Checked again after acquiring, so a frame is not written when recording was switched off
        // while this thread waited.
        if (AudioFrameWriter.recordingEnabled == 0) {
            AudioFrameWriter.writeLock.release();
            return;
        }
        // Only the low 32 bits of elapsedRealtime milliseconds are stored, so timestamps wrap
        // about every 49.7 days.
        final long timeStamp = SystemClock.elapsedRealtime();
        int fileLen;
        // This loop runs even when hostBuffer is set, so a file is still opened, and may get a
        // header, in that mode.
        while (true) {
            final String path = String.format(AudioFrameWriter.fileNamePattern, AudioFrameWriter.fileIndex);
            final File file = new File(String.format("%s%s%s", AudioFrameWriter.storageDir, File.separator, path));
            // Opening a new FileOutputStream truncates any file already at this index, so a fresh
            // stream starts at length 0. Rotation only happens for a stream that grew while open.
            if (AudioFrameWriter.outputStream == null) {
                try {
                    AudioFrameWriter.outputStream = new FileOutputStream(file);
                } catch (Exception ex) {
                }
            }
            // FileOutputStream does not buffer, so the length on disk already counts every frame
            // written through the stream.
            fileLen = (int) file.length();
            // Files roll over at 20971520 bytes (20 MiB). The stream is closed and the next index
            // is tried.
            if (fileLen < 20971520) {
                break;
            }
            if (AudioFrameWriter.outputStream != null) {
                try {
                    AudioFrameWriter.outputStream.close();
                } catch (Exception ex) {
                }
                AudioFrameWriter.outputStream = null;
            }
            ++AudioFrameWriter.fileIndex;
        }
        // An empty file first gets a type 3 header frame holding the timestamp and the date as
        // "yyyy-MM-dd-HH-mm-ss". The 19-character date gives a 28-byte header whose length byte is
        // 23.
        if (fileLen == 0) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            final Date date = new Date();
            final String format = dateFormat.format(date);
            head_buf[0] = 3;
            head_buf[1] = 0;
            head_buf[2] = 0;
            head_buf[3] = 0;
            head_buf[4] = 0;
            head_buf[5] = (byte)(timeStamp >> 24 & 0xFFL);
            head_buf[6] = (byte)(timeStamp >> 16 & 0xFFL);
            head_buf[7] = (byte)(timeStamp >> 8 & 0xFFL);
            head_buf[8] = (byte)(timeStamp >> 0 & 0xFFL);
            final int strlen = format.length();
            for (int i = 0; i < strlen; ++i) {
                head_buf[9 + i] = (byte)format.charAt(i);
            }
            head_buf[4] = (byte)(4 + strlen);
            try {
                // The header goes out once per new file, ahead of the frame that caused the file
                // to be opened, so every file begins with it.
                AudioFrameWriter.outputStream.write(head_buf, 0, strlen + 9);
            } catch (Exception ex) {
            }
        }
        // Bytes 0 to 8 are overwritten for the data frame; any leftover date bytes from 9 on are
        // ignored since only 9 bytes are written.
        head_buf[0] = type;
        // Example: writeCounter passes PaLen 4 and PbLen 0, so total_len is 8 and the whole frame
        // is 13 bytes.
        final int total_len = 4 + PbLen + PaLen;
        head_buf[1] = (byte)(0xFF & total_len >> 24);
        head_buf[2] = (byte)(0xFF & total_len >> 16);
        head_buf[3] = (byte)(0xFF & total_len >> 8);
        head_buf[4] = (byte)(0xFF & total_len >> 0);
        head_buf[5] = (byte)(timeStamp >> 24 & 0xFFL);
        head_buf[6] = (byte)(timeStamp >> 16 & 0xFFL);
        head_buf[7] = (byte)(timeStamp >> 8 & 0xFFL);
        head_buf[8] = (byte)(timeStamp >> 0 & 0xFFL);
        // With hostBuffer set, frames go there instead of the file. A frame is dropped silently
        // unless 1024 bytes of headroom remain after it.
        if (AudioFrameWriter.hostBuffer != null) {
            // With a 4096-byte hostBuffer at offset 0, a frame with total_len 328 passes because
            // 328 + 1024 + 0 = 1352 < 4096; then 333 bytes are copied and hostOffset becomes 333.
            if (total_len + (1024 + AudioFrameWriter.hostOffset) < AudioFrameWriter.hostBuffer.length) {
                System.arraycopy(head_buf, 0, AudioFrameWriter.hostBuffer, AudioFrameWriter.hostOffset, 9);
                AudioFrameWriter.hostOffset += 9;
                // This works out to PaLen, since total_len is 4 + PbLen + PaLen.
                final int len = total_len - (4 + PbLen);
                if (len > 0) {
                    System.arraycopy(pa, 0, AudioFrameWriter.hostBuffer, AudioFrameWriter.hostOffset, len);
                    AudioFrameWriter.hostOffset += len;
                }
                if (PbLen > 0) {
                    System.arraycopy(pb, 0, AudioFrameWriter.hostBuffer, AudioFrameWriter.hostOffset, PbLen);
                    AudioFrameWriter.hostOffset += PbLen;
                }
            }
            AudioFrameWriter.writeLock.release();
            return;
        }
        // Write errors are ignored and the frame is not retried.
        try {
            AudioFrameWriter.outputStream.write(head_buf, 0, 9);
        } catch (Exception ex) {
        }
        int len = total_len - (4 + PbLen);
        if (len > 0) {
            try {
                AudioFrameWriter.outputStream.write(pa, 0, len);
            } catch (Exception ex) {
            }
        }
        if (PbLen > 0) {
            try {
                AudioFrameWriter.outputStream.write(pb, 0, PbLen);
            } catch (Exception ex) {
            }
        }
        AudioFrameWriter.writeLock.release();
    }

    /**
     * Writes a frame with no payload: total_len is 4, the timestamp alone, so the frame is 9
     * bytes, and cmdEvent 2 gives type 35.
     */
    static void writeEvent(final int cmdEvent) {
        if (AudioFrameWriter.recordingEnabled == 0) {
            return;
        }
        // Each event restarts hostBuffer at offset 0, so the event frame lands first and earlier
        // buffered frames are overwritten.
        AudioFrameWriter.hostOffset = 0;
        // Event types are 33 plus cmdEvent. 32 is taken by writeCounter, 0 and 1 by sample frames,
        // and 3 by the file header.
        writeFrame((byte)(33 + cmdEvent), null, 0, null, 0);
    }

    /**
     * Packs dataLen samples from data into pcmBuffer and sends them as a type 0 frame whose pa is
     * the 4-byte frame index.
     */
    static void writePrimarySamples(final int frameIndex, final short[] data, final int dataLen) {
        if (AudioFrameWriter.recordingEnabled == 0) {
            return;
        }
        // The frame index is big-endian while the samples below are little-endian.
        final byte[] head_buf = new byte[4];
        head_buf[0] = (byte)(0xFF & frameIndex >> 24);
        head_buf[1] = (byte)(0xFF & frameIndex >> 16);
        head_buf[2] = (byte)(0xFF & frameIndex >> 8);
        head_buf[3] = (byte)(0xFF & frameIndex >> 0);
        for (int i = 0; i < dataLen; ++i) {
            int x = data[i];
            // Maps the sample to 0..65535 before splitting, so -2 becomes 65534 and is stored as
            // 0xFE then 0xFF.
            if (x < 0) {
                x += 65536;
            }
            AudioFrameWriter.pcmBuffer[i * 2] = (byte)(x & 0xFF);
            AudioFrameWriter.pcmBuffer[1 + i * 2] = (byte)(x >> 8);
        }
        writeFrame((byte)0, head_buf, 4, AudioFrameWriter.pcmBuffer, dataLen * 2);
    }

    /**
     * Emits a type 32 frame whose only payload is the big-endian counter value.
     */
    static void writeCounter(final int counterValue) {
        if (AudioFrameWriter.recordingEnabled == 0) {
            return;
        }
        final byte[] head_buf = new byte[4];
        head_buf[0] = (byte)(0xFF & counterValue >> 24);
        head_buf[1] = (byte)(0xFF & counterValue >> 16);
        head_buf[2] = (byte)(0xFF & counterValue >> 8);
        head_buf[3] = (byte)(0xFF & counterValue >> 0);
        writeFrame((byte)32, head_buf, 4, null, 0);
    }

    /**
     * Same encoding as writePrimarySamples, but into pcmBufferAlt with frame type 1.
     */
    static void writeSecondarySamples(final int frameIndex, final short[] data, final int dataLen) {
        if (AudioFrameWriter.recordingEnabled == 0) {
            return;
        }
        final byte[] head_buf = new byte[4];
        head_buf[0] = (byte)(0xFF & frameIndex >> 24);
        head_buf[1] = (byte)(0xFF & frameIndex >> 16);
        head_buf[2] = (byte)(0xFF & frameIndex >> 8);
        head_buf[3] = (byte)(0xFF & frameIndex >> 0);
        for (int i = 0; i < dataLen; ++i) {
            int x = data[i];
            if (x < 0) {
                x += 65536;
            }
            AudioFrameWriter.pcmBufferAlt[i * 2] = (byte)(x & 0xFF);
            AudioFrameWriter.pcmBufferAlt[1 + i * 2] = (byte)(x >> 8);
        }
        writeFrame((byte)1, head_buf, 4, AudioFrameWriter.pcmBufferAlt, dataLen * 2);
    }
}
