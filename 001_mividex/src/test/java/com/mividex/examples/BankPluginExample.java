/*
 * Plays the host app's side of the KeyDriver plug-in interface. A simulated key with one RSA pair
 * is plugged into the audio jack. ESKeyDriver, reached through getInstance and then used only as a
 * KeyDriver, connects by serial number, reports the key's and the certificate's information, and
 * signs an XML transaction. Signing reports back through BOCCallback, so PrintingCallback prints
 * each confirmation, success or failure as the driver calls it. The serial given to connectWithSN
 * is the one the KeyDevice was built with, and disconnect runs before the jack is unplugged.
 */
package com.mividex.examples;

import android.content.Context;

import com.boc.device.key.BOCCallback;
import com.boc.device.key.BockeyAlgorithm;
import com.boc.device.key.BockeyType;
import com.boc.device.key.KeyCertInfo;
import com.boc.device.key.KeyDriver;
import com.boc.device.key.KeyInfo;
import com.mividex.boc.ESKeyDriver;
import com.mividex.stubs.AudioJack;
import com.mividex.stubs.KeyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bank app's part: it loads the plug-in through KeyDriver, connects to the key in the audio
 * jack, reads the key's and the certificate's information and signs, printing what the plug-in
 * tells it. Run: mvn -B -ntp -q test -pl 001_mividex -am -Dtest=BankPluginExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BankPluginExample {

	/** The bank app's callback: it shows the user what the key asks and tells. */
	static class PrintingCallback implements BOCCallback {
		/**
		 * Every callback only prints. Codes and counts are shown where they are passed; the
		 * trailing String argument is ignored except in keyDidSignSuccess.
		 */
		public void keyModifyPinNeedConfirm(int pinCount, String s) { print("confirm the PIN change on the key, tries left " + pinCount); }
		public void keyModifyPinDidConfirm(String s) { print("PIN change confirmed"); }
		public void keyModifyPinDidCancel(String s) { print("PIN change cancelled"); }
		public void keyDidModifyPINSuccess(String s) { print("PIN changed"); }
		public void keyDidModifyPINFailWithError(int code, String s) { print("PIN change failed: " + code); }
		/**
		 * The count of tries left arrives here as a String, unlike the int pinCount of
		 * keyModifyPinNeedConfirm.
		 */
		public void keyPinWarningNeedConfirm(String pinCount, String s) { print("only " + pinCount + " PIN tries left: confirm on the key"); }
		public void keyPinWarningDidConfirm(String s) { print("PIN warning confirmed"); }
		public void keyPinWarningDidCancel(String s) { print("PIN warning cancelled"); }
		public void keyPinWarningFailWithError(int code, String s) { print("PIN check failed: " + code); }
		public void keySignNeedConfirm(String s) { print("confirm the signature on the key"); }
		public void keySignDidConfirm(String s) { print("signature confirmed"); }
		public void keySignDidCancel(String s) { print("signature cancelled"); }
		/**
		 * On success the signature itself arrives as a String, and it is printed together with the
		 * trailing argument.
		 */
		public void keyDidSignSuccess(String signature, String s) { print("signed (" + s + "): " + signature); }
		public void keyDidSignFailWithError(int code, String s) { print("signing failed: " + code); }
	}

	@Test
	public void connectReadAndSign() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		KeyDevice key = new KeyDevice("ES2024000001", 0, "13572468", 6);
		key.addKeyPair(KeyDevice.RSA2048, KeyDevice.SIGNATURE, "CN=ES2024000001, O=Example Bank", "CN=Example CA");
		AudioJack.plug(context, key);

		KeyDriver driver = ESKeyDriver.getInstance();
		// driverVerion is spelled as KeyDriver declares it. The result of connectWithSN is
		// printed, not checked, so the run goes on either way.
		print("driver " + driver.driverVerion() + ", connect: " + driver.connectWithSN(context, "ES2024000001", BockeyType.AudioKEY));
		KeyInfo info = driver.keyInfo();
		print("key " + info.getKeySN() + ", PIN tries left " + info.getPinStatus() + ", PIN must be changed "
				+ info.isPinNeedModify() + ", battery " + info.getBatteryStatus());
		// The key holds a single pair, so there is only one certificate for certInfo to describe
		// when given an empty string.
		KeyCertInfo cert = driver.certInfo("");
		print("certificate of " + cert.getOwner() + " from " + cert.getPublisher() + ", valid "
				+ cert.getStartDate() + " to " + cert.getExpiredDate());
		// The host hands the PIN protected; the stand-in of BOCMAKeyPinSecurity takes it as text.
		driver.sign("<?xml version=\"1.0\" encoding=\"utf-8\"?><T><amount>100.00</amount></T>", "13572468",
				"", "random", "session-1", BockeyAlgorithm.BOCRSA, BockeyAlgorithm.BOCSHA256, new PrintingCallback());
		// disconnect is given the same key type used to connect, and the jack is unplugged only
		// after that.
		driver.disconnect(BockeyType.AudioKEY);
		AudioJack.unplug(context);
	}

	/**
	 * The prefix marks the host app's lines apart from the driver's own console output.
	 */
	static void print(String line) {
		System.out.println("[bank app] " + line);
	}
}
