/*
 * Base Activity whose onCreate installs a shared frame layout; subclasses then fill its content
 * area and title bar slot by layout id, so they must call super.onCreate first. It also offers
 * view lookup, bulk click wiring, an OK-only alert, and a helper that runs work on a new thread
 * and returns the result on the UI thread.
 */
package com.mividex.management;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.mividex.management.utility.AsyncExecutor;
import com.mividex.management.utility.DialogUtil;

/**
 * The screens' frame: a title bar with a slot on its left and a content area (layout base).
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
	}

	/** Inflates the layout into the content area. */
	protected void setContent(int layoutId) {
		getLayoutInflater().inflate(layoutId, (ViewGroup) find(R.id.main_g_ctr_content));
	}

	/** Inflates the layout into the title bar's left slot; its root view gets the listener. */
	protected void setTitleBarLeftItem(int layoutId, OnClickListener listener) {
		// With attachToRoot false, inflate returns the item rather than the container, so the
		// listener lands on the item; the container is passed only to supply layout parameters.
		View item = getLayoutInflater().inflate(layoutId, (ViewGroup) find(R.id.main_g_ctr_title_left), false);
		item.setOnClickListener(listener);
		((ViewGroup) find(R.id.main_g_ctr_title_left)).addView(item);
	}

	protected View find(int id) {
		return findViewById(id);
	}

	protected void assignClickListener(OnClickListener listener, int... ids) {
		for (int id : ids) {
			// findViewById returns null for an id that is not in the current layout, which makes
			// this call throw.
			find(id).setOnClickListener(listener);
		}
	}

	protected void showMessageDialog(String title, String message) {
		DialogUtil.showAlertDialog(this, title, getString(R.string.c_label_dialog_btn_ok), message);
	}

	/** executePrepare and executeComplete run on the UI thread, asyncExecute on a worker thread. */
	protected <T> void asyncExecute(final AsyncExecutor<T> executor) {
		executor.executePrepare();
		new Thread() {
			@Override
			public void run() {
				final T result = executor.asyncExecute();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						executor.executeComplete(result);
					}
				});
			}
		}.start();
	}
}
