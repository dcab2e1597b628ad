/*
 * Implements EsSlotApi over one native slot handle that is obtained from EsSlotApiJni.newInstance
 * and released in finalize. Most data calls follow one pattern: allocate a Java output buffer,
 * pass its capacity in a one-element int array that native code overwrites with the bytes written,
 * throw EsException with the returned status when it is nonzero, and copy out only the written
 * prefix. The buffer-based calls are synchronized on the instance, so two of them never run at
 * once on one handle; setDeviceType, setPinType, setApduSendMode and the single-status calls are
 * not.
 */
package com.mividex.slotapi;

import android.text.TextUtils;

import com.mividex.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class encapsulates basic operations for a Slot.
 *
 * <p>
 * It define a set of operation for interaction with the device. This class
 * provide basic method call for each operation defined in the interface.
 *
 * @see EsSlotApi
 */

class EsSlotApiImpl implements EsSlotApi {

	private static final String TAG      = EsSlotApiImpl.class.getSimpleName();
	private static final int    INVALID_HANDLE = -1;
	/**
	 * Native handle passed to every EsSlotApiJni call; starts at INVALID_HANDLE and is replaced by
	 * the constructor.
	 */
	protected            long   mSlotId       = INVALID_HANDLE;

	public EsSlotApiImpl() {
		mSlotId = EsSlotApiJni.newInstance();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// The handle is released only when the object is garbage-collected, so it must not be used
		// after this runs.
		EsSlotApiJni.deleteInstance(mSlotId);
		LogUtil.d(TAG, "finalize: " + mSlotId);
	}

	public void setDeviceType(int type) {
		EsSlotApiJni.setDeviceType(mSlotId, type);
		LogUtil.i(TAG, "setDeviceType: " + type);
	}

	/**
	 * 清除缓存
	 */
	public synchronized void clearCache() {
		LogUtil.i(TAG, "clearCache");
		EsSlotApiJni.clearCache(mSlotId);
	}

