/*
 * Static hooks for byte dumps, messages and flushing; callers still evaluate the arguments they
 * pass.
 */
package com.mividex.driver.bluetooth.initiative;

/**
 * Every method is empty, so these calls emit nothing, as esBluetoothProtocol.mLogEnable is false.
 */
public class Logger {

	public static void LogDataBytes(String title, byte[] data, int offset, int len) {
	}

	public static void LogMsg(String msg) {
	}

	public static void Flush() {
	}
}
