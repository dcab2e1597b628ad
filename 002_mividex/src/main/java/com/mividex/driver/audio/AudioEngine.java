/*
 * Runs the audio link in two alternating setups. Between probes an idle RecordThread records from
 * the microphone. checkDeviceStatus stops it and builds the player and an AudioCaptureThread,
 * whose sample blocks pass through a handler thread to esAudioProtocol.ProcessRecSampleData. It
 * then waits for the device to answer, and resetDevice goes back to the idle setup. start and stop
 * bracket the whole session: they manage the volume, the headset receiver, the driver ready flag
 * and a thread that saves the config. The busy, activeVolume and headsetPlugged fields are static,
 * so every instance shares them.
 */
package com.mividex.driver.audio;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.mividex.driver.ErrCode;
import com.mividex.driver.Native;
import com.mividex.driver.nativeHelper.esAudioProtocol;
import com.mividex.driver.util.LogUtil;
import com.mividex.driver.util.TimeUtil;

public class AudioEngine {

    private static final String tag = AudioEngine.class.getSimpleName();

    private AudioSettings volumeController = null;
    /**
     * Static so that the static setVolume can reach the controller of the engine started last.
     * start sets it and stop clears it.
     */
    private static AudioSettings activeVolume = null;

    private AudioCaptureThread captureThread = null;
    private HandlerThread processThread = null;
    private Handler processHandler = null;
    private boolean started = false;
    /**
     * Raised for the length of a status probe or reset, and read through isBusy.
     */
    private static boolean busy = false;
    private boolean initialized = false;

    private int protocolMode = 1;
    private int playRate = 44100;
    private int recordRate = 44100;
    private int clientId = 0;
    /**
     * Taken from the audio manager at construction, then updated by the headset receiver that
     * start registers.
     */
    private static boolean headsetPlugged = false;

    private Context appContext = null;
    private HeadsetPlug headsetPlug = null;

    /**
     * Each response lands here before sendApdu copies it out. bufferLength carries the capacity in
     * and the response length out.
     */
    private byte[] buffer = new byte[8 * 1024];
    private int[] bufferLength = new int[1];

    private static volatile AudioEngine instance = null;

    protected AudioEngine(Context context) {

        appContext = context.getApplicationContext();
        volumeController = new AudioSettings(appContext);
        headsetPlugged = volumeController.isHeadsetPlugged();

        headsetPlug = new HeadsetPlug();
        headsetPlug.setOnHeadsetChangeListener(new HeadsetPlug.OnHeadsetChangeListener() {

            @Override
            public void onHeadsetChange(String action, boolean plugged, boolean withMic) {

                headsetPlugged = plugged;
            }
        });

        String configDir = context.getFilesDir().getAbsolutePath();
        esAudioProtocol.setConfigDir(configDir);
    }

    public static boolean isBusy() {
        return busy;
    }

