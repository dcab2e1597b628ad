/*
 * Connects to a Bluetooth LE device by address and blocks the caller until the link is either
 * authenticated or lost. connect() issues the request through BleConnectManager, and its callbacks
 * set the state and release connectionLock so connect can return the result. After onConnect,
 * sendApdu goes through BleApduHelper, and the version and status getters read the stored link.
 */
package com.mividex.slotapi;

import com.mividex.config.EsBleConfig;
import com.mividex.driver.ble.BleApduHelper;
import com.mividex.driver.ble.BleConnectManager;
import com.mividex.driver.ble.BleDriver;
import com.mividex.driver.ble.Device;
import com.mividex.util.LibUtil;
import com.mividex.util.LogUtil;

class EsBleDevice extends EsBluetoothDevice {

	private static final String TAG = EsBleDevice.class.getSimpleName();
	/**
	 * Set in onConnect; until a first connection it stays null, and the getters return null or 0.
	 */
	private Device mBleComm = null;
	private final EsLock connectionLock = new EsLock();

	public EsBleDevice(EsDeviceInfo deviceInfo) {
		super(deviceInfo);
		// Default BLE parameters are applied on a background thread, so the constructor does not
		// block on config loading.
		setBleParam();
	}

	@Override
	public synchronized int sendApdu(byte[] sendApdu, int sendLen, byte[] respApdu, int[] respLen) {
		return BleApduHelper.sendApdu(sendApdu, sendLen, respApdu, respLen);
	}

	private void setBleParam() {
		new Thread(new Runnable() {
			public void run() {
				EsBleConfig.getInstance(LibUtil.getApplicationContext()).setDefaultParam();
			}
		}).start();
	}

	@Override
	public synchronized boolean connect() {
		super.connect();
		LogUtil.i(this.getClass().getSimpleName(), "** le connect start, address: " + getDeviceInfo().address);
		// With no address no request is made; state 0 and false are returned immediately.
		if(getDeviceInfo().address == null){
			LogUtil.i(TAG, "** le connect fail for empty address");
			setState(0);
			return false;
		}
		LogUtil.i(TAG, "***~~~ le conncting setState:1");
		setState(1);
		// If the request is not accepted, no wait happens and the state is still 1 unless a
		// callback already ran, so connect returns false.
		boolean isConnecting = BleConnectManager.getInstance(LibUtil.getApplicationContext()).connect(getDeviceInfo().getAddress(), new BleDriver.ConnectCallback() {
			
			@Override
			public void onConnect(Device comm, String address) {
				LogUtil.i(TAG, "connected");
				mBleComm = comm;
				
				byte status = mBleComm.getStatus();
				LogUtil.i(TAG, "GetPairingOperation() bond status: " + status);
				// sendApdu routes through BleApduHelper, so it is bound to the new link here.
				BleApduHelper.initialize(comm);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Auth runs on its own thread so the driver callback is not held up while
						// it exchanges data.
						if (doAuth()) {
							LogUtil.i(TAG, "***~~~ le connect auth success setState:2");
							setState(2);
							connectionLock.unlock();
						} else {
							LogUtil.i(TAG, "***~~~ le connct auth fail setState:0");
							setState(0);
							// Unlocked before disconnect: disconnect is synchronized on this
							// device, whose lock the waiting connect holds, so releasing connect
							// first lets it return and free the monitor.
							connectionLock.unlock();
							disconnect();
						}
					}
				}).start();
			}
		}, new BleDriver.DisconnectCallback() {
			
			@Override
			public void onDisconnect(Device comm, String address, int status) {
				LogUtil.i(TAG, "disconnected");
				LogUtil.i(TAG, "***~~~ le disconnect setState:0");
				setState(0);
				connectionLock.unlock();
			}
		});
		
		// 连接请求已发出时，等待连接回调释放锁
		if (isConnecting) {
			LogUtil.i(TAG, "connectionLock.lock()");
			connectionLock.lock();
		}
		
		LogUtil.i(TAG, "connection will return");
		// Example: auth success sets 2 and connect returns true; auth failure or a disconnect
		// callback sets 0 and it returns false.
		if (getState() == 2) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public synchronized void disconnect() {
		if (null != mBleComm) {
			LogUtil.i(TAG, "mBleComm.Disconnect()");
			// Does not change the state itself, and does nothing before the first connection.
			mBleComm.reset();
		}
	}

	public String getFirmwareVersion() {
		if(null != mBleComm){
			return mBleComm.getSerialNumber();
		}else{
			return null;
		}
	}

	public String getSoftwareVersion() {
		if(null != mBleComm){
			return mBleComm.getVersion();
		}else{
			return null;
		}
	}
	
	public int getKeyType() {
		if(null != mBleComm){
			return mBleComm.getType();
		}else{
			return 0;
		}
	}
	
	@Override
	protected int getCommunicatorType() {
		return 16;
	}

	protected int getBondStatus() {
		if (null != mBleComm) {
			return mBleComm.getStatus();
		} else {
			return 0;
		}
	}
}
