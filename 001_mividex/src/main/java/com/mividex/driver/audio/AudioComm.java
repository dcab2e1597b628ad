/*
 * Wraps one AudioDriver behind a lazily created singleton and turns its status codes into three
 * connection states. Until init() has run, connect(), disconnect() and release() return early, and
 * connect() reports STATE_DISCONNECTED. Apart from setTargetClientId(), the public methods are
 * synchronized on the instance, so probes, session stops and APDU exchanges through this class do
 * not overlap.
 */
package com.mividex.driver.audio;

import android.content.Context;

import com.mividex.driver.ErrCode;
import com.mividex.driver.system.DebugLog;

public class AudioComm
{
	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTED = 1;
	public final static int STATE_BUSY = 2;

	private static final String TAG = AudioComm.class.getSimpleName();

	private AudioDriver mDriver = null;
	private boolean mIsLibInit = false;
	/**
	 * 0 accepts any client; any other value makes connect() drop a link whose reported client ID
	 * differs.
	 */
	private int mTargetClientId = 0;

	private AudioComm()
	{

	}

	private static AudioComm sAudioComm = null;

	public static AudioComm getInstance()
	{
		if (null == sAudioComm)
		{
			synchronized (AudioComm.class)
			{
				if (null == sAudioComm)
				{
					sAudioComm = new AudioComm();
				}
			}
		}
		return sAudioComm;
	}

	public synchronized void init(Context context)
	{
		if (mIsLibInit)
		{
			// do nothing
			return;
		}

		if (null == mDriver)
		{
			// Created only once: release() keeps the driver, so a later init() reuses it.
			mDriver = new AudioDriver(context.getApplicationContext());
		}

		mDriver.init();

		mIsLibInit = true;
	}

	public synchronized void release()
	{
		if (!mIsLibInit)
		{
			// do nothing
			return;
		}

		mDriver.release();
		mIsLibInit = false;
	}

	public synchronized int connect()
	{
		if (!mIsLibInit)
		{
			// do nothing
			return STATE_DISCONNECTED;
		}

		int ret = STATE_DISCONNECTED;

		int errorCode = mDriver.queryStatus();
		if (0 == errorCode)
		{
			// Drive is ready
			ret = STATE_CONNECTED;
		}
		else if (ErrCode.ERROR_DRV_AUDIO_BUSY == errorCode)
		{
			// device is busy
			ret = STATE_BUSY;
		}

		// E.g. target 5 but the device reports 7: the session is stopped and STATE_DISCONNECTED is
		// returned.
		if ((STATE_CONNECTED == ret) && (mTargetClientId != 0) && (mTargetClientId != mDriver.getClientId()))
		{
			disconnect();
			ret = STATE_DISCONNECTED;
		}

		new StringBuilder("ClientId: ").append(mDriver.getClientId());
		DebugLog.debug();
		DebugLog.debug();
		return ret;
	}

	public synchronized void disconnect()
	{
		if (!mIsLibInit)
		{
			// do nothing
			return;
		}

		mDriver.stopSession();
	}

	public synchronized int getState()
	{
		// Not a cached value: each call runs the full probe in connect().
		return connect();
	}

	public void setTargetClientId(int clientId)
	{
		mTargetClientId = clientId;
	}

	public synchronized int sendApdu(byte[] apdu, int apduLen, byte[] recvBuffer, int[] recvLen)
	{
		return mDriver.sendApdu(apdu, apduLen, recvBuffer, recvLen);
	}
}
