/*
 * Wraps native USB routines for one device. The constructor hands this object to
 * UsbCommNativeHelper.init; attachDevice stores a device and asks native code whether it is
 * supported; initWithConnection stores an opened connection and runs native setup; sendApdu
 * exchanges data; and releaseDevice drops the device. Setup is refused until a device is stored
 * and a connection given. checkSupported, initWithConnection, sendApdu and release synchronize on
 * this object.
 */
package com.mividex.driver.usb.usbcomm;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.mividex.driver.ErrCode;
import com.mividex.driver.nativeHelper.UsbCommNativeHelper;

public class UsbCommHelper {
    private final String logTag = "++UsbCommHelper++";

    public UsbDevice device;
    private UsbDeviceConnection connection;

    public UsbCommHelper(){
        Log.d(logTag, "UsbCommHelper()");
        device = null;
        connection = null;

        UsbCommNativeHelper.init(this);
    }

    /**
     * A null argument keeps the device already stored, so the result then reflects that device;
     * with none stored it returns false.
     */
    public final boolean attachDevice(UsbDevice usbDevice) {
        if (usbDevice != null)
            device = usbDevice;
        return checkSupported();

    }

    private synchronized boolean checkSupported() {
        if (device == null)
            return false;
         return nativeIsSupportedDevice();
    }

    public final synchronized boolean initWithConnection(UsbDeviceConnection usbConnection) {
        Log.d(logTag, "init(*)");

        if (device == null)
            return false;
        connection = usbConnection;
        return initNative();
    }

    private synchronized boolean initNative(){
        Log.d(logTag, "init()");
        if (connection != null)
            return nativeInit();
        else
            return false;
    }

    /**
     * Passes the arguments straight to native code without checking for a device; a native -1
     * becomes ErrCode.ERROR_USB_COMM and any other value is returned unchanged.
     */
    public final synchronized int sendApdu(byte[] capdu, int clen, byte[] rapdu, int[] rlen) {

        int ret = nativeSendApdu(capdu,clen,rapdu,rlen);

        if (ret == -1){
            ret = ErrCode.ERROR_USB_COMM;
        }
        return ret;

    }

    /**
     * Detach events for a device with a different vendor or product id are ignored and return
     * false.
     */
    public final boolean releaseDevice(UsbDevice usbDevice) {
        Log.d(logTag, "relese(device)");
        if (usbDevice == null)
            return true;

        if (device == null)
            return true;

        if (usbDevice.getVendorId() != device.getVendorId() || usbDevice.getProductId() != device.getProductId())
            return false;

        return release();
    }

    /**
     * Clears the device before the native release, so a second call returns true without calling
     * native code.
     */
    private synchronized boolean release() {
        Log.d(logTag, "relese()");
        if (device != null) {
            device = null;
            return nativeRelease();
        }
        return true;
    }

    private native boolean nativeInit();

    private native int nativeSendApdu(byte[] capdu, int clen, byte[] rapdu, int[] rlen);

    private native boolean nativeIsSupportedDevice();

    private native boolean nativeRelease();
}