    /**
     * The handler thread is built before the capture thread because the capture listener posts
     * every block to processHandler. The blocks are then processed one at a time on that thread,
     * in the order they were posted.
     */
    private void initPlayerAndRecorder(int playRate, int recordRate, int mode) {
        if (initialized) {
            return;
        }

        LogUtil.i(tag, "initPlayerAndRecorder ... @" + TimeUtil.GetTickCount());

        processThread = new HandlerThread("audio_data_process_thread");
        processThread.setPriority(Thread.NORM_PRIORITY + 1);
        processThread.start();

        processHandler = new Handler(processThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        esAudioProtocol.ProcessRecSampleData((short[]) msg.obj, msg.arg1);
                        break;

                    default:
                        break;
                }
            }
        };

        if (captureThread == null) {

            captureThread = new AudioCaptureThread(recordRate);
            captureThread.setPriority(AudioCaptureThread.MAX_PRIORITY);
            captureThread.setDataListener(new AudioCaptureThread.DataListener() {

                @Override
                public void onData(short[] buffer, int size) {

                    if (processHandler == null) {
                        return;
                    }

                    Message msg = processHandler.obtainMessage(1, size, 0, buffer);
                    processHandler.sendMessage(msg);
                }
            });
            captureThread.start();
            captureThread.waitUntilReady();
        }

        // The player mode is lastMode OR mode: mode 4 gives 2|4 = 6 and mode 0 gives 2.
        // protocolMode ends up as 2 if the first init succeeds and 1 after the fallback, and the
        // following InitAudioProtocol calls use that value.
        final int lastMode = 2;
        protocolMode = 2;

        // fall back to protocol mode 1 when the player cannot be set up in mode 3
        if (!AudioPlayer.init(lastMode | mode, playRate, 3)) {
            AudioPlayer.init(lastMode | mode, playRate, 2);
            protocolMode = 1;
        }

        LogUtil.i(tag, "initPlayerAndRecorder finish@" + TimeUtil.GetTickCount());

        initialized = true;
    }

    /**
     * The capture thread is stopped and awaited before the looper quits, so no block is posted to
     * a dead handler. Sample messages still queued are then dropped without being processed.
     */
    private void releasePlayerAndRecorder() {
        if (!initialized) {
            return;
        }
        LogUtil.i(tag, "releasePlayerAndRecorder ...@" + TimeUtil.GetTickCount());

        if (captureThread != null) {
            captureThread.requestStop();
            captureThread.awaitStop();
            captureThread = null;
        }

        if (processHandler != null) {

            processHandler.getLooper().quit();
            processHandler.removeMessages(1);
            processHandler = null;
        }

        processThread = null;
        AudioPlayer.release();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtil.i(tag, "releasePlayerAndRecorder finish@" + TimeUtil.GetTickCount());
        initialized = false;
    }

    /**
     * The headset receiver and the volume are set up before the record thread starts. The protocol
     * is initialised with the current protocolMode, which is 1 until a probe has run. The saved
     * config chooses the output mode 2 setting before the driver is marked ready and the save
     * thread starts.
     */
    public final void start() {
        if (started) return;

        headsetPlug.registerReceiver(appContext);
        activeVolume = volumeController;
        volumeController.raiseVolume();
        volumeController.disableEffects();
        Native.esAudioDriverInitProvider();

        playRate = 44100;
        recordRate = 44100;
        AudioPlayer.setting = 8;
        recordThreadRunning(true);
        Native.InitAudioProtocol(protocolMode, recordRate, playRate);

        esAudioProtocol.AudioLoadConfig();

        if (esAudioProtocol.GetEnableAudioOutPutMode2Flag() == false) {
            esAudioProtocol.EnableAudioOutPutMode2(false);
        } else {
            esAudioProtocol.EnableAudioOutPutMode2(true);
        }

        Native.AUDIOSetDrvReady(1);
        esAudioProtocol.StartAudioConfigSaveThread();
        started = true;
    }

    /**
     * Undoes start roughly in reverse order. The save thread is asked to stop first, and the
     * config is saved after the driver is marked not ready. The method waits for the save thread
     * to end before it clears started.
     */
    public final void stop() {
        if (!started) return;

        esAudioProtocol.StopAudioConfigSaveThread();
        volumeController.restoreVolume();
        recordThreadRunning(false);
        headsetPlug.unregisterReceiver();
        releasePlayerAndRecorder();
        Native.AUDIOSetDrvReady(0);
        esAudioProtocol.AudioSaveConfig();
        activeVolume = null;
        esAudioProtocol.WaitAudioConfigSaveThreadStop();
        started = false;
    }

    public static void setVolume(int volume) {

        if (activeVolume != null) {
            activeVolume.adjustVolume(volume);
        }
    }

    private RecordThread recordThread = null;

    /**
     * Idempotent: it starts a thread only when none exists and stops only one that exists.
     * stopRecording blocks until the thread finishes or about 60 s pass.
     */
    private void recordThreadRunning(boolean isStart) {
        if (recordThread != null && isStart == false) {

            recordThread.stopRecording();
            recordThread = null;

        } else if (recordThread == null && isStart == true) {

            recordThread = new RecordThread();
            recordThread.start();
            recordThread.waitUntilReady();
        }
    }

    /**
     * Returns 0 without probing when not started. Otherwise it swaps the idle record thread for
     * the player and capture path, reinitialises the protocol with the new protocolMode, and
     * blocks in AudioWaitStatus for the device's answer.
     */
    private int checkDeviceStatus() {
        if (!started) {
            return 0;
        }

        byte[] isInterrupt = new byte[1];
        byte[] clientIdOut = new byte[1];
        int nError = 0;

        try {
            busy = true;
            recordThreadRunning(false);
            volumeController.raiseVolume();
            volumeController.disableEffects();
            releasePlayerAndRecorder();
            esAudioProtocol.AudioLoadConfig();

            if (esAudioProtocol.GetEnableAudioOutPutMode2Flag() == false) {
                initPlayerAndRecorder(playRate, recordRate, 0);
                esAudioProtocol.EnableAudioOutPutMode2(false);
            } else {

                initPlayerAndRecorder(playRate, recordRate, 4);
                esAudioProtocol.EnableAudioOutPutMode2(true);
            }

            Native.InitAudioProtocol(protocolMode, recordRate, playRate);
            volumeController.raiseVolume();
            volumeController.disableEffects();
            Native.AudioSetAvailable(1);
            nError = Native.AudioWaitStatus(false, isInterrupt, clientIdOut);

            if (nError == 0) {

                if (esAudioProtocol.GetUseAudioOutPutMode2Flag()) {
                    esAudioProtocol.EnableAudioOutPutMode2(true);

                } else {
                    esAudioProtocol.EnableAudioOutPutMode2(false);
                }
            }

            // ERROR_DRV_AUDIO_PPSERR resets the stored config to factory values. Every other
            // result, other errors included, saves the current config.
            if (nError == ErrCode.ERROR_DRV_AUDIO_PPSERR) {
                esAudioProtocol.AudioResetFactoryConfig();

            } else {
                esAudioProtocol.AudioSaveConfig();
            }

            if (nError == 0) {

                // The id byte is read as unsigned, so a raw byte of -1 becomes 255. AudioComm
                // compares this value with its configured id.
                clientId = clientIdOut[0] & 0xFF;

                // A non-zero interrupt byte turns a successful wait into ERROR_DRV_AUDIO_BUSY,
                // which AudioComm reports as interrupted.
                if (isInterrupt[0] != 0x00) {
                    nError = ErrCode.ERROR_DRV_AUDIO_BUSY;
                }
            }

        } catch (Exception e) {
            nError = ErrCode.ERROR_DRV_AUDIO_COMM;
        }

        // An exception above is reported as the audio communication error. busy is always
        // cleared.
        busy = false;
        return nError;
    }

    public final int checkStatus() {
        return checkDeviceStatus();
    }

    public final int getClientId() {
        return clientId;
    }

    /**
     * Tears down the player and capture path, marks the audio unavailable and goes back to the
     * idle record thread. Any exception is swallowed, so busy is still cleared.
     */
    public final synchronized void resetDevice() {

        if (!started) return;
        busy = true;

        try {
            volumeController.restoreVolume();
            releasePlayerAndRecorder();
            Native.AudioSetAvailable(0);
            esAudioProtocol.AudioSaveConfig();
            recordThreadRunning(true);

        } catch (Exception e) {
        }

        busy = false;
    }

    /**
     * After a successful exchange, a large enough recvData with a non-null recvLen receives the
     * bytes and the length. A recvData shorter than the response gives ERROR_DRV_PARAM, for
     * example a 20-byte response into a 16-byte array. A null recvData, or a null recvLen with a
     * large enough array, returns 0 and copies nothing.
     */
    public final synchronized int sendApdu(byte[] sendData, int sendLen,
                                     byte[] recvData, int[] recvLen) {

        int nError = 0;
        // Reset to full capacity before each call, because the previous exchange left its response
        // length here.
        bufferLength[0] = buffer.length;

        nError = esAudioProtocol.SendApdu(sendData, sendLen, buffer, bufferLength);

        if (nError == 0) {
            if (recvData != null && recvLen != null && recvData.length >= bufferLength[0]) {

                recvLen[0] = bufferLength[0];
                System.arraycopy(buffer, 0, recvData, 0, bufferLength[0]);

            } else if (recvData != null && recvData.length < bufferLength[0]) {
                nError = ErrCode.ERROR_DRV_PARAM;
            }
        }

        return nError;
    }

    public static boolean isHeadsetPlugged() {
        return headsetPlugged;
    }
}
