/*
 * Implements Device by looking up the BleDriver for the stored handle in a BleConnectManager and
 * delegating to it. Each call looks the driver up again. A zero handle or a missing driver gives a
 * default result: 0, true, false or null depending on the method. setHandle must be called before
 * any call can reach a driver.
 */
package com.mividex.driver.ble;

import android.content.Context;

import com.mividex.driver.util.LogUtil;

class DeviceImpl implements Device{
    private static final String tag = DeviceImpl.class.getSimpleName();

    private long handle = 0;
    /**
     * Static, so each new instance replaces the manager that all instances share.
     */
    private static BleConnectManager manager = null;

    public DeviceImpl(Context context) {
        manager = BleConnectManager.getInstance(context);
    }

    public final void setHandle(long h) {
        handle = h;
    }

    @Override
    public final long getHandle() {
        return handle;
    }

    @Override
    public final byte getStatus() {
        if (handle == 0) return 0;
        BleDriver driver = manager.getDriver(handle);
        if (driver == null) return 0;
        return driver.getKeyType();
    }

    @Override
    public final boolean isClosed() {
        if (handle == 0) return true;
        BleDriver driver = manager.getDriver(handle);
        if (driver == null) return true;
        return driver.isNotConnected();
    }

    /**
     * Does not disconnect; it only calls syncReadIndex on the driver.
     */
    @Override
    public final void close() {
        if (handle == 0) return;
        BleDriver driver = manager.getDriver(handle);
        if (driver == null) return;
        driver.syncReadIndex();
    }

    @Override
    public final int transceive(byte[] recvByte) {
        if (handle == 0) return 0;
        BleDriver driver = manager.getDriver(handle);
        if (driver == null) return 0;
        return driver.readBuffer(recvByte);
    }

    @Override
    public final boolean sendBytes(byte[] sendByte, int sendLength) {
        if (handle == 0) return false;
        BleDriver driver = manager.getDriver(handle);
        if (driver == null) return false;
        return driver.sendData(sendByte, sendLength);
    }

    /**
     * Returns true in every case. With a handle, it sends two fixed frames, waits 100 ms, and
     * disconnects the driver if the manager still has one.
     */
    @Override
    public final boolean reset() {
        if (handle == 0) return true;
        byte[] openOneKeyCommand = {-1,-86,0,4,-1,-5,8,-88,50,100,};
        byte[] closeOneKeyCommand = {-1,-86,0,4,-1,-5,0,-88,-126,103,};
        long now = System.currentTimeMillis();
        LogUtil.e(tag, "start send A8 commond: ");
        sendBytes(openOneKeyCommand, openOneKeyCommand.length);
        sendBytes(closeOneKeyCommand, closeOneKeyCommand.length);
        LogUtil.e(tag, "stop send A8 commond, cost time: " + (System.currentTimeMillis() - now));

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BleDriver driver = manager.getDriver(handle);
        if (driver == null) return true;
        driver.disconnect();
        return true;
    }

    /**
     * Returns the driver's firmware version string. Unlike the status methods, it does not check
     * for handle 0 before the lookup.
     */
    @Override
    public final String getSerialNumber() {
        BleDriver driver = manager.getDriver(handle);
        if (driver == null)
            return null;
        return driver.readFirmwareVersion();
    }

    @Override
    public final String getVersion() {
        BleDriver driver = manager.getDriver(handle);
        if (driver == null)
            return null;
        return driver.readSoftwareVersion();
    }

    @Override
    public final int getType() {
        BleDriver driver = manager.getDriver(handle);
        if (driver == null)
            return 0;
        return driver.getKeyVersion();
    }
}
