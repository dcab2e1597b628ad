/*
 * Wraps an EsDevice, supplied by a subclass, behind callback-driven key operations: reading key
 * status, changing the user PIN, reading certificate details, signing and reversing the key's
 * screen. Most public operations check the connection first. They then talk to the device, report
 * progress through BOCCallback and turn EsException codes into KeyCodeException through BocError.
 * Certificate lookup by media id is shared by certInfo and sign, and sign runs verifyPin before
 * any signing call. Subclasses must call init with their device before any operation, and every
 * operation synchronizes on the driver, so only one runs at a time.
 */
package com.mividex.boc;

import android.util.Log;

import com.boc.device.key.BOCCallback;
import com.boc.device.key.BOCMAKeyPinSecurity;
import com.boc.device.key.BockeyAlgorithm;
import com.boc.device.key.KeyCertInfo;
import com.boc.device.key.KeyCodeException;
import com.boc.device.key.KeyInfo;
import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AbstractKeyDriver {
    /**
     * Remaining-try threshold at or below which verifyPin asks the callback to show a warning
     * before verifying; with a value of 2, a key with 3 tries left verifies without a prompt.
     */
    private static final int NEED_CONFIRM_COUNT = 2;
    /**
     * Sentinel returned by findCertByDn when no signature certificate matches; valid indexes come
     * from the device's key-pair list.
     */
    private static final int INVALID_CERT_INDEX = -1;
    private static final int PIN_LENGTH = 8;
    /**
     * An old PIN equal to this value skips the format and strength checks in modifyPIN, so a key
     * still on it can be moved to a new PIN.
     */
    private static final String DEFAULT_PIN = "88888888";

    /**
     * Set by init from the subclass constructor; every operation dereferences it without a null
     * check.
     */
    private EsDevice mEsDevice = null;
    private boolean mWaitingForKeyResponseFlag = false;

    // 抽象方法，由具体的KeyTypeDriver实现
    public abstract int connectWithSN(String mediaId) throws KeyCodeException;

    public abstract int disconnect() throws KeyCodeException;

    // protected function, used by subclasses
    protected void init(EsDevice device) {
        this.mEsDevice = device;
    }

    /**
     * Fills a KeyInfo with the media id, the first entry of the user PIN info (the count modifyPIN
     * treats as remaining tries), whether the PIN must be changed, and the battery status; device
     * errors become mapped KeyCodeExceptions.
     */
    public synchronized KeyInfo keyInfo() throws KeyCodeException {
        int errorCode;
        KeyInfo keyInfo = null;
        try {
            if (!mEsDevice.isConnected()) {
                errorCode = BocError.BOC_NO_DEVICE;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            keyInfo = new KeyInfo();
            keyInfo.setKeySN(mEsDevice.getMediaId());
            int[] statusArray = mEsDevice.getPinInfo(EsDevice.PIN_TYPE_USER);
            keyInfo.setPinStatus(statusArray[0]);
            keyInfo.setPinNeedModify(mEsDevice.isPinNeedModify());
            keyInfo.setBatteryStatus(mEsDevice.getBatteryStatus());

        } catch (EsException e) {
            e.printStackTrace();
            errorCode = BocError.transferErrorCode(e.getErrorCode());
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
        return keyInfo;
    }

    /**
     * Both PINs arrive encrypted and are decrypted with the random value and session id. Callbacks
     * follow a fixed order: keyModifyPinNeedConfirm before changePin, keyModifyPinDidConfirm after
     * it (or in the catch), then a success, fail or cancel callback. Returns 0 on success; each
     * failure throws.
     */
    public synchronized int modifyPIN(final String originalPIN, final String newPIN, String random, String sessionID, BOCCallback callback) throws KeyCodeException {
        int errorCode = 0;
        int pinCount = 0;
        boolean isConfirmDialogShow = false;
        boolean bPinOperation = false;

        try {
            if (!mEsDevice.isConnected()) {
                errorCode = BocError.BOC_NO_DEVICE;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            String originPIN = BOCMAKeyPinSecurity.decryptKeyPinFromData(originalPIN.getBytes(), random, sessionID);
            String decryptedNewPIN = BOCMAKeyPinSecurity.decryptKeyPinFromData(newPIN.getBytes(), random, sessionID);
            // The default PIN is exempt from the old-PIN checks; any other old PIN must pass the
            // device's format and strength rules, or the call fails before the retry counter is
            // read.
            if (originPIN == null || !(originPIN.equals(DEFAULT_PIN))) {
                if (!mEsDevice.isValidPin(originPIN)) {
                    // old pin is not valid
                    errorCode = BocError.BOC_KEYPIN_FORMATERROR;
                    throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
                }

                if (!mEsDevice.isStrongPin(originPIN)) {
                    // old pin is not strong enough
                    errorCode = BocError.BOC_KEYPIN_SIMPLE;
                    throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
                }
            }
            if (!mEsDevice.isValidPin(decryptedNewPIN)) {
                // new pin is not valid
                errorCode = BocError.BOC_KEYPIN_FORMATERROR;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            if (!mEsDevice.isStrongPin(decryptedNewPIN)) {
                // new pin is not strong enough
                errorCode = BocError.BOC_KEYPIN_SIMPLE;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            // Reusing the old PIN is reported as a format error, not with a code of its own.
            if (originPIN.equals(decryptedNewPIN)) {
                // new pin equals old pin
                errorCode = BocError.BOC_KEYPIN_FORMATERROR;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            // At a count of zero the PIN is locked, and changePin is never attempted.
            int[] statusArray = mEsDevice.getPinInfo(EsDevice.PIN_TYPE_USER);
            pinCount = statusArray[0];

            if (pinCount <= 0) {
                // pin is locked
                errorCode = BocError.BOC_PIN_LOCK;
                callback.keyDidModifyPINFailWithError(errorCode, sessionID);
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            // The confirm flag lets either the normal path or the catch block close the dialog,
            // and it is cleared so only one of them does.
            callback.keyModifyPinNeedConfirm(pinCount, sessionID);
            isConfirmDialogShow = true;

            // From here on, a device error is also reported through keyPinWarningFailWithError
            // before it is thrown.
            bPinOperation = true;
            boolean result;
            result = mEsDevice.changePin(EsDevice.PIN_TYPE_USER, originPIN, decryptedNewPIN);
            if (isConfirmDialogShow) {
                callback.keyModifyPinDidConfirm(sessionID);
                isConfirmDialogShow = false;
            }


            // A false result means the old PIN was rejected and a try was used, so the count read
            // earlier is decremented to predict what remains: 3 becomes 2 and yields
            // BOC_PASSWORD_INVALID, while 1 becomes 0 and yields BOC_PIN_LOCK.
            if (!result) {
                pinCount = pinCount - 1;
                if (pinCount <= 0) {
                    errorCode = BocError.BOC_PIN_LOCK;
                    callback.keyDidModifyPINFailWithError(errorCode, sessionID);
                    throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
                } else {
                    // wrong old pin
                    errorCode = BocError.BOC_PASSWORD_INVALID;
                    callback.keyDidModifyPINFailWithError(errorCode, sessionID);
                    throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
                }
            }

            callback.keyDidModifyPINSuccess(sessionID);
        } catch (EsException e) {
            e.printStackTrace();

            // Closes any open confirmation before reporting, so the UI is not left waiting on a
            // dialog after the device call failed.
            if (isConfirmDialogShow) {
                callback.keyModifyPinDidConfirm(sessionID);
                isConfirmDialogShow = false;
            }

            // the user cancelled the operation on the key
            if (e.getErrorCode() == EsException.ERROR_COS_USER_CANCELED) {
                // A cancel pressed on the key maps to BOC_USER_CANCEL and its own callback,
                // skipping the generic warning path.
                errorCode = BocError.BOC_USER_CANCEL;
                callback.keyModifyPinDidCancel(sessionID);
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }
            // Errors raised before changePin was reached, such as while reading the PIN info, are
            // only thrown, with no callback.
            if (bPinOperation) {
                errorCode = BocError.transferErrorCode(e.getErrorCode());
                callback.keyPinWarningFailWithError(errorCode, sessionID);
            }
            errorCode = BocError.transferErrorCode(e.getErrorCode());
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
        // Still 0 here, since each failure above throws.
        return errorCode;
    }

    /**
     * Resolves the certificate via findCertByDn, parses it as X.509 and returns the subject DN,
     * the issuer DN and the validity dates formatted as yyyyMMdd. A non-empty mediaId must contain
     * the device's media id; a null or empty one selects by the device's own media id.
     */
    public synchronized KeyCertInfo certInfo(String mediaId) throws KeyCodeException {
        int errorCode = 0;
        int index = INVALID_CERT_INDEX;
        X509Certificate x509cert;
        try {
            if (!mEsDevice.isConnected()) {
                errorCode = BocError.BOC_NO_DEVICE;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            // findCertByDn runs the same containment check, but doing it here reports
            // BOC_KEYCERT_NOTMATCH instead of the BOC_NO_CERT that an INVALID_CERT_INDEX result
            // would give.
            if (mediaId != null && mediaId.length() > 0) {
                if (!mediaId.contains(mEsDevice.getMediaId())) {
                    errorCode = BocError.BOC_KEYCERT_NOTMATCH;
                    throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
                }
            }

            index = findCertByDn(mediaId);
            if (index == INVALID_CERT_INDEX) {
                errorCode = BocError.BOC_NO_CERT;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            byte[] certContent = mEsDevice.readCert(index);
            ByteArrayInputStream in = new ByteArrayInputStream(certContent);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509cert = (X509Certificate) cf.generateCertificate(in);

            KeyCertInfo certInfo = new KeyCertInfo();
            certInfo.setOwner(x509cert.getSubjectDN().toString());
            certInfo.setPublisher(x509cert.getIssuerDN().toString());

            SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
            certInfo.setStartDate(formater.format(x509cert.getNotBefore()));
            certInfo.setExpiredDate(formater.format(x509cert.getNotAfter()));

            return certInfo;

        } catch (EsException e) {
            // Device errors here are not mapped through transferErrorCode; all of them become
            // BOC_COMM_FAILED.
            e.printStackTrace();
            errorCode = BocError.BOC_COMM_FAILED;
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        } catch (CertificateException e) {
            e.printStackTrace();
            // Bytes that do not parse as X.509 are reported as BOC_CERT_INVALID.
            errorCode = BocError.BOC_CERT_INVALID;
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
    }

    /**
     * Checks the PIN against the user PIN and returns 0 on success. It returns BOC_PIN_LOCK when
     * no tries remain or the last one was just used, BOC_PASSWORD_INVALID for a wrong PIN with
     * tries left, and BOC_USER_CANCEL for a cancel on the key. These codes are returned, not
     * thrown, so sign can report them through its own callback; other device errors throw a mapped
     * KeyCodeException.
     */
    private synchronized int verifyPin(final BOCCallback callback, int pin_type, String verify_pin, String sessionID) throws KeyCodeException {
        int errorCode = 0;
        int pinCount = 0;
        boolean isConfirmDialogShow = false;
        boolean bPinOperation = false;
        boolean result;

        try {
            // No connection check here; sign checks the connection before calling.
            int[] statusArray = mEsDevice.getPinInfo(EsDevice.PIN_TYPE_USER);
            pinCount = statusArray[0];
            if (pinCount <= 0) {
                errorCode = BocError.BOC_PIN_LOCK;
                return errorCode;
            }

            // With NEED_CONFIRM_COUNT at 2, a count of 2 or 1 shows the warning, and the count is
            // passed as text, e.g. "1".
            if (pinCount <= NEED_CONFIRM_COUNT) {
                callback.keyPinWarningNeedConfirm("" + pinCount, sessionID);
                isConfirmDialogShow = true;
            }

            bPinOperation = true;
            result = mEsDevice.verifyPin(EsDevice.PIN_TYPE_USER, verify_pin);

            if (isConfirmDialogShow) {
                callback.keyPinWarningDidConfirm(sessionID);
                isConfirmDialogShow = false;
            }

            if (result) {
                return errorCode;
            }

            // Same prediction as in modifyPIN: a failed verify with 2 tries left gives
            // BOC_PASSWORD_INVALID, and one with 1 left gives BOC_PIN_LOCK.
            pinCount -= 1;
            if (pinCount <= 0) {
                errorCode = BocError.BOC_PIN_LOCK;
            } else {
                errorCode = BocError.BOC_PASSWORD_INVALID;
            }

            return errorCode;

        } catch (EsException e) {
            e.printStackTrace();

            if (isConfirmDialogShow) {
                callback.keyPinWarningDidConfirm(sessionID);
                isConfirmDialogShow = false;
            }

            // the user cancelled the operation on the key
            if (e.getErrorCode() == EsException.ERROR_COS_USER_CANCELED) {
                errorCode = BocError.BOC_USER_CANCEL;
                callback.keyPinWarningDidCancel(sessionID);
                return errorCode;
            }

            // Only failures after the device verify was reached raise keyPinWarningFailWithError;
            // a failure while reading the PIN info only throws.
            if (bPinOperation) {
                errorCode = BocError.transferErrorCode(e.getErrorCode());
                callback.keyPinWarningFailWithError(errorCode, sessionID);
            }

            errorCode = BocError.transferErrorCode(e.getErrorCode());
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
    }

    /**
     * True when the trimmed, lower-cased text contains an XML declaration with both version and
     * encoding attributes. For example, <?xml version="1.0" encoding="utf-8"?><a/> matches, while
     * <?xml version="1.0"?> does not. Because find is used, the declaration need not be at the
     * start. Any exception, including one from a null argument, yields false.
     */
    private boolean IsXml(String strXml){
         try {
             String XMLpattern = "\\<\\?\\s*xml\\s*version\\s*=\\s*\".*\"\\s*encoding\\s*=\\s*\".*\"\\s*\\?\\>";
             Pattern pattern = Pattern.compile(XMLpattern);
             Matcher matcher = pattern.matcher(strXml.trim().toLowerCase());
             if(matcher.find())
                 return true;
             else
                 return false;
         } catch (Exception e) {
             e.printStackTrace();
             return false;
         }
    }

    /**
     * Signs originalData with the certificate found for mediaId after verifying the decrypted PIN.
     * The order is: connection check, media id check, certificate lookup, PIN check, hash choice,
     * optional confirmation on the key, device signing, then keyDidSignSuccess. PIN failures call
     * keyDidSignFailWithError and return the code instead of throwing; the method returns 0 on
     * success.
     */
    public synchronized int sign(String originalData, String pinCode, String mediaId, String randomId, String sessionID, BockeyAlgorithm signAlg, BockeyAlgorithm digest, BOCCallback callback) throws KeyCodeException {
        int errorCode = 0;
        boolean isConfirmDialogShow = false;
        try {
            if (!mEsDevice.isConnected()) {
                errorCode = BocError.BOC_NO_DEVICE;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            // The PIN is decrypted with randomId and sessionID before the certificate is looked
            // up.
            String current = BOCMAKeyPinSecurity.decryptKeyPinFromData(pinCode.getBytes(), randomId, sessionID);
            if (mediaId != null && mediaId.length() > 0) {
                if (!mediaId.contains(mEsDevice.getMediaId())) {
                    errorCode = BocError.BOC_KEYCERT_NOTMATCH;
                    throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
                }
            }

            int certIndex = INVALID_CERT_INDEX;
            certIndex = findCertByDn(mediaId);
            if (certIndex == INVALID_CERT_INDEX) {
                errorCode = BocError.BOC_NO_CERT;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            // verifyPin handles its own warning dialog; a nonzero code here means a lock, a wrong
            // PIN or a cancel.
            errorCode = verifyPin(callback, EsDevice.PIN_TYPE_USER, current, sessionID);
            if (errorCode != 0) {
                callback.keyDidSignFailWithError(errorCode, sessionID);
                return errorCode;
            }

            int hashAlg = -1;
            // Only SM3, SHA-256 and SHA-1 digests map to a device hash; any other digest leaves
            // -1.
            switch (digest) {
                case BOCSM3:
                    hashAlg = EsDevice.HASH_ALG_SM3;
                    break;
                case BOCSHA256:
                    hashAlg = EsDevice.HASH_ALG_SHA256;
                    break;
                case BOCSHAH1:
                    hashAlg = EsDevice.HASH_ALG_SHA1;
                    break;
                default:
                    break;
            }

            // SM2 signing always hashes with SM3, overriding the requested digest, so SM2 with a
            // SHA-1 digest still takes the SM3 path.
            if (signAlg == BockeyAlgorithm.BOCSM2)
            {
                hashAlg = EsDevice.HASH_ALG_SM3;
            }

            // Reached only when the digest was unmapped and the algorithm is not SM2.
            if (hashAlg == -1) {
                errorCode = BocError.BOC_INVALID_PARAMETER;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            String charsetName = "UTF-8";
            // SHA-256 signing always asks for confirmation on the key. SM3 signing asks only when
            // the data passes IsXml, so plain SM3 text is signed without a prompt. SHA-1 never
            // prompts.
            if (hashAlg == EsDevice.HASH_ALG_SHA256) {
                callback.keySignNeedConfirm(sessionID);
                isConfirmDialogShow = true;
            } else if (hashAlg == EsDevice.HASH_ALG_SM3) {
                if (IsXml(originalData))
                {
                    callback.keySignNeedConfirm(sessionID);
                    isConfirmDialogShow = true;
                }
            }

            byte[] signResult = null;
            // SM3 and SHA-256 pass the message for the device to hash; SHA-1 passes the UTF-8
            // bytes of originalData to signHashValue as the hash value itself.
            if (hashAlg == EsDevice.HASH_ALG_SM3 ||
                    hashAlg == EsDevice.HASH_ALG_SHA256) {
                signResult = mEsDevice.signMessage(certIndex, hashAlg,originalData, charsetName);
            } else {
                try {
                    signResult = mEsDevice.signHashValue(certIndex, hashAlg, originalData.getBytes(charsetName));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    errorCode = BocError.BOC_INVALID_PARAMETER;
                    callback.keyDidSignFailWithError(errorCode, "Invalid charsetName:" + charsetName);
                    throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
                }
            }

            if (isConfirmDialogShow) {
                callback.keySignDidConfirm(sessionID);
                isConfirmDialogShow = false;
            }

            // The result bytes become a String in the platform default charset.
            String strSignResult = new String(signResult);

            callback.keyDidSignSuccess(strSignResult,sessionID);

        } catch (EsException e) {
            e.printStackTrace();

            if (isConfirmDialogShow) {
                callback.keySignDidConfirm(sessionID);
                isConfirmDialogShow = false;
            }

            // the user cancelled the operation on the key
            if (e.getErrorCode() == EsException.ERROR_COS_USER_CANCELED) {
                // A cancel on the key throws BOC_USER_CANCEL after keySignDidCancel; other device
                // errors call keyDidSignFailWithError and then throw the mapped code.
                errorCode = BocError.BOC_USER_CANCEL;
                callback.keySignDidCancel(sessionID);
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }

            errorCode = BocError.transferErrorCode(e.getErrorCode());
            callback.keyDidSignFailWithError(errorCode, sessionID);
            errorCode = BocError.transferErrorCode(e.getErrorCode());
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
        return errorCode;
    }

    /**
     * Reads the retry count from the user PIN info without a connection check; any device error
     * becomes BOC_COMM_FAILED rather than a mapped code.
     */
    public synchronized int pinModifyRemainNumbers() throws KeyCodeException {
        int pinCount = 0;
        try {
            int[] arrayPIN= mEsDevice.getPinInfo(EsDevice.PIN_TYPE_USER);
            pinCount = arrayPIN[0];
        } catch (EsException e) {
            e.printStackTrace();
            int errorCode = BocError.BOC_COMM_FAILED;
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
        return pinCount;
    }

    /**
     * Asks the connected device to reverse its screen; device errors are mapped through
     * transferErrorCode.
     */
    public synchronized void reverseKeyScreen() throws KeyCodeException {
        try {
            if (!mEsDevice.isConnected()) {
                int errorCode = BocError.BOC_NO_DEVICE;
                throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
            }
            mEsDevice.reverseScreen();
        } catch (EsException e) {
            e.printStackTrace();
            int errorCode = BocError.transferErrorCode(e.getErrorCode());
            throw new KeyCodeException(errorCode, BocError.getErrorInformation(errorCode));
        }
    }

    /**
     * Returns the index of the first signature key pair whose certificate subject DN contains the
     * search text, or INVALID_CERT_INDEX. The search text is mediaId when it is non-empty and
     * contains the device's media id, and the device's media id when mediaId is null or empty. A
     * non-empty mediaId that does not contain it returns INVALID_CERT_INDEX at once.
     */
    private synchronized int findCertByDn(String mediaId) throws EsException {

        String tempdn =mediaId;
        if (mediaId != null && mediaId.length() > 0) {
            if (!mediaId.contains(mEsDevice.getMediaId())) {
                return INVALID_CERT_INDEX;
            }
        }else {
            tempdn =mEsDevice.getMediaId();
        }

        int[] ids = mEsDevice.getKeyPairList(EsDevice.KEY_SPEC_SIGNATURE);
        for(int index : ids){
            // readCert errors propagate as EsException and end the search; only certificates that
            // fail to parse are skipped.
            byte[] certContent = mEsDevice.readCert(index);
            ByteArrayInputStream in = new ByteArrayInputStream(certContent);
            X509Certificate x509cert;
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                x509cert = (X509Certificate) cf.generateCertificate(in);

                //Get DN and compare it to the parameter mediaId
                if(x509cert.getSubjectDN().toString().contains(tempdn))
                {
                    // An empty search text would match every DN, so it is refused here and the
                    // loop ends with INVALID_CERT_INDEX.
                    if(!tempdn.isEmpty()) {
                        Log.i("ff", ""+index);
                        return index;
                    }
                }
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        return INVALID_CERT_INDEX;
    }

}
