/*
 * Stand-in for the key on the phone's USB port: a device of vendor 0x1EA8 with interface 0 and a
 * bulk IN and a bulk OUT endpoint on Robolectric's UsbManager (permission granted), and the key's
 * reader side of the USB smart-card message layout. It reads the frames the phone writes (10-byte
 * header, then the APDU), hands PC_to_RDR_XfrBlock (0x6F) APDUs to the key and PC_to_RDR_IccPowerOn
 * (0x62) to its powerOn, and answers RDR_to_PC_DataBlock (0x80) with the same slot and sequence.
 * Robolectric's own UsbDeviceConnection shadow reads nothing back from bulkTransfer, so tests
 * register KeyUsbPeer.Connection as the shadow: @Config(shadows = KeyUsbPeer.Connection.class).
 */
package com.mividex.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public class KeyUsbPeer {
	private static volatile KeyUsbPeer attached;
	private final KeyDevice key;
	private final UsbDevice device;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

	private KeyUsbPeer(KeyDevice key) {
		this.key = key;
		UsbInterface intf = new UsbInterface(0, 0, "key", UsbConstants.USB_CLASS_CSCID, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "key", 0x80, 50);
		config.setInterfaces(new UsbInterface[] {intf});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1EA8, 0x0001, 0, 0, 0, "key", "key",
				"1.00", new UsbConfiguration[] {config}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	/** Plugs the key into the USB port; the app already holds the permission to use it. */
	public static KeyUsbPeer attach(Context context, KeyDevice key) {
		KeyUsbPeer peer = new KeyUsbPeer(key);
		attached = peer;
		Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(peer.device, true);
		return peer;
	}

	/** Pulls the key out: it leaves the device list and transfers to it fail. */
	public void detach(Context context) {
		attached = null;
		Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
	}

	/** Takes bytes the phone sent; a complete frame is answered at once. */
	private synchronized int received(byte[] data, int length) {
		written.write(data, 0, length);
		byte[] frame = written.toByteArray();
		if (frame.length < 10) {
			return length;
		}
		int len = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF) << 16 | (frame[4] & 0xFF) << 24;
		if (frame.length < 10 + len) {
			return length;
		}
		written.reset();
		byte[] answer;
		if (frame[0] == 0x62) {
			key.powerOn();
			answer = new byte[0];
		} else {
			answer = key.transmit(Arrays.copyOfRange(frame, 10, 10 + len));
		}
		byte[] reply = new byte[10 + answer.length];
		reply[0] = (byte) 0x80;
		for (int i = 0; i < 4; i++) {
			reply[1 + i] = (byte) (answer.length >> (8 * i));
		}
		reply[5] = frame[5];
		reply[6] = frame[6];
		System.arraycopy(answer, 0, reply, 10, answer.length);
		replies.add(reply);
		return length;
	}

	/** Gives the phone the next answer, or -1 (a timeout) when there is none. */
	private synchronized int send(byte[] buffer, int length) {
		byte[] reply = replies.poll();
		if (reply == null) {
			return -1;
		}
		int n = Math.min(length, reply.length);
		System.arraycopy(reply, 0, buffer, 0, n);
		return n;
	}

	/** The phone's connection to the key: bulk OUT goes to the key, bulk IN brings its answers. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			KeyUsbPeer peer = attached;
			if (peer == null) {
				return -1;
			}
			// The timeout is ignored: an IN transfer with no answer queued returns -1 at once,
			// unlike Android's bulkTransfer, which waits up to timeout milliseconds (0 meaning no
			// limit). Every connection also reaches whichever key is attached now, whatever device
			// it was opened on.
			return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
					? peer.received(buffer, length) : peer.send(buffer, length);
		}
	}
}
