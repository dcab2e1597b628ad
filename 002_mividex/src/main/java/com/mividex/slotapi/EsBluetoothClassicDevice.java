/*
 * Connects to a classic Bluetooth device through the shared ClassicCommunicator and blocks the
 * caller until the driver reports success, failure or loss. connect() installs driverListener on
 * the communicator, starts the connection and waits on connectionLock. The callbacks set the state
 * and release the lock; on success, auth runs first on its own thread. sendApdu and disconnect go
 * through the same communicator.
 */
package com.mividex.slotapi;

import com.mividex.driver.bluetooth.classic.ClassicCommunicator;
import com.mividex.driver.bluetooth.classic.ClassicConnectionListener;
import com.mividex.util.LibUtil;
import com.mividex.util.LogUtil;

/**
 * 封装了经典蓝牙的连接以及其连接的状态
 */
class EsBluetoothClassicDevice extends EsBluetoothDevice {
	private static final String TAG = EsBluetoothClassicDevice.class.getSimpleName();
	private final EsLock connectionLock = new EsLock();
	/**
	 * The communicator is a shared instance, so each callback ignores events for addresses other
	 * than this device's.
	 */
	private final ClassicConnectionListener driverListener = new ClassicConnectionListener() {
		
		@Override
		public void OnConnected(String address) {
			if (address.equals(getDeviceInfo().getAddress())) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (doAuth()) {
							LogUtil.i(TAG, "***~~~ classic connect auth success setState:2");
							setState(2);
							connectionLock.unlock();
						} else {
							LogUtil.i(TAG, "***~~~ classic connect auth fail setState:0");
							setState(0);
							// Unlocked before disconnect: disconnect is synchronized on this
							// device, whose monitor the waiting connect holds, so connect must be
							// released first to return.
							connectionLock.unlock();
							disconnect();
						}
					}
				}).start();
			}
		}
		
		
		@Override
		public void OnConnectLost(String address) {
			if (address.equals(getDeviceInfo().getAddress())) {
				LogUtil.i(TAG, "***~~~ classic connect lost setState:0");
				setState(0);
				connectionLock.unlock();
			}
		}
		
		@Override
		public void OnConnectFailed(String address) {
			if (address.equals(getDeviceInfo().getAddress())) {
				LogUtil.i(TAG, "***~~~ classic connect fail setState:0");
				setState(0);
				connectionLock.unlock();
			}
		}
	};

	EsBluetoothClassicDevice(EsDeviceInfo deviceInfo) {
		super(deviceInfo);
	}

	@Override
	public synchronized boolean connect() {
		super.connect();
		if(getDeviceInfo().address == null){
			setState(0);
			return false;
		}
		// Set on every connect, replacing any listener another device installed on the shared
		// communicator.
		getCommunicator().setConnectionListener(driverListener);
		LogUtil.i(TAG, "***~~~ classic connecting setState:1");
		LogUtil.i(TAG, "device address:" + getDeviceInfo().getAddress());
		setState(1);
		LogUtil.d(TAG, "start connect");
		
		// 连接类型为3时使用非安全连接
		boolean isSecure = getDeviceInfo().connectionType != 3 ? true : false;
		getCommunicator().connect(getDeviceInfo().getAddress(), isSecure);
		// Waits unconditionally until one of the three callbacks for this address unlocks it.
		connectionLock.lock();

		// Only a successful auth sets state 2; a failed auth, a failed connection or a lost link
		// leave 0, so false is returned.
		if (getState() == 2) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized void disconnect() {
		// Sets state 0 directly instead of waiting for a callback from the driver.
		getCommunicator().disconnect();
		LogUtil.i(TAG, "***~~~ classic invoke disconnect setState:0");
		setState(0);
	}

	@Override
	public synchronized int sendApdu(byte[] sendApdu, int sendLen, byte[] respApdu, int[] respLen) {
		return getCommunicator().sendApdu(sendApdu, sendLen, respApdu, respLen);
	}
	
	protected ClassicCommunicator getCommunicator() {
		return ClassicCommunicator.getInstance(LibUtil.getApplicationContext());
	}


	@Override
	protected int getCommunicatorType() {
		return 8;
	}
}
