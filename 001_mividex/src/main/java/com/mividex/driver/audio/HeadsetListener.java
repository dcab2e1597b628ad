package com.mividex.driver.audio;

/**
 * Copies the plug state into AudioDriver.sHeadsetConnected. The name and microphone flag are
 * ignored.
 */
final class HeadsetListener implements HeadsetPlug.HeadsetChangeListener {

    final AudioDriver audioDriver;

    HeadsetListener(AudioDriver audioDriver) {
        this.audioDriver = audioDriver;
    }

    @Override
    public final void onHeadsetChange(String name, boolean connected, boolean hasMicrophone) {
        AudioDriver.sHeadsetConnected = connected;
    }
}
