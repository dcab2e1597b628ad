/*
 * Drives the audio-jack link. An idle RecordThread runs while no session is open, and
 * probeStatus() replaces it with a capture thread, a handler thread and playback before asking the
 * native layer for the device status. Captured samples go from the capture listener through
 * mHandler to esAudioProtocol.ProcessRecSampleData on the handler thread. init() must come before
 * probing. stopSession() tears the session path down and restarts the idle recorder, and release()
 * undoes init(). The static sBusy is raised while a probe or session stop runs, and sActiveVolume
 * lets the static adjustVolume() reach the started driver's volume controller.
 */
package com.mividex.driver.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.mividex.driver.ErrCode;
import com.mividex.driver.Native;
import com.mividex.driver.system.DebugLog;

public class AudioDriver
{
	private static final String TAG = AudioDriver.class.getSimpleName();

	private VolumeController mVolume = null;
	private static VolumeController sActiveVolume = null;

	private AudioCaptureThread mRecorder = null;

	private HandlerThread mHandlerThread = null;
	Handler mHandler = null;

	private boolean mStarted = false;
	private static boolean sBusy = false;

	private boolean mPlayerInitialized = false;

	/**
	 * 2 after stereo playback opened, 1 after the mono fallback; passed to
	 * Native.InitAudioProtocol and kept across release() and init().
	 */
	private int mMode = 1;
	private int mPlaySampleRate = 44100;
	private int mRecordSampleRate = 44100;

	private int mClientId = 0;

	public static boolean isBusy()
	{
		return sBusy;
	}

	static boolean sHeadsetConnected = false;
	private Context mContext = null;

	private byte[] mApduBuffer = new byte[8192];
	private int[] mApduLength = new int[1];

	private static volatile AudioDriver sInstance = null;

	private HeadsetPlug mHeadsetPlug = null;

	protected AudioDriver(Context context)
	{
		mContext = context.getApplicationContext();
		mVolume = new VolumeController(mContext);
		sHeadsetConnected = mVolume.isHeadsetPlugged();

		mHeadsetPlug = new HeadsetPlug();
		mHeadsetPlug.setListener(new HeadsetPlug.HeadsetChangeListener()
		{

			@Override
			public final void onHeadsetChange(String name, boolean plugIn, boolean hasMic)
			{
				sHeadsetConnected = plugIn;
			}
		});

		esAudioProtocol.setConfigDir(context.getFilesDir().getAbsolutePath());
	}

	private void initPlayerAndRecorder(int playSampleRate, int recordSampleRate, int flags)
	{
		if (mPlayerInitialized)
		{
			return;
		}

		new StringBuilder("initPlayerAndRecorder ... @").append(SystemClock.elapsedRealtime());
		DebugLog.error();

		mHandlerThread = new HandlerThread("audio_data_process_thread");
		mHandlerThread.setPriority(Thread.NORM_PRIORITY + 1);
		mHandlerThread.start();
		// Moves sample processing onto its own looper, so the capture thread only posts messages;
		// message what 1 carries the sample array in obj and its length in arg1.
		mHandler = new Handler(mHandlerThread.getLooper())
		{
			@Override
			public final void handleMessage(final Message msg)
			{
				switch (msg.what)
				{
				case 1:
					esAudioProtocol.ProcessRecSampleData((short[]) msg.obj, msg.arg1);
					break;

				default:
					break;
				}
			}
		};
		if (null == mRecorder)
		{
			mRecorder = new AudioCaptureThread(recordSampleRate);
			mRecorder.setPriority(Thread.MAX_PRIORITY);
			mRecorder.setListener(new AudioCaptureThread.CaptureListener()
			{
				@Override
				public final void onData(short[] samples, int len)
				{
					// mHandler is cleared during release, so late callbacks are dropped instead of
					// posted.
					if (mHandler == null)
					{
						return;
					}
					Message msg = mHandler.obtainMessage(1, len, 0, samples);
					mHandler.sendMessage(msg);
				}
			});
			mRecorder.start();
			mRecorder.awaitStarted();
		}
		// Bit 2 is always added to the flags: probeStatus() passes 0 or 4, which gives 2 or 6.
		mMode = 2;

		// fall back to mode 1 when the first playback setup fails
		if (!AudioPlayer.openPlayback((flags | 2), playSampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO))
		{
			AudioPlayer.openPlayback((flags | 2), playSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO);
			mMode = 1;
		}

		new StringBuilder("initPlayerAndRecorder finish@").append(SystemClock.elapsedRealtime());
		DebugLog.error();

		mPlayerInitialized = true;
	}

