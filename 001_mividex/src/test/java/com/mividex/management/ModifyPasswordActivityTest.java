/*
 * Tests ModifyPasswordActivity against a simulated audio key. Each test starts with a freshly
 * plugged key whose PIN is 123456 and has 6 tries, and with a freshly built screen. The @After
 * method unplugs, waits for the disconnect and stops the manager, so the next test starts with an
 * empty jack. The manager's events collect in a blocking queue that await drains until the wanted
 * type arrives. The cases cover a successful change, a wrong old PIN, input rejected before the
 * key, and the back button.
 */
package com.mividex.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsDeviceManager;
import com.mividex.slotapi.EsEvent;
import com.mividex.stubs.AudioJack;
import com.mividex.stubs.KeyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final EsDeviceManager manager = EsDeviceManager.getInstance(context);
	/**
	 * The listener can fire on a thread other than the test's; the blocking queue lets the test
	 * thread wait for an event to arrive.
	 */
	private final BlockingQueue<EsEvent> events = new LinkedBlockingQueue<EsEvent>();
	private EsDevice device;
	private ModifyPasswordActivity screen;

	@Before
	public void plugTheKeyIn() throws Exception {
		manager.start(1);
		manager.setListener(1, events::add);
		AudioJack.plug(context, new KeyDevice("AK7001", 0, "123456", 6));
		await(EsEvent.TYPE_DEVICE_CONNECTED);
		// The device is taken by the fixed id 0x01000001 rather than through createDevice, and the
		// PIN assertions below run against it.
		device = manager.getDevice(0x01000001);
		// The screen is built after the connect event, so the activity starts with the key
		// present.
		screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
	}

	@After
	public void unplug() throws Exception {
		AudioJack.unplug(context);
		await(EsEvent.TYPE_DEVICE_DISCONNECTED);
		manager.stop(1);
	}

	/**
	 * Events of other types are skipped. If nothing arrives, poll returns null after 10 seconds
	 * and getType throws, so the test ends instead of waiting forever.
	 */
	private void await(int type) throws InterruptedException {
		while (events.poll(10, TimeUnit.SECONDS).getType() != type) {
		}
	}

	/**
	 * Every call sets all three fields before clicking OK, so a case never carries text over from
	 * the one before it.
	 */
	private void type(String oldPin, String newPin, String check) {
		((EditText) screen.findViewById(R.id.cp_text_old_passWord)).setText(oldPin);
		((EditText) screen.findViewById(R.id.cp_text_new_passWord)).setText(newPin);
		((EditText) screen.findViewById(R.id.cp_text_confirm_passWord)).setText(check);
		screen.findViewById(R.id.okButton).performClick();
	}

	/** Runs the main looper until the key's answer has come back from the worker thread. */
	private String toast() throws InterruptedException {
		for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theNewPinReplacesTheOldOne() throws Exception {
		type("123456", "654321", "654321");
		// Right after the click, a confirmation dialog is showing and OK is disabled while the key
		// works; both are undone once the answer arrives.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertFalse(screen.findViewById(R.id.okButton).isEnabled());

		// The expected toasts are the activity's own Chinese messages and must match exactly.
		assertEquals("密码修改成功！", toast());
		assertFalse(confirm.isShowing());
		assertTrue(screen.isFinishing());
		assertFalse(device.verifyPin(1, "123456"));
		assertTrue(device.verifyPin(1, "654321"));
	}

	@Test
	public void aWrongOldPinGivesTheTriesLeft() throws Exception {
		type("111111", "654321", "654321");
		// The key starts with 6 tries, so one wrong old PIN leaves 5, and the failure toast
		// reports that number.
		assertEquals("修改失败！密码剩余重试次数5次", toast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void badInputShowsTheMessageAndNothingReachesTheKey() throws Exception {
		// Each row holds the old PIN, the new PIN, the confirmation and the expected dialog
		// message. The cases are a 5-digit old PIN, a 13-digit new PIN, a confirmation that
		// differs, and a new PIN equal to the old one.
		String[][] cases = {
			{"12345", "654321", "654321", "旧密码长度不能小于6"},
			{"123456", "1234567890123", "1234567890123", "新密码长度不能大于12"},
			{"123456", "654321", "654320", "新密码与确认密码不一致,请重新输入"},
			{"123456", "123456", "123456", "新密码不能与旧密码一致,请重新输入"},
		};
		for (String[] c : cases) {
			type(c[0], c[1], c[2]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[3], shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
		// After the looper drains, the missing toast and the try count still at 6 show that no
		// rejected input reached the key; the old PIN still opens it.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		assertEquals(6, device.getPinInfo(1)[0]);
		assertTrue(device.verifyPin(1, "123456"));
	}

	@Test
	public void theBackButtonFinishes() {
		screen.findViewById(R.id.btn_back).performClick();
		assertTrue(screen.isFinishing());
	}
}
