/*
 * Immutable event value carrying an event type, the id of the device it concerns, and an error
 * code that is 0 unless one was given, typically for TYPE_ERROR. Its constructors are
 * package-private, so only slotapi code creates events.
 */
package com.mividex.slotapi;

public class EsEvent {

    public static final int TYPE_DEVICE_CONNECTING = 1;
    public static final int TYPE_DEVICE_CONNECTED = 2;
    public static final int TYPE_DEVICE_DISCONNECTED = 3;
    public static final int TYPE_ERROR = 4;
    private int mTypeId = 0;
    private int mDeviceId = 0;
    private int mErrorCode = 0;

    EsEvent(int typeId, int deviceId) {
        this(typeId, deviceId, 0);
    }

    EsEvent(int typeId, int deviceId, int errorCode) {
        this.mTypeId = typeId;
        this.mDeviceId = deviceId;
        this.mErrorCode = errorCode;
    }

    public int getType() {
        return this.mTypeId;
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public int getDeviceId() {
        return this.mDeviceId;
    }
}
