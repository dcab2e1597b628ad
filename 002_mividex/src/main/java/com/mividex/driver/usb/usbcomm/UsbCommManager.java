/*
 * Finds and opens a USB device that UsbCommHelper accepts, and tracks readiness in the public
 * status field. The constructor registers a receiver for attach, detach and permission broadcasts,
 * creates the helper and scans at once. findDevice offers each attached device to the helper, then
 * requests permission or opens the device and initialises the helper. On attach the receiver scans
 * again, on a permission grant it finishes the open, and on detach of the matching device it sets
 * status to 0.
 */
package com.mividex.driver.usb.usbcomm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.mividex.driver.util.LogUtil;

import java.util.Iterator;
import java.util.Map;

public class UsbCommManager {

    private static final String LOG_TAG = UsbCommManager.class.getSimpleName();

    private Context context;
    // 0-unavailable, 1-available
    public int status = 0;

    public UsbCommHelper commHelper;
    private UsbManager usbManager;
    private UsbDevice device;

    public UsbCommManager(Context ct){
        context = ct;

        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(receiver, filter);

        commHelper = new UsbCommHelper();

        findDevice();
    }

    /**
     * Stops at the first device the helper accepts. attachDevice stores every device it is
     * offered, so after a failed scan commHelper.device holds the last device tried while device
     * is null. When permission is missing it returns, and the grant broadcast completes the open.
     */
    public final void findDevice(){
        UsbDeviceConnection connection;
        Map<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceMap.values().iterator();
        while(iterator.hasNext()){
            device = iterator.next();

            if(commHelper.attachDevice(device)) {
                break;
            }
            device = null;
        }

        if(device == null) {
            return;
        }

        LogUtil.d(LOG_TAG, String.format("0x%08x", device.getProductId()));

        if(!usbManager.hasPermission(device)) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device, pendingIntent);
            return;
        }

        // At this point commHelper.device is the accepted device, because the loop broke right
        // after attaching it.
        connection = usbManager.openDevice(commHelper.device);
        if (commHelper.initWithConnection(connection)){
            status = 1;
        }
    }

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Runs on the thread the system uses for broadcasts, while findDevice may also run from the
     * constructor's caller.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice tmpDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(tmpDevice != null){
                    // releaseDevice returns false for unrelated devices, so only the supported
                    // device's detach sets status to 0.
                    if (commHelper.releaseDevice(tmpDevice)){
                        status = 0;
                        LogUtil.d(LOG_TAG, "Usb Device Dettached!");
                    }

                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                // The attached device is not passed on; findDevice rescans the whole list and
                // overwrites this field.
                device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(device!=null){
                    findDevice();
                }

                LogUtil.d(LOG_TAG, "Usb Device Attached!");

            } else if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDeviceConnection connection;
                synchronized (this) {
                    boolean isPermissionGranted = intent
                            .getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (isPermissionGranted){
                        // Opens the device the helper last stored, whichever device the grant
                        // names; status becomes 1 only if native setup succeeds.
                        connection = usbManager.openDevice(commHelper.device);
                        if (commHelper.initWithConnection(connection))
                            status = 1;
                        else
                            status = 0;

                    } else {
                        status = 0;
                    }
                    LogUtil.d(LOG_TAG, "Usb Device Granted!");
                }

            }
        }
    };

}
