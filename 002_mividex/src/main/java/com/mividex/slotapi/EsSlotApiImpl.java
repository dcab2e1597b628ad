/*
 * Wraps a native slot-device API held behind the handle mObjPtr, which the constructor obtains
 * from EsSlotApiJni using the communicator type a subclass supplies, and passes to every native
 * call. Most operations lock the shared class-wide operationLock, call one EsSlotApiJni function,
 * and turn a nonzero return code into an EsException that is stored in mLastException and then
 * thrown. Native outputs go into fixed-size Java buffers paired with a one-element length array:
 * it holds the capacity going in, the native side overwrites it with the used length, and the
 * method copies only that prefix. Asynchronous two-stage signing runs on a worker thread. It sends
 * the message, then polls for the response in a loop, and posts listener callbacks to the main
 * thread through UI_THREAD_HANDLER.
 */
package com.mividex.slotapi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mividex.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

abstract class EsSlotApiImpl implements EsSlotApi {
    private static final String TAG = EsSlotApiImpl.class.getSimpleName();
    /**
     * Zero is the handle value mObjPtr holds until the constructor replaces it with the native
     * instance.
     */
    private static final int INVALID_HANDLE = 0;
    /**
     * Created once per class load on the main looper, so anything posted through it runs on the UI
     * thread no matter which worker thread posts it; the async signing path depends on this for
     * its listener callbacks.
     */
    protected static final Handler UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The lock is the Class object itself, so every instance and subclass shares one monitor. This
     * is the same monitor used by any static synchronized method of this class, and because it is
     * public, outside code can serialize against device operations too.
     */
    public static final Object operationLock = EsSlotApiImpl.class;
    
    /**
     * Returns the same shared object; the methods in this class lock the field directly, so
     * overriding this does not change their locking.
     */
    protected Object getOperationLock() {
        return operationLock;
    }
    
    /**
     * Starts as an instance with code 0 before anything fails; every failing operation overwrites
     * it with the failing code before throwing, and getLastException hands it back.
     */
    protected EsException mLastException = new EsException(0);

    /**
     * Native handle passed as the first argument to every EsSlotApiJni call; set once in the
     * constructor.
     */
    protected long mObjPtr = INVALID_HANDLE;
    
    public EsSlotApiImpl() {
        // Calls the abstract getCommunicatorType while the superclass is still being constructed,
        // before the subclass's own field initializers and constructor body run, so a subclass
        // must return its type without relying on its own instance fields.
        mObjPtr = EsSlotApiJni.newInstance(getCommunicatorType());
    }
    
