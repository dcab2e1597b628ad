/*
 * Tracks headset plug and unplug events and turns them into connection events for registered
 * listeners. Plug changes queue connectRunnable or disconnectRunnable on one worker thread, which
 * drive the shared EsAudioDevice singleton and report results through notifyListener. start() must
 * be called before plug changes are delivered, and stop() unregisters and queues a final
 * disconnect. The device is only reported in the device list while it is connected.
 */
package com.mividex.slotapi;

import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.audio.HeadsetPlug;
import com.mividex.util.LibUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 监控耳机设备的插入和拔出，并向监听者通知连接事件
 */
class EsAudioConnector extends EsBaseDeviceConnector {
	private final static String TAG = EsAudioConnector.class.getSimpleName();
	private HeadsetPlug headsetPlug;
	private EsAudioDevice esAudioDevice = null;
	/**
	 * Both runnables run on this single background looper, so plug events are handled in arrival
	 * order and a connect and a disconnect never overlap.
	 */
	private Handler workerHandler;
	private boolean isStart = false;
	/**
	 * Type of the last event dispatched; disconnectRunnable reads it so that an unplug only acts
	 * after a successful connect.
	 */
	private int preEventId = 0;

	public EsAudioConnector() {
		super();
		HandlerThread handlerThread= new HandlerThread("EsAudioConnector_worker_thread");
		handlerThread.start();
		workerHandler = new Handler(handlerThread.getLooper());
		headsetPlug = new HeadsetPlug();
		// The runnable fields are initialized before this constructor body runs, so they already
		// exist when the listener first posts them.
		headsetPlug.setOnHeadsetChangeListener(new HeadsetPlug.OnHeadsetChangeListener() {
			@Override
			public void onHeadsetChange(String name, boolean plugIn, boolean mic) {
				if (plugIn) {
					workerHandler.post(connectRunnable);
				}else {
					workerHandler.post(disconnectRunnable);
				}
			}
		});
		esAudioDevice = EsAudioDevice.getInstance();
	}

	@Override
	public synchronized void start(int flag) {
		// Repeated starts are ignored, so the receiver is registered at most once until stop()
		// clears the flag.
		if (isStart) {
			return;
		}
		headsetPlug.registerReceiver(LibUtil.getApplicationContext());
		isStart = true;
	}

	@Override
	public synchronized void stop() {
		if (!isStart) {
			return;
		}
		headsetPlug.unregisterReceiver();
		// Queued behind any pending connect, so a device that was connected is released and
		// listeners still get the unplug event.
		workerHandler.post(disconnectRunnable);
		isStart = false;
	}

	@Override
	public List<EsDevice> getDeviceList() {
		List<EsDevice> result = new ArrayList<EsDevice>();
		if (esAudioDevice.isConnected()) {
			result.add(esAudioDevice);
		}
		// Holds zero or one device: the singleton only while it is connected.
		return Collections.unmodifiableList(result);
	}

	@Override
	public EsDevice getDevice(int deviceId) {
		if (esAudioDevice.getId() == deviceId) {
			return esAudioDevice;
		}else {
			return null;
		}
	}

	@Override
	public EsDevice createDevice() {
		return esAudioDevice;
	}

	@Override
	protected void notifyListener(EsEvent event) {
		// Recorded before dispatch, so a listener that reacts by unplugging already sees the new
		// type.
		preEventId = event.getType();
		super.notifyListener(event);
	}

	// 事件类型: 1 插入, 2 已连接, 4 通信错误
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			EsEvent esEvent = new EsEvent(1, esAudioDevice.getId());
			notifyListener(esEvent);
			if (esAudioDevice.connect()) {
				esEvent = new EsEvent(2, esAudioDevice.getId());
				notifyListener(esEvent);
			} else {
				esEvent = new EsEvent(4, esAudioDevice.getId(),
						EsException.ERROR_DRV_AUDIO_COMM);
				notifyListener(esEvent);
			}
		}
	};

	// 仅在上一次事件为已连接(2)时断开，并发出拔出事件(0)
	private Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Example: plug in with connect success sends 1 then 2, so unplug disconnects and
			// sends 0; if connect failed, 1 then 4 were sent and unplug does nothing.
			if (preEventId == 2) {
				esAudioDevice.disconnect();
				EsEvent esEvent = new EsEvent(0, esAudioDevice.getId());
				notifyListener(esEvent);
			}
		}
	};
}
