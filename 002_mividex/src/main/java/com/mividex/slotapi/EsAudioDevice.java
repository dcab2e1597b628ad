/*
 * Wraps the audio-jack channel as a single process-wide device that connects, disconnects and
 * sends APDUs through the AudioComm singleton. Building the instance sets the client id, registers
 * its own unplug receiver that disconnects and clears the cache, and registers a call-state
 * listener on the UI thread that marks AudioComm interrupted during calls. connect, disconnect and
 * sendApdu are synchronized on the instance, so an APDU never runs alongside a connect or
 * disconnect.
 */
package com.mividex.slotapi;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mividex.config.EsConfig;
import com.mividex.driver.audio.AudioComm;
import com.mividex.driver.audio.HeadsetPlug;
import com.mividex.util.LibUtil;
import com.mividex.util.LogUtil;
import com.mividex.util.ThreadUtil;
import com.mividex.util.ToggleAudioKeyUtil;

class EsAudioDevice extends EsDevice {
	private static final String TAG = EsAudioDevice.class.getSimpleName();
	private static final int DEFAULT_AUDIO_DEVICE_ID = 0x01000001;

	/**
	 * volatile lets the double-checked getInstance read the fully built instance outside the lock.
	 */
	private static volatile EsAudioDevice sAudioKey = null;

	static EsAudioDevice getInstance() {
		if (sAudioKey == null) {
			synchronized (EsAudioDevice.class) {
				if (sAudioKey == null) {
					sAudioKey = new EsAudioDevice();
				}
			}
		}

		return sAudioKey;
	}

	protected EsAudioDevice() {
		Context context = LibUtil.getApplicationContext();
		EsConfig config = EsConfig.createInstance(context);

		LogUtil.d(TAG, "ClientId: " + config.getClientId(getType()));
		// The client id is looked up by getType(), which is always 1 here.
		AudioComm.getInstance().setClientId(config.getClientId(getType()));

		HeadsetPlug audioPlug = new HeadsetPlug();
		audioPlug.setOnHeadsetChangeListener(new HeadsetPlug.OnHeadsetChangeListener() {

			@Override
			public void onHeadsetChange(String name, boolean plugIn, boolean hasMic) {
				if (!plugIn) {
					new Thread() {
						public void run() {

							// Runs on a new thread so the broadcast callback does not wait on the
							// synchronized disconnect while a connect or APDU holds the instance
							// lock.
							disconnect();
							EsAudioDevice.this.clearCache();
						}
					}.start();

				}

			}
		});

		audioPlug.registerReceiver(LibUtil.getApplicationContext());

		// The listener is created on the main thread, whose looper then delivers its call-state
		// callbacks.
		ThreadUtil.UI_THREAD_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				TelephonyManager manager = (TelephonyManager) LibUtil.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

				manager.listen(new PhoneStateListener() {

					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						switch (state) {
						case TelephonyManager.CALL_STATE_IDLE:
							LogUtil.i(TAG, "call state idle");
							AudioComm.getInstance().clearPhoneStateInterrupt();
							break;

						case TelephonyManager.CALL_STATE_OFFHOOK:
							LogUtil.i(TAG, "call state offhook");
							AudioComm.getInstance().setPhoneStateInterrupted();
							break;

						// Ringing is treated like an active call: both mark AudioComm interrupted,
						// and only the idle state clears it.
						case TelephonyManager.CALL_STATE_RINGING:
							LogUtil.i(TAG, "call state ringing");
							AudioComm.getInstance().setPhoneStateInterrupted();
						default:
							break;
						}
						super.onCallStateChanged(state, incomingNumber);
					}
				}, PhoneStateListener.LISTEN_CALL_STATE);
			}
		});
	}

	@Override
	public synchronized boolean connect() {
		AudioComm.getInstance().initialize(LibUtil.getApplicationContext());
		// A connect state of 0 means no link, so state goes to 0 and connect fails.
		if (0 == AudioComm.getInstance().getConnectState()) {
			setState(0);
			return false;
		} else {
			setState(2);
			try {
				// State is already 2 here, so a failure in getMediaId is only logged and connect
				// still returns true.
				getMediaId();
				if (ToggleAudioKeyUtil.needToggle()) {
					LogUtil.i(TAG, "detect audio com at the bottom, toggle it");
					new Thread() {
						public void run() {
							try {
								// Runs on its own thread so connect returns without waiting for
								// the screen toggle; its errors are only logged.
								reverseScreen(0x02);
							} catch (EsException e) {
								LogUtil.w(TAG, e.getLocalizedMessage());
							}
						};
					}.start();
				}
			} catch (EsException e) {
				LogUtil.w(TAG, e.getLocalizedMessage());
			}
			return true;
		}
	}

	@Override
	public synchronized void disconnect() {
		// Resets the device before releasing the channel; fastDisconnect skips the reset and
		// forces the release.
		AudioComm.getInstance().resetDevice();
		AudioComm.getInstance().release();
		setState(0);
	}

	public void fastDisconnect() {
		AudioComm.getInstance().forceRelease();
		setState(0);
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public synchronized int sendApdu(byte[] sendApdu, int sendLen, byte[] respApdu, int[] respLen) {
		return AudioComm.getInstance().sendApdu(sendApdu, sendLen, respApdu, respLen);
	}

	@Override
	public int getId() {
		// Derived from the singleton's hash code, so it stays the same for the whole process;
		// EsAudioConnector.getDevice compares ids against it.
		return hashCode();
	}

	@Override
	protected int getCommunicatorType() {
		return 1;
	}
}
