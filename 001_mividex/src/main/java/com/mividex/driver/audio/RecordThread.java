/*
 * Keeps the microphone open on its own thread. run() opens a mono 16-bit AudioRecord at 44100 Hz
 * and reads into a ring of four sample buffers until stopRecording() clears mRunning. Callers
 * start the thread and then call waitUntilReady(); mReady and mStopped are the only handshake, and
 * both waiting methods poll them.
 */
package com.mividex.driver.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mividex.driver.system.DebugLog;

public class RecordThread extends Thread
{
	private static final String TAG = RecordThread.class.getSimpleName();

	private short[][] mBuffers = null;
	private int[] mBufferLengths = null;
	private int mIndex = 0;

	private int mSampleRate = 44100;
	private boolean mRunning = true;
	private boolean mStopped = false;
	private boolean mReady = false;

	public RecordThread()
	{
		mReady = false;
		mSampleRate = 44100;
		mBufferLengths = new int[4];
		mBuffers = new short[4][];
	}

	public final void waitUntilReady()
	{
		// Polls every 10 ms for up to 6000 rounds, about a minute, and returns even if the thread
		// never became ready; stopRecording() waits the same way.
		for (int i = 0; i < 6000; i++)
		{
			if (mReady)
				break;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void stopRecording()
	{
		DebugLog.debug();
		mRunning = false;

		// Wait for the thread to finish
		for (int i = 0; i < 6000; i++)
		{
			if (mStopped)
				break;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run()
	{
		AudioRecord rec = null;

		mStopped = false;

		try
		{
			DebugLog.debug();

			int minBufsize = AudioRecord.getMinBufferSize(mSampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			DebugLog.debug();
			// E.g. with a minimum of 4000 bytes, bufsize starts at 8192 and rounds to 4000 *
			// ((8192 + 3998) / 4000) = 12000, which exceeds 8000 and is kept. Each buffer then
			// holds 6000 shorts, half the byte size, because samples are 16-bit.
			int bufsize = (8192 > minBufsize) ? 8192 : minBufsize;
			// a multiple of the minimum size, at least twice the minimum
			bufsize = minBufsize * ((bufsize + minBufsize - 2) / minBufsize);
			if (bufsize <= minBufsize * 2)
			{
				bufsize = minBufsize * 2;
			}
			DebugLog.debug();
			// allocate buffers
			for (int i = 0; i < 4; i++)
			{
				mBufferLengths[i] = 0;
				mBuffers[i] = new short[bufsize / 2];
			}

			try
			{
				rec = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, mSampleRate,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufsize);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				if (null != rec)
				{
					rec.startRecording();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Set even if the recorder could not be created or started; with rec null the loop is
			// skipped and the thread ends.
			mReady = true;
			mIndex = 0;
			while ((null != rec) && mRunning)
			{
				mIndex = mIndex % 4;

				int len = rec.read(mBuffers[mIndex], 0, bufsize / 2);
				// A failed or empty read waits 50 ms and retries the same slot; only a successful
				// read advances the ring index.
				if (len <= 0)
				{
					DebugLog.error();
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					mBufferLengths[mIndex] = len;
					mIndex++;
				}
			}
			try
			{
				if (null != rec)
				{
					rec.stop();
					rec.release();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			DebugLog.debug();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Set again here so waitUntilReady() returns even when setup threw before the loop.
		mReady = true;
		mStopped = true;
	}
}
