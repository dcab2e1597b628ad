/*
 * Appends tagged binary records for audio debugging to rolling numbered dump files, or to an
 * in-memory array when memoryBuffer is set. Each helper returns at once while enabled is 0;
 * otherwise it encodes its payload and calls writeRecord. writeRecord takes writeLock, opens or
 * rolls over the current file, and writes a 9-byte header followed by the payload. The header
 * holds the type byte, a big-endian length counting the payload plus the 4 timestamp bytes, and
 * the low 32 bits of elapsedRealtime in milliseconds.
 */
package com.mividex.driver.audio;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

public final class AudioFileWriter {
    static int enabled = 0, sessionId = 0;
    static FileOutputStream outputStream = null;
    static FileInputStream inputStream = null;
    /**
     * Selects the file name through fileNamePattern. It only ever grows, so each roll-over moves
     * on to the next numbered file.
     */
    static int sessionCount = 0, frameCount = 0, fileIndex = 0;
    /**
     * When non-null, records are copied here at memoryPosition instead of going to the file.
     */
    static byte[] memoryBuffer = null;
    static int memoryPosition = 0;
    private static String directory = "/sdcard", fileNamePattern = "AudioCoding_%d.dat";
    /**
     * One permit, so writeRecord calls from different threads cannot interleave their header and
     * payload bytes.
     */
    static final Semaphore writeLock = new Semaphore(1);
    static byte[] pcmBuffer = new byte[200 * 1024], pcmBufferAlt = new byte[600 * 1024];


    private static void writeRecord(byte recordType,
                                    byte[] data1, int length1,
                                    byte[] data2, int length2) {
        byte[] header = new byte[32];

        try {
            // An interrupted wait drops the record without touching the file.
            writeLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        // enabled is checked again under the lock. The helpers test it before encoding, which
        // happens outside the lock.
        if (enabled == 0) {
            writeLock.release();
            return;
        }
        // Only the low 32 bits are stored, so the field wraps after about 49.7 days of device
        // uptime.
        long timestamp = SystemClock.elapsedRealtime();
        int fileLength;

        while (true) {
            String fileName = String.format(fileNamePattern, fileIndex);
            String filePath = String.format("%s%s%s", directory, File.separator, fileName);
            File file = new File(filePath);
            if (outputStream == null) {
                try {
                    // Opening with FileOutputStream truncates any existing file of that name, so a
                    // fresh file reports length 0 and gets the date record below. If opening
                    // fails, outputStream stays null, the writes below throw and are ignored, and
                    // the record is lost.
                    outputStream = new FileOutputStream(file);
                } catch (Exception ignored) {
                }
            }
            fileLength = (int) file.length();

            // 如果文件大于20MB，打开另外一个
            final int maximumLength = 20 * 1024 * 1024;
            // The size is checked before writing, so a file can pass 20 MB by one record. Once it
            // is over, the stream is closed and the next pass opens the next index.
            if (fileLength < maximumLength) {
                break;
            } else {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                    outputStream = null;
                }
                fileIndex++;
            }
        }
        // First record of a file is type 3 with the date string as ASCII. "yyyy-MM-dd-HH-mm-ss" is
        // 19 chars, so the length byte is 23 and 28 bytes are written, within the 32-byte header.
        if (fileLength == 0) {
            String nowTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
                    .format(new Date());

            header[0] = 3; // 第一个块是日期串
            header[1] = (byte) (0 & 0xff);
            header[2] = (byte) (0 & 0xff);
            header[3] = (byte) (0 & 0xff);
            header[4] = (byte) (0 & 0xff);
            header[5] = (byte) ((timestamp >> 24) & 0xff);
            header[6] = (byte) ((timestamp >> 16) & 0xff);
            header[7] = (byte) ((timestamp >> 8) & 0xff);
            header[8] = (byte) ((timestamp >> 0) & 0xff);
            int length = nowTime.length();
            for (int i = 0; i < length; i++)
                header[9 + i] = (byte) nowTime.charAt(i);
            header[4] = (byte) (length + 4);
            try {
                outputStream.write(header, 0, 9 + length);
            } catch (Exception ignored) {
            }
        }

        // The header array is reused. Only bytes 0 to 8 are rewritten and output, so leftover date
        // characters beyond them are never written.
        header[0] = recordType;
        // For example, 1000 samples through writePcmRecord give 4 + 2000 + 4 = 2008.
        int totalLength = length1 + length2 + 4;
        header[1] = (byte) ((totalLength >> 24) & 0xff);
        header[2] = (byte) ((totalLength >> 16) & 0xff);
        header[3] = (byte) ((totalLength >> 8) & 0xff);
        header[4] = (byte) ((totalLength >> 0) & 0xff);
        header[5] = (byte) ((timestamp >> 24) & 0xff);
        header[6] = (byte) ((timestamp >> 16) & 0xff);
        header[7] = (byte) ((timestamp >> 8) & 0xff);
        header[8] = (byte) ((timestamp >> 0) & 0xff);

        if (memoryBuffer != null) {
            // 1024 bytes are kept free. A record that would not fit is dropped, the lock is still
            // released, and nothing goes to the file.
            if ((memoryPosition + 1024 + totalLength) < memoryBuffer.length) {
                System.arraycopy(header, 0, memoryBuffer, memoryPosition, 9);
                memoryPosition += 9;
                // This works out to length1, so a zero length1 copies no first part.
                int length = totalLength - length2 - 4;
                if (length > 0) {
                    System.arraycopy(data1, 0, memoryBuffer, memoryPosition, length);
                    memoryPosition += length;
                }
                if (length2 > 0) {
                    System.arraycopy(data2, 0, memoryBuffer, memoryPosition, length2);
                    memoryPosition += length2;
                }
            }
            writeLock.release();
            return;
        }
        try {
            outputStream.write(header, 0, 9);
        } catch (Exception ignored) {
        }

        int length = totalLength - length2 - 4;
        if (length > 0) {
            try {
                outputStream.write(data1, 0, length);
            } catch (Exception ignored) {
            }
        }
        if (length2 > 0) {
            try {
                outputStream.write(data2, 0, length2);
            } catch (Exception ignored) {
            }
        }
        writeLock.release();
    }

