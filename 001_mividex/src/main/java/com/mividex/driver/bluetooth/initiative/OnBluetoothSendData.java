/*
 * Single-method interface, so the link's write can be supplied as a lambda.
 */
package com.mividex.driver.bluetooth.initiative;

/**
 * Writes protocol bytes to the Bluetooth link; false when the write fails.
 */
public interface OnBluetoothSendData {
	boolean write(byte[] buffer, int offset, int len);
}
