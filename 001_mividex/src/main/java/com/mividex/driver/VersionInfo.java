/*
 * Holds the driver library's fixed version name and code; getDescription formats them as "EsDriver
 * [VersionName=1.2.0, VersionCode=7]".
 */
package com.mividex.driver;

class VersionInfo {
	private static final String VERSION_NAME =  "1.2.0";

	private static final int VERSION_CODE =  7;

	
	
	public static String getVersionName() {
		return VERSION_NAME;
	}

	public static int getVersionCode() {
		return VERSION_CODE;
	}

	
	public static String getDescription() {
		return String.format("EsDriver [VersionName=%s, VersionCode=%d]",
				getVersionName(), getVersionCode());
	}

}
