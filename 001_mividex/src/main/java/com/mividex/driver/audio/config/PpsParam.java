/*
 * Fifteen int fields, all starting at 0; AudioConfig creates sixteen of these for each of
 * advanceParams and testParams and serializes them along with itself.
 */
package com.mividex.driver.audio.config;

import java.io.Serializable;

/**
 * One parameter set of the audio link, packed into a 32-int slot by esAudioProtocol.
 */
public final class PpsParam implements Serializable {
    public int sampleA;
    public int sampleB;
    public int enabled;
    public int ppsCode;
    public int offset;
    public int scale;
    public int upCycles;
    public int downCycles;
    public int flags;
    public int extraA;
    public int extraB;
    public int level;
    public int extraC;
    public int extraD;
    public int code;
}