	private void releasePlayerAndRecorder()
	{
		if (!mPlayerInitialized)
		{
			return;
		}

		new StringBuilder("releasePlayerAndRecorder ...@").append(SystemClock.elapsedRealtime());
		DebugLog.error();

		if (null != mRecorder)
		{
			// The capture thread is stopped before the looper quits, so no new what-1 messages
			// arrive after the pending ones are removed.
			mRecorder.requestStop();
			mRecorder.awaitStopped();
			mRecorder = null;
		}
		if (null != mHandler)
		{
			mHandler.getLooper().quit();
			mHandler.removeMessages(1);
			mHandler = null;
		}
		mHandlerThread = null;
		AudioPlayer.stopPlayback();
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		new StringBuilder("releasePlayerAndRecorder finish@").append(SystemClock.elapsedRealtime());
		DebugLog.error();

		mPlayerInitialized = false;
	}

	public final void init()
	{
		if (mStarted)
		{
			return;
		}

		// Registers the headset receiver, forces the safe volume, starts the native provider and
		// the idle recorder, then initialises the protocol with mMode. mMode is 1 on a first start
		// but stays 2 if an earlier probe opened stereo playback.
		mHeadsetPlug.register(mContext);

		sActiveVolume = mVolume;
		mVolume.setSafeVolume();
		mVolume.resetAudioEffects();

		Native.esAudioDriverInitProvider();
		mPlaySampleRate = 44100;
		mRecordSampleRate = 44100;
		enableRecorder(true);
		Native.InitAudioProtocol(mMode, mRecordSampleRate, mPlaySampleRate);
		esAudioProtocol.AudioLoadConfig();
		if (!esAudioProtocol.GetEnableAudioOutPutMode2Flag())
		{
			esAudioProtocol.EnableAudioOutPutMode2(false);
		}
		else
		{
			esAudioProtocol.EnableAudioOutPutMode2(true);
		}

		Native.AUDIOSetDrvReady(1);
		esAudioProtocol.StartAudioConfigSaveThread();

		mStarted = true;
	}

	public final void release()
	{
		if (!mStarted)
		{
			return;
		}
		// The save thread is asked to stop here but is only waited for at the end, after the last
		// AudioSaveConfig().
		esAudioProtocol.StopAudioConfigSaveThread();
		mVolume.restoreVolume();
		enableRecorder(false);
		mHeadsetPlug.unregister();
		releasePlayerAndRecorder();

		Native.AUDIOSetDrvReady(0);
		esAudioProtocol.AudioSaveConfig();
		sActiveVolume = null;
		esAudioProtocol.WaitAudioConfigSaveThreadStop();
		mStarted = false;
	}

	public static void adjustVolume(int volumeFlag)
	{
		if (null != sActiveVolume)
		{
			sActiveVolume.setVolumeLimit(volumeFlag);
		}
	}

	private RecordThread mRecorderThread = null;

	private void enableRecorder(boolean enable)
	{
		// Stops the idle recorder only if one exists and starts one only if none exists, so a
		// repeated call with the same value does nothing. Starting blocks until the thread is
		// ready or its wait runs out.
		if ((null != mRecorderThread) && !enable)
		{
			mRecorderThread.stopRecording();
			mRecorderThread = null;
		}
		else if ((null == mRecorderThread) && enable)
		{
			mRecorderThread = new RecordThread();
			mRecorderThread.start();
			mRecorderThread.waitUntilReady();
		}
	}

