/*
 * Declares the operations a slot offers to callers (identity, key-pair discovery, certificate
 * reading, PIN handling, signing, asymmetric encryption and device controls) together with the int
 * constants that select key roles, key algorithms, hash algorithms and PIN roles. EsSlotApiImpl
 * implements it by forwarding each call to native code and turning failing statuses into
 * EsException.
 */
package com.mividex.slotapi;

/**
 * 型盾SlotApi基本接口，定义了基本操作.
 */
interface EsSlotApi {

	/*
	 * 密钥对的角色
	 */
	static final int KEY_SPEC_KEYEXCHANGE = 0x00000001;
	static final int KEY_SPEC_SIGNATURE   = 0x00000002;
	static final int KEY_SPEC_TMP         = 0x00000004;

	/*
	 * 密钥对的加密算法, KEY_SPEC_KEYEXCHANGE, KEY_SPEC_SIGNATURE, KEY_SPEC_TMP均使用以下其中一种整形表示
	 */
	static final int KEY_PAIR_RSA1024 = 0x00000000;
	static final int KEY_PAIR_RSA2048 = 0x00000001;
	static final int KEY_PAIR_SM2     = 0x00000002;

	/*
	 * HASH使用的算法
	 */
	static final int HASH_ALG_MD5  = 0x80000001;
	static final int HASH_ALG_SHA1 = 0x80000002;
	static final int HASH_ALG_SHA256 = 0x80000003;
	static final int HASH_ALG_SHA384 = 0x80000004;
	static final int HASH_ALG_SHA512 = 0x80000005;
	static final int HASH_ALG_SM3    = 0x80000006;
	static final int HASH_ALG_MD5SHA1= 0x80000007;

	/*
	 * PIN Type
	 */
	static final int PIN_TYPE_USER  = 0x00000001;
	static final int PIN_TYPE_ADMIN = 0x00000002;

	/*
	 * Apis
	 */

	String getMediaId() throws EsException;

	/**
	 * @param keySpec
	 *     KEY_SPEC_KEYEXCHANGE = 0x00000001;
	 *     KEY_SPEC_SIGNATURE  = 0x00000002;
	 *     KEY_SPEC_TMP        = 0x00000004;
	 *
	 */
	int[] getKeyPairList(int keySpec) throws EsException;

	byte[] readCert(int keyPair) throws EsException;

	/**
	 * In EsSlotApiImpl a wrong or locked PIN gives false rather than an exception; other failures
	 * throw.
	 */
	boolean verifyPin(int user, String pin) throws EsException;

	/* 
	 * @param user  Pin的角色
	 * @param oldPin 老的Pin
	 * @param newPin 新的Pin
	 * @return boolean 成功返回true 失败返回false
	 */
	boolean changePin(int user, String oldPin, String newPin) throws EsException;

	int[] getPinInfo(int pinType) throws EsException;

	byte[] signMessage(int keySpec, int alg, String message, String charset) throws EsException;

	byte[] signHashValue(int keySpec, int alg, byte[] hash) throws EsException;

	byte[] asymEncrypt(int keyPair, byte[] data) throws EsException;

	byte[] asymDecrypt(int keyPair, byte[] data) throws EsException;

	void initKey() throws EsException;

	int getBatteryStatus() throws EsException;

	boolean isPinNeedModify() throws EsException;
	
	void reverseScreen() throws EsException;

	/**
	 * Declared without throws, so implementations report failures as false.
	 */
	boolean isValidPin(String pin);

	boolean isStrongPin(String pin);
}
