/*
 * Eight static entry points named by log level, none of which takes a message argument.
 */
package com.mividex.driver.system;

/**
 * Every method is empty, so these calls emit nothing.
 */
public class DebugLog {

    public static void debug() {
    }

    public static void e() {
    }

    public static void error() {
    }

    public static void log() {
    }

    public static void logError() {
    }

    public static void trace() {
    }

    public static void verbose() {
    }

    public static void warn() {
    }
}
