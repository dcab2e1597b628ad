/*
 * Bluetooth device whose APDUs go through Native.BtSendApdu. connect only starts the shared
 * BluetoothComm, makes it discoverable with profile 0 and returns true at once; the actual
 * connected state is set by EsBluetoothConnector when BluetoothComm reports it.
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.driver.Native;
import com.mividex.driver.bluetooth.BluetoothComm;

class EsBluetoothDevice extends EsDevice {

	public EsBluetoothDevice(Context context) {
		super(context);
	}

	@Override
	public int getType() {
		return EsCommunicator.TYPE_BLUETOOTH;
	}

	@Override
	public int sendApdu(byte[] capdu, int capduLen, byte[] rapdu, int[] rapduLen) {
		return Native.BtSendApdu(capdu, capduLen, rapdu, rapduLen);
	}

	@Override
	public boolean connect() {
		BluetoothComm btComm = BluetoothComm.getInstance(mContext);
		btComm.start();
		btComm.makeDiscoverable(0);
		return true;
	}

	@Override
	public void disconnect() {
		BluetoothComm.getInstance(mContext).stop();
	}
}
