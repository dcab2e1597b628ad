/*
 * Public singleton for a Bluetooth key that the phone scans for and connects to itself, backed by
 * BluetoothCommInitiative. startScan installs an internal relay listener on that component. The
 * relay updates this device's state on connect, lost or failed connections, then forwards every
 * callback to the listener set through setBluetoothEventListener. Callers scan and then call
 * connect(address); the outcome arrives through OnConnected or OnConnectFailed, and sendApdu is
 * passed straight through.
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.driver.bluetooth.initiative.BluetoothCommInitiative;
import com.mividex.driver.bluetooth.initiative.OnBluetoothEventListener;
import com.mividex.util.NativeLibLoader;

public class EsBluetoothKey extends EsDevice {
	/**
	 * This value lies outside the EsCommunicator bit values, so EsDeviceManager channel masks
	 * never select this device.
	 */
	public static final int TYPE_BLUETOOTH_INITIATIVE = 0x08;
	
	private static EsBluetoothKey sBluetoothKey = null;
	private BluetoothCommInitiative mBtCommInitiative = null;
	private OnBluetoothEventListener mListener = null;
	
	private OnBluetoothEventListener mBluetootEventListener = new OnBluetoothEventListener() {

		@Override
		public void OnDiscoverDevice(String name, String address, boolean bSupported) {
			// mListener stays null until setBluetoothEventListener is called; until then callbacks
			// are dropped after any state update.
			if (mListener != null) {
				mListener.OnDiscoverDevice(name, address, bSupported);
			}
		}

		@Override
		public void OnConnected(String address) {
			setState(STATE_CONNECTED);
			if (mListener != null) {
				mListener.OnConnected(address);
			}
		}

		@Override
		public void OnConnectLost(String address) {
			setState(STATE_DISCONNECTED);
			if (mListener != null) {
				mListener.OnConnectLost(address);
			}
		}

		@Override
		public void OnConnectFailed(String address) {
			setState(STATE_DISCONNECTED);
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
	
	public static EsBluetoothKey getInstance(Context context) {
		if (sBluetoothKey == null) {
			synchronized (EsAudioDevice.class) {
				if (sBluetoothKey == null) {
					NativeLibLoader.loadSlotApi(context);
					sBluetoothKey = new EsBluetoothKey(context);
				}
			}
		}

		return sBluetoothKey;
	}
	
	private EsBluetoothKey(Context context) {
		super(context);
		mBtCommInitiative = BluetoothCommInitiative.getInstance(mContext);
	}

	@Override
	public int getType() {
		return TYPE_BLUETOOTH_INITIATIVE;
	}

	public synchronized void setBluetoothEventListener(OnBluetoothEventListener listener) {
		mListener = listener;
	}

	public synchronized void startScan() {
		// The relay is installed on every scan, so relayed callbacks begin only after the first
		// startScan.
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
		// State is set before the link is torn down, so isConnected is already false while the
		// disconnect proceeds.
		setState(STATE_DISCONNECTED);
		mBtCommInitiative.disconnect();
	}

	@Override
	public synchronized int sendApdu(byte[] commandApdu, int commandApduLen,
			byte[] responseApdu, int[] responseApduLen) {
		return mBtCommInitiative.sendApdu(commandApdu, commandApduLen, responseApdu, responseApduLen);
	}
}
