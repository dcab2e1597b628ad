/*
 * Three ints kept in AudioConfig.extraParam and serialized with it.
 */
package com.mividex.driver.audio.config;

import java.io.Serializable;

public final class PpsExtraParam implements Serializable {
    public int extraA;
    public int extraB;
    public int extraC;
}
