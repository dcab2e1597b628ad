/*
 * Manages a single USB token through Android's USB host API. After init, a background
 * HandlerThread polls the device list every second, picks the first device with a fixed vendor id,
 * gets permission, and opens interface 0 with one bulk-in and one bulk-out endpoint. Connection
 * changes go to Observers as a Boolean. exchangeApdu wraps each command in a 10-byte header that
 * carries a rolling sequence byte, splits the send into 512-byte transfers, reads the reply and
 * strips the header, and repeats a follow-up command while the reply's last two bytes ask for
 * more. The poll thread, the broadcast receiver and callers all share the connection, the
 * endpoints, seq and the busy flag.
 */
package com.mividex.driver.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.ErrCode;
import com.mividex.driver.Native;
import com.mividex.driver.system.DebugLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

class UsbDeviceManager extends Observable {
    /**
     * 0 while no matching device is seen; 1 once one is found and permission has been requested;
     * set back to 0 when the device disappears.
     */
    private int pollState = 0;

    /**
     * Set only while exchangeApdu loops on follow-up frames, so getConnectionState can report
     * STATE_BUSY.
     */
    private volatile boolean busy = false;// 是否处于忙的状态

    private UsbManager usbManager;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private static volatile UsbDeviceManager instance = null;

    private Handler pollHandler = null;

    private Context context;
    private HandlerThread pollThread = null;

    /**
     * Private broadcast action, used both for the PendingIntent in requestPermission and in the
     * receiver's filter, so the system's reply reaches permissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * True only after openConnection has found both bulk endpoints; disconnect clears it.
     */
    private volatile boolean connected = false;

    private boolean receiverRegistered = false;

    public static UsbDeviceManager getInstance()
    {
        if (instance == null) {
            synchronized (UsbDeviceManager.class) {
                if (instance == null) {
                    instance = new UsbDeviceManager();
                }
            }
        }
        return instance;
    }

    private UsbDeviceManager()
    {
    }

