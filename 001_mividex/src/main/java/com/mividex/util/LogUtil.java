/*
 * Static logging helpers with tagged and untagged forms per level; every body is empty, so calls
 * have no effect and message text built by callers is discarded.
 */
package com.mividex.util;

public class LogUtil {
	
	public static final String DEFAULT_TAG = LogUtil.class.getSimpleName();
	private static final boolean LOGGABLE = false;

	public static void v(String tag, String msg) {
	}
	
	public static void v(String msg) {
	}
	
	public static void d(String tag, String msg) {
	}
	
	public static void d(String msg) {
	}

	public static void i(String tag, String msg) {
	}

	public static void i(String msg) {
	}

	public static void w(String tag, String msg) {
	}
	
	public static void w(String msg) {
	}
	
	public static void e(String tag, String msg) {
	}
	
	public static void e(String msg) {
	}
}
