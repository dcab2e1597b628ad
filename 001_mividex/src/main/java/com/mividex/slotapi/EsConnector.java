package com.mividex.slotapi;

import java.util.List;

interface EsConnector {
    void start();

    /**
     * The meaning depends on the connector: bluetooth passes it to makeDiscoverable, and audio
     * ignores it.
     */
    void start(int paramInt);

    void stop();

    void addListener(EsEventListener paramEsEventListener);

    void removeAllListeners();

    void removeListener(EsEventListener paramEsEventListener);

    List getDeviceList();

    EsDevice getDevice(int paramInt);

    EsDevice createDevice();
}