    // Polls the attached devices once a second and tracks the token's presence.
    private Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Before init, usbManager is null, and the runnable returns without scheduling itself
            // again.
            if (null == usbManager) {
                return;
            }
            for (Iterator<Map.Entry<String, UsbDevice>> iterator =
                    usbManager.getDeviceList().entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, UsbDevice> entry = iterator.next();
                UsbDevice dev = entry.getValue();
                dev.getProductId();
                // Only a device with this vendor id counts, and the loop stops at the first match
                // in the map's iteration order.
                if (dev.getVendorId() == 7848) {

                    // Permission is requested once per appearance; while pollState stays 1, later
                    // ticks only reschedule.
                    if (pollState == 0) {
                        pollState = 1;
                        device = dev;
                        requestPermission();
                    }
                    pollHandler.postDelayed(pollRunnable, 1000);
                    return;
                }
            }
            // No match on this tick while a device had been seen means it was unplugged, so the
            // state resets and the connection is torn down, and a reattached device is picked up
            // again on a later tick.
            if (pollState == 1) {
                pollState = 0;
                disconnect();
            }
            pollHandler.postDelayed(pollRunnable, 1000);
        }
    };

    /**
     * Releases the interface and closes the connection after clearing the endpoints, then notifies
     * observers with false even if nothing was open; it only returns early when usbManager is
     * null.
     */
    private void disconnect()
    {
        if (null == usbManager) {
            return;
        }
        if (null != connection) {
            if (null != usbInterface) {
                this.inEndpoint = null;
                this.outEndpoint = null;
                this.connection.releaseInterface(this.usbInterface);
                this.usbInterface = null;
                this.connection.close();
            }

            this.connection = null;
            this.device = null;

        }
        this.connected = false;
        setChanged();
        notifyObservers(this.connected);
    }

    /**
     * Handles the system's answer to requestPermission; attach and detach broadcasts also match
     * its filter but fall through here, and the poll loop covers them.
     */
    BroadcastReceiver permissionReceiver = new BroadcastReceiver()
    {


        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {

                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra
                            (UsbManager.EXTRA_DEVICE);
                    // openConnection works on the device field chosen by the poll; the extra read
                    // here only decides whether it is called.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (device != null) {
                            // call method to set up device communication
                            openConnection();
                        }
                    }
                    else {
                        new StringBuilder("permission denied for device ").append(device);
                        DebugLog.log();
                    }
                }

            }
        }
    };

    /**
     * Without permission, the system prompts the user and answers later through
     * permissionReceiver; with permission, the connection opens at once on the calling thread,
     * normally the poll thread.
     */
    private synchronized void requestPermission()
    {

        if (null == usbManager) {
            return;
        }
        if (!usbManager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            usbManager.requestPermission(device, permissionIntent);
        }
        else {
            openConnection();
        }
    }

    /**
     * Returns true at once when already connected. Otherwise it opens the device and claims
     * interface 0 with force, which on Android detaches a kernel driver bound to it.
     */
    private synchronized boolean openConnection()
    {
        if (null == usbManager) {
            return false;
        }
        if (device == null) {
            DebugLog.log();
            return false;
        }
        if (connected) {
            return true;
        }
        UsbDeviceConnection conn = null;
        UsbInterface intf = device.getInterface(0);
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;

        if (device != null) {
            conn = usbManager.openDevice(device);
            if (conn != null) {
                DebugLog.log();
                if (conn.claimInterface(intf, true)) {
                    this.connection = conn;
                    this.usbInterface = intf;

                    // Non-bulk endpoints are skipped; if several bulk endpoints share a direction,
                    // the last one found is used.
                    for (int i = 0; i < intf.getEndpointCount(); i++) {
                        UsbEndpoint tmpEp = intf.getEndpoint(i);
                        if (tmpEp == null) {
                            throw new IllegalArgumentException("ep " + ":i = " + i);
                        }
                        if (tmpEp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (tmpEp.getDirection() == UsbConstants.USB_DIR_OUT) {
                                epOut = tmpEp;
                            }
                            else {
                                epIn = tmpEp;
                            }
                        }
                    }

                    // Without both directions no exchange is possible, so the method returns false
                    // and connected stays false.
                    if (epOut == null || epIn == null) {
                        return false;
                    }

                    this.outEndpoint = epOut;
                    this.inEndpoint = epIn;
                    this.connected = true;
                    //通知UsbToken连接状态改变
                    setChanged();
                    notifyObservers(this.connected);
                }
                else {
                    // The claim failed, so the handle just opened is closed and the method returns
                    // the unchanged connected flag.
                    conn.close();
                }
            }
            else {
                DebugLog.log();
                this.connection = null;
                this.connected = false;
            }
        }

        return connected;
    }

    /**
     * Must be paired with release; calling it again before release would register the receiver and
     * start a poll thread a second time, which UsbComm.init prevents with its flag. The first poll
     * runs one second later on the background thread, so requestPermission and openConnection
     * normally run there.
     */
    public final void init(Context context)
    {

        this.context = context;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        //轮询状态清空,0-未配置，1-配置完成
        pollState = 0;

        Native.esUsbDriverInitProvider();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        this.context.registerReceiver(this.permissionReceiver, filter);
        this.receiverRegistered = true;

        pollThread = new HandlerThread("usb_poll_thread");
        pollThread.start();
        pollHandler = new Handler(pollThread.getLooper());

        pollHandler.postDelayed(pollRunnable, 1000);
    }

    /**
     * Does nothing unless init registered the receiver. Pending polls are removed before
     * disconnect, so a queued tick cannot reopen the device after teardown.
     */
    public final void release()
    {

        if (this.receiverRegistered) {
            context.unregisterReceiver(this.permissionReceiver);
            this.receiverRegistered = false;
            pollHandler.removeCallbacksAndMessages(null);
            pollThread.quit();
            disconnect();
            context = null;
        }


    }

    public final Observable asObservable()
    {
        return this;
    }

    /**
     * For example, connected with busy set gives STATE_BUSY, while a device that was seen but not
     * yet opened (pollState 1, connected false) gives STATE_DISCONNECTED.
     */
    public final int getConnectionState()
    {
        if (pollState == 1 && !connected) {
            return UsbComm.STATE_DISCONNECTED;
        }
        if (connected) {
            return busy ? UsbComm.STATE_BUSY : UsbComm.STATE_CONNECTED;
        }
        return UsbComm.STATE_DISCONNECTED;

    }

    /**
     * Returns the byte count from UsbDeviceConnection.bulkTransfer, which is negative on failure,
     * or -1 when there is no connection.
     */
    private synchronized int bulkTransfer(boolean out, byte[] buffer, int length, int timeout)
    {
        if (connection == null) {
            return -1;
        }
        else {
            return (out && (this.outEndpoint != null)) ? connection.bulkTransfer(this
                    .outEndpoint,
                    buffer, length, timeout) : ((this.inEndpoint != null) ? connection
                    .bulkTransfer(this.inEndpoint, buffer, length, timeout) : -1);
        }

    }

    /**
     * Sends the whole buffer as full 512-byte transfers plus one shorter transfer for the
     * remainder, each with a 2000 ms timeout. For example, 1300 bytes go as 512, 512 and 276, and
     * exactly 1024 bytes need no remainder transfer. Any negative result aborts with IOException.
     */
    private synchronized void sendChunked(byte[] buffer) throws Exception
    {
        int totalLen = buffer.length;

        int sentLen = 0;
        byte[] tmpBuffer = new byte[512];

        int k = totalLen / tmpBuffer.length;
        while (k > 0) {
            // copy the next full chunk
            System.arraycopy(buffer, sentLen, tmpBuffer, 0, tmpBuffer.length);
            int sendCommandLen = getInstance().bulkTransfer(true, tmpBuffer, tmpBuffer.length,
                    2000);
            if (sendCommandLen < 0) {
                DebugLog.log();
                throw new IOException();
            }
            sentLen += sendCommandLen;
            k--;
        }

        if (totalLen % tmpBuffer.length != 0) {
            tmpBuffer = new byte[totalLen % 512];
            System.arraycopy(buffer, sentLen, tmpBuffer, 0, totalLen % 512);
            int sendCommandLen = getInstance().bulkTransfer(true, tmpBuffer, tmpBuffer.length,
                    2000);
            if (sendCommandLen < 0) {
                DebugLog.log();
                throw new IOException();
            }
            sentLen += sendCommandLen;
            new StringBuilder("sendCommandLen:").append(sentLen).append("dataLen:").append(totalLen);
            DebugLog.log();
        }
    }

    /**
     * Reads one reply of up to buffer.length bytes within 5000 ms, so callers must pass at least
     * 10 bytes because byte 9 is always inspected. When byte 9 is 0x01 or 0x03, it sends a 10-byte
     * follow-up command with the next seq and reads one more block, then appends that block's
     * payload after its own 10-byte header. For example, receiving 40 and then 30 bytes yields 40
     * + 20 = 60.
     */
    private synchronized int receiveResponse(byte[] buffer) throws Exception
    {
        int receiveLen = getInstance().bulkTransfer(false, buffer, buffer.length, 5000);
        if (receiveLen <= 0) {
            throw new IOException();
        }
        int tmpLen = buffer.length;
        byte[] tmpBuffer = new byte[tmpLen];

        if ((buffer[9] & 0xFF) == 0x01 || (buffer[9] & 0xFF) == 0x03) {
            byte[] sendCommand = new byte[10];
            sendCommand[0] = (byte)0x6F;
            sendCommand[6] = seq++;
            sendCommand[8] = 16;

            int transferLen = getInstance().bulkTransfer(true, sendCommand, sendCommand
                    .length, 2000);
            if (transferLen <= 0) {
                throw new IOException();
            }
            else {
                transferLen = getInstance().bulkTransfer(false, tmpBuffer, tmpLen, 5000);
                if (transferLen <= 0) {
                    throw new IOException();
                }

                System.arraycopy(tmpBuffer, 10, buffer, receiveLen, transferLen - 10);
                receiveLen += transferLen - 10;
                DebugLog.log();
            }
        }

        return receiveLen;
    }

    /**
     * Sends and then receives under the same lock, so exchanges from different threads cannot
     * interleave. It builds hex strings of both directions for logging and rethrows the read's
     * IOException, which callers map to ERROR_USB_COMM.
     */
    private synchronized int transceive(byte[] sendCommand, byte[] recvCommand) throws Exception
    {
        DebugLog.log();
        if (sendCommand == null || recvCommand == null)
            throw new IllegalArgumentException();

        DebugLog.log();
        String logInfo = "send:";
        // 发送数据
        sendChunked(sendCommand);
        for (int k = 0; k < sendCommand.length; k++) {
            logInfo += String.format("%02X", sendCommand[k]);
        }
        logInfo += "\n";
        DebugLog.log();
        // 接收数据
        try {
            int receiveLen = receiveResponse(recvCommand);
            logInfo = "recv";
            for (int k = 0; k < receiveLen; k++) {
                logInfo += String.format("%02X", recvCommand[k]);
            }
            logInfo += "\n";
            DebugLog.log();
            return receiveLen;
        } catch (IOException e) {
            DebugLog.log();
            throw e;
        }
    }

    /**
     * Sequence byte written into byte 6 of every request header and shared by all request types.
     * As a Java byte it wraps from 127 to -128.
     */
    private static byte seq = (byte)0;
    /**
     * Used when exchangeApdu gets sendLen 0: sends a 0x62 header with no payload and returns the
     * reply's payload. The reply must start with 0x80, carry the payload length in byte 1 and echo
     * seq in byte 6; for example, 15 bytes received mean byte 1 must be 5. A mismatch resets seq
     * to 0; success advances seq and copies the payload into recvBuf.
     */
    private synchronized int readDeviceData(byte[] recvBuf, int[] recvLen)
    {
        if (recvBuf == null) {
            return ErrCode.ERROR_USB_COMM;
        }
        byte[] sendCommand = new byte[10];
        sendCommand[0] = (byte)0x62;
        sendCommand[1] = 0;
        sendCommand[2] = 0;
        sendCommand[3] = 0;
        sendCommand[4] = 0;
        sendCommand[5] = 0;
        sendCommand[6] = seq;
        sendCommand[7] = 1;
        sendCommand[8] = 0;
        sendCommand[9] = 0;

        // Fixed 10-byte header plus room for up to 23 payload bytes.
        byte[] recvCommand = new byte[10 + 23];
        int recvCommandLen;
        try {
            recvCommandLen = transceive(sendCommand, recvCommand);
        } catch (Exception e) {
            return ErrCode.ERROR_USB_COMM;
        }
        if (((recvCommand[0] & 0xFF) != 0x80) || (recvCommand[1] != (recvCommandLen - 10)) || (recvCommand[6] != seq)) {
            seq = (byte)0;
            return ErrCode.ERROR_USB_COMM;
        }
        // A caller buffer that is too small fails without advancing seq.
        if (recvBuf.length < (recvCommandLen - 10)) {
            return ErrCode.ERROR_USB_COMM;
        }
        seq += 1;

        System.arraycopy(recvCommand, 10, recvBuf, 0, recvCommandLen - 10);
        recvLen[0] = recvCommandLen - 10;
        return 0;

    }

    /**
     * Puts sendFrame behind a 10-byte header that starts with 0x6F, has the length low byte first
     * from byte 1 (300 bytes give 0x2C then 0x01), and has seq post-incremented into byte 6.
     * Returns 0 with the payload length in recvFrameLen[0], or ERROR_USB_COMM on any transfer
     * error; the size of recvFrame caps the reply payload.
     */
    private synchronized int transmitFrame(byte[] sendFrame, byte[] recvFrame,
                                           int[] recvFrameLen)
    {
        byte[] sendCommand = new byte[10 + sendFrame.length];
        sendCommand[0] = (byte)0x6F;
        sendCommand[1] = (byte)(sendFrame.length & 0xFF);
        sendCommand[2] = (byte)((sendFrame.length & 0xFF00) >> 8);
        sendCommand[3] = (byte)((sendFrame.length & 0xFF0000) >> 8);
        sendCommand[4] = (byte)((sendFrame.length & 0xFF000000) >> 8);
        sendCommand[6] = seq++;
        System.arraycopy(sendFrame, 0, sendCommand, 10, sendFrame.length);

        byte[] recvCommand = new byte[10 + recvFrame.length];
        int recvCommandLen;
        try {
            recvCommandLen = transceive(sendCommand, recvCommand);
            recvCommandLen -= 10;
        } catch (Exception e) {
            DebugLog.log();
            return ErrCode.ERROR_USB_COMM;
        }
        recvFrameLen[0] = recvCommandLen;
        System.arraycopy(recvCommand, 10, recvFrame, 0, recvCommandLen);
        return 0;
    }

    /**
     * Calls openConnection first, which returns true at once when already connected and otherwise
     * tries the device found by the poll; a failure gives ERROR_USB_COMM. A zero sendLen skips
     * sending a command and reads device data instead.
     */
    public final int exchangeApdu(byte[] send, int sendLen, byte[] recv,
                                  int[] recvLen)
    {
        if (!getInstance().openConnection()) {
            return ErrCode.ERROR_USB_COMM;
        }
        byte[] sendFrame = new byte[sendLen];


        if (sendLen == 0) {
            return readDeviceData(recv, recvLen);
        }

        System.arraycopy(send, 0, sendFrame, 0, sendLen);

        int ret = transmitFrame(sendFrame, recv, recvLen);
        if (ret == 0 && recvLen[0] >= 2) {
            new StringBuilder("recvBuffer:").append(recv[recvLen[0] - 2]).append("recvbuffer:")
                    .append(recv[recvLen[0] - 1] & 0xFF);
        }
        // While the reply ends in 0x90 followed by a nonzero byte, the fixed frame 00 C0 00 00 00
        // is sent and its reply overwrites recv and recvLen. For example, a reply ending 90 05
        // triggers one more round; any error or other ending stops the loop.
        DebugLog.log();
        // 判断是否有回应返回
        while (ret == 0 && recvLen[0] >= 2 && ((recv[recvLen[0] - 2] & 0xFF) == 0x90) && ((recv[recvLen[0] - 1] & 0xFF)
                > 0)) {// 有回应返回 接收数据
            // Set inside the loop, so STATE_BUSY is reported only while follow-up frames are
            // fetched; it is cleared after the loop whatever the result.
            busy = true;
            sendFrame = new byte[5];
            sendFrame[0] = 0x00;
            sendFrame[1] = (byte)0xc0;
            sendFrame[2] = 0;
            sendFrame[3] = 0;
            sendFrame[4] = 0;

            ret = transmitFrame(sendFrame, recv, recvLen);
        }
        busy = false;
        return ret;
    }
}
