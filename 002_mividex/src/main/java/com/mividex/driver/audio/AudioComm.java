/*
 * A lazily created singleton that owns one AudioEngine and is the entry point for the audio link.
 * initialize starts the engine and release stops it, and most methods hold the instance lock.
 * getConnectState runs the engine's status probe and turns the result into 0, 1 or 2, and checks
 * the client id set by setClientId. resetDevice and getConnectState do nothing until initialize
 * has run.
 */
package com.mividex.driver.audio;

import android.content.Context;

import com.mividex.driver.ErrCode;
import com.mividex.driver.Native;
import com.mividex.driver.util.LogUtil;

public class AudioComm {

    private static final String tag = AudioComm.class.getSimpleName();

    private AudioEngine engine = null;
    private boolean initialized = false;
    private int clientId = 0;

    private static AudioComm instance = null;

    public static AudioComm getInstance() {
        if (instance == null) {
            synchronized (AudioComm.class) {
                if (instance == null) {
                    instance = new AudioComm();
                }
            }
        }

        return instance;
    }

    private AudioComm() {
    }

    /**
     * Later calls do nothing until release. The engine is created only on the first call, and each
     * later initialize starts that same engine again.
     */
    public final synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }

        if (engine == null) {
            engine = new AudioEngine(context.getApplicationContext());
        }

        engine.start();
        initialized = true;
        LogUtil.i(tag, "AudioComm init");
    }

    /**
     * Stops the engine but keeps the object, so a later initialize can restart it.
     */
    public final synchronized void release() {
        if (!initialized) {
            return;
        }

        engine.stop();
        initialized = false;
        LogUtil.i(tag, "AudioComm release");
    }

    // 0: disconnected, 1: connected, 2: interrupted
    public final synchronized int getConnectState() {
        int state = 0;

        if (!initialized) {
            return state;
        }

        int audioState;
        // checkStatus rebuilds the player and capture path and waits for the device, so this call
        // is slow. A result of 0 maps to connected and ERROR_DRV_AUDIO_BUSY maps to interrupted.
        // Any other error code leaves state at 0.
        if ((audioState = engine.checkStatus()) == 0) {
            state = 1;
        } else if (audioState == ErrCode.ERROR_DRV_AUDIO_BUSY) {
            state = 2;
        }

        // A non-zero client id must match the id the device reported; on a mismatch the device
        // is reset and reported as disconnected. Id 0 turns this check off.
        if (state == 1
                && clientId != 0
                && clientId != engine.getClientId()) {

            resetDevice();
            state = 0;
        }

        LogUtil.d(tag, "ClientId: " + engine.getClientId());
        LogUtil.d(tag, "Connect State:" + state);

        return state;
    }

    public final synchronized void resetDevice() {
        if (!initialized) {
            return;
        }

        engine.resetDevice();
    }

    /**
     * Clears the driver ready flag first, then resets and releases. Both of those calls return at
     * once if initialize has not run.
     */
    public final void forceRelease() {
        Native.AUDIOSetDrvReady(0);
        resetDevice();
        release();
    }

    public final void setClientId(int id) {
        clientId = id;
    }

    /**
     * Holds the instance lock, so an exchange cannot interleave with a status probe or reset made
     * through this class.
     */
    public final synchronized int sendApdu(byte[] sendData, int sendLen, byte[] recvData,
                                     int[] recvLen) {
        return engine.sendApdu(sendData, sendLen, recvData, recvLen);
    }

    public static void setPhoneStateInterrupted() {
        Native.SetPhoneStateInterrupted();
    }

    public static void clearPhoneStateInterrupt() {
        Native.CleanPhoneStateInterrupted();
    }
}
