/*
 * Callback for device events; audio events arrive on the audio connector's worker thread.
 */
package com.mividex.slotapi;

public interface EsEventListener {
	void onEvent(EsEvent event);
}
