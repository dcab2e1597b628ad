/*
 * Common contract for every slot device: identity, connection state and APDU exchange. Transport
 * types are single bits, so they can be combined into channel masks.
 */
package com.mividex.slotapi;

interface EsCommunicator {
	int TYPE_AUDIO = 0x01;
	int TYPE_BLUETOOTH = 0x02;
	int TYPE_USB = 0x04;

	int STATE_DISCONNECTED = 0;
	int STATE_CONNECTED = 1;

	// 通用接口
	int getId();

	int getState();

	boolean connect();

	void disconnect();

	boolean isConnected();

	int getType();

	int sendApdu(byte[] capdu, int capduLen,
			byte[] rapdu, int[] rapduLen);
}
