/*
 * Handles the USB permission broadcast sent through requestPermission. If permission was granted
 * and the intent carries a device, the owning driver connects to the device it already stored. A
 * denial is only logged.
 */
package com.mividex.driver.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.mividex.driver.cpuinfo.DebugLog;

final class PermissionReceiver extends BroadcastReceiver {/* Package */final UsbDriver owner;

	PermissionReceiver(UsbDriver usbDriver) {this.owner = usbDriver;}

	public final void onReceive(Context context, Intent intent) {
		if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
			synchronized (this) {UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
				if (intent.getBooleanExtra("permission", false)) {
					if (device != null) {
						this.owner.connect();
					}
					
				} else {
					new StringBuilder("permission denied for device ").append(device);
					DebugLog.log();
				}
			}
			
		}
	}
}