    /**
     * Subclass hook that chooses which native communicator instance newInstance creates.
     */
    protected abstract int getCommunicatorType();
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs the native handle value when the object is garbage collected, after Object's
        // finalize.
        LogUtil.d(TAG, "finalize: " + mObjPtr);
    }
    
    /**
     * 清理缓存
     */
    public void clearCache() {
        // The native call runs under the shared lock; its return value is not examined, so this
        // method never throws for a native failure.
        synchronized (operationLock) {
            LogUtil.i(TAG, "clearCache");
            LogUtil.saveSd("清理缓存:成功");
            EsSlotApiJni.clearCache(mObjPtr);
        }
    }
    
    /**
     * 获取设备唯一识别码
     * 
     * @return 设备唯一标识符
     * @throws EsException
     */
    @Override
    public String getMediaId() throws EsException {
        synchronized (operationLock) {
            String mediaId = null;
            // 65-byte output buffer; size[0] starts at 65 and the native call replaces it with the
            // number of bytes written, for example 16, so only str[0..15] becomes the string.
            byte[] str = new byte[65];
            int[] size = new int[1];
            size[0] = str.length;
            int ret = EsSlotApiJni.getMediaId(mObjPtr, str, size);

            if (ret != 0) {
                LogUtil.e(TAG, String.format("getMediaID(0x%08x)", ret));
                LogUtil.saveSd("获取设备ID:失败");
                // The stored exception and the thrown one are separate instances that carry the
                // same code.
                mLastException = new EsException(ret);
                throw new EsException(ret);
            } else {
                LogUtil.saveSd("获取设备ID:成功");
                try {
                    // US-ASCII is a charset every Java platform must provide, so the catch is not
                    // expected to run; if it did, mediaId would stay null and be returned.
                    mediaId = new String(str, 0, size[0], "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The log prints "Error" in place of a null or empty id.
                LogUtil.i(TAG, String.format("getMediaID(0x%08x): %s", ret,
                        TextUtils.isEmpty(mediaId) ? "Error" : mediaId));
            }

            return mediaId;
        }
    }
    
    /**
     * 获取设备的密钥对列表
     * 
     * @return Array of key index
     * @throws EsException
     */
    @Override
    public int[] getKeyPairList(int keyPairType) throws EsException {
        synchronized (operationLock) {
            // Up to 255 key indexes can come back; keyPairCount carries the 255 capacity in and
            // the real count out.
            int[] temp = new int[255];
            int[] keyPairCount = new int[1];
            keyPairCount[0] = temp.length;
            
            int ret = EsSlotApiJni.getKeyPairList(mObjPtr, keyPairType, temp, keyPairCount);
            if (ret != 0) {
                LogUtil.e(TAG, String.format("getKeyPairList(0x%08x)", ret));
                mLastException = new EsException(ret);
                throw mLastException;
            }
            
            // Only the count the native side reported is copied, so a device with 3 key pairs
            // yields a 3-element array even though temp has 255 slots.
            int[] keyPairList = new int[keyPairCount[0]];
            for (int i = 0; i < keyPairList.length; i++) {
                keyPairList[i] = temp[i];
            }
            
            LogUtil.i(TAG, String.format("getKeyPairList(0x%08x): size=%d", ret, keyPairList.length));
            return keyPairList;
        }
    }
    
    /**
     * 读取key index对应的密钥对证书数据
     * 
     * @param keyPairIndex
     * @return certificate data
     * @throws EsException
     */
    @Override
    public byte[] readCert(int keyPairIndex) throws EsException {
        synchronized (operationLock) {
            // Certificates are read into a 4096-byte buffer; certLen carries that capacity in and
            // the certificate length out.
            byte[] temp = new byte[4096];
            int[] certLen = new int[1];
            certLen[0] = temp.length;
            
            int ret = EsSlotApiJni.readCert(mObjPtr, keyPairIndex, temp, certLen);
            if (ret != 0) {
                LogUtil.e(TAG, String.format("readCert(0x%08x)", ret));
                LogUtil.saveSd("读取证书:失败");
                mLastException = new EsException(ret);
                throw mLastException;
            }
            LogUtil.saveSd("读取证书:成功");
            // Trims to the reported length, e.g. certLen[0] = 1200 gives a 1200-byte copy of
            // temp[0..1199].
            byte[] cert = new byte[certLen[0]];
            System.arraycopy(temp, 0, cert, 0, cert.length);
            LogUtil.i(TAG, "readCert: " + keyPairIndex + " len: " + cert.length);
            return cert;
        }
    }
    
    /**
     * 读取证书
     * 
     * @param keyPairIndex
     * @param certificateIndex
     * @return certificate data
     * @throws EsException
     */
    public byte[] readCert(int keyPairIndex, int certificateIndex) throws EsException {
        synchronized (operationLock) {
            byte[] temp = new byte[4096];
            int[] certLen = new int[1];
            certLen[0] = temp.length;
            
            // Same buffer contract as the single-index readCert, with certificateIndex passed
            // through to select which certificate of the key pair is read.
            int ret = EsSlotApiJni.readCertWithType(mObjPtr, keyPairIndex, certificateIndex, temp, certLen);
            if (ret != 0) {
                LogUtil.e(TAG, String.format("readCert(0x%08x)", ret));
                LogUtil.saveSd("读取证书:失败");
                mLastException = new EsException(ret);
                throw mLastException;
            }
            LogUtil.saveSd("读取证书:成功");
            byte[] cert = new byte[certLen[0]];
            System.arraycopy(temp, 0, cert, 0, cert.length);
            LogUtil.i(TAG, "readCert len: " + cert.length);
            return cert;
        }
    }
    
    /**
     * 校验PIN码
     * 
     * @param keyPairIndex
     * @param pin
     * @return 是否成功
     * @throws EsException
     */
    @Override
    public boolean verifyPin(int keyPairIndex, String pin) throws EsException {
        synchronized (operationLock) {
            // Null and empty PINs are both sent as "", so the native call never receives a null
            // string.
            if (TextUtils.isEmpty(pin)) {
                pin = "";
            }
            // The PIN goes to the native call together with the handle only; keyPairIndex is not
            // part of the call.
            int ret = EsSlotApiJni.verifyPin(mObjPtr, pin);
            if (ret == 0) {
                LogUtil.saveSd("验证密码:成功");
            } else {
                LogUtil.saveSd("验证密码:失败");
            }
            LogUtil.i(TAG, String.format("verifyPin(0x%08x)", ret));
    
            // A PIN-related code (isPinError returns 0 or more) makes the method return false
            // without throwing or touching mLastException; any other nonzero code is recorded and
            // thrown, and 0 returns true.
            if (ret != 0) {
                // pin码问题 返回结果,不抛出异常
                if (EsException.isPinError(ret) >= 0) {
                } else {
                    mLastException = new EsException(ret);
                    throw mLastException;
                }
            }
    
            return ret == 0;
        }
    }
    
    /**
     * 修改PIN码
     * 
     * @param keyPairIndex
     * @param pin
     * @param newPin
     * @return 是否成功
     * @throws EsException
     */
    @Override
    public boolean changePin(int keyPairIndex, String pin, String newPin) throws EsException {
        synchronized (operationLock) {
            String strPin = pin;
            String strNewPin = newPin;
            
            // Null or empty old and new PINs are each normalized to "" before the native call.
            if (TextUtils.isEmpty(pin)) {
                strPin = "";
            }
            
            if (TextUtils.isEmpty(newPin)) {
                strNewPin = "";
            }
            
            int ret = EsSlotApiJni.changePin(mObjPtr, strPin, strNewPin);
            if (ret == 0) {
                LogUtil.saveSd("修改密码:成功");
            } else {
                LogUtil.saveSd("修改密码:失败");
            }
            LogUtil.i(TAG, String.format("changePin(0x%08x)", ret));
            
            // pin码问题 返回结果,不抛出异常
            if (ret != 0 && EsException.isPinError(ret) < 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
            
            return ret == 0;
        }
    }
    
    /**
     * 获取PIN码剩余可重试次数
     * 
     * @return 剩余可重试次数
     * @throws EsException
     */
    @Override
    public int[] getPinInfo(int keyPairIndex) throws EsException {
        synchronized (operationLock) {
            int[] retArray;
            // The native call fills exactly three bytes, which are returned as three ints.
            byte[] pinInfo = new byte[3];
            int ret = EsSlotApiJni.getPinRetry(mObjPtr, pinInfo);

            if (ret != 0) {
                LogUtil.e(TAG, String.format("getPinInfo(0x%08x)", ret));
                mLastException = new EsException(ret);
                throw mLastException;
            }

            retArray = new int[3];
            // Widening a Java byte to int keeps the sign, so values 0 to 127 are copied unchanged.
            retArray[0] = pinInfo[0];
            retArray[1] = pinInfo[1];
            retArray[2] = pinInfo[2];
            LogUtil.i(TAG, "getPinRetry: " + retArray[0] + " " + retArray[1] + " " + retArray[2]);
            return retArray;
        }
    }
    
    
    /**
     * 使用对应key index的私钥进行一代签名
     * 
     * @param keyPairIndex
     * @param hash: hash data
     * @return signature
     * @throws EsException
     */
    @Override
    public byte[] signHashValue(int keyPairIndex, int hashAlg, byte[] hash) throws EsException {
        // A null hash is rejected before the lock is taken, and this path throws without updating
        // mLastException.
        if (null == hash) {
            throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
        }

        synchronized (operationLock) {
            byte[] sign = null;
            byte[] temp = new byte[4096];
            // Signature buffer of 4096 bytes; signLen[0] goes in as 4096 and comes back as the
            // signature length.
            int[] signLen = {temp.length};

            // First-stage signing of a caller-supplied hash, with hashAlg passed through; the
            // whole hash array length is sent.
            int ret = EsSlotApiJni.sign1GData(mObjPtr, keyPairIndex, hashAlg, hash, hash.length, temp, signLen);
            if (ret != 0) {
                LogUtil.saveSd("一代签名:失败");
                mLastException = new EsException(ret);
                throw mLastException;
            }
            LogUtil.saveSd("一代签名:成功");
            // Copies only the signLen[0] bytes the native call reported, e.g. 64 bytes of the
            // 4096-byte buffer.
            sign = new byte[signLen[0]];
            System.arraycopy(temp, 0, sign, 0, signLen[0]);
            LogUtil.i(TAG, String.format("signHashValue(0x%08x)", ret));
            return sign;
        }
    }
    
    /**
     * 使用该公钥对应的私钥进行一代签名
     * 
     * @param keyPairIndex
     * @param hash
     * @return signature
     * @throws EsException
     */
    public byte[] signHashValue(int keyPairIndex, byte[] hash) throws EsException {
        // Same null check as the three-argument variant; no mLastException update on this path
        // either.
        if (null == hash) {
            throw new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
        }

        synchronized (operationLock) {
            byte[] sign = null;
            byte[] temp = new byte[4096];
            int[] signLen = {temp.length};
            
            // Variant without a hash algorithm argument; otherwise the same buffer and length
            // contract as sign1GData.
            int ret = EsSlotApiJni.sign1GDataWithouIndex(mObjPtr, keyPairIndex, hash, hash.length, temp, signLen);
            if (ret != 0) {
                LogUtil.saveSd("一代签名:失败");
                mLastException = new EsException(ret);
                throw mLastException;
            }
            LogUtil.saveSd("一代签名:成功");
            sign = new byte[signLen[0]];
            System.arraycopy(temp, 0, sign, 0, signLen[0]);
            LogUtil.i(TAG, String.format("signHashValue(0x%08x)", ret));
            return sign;
        }
    }

    /**
     * 使用对应key index的私钥进行二代签名
     * 
     * @param keyPairIndex
     * @param hashAlg
     * @param strMsg
     * @param charsetName
     * @return signature
     * @throws EsException
     */
    @Override
    public byte[] signMessage(int keyPairIndex, int hashAlg, String strMsg, String charsetName) throws EsException {
        // Null or empty text is rejected and recorded in mLastException before any lock or native
        // call.
        if (TextUtils.isEmpty(strMsg)) {
            mLastException = new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
            throw mLastException;
        }

        // The full message text is logged before signing.
        LogUtil.i(TAG, String.format("signMesesage:\n%s", strMsg));

        synchronized (operationLock) {
            byte[] sign = null;
            // Resolves the caller's charset name to either UTF-8 or GBK; see getCharsetName.
            String charset = getCharsetName(charsetName);
            byte[] msg;

            int ret = 0;

            // An encoding failure is turned into the invalid-parameter code with msg left null,
            // which skips the native call and reaches the shared failure path below.
            try {
                msg = strMsg.getBytes(charset);
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
                ret = EsException.ERROR_SLOT_INVALID_PARAM;
                msg = null;
            }

            if (msg != null) {
                byte[] temp = new byte[4096];
                int[] signLen = { temp.length };
                LogUtil.i("**~JNI Msg length", String.valueOf(msg.length));
                // Two-stage signing of the encoded bytes; signLen carries the 4096 capacity in and
                // the signature length out.
                ret = EsSlotApiJni.sign2GData(mObjPtr, keyPairIndex, hashAlg, msg, msg.length, temp, signLen);

                if (ret == 0) {
                    sign = new byte[signLen[0]];
                    System.arraycopy(temp, 0, sign, 0, signLen[0]);
                }
            }
            LogUtil.i(TAG, String.format("signMessage(0x%08x)", ret));

            // One exit handles both the encoding failure and a native failure: record, log to
            // storage, throw.
            if (ret != 0) {
                LogUtil.saveSd("二代签名:失败");
                mLastException = new EsException(ret);
                throw mLastException;
            } else {
                LogUtil.saveSd("二代签名:成功");
            }

            return sign;
        }
    }
    
    /**
     * 使用对应key index的私钥进行二代签名
     * 
     * @param keyPairIndex
     * @param hashAlg
     * @param strMsg
     * @return signature
     * @throws EsException
     */
    @Override
    public byte[] signMessage(int keyPairIndex, int hashAlg, byte[] strMsg) throws EsException {
        // Byte-array variant: only null is rejected; an empty array passes through to the native
        // call.
        if (null == strMsg) {
            mLastException = new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
            throw mLastException;
        }

        LogUtil.i(TAG, String.format("signMesesage:\n%s", strMsg));

        synchronized (operationLock) {
            byte[] sign = null;
            byte[] msg;

            int ret = 0;

            // The caller's bytes are signed as given, with no charset conversion.
            msg = strMsg;
            
            byte[] temp = new byte[4096];
            int[] signLen = { temp.length };
            LogUtil.i("**~JNI Msg length", String.valueOf(msg.length));
            // Same native call and buffer contract as the String variant.
            ret = EsSlotApiJni.sign2GData(mObjPtr, keyPairIndex, hashAlg, msg, msg.length, temp, signLen);
            
            if (ret == 0) {
                sign = new byte[signLen[0]];
                System.arraycopy(temp, 0, sign, 0, signLen[0]);
            }
            LogUtil.i(TAG, String.format("signMessage(0x%08x)", ret));
            
            if (ret != 0) {
                LogUtil.saveSd("二代签名:失败");
                mLastException = new EsException(ret);
                throw mLastException;
            } else {
                LogUtil.saveSd("二代签名:成功");
            }
            
            return sign;
        }
    }
    
    /**
     * 设置字符编码
     * 
     * @param charsetName
     * @throws EsException
     */
    public void setCharset(String charsetName) throws EsException {
        // A null or empty charset name fails before the lock is taken, with the invalid-parameter
        // code recorded.
        if (TextUtils.isEmpty(charsetName)) {
            mLastException = new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
            throw mLastException;
        }

        synchronized (operationLock) {
            // Passes the name unchanged to the native side; unlike getCharsetName, nothing here
            // restricts it to UTF-8 or GBK.
            int ret = EsSlotApiJni.setCharset(mObjPtr, charsetName);
            
            if (ret != 0) {
                LogUtil.i(TAG, String.format("signMessage(0x%08x)", ret));
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }
    
    /**
     * 使用对应key index的公钥进行非对称加密操作
     * 
     * @param keyPairIndex
     * @param data
     * @return encrypted data
     * @throws EsException
     */
    @Override
    public byte[] asymEncrypt(int keyPairIndex, byte[] data) throws EsException {
        if (null == data) {
            mLastException = new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
            throw mLastException;
        }
        synchronized (operationLock) {
            // Output capacity is the input length plus 512 bytes, e.g. a 100-byte input gets a
            // 612-byte buffer; outDataSize returns the real ciphertext length.
            byte[] temp = new byte[data.length + 512];
            int[] outDataSize = { temp.length };
            int ret = EsSlotApiJni.asymEncrypt(mObjPtr, keyPairIndex, data, data.length, temp, outDataSize);
            if (ret != 0) {
                LogUtil.i(TAG, String.format("asymEncrypt(0x%08x)", ret));
                mLastException = new EsException(ret);
                throw mLastException;
            }
            byte[] result = new byte[outDataSize[0]];
            System.arraycopy(temp, 0, result, 0, result.length);
            return result;
        }
    }
    
    /**
     * 使用对应key index的私钥进行非对称解密操作
     * 
     * @param keyPairIndex
     * @param data
     * @return decrypted data
     * @throws EsException
     */
    @Override
    public byte[] asymDecrypt(int keyPairIndex, byte[] data) throws EsException {
        if (null == data) {
            mLastException = new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
            throw mLastException;
        }
        synchronized (operationLock) {
            // Decryption output capacity is the input length plus 128, e.g. 256 bytes in gives a
            // 384-byte buffer; memoryLength returns the plaintext length.
            byte[] temp = new byte[data.length + 128];
            int[] memoryLength = { temp.length };
            int ret = EsSlotApiJni.asymDecrypt(mObjPtr, keyPairIndex, data, data.length, temp, memoryLength);
            if (ret != 0) {
                LogUtil.i(TAG, String.format("asymEncrypt(0x%08x)", ret));
                mLastException = new EsException(ret);
                throw mLastException;
            }
            byte[] result = new byte[memoryLength[0]];
            System.arraycopy(temp, 0, result, 0, result.length);
            return result;
        }
    }
    
    /**
     * 不指定key index的非对称解密操作
     * 
     * @param keyPairName
     * @param asymAlgorithm
     * @param keyPairType
     * @param data
     * @return decrypted data
     * @throws EsException
     */
    @Override
    public byte[] asymDecryptWithoutIndex(String keyPairName, int asymAlgorithm, int keyPairType, byte[] data)
            throws EsException {
        if (null == data) {
            mLastException = new EsException(EsException.ERROR_SLOT_INVALID_PARAM);
            throw mLastException;
        }
        synchronized (operationLock) {
            // Same buffer sizing as asymDecrypt: input length plus 128.
            byte[] temp = new byte[data.length + 128];
            int[] memoryLength = { temp.length };
            // 以0结尾的名称
            byte[] name = new byte[keyPairName.getBytes().length + 1];
            // Java zero-fills new arrays, so the one extra byte at the end stays 0. For example,
            // "ab" becomes {'a','b',0}. getBytes uses the platform default charset, which is UTF-8
            // on Android.
            System.arraycopy(keyPairName.getBytes(), 0, name, 0, keyPairName.getBytes().length);
            // Decrypts with a key pair identified by name, algorithm and type rather than by
            // index.
            int ret = EsSlotApiJni.asymDecryptWithoutIndex(mObjPtr, name, asymAlgorithm, keyPairType, data,
                    data.length, temp, memoryLength);
            if (ret != 0) {
                LogUtil.i(TAG, String.format("asymDecrypt(0x%08x)", ret));
                mLastException = new EsException(ret);
                throw mLastException;
            }
            byte[] result = new byte[memoryLength[0]];
            System.arraycopy(temp, 0, result, 0, result.length);
            return result;
        }
    }
    
    /**
     * 设置PIN码验证方式
     * 
     * @param keyPairIndex
     * @param pinIndex
     * @param pinType
     */
    protected void setPinMode(int keyPairIndex, int pinIndex, int pinType) {
        // Runs without taking operationLock, and the native return code is ignored, so this never
        // throws.
        LogUtil.d(TAG, String.format("PinType: %d %d %d", keyPairIndex, pinIndex, pinType));
        EsSlotApiJni.setPinMode(mObjPtr, keyPairIndex, pinIndex, pinType);
    }
    
    /**
     * 设置APDU发送方式：TPDU/APDU
     * 
     * @param apduType
     */
    protected void setApduSendMode(int apduType) {
        LogUtil.d(TAG, String.format("apduMode: %d", apduType));
        // Like setPinMode, it is unlocked and ignores the native return code.
        EsSlotApiJni.setApduSendMode(mObjPtr, apduType);
    }

    /**
     * Only "UTF-8" and "GBK", compared case-insensitively, are recognized; null, empty or any
     * other name falls back to "UTF-8". For example "gbk" becomes "GBK" and "ISO-8859-1" becomes
     * "UTF-8".
     */
    private String getCharsetName(String charsetName) {
        String charset = "UTF-8";
        if (!TextUtils.isEmpty(charsetName)) {
            // Uppercasing with the Chinese locale maps ASCII letters the same way as the root
            // locale, so "utf-8" becomes "UTF-8".
            charsetName = charsetName.toUpperCase(Locale.CHINESE);
            if ("UTF-8".equals(charsetName)) {
                charset = "UTF-8";

            } else if ("GBK".equals(charsetName)) {
                charset = charsetName;
            }
        }
        return charset;
    }
    
    /**
     * 准备接口
     * 
     * @throws EsException
     */
    @Override
    public void prepare() throws EsException {
        synchronized (operationLock) {
            // Reads the device's initial information through the native handle; a nonzero code is
            // recorded and thrown.
            int ret = EsSlotApiJni.readInitInfo(mObjPtr);
            LogUtil.i(TAG, String.format("prepare(0x%08x)", ret));

            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }

    /**
     * 做一次握手
     * 
     * @throws EsException
     */
    @Override
    public void doHandshake() throws EsException {
        synchronized (operationLock) {
            // Same pattern as prepare: a single native call whose nonzero result is recorded and
            // thrown.
            int ret = EsSlotApiJni.doHandshake(mObjPtr);
            LogUtil.i(TAG, String.format("doHandshake(0x%08x)", ret));

            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }
    
    /**
     * 获取PIN验证方式
     * 
     * @return PIN验证方式
     * @throws EsException
     */
    protected int[] getPinMode() throws EsException {
        synchronized (operationLock) {
            // The native call fills the three-element array, which is returned as-is on success.
            int[] pinArray = new int[3];
            int ret = EsSlotApiJni.getPinMode(mObjPtr, pinArray);
            LogUtil.i(TAG, String.format("getPinMode(0x%08x)", ret));
    
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
    
            return pinArray;
        }
    }
    
    /**
     * 获取电池电量状态
     * 
     * @return 电池电量状态
     * @throws EsException
     */
    @Override
    public int getBatteryStatus() throws EsException {
        synchronized (operationLock) {
            int batteryStatus = 0;
            int[] status = new int[1];
            // The level is written into status[0] and returned only when the native call returns
            // 0.
            int ret = EsSlotApiJni.getBatteryStatus(mObjPtr, status);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            } else {
                batteryStatus = status[0];
            }
            return batteryStatus;
        }
    }
    
    /**
     * 设置屏幕翻转
     * 
     * @param status 是否翻转屏幕
     * @throws EsException
     */
    @Override
    public void reverseScreen(int status) throws EsException {
        synchronized (operationLock) {
            // The status int is passed straight to the native call; a nonzero result is recorded
            // and thrown.
            int ret = EsSlotApiJni.reverseScreen(mObjPtr, status);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }
    
    /**
     * 取消二代签名操作
     * 
     * @return 是否成功取消
     */
    @Override
    public boolean cancelSignMessage() {
        synchronized (operationLock) {
            // A user-canceled code counts as a successful cancel; any other nonzero code returns
            // false. This method never throws and leaves mLastException unchanged.
            int ret = EsSlotApiJni.sign2GCancel(mObjPtr);
            if (ret !=0 && ret == EsException.ERROR_COS_USER_CANCELED)
                ret = 0;
            if (ret != 0) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * 异步二代签名
     * 
     * @param _keyPairIndex
     * @param _hashAlg
     * @param _msg
     * @param _charsetName
     * @param _listener
     */
    @Override
    public void signMessage(final int _keyPairIndex, final int _hashAlg, final String _msg, 
            final String _charsetName, final EsSignListener _listener) {
        // The lock is held only while the worker thread is created and started; the worker does
        // not run under it.
        synchronized (operationLock) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                        try {
                            // Runs the polling implementation with a 400 ms pause between reads.
                            // Exceptions are only printed here; by then the listener has already
                            // received onSignResult with the code.
                            signMessage(_keyPairIndex, _hashAlg, _msg, _charsetName, _listener, 
                                    400);
                        } catch (EsException e) {
                            e.printStackTrace();
                        }
                    }
            }).start();
        }
    }
    
    /**
     * 发送APDU
     * 
     * @param apdu
     * @return response data
     * @throws EsException
     */
    public byte[] sendSlotApdu(byte[] apdu) throws EsException {
        synchronized (operationLock) {
            byte[] temp = new byte[4096];
            int[] dataSize = { temp.length };
            
            int ret = EsSlotApiJni.sendSlotApdu(mObjPtr, apdu, apdu.length, temp, dataSize, true);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
            
            byte[] data = new byte[dataSize[0]];
            System.arraycopy(temp, 0, data, 0, data.length);
            return data;
        }
    }
    
    /**
     * 内部实现异步二代签名的执行函数
     * 
     * @param keyPairIndex
     * @param hashAlg
     * @param strMsg
     * @param charsetName
     * @param signListener
     * @param delayTime
     * @return signature
     * @throws EsException
     */
    protected byte[] signMessage(final int keyPairIndex, final int hashAlg, final String strMsg, final String charsetName,
            final EsSignListener signListener, int delayTime) throws EsException {

        // This method takes no lock itself. sign2GSendMessage and each sign2GGetResponse lock
        // separately, so other operations can run between polls.
        byte[] resp = null;
        int ret = 0;
        if(TextUtils.isEmpty(strMsg)) {
            ret = EsException.ERROR_SLOT_INVALID_PARAM;
        } else {
            // Sends the encoded message; a 0 result or the specific return code -530485503 both
            // count as the send being accepted.
            ret = sign2GSendMessage(keyPairIndex, hashAlg, strMsg, charsetName);

            if (ret == 0 || ret == -530485503) {
                if (signListener != null) {
                    // Tells the listener, on the UI thread, that the message is being shown on the
                    // device. The cast needs the concrete subclass to also be an EsDevice,
                    // otherwise a ClassCastException is raised on the UI thread.
                    UI_THREAD_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            signListener.onSignMessageShowOnKey((EsDevice) EsSlotApiImpl.this);
                        }
                    });
                }

                // The stream is reset before every read, so after the loop it holds only the data
                // from the last read.
                ByteArrayOutputStream stream = new ByteArrayOutputStream(8192);

                while (true) {
                    // 需要循环读
                    stream.reset();
                    // Each iteration performs one locked native read; the loop continues only
                    // while the read returns -530485503.
                    ret = sign2GGetResponse(stream);
                    LogUtil.i(TAG, "sign2GGetResponse");

                    try {
                        // The sleep runs after every read, including the last one. With delayTime
                        // 400, three polls take at least 1.2 s, and an interrupt just cuts one
                        // pause short.
                        Thread.sleep(delayTime);
                    } catch (Exception e) {
                    }

                    if (-530485503 != ret)
                        break;
                }

                // This particular native code is reported to the caller as
                // ERROR_COS_USER_CANCELED.
                if (ret ==-530486650)
                    ret = EsException.ERROR_COS_USER_CANCELED;
                // resp stays null unless the final code is 0 and at least one byte was read.
                if (ret == 0 && stream.size() > 0) {
                    resp = stream.toByteArray();
                }
            }
        }
        
        // The listener receives every outcome on the UI thread, including invalid input and
        // failures, before this method throws.
        if(null != signListener) {
            final int finalRet = ret;
            final byte[] finalResp = resp;
            UI_THREAD_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    signListener.onSignResult((EsDevice)EsSlotApiImpl.this, finalRet, finalResp);
                }
            });
        }
        
        if (ret != 0) {
            mLastException = new EsException(ret);
            throw mLastException;
        }
        
        return resp;
    }
    
    /**
     * Reports failure by return code instead of throwing; an empty message yields the
     * invalid-parameter code without locking.
     */
    private int sign2GSendMessage(int keyPairIndex, int hashAlg, String strMsg, String charsetName) {
        if (TextUtils.isEmpty(strMsg)) {
            return EsException.ERROR_SLOT_INVALID_PARAM;
        }

        synchronized (operationLock) {
            int ret = 0;
            String charset = getCharsetName(charsetName);
            byte[] msg;
            try {
                msg = strMsg.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                ret = EsException.ERROR_SLOT_INVALID_PARAM;
                LogUtil.i(TAG, String.format("signSendMessage(0x%08x)", ret));
                return ret;
            }
            // Sets the native charset to the resolved name (UTF-8 or GBK) before sending. The
            // return code of this call is not checked, so only sign2GSendData decides the result.
            EsSlotApiJni.setCharset(mObjPtr, charset);
            ret = EsSlotApiJni.sign2GSendData(mObjPtr, keyPairIndex, hashAlg, msg, msg.length);
            LogUtil.i(TAG, String.format("signSendMessage(0x%08x)", ret));
            return ret;
        }
    }
    
    /**
     * One locked read of up to 8192 bytes; the data is appended to the stream only when the native
     * result is 0, and the native code is returned either way.
     */
    private int sign2GGetResponse(OutputStream outputStream) {
        synchronized (operationLock) {
            byte[] temp = new byte[8192];
            int[] length = { temp.length };
            
            int ret = EsSlotApiJni.sign2GGetResponse(mObjPtr, temp, length);
            if (ret == 0) {
                try {
                    // The polling caller passes a ByteArrayOutputStream, whose write does not
                    // fail, so the catch is not reached on that path.
                    outputStream.write(temp, 0, length[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }
    }
    
    public int getKeyPairAlg(int keyPairIndex) throws EsException {
        // Element 0 of the property pair is the algorithm; each call makes its own native read.
        return getPubKeyProperty(keyPairIndex)[0];
    }
    
    public int getKeyPairUsage(int keyPairIndex) throws EsException {
        // Element 1 of the property pair is the usage.
        return getPubKeyProperty(keyPairIndex)[1];
    }
    
    /**
     * 获取公钥 算法类型 公私钥用法
     * 
     * @param keyPairIndex
     * @return int[2]{alg, usage}
     * @throws EsException
     */
    protected int[] getPubKeyProperty(int keyPairIndex) throws EsException {
        // The native call runs under operationLock. getKeyPairAlg and getKeyPairUsage each make
        // their own native call.
        int[] alg = new int[1];
        int[] usage = new int[1];
        
        synchronized (operationLock) {
            int ret = EsSlotApiJni.readPubKeyProperty(mObjPtr, keyPairIndex, alg, usage);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
        
        // Packs the two outputs as {alg, usage}, built after the lock has been released.
        int[] retArray = new int[2];
        retArray[0] = alg[0];
        retArray[1] = usage[0];
        return retArray;
    }
    
    public EsDevice.EsPublicKey readPublicKey(int keyPairIndex) throws EsException {
        int[] alg = new int[1];
        int[] usage = new int[1];
        // The x and y output buffers are 512 bytes each, and xl and yl carry the lengths in and
        // out. Only the native read is locked; building the key object happens afterwards.
        byte[] x = new byte[512];
        int[] xl = new int[1];
        xl[0] = x.length;
        byte[] y = new byte[512];
        int[] yl = new int[1];
        yl[0] = y.length;

        synchronized (operationLock) {
            int ret = EsSlotApiJni.readPublicKey(mObjPtr, keyPairIndex, alg, usage, x, xl, y, yl);
            if( ret != 0 ) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
        EsDevice.EsPublicKey key;
        
        // The second native output (usage) selects the key class, not the first: 1 gives an RSA
        // key with x as the modulus n and y as the exponent e; any other value gives an SM2 key
        // with x and y as coordinates. alg[0] becomes the mod length in both cases.
        if( usage[0] == 1 )   {//EsAsymAlgHandler.ES_ALG_RSA
            EsRSAPublicKey rsaKey = new EsRSAPublicKey();
            rsaKey.setModLength(alg[0]);
            
            byte[] n = new byte[xl[0]];
            System.arraycopy(x, 0, n, 0, xl[0]);
            rsaKey.setN(n);
            
            byte[] e = new byte[yl[0]];
            System.arraycopy(y, 0, e, 0, yl[0]);
            rsaKey.setE(e);
            
            key = rsaKey;
        } else {
            EsSM2PublicKey sm2PublicKey = new EsSM2PublicKey();
            sm2PublicKey.setModLength(alg[0]);
            byte[] q = new byte[xl[0]];
            System.arraycopy(x, 0, q, 0, xl[0]);
            sm2PublicKey.setX(q);

            byte[] m = new byte[yl[0]];
            System.arraycopy(y, 0, m, 0, yl[0]);
            sm2PublicKey.setY(m);
            
            key = sm2PublicKey;
        }
        
        return key;
    }

    public EsDevice.EsKeyPair generateKeypair(String keypairName, int asymAlg, int keypairType, int usage) throws EsException {
        int[] keypairIndex = new int[1];
        
        synchronized (operationLock) {
            // Generates the key pair under the lock; the native side writes the new key's index
            // into keypairIndex[0].
            int ret = EsSlotApiJni.generateKeypair(mObjPtr, keypairName, asymAlg, keypairType, usage, keypairIndex);
            if( ret != 0 ) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
        
        EsDevice.EsKeyPair keyPair = new EsDevice.EsKeyPair();
        keyPair.asymAlgorithm = asymAlg;
        keyPair.keyPairIndex = keypairIndex[0];
        keyPair.keyPairType = keypairType;
        keyPair.usage = usage;
        // readPublicKey takes the lock again on its own. If it throws, the key pair already exists
        // on the device but no EsKeyPair is returned.
        keyPair.publicKey = readPublicKey(keypairIndex[0]);
        
        return keyPair;
    }

    public void writeCertificate(int keypairIndex, byte[] cert) throws EsException {
        synchronized (operationLock) {
            // Writes the certificate for the given key index; a nonzero result is recorded and
            // thrown.
            int ret = EsSlotApiJni.writeCertificate(mObjPtr, keypairIndex, cert);
            if( ret != 0 ) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }

    public void writeCertificate(byte[] cert) throws EsException {
        synchronized (operationLock) {
            // Variant that does not take a key index.
            int ret = EsSlotApiJni.writeCertificateWithOutIndex(mObjPtr, cert);
            if( ret != 0 ) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }
    
    @Override
    public void removeKeypair(int keypairIndex, int keypairType) throws EsException {
        synchronized (operationLock) {
            // Removes a key pair identified by index and type.
            int ret = EsSlotApiJni.removeKeypair(mObjPtr, keypairIndex, keypairType);
            if( ret != 0 ) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }
    
    @Override
    public void removeKeypair(int asymAlg, int keypairType, int usage) throws EsException {
        synchronized (operationLock) {
            // Removes a key pair identified by algorithm, type and usage rather than by index.
            int ret = EsSlotApiJni.removeKeypairByAlgAndUsage(mObjPtr, asymAlg, keypairType, usage);
            if( ret != 0 ) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }
    
    public byte[] generateRandomBytes(int length) throws EsException {
        synchronized (operationLock) {
            // The requested length sets the array size, and the native call fills that array. A
            // negative length makes the array allocation throw NegativeArraySizeException before
            // any native call.
            byte[] random = new byte[length];
            Arrays.fill(random, (byte) 0);
            int ret = EsSlotApiJni.generateRandomBytes(mObjPtr, random);
            if( ret != 0 ) {
                mLastException = new EsException(ret);
                throw mLastException;
            }

            return random;
        }
    }

    public void importKeyPairCFCA(String keyPairName, int asymAlgorithm, int keyPairType, byte[] keyPairData) throws EsException {
        synchronized (operationLock) {
            // Imports with usage fixed at 0 and the final flag true; the next method passes the
            // caller's usage with the flag false.
            int ret = EsSlotApiJni.importKeyPair(mObjPtr, keyPairName, asymAlgorithm, keyPairType, 0, keyPairData, true);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }

    public void importKeyPairSKF(String keyPairName, int asymAlgorithm, int keyPairType, int usage, byte[] keyPairData) throws EsException {
        synchronized (operationLock) {
            int ret = EsSlotApiJni.importKeyPair(mObjPtr, keyPairName, asymAlgorithm, keyPairType, usage, keyPairData, false);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }

    public void importKeyPairSKF(String keyPairName, int asymAlgorithm, int keyPairType, byte[] keyPairData) throws EsException {
        synchronized (operationLock) {
            // Index-free import variant, with the final flag false.
            int ret = EsSlotApiJni.importKeyPairWithoutIndex(mObjPtr, keyPairName, asymAlgorithm, keyPairType, keyPairData, false);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }

    public void enumApplication(List<String> applications) throws EsException {
        // Up to 2048 bytes of application names; size carries that capacity in and the used length
        // out.
        byte[] temp = new byte[2048];
        int[] size = new int[1];
        size[0] = temp.length;

        synchronized (operationLock) {
            int ret = EsSlotApiJni.enumApplication(mObjPtr, temp, size);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
            // 应用名以0分隔
            int len = 0;
            // Counts each run of nonzero bytes and adds it as a name when a 0 byte ends it. For
            // example, "A1\0B\0\0" with size 6 adds "A1" and "B", and the extra 0 is skipped.
            // Bytes at the end that no 0 follows within size[0] are not added.
            for (int i = 0; i < size[0]; i++) {
                if (temp[i] != 0) {
                    len++;
                } else {
                    if (len != 0) {

                        try {
                            // Names are added to the caller's list without clearing it first, so
                            // repeated calls accumulate entries.
                            applications.add(new String(temp, i - len, len, "US-ASCII"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        len = 0;
                    }
                }
            }
        }
    }

    public void selectApplication(String appName) throws EsException {
        synchronized (operationLock) {
            // Selects an application by name; a nonzero result is recorded and thrown.
            int ret = EsSlotApiJni.selectApplication(mObjPtr, appName);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }

    public void selectStorage(int type) throws EsException {
        synchronized (operationLock) {
            // The storage type int is passed straight to the native call.
            int ret = EsSlotApiJni.selectStorage(mObjPtr, type);
            if (ret != 0) {
                mLastException = new EsException(ret);
                throw mLastException;
            }
        }
    }

    public EsException getLastException() {
        // Returns the most recent recorded failure, or the initial code-0 instance if nothing has
        // failed yet.
        return mLastException;
    }
}
