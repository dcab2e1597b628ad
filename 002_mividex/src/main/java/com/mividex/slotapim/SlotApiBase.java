/*
 * Wraps a native slot instance behind ISlotApi; the instance is created in the constructor and
 * freed in finalize. Each operation calls EsSlotApiJni with mSlotId, passing a preallocated buffer
 * and a one-element int array that carries the buffer capacity in and the written length out. On
 * return code 0 the filled part is copied into a result of exact size; otherwise null or false is
 * returned. Each of these operations stores its code through setLastErr so callers can read it
 * with getLastErr, and subclasses supply only getDeviceType.
 */
package com.mividex.slotapim;

import android.content.Context;
import android.text.TextUtils;

import com.mividex.b.b;
import com.mividex.b.c;
import com.mividex.slotapi.EsSlotApiJni;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract class SlotApiBase implements ISlotApi {

	private static final String TAG = ISlotApi.class.getSimpleName();

	private static final String SLOT_LIB_NAME = "slotapi";
	protected static final int INVALID_HANDLE = -1;

	/**
	 * Stays INVALID_HANDLE until newInstance returns in the constructor; every native call below
	 * passes it.
	 */
	protected long mSlotId = INVALID_HANDLE;
	protected Context mContext = null;

	/**
	 * Holds the code of the latest operation, with 0 meaning success; a later step overwrites it,
	 * as in readCertificate, whose final code replaces the one readCert stored.
	 */
	private int mLastErrCode = 0;

	protected SlotApiBase(Context ctx) {

		b.a(ctx, SLOT_LIB_NAME);

		mContext = ctx;
		mSlotId = EsSlotApiJni.newInstance();
		// getDeviceType is abstract and called from this constructor, so a subclass version runs
		// before that subclass's own fields are initialised and should return a constant.
		setDeviceType(getDeviceType());
		EsSlotApiJni.setPinType(mSlotId, 1, 0, 2);
	}

	@Override
	protected void finalize() throws Throwable {

		super.finalize();
		EsSlotApiJni.deleteInstance(mSlotId);
	}

	protected abstract int getDeviceType();

	private void setDeviceType(int type) {

		// the native layer is always given device type 1, whatever is passed in
		type = 1;
		EsSlotApiJni.setDeviceType(mSlotId, type);
		c.b();
	}

	protected void clearCache() {

		EsSlotApiJni.clearCache(mSlotId);
	}

	@Override
	public synchronized String getMediaId() {

		int ret;
		// The 65-byte capacity goes in through mediaLen[0] and comes back as the written length;
		// if 20 bytes are written, the ID is those 20 bytes read as US-ASCII.
		byte[] mediaId = new byte[65];
		int[] mediaLen = new int[1];
		mediaLen[0] = mediaId.length;

		String strMediaId = null;

		ret = EsSlotApiJni.getMediaId(mSlotId, mediaId, mediaLen);
		if (ret == 0) {
			try {
				strMediaId = new String(mediaId, 0, mediaLen[0], "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String.format("getMediaID(0x%08x): %s", ret, TextUtils
				.isEmpty(strMediaId) ? "Error" : strMediaId);
		c.b();
		setLastErr(ret);

		return strMediaId;
	}

	@Override
	public synchronized int[] getKeyPairList(int keyCategory) {

		int ret;
		int[] keyPairList = null;
		// Serves as a 16-entry flag table indexed by key ID, and each nonzero byte at index i
		// lists key i; flags {0,1,0,1,0...} give [1, 3].
		byte[] keyPairInfo = new byte[16];
		int[] keyPairInfolenInOut = new int[1];
		keyPairInfolenInOut[0] = keyPairInfo.length;

		ret = EsSlotApiJni.getKeyPairList(mSlotId, keyCategory, keyPairInfo,
				keyPairInfolenInOut);

		if (ret == 0) {
			List<Integer> keyList = new ArrayList<Integer>();
			for (int i = 0; i < keyPairInfolenInOut[0]; i++) {
				if (keyPairInfo[i] != 0) {
					keyList.add(i);
				}
			}

			new StringBuilder("getKeyPairList: ").append(keyList.size());
			c.b();

			// Even when the native call succeeded, having no flag set yields null and
			// ERROR_SLOT_INFO_NOT_FOUND.
			if (keyList.size() == 0) {
				ret = ErrorNo.ERROR_SLOT_INFO_NOT_FOUND;
			} else {
				keyPairList = new int[keyList.size()];
				for (int i = 0; i < keyPairList.length; i++) {
					keyPairList[i] = keyList.get(i);
				}
			}
		}

		String.format("getKeyPairList(0x%08x)", ret);
		c.b();
		setLastErr(ret);
		return keyPairList;
	}

	@Override
	public synchronized byte[] readCert(int keyId) {

		int ret;
		byte[] certData = null;
		byte[] tmpCertData = new byte[4096];
		int[] lenInOut = new int[1];
		lenInOut[0] = tmpCertData.length;

		ret = EsSlotApiJni.readCert(mSlotId, keyId, tmpCertData, lenInOut);
		if (ret == 0) {
			// Trims the 4096-byte scratch buffer to the reported length, so a reported 1200 gives
			// a 1200-byte array.
			certData = new byte[lenInOut[0]];
			System.arraycopy(tmpCertData, 0, certData, 0, certData.length);

			new StringBuilder("readCert: ").append(keyId).append(" len: ")
					.append(certData.length);
			c.b();
		}

		String.format("readCert(0x%08x)", ret);
		c.b();
		setLastErr(ret);
		return certData;
	}

	@Override
	public synchronized Certificate readCertificate(int keyId) {

		int ret;
		Certificate cert = null;

		// This nested call to a synchronized method works because Java monitors are reentrant.
		byte[] tmpCert = readCert(keyId);
		if (tmpCert == null) {
			// A null from readCert becomes ERROR_SLOT_INFO_INVALID, whatever the native code was.
			ret = ErrorNo.ERROR_SLOT_INFO_INVALID;
		} else {
			try {
				CertificateFactory cf = CertificateFactory
						.getInstance("X.509");
				ByteArrayInputStream input = new ByteArrayInputStream(tmpCert);

				cert = cf.generateCertificate(input);
				ret = 0;
			} catch (CertificateException e) {
				e.printStackTrace();
				ret = ErrorNo.ERROR_SLOT_INFO_INVALID;
			}
		}

		String.format("readCertificate(0x%08x)", ret);
		c.b();
		setLastErr(ret);
		return cert;
	}

	@Override
	public synchronized boolean verifyPin(String pin) {

		int ret;

		ret = EsSlotApiJni.verifyPin(mSlotId, pin);

		setLastErr(ret);

		return ret == 0;
	}

	@Override
	public synchronized boolean changePin(String oldPin, String newPin) {

		int ret;

		ret = EsSlotApiJni.changePin(mSlotId, oldPin, newPin);

		setLastErr(ret);

		return ret == 0;
	}

	@Override
	public synchronized int[] getPinRetry() {

		int[] result = null;

		byte[] tmp = new byte[2];
		int ret = EsSlotApiJni.getPinRetry(mSlotId, tmp);
		if (ret == 0) {
			result = new int[2];
			// Bytes are sign-extended, so a counter above 127 would read as negative.
			result[0] = tmp[0];
			result[1] = tmp[1];

			new StringBuilder("getPinRetry: ").append(result[0]).append(" ")
					.append(result[1]);
			c.b();
			ret = 0;
		}

		setLastErr(ret);
		return result;
	}

	@Override
	public synchronized byte[] signHashValue(int keyId, int hashAlg,
			byte[] hashValue) {

		int ret;
		byte[] signValue = null;
		byte[] tmpSignValue = new byte[4096];
		int[] lenInOut = new int[] { tmpSignValue.length };

		// hashValue must not be null, since its full length is passed.
		ret = EsSlotApiJni.sign1GData(mSlotId, keyId, hashAlg, hashValue,
				hashValue.length, tmpSignValue, lenInOut);
		if (ret == 0) {
			signValue = new byte[lenInOut[0]];
			System.arraycopy(tmpSignValue, 0, signValue, 0, lenInOut[0]);
		}

		String.format("signHashValue(0x%08x)", ret);
		c.b();
		setLastErr(ret);
		return signValue;
	}

	@Override
	public synchronized byte[] signMsg(int keyId, int hashAlg, String originMsg,
			String charset) {

		int ret;
		byte[] signValue = null;

		charset = getCharsetName(charset);

		byte[] msg = null;
		try {
			// On an encoding failure the method returns null with ERROR_SLOT_INVALID_PARAM before
			// any native signing.
			msg = originMsg.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ret = ErrorNo.ERROR_SLOT_INVALID_PARAM;

			String.format("signMsg(0x%08x)", ret);
			c.b();
			setLastErr(ret);
			return signValue;
		}
		// The native side receives the same charset name used to encode msg; its return code is
		// not stored, so the last error reflects only the signing.
		EsSlotApiJni.setCharset(mSlotId, charset);

		byte[] tmpSignValue = new byte[4096];
		int[] lenInOut = new int[] { tmpSignValue.length };
		ret = EsSlotApiJni.sign2GData(mSlotId, keyId, hashAlg, msg, msg.length,
				tmpSignValue, lenInOut);
		if (ret == 0) {
			signValue = new byte[lenInOut[0]];
			System.arraycopy(tmpSignValue, 0, signValue, 0, lenInOut[0]);
		}

		String.format("signMsg(0x%08x)", ret);
		c.b();
		setLastErr(ret);
		return signValue;
	}

	/**
	 * signMsg sets the charset again on every call, so a value set here lasts only until the next
	 * signMsg.
	 */
	public synchronized void setCharset(String charset) {

		int ret = EsSlotApiJni.setCharset(mSlotId, charset);
		setLastErr(ret);
	}

	@Override
	public int getLastErr() {

		return mLastErrCode;
	}

	protected synchronized void setLastErr(int errCode) {

		mLastErrCode = errCode;
	}

	/**
	 * Accepts only UTF-8 and GBK, in any case; null, empty or any other name gives UTF-8, so "gbk"
	 * gives "GBK" and "latin1" gives "UTF-8".
	 */
	private String getCharsetName(String charset) {

		String strCharsetName = "UTF-8";

		if (!TextUtils.isEmpty(charset)) {
			charset = charset.toUpperCase(Locale.CHINESE);
			if ("UTF-8".equals(charset) || "GBK".equals(charset)) {
				strCharsetName = charset;
			}
		}

		return strCharsetName;
	}
}
