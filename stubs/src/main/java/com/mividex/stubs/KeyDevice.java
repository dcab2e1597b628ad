/*
 * Stand-in for the hardware key (a device): media id, client id, PIN with tries and lock, the
 * "PIN must be changed" flag, battery, screen orientation and up to 16 key pairs with
 * certificates made at run time. The transports (audio jack, Bluetooth peer, USB peer) hand it
 * command APDUs through transmit, and call powerOn when a new connection starts.
 *
 * Command set: CLA 80, then INS P1 P2, then Lc and data when there is data (Lc one byte up to
 * 255, else 00 and two bytes). Every response ends with SW1 SW2: 9000 success, 63Cx wrong PIN
 * with x tries left, 6983 PIN locked, 6982 PIN not verified on this connection, 6A82 key pair or
 * certificate not found, 6A80 wrong data, 6D00 unknown instruction, 6E00 wrong class.
 *   INS 01 get media id                          -> media id, ASCII
 *   INS 02 get PIN info                          -> tries left, maximum tries
 *   INS 03 list key pairs, P1 key spec mask      -> 16 bytes, nonzero where pair i has a usage
 *                                                   in the mask (1 exchange, 2 signature)
 *   INS 04 read certificate, P1 pair index       -> DER
 *   INS 20 verify PIN, data PIN (ASCII)          -> nothing
 *   INS 24 change PIN, data len old, old,
 *          len new, new (ASCII)                  -> nothing
 *   INS 2A sign hash, P1 pair, P2 hash algorithm (low byte of HASH_ALG_*), data hash
 *                                                -> signature (PIN needed)
 *   INS 2B sign message, P1 pair, P2 hash algorithm, data message
 *                                                -> signature in Base64 (PIN needed)
 *   INS 30 encrypt, P1 pair, data                -> cipher text
 *   INS 32 decrypt, P1 pair, data                -> plain text (PIN needed)
 *   INS 40 initialise                            -> nothing
 *   INS 50 battery status                        -> one byte, 0 or 1
 *   INS 52 PIN must be changed                   -> one byte, 0 or 1
 *   INS 54 reverse the screen                    -> nothing
 */
package com.mividex.stubs;

public class KeyDevice {
	/** Key pair algorithms, as EsSlotApi's KEY_PAIR_* values. */
	public static final int RSA1024 = 0;
	public static final int RSA2048 = 1;
	public static final int SM2 = 2;
	/** Key pair usages, as EsSlotApi's KEY_SPEC_* bits. */
	public static final int EXCHANGE = 1;
	public static final int SIGNATURE = 2;

	/**
	 * A key with no key pairs, the PIN not yet changed (so it must be), battery status 1.
	 */
	public KeyDevice(String mediaId, int clientId, String pin, int maxTries) {
	}

	/**
	 * Makes a key pair and its certificate (subject and issuer DNs as given, valid from a day ago
	 * for a year) in the next free slot, and returns the slot's index.
	 */
	public synchronized int addKeyPair(int algorithm, int usage, String subjectDn, String issuerDn) {
		return -1;
	}

	public int getClientId() {
		return 0;
	}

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
