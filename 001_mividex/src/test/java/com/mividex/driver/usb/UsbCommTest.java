/*
 * Tests UsbComm against a simulated USB key whose connection comes from Robolectric shadows,
 * covering attach and detach, APDU round trips, a refused interface claim, an empty reply and a
 * late permission grant. Each test calls init, attaches a KeyUsbPeer, and runs the poll thread
 * through poll so the device is noticed. Each test calls release in finally because comm is shared
 * through getInstance.
 */
package com.mividex.driver.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.mividex.stubs.KeyDevice;
import com.mividex.stubs.KeyUsbPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyUsbPeer.Connection.class)
public class UsbCommTest {
	private final UsbComm comm = UsbComm.getInstance();

	/** Lets one second pass on the USB poll thread, so it looks at the device list once. */
	static void poll() {
		// The thread is matched by name, so if UsbComm names its poll thread differently nothing
		// runs and the device is never seen.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if ("usb_poll_thread".equals(looper.getThread().getName())) {
				shadowOf(looper).idleFor(Duration.ofSeconds(1));
			}
		}
	}

	private String send(String apdu) {
		// Two hex digits make one byte, so 80010000 becomes four bytes and an empty string gives
		// an empty command.
		byte[] cmd = new byte[apdu.length() / 2];
		for (int i = 0; i < cmd.length; i++) {
			cmd[i] = (byte) Integer.parseInt(apdu.substring(2 * i, 2 * i + 2), 16);
		}
		byte[] recv = new byte[512];
		int[] len = new int[1];
		// A nonzero result comes back as eight hex digits instead of reply data, so tests compare
		// error codes and replies alike as strings.
		int ret = comm.sendApdu(cmd, cmd.length, recv, len);
		if (ret != 0) {
			return String.format("%08X", ret);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len[0]; i++) {
			sb.append(String.format("%02X", recv[i]));
		}
		return sb.toString();
	}

	@Test
	public void keyOnUsbAttachesAnswersAndDetaches() {
		Context context = RuntimeEnvironment.getApplication();
		KeyDevice key = new KeyDevice("USB-KEY-7", 3, "123456", 6);
		int pair = key.addKeyPair(KeyDevice.RSA1024, KeyDevice.SIGNATURE, "CN=Usb", "CN=Bank CA");
		// Sixty-four hex digits, a 32-byte value ending in 1.
		String hash = String.format("%064X", 1);
		List<Object> seen = new CopyOnWriteArrayList<>();
		Observer observer = (o, arg) -> seen.add(arg);
		comm.getObserable().addObserver(observer);
		comm.init(context);
		try {
			KeyUsbPeer peer = KeyUsbPeer.attach(context, key);
			poll();
			// The observer gets true once a poll sees the attached device.
			assertEquals(Arrays.asList(true), seen);
			assertEquals(UsbComm.STATE_CONNECTED, comm.getDevStatus());

			assertEquals("5553422D4B45592D37" + "9000", send("80010000"));
			assertEquals("9000", send("8020000106313233343536"));
			// The last header byte, 0x20, is 32, the hash length in bytes; the pair index goes in
			// as two hex digits.
			String signed = send(String.format("802A%02X0320", pair) + hash);
			// A 128-byte RSA-1024 signature plus a two-byte status is 130 bytes, or 260 hex
			// digits, so the status starts at digit 256.
			assertEquals((128 + 2) * 2, signed.length());
			assertEquals("9000", signed.substring(256));
			// An empty APDU powers the key on and gives back just what the key answers (nothing
			// here): the PIN verified before no longer counts.
			assertEquals("", send(""));
			assertEquals("6982", send(String.format("802A%02X0320", pair) + hash));
			assertEquals("63C5", send("8020000106303030303030"));

			peer.detach(context);
			poll();
			assertEquals(Arrays.asList(true, false), seen);
			assertEquals(UsbComm.STATE_DISCONNECTED, comm.getDevStatus());
			// With the device gone, send returns the error code instead of reply bytes.
			assertEquals("E0601801", send("80010000"));
		} finally {
			comm.release();
			comm.getObserable().deleteObserver(observer);
		}
	}

	/** An interface that another driver holds and will not give up. */
	@Implements(UsbDeviceConnection.class)
	public static class ClaimRefused extends KeyUsbPeer.Connection {
		/**
		 * Static so the test can read it after the shadow instances are made; the test resets it
		 * first because it outlives each run.
		 */
		static int closed;

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			return false;
		}

		@Implementation
		protected void close() {
			closed++;
		}
	}

	@Test
	@Config(shadows = ClaimRefused.class)
	public void connectionWhoseInterfaceCannotBeClaimedIsClosed() {
		Context context = RuntimeEnvironment.getApplication();
		ClaimRefused.closed = 0;
		comm.init(context);
		try {
			KeyUsbPeer.attach(context, new KeyDevice("USB-KEY-9", 3, "123456", 6));
			poll();
			assertEquals(UsbComm.STATE_DISCONNECTED, comm.getDevStatus());
			assertEquals("E0601801", send("80010000"));
			assertEquals(2, ClaimRefused.closed);
		} finally {
			comm.release();
		}
	}

	/** A reader that answers every command with a data block that holds nothing. */
	@Implements(UsbDeviceConnection.class)
	public static class EmptyBlocks extends KeyUsbPeer.Connection {
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// Outgoing transfers report their full length as sent; every incoming read returns the
			// same 10-byte block, 0x80 followed by nine zeros.
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				return length;
			}
			Arrays.fill(buffer, 0, 10, (byte) 0);
			buffer[0] = (byte) 0x80;
			return 10;
		}
	}

	@Test
	@Config(shadows = EmptyBlocks.class)
	public void emptyReplyIsGivenBackEmpty() {
		Context context = RuntimeEnvironment.getApplication();
		comm.init(context);
		try {
			KeyUsbPeer.attach(context, new KeyDevice("USB-KEY-10", 3, "123456", 6));
			poll();
			assertEquals("", send("80010000"));
		} finally {
			comm.release();
		}
	}

	@Test
	public void keyWithoutPermissionOpensOnceThePermissionIsGranted() {
		Context context = RuntimeEnvironment.getApplication();
		comm.init(context);
		try {
			KeyUsbPeer.attach(context, new KeyDevice("USB-KEY-8", 3, "123456", 6));
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			UsbDevice device = manager.getDeviceList().values().iterator().next();
			// Revoking the permission before the first poll keeps the device closed until the
			// grant arrives.
			shadowOf(manager).revokePermission(device, context.getPackageName());
			poll();
			assertEquals(UsbComm.STATE_DISCONNECTED, comm.getDevStatus());

			// The broadcast carries the device and a granted flag; idleMainLooper delivers it,
			// after which comm is connected without another poll.
			context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
					.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			ShadowLooper.idleMainLooper();
			assertEquals(UsbComm.STATE_CONNECTED, comm.getDevStatus());
		} finally {
			comm.release();
		}
	}
}