	/**
	 * Probes the device over the audio link.
	 * @return 0, -530574070 if the device is busy, or an error code from AudioWaitStatus
	 */
	private int probeStatus()
	{
		int ret = 0;

		if (!mStarted)
		{
			return 0;
		}

		byte[] clientId = new byte[] { 0 };
		byte[] busy = new byte[] { 0 };
		try
		{
			sBusy = true;
			// The idle recorder and any earlier player and capture thread are torn down, so each
			// probe rebuilds the path using the stored output-mode flag.
			enableRecorder(false);
			mVolume.setSafeVolume();
			mVolume.resetAudioEffects();
			releasePlayerAndRecorder();
			esAudioProtocol.AudioLoadConfig();
			if (!esAudioProtocol.GetEnableAudioOutPutMode2Flag())
			{
				initPlayerAndRecorder(mPlaySampleRate, mRecordSampleRate, 0);
				esAudioProtocol.EnableAudioOutPutMode2(false);
			}
			else
			{
				initPlayerAndRecorder(mPlaySampleRate, mRecordSampleRate, 4);
				esAudioProtocol.EnableAudioOutPutMode2(true);
			}
			Native.InitAudioProtocol(mMode, mRecordSampleRate, mPlaySampleRate);
			mVolume.setSafeVolume();
			mVolume.resetAudioEffects();

			Native.AudioSetAvailable(1);
			ret = Native.AudioWaitStatus(false, busy, clientId);
			if (0 == ret)
			{
				if (esAudioProtocol.GetUseAudioOutPutMode2Flag())
				{
					esAudioProtocol.EnableAudioOutPutMode2(true);
				}
				else
				{
					esAudioProtocol.EnableAudioOutPutMode2(false);
				}
			}
			// An ERROR_DRV_AUDIO_PPSERR result resets the stored config to factory values; any
			// other result, success included, saves it.
			if (ret == ErrCode.ERROR_DRV_AUDIO_PPSERR)
			{
				esAudioProtocol.AudioResetFactoryConfig();
			}
			else
			{
				esAudioProtocol.AudioSaveConfig();
			}
			if (0 == ret)
			{
				// Masking makes the byte unsigned, e.g. byte -1 gives 255. A nonzero busy byte
				// then turns success into ERROR_DRV_AUDIO_BUSY.
				mClientId = (clientId[0] & 0xff);
				if (0 != busy[0])
				{
					ret = ErrCode.ERROR_DRV_AUDIO_BUSY;
				}
			}
		}
		catch (Exception e)
		{
		}

		// Reached after an exception as well. ret then holds whatever was assigned before the
		// throw, which is 0 if the throw came before AudioWaitStatus.
		sBusy = false;
		return ret;
	}

	public final int queryStatus()
	{
		return probeStatus();
	}

	public final int getClientId()
	{
		return mClientId;
	}

	public final synchronized void stopSession()
	{
		if (!mStarted)
		{
			return;
		}

		sBusy = true;
		try
		{
			mVolume.restoreVolume();
			releasePlayerAndRecorder();

			Native.AudioSetAvailable(0);
			esAudioProtocol.AudioSaveConfig();

			enableRecorder(true);
		}
		catch (Exception e)
		{
		}

		sBusy = false;
	}

	public final synchronized int sendApdu(byte[] apdu, int apduLen, byte[] response, int[] responseLen)
	{
		int ret = 0;
		// The capacity is set again before each call because the protocol writes the response
		// length back into the same slot.
		mApduLength[0] = mApduBuffer.length;
		ret = esAudioProtocol.SendApdu(apdu, apduLen, mApduBuffer, mApduLength);

		if (ret == 0)
		{
			// Copies only when both outputs are given and the reply fits. E.g. a 300-byte reply
			// into a 256-byte array returns ERROR_DRV_PARAM, while a null response keeps ret at 0
			// and discards the reply.
			if (null != response && null != responseLen && response.length >= mApduLength[0])
			{
				responseLen[0] = mApduLength[0];
				System.arraycopy(mApduBuffer, 0, response, 0, mApduLength[0]);
			}
			else if (null != response && response.length < mApduLength[0])
			{
				// response buffer too small
				ret = ErrCode.ERROR_DRV_PARAM;
			}
		}
		return ret;
	}

	protected static boolean isHeadsetConnected()
	{
		return sHeadsetConnected;
	}
}
