package com.mividex.boc;

import android.content.Context;

import com.boc.device.key.KeyCodeException;

public class BluetoothKeyDriver extends AbstractKeyDriver {
    /**
     * No device is created or passed to init here, and the context is not stored.
     */
    public BluetoothKeyDriver(Context context) {
    }

    // Stub: reports success without connecting.
    @Override
    public int connectWithSN(String mediaId) throws KeyCodeException {
        return 0;
    }

    // Stub: reports success without disconnecting.
    @Override
    public int disconnect() throws KeyCodeException {
        return 0;
    }
}
