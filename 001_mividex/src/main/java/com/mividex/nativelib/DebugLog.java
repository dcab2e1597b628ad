/*
 * Every logging method here has an empty body, so calls do nothing.
 */
package com.mividex.nativelib;

public class DebugLog {
    public static final String TAG = DebugLog.class.getSimpleName();

    public static void logError() {
    }

    public static void logInfo() {
    }

    public static void logDebug() {
    }
}
