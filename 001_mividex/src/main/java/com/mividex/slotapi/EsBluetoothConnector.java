/*
 * Tracks the passive Bluetooth device: BluetoothComm is started and made discoverable, and its
 * integer events are translated into EsEvent notifications. Only one device, under
 * DEFAULT_BLUETOOTH_ID, is ever put into deviceMap. A connect event creates or reuses that device
 * and marks it connected, and a disconnect event removes it, so getDeviceList is empty while
 * nothing is connected.
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.driver.bluetooth.BluetoothComm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EsBluetoothConnector extends EsBaseDeviceConnector {
	private static final int DEFAULT_BLUETOOTH_ID = 0x02000001;

	private BluetoothComm btComm;
	private Map deviceMap;

	private BluetoothComm.EventListener eventListener = new BluetoothComm.EventListener() {
		@Override
		public void onEvent(int event) {
			EsDevice dev = null;
			if (event == BluetoothComm.EVENT_DEVICE_CONNECTED) {
				dev = createDevice();
				dev.setState(EsDevice.STATE_CONNECTED);
				notifyListener(new EsEvent(EsEvent.TYPE_DEVICE_CONNECTED, dev.getId()));
			} else if (event == BluetoothComm.EVENT_DEVICE_DISCONNECTED) {
				// The int key is boxed to an Integer, matching the keys put by createDevice; if no
				// entry exists, the event is still reported with the default id.
				dev = (EsDevice) deviceMap.remove(DEFAULT_BLUETOOTH_ID);
				if (dev != null)
					dev.setState(EsBluetoothDevice.STATE_DISCONNECTED);
				notifyListener(new EsEvent(EsEvent.TYPE_DEVICE_DISCONNECTED,
						dev != null ? dev.getId() : DEFAULT_BLUETOOTH_ID));
			} else if (event == BluetoothComm.EVENT_TIMEOUT) {
				notifyListener(new EsEvent(EsEvent.TYPE_ERROR, DEFAULT_BLUETOOTH_ID,
						EsException.ERROR_DRV_BLUETOOTH_DISCOVERABLE_TIMEOUT));
			} else {
				notifyListener(new EsEvent(EsEvent.TYPE_ERROR, DEFAULT_BLUETOOTH_ID,
						EsException.ERROR_DRV_BLUETOOTH_COMM));
			}
		}
	};

	EsBluetoothConnector(Context context) {
		super(context);
		deviceMap = Collections.synchronizedMap(new HashMap());
		btComm = BluetoothComm.getInstance(context);
		btComm.setEventListener(eventListener);
	}

	@Override
	public synchronized void start(int profile) {
		btComm.start();
		// The profile comes from EsDeviceManager.start, or is 0 when the base start() is used.
		btComm.makeDiscoverable(profile);
	}

	@Override
	public synchronized void stop() {
		btComm.stop();
	}

	@Override
	public List getDeviceList() {
		// Returns a copy, so later map changes do not show up in a list already handed out.
		return Collections.unmodifiableList(new ArrayList(deviceMap.values()));
	}

	@Override
	public EsDevice getDevice(int deviceId) {
		return (EsDevice) deviceMap.get(Integer.valueOf(deviceId));
	}

	@Override
	public EsDevice createDevice() {
		EsDevice dev = null;
		// Reuses the existing entry, so repeated connect events keep a single device object.
		if (deviceMap.containsKey(Integer.valueOf(DEFAULT_BLUETOOTH_ID))) {
			dev = (EsDevice) deviceMap.get(Integer.valueOf(DEFAULT_BLUETOOTH_ID));
		} else {
			dev = new EsBluetoothDevice(appContext);
			dev.setDeviceId(DEFAULT_BLUETOOTH_ID);
			deviceMap.put(Integer.valueOf(DEFAULT_BLUETOOTH_ID), dev);
		}

		return dev;
	}
}
