/*
 * Base for device connectors that keeps a thread-safe list of event listeners and dispatches
 * events to them. Subclasses implement start(int) and call notifyListener to report events;
 * listeners run on whichever thread calls notifyListener.
 */
package com.mividex.slotapi;

import com.mividex.util.LogUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 设备连接的超类，包括对Event维护的一系列操作
 */
abstract class EsBaseDeviceConnector implements EsConnector {
	private static final String TAG = EsBaseDeviceConnector.class.getSimpleName();
	protected List<EsEventListener> observerList = null;

	protected EsBaseDeviceConnector() {
		// Wrapped so that listeners can be added and removed from any thread during dispatch.
		observerList = Collections.synchronizedList(new LinkedList<EsEventListener>());
	}

	@Override
	public void start() {
		start(0);
	}

	@Override
	public void addListener(EsEventListener eventListener) {
		if (eventListener != null) {
			// Null is ignored; adding the same listener twice makes it receive every event twice.
			observerList.add(eventListener);
		}
	}

	@Override
	public void removeListener(EsEventListener eventListener) {
		if (eventListener != null) {
			observerList.remove(eventListener);
		}
	}

	@Override
	public void removeAllListeners() {
		observerList.clear();
	}

	protected void notifyListener(EsEvent event) {
		LogUtil.d(TAG, "Event :" + event);
		EsEventListener[] esEventListeners;
		// Works on an array snapshot, so a listener that adds or removes listeners during dispatch
		// does not affect the current round.
		if ((esEventListeners = observerList.toArray(new EsEventListener[0])) == null) {
			return;
		}

		for (EsEventListener listener : esEventListeners) {
			listener.onEvent(event);
		}
	}
}
