/*
 * Manages the music stream volume and output effects for the audio link. The constructor records
 * the music volume once. setSafeVolume() and setVolumeLimit() move the volume near the maximum,
 * and restoreVolume() always returns it to that recorded level. resetAudioEffects() unloads sound
 * effects, binds an effects service through the nested connector, sends a vendor broadcast and,
 * for one manufacturer, sets a mono-output parameter.
 */
package com.mividex.driver.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import com.mividex.driver.system.DebugLog;

import java.lang.reflect.Method;

public class VolumeController
{
	private static final String TAG = VolumeController.class.getSimpleName();

	private AudioManager mAudioManager;
	private int mOriginalVolume;
	private Context mContext = null;

	public VolumeController(Context context)
	{
		mContext = context;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public final boolean isHeadsetPlugged()
	{
		return mAudioManager.isWiredHeadsetOn();
	}

	public final void setSafeVolume()
	{
		// Two steps below the maximum, e.g. 13 when the maximum is 15.
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		// retry with another flag if the volume was not applied
		if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < maxVolume)
		{
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
		}
	}

	/**
	 * Bit 0x4000 of volumeFlag selects the full maximum; otherwise the level is maximum minus 2.
	 * The volume is written only when it differs.
	 */
	public final void setVolumeLimit(int volumeFlag)
	{
		// E.g. maximum 15 and current 13: with the flag set the volume becomes 15; without it
		// nothing is written, since 13 already equals 15 - 2.
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if ((volumeFlag & esAudioProtocol.AUDIOCODING_MAXVOLUME) != 0)
		{
			if (currentVolume != maxVolume)
			{
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		}
		else
		{
			if (currentVolume != (maxVolume - 2))
			{
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		}
	}

	public final void restoreVolume()
	{
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	public final void resetAudioEffects()
	{
		// Unload sound effects
		mAudioManager.unloadSoundEffects();

		// Disable Dolby Audio Effects
		new DolbyConnector(mContext).bindDolbyService();

		// Ask Xiaomi devices to turn off the Dolby effect
		Intent intent = new Intent("com.xiaomi.action_dolby_update");
		// An enable value of 0 asks receivers of this action to switch the effect off; no reply is
		// awaited.
		intent.putExtra("enable", 0);
		mContext.sendBroadcast(intent);

		// Samsung: turn off mono output
		if (0 == "samsung".compareToIgnoreCase(Build.MANUFACTURER))
		{
			mAudioManager.setParameters("toMono=0");
		}
	}

	/**
	 * Binds an effects service by intent action, switches its effect off through reflection once
	 * connected, then unbinds itself.
	 */
	final static class DolbyConnector
	{
		Context mContext = null;

		public DolbyConnector(Context pContext)
		{
			mContext = pContext.getApplicationContext();
		}

		public final void bindDolbyService()
		{
			try
			{
				Intent i = new Intent("android.media.dolby.IDolbyMobileSystemInterface");
				// A false return from bindService() is only logged; any exception while binding is
				// printed, and the effect is left as it was.
				if (!mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE))
				{
					DebugLog.debug();
				}
				else
				{
					DebugLog.debug();
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}

		ServiceConnection mConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				DebugLog.debug();
				if (null != service)
				{
					DebugLog.debug();
					try
					{
						// The stub is looked up by name and its static asInterface converts the
						// binder, so the interface is needed only at run time; invoke ignores the
						// receiver argument for a static method.
						Class<?> clazz = Class.forName("android.media.dolby.IDolbyMobileSystemInterface$Stub");
						Method method = clazz.getMethod("asInterface", IBinder.class);
						if (!method.isAccessible())
						{
							method.setAccessible(true);
						}
						Object interfaceObject = method.invoke(clazz, service);
						if (null == interfaceObject)
						{
							DebugLog.debug();
						}
						else
						{
							Method[] methodList = interfaceObject.getClass().getMethods();
							if (null != methodList)
							{
								// Scans the public methods: getEffectOn returning false ends the
								// scan, and setEffectOn is called with false. getMethods() gives
								// no fixed order, so which of the two comes first varies.
								for (Method aMethod : methodList)
								{
									if (aMethod.getName().equals("getEffectOn"))
									{
										boolean effectOn = (Boolean) aMethod.invoke(interfaceObject);
										if (!effectOn)
										{
											DebugLog.debug();
											break;
										}
									}
									if (aMethod.getName().equals("setEffectOn"))
									{
										aMethod.invoke(interfaceObject, false);
										DebugLog.debug();
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				// Runs whether or not the binder was null, so each connection is used once.
				mContext.unbindService(mConnection);
			}

			public void onServiceDisconnected(ComponentName className)
			{
				DebugLog.debug();
			}
		};
	}
}
