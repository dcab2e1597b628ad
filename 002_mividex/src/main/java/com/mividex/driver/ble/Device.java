package com.mividex.driver.ble;

import java.io.Serializable;

/**
 * One opened device; every method acts on the device behind getHandle, and callers use only this
 * interface.
 */
public interface Device extends Serializable {

	//get device handle
	long getHandle();

	//get device status
	byte getStatus();

	//check device is closed
	boolean isClosed();

	//close device
	void close();

	//transceive by device
	int transceive(byte[] recvByte);

	//send bytes to device
	boolean sendBytes(byte[] sendByte, int sendLength);

	//reset device
	boolean reset();

	//get serial number of device
	String getSerialNumber();

	//get version of device
	String getVersion();

	//get device type
	int getType();

}
