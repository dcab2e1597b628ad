/*
 * Stand-in for the bank app's key-driver API, which the host app hands to the plug-in; only the
 * members that com.mividex.boc and its callers use.
 */
package com.boc.device.key;

public enum BockeyAlgorithm {
	BOCRSA, BOCSM2, BOCSHAH1, BOCSHA256, BOCSM3
}
