package com.mividex.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mividex")
public class ModifyPasswordActivityTest {

	private static void type(ModifyPasswordActivity a, String oldPin, String newPin, String check) {
		((EditText) a.findViewById(R.id.cp_text_old_passWord)).setText(oldPin);
		((EditText) a.findViewById(R.id.cp_text_new_passWord)).setText(newPin);
		((EditText) a.findViewById(R.id.cp_text_confirm_passWord)).setText(check);
		a.findViewById(R.id.okButton).performClick();
	}

	@Test
	public void backButtonFinishes() {
		ModifyPasswordActivity a = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.okButton));
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void badInputShowsTheMessageAndNothingReachesTheKey() {
		ModifyPasswordActivity a = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		String[][] cases = {
			{"12345", "654321", "654321", "旧密码长度不能小于6"},
			{"123456", "1234567890123", "1234567890123", "新密码长度不能大于12"},
			{"123456", "654321", "654320", "新密码与确认密码不一致,请重新输入"},
			{"123456", "123456", "123456", "新密码不能与旧密码一致,请重新输入"},
		};
		for (String[] c : cases) {
			type(a, c[0], c[1], c[2]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[3], shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
		assertTrue(a.findViewById(R.id.okButton).isEnabled());
		assertNull(ShadowToast.getLatestToast());
	}
}
