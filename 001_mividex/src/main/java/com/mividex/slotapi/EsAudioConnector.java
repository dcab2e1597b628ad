/*
 * Links the single audio-jack device to the event system. Headset plug and unplug broadcasts
 * become connect and disconnect work posted to one background HandlerThread, so device calls run
 * one at a time, off the caller's thread. Every event passes through notifyListener, which records
 * its type in mPreEventId. The disconnect step reads that value, so a disconnect is reported only
 * after a successful connect. start and stop register and unregister the headset receiver at most
 * once each.
 */
package com.mividex.slotapi;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.audio.HeadsetPlug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EsAudioConnector extends EsBaseDeviceConnector {
	private static final String TAG = EsAudioConnector.class.getSimpleName();

	private EsAudioDevice mAudioDevice = null;
	private HeadsetPlug mHeadsetPlug;
	private boolean mStart = false;
	private Handler mWorkerHandler;

	/**
	 * Holds the type of the last event sent. It starts as disconnected, so an unplug before any
	 * connect reports nothing.
	 */
	private int mPreEventId = EsEvent.TYPE_DEVICE_DISCONNECTED;
	private Runnable mConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Listeners see CONNECTING first, then either CONNECTED or an ERROR carrying the audio
			// communication error code.
			notifyListener(new EsEvent(EsEvent.TYPE_DEVICE_CONNECTING, mAudioDevice.getId()));
			if (mAudioDevice.connect()) {
				notifyListener(new EsEvent(EsEvent.TYPE_DEVICE_CONNECTED, mAudioDevice.getId()));
			} else {
				notifyListener(new EsEvent(EsEvent.TYPE_ERROR, mAudioDevice.getId(),
						EsException.ERROR_DRV_AUDIO_COMM));
			}
		}
	};

	private Runnable mDisconnectRunnable = new Runnable() {
		@Override
		public void run() {
			// The disconnect is skipped when the last event was CONNECTING, ERROR or DISCONNECTED,
			// which also stops duplicate DISCONNECTED events.
			if (mPreEventId == EsEvent.TYPE_DEVICE_CONNECTED) {
				mAudioDevice.disconnect();
				notifyListener(new EsEvent(EsEvent.TYPE_DEVICE_DISCONNECTED, mAudioDevice.getId()));
			}
		}
	};

	public EsAudioConnector(Context context) {
		super(context);

		HandlerThread workThread = new HandlerThread("EsAudioConnector_worker_thread");
		workThread.start();
		mWorkerHandler = new Handler(workThread.getLooper());

		mHeadsetPlug = new HeadsetPlug();
		mHeadsetPlug.setListener(new HeadsetPlug.HeadsetChangeListener() {
			@Override
			public void onHeadsetChange(String type, boolean bPlugin, boolean hasMic) {
				if (bPlugin) {
					mWorkerHandler.post(mConnectRunnable);
				} else {
					mWorkerHandler.post(mDisconnectRunnable);
				}
			}
		});

		mAudioDevice = EsAudioDevice.getInstance(appContext);
	}

	@Override
	public synchronized void start(int flag) {

		if (mStart) {
			return;
		}
		mHeadsetPlug.register(appContext);

		mStart = true;
	}

	@Override
	public synchronized void stop() {
		if (!mStart) {
			return;
		}
		mHeadsetPlug.unregister();
		// Queued on the worker, so it runs after any connect step that is already pending.
		mWorkerHandler.post(mDisconnectRunnable);
		mStart = false;
	}

	@Override
	public List getDeviceList() {
		List<EsAudioDevice> ret = new ArrayList<EsAudioDevice>();
		if (mAudioDevice.isConnected()) {
			ret.add(mAudioDevice);
		}

		// The device is included only while it reports connected, so the list has zero or one
		// entries.
		return Collections.unmodifiableList(ret);
	}

	@Override
	public EsDevice getDevice(int deviceId) {
		if (mAudioDevice.getId() == deviceId) {
			return mAudioDevice;
		}

		return null;
	}

	@Override
	public EsDevice createDevice() {
		return mAudioDevice;
	}

	@Override
	protected void notifyListener(EsEvent event) {
		mPreEventId = event.getType();
		super.notifyListener(event);
	}
}
