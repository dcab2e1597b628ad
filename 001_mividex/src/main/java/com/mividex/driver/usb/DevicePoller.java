/*
 * Checks the attached USB devices once a second on the driver's poll thread. When the first device
 * with the expected vendor id appears, it stores that device and requests permission. When no such
 * device is left, it disconnects the driver.
 */
package com.mividex.driver.usb;

import android.hardware.usb.UsbDevice;

import java.util.Iterator;
import java.util.Map;

final class DevicePoller implements Runnable {/* Package */ final UsbDriver owner;

	DevicePoller(UsbDriver usbDriver) {this.owner = usbDriver;}

	@Override
	public final void run() {if (this.owner.usbManager != null) {UsbDevice device;
			Iterator iterator = this.owner.usbManager.getDeviceList().entrySet().iterator();while (iterator.hasNext()) {
				device = (UsbDevice) ((Map.Entry) iterator.next()).getValue();
				device.getProductId();
				// vendor id 0x1EA8
				if (device.getVendorId() == 7848) {
					// The state moves from 0 to 1 only once per attach. Later polls that still see
					// the device only reschedule, so permission is not requested again.
					if (this.owner.deviceState == 0) {this.owner.deviceState = 1;this.owner.device = device;this.owner.requestPermission();}
					this.owner.pollHandler.postDelayed(this.owner.pollTask, 1000);return;}
			
				}
			// A state of 1 with no matching device means the device was removed.
			if (this.owner.deviceState == 1) {this.owner.deviceState = 0;this.owner.disconnect();}
			this.owner.pollHandler.postDelayed(this.owner.pollTask, 1000);}
	}
}
