/*
 * Tracks wired-headset plug events by registering a receiver for Intent.ACTION_HEADSET_PLUG on the
 * application context. It passes each event's plug state, microphone flag and name to a single
 * listener. register() does nothing while a receiver is already held, and unregister() acts only
 * after a successful register().
 */
package com.mividex.driver.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final public class HeadsetPlug
{
	// 状态改变的回调接口
	private HeadsetChangeListener mListener = null;
	private HeadsetPlugReceiver mReceiver = null;
	private Context mContext = null;

	public final void register(Context aContext)
	{
		if (null == aContext)
			return;
		if (null != mReceiver)
			return;
		mReceiver = new HeadsetPlugReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		mContext = aContext.getApplicationContext();
		mContext.registerReceiver(mReceiver, filter);
	}

	public final void unregister()
	{
		if (null == mContext)
			return;
		if (null == mReceiver)
			return;
		mContext.unregisterReceiver(mReceiver);
		mReceiver = null;
	}

	public final void setListener(HeadsetChangeListener listener)
	{
		mListener = listener;
	}

	public class HeadsetPlugReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mListener != null)
			{
				// Missing extras read as 0, so a bare broadcast reports unplugged with no
				// microphone; a missing name is passed on as an empty string.
				boolean plug = intent.getIntExtra("state", 0) != 0;
				boolean hasMic = intent.getIntExtra("microphone", 0) != 0;
				String name = intent.getStringExtra("name");
				if (null == name)
					name = "";

				mListener.onHeadsetChange(name, plug, hasMic);
			}
		} // end of onReceive
	} // class HeadsetPlugReceiver

	public interface HeadsetChangeListener
	{
		public void onHeadsetChange(String name, boolean plugIn, boolean hasMic);
	}
}
