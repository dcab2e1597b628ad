/*
 * Shared base for transport connectors: keeps the application context and a synchronized listener
 * list, and passes each event to every registered listener.
 */
package com.mividex.slotapi;

import android.content.Context;

import com.mividex.util.LogUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

abstract class EsBaseDeviceConnector implements EsConnector {
	private static final String TAG = EsBaseDeviceConnector.class.getSimpleName();

	protected Context appContext = null;
	protected List observerList = null;

	protected EsBaseDeviceConnector(Context context) {
		appContext = context.getApplicationContext();
		// Synchronized so that listeners can be added or removed from other threads while events
		// are being delivered.
		observerList = Collections.synchronizedList(new LinkedList());
	}

	@Override
	public void start() {
		start(0);
	}

	@Override
	public void addListener(EsEventListener listener) {
		// Null is ignored; a listener added twice is called twice for each event.
		if (listener != null) {
			observerList.add(listener);
		}
	}

	@Override
	public void removeListener(EsEventListener listener) {
		if (listener != null) {
			observerList.remove(listener);
		}
	}

	@Override
	public void removeAllListeners() {
		observerList.clear();
	}

	protected void notifyListener(EsEvent event) {
		LogUtil.d(TAG, "Event :" + event);
		// Copies the list to an array first, so a listener that adds or removes listeners during
		// onEvent does not disturb this loop.
		EsEventListener[] listeners = (EsEventListener[]) observerList
				.toArray(new EsEventListener[0]);
		if (listeners == null) {
			return;
		}

		for (EsEventListener listener : listeners) {
			listener.onEvent(event);
		}
	}
}
