/*
 * Declares the static native entry points behind EsSlotApiImpl. Most take the slot handle returned
 * by newInstance and return an int that EsSlotApiImpl reads as a status. Output arrays are filled
 * in place, and the one-element int arrays carry the buffer capacity in and the written length
 * out.
 */
package com.mividex.slotapi;

public class EsSlotApiJni {

	public static native long newInstance();

	/**
	 * Releases the handle; EsSlotApiImpl calls it from finalize, and the handle must not be passed
	 * to any method afterwards.
	 */
	public static native void deleteInstance(long slotId);

	public static native int setDeviceType(long slotId, int type);

	public static native int getMediaId(long slotId, byte[] mediaId, int[] mediaIdLen);

	public static native int clearCache(long slotId);

	/**
	 * Unlike most calls here, this one and doHandShake take no slot handle.
	 */
	public static native int readInitInfo();

	public static native int doHandShake();

	/**
	 * EsSlotApiImpl passes a 3-byte buffer and reads the first two bytes.
	 */
	public static native int getPinRetry(long slotId, byte[] buf);

	public static native int getKeyPairList(long slotId, int keySpec, byte[] list, int[] listLen);

	public static native int readCert(long slotId, int keyPair, byte[] cert, int[] certLen);

	public static native int verifyPin(long slotId, String pin);

	public static native int changePin(long slotId, String oldPin, String newPin);


	public static native int sign1GData(long slotId, int keySpec, int alg, byte[] data, int dataLen, byte[] signature, int[] signatureLen);

	public static native int sign2GData(long slotId, int keySpec, int alg, byte[] data, int lens, byte[] signature, int[] signatureLen);

	public static native int setCharset(long slotId, String charset);

	public static native int setPinType(long slotId, int type, int len, int retries);

	public static native int setApduSendMode(long slotId, int mode);


	public static native int asymEncrypt(long slotId, int keyPair, byte[] in, int inLen, byte[] out, int[] outLen);

	public static native int asymDecrypt(long slotId, int keyPair, byte[] in, int inLen, byte[] out, int[] outLen);


	public static native int initKey(long slotId);

	public static native int getBatteryStatus(long slotId);

	public static native int isPinNeedModify(long slotId);

	public static native int reverseScreen(long slotId);

	public static native int tranformErrorCodeToBankCode(int errCode);

	public static native int isValidPin(long slotId, String pin);
	
	public static native int isStrongPin(long slotId, String pin);
}
