/*
 * PIN limits: a length from 6 to 8, a retry count, a key-press count, and the 62 allowed
 * characters, which are digits and ASCII letters.
 */
package com.mividex.management.utility;

public class KeyConfig {
    public static final int PIN_MAX_LEN = 8;
    public static final int PIN_MIN_LEN = 6;
    public static final int PIN_MAX_RETRY = 6;
    public static final int PIN_PRESSKEY_TIMES = 2;
    public static final char[] PASSWORD_ACCEPT_VALUE =
            "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
}
