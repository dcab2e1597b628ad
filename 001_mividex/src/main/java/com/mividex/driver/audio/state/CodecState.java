/*
 * Holds an audio encoder's mutable state in public fields; the constructor sizes the arrays and
 * sets starting values, and callers read and change the fields directly.
 */
package com.mividex.driver.audio.state;

import com.mividex.driver.audio.config.PpsExtraParam;
import com.mividex.driver.audio.config.PpsParam;

import java.io.Serializable;

/**
 * 音频编码器状态
 */
public final class CodecState implements Serializable {
    public PpsParam[] primarySections;
    public PpsParam[] secondarySections;
    public int[] historyBuffer;
    public int[] windowBuffer;
    public int frameSize;
    public PpsExtraParam predictor;
    public int order;
    public int readPosition;
    public int writePosition;
    public int[] coefficients;
    public int blockCount;
    public int stepIndex;
    public int gainShift;
    public int scaleFactor;
    public int errorSum;

    public CodecState() {
        primarySections = new PpsParam[16];
        secondarySections = new PpsParam[16];
        // Each of the 16 slots in both section arrays gets its own PpsParam, so no element starts
        // out null.
        for (int i = 0; i < 16; ++i) {
            primarySections[i] = new PpsParam();
            secondarySections[i] = new PpsParam();
        }
        historyBuffer = new int[128];
        windowBuffer = new int[64];
        // blockCount, stepIndex, gainShift, scaleFactor and errorSum are not set here and keep
        // Java's default of zero.
        frameSize = 2050;
        predictor = new PpsExtraParam();
        order = 20;
        // Read and write positions both start at 0.
        readPosition = 0;
        writePosition = 0;
        coefficients = new int[12];
    }
}
