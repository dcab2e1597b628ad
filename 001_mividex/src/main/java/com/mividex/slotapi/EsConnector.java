/*
 * Per-transport manager contract: start or stop discovery, register event listeners, and look up
 * or create the transport's devices.
 */
package com.mividex.slotapi;

import java.util.List;

interface EsConnector {
    void start();

    void start(int profile);

    void stop();

    void addListener(EsEventListener listener);

    void removeAllListeners();

    void removeListener(EsEventListener listener);

    List getDeviceList();

    EsDevice getDevice(int deviceId);

    EsDevice createDevice();
}
