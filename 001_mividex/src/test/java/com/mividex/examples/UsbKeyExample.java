package com.mividex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mividex.driver.usb.UsbComm;
import com.mividex.stubs.KeyDevice;
import com.mividex.stubs.KeyUsbPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Exchanges an APDU with a key on the USB port: plugs the key stand-in in, lets UsbComm's poll
 * find and open it, asks for the media id and prints the answer. Run with
 * mvn -B -ntp -q test -pl 001_mividex -am -Dtest=UsbKeyExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyUsbPeer.Connection.class)
public class UsbKeyExample {
	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		UsbComm comm = UsbComm.getInstance();
		comm.getObserable().addObserver((o, connected) -> System.out.println("USB key connected: " + connected));
		comm.init(context);
		KeyUsbPeer.attach(context, new KeyDevice("USB-KEY-7", 3, "123456", 6));
		// UsbComm looks for the key once a second on its poll thread.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if ("usb_poll_thread".equals(looper.getThread().getName())) {
				shadowOf(looper).idleFor(Duration.ofSeconds(1));
			}
		}
		System.out.println("status " + comm.getDevStatus());

		byte[] recv = new byte[512];
		int[] recvLen = new int[1];
		byte[] getMediaId = {(byte) 0x80, 0x01, 0x00, 0x00};
		int ret = comm.sendApdu(getMediaId, getMediaId.length, recv, recvLen);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < recvLen[0]; i++) {
			hex.append(String.format("%02X", recv[i]));
		}
		System.out.printf("sendApdu 80010000 -> %08X, answer %s%n", ret, hex);
		if (recvLen[0] >= 2) {
			System.out.println("media id: " + new String(recv, 0, recvLen[0] - 2));
		}
		comm.release();
	}
}
