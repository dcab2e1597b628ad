/*
 * Adapts a single EsDevice, created through EsDeviceManager, to the IBankDevice interface as a
 * process-wide singleton, and turns device exceptions into integer result codes. A connect
 * overload stores the current device in a shared field, and the other operations read that field,
 * most of them returning 4 when it is absent or not connected. PIN, signing and key operations
 * usually select a storage area, read the PIN retry count, verify the PIN and then act, reporting
 * progress as events posted to the UI thread. Device state changes reach registered connect-status
 * listeners through an internal adapter that each connect attaches. Most mutating methods are
 * synchronized on the instance, so they run one at a time.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mividex.driver.util.BytesUtil;
import com.mividex.ibankdevice.IBankDevice;
import com.mividex.ibankdevice.IBankDeviceCommon;
import com.mividex.security.EsUtils;
import com.mividex.util.LogUtil;
import com.mividex.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class EsIBankDevice implements IBankDevice {
    private static final String TAG = EsIBankDevice.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in getInstance never sees a partly built
     * instance.
     */
    private static volatile EsIBankDevice instance = null;
    /**
     * The current device. It is set by connect, cleared by disconnect or a failed media-id check,
     * and read by nearly every other method.
     */
    private EsDevice esDevice = null;
    private EsDeviceManager esDeviceManager = null;
    private Context mContext = null;
    /**
     * Connect-status listeners in registration order. The add and remove methods keep each
     * listener in the list at most once.
     */
    private List<IBankDeviceCommon.OnConnectStatusChangedListener> listeners = new ArrayList<IBankDeviceCommon.OnConnectStatusChangedListener>();

    /**
     * Lazily creates the singleton. The Context given on later calls is ignored, because only the
     * first call builds the instance.
     */
    public static EsIBankDevice getInstance(Context context) {
        if (instance == null) {
            synchronized (EsIBankDevice.class) {
                if (instance == null) {
                    instance = new EsIBankDevice(context);
                }
            }
        }

        return instance;
    }

    private EsIBankDevice(Context context) {
        // Keeps the application context rather than the caller's context, so the long-lived
        // singleton holds no reference to a short-lived component.
        mContext = context.getApplicationContext();
        esDeviceManager = EsDeviceManager.getInstance(mContext);
    }

    public EsDevice getEsDevice() {
        return esDevice;
    }

    /**
     * Register a listener for device connect status
     */
    @Override
    public void addConnectStatusListener(IBankDeviceCommon.OnConnectStatusChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Unregister a listener
     */
    @Override
    public void removeConnectStatusListener(IBankDeviceCommon.OnConnectStatusChangedListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Forwards state changes from the current EsDevice to every registered listener, attaching a
     * payload that depends on the status.
     */
    private EsDevice.OnStateChangeListener onStateChangeListener = new EsDevice.OnStateChangeListener() {

        @Override
        public void onStateChange(int status, EsDevice esDevice) {
            for (IBankDeviceCommon.OnConnectStatusChangedListener listener : listeners) {
                // Default payload: a fresh Object unless the status needs a specific value.
                Object obj = new Object();
                // Status 4 is only expected from a Bluetooth device. The cast throws
                // ClassCastException if another EsDevice type ever reports it.
                if (status == 4) {
                    // pairing: pass the pairing number along
                    EsBluetoothDevice bluetoothDevice = (EsBluetoothDevice)esDevice;
                    obj = bluetoothDevice.getPairingNumber();
                } else if (status == 0) {
                    // On status 0 the adapter detaches itself from that device, so that device's
                    // later state changes are no longer forwarded.
                    esDevice.removeStateListener(onStateChangeListener);
                }

                listener.onStateChange(status, obj);
            }
        }
    };

    /**
     * Connect type 1 builds the device from descriptor 1, optionally checking its media id against
     * data. Type 2 needs data and looks the device up by that string. Any other type returns 3.
     */
    @Override
    public synchronized int connect(int connectType, byte[] data) {
        if (connectType == 1) {
            esDevice = esDeviceManager.createDevice(new EsDeviceDescriptor(1));
            // The state listener is attached before connect() so that state changes raised during
            // the connection reach the listeners.
            esDevice.addStateListener(onStateChangeListener);
            if (esDevice.connect()) {
                if (data != null) {
                    try {
                        // Converts the expected media id from bytes using the platform default
                        // charset.
                        String xMediaID = new String(data);
                        // A mismatch disconnects and forgets the device and returns 14. For
                        // example, if the device reports a different id from the one in data, the
                        // caller gets 14, not 0.
                        if (!esDevice.getMediaId().equals(xMediaID)) {
                            esDevice.disconnect();
                            esDevice = null;
                            return 14;
                        }
                    } catch (EsException e) {
                        // A failure while reading the media id also drops the connection and
                        // returns 5, the same code as a failed connect.
                        esDevice.disconnect();
                        esDevice = null;
                        return 5;
                    }
                }

                return 0;
            } else {
                return 5;
            }
        } else if (connectType == 2) {
            // Type 2 cannot search without a media id, so null data returns 3 before any lookup.
            if (data == null) {
                return 3;
            } else {
                String xMediaID = new String(data);
                LogUtil.i(TAG, "start find device");
                // The lookup may take time; the surrounding log lines mark its start and end. A
                // null result means no matching device and returns 4.
                EsDeviceInfo deviceInfo = esDeviceManager.getDeviceInfoByData(xMediaID);
                LogUtil.i(TAG, "stop find device");
                if (deviceInfo != null) {
                    esDevice = esDeviceManager.createDevice(new EsDeviceDescriptor(2, deviceInfo));
                    esDevice.addStateListener(onStateChangeListener);
                    LogUtil.i(TAG, "start connect device");
                    boolean success = esDevice.connect();
                    LogUtil.i(TAG, "stop connect device");
                    if (success) {
                        return 0;
                    } else {
                        return 5;
                    }
                } else {
                    return 4;
                }
            }
        }

        return 3;
    }

    /**
     * Connects to a known Bluetooth device. When GATT service bytes are given they go into the
     * device info along with 0; otherwise the device info is built from the device alone.
     */
    @Override
    public synchronized int connect(BluetoothDevice bluetoothdevice, byte[] gattservices) {
        if (bluetoothdevice == null) {
            return 3;
        }

        EsDeviceInfo deviceInfo = null;
        if (gattservices != null) {
            deviceInfo = EsDeviceInfo.create(bluetoothdevice, 0, gattservices);
        } else {
            deviceInfo = EsDeviceInfo.create(bluetoothdevice);
        }

        esDevice = esDeviceManager.createDevice(new EsDeviceDescriptor(2, deviceInfo));
        esDevice.addStateListener(onStateChangeListener);

        boolean success = esDevice.connect();
        if (success) {
            return 0;
        }

        return 5;
    }

    /**
     * Always returns 0 and always clears the field, whether or not a device was present or
     * connected.
     */
    @Override
    public synchronized int disconnect() {
        if (esDevice != null && esDevice.isConnected()) {
            esDevice.disconnect();
        }

        esDevice = null;

        return 0;
    }

    /**
     * Returns 0 when there is no device, otherwise whatever state the device reports. isConnected
     * treats state 2 as connected.
     */
    @Override
    public int getConectionState() {
        if (esDevice == null) {
            return 0;
        }

        return esDevice.getState();
    }

    @Override
    public boolean isConnected() {
        return getConectionState() == 2;
    }

    /**
     * Returns 0 unless a device is present and connected.
     */
    @Override
    public int getType() {
        if (esDevice != null && esDevice.isConnected()) {
            return esDevice.getType();
        }

        return 0;
    }

    /**
     * Fills info from the media id and the PIN info array for PIN 1: index 0 is the remaining
     * retries, 1 the maximum, and 2 is compared with 1 for the default-PIN flag.
     */
    @Override
    public synchronized int getDeviceInfo(IBankDeviceCommon.DeviceInfo info) {
        if (info == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            info.mediaId = esDevice.getMediaId();
            int pinRetry[] = esDevice.getPinInfo(1);
            info.retry = pinRetry[0];
            info.maxRetry = pinRetry[1];
            info.isDefaultPin = pinRetry[2] == 1 ? true : false;

            return 0;
        } catch (EsException e) {
            // A device error is reported through its error code rather than a fixed value, so
            // callers see device-specific codes.
            return e.getErrorCode();
        }
    }

    @Override
    public synchronized int getBatteryStatus(IBankDeviceCommon.BatteryStatus status) {
        if (status == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            status.value = esDevice.getBatteryStatus();

            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    @Override
    public int rotateScreen(int direction) {
        // Only directions 0, 1 and 2 are accepted; anything else returns 3 before the device is
        // touched.
        if (direction != 1 && direction != 0 && direction != 2) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.reverseScreen(direction);
            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    @Override
    public synchronized int readCertificate(int keyFlag, int certlevel, ByteArrayOutputStream cert) {
        // keyFlag must have at least one of its low three bits set. For example 1, 4 and 6 pass,
        // while 8 gives 8 & 7 == 0 and returns 3. certlevel must be 1 or 2.
        if ((keyFlag & 7) == 0
                || !(certlevel == 1 || certlevel == 2) || cert == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            // The device call takes the level first and the flag second.
            byte[] certData = esDevice.readCert(certlevel, keyFlag);

            try {
                cert.write(certData);
            } catch (IOException e) {
                // A stream write failure returns 1, separate from device error codes.
                return 1;
            }
        } catch (EsException e) {
            return e.getErrorCode();
        }

        return 0;
    }

    /**
     * Selects a storage area, checks that PIN retries remain, verifies identifier as PIN 1 and
     * then signs the hash with keyFlag, posting progress events along the way.
     */
    @Override
    public synchronized int signHashValue(String identifier, int keyFlag, byte[] hashValue,
                                          ByteArrayOutputStream signedData, DeviceEventListener listener) {
        if (identifier == null || hashValue == null || signedData == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            // The constant -2147483642 selects storage 5; every other keyFlag selects storage 1.
            if (keyFlag == -2147483642) {
                selectStorage(5);
            } else {
                selectStorage(1);
            }

            int pinRetry[] = esDevice.getPinInfo(1);
            // No retries left returns 10 before any PIN attempt is made.
            if (pinRetry[0] == 0) {
                return 10;
            }

            // Event 2 carries 256 plus the remaining retries, so 3 retries gives 259.
            postEvent(listener, 2, 256 + pinRetry[0]);

            boolean pinVerified = false;
            try {
                pinVerified = esDevice.verifyPin(1, identifier);
            } catch (EsException e) {
                postEvent(listener, 130, 517);

                return e.getErrorCode();
            }
            if (!pinVerified) {
                // On a wrong PIN the event carries the retries that should now remain: with 3
                // before the attempt, 256 + 2 = 258. The method then returns 8.
                postEvent(listener, 130, 256 + (pinRetry[0] - 1));

                return 8;
            } else {
                postEvent(listener, 130, 514);
            }

            byte[] result = esDevice.signHashValue(keyFlag, hashValue);
            try {
                signedData.write(result);
            } catch (IOException e) {
                return 1;
            }

            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Finds a suitable key pair, verifies the PIN, then signs the UTF-8 text of message
     * synchronously with identifier passed through, posting events for PIN and signing stages.
     */
    @Override
    public synchronized int signMessage(String identifier, String pin, int signType, byte[] message,
                                        ByteArrayOutputStream signedData, DeviceEventListener listener) {
        if (identifier == null || pin == null || message == null || signedData == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            int pinRetry[] = esDevice.getPinInfo(1);
            if (pinRetry[0] == 0) {
                return 10;
            }

            // find certificate
            int keyPairIndex = -1;
            // Lists the key pairs for flag 7. An empty list returns 11 before the search loop.
            int keyPairList[] = esDevice.getKeyPairList(7);
            if (keyPairList.length == 0) {
                return 11;
            }

            for (int index : keyPairList) {
                int usage = esDevice.getKeyPairUsage(index);
                // A key pair is considered when usage bit 2 is set or usage is 0. For example
                // usage 6 and 0 pass, while usage 4 is skipped.
                if ((usage & 2) != 2 && usage != 0) {
                    continue;
                }

                int refAlg = esDevice.getKeyPairAlg(index);
                // With signType equal to -2147483642 only algorithm 3 key pairs match; with any
                // other signType only non-3 algorithms match.
                if ((signType == -2147483642 && refAlg == 3)
                        || (signType != -2147483642 && refAlg != 3)) {
                    try {
                        // Reading the certificate acts as a probe. The first matching key pair
                        // whose certificate can be read wins; unreadable ones are logged and
                        // skipped.
                        esDevice.readCert(index);
                        keyPairIndex = index;
                        break;
                    } catch (EsException e) {
                        LogUtil.w(TAG, e.getLocalizedMessage());
                        continue;
                    }
                }
            }

            // No usable key pair returns 12.
            if (keyPairIndex == -1) {
                return 12;
            }

            esDevice.readCert(keyPairIndex);

            postEvent(listener, 2, 256 + pinRetry[0]);

            boolean pinVerified = false;
            try {
                pinVerified = esDevice.verifyPin(1, pin);
            } catch (EsException e) {
                postEvent(listener, 130, 517);

                return e.getErrorCode();
            }

            if (!pinVerified) {
                postEvent(listener, 130, 256 + (pinRetry[0] - 1));

                return 8;
            } else {
                postEvent(listener, 130, 514);
            }

            // start sign
            postEvent(listener, 1, 513);

            String plainText;
            try {
                // UTF-8 is always present on Android, so the default-charset fallback is
                // defensive.
                plainText = new String(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.i(TAG, e.getLocalizedMessage());
                plainText = new String(message);
            }

            try {
                byte[] preSigned = esDevice.signMessage(keyPairIndex, signType, plainText, identifier);
                postEvent(listener, 129, 514);
                try {
                    signedData.write(preSigned);
                } catch (IOException e) {
                    return 1;
                }
            } catch (EsException e) {
                // The inner error code picks the final event: 516 for a key timeout, 515 for a
                // user cancel, 517 otherwise. The return value is still the outer error code.
                if (e.getInnerErrorCode() == EsException.ERROR_COS_KEY_TIMEOUT) {
                    postEvent(listener, 129, 516);
                } else if (e.getInnerErrorCode() == EsException.ERROR_COS_USER_CANCELED) {
                    postEvent(listener, 129, 515);
                } else {
                    postEvent(listener, 129, 517);
                }

                return e.getErrorCode();
            }

        } catch (EsException e) {
            return e.getErrorCode();
        }

        return 0;
    }

    /**
     * Same key search and PIN flow as signMessage, but signing is asynchronous: the callback
     * stores its result in resultCode and this thread waits on an EsLock until the callback
     * releases it.
     */
    public synchronized int signMessageInsert(String identifier, String pin, int signType, byte[] message,
            ByteArrayOutputStream signedData, DeviceEventListener listener) {
        if (identifier == null || pin == null || message == null || signedData == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            int pinRetry[] = esDevice.getPinInfo(1);
            if (pinRetry[0] == 0) {
                return 10;
            }

            // find certificate
            int keyPairIndex = -1;
            int keyPairList[] = esDevice.getKeyPairList(7);
            if (keyPairList.length == 0) {
                return 11;
            }

            for (int index : keyPairList) {
                int usage = esDevice.getKeyPairUsage(index);
                if ((usage & 2) != 2 && usage != 0) {
                    continue;
                }

                int refAlg = esDevice.getKeyPairAlg(index);
                if ((signType == -2147483642 && refAlg == 3)
                        || (signType != -2147483642 && refAlg != 3)) {
                    try {
                        esDevice.readCert(index);
                        keyPairIndex = index;
                        break;
                    } catch (EsException e) {
                        LogUtil.w(TAG, e.getLocalizedMessage());
                        continue;
                    }
                }
            }

            if (keyPairIndex == -1) {
                return 12;
            }

            esDevice.readCert(keyPairIndex);

            postEvent(listener, 2, 256 + pinRetry[0]);

            boolean pinVerified = false;
            try {
                pinVerified = esDevice.verifyPin(1, pin);
            } catch (EsException e) {
                postEvent(listener, 130, 517);

                return e.getErrorCode();
            }

            if (!pinVerified) {
                postEvent(listener, 130, 256 + (pinRetry[0] - 1));

                return 8;
            } else {
                postEvent(listener, 130, 514);
            }

            // start sign
            postEvent(listener, 1, 513);

            String plainText;
            try {
                plainText = new String(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.i(TAG, e.getLocalizedMessage());
                plainText = new String(message);
            }

            final ByteArrayOutputStream output = signedData;
            final DeviceEventListener listener2 = listener;
            // A one-element array so the anonymous callback can set the result. It starts at 1,
            // which is returned if the callback never changes it.
            final int resultCode[] = {1};

            // blocks until the sign callback has delivered its result
            final EsLock lock = new EsLock();
            esDevice.signMessage(keyPairIndex, signType, plainText, identifier, new EsSignListener() {
                @Override
                public void onSignMessageShowOnKey(EsDevice esDevice) {
                }

                @Override
                public void onSignResult(EsDevice esDevice, int err, byte[] signData) {
                    if (err == 0) {
                        try {
                            output.write(signData);
                            resultCode[0] = 0;
                            postEvent(listener2, 129, 514);
                        } catch (IOException e) {
                            resultCode[0] = 1;
                            postEvent(listener2, 129, 517);
                        }
                    } else {
                        if (err == EsException.ERROR_COS_KEY_TIMEOUT) {
                            resultCode[0] = 7;
                            postEvent(listener2, 129, 516);
                        } else if (err == EsException.ERROR_COS_USER_CANCELED) {
                            resultCode[0] = 6;
                            postEvent(listener2, 129, 515);
                        } else {
                            resultCode[0] = 1;
                            postEvent(listener2, 129, 517);
                        }
                    }
                    // Releases the waiting thread only after the result and event have been set.
                    lock.unlock();
                }
            });

            // Blocks the calling thread, while it still holds this object's monitor, until
            // onSignResult runs. Other synchronized calls wait until then.
            lock.lock();

            return resultCode[0];

        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Selects keyFlag's storage, checks the retries, then changes PIN 1. The start event is 3, and
     * results are reported as 131 events.
     */
    @Override
    public synchronized int changePin(String oldPin, String newPin, int keyFlag, DeviceEventListener listener) {
        if (oldPin == null || newPin == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.selectStorage(keyFlag);

            int pinRetry[] = esDevice.getPinInfo(1);
            if (pinRetry[0] == 0) {
                return 10;
            }

            postEvent(listener, 3, 256 + pinRetry[0]);

            if (esDevice.changePin(1, oldPin, newPin)) {
                postEvent(listener, 131, 514);

                return 0;
            } else {
                // A rejected old PIN reports 256 plus the expected remaining retries and returns
                // 8, the same scheme as verifyPin.
                postEvent(listener, 131, 256 + (pinRetry[0] - 1));

                return 8;
            }
        } catch (EsException e) {
            // Any EsException here, including one from selectStorage or getPinInfo, posts a 131
            // event chosen by the inner code before returning the outer code.
            if (e.getInnerErrorCode() == EsException.ERROR_COS_KEY_TIMEOUT) {
                postEvent(listener, 131, 516);
            } else if (e.getInnerErrorCode() == EsException.ERROR_COS_USER_CANCELED) {
                postEvent(listener, 131, 515);
            } else {
                postEvent(listener, 131, 517);
            }

            return e.getErrorCode();
        }
    }

    /**
     * Generates a key pair on the device, builds a PKCS#10 request body from its public key and
     * subject, signs it with the new key, and writes the complete request to p10. The new key pair
     * index goes into outPramary[0].
     */
    @Override
    public synchronized int generateCompleteP10(String issuer, String subject, boolean signDevice, int usage,
            int alg, int hashAlg, int[] outPramary, ByteArrayOutputStream p10) {
        if (outPramary == null) {
            return 3;
        }

        // Key type 1 is used only for alg 4; every other alg uses key type 2.
        int keyType = 2;
        if (alg == 4) {
            keyType = 1;
        }

        // The private selectStorage overload maps usage 1 or 2 and usage 3 to storage areas. Any
        // other usage yields -1, so this returns 3.
        if (selectStorage(alg, usage) != 0) {
            LogUtil.e(TAG, "invalid usage or asymAlgorith");
            return 3;
        }

        EsDevice.EsKeyPair keyPairGen;
        try {
            keyPairGen = esDevice.generateKeypair(issuer, usage, keyType, alg);

            byte[] tbs = EsUtils.generateP10RequestInfo(keyPairGen.publicKey, subject, signDevice);

            // The issuer string is what verifyPin receives here, before the new key signs the
            // request body.
            esDevice.verifyPin(1, issuer);

            byte[] signedTbs = esDevice.signHashValue(keyPairGen.getKeyPairIndex(), hashAlg, tbs);

            byte[] output = EsUtils.generateCompleteP10(tbs, signedTbs, hashAlg);
            // A null assembly result from EsUtils returns 3 and writes nothing to p10.
            if (output == null) {
                return 3;
            }

            p10.write(output);

            // The index is written only after p10 has received the request, so a failed write
            // leaves outPramary unchanged.
            outPramary[0] = keyPairGen.getKeyPairIndex();

            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        } catch (IOException e) {
            return 3;
        }
    }

    /**
     * Selects storage 6, then forwards alg as the fourth argument of importKeyPairSKF.
     */
    @Override
    public int importKeyPair(String issuer, int storage, int usage, int alg, byte[] data) {
        selectStorage(6);
        return importKeyPairSKF(issuer, storage, usage, alg, data);
    }

    public int importKeyPairCFCA(String issuer, int storage, int usage, byte[] data) {
        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.importKeyPairCFCA(issuer, storage, usage, data);
            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    public int importKeyPairSKF(String certLabel, int storage, int usage, int unknowParam, byte[] data) {
        // Logs before the connection check, so it runs even when the method returns 4.
        LogUtil.i(TAG, "envelopedData: " + BytesUtil.byteArrayToInt(data));

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.importKeyPairSKF(certLabel, storage, usage, unknowParam, data);
            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    @Override
    public int removeKeypair(int keyFlag, int index, int usage) {
        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.removeKeypair(keyFlag, index, usage);

            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Chooses a storage flag from storageType and usage bit 4, verifies the PIN against that
     * storage, then writes the certificate.
     */
    @Override
    public synchronized int writeCertificate(byte[] certData, String pin, int storageType, int usage) {
        int keyFlag;

        // storageType 3 maps to 6 or 5, and any other storageType to 2 or 1, depending on usage
        // bit 4. For example storageType 3 with usage 5 gives 5 & 4 == 4, so keyFlag 6.
        if (storageType == 3) {
            if ((usage & 4) == 4) {
                keyFlag = 6;
                selectStorage(keyFlag);
            } else {
                keyFlag = 5;
                selectStorage(keyFlag);
            }
        } else {
            if ((usage & 4) == 4) {
                keyFlag = 2;
                selectStorage(keyFlag);
            } else {
                keyFlag = 1;
                selectStorage(keyFlag);
            }
        }

        // Runs the full verifyPin flow with a listener that ignores events. Java monitors are
        // reentrant, so calling this synchronized method from here does not deadlock.
        int result = verifyPin(pin, keyFlag, new DeviceEventListener() {
            @Override
            public void onDeviceEvent(int event, int arg1) {
            }
        });

        if (result != 0) {
            return result;
        }

        try {
            esDevice.writeCertificate(certData);
        } catch (EsException e) {
            return e.getErrorCode();
        }

        return 0;
    }

    /**
     * Decrypts through the device without a key pair index and writes the result to decryptData. A
     * device error returns its code, and a stream failure returns 3.
     */
    @Override
    public synchronized int asymDecrypt(String keyName, int keyFlag, int keyBits, byte[] plain,
            ByteArrayOutputStream decryptData) {
        if (esDevice == null || (esDevice != null && !esDevice.isConnected())) {
            return 4;
        }

        LogUtil.i(TAG, "start asymDecrypt");

        try {
            decryptData.write(esDevice.asymDecryptWithoutIndex(keyName, keyFlag, keyBits, plain));
        } catch (EsException e) {
            LogUtil.i(TAG, "asymDecrypt failed");
            return e.getErrorCode();
        } catch (IOException e) {
            LogUtil.i(TAG, "asymDecrypt failed");
            return 3;
        }

        LogUtil.i(TAG, "asymDecrypt success");

        return 0;
    }

    /**
     * Selects the storage for keyFlag, refuses with 10 when no retries remain, and verifies PIN 1.
     * It posts 2 before the attempt and 130 after it, returning 0 or 8.
     */
    @Override
    public synchronized int verifyPin(String pin, int keyFlag, DeviceEventListener listenerWrapper) {
        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.selectStorage(keyFlag);
            int pinRetry[] = esDevice.getPinInfo(1);
            if (pinRetry[0] == 0) {
                return 10;
            }

            postEvent(listenerWrapper, 2, 256 + pinRetry[0]);

            boolean pinVerified = false;
            try {
                pinVerified = esDevice.verifyPin(1, pin);
            } catch (EsException e) {
                postEvent(listenerWrapper, 130, 517);

                return e.getErrorCode();
            }

            // Success posts 514. Failure posts 256 + retries - 1, so 3 retries before the attempt
            // gives 258.
            postEvent(
                    listenerWrapper,
                    130,
                    pinVerified ? 514
                            : (256 + pinRetry[0] - 1));

            if (pinVerified)
                return 0;
            else {
                return 8;
            }
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Delivers the event asynchronously on the UI thread, so listeners may run after the calling
     * method has returned. A null listener is skipped.
     */
    private void postEvent(final DeviceEventListener listener, final int code, final int param) {
        if (listener != null) {
            ThreadUtil.UI_THREAD_HANDLER.post(new Runnable() {

                @Override
                public void run() {
                    listener.onDeviceEvent(code, param);
                }

            });
        }
    }

    @Override
    public int enumApplication(List<String> appNameList) {
        if (appNameList == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            // The device adds the application names to the caller's list.
            esDevice.enumApplication(appNameList);
            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    @Override
    public int selectApplication(String appName) {
        if (appName == null) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.selectApplication(appName);
            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Rejects a flag of zero or below with 3, then returns 4 without a connected device. Device
     * errors return their code.
     */
    public int selectStorage(int flag) {
        if (flag <= 0) {
            return 3;
        }

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.selectStorage(flag);
            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    @Override
    public int importKeyPair(String certLabel, int storage, int usage, byte[] data) {
        LogUtil.i(TAG, "envelopedData: " + BytesUtil.byteArrayToInt(data));

        if (esDevice == null || !esDevice.isConnected()) {
            return 4;
        }

        try {
            esDevice.importKeyPairSKF(certLabel, storage, usage, data);
            return 0;
        } catch (EsException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Maps usage and alg bit 4 to a storage flag. Usage 1 or 2 gives 2 when the bit is set and 1
     * otherwise; usage 3 gives 6 or 5. For example alg 4 with usage 3 selects 6, and any other
     * usage returns -1 without touching the device.
     */
    private int selectStorage(int alg, int usage) {
        int ret = -1;
        switch (usage) {
        case 1:
        case 2:
            ret = ((alg & 4) == 4) ? selectStorage(2)
                    : selectStorage(1);
            break;
        case 3:
            ret = ((alg & 4) == 4) ? selectStorage(6)
                    : selectStorage(5);
            break;
        }
        return ret;
    }
}
