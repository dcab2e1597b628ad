/*
 * Packs audio-driver parameters into fixed-layout int buffers for native calls, keeps an audio
 * configuration in a serialized file, and runs a background thread that saves that configuration
 * on request. SendApdu, SendPPSRequest3, SendPPSTestRequest3 and Config bracket their native call
 * with an AudioFileWriter marker before it and a record of its return code after it. Configuration
 * passes go through AudioConfig0, which, under one lock, either restores the file or starts from a
 * blank object, sends it through Config, and stores the result when the save bit is set. A
 * restored file is checked against the factory values from AudioGetDefaultConfig.
 * JNISaveAudioConfig and the save thread share a zero-permit semaphore and a pass counter, so a
 * save request is only served while StartAudioConfigSaveThread has a thread running.
 */
package com.mividex.driver.audio;

import android.os.SystemClock;
import android.util.Log;

import com.mividex.driver.ErrCode;
import com.mividex.driver.Native;
import com.mividex.driver.audio.config.AudioConfig;
import com.mividex.driver.audio.config.PpsExtraParam;
import com.mividex.driver.audio.config.PpsParam;
import com.mividex.driver.system.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class esAudioProtocol {
    private static final String TAG = esAudioProtocol.class.getSimpleName();

    /**
     * Single-bit values that can be combined in one int. HasKnownGoodAudioConfig tests the raw
     * masks 0x10 and 0x100, which equal AUDIOCODING_CANDIDATE and AUDIOCODING_LASTGOOD.
     */
    public static final int AUDIOCODING_LASTTESTPASS = 0x00000001;//last test pass
    public static final int AUDIOCODING_FASTTESTR2 = 0x00000008;
    public static final int AUDIOCODING_CANDIDATE = 0x00000010;
    public static final int AUDIOCODING_TESTL1PASS = 0x00000020;
    public static final int AUDIOCODING_TESTL2PASS = 0x00000040;

    public static final int AUDIOCODING_LASTGOOD = 0x00000100;

    public static final int AUDIOCODING_DEFAULT = 0x00001000;
    public static final int AUDIOCODING_USERECTWAVE = 0x00002000;//use rect_wave
    public static final int AUDIOCODING_MAXVOLUME = 0x00004000;//use max volume
    public static final int AUDIOCODING_ONECHN = 0x00008000;//use one channel only

    /**
     * Both bits live in AudioConfig.flags: EnableAudioOutPutMode2 sets or clears them together,
     * and the two getters each test one. ExcuteSendAudio tests USE_AUDIO_OUTPUT_MODE2 in
     * s_nAudioOutVolumeFlag to pick player mode 4 instead of 0.
     */
    public static final int USE_AUDIO_OUTPUT_MODE2 = 0x00010000;
    public static final int ENABLE_AUDIO_OUTPUT_MODE2 = 0x00020000;

    public static final int AUDIOCODING_INCPREFIX = 0x00040000;//add prefix
    public static final int AUDIOCODING_UPWAVEFADEIN = 0x00080000;//add fade in


    /**
     * Bits for the nFlags argument of Config and AudioConfig0. AudioConfig0 acts on LOAD (restore
     * from file first) and SAVE (store after a zero result) itself. The whole value is also passed
     * on to the native call.
     */
    public static final int LOAD_CONFIG_FLAG = 1;
    public static final int SAVE_CONFIG_FLAG = 2;
    public static final int PERFORM_CONFIG_FLAG = 4;
    public static final int FORCE_RECONFIG_FLAG = 8;
    public static final int FAST_CONFIG_FLAG = 16;
    public static final int SET_CONFIGFLAG_FLAG = 32;


    private static final String CONFIG_NAME = "esconf";

    /**
     * Full path of the serialized configuration file. It is built by setConfigDir and stays empty
     * until that runs.
     */
    private static String CONFIG_PATH = "";

    /**
     * A restored configuration with any other version is replaced by the defaults.
     * AudioGetDefaultConfig stamps this value into the configuration it builds.
     */
    public static final int AUDIO_CONFIG_VESION = 776;

    /**
     * Held by AudioConfig0, so two AudioConfig0 calls never interleave between the file and the
     * native call.
     */
    private static Object m_objLockConfigFunc = new Object();

    /**
     * Appends the file name and adds a separator only when one is missing, so "cfg" and "cfg/"
     * both give "cfg/esconf" where the separator is "/". Call it before any restore or store,
     * because both open CONFIG_PATH directly.
     */
    public static void setConfigDir(final String configDir) {
        if (configDir.endsWith(File.separator)) {
            CONFIG_PATH = configDir + CONFIG_NAME;
        } else {
            CONFIG_PATH = configDir + File.separator + CONFIG_NAME;
        }
    }

    /**
     * Passes the buffers and lengths straight to Native.AudioSendAPDU and returns its code
     * unchanged. Marker 1 is written before the call and the code is recorded after it.
     */
    public static int SendApdu(byte[] pbSend, int nSend, byte[] pbRecv, int[] nRecv) {
        AudioFileWriter.writeMarker(1);

        int nRetSendApdu = Native.AudioSendAPDU(pbSend, nSend, pbRecv, nRecv);

        AudioFileWriter.writeIntRecord(nRetSendApdu);

        return nRetSendApdu;
    }

    /**
     * Clamps sampleRate to 2..64, divides 48 * baseCycles by it with integer division, and raises
     * the result to at least 20. For example, (20, 4) gives 240, (10, 6) gives 80, and (10, 36)
     * gives 13, which becomes 20. A rate of 0 or 1 is treated as 2, so the division is never by
     * zero.
     */
    public static int CalcCycles(int baseCycles, int sampleRate) {
        if (sampleRate < 2) sampleRate = 2;
        else if (sampleRate > 64) sampleRate = 64;
        int cycles = 48 * baseCycles / sampleRate;
        if (cycles < 20) cycles = 20;

        return cycles;
    }

    /**
     * Rounds CalcCycles up to a multiple of 8. For (15, 8), CalcCycles gives 90, (90 + 7) / 8 =
     * 12, and 12 * 8 = 96. For (15, 36), the floor value 20 becomes 24.
     */
    public static int CalcUpCycles(int baseCycles, int sampleRate) {
        return 8 * ((CalcCycles(baseCycles, sampleRate) + 7) / 8);
    }

    /**
     * Packs two parameter sets into a 128-int buffer addressed as rows of 8. pp1 fills indices 0
     * to 11, pp2 fills 32 to 43 with its code at 46, and every other index stays zero. pp1.code is
     * not sent, and unlike the send methods no marker or return record is written.
     */
    public static int SetAdvanceParam(PpsParam pp1, PpsParam pp2) {
        int[] per = new int[128];
        per[0 * 8 + 0] = pp1.sampleA;
        per[0 * 8 + 1] = pp1.sampleB;
        per[0 * 8 + 2] = pp1.enabled;
        per[0 * 8 + 3] = pp1.ppsCode;
        per[0 * 8 + 4] = pp1.offset;
        per[0 * 8 + 5] = pp1.scale;
        per[0 * 8 + 6] = pp1.upCycles;
        per[0 * 8 + 7] = pp1.downCycles;
        per[1 * 8 + 0] = pp1.flags;
        per[1 * 8 + 1] = pp1.extraA;
        per[1 * 8 + 2] = pp1.extraB;
        per[1 * 8 + 3] = pp1.level;

        per[4 * 8 + 0] = pp2.sampleA;
        per[4 * 8 + 1] = pp2.sampleB;
        per[4 * 8 + 2] = pp2.enabled;
        per[4 * 8 + 3] = pp2.ppsCode;
        per[4 * 8 + 4] = pp2.offset;
        per[4 * 8 + 5] = pp2.scale;
        per[4 * 8 + 6] = pp2.upCycles;
        per[4 * 8 + 7] = pp2.downCycles;
        per[5 * 8 + 0] = pp2.flags;
        per[5 * 8 + 1] = pp2.extraA;
        per[5 * 8 + 2] = pp2.extraB;
        per[5 * 8 + 3] = pp2.level;
        per[5 * 8 + 6] = pp2.code;

        return Native.AudioSetPPSParam3(per);
    }

    /**
     * Uses the same row-of-8 buffer, shifted by two. nExtra goes at 0 and the send-data flag, as 1
     * or 0, at 1. pp1 fills 2 to 13, pp2 fills 34 to 45 with its code at 48, and the three extra
     * values go at 66 to 68. Nothing is read back afterwards, so only the return code reports the
     * outcome.
     */
    public static int SendPPSRequest3(int nExtra, boolean bSendData, PpsParam pp1, PpsParam pp2, PpsExtraParam pe) {
        int[] per = new int[128];
        per[0 * 8 + 0] = nExtra;
        per[0 * 8 + 1] = bSendData ? 1 : 0;
        per[0 * 8 + 2] = pp1.sampleA;
        per[0 * 8 + 3] = pp1.sampleB;
        per[0 * 8 + 4] = pp1.enabled;
        per[0 * 8 + 5] = pp1.ppsCode;
        per[0 * 8 + 6] = pp1.offset;
        per[0 * 8 + 7] = pp1.scale;
        per[1 * 8 + 0] = pp1.upCycles;
        per[1 * 8 + 1] = pp1.downCycles;
        per[1 * 8 + 2] = pp1.flags;
        per[1 * 8 + 3] = pp1.extraA;
        per[1 * 8 + 4] = pp1.extraB;
        per[1 * 8 + 5] = pp1.level;

        per[4 * 8 + 2] = pp2.sampleA;
        per[4 * 8 + 3] = pp2.sampleB;
        per[4 * 8 + 4] = pp2.enabled;
        per[4 * 8 + 5] = pp2.ppsCode;
        per[4 * 8 + 6] = pp2.offset;
        per[4 * 8 + 7] = pp2.scale;
        per[5 * 8 + 0] = pp2.upCycles;
        per[5 * 8 + 1] = pp2.downCycles;
        per[5 * 8 + 2] = pp2.flags;
        per[5 * 8 + 3] = pp2.extraA;
        per[5 * 8 + 4] = pp2.extraB;
        per[5 * 8 + 5] = pp2.level;
        per[6 * 8 + 0] = pp2.code;

        per[8 * 8 + 2] = pe.extraA;
        per[8 * 8 + 3] = pe.extraB;
        per[8 * 8 + 4] = pe.extraC;

        String.format("SendPPSRequest3@%d", SystemClock.elapsedRealtime());
        DebugLog.trace();

        AudioFileWriter.writeMarker(5);

        int nRetSendPPS = Native.AudioSendPPSRequest3(per);

        AudioFileWriter.writeIntRecord(nRetSendPPS);

        String.format("SendPPSRequest3. exit@%d", SystemClock.elapsedRealtime());
        DebugLog.trace();

        return nRetSendPPS;
    }

    /**
     * Sizes the buffer from the counts, not from the array lengths: 3 header ints, then one 32-int
     * slot per set. With nPP1Cnt 2 and nPP2Cnt 1, the length is 99, pp2[0] starts at 67, and its
     * code sits at 81. A count larger than its array makes the indexing throw. On a zero return,
     * the slots are read back into the caller's objects.
     */
    public static int SendPPSTestRequest3(int nExtra, PpsParam[] pp1, int nPP1Cnt, PpsParam[] pp2, int nPP2Cnt, byte[] sRandom, int nRndSize) {
        int[] per = new int[3 + nPP1Cnt * 32 + nPP2Cnt * 32];
        per[0 * 8 + 0] = nExtra;
        per[0 * 8 + 1] = nPP1Cnt;
        per[0 * 8 + 2] = nPP2Cnt;

        // A pp1 slot carries only its first nine fields; the rest of its 32 ints stay zero.
        for (int i = 0; i < nPP1Cnt; i++) {
            int index = 3 + i * 32;
            per[index++] = pp1[i].sampleA;
            per[index++] = pp1[i].sampleB;
            per[index++] = pp1[i].enabled;
            per[index++] = pp1[i].ppsCode;
            per[index++] = pp1[i].offset;
            per[index++] = pp1[i].scale;
            per[index++] = pp1[i].upCycles;
            per[index++] = pp1[i].downCycles;
            per[index++] = pp1[i].flags;
        }

        // A pp2 slot carries twelve fields, leaves offsets 12 and 13 at zero, and puts code at
        // offset 14.
        for (int i = 0; i < nPP2Cnt; i++) {
            int index = 3 + nPP1Cnt * 32 + i * 32;
            per[index++] = pp2[i].sampleA;
            per[index++] = pp2[i].sampleB;
            per[index++] = pp2[i].enabled;
            per[index++] = pp2[i].ppsCode;
            per[index++] = pp2[i].offset;
            per[index++] = pp2[i].scale;
            per[index++] = pp2[i].upCycles;
            per[index++] = pp2[i].downCycles;
            per[index++] = pp2[i].flags;
            per[index++] = pp2[i].extraA;
            per[index++] = pp2[i].extraB;
            per[index++] = pp2[i].level;
            // Skips the two ints that the read-back below maps to extraC and extraD.
            index += 2;
            per[index] = pp2[i].code;
        }

        String.format("SendPPSTestRequest3@%d", SystemClock.elapsedRealtime());
        DebugLog.trace();

        AudioFileWriter.writeMarker(6);

        int nRetSendPPSTest = Native.AudioSendPPSTestRequest3(per, sRandom, nRndSize);
        // Read-back happens only on a zero result. On any other code, the parameter objects keep
        // the values the caller passed in.
        if (0 == nRetSendPPSTest) {
            for (int i = 0; i < nPP1Cnt; i++) {
                int index = 3 + i * 32;
                pp1[i].sampleA = per[index++];
                pp1[i].sampleB = per[index++];
                pp1[i].enabled = per[index++];
                pp1[i].ppsCode = per[index++];
                pp1[i].offset = per[index++];
                pp1[i].scale = per[index++];
                pp1[i].upCycles = per[index++];
                pp1[i].downCycles = per[index++];
                pp1[i].flags = per[index];
            }


            for (int i = 0; i < nPP2Cnt; i++) {
                int index = 3 + nPP1Cnt * 32 + i * 32;
                pp2[i].sampleA = per[index++];
                pp2[i].sampleB = per[index++];
                pp2[i].enabled = per[index++];
                pp2[i].ppsCode = per[index++];
                pp2[i].offset = per[index++];
                pp2[i].scale = per[index++];
                pp2[i].upCycles = per[index++];
                pp2[i].downCycles = per[index++];
                pp2[i].flags = per[index++];
                pp2[i].extraA = per[index++];
                pp2[i].extraB = per[index++];
                pp2[i].level = per[index++];
                // Offsets 12 and 13 were sent as zero, so these two fields receive whatever the
                // native call left there.
                pp2[i].extraC = per[index++];
                pp2[i].extraD = per[index++];
                pp2[i].code = per[index];
            }
        }

        AudioFileWriter.writeIntRecord(nRetSendPPSTest);

        String.format("SendPPSTestRequest3. exit@%d", SystemClock.elapsedRealtime());
        DebugLog.trace();

        return nRetSendPPSTest;
    }

    /**
     * Copies the whole AudioConfig into a 4096-int buffer, hands it to Native.AudioConfig with
     * nFlags, and on a zero result unpacks the same positions back into ac, so ac is both input
     * and output. The layout is purely positional: a 32-int slot per advance entry, a 32-int slot
     * per test entry, the coding and extra tables, then the scalar fields and the reserved array.
     * Everything must fit in 4096 ints, or an ArrayIndexOutOfBoundsException is thrown before the
     * native call.
     */
    public static int Config(int nFlags, AudioConfig ac) {
        int nCount = 0;
        // each parameter set takes a 32-int slot in the native buffer
        int[] per = new int[4096];
        // Each advance slot carries eleven fields; level and code are not sent.
        for (int i = 0; i < ac.advanceParams.length; i++) {
            int index = 32 * i;
            per[index++] = ac.advanceParams[i].sampleA;
            per[index++] = ac.advanceParams[i].sampleB;
            per[index++] = ac.advanceParams[i].enabled;
            per[index++] = ac.advanceParams[i].ppsCode;
            per[index++] = ac.advanceParams[i].offset;
            per[index++] = ac.advanceParams[i].scale;
            per[index++] = ac.advanceParams[i].upCycles;
            per[index++] = ac.advanceParams[i].downCycles;
            per[index++] = ac.advanceParams[i].flags;
            per[index++] = ac.advanceParams[i].extraA;
            per[index] = ac.advanceParams[i].extraB;
        }
        // Test slots start right after the advance slots; with seven advance entries, that is
        // index 224.
        nCount = ac.advanceParams.length * 32;

        for (int i = 0; i < ac.testParams.length; i++) {
            int index = nCount + 32 * i;
            per[index++] = ac.testParams[i].sampleA;
            per[index++] = ac.testParams[i].sampleB;
            per[index++] = ac.testParams[i].enabled;
            per[index++] = ac.testParams[i].ppsCode;
            per[index++] = ac.testParams[i].offset;
            per[index++] = ac.testParams[i].scale;
            per[index++] = ac.testParams[i].upCycles;
            per[index++] = ac.testParams[i].downCycles;
            per[index++] = ac.testParams[i].flags;
            per[index++] = ac.testParams[i].extraA;
            per[index++] = ac.testParams[i].extraB;
            per[index++] = ac.testParams[i].level;
            // Leaves offsets 12 and 13 at zero so that code lands at offset 14, the same slot
            // layout SendPPSTestRequest3 uses.
            index += 2;
            per[index] = ac.testParams[i].code;
        }
        nCount += ac.testParams.length * 32;

        // The tables follow with no padding, so their lengths fix every later index.
        for (int i = 0; i < ac.codingTable.length; i++)
            per[nCount + i] = ac.codingTable[i];
        nCount += ac.codingTable.length;

        for (int i = 0; i < ac.extraTable.length; i++)
            per[nCount + i] = ac.extraTable[i];
        nCount += ac.extraTable.length;

        per[nCount++] = ac.baseRate;

        // The extra values go in reverse order (C, then B, then A) and are read back in that same
        // order below.
        per[nCount++] = ac.extraParam.extraC;
        per[nCount++] = ac.extraParam.extraB;
        per[nCount++] = ac.extraParam.extraA;

        per[nCount++] = ac.delay;
        per[nCount++] = ac.startFlag;
        per[nCount++] = ac.stopFlag;
        per[nCount++] = ac.mode;
        per[nCount++] = ac.volumeMode;
        per[nCount++] = ac.channelMode;
        per[nCount++] = ac.flags;
        per[nCount++] = ac.version;

        // The reserved values are written from nCount without advancing it, since nothing follows
        // them.
        for (int i = 0; i < ac.reserved.length; i++)
            per[nCount + i] = ac.reserved[i];

        String.format("AudioConfig@%d", SystemClock.elapsedRealtime());
        DebugLog.trace();

        AudioFileWriter.writeMarker(7);

        int iret = Native.AudioConfig(nFlags, per);

        // Only a zero result copies the buffer back. Otherwise ac keeps exactly what was sent, so
        // callers that start from a blank AudioConfig are left with constructor values on failure.
        if (0 == iret) {
            for (int i = 0; i < ac.advanceParams.length; i++) {
                int index = 32 * i;
                ac.advanceParams[i].sampleA = per[index++];
                ac.advanceParams[i].sampleB = per[index++];
                ac.advanceParams[i].enabled = per[index++];
                ac.advanceParams[i].ppsCode = per[index++];
                ac.advanceParams[i].offset = per[index++];
                ac.advanceParams[i].scale = per[index++];
                ac.advanceParams[i].upCycles = per[index++];
                ac.advanceParams[i].downCycles = per[index++];
                ac.advanceParams[i].flags = per[index++];
                ac.advanceParams[i].extraA = per[index++];
                ac.advanceParams[i].extraB = per[index];
            }
            // Recomputed because nCount moved during packing. It must repeat the packing offsets
            // exactly for the read-back to line up.
            nCount = ac.advanceParams.length * 32;

            for (int i = 0; i < ac.testParams.length; i++) {
                int index = nCount + 32 * i;
                ac.testParams[i].sampleA = per[index++];
                ac.testParams[i].sampleB = per[index++];
                ac.testParams[i].enabled = per[index++];
                ac.testParams[i].ppsCode = per[index++];
                ac.testParams[i].offset = per[index++];
                ac.testParams[i].scale = per[index++];
                ac.testParams[i].upCycles = per[index++];
                ac.testParams[i].downCycles = per[index++];
                ac.testParams[i].flags = per[index++];
                ac.testParams[i].extraA = per[index++];
                ac.testParams[i].extraB = per[index++];
                ac.testParams[i].level = per[index++];
                // Offsets 12 and 13, which were sent as zero, are read into extraC and extraD.
                ac.testParams[i].extraC = per[index++];
                ac.testParams[i].extraD = per[index++];
                ac.testParams[i].code = per[index];
            }
            nCount += ac.testParams.length * 32;

            for (int i = 0; i < ac.codingTable.length; i++)
                ac.codingTable[i] = per[nCount + i];
            nCount += ac.codingTable.length;

            for (int i = 0; i < ac.extraTable.length; i++)
                ac.extraTable[i] = per[nCount + i];
            nCount += ac.extraTable.length;

            ac.baseRate = per[nCount++];
            ac.extraParam.extraC = per[nCount++];
            ac.extraParam.extraB = per[nCount++];
            ac.extraParam.extraA = per[nCount++];

            ac.delay = per[nCount++];
            ac.startFlag = per[nCount++];
            ac.stopFlag = per[nCount++];
            ac.mode = per[nCount++];
            ac.volumeMode = per[nCount++];
            ac.channelMode = per[nCount++];
            ac.flags = per[nCount++];
            ac.version = per[nCount++];

            for (int i = 0; i < ac.reserved.length; i++)
                ac.reserved[i] = per[nCount + i];
        }

        // The return code is recorded whether or not the read-back ran.
        AudioFileWriter.writeIntRecord(iret);

        String.format("AudioConfig. exit@%d", SystemClock.elapsedRealtime());
        DebugLog.trace();

        return (iret);
    }


    /**
     * Runs a native pass with a blank configuration and only the perform bit; nothing is loaded
     * from or stored to the file.
     */
    public static int AudioTestConfig() {
        return AudioConfig0(PERFORM_CONFIG_FLAG);
    }

    /**
     * Sends the restored file contents, or defaults, to the native side. The result is not written
     * back, because the save bit is absent.
     */
    public static int AudioLoadConfig() {
        return AudioConfig0(LOAD_CONFIG_FLAG);
    }

    /**
     * Runs a pass with a blank object and the save bit, so the file is written only if the native
     * call returns 0. The result is ignored and 0 is returned, so the save thread's counter
     * advances even after a failed save.
     */
    public static int AudioSaveConfig() {
        AudioConfig0(SAVE_CONFIG_FLAG);
        return (0);
    }

    /**
     * Overwrites the file with AudioGetDefaultConfig without touching the native side; the values
     * reach the driver on the next load.
     */
    public static int AudioResetFactoryConfig() {
        Log.i("config", "reset to default config");
        AudioConfig ac = AudioGetDefaultConfig();
        AudioStoreConfig(ac);
        return 0;
    }

    /**
     * Compares a restored configuration with a freshly built default and returns false at the
     * first mismatch. Fixed fields must be equal, and entries whose default flags are 0 must also
     * be 0. Other entries are checked field by field and by masked flag bits. The only change made
     * to ac is that test entries 0 and 1 may have level rewritten to 1. Any exception, such as
     * shorter arrays in ac, also gives false.
     */
    private static boolean CheckAndFixAudioConfig(AudioConfig ac) {
        try {
            AudioConfig factoryDefaultAc = AudioGetDefaultConfig();
            if (factoryDefaultAc.version != ac.version) {
                return false;
            }
            if (factoryDefaultAc.extraParam.extraC != ac.extraParam.extraC) {
                return false;
            }
            if (factoryDefaultAc.extraParam.extraB != ac.extraParam.extraB) {
                return false;
            }
            if (factoryDefaultAc.extraParam.extraA != ac.extraParam.extraA) {
                return false;
            }
            if (factoryDefaultAc.delay != ac.delay) {
                return false;
            }
            //advanceParams
            for (int i = 0; i < factoryDefaultAc.advanceParams.length; i++) {
                // An entry unused in the defaults (flags 0) must stay unused.
                if (factoryDefaultAc.advanceParams[i].flags == 0 && ac.advanceParams[i].flags != 0) {
                    return false;
                }

                if (factoryDefaultAc.advanceParams[i].flags != 0) {
                    if (factoryDefaultAc.advanceParams[i].enabled != ac.advanceParams[i].enabled
                            || factoryDefaultAc.advanceParams[i].sampleA != ac.advanceParams[i].sampleA
                            || factoryDefaultAc.advanceParams[i].sampleB != ac.advanceParams[i].sampleB
                            || factoryDefaultAc.advanceParams[i].upCycles != ac.advanceParams[i].upCycles
                            || factoryDefaultAc.advanceParams[i].downCycles != ac.advanceParams[i].downCycles) {
                        return false;
                    }

                    // scale is the one advance field allowed to vary from the default, and only as
                    // 0 or 1.
                    if (ac.advanceParams[i].scale < 0 || ac.advanceParams[i].scale > 1) {
                        return false;
                    }
                    // Only the bits in mask 0x7018 must agree with the default. For entry 3, whose
                    // default flags are 0x6018, flags of 0x6118 pass while 0x2018 fails.
                    if ((factoryDefaultAc.advanceParams[i].flags & 0x7018) != (ac.advanceParams[i].flags & 0x7018)) {
                        return false;
                    }
                }
            }

            //testParams
            for (int i = 0; i < factoryDefaultAc.testParams.length; i++) {
                if (factoryDefaultAc.testParams[i].flags == 0 && ac.testParams[i].flags != 0) {
                    return false;
                }

                if (factoryDefaultAc.testParams[i].flags != 0) {
                    if (factoryDefaultAc.testParams[i].enabled != ac.testParams[i].enabled
                            || factoryDefaultAc.testParams[i].sampleA != ac.testParams[i].sampleA
                            || factoryDefaultAc.testParams[i].sampleB != ac.testParams[i].sampleB
                            || factoryDefaultAc.testParams[i].downCycles != ac.testParams[i].downCycles) {
                        return false;
                    }

                    // When ac has bit 0x40000 (the value of AUDIOCODING_INCPREFIX), upCycles must
                    // equal the default plus 1980 / sampleA with integer division. For entry 0,
                    // with sampleA 8 and default 96, that is 96 + 247 = 343. Without the bit,
                    // upCycles must equal the default exactly.
                    if ((ac.testParams[i].flags & 0x40000) == 0) {
                        if (factoryDefaultAc.testParams[i].upCycles != ac.testParams[i].upCycles) {
                            return false;
                        }
                    } else {
                        int offset = 1980 / factoryDefaultAc.testParams[i].sampleA;
                        if (factoryDefaultAc.testParams[i].upCycles + offset != ac.testParams[i].upCycles) {
                            return false;
                        }
                    }

                    // Only bits 0x1010 must match here, a narrower mask than the one used for
                    // advance entries.
                    if ((factoryDefaultAc.testParams[i].flags & 0x1010) != (ac.testParams[i].flags & 0x1010)) {
                        return false;
                    }

                    if (factoryDefaultAc.testParams[i].extraA != ac.testParams[i].extraA) {
                        return false;
                    }
                    if (factoryDefaultAc.testParams[i].scale != ac.testParams[i].scale) {
                        return false;
                    }

                    // level is read before any reset, so the range check at the end sees the
                    // original value. For entry 0, 2 or 3 is reset to 1 and 4 or more fails. For
                    // entry 1, 2 and 3 are kept, 4 is reset to 1, and 5 or more fails. For every
                    // entry, a value below 0 or above 6 fails.
                    int level = ac.testParams[i].level;
                    if (i == 0 && level > 1) {
                        if (level >= 4) {
                            return false;
                        } else {
                            //reset the level to 1
                            ac.testParams[i].level = 1;
                        }
                    }
                    if (i == 1 && level > 1) {
                        if (level >= 5) {
                            return false;
                        }

                        if (level > 3) {
                            //reset the level to 1
                            ac.testParams[i].level = 1;
                        }
                    }
                    if (level < 0 || level > 6) {
                        return false;
                    }

                }
            }

            //volume
            if (ac.volumeMode < 0 || ac.volumeMode > 3) {
                return false;
            }

            //mode
            int mode = ac.mode;
            // volumeMode above must be 0 to 3. mode is checked as two bytes: the second byte must
            // be 0 to 6 and the low byte 0 to 5, so 0x0305 passes and 0x0306 fails. Bits above the
            // second byte are masked off here.
            int modeHight = (mode >> 8) & 0xff;
            int modeLow = (mode) & 0xff;

            if (modeHight < 0 || modeHight > 6 || modeLow < 0 || modeLow > 5) {
                return false;
            }

            //reserved
            for (int i = 0; i < ac.reserved.length; i++) {
                // Each reserved value must pass the same two-byte check as mode. Its bits 0xC0000
                // must also be both set or both clear, so 0x40305 fails while 0xC0305 and 0x0305
                // pass.
                int resever = ac.reserved[i];
                modeHight = (resever >> 8) & 0xff;
                modeLow = (resever) & 0xff;

                if (modeHight < 0 || modeHight > 6 || modeLow < 0 || modeLow > 5) {
                    return false;
                }
                //check flag
                if ((resever & 0xC0000) != 0xC0000 && (resever & 0xC0000) != 0x0) {
                    return false;
                }
            }

        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only if at least one advance entry and at least one test entry have both bits
     * 0x10 and 0x100 set. No default entry has 0x100, so a freshly reset configuration returns
     * false. An exception also gives false.
     */
    private static boolean HasKnownGoodAudioConfig(AudioConfig ac) {
        try {

            boolean hasCandidate = false;


            //advanceParams
            for (int i = 0; i < ac.advanceParams.length; i++) {

                if (ac.advanceParams[i].flags != 0) {
                    if ((ac.advanceParams[i].flags & 0x10) == 0 || (ac.advanceParams[i].flags & 0x100) == 0) {
                        continue;
                    }

                    hasCandidate = true;
                    break;
                }
            }

            if (!hasCandidate) {
                return (false);
            }

            //testParams
            hasCandidate = false;
            for (int i = 0; i < ac.testParams.length; i++) {
                if (ac.testParams[i].flags != 0) {
                    if ((ac.testParams[i].flags & 0x10) == 0 || (ac.testParams[i].flags & 0x100) == 0) {
                        continue;
                    }

                    hasCandidate = true;
                    break;
                }
            }

            return (hasCandidate);
        } catch (Exception ex) {
            return (false);
        }
    }

    /**
     * Reads the serialized configuration from CONFIG_PATH. A missing or unreadable file, a version
     * other than AUDIO_CONFIG_VESION, or a failed CheckAndFixAudioConfig each give the defaults. A
     * config that passes but has no known-good entries is kept when every reserved value is 0;
     * otherwise the defaults are returned with the reserved array copied over. The result is never
     * null.
     */
    private static AudioConfig AudioRestoreConfig() {
        AudioConfig ac = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(CONFIG_PATH));
            // Any exception, including a ClassCastException from a file holding another type,
            // leaves ac null, so the defaults are returned.
            ac = (AudioConfig) ois.readObject();
        } catch (Exception ex) {
            ex.toString();
            DebugLog.error();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        if (ac != null) {
            if (ac.version != AUDIO_CONFIG_VESION) {
                return AudioGetDefaultConfig();
            }

            // This check may also lower the level of test entries 0 and 1 in ac, which is the
            // object then returned.
            if (!CheckAndFixAudioConfig(ac)) {
                Log.i("config", "config abnomal,reset to default config");
                return AudioGetDefaultConfig();
            }

            if (!HasKnownGoodAudioConfig(ac)) {
                try {
                    boolean bchange = false;
                    for (int i = 0; i < ac.reserved.length; i++) {
                        if (ac.reserved[i] != 0) {
                            bchange = true;
                            break;
                        }
                    }
                    if (bchange) {
                        // The reserved values are copied out, then copied into a fresh default.
                        // This copy needs the default reserved array to be at least as long, and
                        // an exception here falls back to returning the loaded config.
                        int[] reserver = new int[ac.reserved.length];
                        for (int i = 0; i < ac.reserved.length; i++) {
                            reserver[i] = ac.reserved[i];
                        }
                        Log.i("config", "reset config but reserved last param failed");
                        AudioConfig defaultAc = AudioGetDefaultConfig();
                        for (int i = 0; i < reserver.length; i++) {
                            defaultAc.reserved[i] = reserver[i];
                        }
                        return defaultAc;
                    }

                } catch (Exception ex) {
                    // keep the loaded config
                }
            }
            return ac;
        } else {
            return AudioGetDefaultConfig();
        }

    }

    /**
     * Writes ac with Java object serialization, replacing any earlier file at CONFIG_PATH.
     * Failures are only printed and never reach the caller. AudioConfig must be Serializable, or
     * writeObject throws.
     */
    public static void AudioStoreConfig(AudioConfig ac) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(CONFIG_PATH));
            oos.writeObject(ac);
            oos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the factory configuration that CheckAndFixAudioConfig compares against and that
     * replaces rejected files. It relies on the AudioConfig constructor supplying at least 7
     * advance entries, 6 test entries, 20 coding-table slots and an extraParam object. Fields not
     * set here keep their constructor values.
     */
    public static AudioConfig AudioGetDefaultConfig() {
        AudioConfig ac = new AudioConfig();

        ac.advanceParams[0].enabled = 0x01;
        ac.advanceParams[0].sampleA = 4;
        ac.advanceParams[0].sampleB = 6;
        // Advance cycles use base 20 for up and base 10 for down: here (20, 4) gives 240 and (10,
        // 6) gives 80.
        ac.advanceParams[0].upCycles = CalcCycles(20, ac.advanceParams[0].sampleA);
        ac.advanceParams[0].downCycles = CalcCycles(10, ac.advanceParams[0].sampleB);
        ac.advanceParams[0].flags = 0x10;
        ac.advanceParams[0].scale = 1;

        ac.advanceParams[1].enabled = 0x01;
        ac.advanceParams[1].sampleA = 4;
        ac.advanceParams[1].sampleB = 8;
        ac.advanceParams[1].upCycles = CalcCycles(20, ac.advanceParams[1].sampleA);
        ac.advanceParams[1].downCycles = CalcCycles(10, ac.advanceParams[1].sampleB);
        ac.advanceParams[1].flags = 0x10;
        ac.advanceParams[1].scale = 1;

        ac.advanceParams[2].enabled = 0x01;
        ac.advanceParams[2].sampleA = 8;
        ac.advanceParams[2].sampleB = 16;
        // The up count uses a fixed rate of 4 instead of this entry's sampleA of 8, giving 240
        // instead of 120.
        ac.advanceParams[2].upCycles = CalcCycles(20, 4);
        ac.advanceParams[2].downCycles = CalcCycles(10, ac.advanceParams[2].sampleB);
        ac.advanceParams[2].flags = 0x10;
        ac.advanceParams[2].scale = 1;

        ac.advanceParams[3].enabled = 0x01;
        ac.advanceParams[3].sampleA = 6;
        ac.advanceParams[3].sampleB = 12;
        ac.advanceParams[3].upCycles = CalcCycles(20, ac.advanceParams[3].sampleA);
        ac.advanceParams[3].downCycles = CalcCycles(10, ac.advanceParams[3].sampleB);
        // Entry 3 is the only advance entry with scale 0; CheckAndFixAudioConfig accepts 0 or 1
        // for any advance entry.
        ac.advanceParams[3].flags = 0x6018;
        ac.advanceParams[3].scale = 0;

        ac.advanceParams[4].enabled = 0x01;
        ac.advanceParams[4].sampleA = 16;
        ac.advanceParams[4].sampleB = 24;
        ac.advanceParams[4].upCycles = CalcCycles(20, ac.advanceParams[4].sampleA);
        ac.advanceParams[4].downCycles = CalcCycles(10, ac.advanceParams[4].sampleB);
        ac.advanceParams[4].flags = 0x10;
        ac.advanceParams[4].scale = 1;

        ac.advanceParams[5].enabled = 0x01;
        ac.advanceParams[5].sampleA = 24;
        ac.advanceParams[5].sampleB = 36;
        // (10, 36) falls below the floor of 20, so downCycles is 20 here and in entry 6.
        ac.advanceParams[5].upCycles = CalcCycles(20, ac.advanceParams[5].sampleA);
        ac.advanceParams[5].downCycles = CalcCycles(10, ac.advanceParams[5].sampleB);
        ac.advanceParams[5].flags = 0x1010;
        ac.advanceParams[5].scale = 1;

        ac.advanceParams[6].enabled = 0x01;
        ac.advanceParams[6].sampleA = 30;
        ac.advanceParams[6].sampleB = 36;
        ac.advanceParams[6].upCycles = CalcCycles(20, ac.advanceParams[6].sampleA);
        ac.advanceParams[6].downCycles = CalcCycles(10, ac.advanceParams[6].sampleB);
        ac.advanceParams[6].flags = 0x4018;
        ac.advanceParams[6].scale = 1;

        ac.testParams[0].enabled = 0x01;
        ac.testParams[0].sampleA = 8;
        ac.testParams[0].sampleB = 4;
        // Test up cycles use CalcUpCycles with base 15: sampleA 8 gives 96 and sampleA 12 gives 64
        // (60 rounded up). downCycles is fixed at 8.
        ac.testParams[0].upCycles = CalcUpCycles(15, ac.testParams[0].sampleA);
        ac.testParams[0].downCycles = 0x08;
        ac.testParams[0].flags = 0x10;
        ac.testParams[0].scale = 1;
        ac.testParams[0].extraA = 1;
        ac.testParams[0].code = 255;

        ac.testParams[1].enabled = 0x01;
        ac.testParams[1].sampleA = 12;
        ac.testParams[1].sampleB = 6;
        ac.testParams[1].upCycles = CalcUpCycles(15, ac.testParams[1].sampleA);
        ac.testParams[1].downCycles = 0x08;
        ac.testParams[1].flags = 0x10;
        ac.testParams[1].scale = 1;
        ac.testParams[1].extraA = 1;
        ac.testParams[1].code = 255;

        ac.testParams[2].enabled = 0x01;
        ac.testParams[2].sampleA = 16;
        ac.testParams[2].sampleB = 8;
        ac.testParams[2].upCycles = CalcUpCycles(15, ac.testParams[2].sampleA);
        ac.testParams[2].downCycles = 0x08;
        ac.testParams[2].flags = 0x10;
        ac.testParams[2].scale = 4;
        ac.testParams[2].extraA = 1;
        ac.testParams[2].code = 255;

        ac.testParams[3].enabled = 0x01;
        ac.testParams[3].sampleA = 18;
        ac.testParams[3].sampleB = 12;
        ac.testParams[3].upCycles = CalcUpCycles(15, ac.testParams[3].sampleA);
        ac.testParams[3].downCycles = 0x08;
        ac.testParams[3].flags = 0x10;
        ac.testParams[3].scale = 5;
        ac.testParams[3].extraA = 1;
        ac.testParams[3].code = 255;

        ac.testParams[4].enabled = 0x01;
        ac.testParams[4].sampleA = 24;
        ac.testParams[4].sampleB = 16;
        ac.testParams[4].upCycles = CalcUpCycles(15, ac.testParams[4].sampleA);
        ac.testParams[4].downCycles = 0x08;
        ac.testParams[4].flags = 0x10;
        ac.testParams[4].scale = 6;
        ac.testParams[4].extraA = 1;
        ac.testParams[4].code = 255;

        ac.testParams[5].enabled = 0x01;
        ac.testParams[5].sampleA = 36;
        ac.testParams[5].sampleB = 24;
        ac.testParams[5].upCycles = CalcUpCycles(15, ac.testParams[5].sampleA);
        ac.testParams[5].downCycles = 0x08;
        ac.testParams[5].flags = 0x1010;
        ac.testParams[5].scale = 6;
        ac.testParams[5].extraA = 1;
        ac.testParams[5].code = 255;

        ac.codingTable[0] = 0x0;
        ac.codingTable[1] = 0x0;
        ac.codingTable[2] = 0x1;
        ac.codingTable[3] = 0x0;
        ac.codingTable[4] = 0x0;
        ac.codingTable[5] = 0x1;
        ac.codingTable[6] = 0x1;
        ac.codingTable[7] = 0x1;
        ac.codingTable[8] = 0x0;
        ac.codingTable[9] = 0x2;
        ac.codingTable[10] = 0x2;
        ac.codingTable[11] = 0x0;
        ac.codingTable[12] = 0x1;
        ac.codingTable[13] = 0x2;
        ac.codingTable[14] = 0x2;
        ac.codingTable[15] = 0x1;
        ac.codingTable[16] = 0x2;
        ac.codingTable[17] = 0x2;
        ac.codingTable[18] = 0x7fff;
        ac.codingTable[19] = 0x7fff;


        ac.startFlag = 0;
        ac.stopFlag = 0;

        ac.baseRate = 2050;

        ac.extraParam.extraC = 0;
        ac.extraParam.extraB = 0;
        ac.extraParam.extraA = 0;

        ac.delay = 20;
        ac.flags = 0;
        // Stamping the current version lets a stored copy of these defaults pass the version check
        // in AudioRestoreConfig.
        ac.version = AUDIO_CONFIG_VESION;

        return (ac);
    }

    /**
     * Fills a blank AudioConfig from the native side by running Config with the save bit. Config
     * by itself never writes the file. If the native call does not return 0, the result holds only
     * constructor values.
     */
    public static AudioConfig GetCurAudioConfig() {
        AudioConfig ac = new AudioConfig();
        Config(SAVE_CONFIG_FLAG, ac);
        return ac;
    }

    /**
     * Reads the flags the same way as GetCurAudioConfig and tests USE_AUDIO_OUTPUT_MODE2. A failed
     * read reports whatever the constructor put in flags.
     */
    public static boolean GetUseAudioOutPutMode2Flag() {
        boolean bFlag = false;
        AudioConfig ac = new AudioConfig();
        Config(SAVE_CONFIG_FLAG, ac);
        if ((ac.flags & USE_AUDIO_OUTPUT_MODE2) != 0) {
            bFlag = true;
        }
        return bFlag;
    }

    /**
     * Same read as above, testing ENABLE_AUDIO_OUTPUT_MODE2 instead.
     */
    public static boolean GetEnableAudioOutPutMode2Flag() {
        boolean bFlag = false;
        AudioConfig ac = new AudioConfig();
        Config(SAVE_CONFIG_FLAG, ac);
        if ((ac.flags & ENABLE_AUDIO_OUTPUT_MODE2) != 0) {
            bFlag = true;
        }
        return bFlag;
    }

    /**
     * Read-modify-write of the native flags. The current configuration is fetched with the save
     * bit, both mode-2 bits are set or cleared together, and the object goes back with only
     * SET_CONFIGFLAG_FLAG. The second result is ignored. If the first call failed, the object sent
     * holds constructor values plus the toggled bits.
     */
    public static void EnableAudioOutPutMode2(boolean bEnable) {
        AudioConfig ac = new AudioConfig();
        Config(SAVE_CONFIG_FLAG, ac);
        if (bEnable) {
            ac.flags |= USE_AUDIO_OUTPUT_MODE2 | ENABLE_AUDIO_OUTPUT_MODE2;
        } else {
            ac.flags &= ~(USE_AUDIO_OUTPUT_MODE2 | ENABLE_AUDIO_OUTPUT_MODE2);
        }
        Config(esAudioProtocol.SET_CONFIGFLAG_FLAG, ac);
    }

    /**
     * Entry point for load, save and perform passes. The file is read only with the load bit and
     * written only with the save bit after an exact 0 result. ERROR_DRV_AUDIO_PPSOLDVERSION is
     * returned to the caller as 0. Because the store check ran first against the raw code, nothing
     * is saved in that case.
     */
    public static int AudioConfig0(int nFlag) {
        int iRet = 0;
        synchronized (m_objLockConfigFunc) {
            AudioConfig ac;
            if ((nFlag & LOAD_CONFIG_FLAG) != 0) {
                ac = AudioRestoreConfig();
            } else {
                ac = new AudioConfig();
            }

            iRet = Config(nFlag, ac);
            if (iRet == 0) {
                if ((nFlag & SAVE_CONFIG_FLAG) != 0)
                    AudioStoreConfig(ac);
            }

            // this native result counts as success
            if (iRet == ErrCode.ERROR_DRV_AUDIO_PPSOLDVERSION)
                return 0;
        }
        return iRet;
    }

    /**
     * Plays nSend samples and blocks the calling thread until roughly their playback time has
     * passed. With no headset connected, it returns ERROR_DRV_AUDIO_NOTREADY without recording or
     * playing. Otherwise it returns 0, even if the sleep is interrupted.
     */
    public static int AudioSendData(short[] ps2SendData, int nSend) {
        if (!AudioDriver.isHeadsetConnected()) {
            return ErrCode.ERROR_DRV_AUDIO_NOTREADY;
        }

        AudioFileWriter.writePcmRecordAlt(AudioPlayer.getSampleRate(), ps2SendData, nSend);

        long lTick = SystemClock.elapsedRealtime();

        AudioPlayer.queueSamples(ps2SendData, nSend);

        // If queueing alone took at least the playback time, lSleep is zero or negative and the
        // method returns at once.
        long lTicks = SystemClock.elapsedRealtime();

        // wait for the rest of the playback time, at most 5 seconds
        long lSleep = (AudioPlayer.isMono() ? nSend : nSend / 2) * 1000 / AudioPlayer.getSampleRate() - (lTicks - lTick);
        // At 44100 Hz, 22050 samples give 500 ms minus the time spent queueing. Without
        // mono output only nSend / 2 counts, giving 250 ms.
        if (lSleep > 0) {
            // With the cap, 441000 mono samples at 44100 Hz, nominally 10000 ms, wait only 5000
            // ms. For the largest shared buffer, 614400 samples, the product with 1000 is
            // 614,400,000.
            if (lSleep > 5000L) lSleep = 5000L;

            try {
                Thread.sleep(lSleep);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return (0);
    }

    /**
     * Records the captured samples with the recorder's sample rate, then passes them to the native
     * processor and returns its value unchanged.
     */
    static long ProcessRecSampleData(final short[] psSampleData, int nSample) {
        AudioFileWriter.writePcmRecord(AudioRecorder.getSampleRate(), psSampleData, nSample);
        return Native.ProcessRecSampleData(psSampleData, nSample);
    }

    /**
     * Shared output buffer of 614400 samples that ExcuteSendAudio plays. s_nAudioSendLen counts
     * the valid leading samples, and s_nAudioOutVolumeFlag selects the player mode and volume.
     * Whoever fills these must keep the length within the buffer.
     */
    static final short[] s_ps2SendAudio = new short[1024 * 600];
    static int s_nAudioSendLen = 0;
    static int s_nAudioOutVolumeFlag = 0;

    /**
     * Plays the shared buffer only when s_nAudioSendLen is positive; otherwise it returns 0 and
     * does nothing. The player mode and volume are set before the send: mode 4 when the volume
     * flag has USE_AUDIO_OUTPUT_MODE2, else mode 0.
     */
    protected static int ExcuteSendAudio() {
        int nRet = 0;
        if (s_nAudioSendLen > 0) {
            AudioPlayer.setMode((s_nAudioOutVolumeFlag & USE_AUDIO_OUTPUT_MODE2) == 0 ? 0 : 4);

            AudioDriver.adjustVolume(s_nAudioOutVolumeFlag);

            nRet = AudioSendData(s_ps2SendAudio, s_nAudioSendLen);
        }

        return nRet;
    }

    /**
     * Reports the headset state as the int 1 or 0.
     */
    protected static int JNIisHeadsetInserted() {
        return AudioDriver.isHeadsetConnected() ? 1 : 0;
    }

    /**
     * Requests a save from the background thread and waits for it. It snapshots the pass counter,
     * releases one permit, then polls every 10 ms, up to 100 times, until the counter changes. It
     * returns 0 in every case, including when the driver is busy (no request made) or the wait
     * runs out. A permit released while no thread is taking permits stays in the semaphore and
     * triggers a later save.
     */
    protected static int JNISaveAudioConfig() {
        if (AudioDriver.isBusy()) {
            DebugLog.debug();
            return 0;
        }

        // Taken before the release, so a pass that finishes right after it still shows up as a
        // change.
        int nLastPass = m_nConfigThreadSaveCount;

        ReleaseSemaphore(s_sempExchangeLock);

        // wait up to about one second for the save thread to finish a pass
        int nWaitCount = 0;
        while (nWaitCount < 100) {
            if (m_nConfigThreadSaveCount != nLastPass) break;
            nWaitCount += 1;

            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return (0);
    }


    /**
     * Blocks until a permit is available. If interrupted, it prints the exception and returns
     * without a permit, and the caller cannot tell.
     */
    public static void AcquireSemaphore(Semaphore sempExchangeLock) {
        try {
            sempExchangeLock.acquire();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when a permit was taken within nTimeout milliseconds. Both a timeout and
     * an interrupt give false.
     */
    public static boolean TryAcquireSemaphore(Semaphore sempExchangeLock, int nTimeout) {
        try {
            return sempExchangeLock.tryAcquire(nTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Adds one permit. Permits accumulate, so several releases before the thread wakes produce as
     * many save passes.
     */
    public static void ReleaseSemaphore(Semaphore sempExchangeLock) {
        sempExchangeLock.release();
    }

    private static Thread SaveAudioConfigThread = null;
    /**
     * m_bConfigThread keeps the save loop going, m_bConfigThreadRunning is true while run
     * executes, and m_bConfigThreadExit turns true once the loop has ended.
     */
    static boolean m_bConfigThreadRunning = false, m_bConfigThread = false, m_bConfigThreadExit = false;
    /**
     * Starts with zero permits, so the save thread saves only after a ReleaseSemaphore.
     */
    private static final Semaphore s_sempExchangeLock = new Semaphore(0);
    /**
     * Incremented once per save pass by the thread; JNISaveAudioConfig watches it to detect a
     * finished pass.
     */
    static int m_nConfigThreadSaveCount = 0;

    /**
     * Resets the three state flags before starting, so an earlier stop or exit state does not end
     * or confuse the new thread.
     */
    public static void StartAudioConfigSaveThread() {
        m_bConfigThreadRunning = false;
        m_bConfigThread = true;
        m_bConfigThreadExit = false;
        SaveAudioConfigThread = new Thread(new SaveConfigRunnable(), "SaveAudioConfigThread");
        SaveAudioConfigThread.start();
    }

    private static final class SaveConfigRunnable implements Runnable {
        @Override
        public final void run() {
            // Each loop waits up to 20 ms for a permit. On success it runs one AudioSaveConfig
            // pass, bumps the counter and loops again after 2 ms; otherwise it sleeps 20 ms. An
            // idle stop is therefore noticed within about 40 ms.
            m_bConfigThreadRunning = true;
            Log.i(TAG, "SaveAudioThread start");
            DebugLog.debug();
            try {
                while (m_bConfigThread) {
                    if (TryAcquireSemaphore(s_sempExchangeLock, 20)) {
                        DebugLog.debug();
                        AudioSaveConfig();
                        m_nConfigThreadSaveCount += 1;
                        try {
                            Thread.sleep(2L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        continue;
                    }

                    // Rechecked after the wait, so a stop requested during it skips the extra 20
                    // ms sleep.
                    if (!m_bConfigThread) {
                        break;
                    }

                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The exit flag is set last, after the loop ends for any reason including a caught
            // exception; WaitAudioConfigSaveThreadStop polls it.
            DebugLog.debug();
            m_bConfigThreadRunning = false;
            m_bConfigThreadExit = true;
        }
    }

    /**
     * Only clears the loop flag. The thread finishes any pass in progress and leaves on its next
     * check; use WaitAudioConfigSaveThreadStop to wait for that.
     */
    public static void StopAudioConfigSaveThread() {
        m_bConfigThread = false;
    }

    /**
     * Polls the exit flag every 10 ms, at most 30 times (about 300 ms). It returns without
     * reporting whether the thread actually stopped, so a save pass running longer keeps going.
     */
    public static void WaitAudioConfigSaveThreadStop() {
        int nWaitCount = 0;
        while (nWaitCount < 30) {
            if (m_bConfigThreadExit) break;
            else nWaitCount += 1;

            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
