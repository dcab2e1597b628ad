/*
 * Binds the shared key operations to the device created with type 1 by EsDeviceManager and
 * implements connect and disconnect for it. connectWithSN connects, then, when a media id is
 * given, requires the key's media id to equal it; each failure disconnects before a
 * KeyCodeException is thrown.
 */
package com.mividex.boc;

import android.content.Context;
import android.util.Log;

import com.boc.device.key.KeyCodeException;
import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsDeviceManager;
import com.mividex.slotapi.EsException;
import com.mividex.util.LogUtil;

public class AudioKeyDriver extends AbstractKeyDriver {
    private static final String TAG = AudioKeyDriver.class.getSimpleName();
    /**
     * The same object is passed to init, so the base class's operations act on this connection.
     */
    private EsDevice mEsAudioKey = null;

    public AudioKeyDriver(Context context) {
        mEsAudioKey = EsDeviceManager.getInstance(context).createDevice(1);
        init(mEsAudioKey);
    }

    @Override
    public synchronized int connectWithSN(String mediaId) throws KeyCodeException {
        int errorCode = 0;

        try {
            boolean result = mEsAudioKey.connect();
            if (result == false)
            {
                LogUtil.d(TAG, "Connect Failed");
                Log.i("Es Test", "connectWithSN Connect Failed");
                mEsAudioKey.disconnect();
                errorCode = BocError.BOC_NO_DEVICE;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }
            String keyMediaId = mEsAudioKey.getMediaId();
            // Exact equality is required here, whereas the base class only checks that mediaId
            // contains the device's id; a null or empty mediaId accepts any key.
            if (mediaId != null && !mediaId.isEmpty()) {
                if(!mediaId.equals(keyMediaId)) {
                    LogUtil.d(TAG, "MediaId is not the same");
                    Log.i("Es Test", "connectWithSN MediaId is not the same");
                    mEsAudioKey.disconnect();
                    errorCode = BocError.BOC_KEYSN_NOTMATCH;
                    throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
                }
            }
        } catch (EsException e) {
            // Device errors also disconnect, and the raw code is logged in hex before it is mapped
            // through transferErrorCode.
            e.printStackTrace();
            mEsAudioKey.disconnect();
            Log.i("Es Test","connectWithSN EsException: 0x" + Integer.toHexString(e.getErrorCode()));
            errorCode = BocError.transferErrorCode(e.getErrorCode());
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
        return 0;
    }

    @Override
    public synchronized int disconnect() throws KeyCodeException
    {
        // Always returns 0; no error is reported.
        mEsAudioKey.disconnect();
        return 0;
    }
}
