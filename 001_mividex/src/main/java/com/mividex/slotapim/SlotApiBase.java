/*
 * Wraps one native slot instance behind the ISlotApi calls. The constructor loads the native
 * library, creates the instance kept in mSlotId, and sets device and PIN type; finalize deletes
 * it. Each public operation is synchronized, passes a preallocated buffer plus a one-element
 * length array to EsSlotApiJni, copies out the filled bytes on a zero return, and stores the code
 * for getLastErr.
 */
package com.mividex.slotapim;

import android.content.Context;
import android.text.TextUtils;

import com.mividex.slotapi.EsSlotApiJni;
import com.mividex.util.LogUtil;
import com.mividex.util.NativeLibLoader;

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

    protected final static int INVALID_HANDLE = -1;
    /**
     * Handle of the native instance; it holds -1 only until the constructor stores the value from
     * newInstance.
     */
    protected long mSlotId = INVALID_HANDLE;

    protected Context mContext = null;

    //上一个错误码
    private int mLastErrCode = ErrorNo.ERROR_NO_ERROR;

    protected SlotApiBase(Context context) {
        // The native library must be loaded before the first EsSlotApiJni call below, or those
        // native methods are unbound.
        NativeLibLoader.loadLibrary(context, SLOT_LIB_NAME);
        mContext = context;
        mSlotId = EsSlotApiJni.newInstance();

        // getDeviceType runs before the subclass constructor body, so an override must not depend
        // on subclass fields; AudioKey's returns a constant.
        setDeviceType(getDeviceType());

        /**
         * 设置PIN类型
         */
        EsSlotApiJni.setPinType(mSlotId, 1, 0, 2);
    }

    protected abstract int getDeviceType();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // This is the only place the native instance is deleted, when the object is
        // garbage-collected.
        EsSlotApiJni.deleteInstance(mSlotId);
    }

    /**
     * 设置设备类型
     * @param deviceType 设备类型，仅用于日志
     */
    private void setDeviceType(int deviceType) {
        // The native side is given 1 whatever the argument; deviceType reaches only the log line.
        EsSlotApiJni.setDeviceType(mSlotId, 1);
        LogUtil.i(TAG, "setDeviceType: " + deviceType);
    }

    /**
     * 清除本地缓存
     */
    protected void clearCache() {
        // 清除本地一些可能存在的缓存
        EsSlotApiJni.clearCache(mSlotId);
    }

    /************************************ ISlotApi *****************************************/

    @Override
    public synchronized String getMediaId() {
        String mediaId = null;

        byte[] idBuffer = new byte[65];
        int[] len = new int[1];
        // len is in-out: it passes the 65-byte capacity in and carries back the number of bytes
        // written.
        len[0] = idBuffer.length;

        int err = EsSlotApiJni.getMediaId(mSlotId, idBuffer, len);
        if (err == 0) {
            try {
                mediaId = new String(idBuffer, 0, len[0], "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, mediaId stays null while the stored error remains the native
                // 0.
                e.printStackTrace();
            }
        }

        LogUtil.i(TAG, String.format("getMediaID(0x%08x): %s", err,
                TextUtils.isEmpty(mediaId) ? "Error" : mediaId));

        // The code is stored on success too, so getLastErr returns 0 after a good read.
        setLastErr(err);

        return mediaId;
    }

    @Override
    public synchronized int[] getKeyPairList(int futureUse) {
        int[] keyPairList = null;

        byte[] buffer = new byte[16];
        int[] len = new int[1];
        len[0] = buffer.length;

        int err = EsSlotApiJni.getKeyPairList(mSlotId, futureUse, buffer, len);
        if (err == 0) {
            List<Integer> result = new ArrayList<>();
            for (int i = 0; i < len[0]; i++) {
                // Each nonzero byte marks a key pair, and its index becomes the ID; for example,
                // bytes {0,1,0,1} with len 4 give [1, 3].
                if (buffer[i] != 0) {
                    result.add(i);
                }
            }

            LogUtil.i(TAG, "getKeyPairList: " + result.size());
            if (result.size() == 0) {
                // A successful call that finds no pairs is reported as ERROR_SLOT_INFO_NOT_FOUND
                // and returns null.
                err = ErrorNo.ERROR_SLOT_INFO_NOT_FOUND;
            } else {
                keyPairList = new int[result.size()];
                for (int i = 0; i < keyPairList.length; i++) {
                    keyPairList[i] = result.get(i);
                }
            }
        }
        LogUtil.i(TAG, String.format("getKeyPairList(0x%08x)", err));

        setLastErr(err);

        return keyPairList;
    }

    @Override
    public synchronized byte[] readCert(int setId) {
        byte[] cert = null;

        byte[] tempCert = new byte[4096];
        int[] len = new int[1];
        len[0] = tempCert.length;

        int err = EsSlotApiJni.readCert(mSlotId, setId, tempCert, len);
        if (err == 0) {
            // Only len[0] bytes of the 4096-byte buffer are copied, so the result is exactly the
            // certificate's length.
            cert = new byte[len[0]];
            System.arraycopy(tempCert, 0, cert, 0, cert.length);
            LogUtil.i(TAG, "readCert: " + setId + " len: " + cert.length);
        }
        LogUtil.i(TAG, String.format("readCert(0x%08x)", err));

        setLastErr(err);
        return cert;
    }

    @Override
    public synchronized Certificate readCertificate(int setId) {
        Certificate certificate = null;
        // readCert stores its own code first, but the code stored at the end of this method
        // replaces it, so a read failure surfaces as ERROR_SLOT_INFO_INVALID. The nested
        // synchronized call works because the monitor is reentrant.
        byte[] certBuffer = readCert(setId);

        int err = 0;
        if (certBuffer == null) {
            err = ErrorNo.ERROR_SLOT_INFO_INVALID;
        } else {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certificate = cf.generateCertificate(new ByteArrayInputStream(certBuffer));
            } catch (CertificateException e) {
                e.printStackTrace();
                err = ErrorNo.ERROR_SLOT_INFO_INVALID;
            }
        }
        LogUtil.i(TAG, String.format("readCertificate(0x%08x)", err));

        setLastErr(err);
        return certificate;
    }

    @Override
    public synchronized boolean verifyPin(String pin) {
        // After a wrong PIN, the stored code can be passed to ErrorNo.isPinError to get the
        // remaining tries.
        int err = EsSlotApiJni.verifyPin(mSlotId, pin);
        setLastErr(err);
        if (err == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean changePin(String oldPin, String newPin) {
        int err = EsSlotApiJni.changePin(mSlotId, oldPin, newPin);
        setLastErr(err);
        if (err == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized int[] getPinRetry() {
        int[] retryList = new int[2];
        byte[] buffer = new byte[2];

        int err = EsSlotApiJni.getPinRetry(mSlotId, buffer);
        if (err != 0) {
            setLastErr(err);
            return null;
        }

        // Java bytes are signed, so a byte above 127 would appear here as a negative count.
        retryList[0] = buffer[0];
        retryList[1] = buffer[1];
        LogUtil.i(TAG, "getPinRetry: " + retryList[0] + " " + retryList[1]);

        setLastErr(0);//getPinRetry无错误
        return retryList;
    }

    @Override
    public synchronized byte[] signHashValue(int setId, int hashAlg, byte[] data) {
        byte[] sig = null;
        byte[] tempSig = new byte[4096];

        int[] len = new int[1];
        len[0] = tempSig.length;

        // data must not be null, since data.length is read before the native call.
        int err = EsSlotApiJni.sign1GData(mSlotId, setId, hashAlg, data, data.length, tempSig, len);
        if (err == 0){
            sig = new byte[len[0]];
            System.arraycopy(tempSig, 0, sig, 0, len[0]);
        }
        LogUtil.i(TAG, String.format("signHashValue(0x%08x)", err));

        setLastErr(err);
        return sig;
    }

    @Override
    public synchronized byte[] signMsg(int setId, int hashAlg, String msg, String charSet) {
        byte[] sig = null;

        byte[] data;
        String charSetName = getCharsetName(charSet);
        try {
            data = msg.getBytes(charSetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // getCharsetName yields only UTF-8 or GBK, so this branch is reached only if the
            // platform lacks that encoding.
            int err = ErrorNo.ERROR_SLOT_INVALID_PARAM;

            LogUtil.i(TAG, String.format("signMsg(0x%08x)", err));

            setLastErr(err);
            return sig;
        }

        // The native instance is given the same charset used to encode data before sign2GData
        // runs; the return code of this call is not recorded.
        EsSlotApiJni.setCharset(mSlotId, charSetName);

        byte[] tempSig = new byte[4096];
        int[] len = new int[1];
        len[0] = tempSig.length;

        int err = EsSlotApiJni.sign2GData(mSlotId, setId, hashAlg, data, data.length, tempSig, len);
        if (err == 0) {
            sig = new byte[len[0]];
            System.arraycopy(tempSig, 0, sig, 0, len[0]);
        }
        LogUtil.i(TAG, String.format("signMsg(0x%08x)", err));

        setLastErr(err);
        return sig;
    }

    /**
     * 设置字符集。
     * @param charSet 字符集名称
     */
    public synchronized void setCharset(String charSet) {
        int err = EsSlotApiJni.setCharset(mSlotId, charSet);
        setLastErr(err);
    }

    @Override
    public int getLastErr() {
        // Not synchronized; returns the code stored by the most recent call on this instance, and
        // with the shared AudioKey another thread's call can replace it before this read.
        return mLastErrCode;
    }

    protected synchronized void setLastErr(int errCode) {
        mLastErrCode = errCode;
    }

    // 只支持UTF-8和GBK，其他一律使用UTF-8
    private String getCharsetName(String charset) {
        String charsetName = "UTF-8";
        if (!TextUtils.isEmpty(charset)) {
            // Example: "utf-8" becomes "UTF-8" and is kept, "gb2312" falls back to "UTF-8", and
            // null or empty input also yields "UTF-8".
            charset = charset.toUpperCase(Locale.CHINESE);
            if ("UTF-8".equals(charset) || "GBK".equals(charset)) {
                charsetName = charset;
            }
        }
        return charsetName;
    }
}
