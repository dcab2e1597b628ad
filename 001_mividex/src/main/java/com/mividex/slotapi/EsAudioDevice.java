/*
 * Models the audio-jack device as a process-wide singleton with a fixed device id. Construction
 * passes the configured client id for the audio type to AudioComm. It also registers the device's
 * own headset listener, which on unplug marks the device disconnected, tears down the link and
 * clears its cache. connect, disconnect and sendApdu are synchronized on the instance, so an APDU
 * exchange through Native.AudioSendAPDU never overlaps a connect or disconnect.
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.config.ConfigReader;
import com.mividex.driver.Native;
import com.mividex.driver.audio.AudioComm;
import com.mividex.driver.audio.HeadsetPlug;
import com.mividex.util.LogUtil;
import com.mividex.util.NativeLibLoader;

class EsAudioDevice extends EsDevice {
    private static final String TAG = EsAudioDevice.class.getSimpleName();
    private static final int DEFAULT_AUDIO_DEVICE_ID = 0x01000001;

    private static volatile EsAudioDevice sAudioKey = null;
    private AudioComm mAudioComm = null;
    private HeadsetPlug mHeadsetPlug = null;

    public static EsAudioDevice getInstance(Context context) {
        // Double-checked locking: the field is volatile, so a thread that skips the lock still
        // sees a fully built instance.
        if (sAudioKey == null) {
            synchronized (EsAudioDevice.class) {
                if (sAudioKey == null) {
                    // Runs only on first creation, before the constructor.
                    NativeLibLoader.loadSlotApi(context);
                    sAudioKey = new EsAudioDevice(context);
                }
            }
        }

        return sAudioKey;
    }

    private EsAudioDevice(Context context) {
        super(context);
        setDeviceId(DEFAULT_AUDIO_DEVICE_ID);

        mAudioComm = AudioComm.getInstance();
        ConfigReader reader = ConfigReader.getInstance(mContext);
        LogUtil.d(TAG, "ClientId: " + reader.getClientId(this.getType()));

        // add target clientId
        mAudioComm.setTargetClientId(reader.getClientId(this.getType()));

        mHeadsetPlug = new HeadsetPlug();
        mHeadsetPlug.setListener(new HeadsetPlug.HeadsetChangeListener() {
            @Override
            public void onHeadsetChange(String type, boolean bPlugin, boolean hasMic) {
                if (!bPlugin) {
                    setState(STATE_DISCONNECTED);
                    disconnect();
                    clearCache();
                }
            }
        });
        // Registered at construction, so unplug handling works even when the connector has not
        // been started.
        mHeadsetPlug.register(mContext);
    }

    @Override
    public synchronized boolean connect() {
        mAudioComm.init(mContext);

        // Only a STATE_DISCONNECTED result counts as failure; any other state from AudioComm is
        // treated as connected.
        if (mAudioComm.connect() == AudioComm.STATE_DISCONNECTED) {
            setState(STATE_DISCONNECTED);
            return false;
        }

        setState(STATE_CONNECTED);

        try {
            // A failure here is only printed; connect still returns true because the link is
            // already up.
            getMediaId();
        } catch (EsException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public synchronized void disconnect() {
        setState(STATE_DISCONNECTED);
        mAudioComm.disconnect();
        mAudioComm.release();
    }

    @Override
    public int getType() {
        return EsCommunicator.TYPE_AUDIO;
    }

    @Override
    public synchronized int sendApdu(byte[] capdu, int capduLen, byte[] rapdu, int[] rapduLen) {
        return Native.AudioSendAPDU(capdu, capduLen, rapdu, rapduLen);
    }

    @Override
    protected int setState(int state) {
        int ret = curState;
        curState = state;

        if (curState == STATE_DISCONNECTED) {
            setDeviceType(TYPE_NONE);
        } else if (curState == STATE_CONNECTED) {
            setDeviceType(getType());
        }

        return ret;
    }
}
