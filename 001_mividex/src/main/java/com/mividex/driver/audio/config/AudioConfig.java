/*
 * Holds the serializable settings of the audio link, with defaults set by the constructor so a
 * fresh instance can be saved as it is.
 */
package com.mividex.driver.audio.config;

import java.io.Serializable;

/**
 * The audio link's settings, saved with Java serialization by esAudioProtocol.
 */
public final class AudioConfig implements Serializable {
    public PpsParam[] advanceParams;
    public PpsParam[] testParams;
    public int[] codingTable;
    public int[] extraTable;
    public int baseRate;
    public PpsExtraParam extraParam;
    public int delay;
    public int startFlag;
    public int stopFlag;
    public int mode;
    public int volumeMode;
    public int channelMode;
    public int flags;
    public int version;
    public int[] reserved;

    /**
     * No slot starts null: each param array gets 16 PpsParam objects, the int tables are
     * zero-filled, baseRate is 2050 and delay 20, and the other ints stay 0.
     */
    public AudioConfig() {
        advanceParams = new PpsParam[16];
        testParams = new PpsParam[16];
        for (int i = 0; i < 16; ++i) {
            advanceParams[i] = new PpsParam();
            testParams[i] = new PpsParam();
        }
        codingTable = new int[128];
        extraTable = new int[64];
        baseRate = 2050;
        extraParam = new PpsExtraParam();
        delay = 20;
        reserved = new int[12];
    }
}
