/*
 * Returns a fixed version name and code and combines them into one description string.
 */
package com.mividex.slotapi;

class VersionInfo {

	public static String getVersionName() {
		return "1.3.1";
	}

	public static int getVersionCode() {
		return 4;
	}

	public static String getDescription() {

		return String.format("SlotApiVersion [VersionName=%s, VersionCode=%d]", getVersionName(), getVersionCode());
	}
}
