/*
 * Runs microphone capture on its own thread, reading 16-bit mono blocks through a MicRecorder and
 * passing each filled block to a DataListener. The read loop continues until stopCapture clears
 * the loop flag. waitForStart and waitForFinish poll the started and finished flags every 10 ms,
 * giving up after 300 tries (about 3 seconds). Blocks rotate through 32 reusable arrays, so a
 * listener may keep an array only until 32 more successful reads have happened.
 */
package com.mividex.driver.audio;

import com.mividex.driver.cpuinfo.DebugLog;

public class CaptureThread extends Thread 
{
	private static final String logTag = CaptureThread.class.getSimpleName();
	
	private short[][] buffers = null;
	private int[] bufferLengths = null;
	private int bufferIndex = 0;
	private MicRecorder recorder = null;
	private int sampleRate;
	
	private boolean capturing = true;
	private boolean finished = false;
	private boolean started = false;
	
	private DataListener listener = null;
	
	public CaptureThread(int sampleRate)
	{
		super();
		started = false;
		finished = false;
		
		this.sampleRate = sampleRate;
		
		recorder = new MicRecorder();
		bufferLengths = new int[32];
		buffers = new short[32][];
	}
	
	public final void stopCapture()
	{
		DebugLog.debug();
		
		capturing = false;
	}
	
	public final void setListener(DataListener listener)
	{
		this.listener = listener;
	}
	
	public final void waitForStart()
	{
		int timeout = 0;
		while(!started && timeout < 300)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
			timeout++;
		}
	}
	
	public final void waitForFinish()
	{
		// Clears the loop flag first so run can leave its loop and set finished; otherwise this
		// would always wait the full timeout.
		stopCapture();
		
		int timeout = 0;
		while(!finished && timeout < 300)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
			timeout++;
		}
	}

	public void run()
	{
		started = true;
	 	try 
        {
			DebugLog.debug();
	        if(recorder.initRecord(sampleRate) == 0)
	        	recorder.startRecording();

			for(int cnt = 0; cnt < 32; cnt++)
			{
				bufferLengths[cnt] = 0;
	            // getBufferSize is in bytes and each sample is a 2-byte short, so a 6400-byte
	            // buffer gives a 3200-sample array.
	            buffers[cnt] = new short[recorder.getBufferSize()/2];
			}
	        bufferIndex = 0;
            
	        while(capturing)
	        {
	        	// If initRecord or startRecording failed, the loop idles in 100 ms steps instead
	        	// of reading.
	        	if(!recorder.isRecording())
        		{
	        		sleep(100);
	        		
        			continue;
        		}
	        		
	        	// Wraps the index back into 0..31 after it reaches 32.
	        	bufferIndex %= 32;
            	
            	int samplesRead = recorder.readSamples(buffers[bufferIndex], 
				        		recorder.getBufferSize()/2);
            	
				// A zero or negative result rebuilds the recorder, and the index is not advanced,
				// so the same slot is refilled on the next pass.
				if(samplesRead <= 0)
				{
					DebugLog.error();
					
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException ex)
					{
						ex.printStackTrace();
					}
					
					//读取失败后重新初始化并开始录音
					if(recorder.isRecording())
					{
						recorder.stopRecording();
						recorder.releaseRecord();
					}
					
			        if(recorder.initRecord(sampleRate) == 0)
			        	recorder.startRecording();
					
					continue;
				}
				
				bufferLengths[bufferIndex] = samplesRead;
				
				if(listener != null)
				{
					listener.onAudioData(buffers[bufferIndex], bufferLengths[bufferIndex]);
				}
				
				bufferIndex++;
	        }
	        
			if(recorder.isRecording())
			{
				recorder.stopRecording();
				recorder.releaseRecord();
			}
			
			DebugLog.debug();
        } 
	 	catch (Exception e) 
        {
            e.printStackTrace();
        }
	 	
        // Set even after an exception, so waitForFinish can return early.
        finished = true;
	}
	
	public interface DataListener
	{
		void onAudioData(short[] data, int size);
	}
}
