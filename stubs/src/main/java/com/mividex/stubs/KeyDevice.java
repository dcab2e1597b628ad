/*
 * Stand-in for the hardware key (a device). Its command set, state and transports are filled in
 * by the stand-in issue; the transports call transmit and powerOn only.
 */
package com.mividex.stubs;

public class KeyDevice {

	/**
	 * Starts a new connection: the PIN verified on an earlier one no longer counts.
	 */
	public synchronized void powerOn() {
	}

	/**
	 * Answers one command APDU with its response data followed by SW1 SW2.
	 */
	public synchronized byte[] transmit(byte[] command) {
		return new byte[] {0x6D, 0x00};
	}
}