    /**
     * Writes type 33 + markerType with no payload, so the length field is 4; markerType 2 gives
     * type 35. Resetting memoryPosition first makes each marker the first record in memoryBuffer.
     */
    static void writeMarker(int markerType) {
        if (enabled == 0)
            return;
        memoryPosition = 0;
        writeRecord((byte) (33 + markerType), null, 0, null, 0);
    }

    /**
     * Writes a type 32 record whose payload is value in big-endian byte order.
     */
    static void writeIntRecord(int value) {
        if (enabled == 0)
            return;
        byte[] buffer = new byte[4];
        buffer[0] = (byte) ((value >> 24) & 0xff);
        buffer[1] = (byte) ((value >> 16) & 0xff);
        buffer[2] = (byte) ((value >> 8) & 0xff);
        buffer[3] = (byte) ((value >> 0) & 0xff);
        writeRecord((byte) 32, buffer, 4, null, 0);
    }

    /**
     * Writes a type 0 record whose payload is the 4-byte big-endian sampleRate followed by
     * length*2 converted sample bytes.
     */
    static void writePcmRecord(int sampleRate, short[] samples, int length) {
        if (enabled == 0)
            return;
        byte[] header = new byte[4];
        header[0] = (byte) ((sampleRate >> 24) & 0xff);
        header[1] = (byte) ((sampleRate >> 16) & 0xff);
        header[2] = (byte) ((sampleRate >> 8) & 0xff);
        header[3] = (byte) ((sampleRate >> 0) & 0xff);
        // Samples are stored little-endian, unlike the big-endian header fields; -2 becomes 65534,
        // stored as FE FF. pcmBuffer holds at most 102400 samples and pcmBufferAlt at most
        // 307200.
        for (int i = 0; i < length; i++) {
            int sample = samples[i];
            if (sample < 0)
                sample = 65536 + sample;
            pcmBuffer[2 * i] = (byte) (sample & 0xff);
            pcmBuffer[2 * i + 1] = (byte) (sample >> 8);
        }
        writeRecord((byte) 0, header, 4, pcmBuffer, length * 2);
    }

    /**
     * Same layout as writePcmRecord, but with type 1 and staged in the larger pcmBufferAlt.
     */
    static void writePcmRecordAlt(int sampleRate, short[] samples, int length) {
        if (enabled == 0)
            return;
        byte[] header = new byte[4];
        header[0] = (byte) ((sampleRate >> 24) & 0xff);
        header[1] = (byte) ((sampleRate >> 16) & 0xff);
        header[2] = (byte) ((sampleRate >> 8) & 0xff);
        header[3] = (byte) ((sampleRate >> 0) & 0xff);
        for (int i = 0; i < length; i++) {
            int sample = samples[i];
            if (sample < 0)
                sample = 65536 + sample;
            pcmBufferAlt[2 * i] = (byte) (sample & 0xff);
            pcmBufferAlt[2 * i + 1] = (byte) (sample >> 8);
        }
        writeRecord((byte) 1, header, 4, pcmBufferAlt, length * 2);
    }
}
