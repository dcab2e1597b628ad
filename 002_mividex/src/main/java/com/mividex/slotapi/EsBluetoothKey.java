/*
 * A process-wide single device object that hands scanning, connecting, disconnecting and APDU
 * exchange to a BluetoothCommInitiative fetched once in the constructor. An inner relay listener
 * receives the Bluetooth events, sets the inherited state to 1 on connection and to 0 on loss or
 * failure, and passes each event on to the client listener when one is set. Callers set their
 * listener, call startScan, then connect by address and send APDUs.
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.b.b;
import com.mividex.driver.bluetooth.initiative.BluetoothCommInitiative;
import com.mividex.driver.bluetooth.initiative.OnBluetoothEventListener;

public class EsBluetoothKey extends EsDevice {

	public static final int TYPE_BLUETOOTH_INITIATIVE = 8;

	private static EsBluetoothKey sBluetoothKey = null;

	private BluetoothCommInitiative mBtCommInitiative = null;

	/**
	 * On connect events setState runs before the client callback, so the client is notified after
	 * the state has changed.
	 */
	private OnBluetoothEventListener mBluetootEventListener = new OnBluetoothEventListener() {

		@Override
		public void OnDiscoverDevice(String name, String address,
				boolean isBonded) {

			if (mListener != null) {
				mListener.OnDiscoverDevice(name, address, isBonded);
			}
		}

		@Override
		public void OnConnected(String address) {

			setState(1);

			if (mListener != null) {
				mListener.OnConnected(address);
			}
		}

		@Override
		public void OnConnectLost(String address) {

			setState(0);

			if (mListener != null) {
				mListener.OnConnectLost(address);
			}
		}

		@Override
		public void OnConnectFailed(String address) {

			setState(0);

			if (mListener != null) {
				mListener.OnConnectFailed(address);
			}
		}

		@Override
		public void OnDiscoverFinished() {

			if (mListener != null) {
				mListener.OnDiscoverFinished();
			}
		}

		@Override
		public void OnDiscoverStart() {

			if (mListener != null) {
				mListener.OnDiscoverStart();
			}
		}
	};

	/**
	 * Can be replaced or cleared at any time; the relay reads it anew for each event, so while it
	 * is null events only update state.
	 */
	private OnBluetoothEventListener mListener = null;

	public static EsBluetoothKey getInstance(Context context) {

		// Only the first call creates the instance, so the context passed on any later call is
		// ignored.
		if (sBluetoothKey == null) {
			synchronized (EsAudioDevice.class) {
				if (sBluetoothKey == null) {
					b.a(context);
					sBluetoothKey = new EsBluetoothKey(context);
				}
			}
		}

		return sBluetoothKey;
	}

	private EsBluetoothKey(Context ctx) {
		super(ctx);

		mBtCommInitiative = BluetoothCommInitiative.getInstance(mContext);
	}

	@Override
	public int getType() {
		return TYPE_BLUETOOTH_INITIATIVE;
	}

	public synchronized void setBluetoothEventListener(
			OnBluetoothEventListener listener) {
		mListener = listener;
	}

	public synchronized void startScan() {

		// This class installs the relay only here, so call startScan before connect(address) if
		// state tracking and client callbacks are wanted.
		mBtCommInitiative.setBluetoothEventListener(mBluetootEventListener);
		mBtCommInitiative.startScan();
	}

	public synchronized void stopScan() {

		mBtCommInitiative.stopScan();
	}

	@Override
	public boolean connect() {
		return true;
	}

	public synchronized void connect(String address) {

		mBtCommInitiative.connect(address);
	}

	@Override
	public synchronized void disconnect() {

		// State is set to 0 before the link is closed, so it already reads 0 while the disconnect
		// is in progress.
		setState(0);
		mBtCommInitiative.disconnect();
	}

	@Override
	public synchronized int sendApdu(byte[] command, int cmdLen,
			byte[] response, int[] rspLen) {

		return mBtCommInitiative.sendApdu(command, cmdLen, response, rspLen);
	}
}
