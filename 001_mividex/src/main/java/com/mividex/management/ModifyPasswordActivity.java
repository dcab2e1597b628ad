/*
 * Lets the user change the user PIN on the first device that EsDeviceManager lists. doModify reads
 * the old, new and confirmation entries, checks their lengths and that they agree, then passes the
 * old and new strings to a ModifyPasswordExecutor through asyncExecute. The executor shows a
 * prompt dialog, disables the OK button and calls changePin on the device. It then restores the
 * button and shows a toast with either success or the remaining retry count. The only state the
 * activity and the executor share is the device chosen in onCreate.
 */
package com.mividex.management;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mividex.management.utility.AsyncExecutor;
import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsDeviceManager;
import com.mividex.slotapi.EsException;

import java.util.List;

/**
 * 
 * 修改密码
 * 
 */
public class ModifyPasswordActivity extends BaseActivity implements OnClickListener {
	public static final String MANAGER_TYPE = "manger_type";
	private Button okButton;
	private EditText oldPwd;
	private EditText newPwd;
	private EditText chkPwd;
	/**
	 * Holds the first device in the manager's list when the screen is created, or null if the list
	 * was empty; both asyncExecute and executeComplete check it for null.
	 */
	private EsDevice esKey;
	/**
	 * These are inclusive bounds on the trimmed length: 6 and 12 pass, while 5 and 13 fail.
	 */
	private static final int MIN_PWD_LENGTH = 6;
	private static final int MAX_PWD_LENGTH = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.modify_password);
		setTitleBarLeftItem(R.layout.btn_goback, this);
		oldPwd = (EditText) find(R.id.cp_text_old_passWord);
		newPwd = (EditText) find(R.id.cp_text_new_passWord);
		chkPwd = (EditText) find(R.id.cp_text_confirm_passWord);
		okButton = (Button) find(R.id.okButton);
		EsDeviceManager manager = EsDeviceManager.getInstance(this);

		List<EsDevice> devices = manager.getDeviceList();
		// Only the first device is used; with none, esKey stays null and every change attempt ends
		// with the plain failure toast.
		if (devices.size() != 0) esKey = devices.get(0);
		assignClickListener(this, R.id.btn_back,R.id.okButton);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.okButton:
			doModify();
			break;
		}
	}

	/**
	 * Returns true when the length is within bounds; otherwise shows a dialog naming the field and
	 * the bound it broke, e.g. a 4-character new password gives "新密码长度不能小于6".
	 */
	private boolean checkPassword(String password, String alias) {
		int passWordLength = password.length();
		String errorMsg = null;

		boolean result = true;
		if (passWordLength < MIN_PWD_LENGTH) {
			result = false;
			errorMsg = alias + "长度不能小于" + MIN_PWD_LENGTH;
		} else if (passWordLength > MAX_PWD_LENGTH) {
			result = false;
			errorMsg = alias + "长度不能大于" + MAX_PWD_LENGTH;
		}

		if (result == false) {
			showMessageDialog(null, errorMsg);
		}
		return result;
	}

	private void doModify() {
		// Entries are trimmed, so leading or trailing spaces neither count toward the length nor
		// reach the device.
		String oldString = oldPwd.getText().toString().trim();
		String newString = newPwd.getText().toString().trim();
		String chkString = chkPwd.getText().toString().trim();

		if (!checkPassword(oldString, "旧密码"))
			return;

		if (!checkPassword(newString, "新密码"))
			return;

		if (!checkPassword(chkString, "确认密码"))
			return;

		// This check runs only after all three lengths pass, so the mismatch dialog compares two
		// entries of valid length.
		if (!newString.equals(chkString.trim())) {
			showMessageDialog(null, "新密码与确认密码不一致,请重新输入");
			return;
		}

		if (oldString.equals(newString)) {
			showMessageDialog(null, "新密码不能与旧密码一致,请重新输入");
			return;
		}

		ModifyPasswordActivity.this.asyncExecute(new ModifyPasswordExecutor(oldString, newString));
	}

	private class ModifyPasswordExecutor implements AsyncExecutor<Boolean> {
		private String oldPwdString;
		private String newPwdString;
		private Dialog dialog;

		public ModifyPasswordExecutor(String oldPwdString, String newPwdString) {
			this.oldPwdString = oldPwdString;
			this.newPwdString = newPwdString;

			AlertDialog.Builder builder = new AlertDialog.Builder(ModifyPasswordActivity.this);
			builder.setMessage("将要进行修改密码操作，请点击蓝牙盾上的“确认”按钮");
			this.dialog = builder.create();
		}

		@Override
		public Boolean asyncExecute() {
			// Returns false without touching the device when none was found or it is not
			// connected.
			if (esKey == null || esKey.getState() != EsDevice.STATE_CONNECTED) return false;

			try {

				int[] pinLock = esKey.getPinInfo(EsDevice.PIN_TYPE_USER);
				// Index 0 is the value executeComplete reports as retries left; changePin is
				// called only while it is above zero, so a locked PIN returns false with no change
				// attempt.
				if (pinLock != null && pinLock[0] > 0) {
					return esKey.changePin(EsDevice.PIN_TYPE_USER, oldPwdString, newPwdString);
				} else
					return false;
			} catch (EsException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public void executeComplete(Boolean returnValue) {
			okButton.setEnabled(true);
			this.dialog.cancel();
			if (returnValue) {
				Toast.makeText(ModifyPasswordActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
				ModifyPasswordActivity.this.finish();
			} else {
				try {
					// After a failure the PIN info is read again so the toast can show the retries
					// left; with no device or no info, the plain failure message is shown.
					int[] pinLock = esKey == null ? null : esKey.getPinInfo(EsDevice.PIN_TYPE_USER);
					if (pinLock == null) {
						Toast.makeText(ModifyPasswordActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ModifyPasswordActivity.this, "修改失败！密码剩余重试次数"+pinLock[0]+"次", Toast.LENGTH_SHORT).show();
					}
				} catch (EsException e) {
					e.printStackTrace();
					Toast.makeText(ModifyPasswordActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
				}

			}

		}

		@Override
		public void executePrepare() {
			// OK stays disabled until executeComplete re-enables it, while the dialog asks the
			// user to confirm on the device.
			okButton.setEnabled(false);
			this.dialog.show();

		}

	}

}
