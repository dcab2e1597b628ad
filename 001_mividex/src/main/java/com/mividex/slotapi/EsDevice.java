/*
 * Base for all slot devices: holds the application context, the id assigned by the owning
 * connector, and the connection state. setState keeps the device type in step with that state. On
 * disconnect it sets the type to TYPE_NONE and clears the cache; on connect it sets the type to
 * getType().
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.config.ConfigReader;

public abstract class EsDevice extends EsSlotApiImpl implements
		EsCommunicator {
	protected int TYPE_NONE = 0;

    protected Context mContext = null;
    private int deviceId = 0;
    protected int curState = STATE_DISCONNECTED;

    protected EsDevice(Context context) {
        /* 获取稳定的appcontext */
        mContext = context.getApplicationContext();
        // getType is called from the constructor, before subclass fields are set, so overrides
        // must return a value without using their own fields.
        this.setDeviceType(getType());

        // The returned reader is not kept; only the call itself is made here.
        ConfigReader.getInstance(mContext);
    }

    @Override
    public int getId() {
        return this.deviceId;
    }

    @Override
    public int getState() {
        return this.curState;
    }

    @Override
    public boolean isConnected() {
        if (curState == STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "EsDevice [type=" + getType() + ", id=" + deviceId + ", curState="
                + curState + "]";
    }

    protected int setState(int state) {
        // Returns the previous state, so callers can see which transition took place.
        int ret = curState;
        curState = state;
        if (curState == STATE_DISCONNECTED) {
            setDeviceType(TYPE_NONE);
            clearCache();
        } else if (curState == STATE_CONNECTED) {
            setDeviceType(getType());
        }
        return ret;
    }

    protected void setDeviceId(int id) {
        this.deviceId = id;
    }

}