	@Override
	public synchronized String getMediaId() throws EsException {
		String mediaId = null;
		// 65-byte buffer; len[0] goes in as the capacity and comes back as the number of ID bytes
		// written.
		byte[] buffer = new byte[65];
		int[] len = new int[1];

		len[0] = buffer.length;
		int ret = EsSlotApiJni.getMediaId(mSlotId, buffer, len);
		if (ret != 0) {

			LogUtil.e(TAG, String.format("getMediaID(0x%08x)", ret));
			throw new EsException(ret);
		}
		try {
			// US-ASCII is a standard Java charset, so the catch is not expected to run; if it did,
			// null would be returned.
			mediaId = new String(buffer, 0, len[0], "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LogUtil.i(TAG, String.format("getMediaID(0x%08x): %s", ret, (TextUtils.isEmpty(mediaId) ? "Error" : mediaId)));

		return mediaId;
	}

	@Override
	public synchronized int[] getKeyPairList(int keySpec) throws EsException {

		byte[] keyPairList = new byte[16];

		int[] len = new int[1];
		len[0] = keyPairList.length;

		int ret = EsSlotApiJni.getKeyPairList(mSlotId, keySpec, keyPairList, len);
		if (ret != 0) {
			LogUtil.e(TAG, String.format("getKeyPairList(0x%08x)", ret));
			throw new EsException(ret);
		}

		List<Integer> ids = new ArrayList<Integer>();
		// Each nonzero byte marks an occupied index; e.g. a reported length of 4 with bytes {0, 1,
		// 0, 1} yields {1, 3}. len[0] must not exceed 16, or the index read throws.
		for (int i = 0; i < len[0]; i++) {
			if (keyPairList[i] != 0) {
				ids.add(i);
			}
		}

		int size = ids.size();
		int[] res = new int[size];
		for (int i = 0; i < res.length; i++) {
			res[i] = ids.get(i);
		}

		LogUtil.i(TAG, String.format("getKeyPairList(0x%08x): size=%d", ret, res.length));

		return res;
	}

	@Override
	public synchronized byte[] readCert(int keyPair) throws EsException {

		byte[] buf = new byte[4096];
		int[] len = new int[1];

		len[0] = buf.length;
		int ret = EsSlotApiJni.readCert(mSlotId, keyPair, buf, len);
		if (ret != 0) {

			LogUtil.e(TAG, String.format("readCert(0x%08x)", ret));
			throw new EsException(ret);
		}

		// Trims the 4096-byte buffer to the certificate length reported by native code.
		byte[] der = new byte[len[0]];
		System.arraycopy(buf, 0, der, 0, der.length);

		LogUtil.i(TAG, "readCert: " + keyPair +" len: " + der.length);

		return der;
	}

	@Override
	public synchronized boolean verifyPin(int pinType, String pin) throws EsException {
		if (TextUtils.isEmpty(pin)) {
			throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
		}

		// Only the handle and the PIN reach native code; pinType is not forwarded.
		int ret = EsSlotApiJni.verifyPin(mSlotId, pin);
		LogUtil.i(TAG, String.format("verifyPin(0x%08x)", ret));

		if (ret != 0) {
			// A wrong PIN with retries left, or a locked PIN, gives isPinError >= 0 and the method
			// returns false; e.g. ERROR_COS_PASSWORD_RETRY_3 returns false, while
			// ERROR_SLOT_TIMEOUT throws.
			if (EsException.isPinError(ret) < 0) {
				throw new EsException(ret);
			}
		}

		return ret == 0 ? true : false;
	}

	@Override
	public synchronized boolean changePin(int pinType, String oldPin, String newPin) throws EsException {
		if (TextUtils.isEmpty(oldPin) || TextUtils.isEmpty(newPin)) {
			throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
		}

		int ret = EsSlotApiJni.changePin(mSlotId, oldPin, newPin);
		LogUtil.i(TAG, String.format("changePin(0x%08x)", ret));
		// Same split as verifyPin: PIN rejection or lock returns false, any other nonzero status
		// throws.
		if (ret != 0 && EsException.isPinError(ret) < 0) {
			throw new EsException(ret);
		}

		return ret == 0 ? true : false;
	}

	@Override
	public synchronized int[] getPinInfo(int pinType) throws EsException {
		byte[] res = new byte[3];

		int ret = EsSlotApiJni.getPinRetry(mSlotId, res);
		if (ret != 0) {
			LogUtil.e(TAG, String.format("getPinInfo(0x%08x)", ret));
			throw new EsException(ret);
		}

		int[] out = new int[2];
		// Only the first two of the three bytes are returned, and as signed Java bytes each lies
		// in -128..127.
		out[0] = res[0];
		out[1] = res[1];

		LogUtil.i(TAG, "getPinRetry: " + out[0] +" " + out[1]);

		return out;
	}

	@Override
	public synchronized byte[] signHashValue(int keySpec, int alg, byte[] hash) throws EsException {
		if (hash == null) {
			throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
		}

		byte[] signatureData = new byte[4096];
		int[] signatureLen = {signatureData.length};

		// Hashes go to sign1GData with a fixed 4096-byte output buffer, while signMessage sends
		// raw message bytes to sign2GData.
		int ret = EsSlotApiJni.sign1GData(mSlotId, keySpec, alg, hash, hash.length, signatureData, signatureLen);
		if (ret != 0) {
			throw new EsException(ret);
		}

		byte[] signature = new byte[signatureLen[0]];
		System.arraycopy(signatureData, 0, signature, 0, signature.length);

		LogUtil.i(TAG, String.format("signHashValue(0x%08x)", ret));

		return signature;
	}

	@Override
	public synchronized byte[] signMessage(int keySpec, int alg, String message, String charset) throws EsException {
		if (TextUtils.isEmpty(message)) {
			throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
		}

		// Anything other than UTF-8 or GBK, compared case-insensitively, becomes UTF-8 before
		// encoding.
		charset = getCharsetName(charset);
		byte[] signature = null;
		int ret = -1;
		try {
			byte[] buf = message.getBytes(charset);

			 // 按Base64长度计算输出缓冲区大小
			 final int TMP_LEN = 2048 + 256 + 256;
			 // Example: a 100-byte message gives ((100 + 2560) / 3 + 1) * 4 = 3548 bytes.
			 byte[] signatureData = new byte[((buf.length + TMP_LEN) / 3 + 1) * 4];
			 int[] signatureLen = {signatureData.length};

			ret = EsSlotApiJni.sign2GData(mSlotId, keySpec, alg, buf, buf.length, signatureData, signatureLen);
			if (ret == 0) {
				signature = new byte[signatureLen[0]];
				System.arraycopy(signatureData, 0, signature, 0, signature.length);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An encoding failure is reported as ERROR_SLOT_INVALID_PARAM through the same throw
			// below as native failures, so a null signature is never returned.
			ret = EsException.ERROR_SLOT_INVALID_PARAM;
		}

		LogUtil.i(TAG, String.format("signMessage(0x%08x)", ret));

		if (ret != 0) {
			throw new EsException(ret);
		}

		return signature;
	}

	public synchronized void setCharset(String charset) throws EsException {
		if (TextUtils.isEmpty(charset)) {
			throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
		}

		// Stores the charset in native slot state rather than in this object.
		int ret = EsSlotApiJni.setCharset(mSlotId, charset);
		if (ret != 0) {
			LogUtil.i(TAG, String.format("signMessage(0x%08x)", ret));
			throw new EsException(ret);
		}
	}

	@Override
	public synchronized byte[] asymEncrypt(int keyPair, byte[] data) throws EsException {
		if (data == null) {
			throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
		}

		// Room for the input and one 256-byte block (RSA-2048).
		byte[] encryptedData = new byte[data.length + 256];
		int[] encryptedLen = {encryptedData.length};

		int ret = EsSlotApiJni.asymEncrypt(mSlotId, keyPair, data, data.length, encryptedData, encryptedLen);
		if (ret != 0) {
			LogUtil.i(TAG, String.format("asymEncrypt(0x%08x)", ret));
			throw new EsException(ret);
		}

		byte[] encryption = new byte[encryptedLen[0]];
		System.arraycopy(encryptedData, 0, encryption, 0, encryption.length);

		return encryption;
	}

	@Override
	public synchronized byte[] asymDecrypt(int keyPair, byte[] data) throws EsException {
		if (data == null) {
			throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
		}

		// The output buffer is the input length plus 128 bytes; native code reports the bytes
		// actually written in decryptedLen[0].
		byte[] decryptedData = new byte[data.length + 128];
		int[] decryptedLen = {decryptedData.length};

		int ret = EsSlotApiJni.asymDecrypt(mSlotId, keyPair, data, data.length, decryptedData, decryptedLen);
		if (ret != 0) {
			LogUtil.i(TAG, String.format("asymEncrypt(0x%08x)", ret));
			throw new EsException(ret);
		}

		byte[] decryption = new byte[decryptedLen[0]];
		System.arraycopy(decryptedData, 0, decryption, 0, decryption.length);

		return decryption;
	}

	protected void setPinType(int type, int len, int minRetries) {
		LogUtil.d(TAG, String.format("PinType: %d %d %d", type, len, minRetries));
		// Configures PIN type, length and minimum retries in native slot state for this handle.
		EsSlotApiJni.setPinType(mSlotId, type, len, minRetries);
	}

	protected void setApduSendMode(int mode) {
		LogUtil.d(TAG, String.format("apduMode: %d", mode));
		EsSlotApiJni.setApduSendMode(mSlotId, mode);
	}

	private String getCharsetName(String charset) {
		String name = "UTF-8";
		if (!TextUtils.isEmpty(charset)) {
			// Upper-casing makes the match case-insensitive: "gbk" becomes GBK, while "gb2312"
			// falls back to UTF-8, as does an empty or null value.
			charset = charset.toUpperCase(Locale.CHINESE);
			if ("UTF-8".equals(charset) || "GBK".equals(charset)) {
				name = charset;
			}
		}

		return name;
	}

	@Override
	public void initKey() throws EsException {
		// Not synchronized, unlike the buffer-based calls; any nonzero status throws.
		int ret = EsSlotApiJni.initKey(mSlotId);
		if (ret != 0) {
			throw new EsException(ret);
		}
	}

	@Override
	public int getBatteryStatus() throws EsException {
		int ret = EsSlotApiJni.getBatteryStatus(mSlotId);
		// Only 0 and 1 are returned; e.g. a native result of 2 throws EsException with code 2.
		if (ret < 0 || ret >= 2) {
			throw new EsException(ret);
		}

		return ret;
	}

	@Override
	public boolean isPinNeedModify() throws EsException {
		// 1 means true and 0 means false; any other value is thrown as the error code.
		int ret = EsSlotApiJni.isPinNeedModify(mSlotId);
		if (ret == 1) {
			return true;
		} else if (ret == 0) {
			return false;
		} else {
			throw new EsException(ret);
		}
	}

	@Override
	public void reverseScreen() throws EsException {
		int ret = EsSlotApiJni.reverseScreen(mSlotId);
		if (ret != 0) {
			throw new EsException(ret);
		}
	}

	@Override
	public boolean isValidPin(String pin) {
		// Only a native result of exactly 1 counts as valid; error statuses also return false
		// rather than throwing.
		if (1 == EsSlotApiJni.isValidPin(mSlotId, pin)){
			return true;		
		}

		return false;
	}
	
	@Override
	public boolean isStrongPin(String pin) {
		if (1 == EsSlotApiJni.isStrongPin(mSlotId, pin)){
			return true;		
		}

		return false;
	}
}
