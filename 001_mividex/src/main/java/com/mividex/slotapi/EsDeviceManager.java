/*
 * Public entry point that owns one connector per transport, each created lazily by getConnector,
 * and routes calls by channel bit mask. For start, stop and setListener the audio bit is checked
 * first and returns, so a mask with both the audio and Bluetooth bits acts on audio only. Lookups
 * search both connectors, audio first. The manager is a process-wide singleton that loads the
 * native slot library once when it is built.
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.util.NativeLibLoader;

import java.util.ArrayList;
import java.util.List;

public class EsDeviceManager {
	private Context appContext = null;
	private EsConnector esAudioConnector = null;
	private EsConnector esBluetoothConnector = null;
	private EsConnector esUsbConnector = null;

	private static EsDeviceManager sManager = null;

	private EsDeviceManager(Context context) {
		this.appContext = context.getApplicationContext();

		NativeLibLoader.loadSlotApi(appContext);
	}

	/**
	 * Synchronized, so concurrent first calls build a single manager; the context passed on later
	 * calls is ignored.
	 */
	public static synchronized EsDeviceManager getInstance(Context context) {
		if (sManager == null) {
			sManager = new EsDeviceManager(context);
		}

		return sManager;
	}

	public void start(int channel) {
		// Mask 3 has the audio bit, so only audio starts; mask 2 starts Bluetooth; mask 4, the USB
		// bit, starts nothing.
		if ((channel & EsCommunicator.TYPE_AUDIO) == EsCommunicator.TYPE_AUDIO) {
			getConnector(EsCommunicator.TYPE_AUDIO).start();
			return;
		}

		if ((channel & EsCommunicator.TYPE_BLUETOOTH) == EsCommunicator.TYPE_BLUETOOTH) {
			getConnector(EsCommunicator.TYPE_BLUETOOTH).start();
		}
	}

	public void start(int channel, int profile) {
		if ((channel & EsCommunicator.TYPE_AUDIO) == EsCommunicator.TYPE_AUDIO) {
			getConnector(EsCommunicator.TYPE_AUDIO).start(profile);
			return;
		}

		if ((channel & EsCommunicator.TYPE_BLUETOOTH) == EsCommunicator.TYPE_BLUETOOTH) {
			getConnector(EsCommunicator.TYPE_BLUETOOTH).start(profile);
		}
	}

	public void stop(int channel) {
		if ((channel & EsCommunicator.TYPE_AUDIO) == EsCommunicator.TYPE_AUDIO) {
			getConnector(EsCommunicator.TYPE_AUDIO).stop();
			return;
		}

		if ((channel & EsCommunicator.TYPE_BLUETOOTH) == EsCommunicator.TYPE_BLUETOOTH) {
			getConnector(EsCommunicator.TYPE_BLUETOOTH).stop();
		}
	}

	public void setListener(int channel, EsEventListener listener) {
		if ((channel & EsCommunicator.TYPE_AUDIO) == EsCommunicator.TYPE_AUDIO) {
			// Replaces rather than adds: any listener previously set on that connector is dropped.
			getConnector(EsCommunicator.TYPE_AUDIO).removeAllListeners();
			getConnector(EsCommunicator.TYPE_AUDIO).addListener(listener);
			return;
		}

		if ((channel & EsCommunicator.TYPE_BLUETOOTH) == EsCommunicator.TYPE_BLUETOOTH) {
			getConnector(EsCommunicator.TYPE_BLUETOOTH).removeAllListeners();
			getConnector(EsCommunicator.TYPE_BLUETOOTH).addListener(listener);
		}
	}

	public List getDeviceList() {
		List ret = new ArrayList();
		// Builds both connectors if they do not exist yet, which for audio means starting its
		// worker thread.
		ret.addAll(getConnector(EsCommunicator.TYPE_AUDIO).getDeviceList());
		ret.addAll(getConnector(EsCommunicator.TYPE_BLUETOOTH).getDeviceList());

		return ret;
	}

	public EsDevice getDevice(int deviceId) {
		EsDevice device = getConnector(EsCommunicator.TYPE_AUDIO).getDevice(deviceId);
		if (device != null) {
			return device;
		}

		device = getConnector(EsCommunicator.TYPE_BLUETOOTH).getDevice(deviceId);
		return device;
	}

	public synchronized EsDevice createDevice(int channel) {
		// Matches exact values, not bits: 1 or 2 select a transport, and any other value, such as
		// 3 or 4, returns the audio device.
		switch (channel) {
		case EsCommunicator.TYPE_AUDIO:
			return getConnector(EsCommunicator.TYPE_AUDIO).createDevice();
		case EsCommunicator.TYPE_BLUETOOTH:
			return getConnector(EsCommunicator.TYPE_BLUETOOTH).createDevice();
		}
		return getConnector(EsCommunicator.TYPE_AUDIO).createDevice();
	}

	private synchronized EsConnector getConnector(int channel) {
		switch (channel) {
		case EsCommunicator.TYPE_AUDIO:
			if (esAudioConnector == null) {
				esAudioConnector = new EsAudioConnector(appContext);
			}
			return esAudioConnector;
		case EsCommunicator.TYPE_BLUETOOTH:
			if (esBluetoothConnector == null) {
				esBluetoothConnector = new EsBluetoothConnector(appContext);
			}
			return esBluetoothConnector;
		}
		// Unknown channels fall back to the audio connector.
		if (esAudioConnector == null) {
			esAudioConnector = new EsAudioConnector(appContext);
		}
		return esAudioConnector;
	}
}
