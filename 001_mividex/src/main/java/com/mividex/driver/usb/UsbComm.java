/*
 * Exposes one process-wide USB token interface that forwards init, release, APDU exchange and
 * status queries to the UsbDeviceManager singleton, and answers ErrCode.ERROR_USB_COMM below API
 * level 12. Callers either pass their own buffers to sendApdu or fill the static send buffer and
 * call ExcuteAPDU. Without init the manager has no UsbManager, so every exchange fails with
 * ERROR_USB_COMM.
 */
package com.mividex.driver.usb;

import android.content.Context;
import android.os.Build;

import com.mividex.driver.ErrCode;

import java.util.Observable;

public class UsbComm {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_BUSY = 2;
    private static final int USB_REQUEST_MIN_SDK_VERSION = 12;
    public static int s_nSendLen = 0; // 发送数据长度
    public static int s_nRecvLen = 0; // 接收数据长度
    public static final byte[]  s_ps1Send = new byte[8*1024]; // 发送数据缓冲区
    public static final byte[] s_ps1Recv = new byte[8*1024];// 接收数据缓冲区
    static int[] s_pnRecvLenTmp = new int[1];// 指定所需接收数据长度

    private boolean mIsInited = false;
    private static volatile UsbComm sUsbToken = null;
    public static int s_nSlot = 0; // 插槽

    private UsbComm()
    {
    }

    public Observable getObserable() {
        return UsbDeviceManager.getInstance().asObservable();
    }

    /**
     * Double-checked locking on the volatile field yields a single instance per process.
     */
    public static UsbComm getInstance()
    {
        if (null == sUsbToken) {
            synchronized (UsbComm.class) {
                if (null == sUsbToken) {
                    sUsbToken = new UsbComm();
                }
            }
        }
        return sUsbToken;
    }

    /**
     * Repeated calls do nothing until release; the manager is given the application context rather
     * than the caller's context.
     */
    public synchronized void init(Context context)
    {
        if (mIsInited) {
            return;
        }

        if (Build.VERSION.SDK_INT >= USB_REQUEST_MIN_SDK_VERSION) {
            UsbDeviceManager.getInstance().init(context.getApplicationContext());
        }
        mIsInited = true;
    }

    public synchronized void release()
    {
        if (!mIsInited) {
            return;
        }

        if (Build.VERSION.SDK_INT >= USB_REQUEST_MIN_SDK_VERSION) {
            UsbDeviceManager.getInstance().release();
        }
        mIsInited = false;
    }

    /**
     * Returns 0 on success or an ErrCode value; on success recvLen[0] holds the number of reply
     * bytes written to recv.
     */
    public synchronized int sendApdu(byte[] send, int sendLen, byte[] recv, int[] recvLen)
    {
        if (Build.VERSION.SDK_INT >= USB_REQUEST_MIN_SDK_VERSION) {
            return UsbDeviceManager.getInstance().exchangeApdu(send, sendLen, recv, recvLen);
        }
        else {
            return ErrCode.ERROR_USB_COMM;
        }
    }

    ///发送APDU 兼容使用
    public static synchronized int ExcuteAPDU()
    {
        if (Build.VERSION.SDK_INT < USB_REQUEST_MIN_SDK_VERSION) {
            return ErrCode.ERROR_USB_COMM;
        }
        // Sends s_nSendLen bytes of s_ps1Send and writes the reply into s_ps1Recv; the length
        // arrives in the one-element array and is copied to s_nRecvLen, so a 12-byte reply leaves
        // s_nRecvLen at 12.
        int iRet =  UsbDeviceManager.getInstance().exchangeApdu(s_ps1Send, s_nSendLen,
                s_ps1Recv, s_pnRecvLenTmp);
        s_nRecvLen = s_pnRecvLenTmp[0];
        return iRet;
    }

    /**
     * Returns STATE_DISCONNECTED, STATE_CONNECTED or STATE_BUSY, as computed from the manager's
     * poll and connection flags.
     */
    public int getDevStatus()
    {
        return UsbDeviceManager.getInstance().getConnectionState();
    }
}
