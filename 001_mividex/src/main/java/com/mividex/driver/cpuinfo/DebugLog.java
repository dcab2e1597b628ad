/*
 * Four static entry points named by log level, none of which takes a message.
 */
package com.mividex.driver.cpuinfo;

/**
 * Every method is empty, so these calls emit nothing.
 */
public class DebugLog {

    public static void debug() {
    }

    public static void error() {
    }

    public static void log() {
    }

    public static void logInfo() {
    }
}
