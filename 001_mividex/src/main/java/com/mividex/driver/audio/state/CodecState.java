package com.mividex.driver.audio.state;

import java.io.Serializable;

/**
 * 音频编码器状态
 */
public final class CodecState implements Serializable {
    public AudioChannelParams[] primarySections;
    public AudioChannelParams[] secondarySections;
    public int[] historyBuffer;
    public int[] windowBuffer;
    public int frameSize;
    public AudioFlagParams predictor;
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
        // Every slot of both 16-entry section arrays gets its own instance, so callers can index 0
        // to 15 without null checks and no two slots share state.
        primarySections = new AudioChannelParams[16];
        secondarySections = new AudioChannelParams[16];
        for (int i = 0; i < 16; ++i) {
            primarySections[i] = new AudioChannelParams();
            secondarySections[i] = new AudioChannelParams();
        }
        historyBuffer = new int[128];
        windowBuffer = new int[64];
        frameSize = 2050;
        predictor = new AudioFlagParams();
        order = 20;
        readPosition = 0;
        writePosition = 0;
        coefficients = new int[12];
    }
}
