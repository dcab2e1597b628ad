/*
 * Connects and disconnects the device behind the shared key operations. Any failure is collected
 * into one error code, so a single place disconnects and throws.
 */
package com.mividex.boc;

import android.content.Context;

import com.boc.device.key.KeyCodeException;
import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsDeviceManager;
import com.mividex.slotapi.EsException;

/**
 * Binds the shared operations to the device created with type 2.
 */
public class BluetoothKeyDriver extends AbstractKeyDriver {
    private EsDevice mEsBluetoothKey = null;

    public BluetoothKeyDriver(Context context) {
        mEsBluetoothKey = EsDeviceManager.getInstance(context).createDevice(2);
        init(mEsBluetoothKey);
    }

    // As AudioKeyDriver.connectWithSN: every failure disconnects, then throws.
    @Override
    public synchronized int connectWithSN(String mediaId) throws KeyCodeException {
        int errorCode = 0;
        try {
            if (!mEsBluetoothKey.connect()) {
                errorCode = BocError.BOC_NO_DEVICE;
            } else if (!mEsBluetoothKey.getMediaId().equals(mediaId) && mediaId != null && !mediaId.isEmpty()) {
                errorCode = BocError.BOC_KEYSN_NOTMATCH;
            }
        } catch (EsException e) {
            // Device errors are mapped through transferErrorCode and go through the same
            // disconnect-then-throw step.
            errorCode = BocError.transferErrorCode(e.getErrorCode());
        }
        // Zero means connected and matched; any other code ends the connection before the
        // exception leaves.
        if (errorCode != 0) {
            mEsBluetoothKey.disconnect();
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
        return 0;
    }

    @Override
    public synchronized int disconnect() throws KeyCodeException {
        mEsBluetoothKey.disconnect();
        return 0;
    }
}
