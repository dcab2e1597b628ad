/*
 * Wraps an AudioRecord for 16-bit mono capture and sizes its buffer from the platform minimum and
 * the CPU's reported maximum frequency. initRecord must succeed before startRecording, readSamples
 * or releaseRecord are called. The recording flag makes repeated start and stop calls harmless.
 * The rate last passed to initRecord goes into a static field that every instance shares.
 */
package com.mividex.driver.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mividex.driver.cpuinfo.CpuInfo;
import com.mividex.driver.cpuinfo.DebugLog;

public class MicRecorder
{
	private static final String logTag = MicRecorder.class.getSimpleName();

	private AudioRecord recorder;
	private int bufferSize=0;
	private int minBufferSize=0;
	private boolean recording = false;
	
	private static int sampleRate = 44100;
	
	public static int getSampleRate()
	{
		return sampleRate;
	}
	
	public final int initRecord(int sampleRate)
	{
		minBufferSize = 
			AudioRecord.getMinBufferSize(
					sampleRate,  
					AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					AudioFormat.ENCODING_PCM_16BIT);
		
		new StringBuilder("获取到最小的录音缓存为：").append(minBufferSize);
		DebugLog.debug();
		
		// A negative result is an error code, so a fixed 8192 bytes is used instead.
		if(minBufferSize < 0)
		{
			minBufferSize = 8192;
		}
		
		//根据CPU最大频率选择录音缓存的下限
        int cpuMaxFreq = 0;
        // Both "N/A" and an unparsable value leave the frequency at 0, which selects the larger
        // 6400-byte floor.
        String maxFreq = CpuInfo.readMaxCpuFreq();
        if(!maxFreq.equalsIgnoreCase("N/A"))
        {
        	try
        	{
        		cpuMaxFreq = Integer.valueOf(maxFreq);
        	}
        	catch(NumberFormatException ex)
        	{
        		cpuMaxFreq = 0;
        	}
        }
		
		if(cpuMaxFreq < 1000000)
		{
			bufferSize = minBufferSize >= 6400 ? minBufferSize : 6400;
			// Rounds to a multiple of minBufferSize. For example, with a minimum of 3840: (6400 +
			// 3838) / 3840 = 2, giving 7680 bytes.
			bufferSize = (bufferSize + minBufferSize - 2) / minBufferSize * minBufferSize;
		}
		else
		{
			// Uses a smaller 3200-byte floor when the reported maximum frequency is at least
			// 1000000. The next line rounds the same way.
			bufferSize = minBufferSize >= 3200 ? minBufferSize : 3200;
			bufferSize = (bufferSize + minBufferSize - 2) / minBufferSize * minBufferSize;
		}
		
		new StringBuilder("录音缓存为：").append(bufferSize);
		DebugLog.debug();
		
		MicRecorder.sampleRate = sampleRate;
		
        try
        {
			recorder = new AudioRecord(
					MediaRecorder.AudioSource.DEFAULT, 
					sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 
					bufferSize);	//实例化相关

			// A recorder that could not be initialised (microphone busy, unsupported parameters)
			// is released and reported as -1. Other exceptions reach the caller.
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
			{
				recorder.release();
				return -1;
			}
			return 0;
		}
        catch (IllegalArgumentException e)
        {
			// The constructor rejects unsupported parameters by throwing, and that is also
			// reported as -1.
			return -1;
		}
	}
	
	public final int getBufferSize()
	{
		return bufferSize;
	}
	
	public final boolean isRecording()
	{
		return recording;
	}
	
	public final int readSamples(short[] dst, int size)
	{
		// Returns the number of shorts read, or AudioRecord's negative error code.
		return recorder.read(dst, 0, size);
	}
	
	public final void startRecording()
	{
		if(recording)
			return;

		try 
		{
			recorder.startRecording();
			// Set only when startRecording did not throw.
			recording = true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			recording = false;
		}    
	}
	
	public final void stopRecording()
	{
		if(!recording)
			return;
		
		try 
		{
			recorder.stop();
			DebugLog.debug();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}    
		
		// Cleared even if stop threw, so a later start is not skipped.
		recording = false;
	}
	
	public final void releaseRecord()
	{
		stopRecording();
		
		DebugLog.debug();
		
		recorder.release();
		// Dropping the reference means initRecord must run again before this object can be reused.
		recorder = null;
	}
}
