/*
 * Stand-in for the Bluetooth stack's service discovery (SDP): Robolectric's BluetoothAdapter
 * shadow, which also keeps the RFCOMM services the phone listens on, by UUID, so that a remote
 * device (the key, see KeyBluetoothPeer) can find a service's server socket and connect to it.
 */
package com.mividex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowRfcommBluetoothAdapter extends ShadowBluetoothAdapter {
	private final Map<UUID, BluetoothServerSocket> services = new HashMap<UUID, BluetoothServerSocket>();

	@Implementation
	protected synchronized BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name,
			UUID uuid) throws IOException {
		BluetoothServerSocket serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		services.put(uuid, serverSocket);
		notifyAll();
		return serverSocket;
	}

	/**
	 * Waits up to timeoutMillis for the phone to listen under uuid, and takes that server socket
	 * (the phone serves one client on it), or null.
	 */
	public synchronized BluetoothServerSocket takeService(UUID uuid, long timeoutMillis)
			throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!services.containsKey(uuid) && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return services.remove(uuid);
	}
}
