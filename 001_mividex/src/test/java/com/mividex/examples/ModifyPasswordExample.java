/*
 * Drives ModifyPasswordActivity with a simulated audio key already connected and prints the
 * outcome. The activity is built only after the connect latch opens, so the screen finds a
 * connected key. The three PIN fields are filled and OK is clicked; the main looper is then run
 * until a toast appears. The new PIN differs from the old one and matches its confirmation, which
 * the activity's input checks in ModifyPasswordActivityTest require before anything reaches the
 * key.
 */
package com.mividex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.mividex.management.ModifyPasswordActivity;
import com.mividex.management.R;
import com.mividex.slotapi.EsDeviceManager;
import com.mividex.slotapi.EsEvent;
import com.mividex.stubs.AudioJack;
import com.mividex.stubs.KeyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The PIN-change screen with an audio key plugged in: types the old, new and confirmation PINs,
 * presses OK and prints the toast. Run it with
 * mvn -B -ntp -q test -pl 001_mividex -am -Dtest=ModifyPasswordExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		EsDeviceManager manager = EsDeviceManager.getInstance(context);
		CountDownLatch connected = new CountDownLatch(1);
		manager.start(1);
		manager.setListener(1, event -> {
			if (event.getType() == EsEvent.TYPE_DEVICE_CONNECTED) {
				connected.countDown();
			}
		});
		AudioJack.plug(context, new KeyDevice("EXAMPLE0077", 0, "482913", 6));
		if (!connected.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the key did not connect");
		}

		ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.cp_text_old_passWord)).setText("482913");
		((EditText) screen.findViewById(R.id.cp_text_new_passWord)).setText("705218");
		((EditText) screen.findViewById(R.id.cp_text_confirm_passWord)).setText("705218");
		screen.findViewById(R.id.okButton).performClick();
		// The key's answer comes back from a worker thread, so the loop sleeps and idles the main
		// looper until a toast is posted. It gives up after 1000 rounds of 10 ms, which is about
		// 10 seconds.
		for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("toast:        " + ShadowToast.getTextOfLatestToast());
		System.out.println("screen done:  " + screen.isFinishing());
		// createDevice(1) opens the key on the same channel. verifyPin returning true for the new
		// PIN shows that the change reached the key.
		System.out.println("new PIN open: " + manager.createDevice(1).verifyPin(1, "705218"));

		AudioJack.unplug(context);
		manager.stop(1);
	}
}
