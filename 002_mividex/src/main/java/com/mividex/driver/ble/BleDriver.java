/*
 * Drives one Bluetooth LE GATT link to a key device that exposes either the FFC-style service
 * (short or long UUID) or the serviceA/serviceB characteristics. It connects, discovers services,
 * works out the key variant, handles bonding and the FFC1 read, sends connection parameters, and
 * then reports the outcome through ConnectCallback or DisconnectCallback. Incoming data
 * notifications go into a 4096-byte ring buffer that callers drain with readBuffer, and outgoing
 * data goes out through sendData in 18- or 20-byte writes. Most steps start an asynchronous GATT
 * operation and then sleep-poll a flag that the BluetoothGattCallback sets, so those waits only
 * end if the callbacks run on another thread. Failures set needReconnect and call disconnectGatt,
 * and the resulting disconnect leads to reconnectLoop, which either starts another attempt or ends
 * with onDisconnected.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.mividex.driver.util.BytesUtil;
import com.mividex.driver.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleDriver {
    final static String TAG = BleDriver.class.getSimpleName();
    /**
     * Static, so every instance shares it, and each constructor overwrites it with the adapter
     * from BleConnectManager. Most public entry points check it for null before they touch the
     * GATT.
     */
    static BluetoothAdapter bluetoothAdapter = null;
    String address = null;
    /**
     * Set both from the return value of connectGatt on the main thread and from
     * onConnectionStateChange. closeGatt and the reconnect thread clear it, and getServices and
     * most helpers treat null as "no link".
     */
    private BluetoothGatt gatt = null;
    Context context;
    /**
     * Guards onConnected and onDisconnected so each one reads and changes connectId atomically.
     * Once onDisconnected has zeroed connectId, later calls to either one return without reporting
     * anything.
     */
    private final Object connectLock = new Object();
    /**
     * Holds the last BluetoothProfile state the callback reported, or -1 before any report. The
     * duplicate check in onConnectionStateChange and isNotConnected both read it, and connect and
     * connectWithTimeout reset it to -1.
     */
    private int connectionState = -1;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Looper thread created once in the static block and shared by every instance. The long
     * blocking setup runnables and reconnectLoop all run on it one after another, so while one is
     * sleeping in a poll, later posts wait their turn.
     */
    public final static Handler callbackHandler;

    static {
        HandlerThread handlerThread = new HandlerThread(BleDriver.class.getName());
        handlerThread.start();
        callbackHandler = new Handler(handlerThread.getLooper());
    }

    public final static UUID descriptorUuid;

    // Client Characteristic Configuration descriptor, expanded from its 16-bit form
    static {
        String shortUuid = "2902";
        UUID uuid;
        if (!shortUuid.matches(".{4}")) {
            uuid = null;
        } else {
            uuid = UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
        }
        descriptorUuid = uuid;
    }

    /**
     * The serviceA group: isIsscService looks for charA1 or charA2, sendPacket writes to charA3,
     * and charA4 is matched together with FFC1 for read results and write acknowledgements.
     */
    private UUID serviceA = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private UUID charA1 = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
    private UUID charA2 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private UUID charA3 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private UUID charA4 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    /**
     * The serviceB group: charB1 and charB1Alt carry incoming data into the ring buffer, charB2
     * goes into notifyBuffer and marks an FFC-type device, and sendConfigData falls back to charC
     * when no FFC2 is found.
     */
    private UUID serviceB = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private UUID charB1 = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private UUID charB1Alt = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private UUID charB2 = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249617");
    private UUID charC = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB4");

    /**
     * The FFC group: FFC1 is the send target and is read to trigger pairing, FFC2 is the config
     * channel read by readConfig and written by sendConfigData, FFC3 carries incoming data, and
     * FFC4 goes into notifyBuffer.
     */
    private UUID serviceFfc1 = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
    private UUID charFfc1 = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
    private UUID charFfc2 = UUID.fromString("0000FFC2-0000-1000-8000-00805f9b34fb");
    private UUID charFfc3 = UUID.fromString("0000FFC3-0000-1000-8000-00805f9b34fb");
    private UUID charFfc4 = UUID.fromString("0000FFC4-0000-1000-8000-00805f9b34fb");

    private UUID deviceInfoService = UUID.fromString("180a-0000-1000-8000-00805f9b34fb");
    private UUID firmwareCharacteristic = UUID.fromString("2a26-0000-1000-8000-00805f9b34fb");
    private UUID softwareCharacteristic = UUID.fromString("2a28-0000-1000-8000-00805f9b34fb");

    /**
     * Set by onCharacteristicRead when the version characteristics arrive. readFirmwareVersion and
     * readSoftwareVersion clear the flag when they take the value.
     */
    private boolean firmwareVersionReady = false;
    private boolean softwareVersionReady = false;
    private String firmwareVersion = "";
    private String softwareVersion = "";

    /**
     * Matched alongside the short FFC UUIDs in every lookup, so either form of the service takes
     * the same code path.
     */
    private UUID serviceLong = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
    private UUID charLongFfc1 = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
    private UUID charLongFfc2 = UUID.fromString("3046FFC2-dac4-457f-afda-f2ad97f48a43");
    private UUID charLongFfc3 = UUID.fromString("3046FFC3-dac4-457f-afda-f2ad97f48a43");
    private UUID charLongFfc4 = UUID.fromString("3046FFC4-dac4-457f-afda-f2ad97f48a43");


    /**
     * Handed to both callbacks after its handle is set to the current connectId.
     */
    private DeviceImpl device = null;
    /**
     * Static, so ids keep increasing across instances. connect gives each new session the next
     * value, which keeps connectId nonzero while that session is active.
     */
    private static int connectIdSeed = 0;
    /**
     * Written under stateLock by the first state callback of an attempt. The watcher thread in
     * connectWithTimeout polls it to decide whether connectGatt ever answered.
     */
    private boolean connectStateReceived = false;
    /**
     * Set when that watcher gives up. Any state callback that arrives afterwards only records
     * connectStateReceived and returns.
     */
    private boolean connectStopped = false;
    private Object stateLock = new Object();
    /**
     * Set once a direct-link key has had its connection parameters sent. While it is true, a later
     * STATE_CONNECTED report skips service discovery, and only connect() clears it.
     */
    private boolean paramsUpdated = false;
    /**
     * Read by reconnectLoop once the link is down: true starts a new attempt, false ends the
     * session through onDisconnected. connectWithTimeout resets it to false for each attempt.
     */
    private boolean needReconnect = false;
    private int connectTimeoutMs = 0;
    /**
     * Set before reconnectLoop spawns a reconnect thread and cleared after connectWithTimeout
     * returns, so a second loop that arrives meanwhile does not start a parallel attempt.
     */
    private boolean reconnecting = false;
    /**
     * Set by both onConnected and onDisconnected. The watchdog thread started in connect stops
     * polling once it sees it.
     */
    boolean connectionDone = false;
    private boolean configRead = false;
    private boolean configReadDone = false;
    /**
     * Holds the first bytes of the last successful FFC2 read, up to 20. readConfig interprets
     * bytes 0 to 2.
     */
    private byte[] configBuffer = new byte[20];
    /**
     * Outcome flags for a pending FFC1 or charA4 read. The wait loops clear them before each read
     * and poll until one becomes true. rxReadStatus keeps the GATT status of a failed read.
     */
    private boolean rxReadOk = false;
    private boolean rxReadFailed = false;
    private int rxReadStatus = 0;
    /**
     * Derived in readConfig from config byte 1 (value above 3), and checked before a failed FFC1
     * read can still count as connected.
     */
    private boolean supportsFastParams = false;
    /**
     * Derived in readConfig from config byte 0 being 1.
     */
    private boolean interactiveKeyFlag = false;
    /**
     * Set by onDescriptorWrite once notification on FFC3, charB1 or charB1Alt is confirmed on an
     * FFC-type device. setTxNotify polls it.
     */
    private boolean txNotifyReady = false;
    /**
     * Latest FFC4 or charB2 notification payload. Each notification overwrites it and is cut to
     * 256 bytes, with notifyLength giving the stored count.
     */
    private byte[] notifyBuffer = new byte[256];
    private int notifyLength = 0;
    /**
     * Counts failed attempts in this session. reconnectLoop stops adding attempts at
     * maxConnectAttempts, and onConnected and onDisconnected set it to Integer.MAX_VALUE to block
     * any further reconnect.
     */
    private int reconnectCount = 0;
    /**
     * Counts link-level connects in this session. The reconnect thread compares it with
     * reconnectCount to decide when to remove the bond before the last attempt.
     */
    private int connectSuccessCount = 0;
    private final int maxConnectAttempts = 5;
    /**
     * Lets reconnectLoop count an unexpected drop as a new attempt. disconnectGatt and the
     * direct-link success path clear it, so after a deliberate disconnect only needReconnect
     * decides.
     */
    private boolean autoReconnect = true;
    /**
     * Start of the whole connect() session. reconnectLoop measures its budget, connectTimeoutMs
     * plus extraTimeoutMs, from here.
     */
    private long connectStartTime = SystemClock.elapsedRealtime();
    /**
     * Extra waiting time added by the FFC setup on each service discovery: 15000 ms for a
     * non-interactive key, 50000 ms for an interactive one. It adds up across reconnects in one
     * session, so two interactive attempts give 100000 ms. connect() resets it to 0.
     */
    long extraTimeoutMs = 0;
    private long longKeyTimeoutMs = 50000;
    private long shortKeyTimeoutMs = 15000;
    /**
     * Means a pairing started, either because the receiver saw ACTION_PAIRING_REQUEST or because
     * bondDevice saw a system bond. connectWithTimeout clears it for each attempt, and while it is
     * set reconnectLoop does not count a drop as an automatic retry.
     */
    private boolean bonded = false;
    /**
     * 1 for a direct-link key, 2 for a key that needs TX notify and config, 3 for an interactive
     * key. The interactive value picks the 50000 ms bonding timeout.
     */
    private int keyVersion = 1;

    private ConnectCallback connectCallback;

    /**
     * Called on a newly started thread, with the device handle set to the session's connectId.
     */
    public static abstract interface ConnectCallback {
        public abstract void onConnect(Device device, String address);
    }

    /**
     * Also called on a newly started thread. status is always the fixed code that onDisconnected
     * passes.
     */
    public static abstract interface DisconnectCallback {
        public abstract void onDisconnect(Device device, String address, int status);
    }

    private DisconnectCallback disconnectCallback;

    public final void setConnectCallback(ConnectCallback callback) {
        this.connectCallback = callback;
    }

    public final void setDisconnectCallback(DisconnectCallback callback) {
        this.disconnectCallback = callback;
    }


    /**
     * Creates the DeviceImpl given to callbacks and replaces the shared static adapter. No
     * connection starts until connect is called.
     */
    public BleDriver(Context context) {
        this.context = context;
        device = new DeviceImpl(this.context);
        bluetoothAdapter = BleConnectManager.getInstance(this.context).getAdapter();
        reconnectCount = 0;
        connectionState = -1;
    }

    public final String getAddress() {
        return address;
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Runs on whatever thread the platform delivers GATT events on. Its methods mostly set flags
     * and counters that the blocking helpers poll, and they post any long work to callbackHandler
     * or mainHandler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // connectWithTimeout sets connectionState to -1, so the first report of each attempt
            // always gets past this check. Repeated reports of the same state are dropped.
            if (connectionState == newState) {
                LogUtil.d(TAG, String.format("duplicate driver state:%d", newState));
                return;
            }
            connectionState = newState;
            // Any state change means the disconnect, or the link, has answered. Cancelling here
            // stops the 2 s fallback in disconnectGatt from also closing the GATT and posting a
            // second reconnect.
            if (disconnectTimer != null) {
                disconnectTimer.cancel();
                disconnectTimer.purge();
                disconnectTimer = null;
            }
            LogUtil.i(TAG, "onConnectionStateChange, status: " + status);

            synchronized (stateLock) {
                connectStateReceived = true;
                if (connectStopped) {
                    LogUtil.i(TAG, "stop connect");
                    return;
                }
            }

            // 判断是否需要再次连接服务
            if (paramsUpdated || newState != 2) {
                // Three cases: newState 0 (disconnected) posts reconnectLoop; any other state
                // except 2, or state 2 after paramsUpdated, is only logged; state 2 on a fresh
                // attempt continues in the else branch below with service discovery.
                if (newState == 0) {
                    LogUtil.i(TAG, "status change, newState: " + newState);
                    postReconnect();
                } else {
                    LogUtil.i(TAG, "status change, newState: " + newState);
                }
            } else {
                BleDriver.this.gatt = gatt;
                // Counts successful link-level connects. The reconnect thread uses this count to
                // find the final attempt.
                connectSuccessCount++;

                // Service discovery starts 500 ms after the connect, on the main thread. If
                // discoverServices cannot start, the attempt counts as a failure and the link is
                // torn down with a reconnect requested.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        boolean bSuccess = false;
                        if (BleDriver.this.gatt != null) {
                            bSuccess = BleDriver.this.gatt.discoverServices();
                        }

                        if (!bSuccess) {
                            LogUtil.i(TAG, "call dicoverServices failed and disconnect");
                            needReconnect = true;
                            reconnectCount++;
                            disconnectGatt();
                        }
                    }
                }, 500);

                LogUtil.i(getClass().getSimpleName(), "** BLE 驱动已连接上");
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Drops any bytes buffered from an earlier link so that readers only see data from
                // this session, and clears keyType until readConfig sets it again.
                syncReadIndex();
                keyType = 0;
                LogUtil.i(getClass().getSimpleName(), "BLE 驱动发现服务成功");
                if (isFfc1Service()) {
                    LogUtil.i(getClass().getSimpleName(), "BLE 驱动 发现es服务");
                    // The FFC setup sleeps and polls for up to tens of seconds, so it runs on
                    // callbackHandler rather than on the GATT callback thread, whose callbacks
                    // must keep flowing for the polls to end.
                    callbackHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // A key counts as direct-link when its FFC3 characteristic (short or
                            // long) allows a plain or signed write. The inner break stops at the
                            // first FFC3 found in each matching service.
                            boolean directLinkKey = false;
                            List<BluetoothGattService> svs = getServices();
                            if (svs == null) {
                                reconnectCount = reconnectCount + 1;
                                needReconnect = true;
                                disconnectGatt();
                                return;
                            } else {
                                for (BluetoothGattService sv : svs) {
                                    if (sv.getUuid().equals(serviceFfc1) || sv.getUuid().equals(serviceLong)) {
                                        for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                                            if (character.getUuid().equals(charFfc3) || character.getUuid().equals(charLongFfc3)) {
                                                if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0 || (character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                                                    LogUtil.i(TAG, "is direct link key");
                                                    directLinkKey = true;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!directLinkKey) {
                                // Non-direct keys need TX notify to work before anything else. If
                                // it fails, the attempt is retried. BleConfig.applyConfig runs
                                // next, and both config-derived flags are cleared until readConfig
                                // fills them.
                                keyVersion = 2;
                                if (!setTxNotify()) {
                                    LogUtil.e(TAG, "EsServiceSetTxNotify failed");
                                    reconnectCount++;
                                    needReconnect = true;
                                    disconnectGatt();
                                    return;
                                }
                                BleConfig.applyConfig();
                                interactiveKeyFlag = false;
                                supportsFastParams = false;
                            } else {
                                // If TX notify fails while the link is still up, the attempt is
                                // retried. If the link has already dropped, the runnable just
                                // returns and leaves the state callback to handle it. On success,
                                // the parameters are sent and the session is reported as connected
                                // whether or not that send worked.
                                keyVersion = 1;
                                if (!setTxNotify()) {
                                    LogUtil.e(TAG, "EsServiceSetTxNotify failed, try again");
                                    if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                        reconnectCount++;
                                        needReconnect = true;
                                        disconnectGatt();
                                        return;
                                    }
                                } else {
                                    autoReconnect = false;
                                    long begin = BleDriver.elapsedRealtime();
                                    if (!updateConnectionParam()) {
                                        LogUtil.i(TAG, "EsServiceUpdateConnectionParam failed!!");
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    paramsUpdated = true;
                                    long end = BleDriver.elapsedRealtime();
                                    LogUtil.i(TAG, "EsServiceUpdateConnectionParam cost time: " + (end - begin));
                                    onConnected();
                                    return;
                                }
                                return;
                            }
                            // Detects an interactive key: signed-write FFC2 is the older form and
                            // write-without-response FFC3 is the newer one. Either sets keyVersion
                            // 3. ffc1Characteristic ends up as the FFC1 of the last matching
                            // service that has one.
                            boolean nonInteractiveKey = true;
                            BluetoothGattCharacteristic ffc1Characteristic = null;
                            for (final BluetoothGattService sv : svs) {
                                if (sv.getUuid().equals(serviceFfc1) || sv.getUuid().equals(serviceLong)) {
                                    for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                                        if (character.getUuid().equals(charFfc2)) {
                                            if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
                                                LogUtil.i(TAG, "is interactive key(old version)");
                                                nonInteractiveKey = false;
                                                keyVersion = 3;
                                            }
                                        } else if (character.getUuid().equals(charFfc3) || character.getUuid().equals(charLongFfc3)) {
                                            if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                                LogUtil.i(TAG, "is interactive key(new version)");
                                                nonInteractiveKey = false;
                                                keyVersion = 3;
                                            }
                                        }
                                        if (!nonInteractiveKey) {
                                            break;
                                        }
                                    }
                                    for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                                        if (character.getUuid().equals(charFfc1) || character.getUuid().equals(charLongFfc1)) {
                                            ffc1Characteristic = character;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Lengthens both the FFC1 read wait below and the overall session
                            // budgets, e.g. 1000 + 15000 = 16000 one-millisecond polls per read
                            // attempt for a non-interactive key.
                            if (nonInteractiveKey) {
                                extraTimeoutMs += shortKeyTimeoutMs;
                            } else {
                                extraTimeoutMs += longKeyTimeoutMs;
                            }
                            bonded = false;

                            // 触发配对 和读ffc1
                            if (BleConnectManager.getInstance(context).isBondStateChanged(address)) {
                                // Used when BleConnectManager reports a change in bond state:
                                // bondDevice takes over the rest of the setup, with 15000 ms for
                                // its bond wait, or 50000 ms when keyVersion is 3.
                                long timeout = shortKeyTimeoutMs;
                                if (keyVersion == 3) {
                                    timeout = longKeyTimeoutMs;
                                }
                                bondDevice(timeout);
                                return;
                            }
                            // Up to five attempts. Each one clears the result flags, gives up
                            // quietly if the system no longer lists the device as connected, and
                            // starts a new FFC1 read. A read that cannot be started ends the loop
                            // and leads to the timeout path below.
                            for (int attempt = 0; attempt < maxConnectAttempts; attempt++) {
                                rxReadOk = false;
                                rxReadFailed = false;
                                if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                                    return;
                                }
                                LogUtil.i(TAG, " read ffc1 try " + attempt);
                                if (ffc1Characteristic != null && !BleDriver.this.gatt.readCharacteristic(ffc1Characteristic)) {
                                    LogUtil.i(TAG, "readCharacteristic ffc1 failed");
                                    break;
                                }

                                // For an already bonded device, the loop waits up to 10000
                                // one-millisecond polls for either a new pairing or a read result.
                                // If neither comes, the stored bond is removed and the attempt is
                                // retried.
                                if (BleConnectManager.getInstance(context).isBonded(address)) {
                                    boolean pairingTriggered = false;

                                    for (int i = 0; i < 10000; i++) {
                                        if (bonded || BleConnectManager.getInstance(context).isSystemBonded(address)) {
                                            LogUtil.i(TAG, "系统状态为已配对，但又重新触发了配对");
                                            pairingTriggered = true;
                                            break;
                                        }
                                        if (rxReadOk || rxReadFailed) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (!pairingTriggered && !rxReadFailed && !rxReadOk) {
                                        LogUtil.i(TAG, "没有触发配对，也没有返回结果");
                                        removeBond(address);
                                        reconnectCount = reconnectCount + 1;
                                        needReconnect = true;
                                        disconnectGatt();
                                        return;
                                    }
                                }

                                // The bound is re-evaluated on each pass, so it uses the
                                // extraTimeoutMs value current at that moment. A disconnect during
                                // the wait ends the runnable without touching any state.
                                for (int i = 0; i < 1000 + extraTimeoutMs; i++) {
                                    if (rxReadOk || rxReadFailed) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                                        return;
                                    }
                                }
                                if (rxReadOk) {
                                    LogUtil.i(TAG, " mbEsRxRead ok ");
                                    break;
                                }

                                if (rxReadFailed) {
                                    LogUtil.i(TAG, " mbEsRxReadFailed, status: " + rxReadStatus);
                                    // Only for this one failure status, the GATT cache is cleared
                                    // and the loop pauses 1 s before the next attempt. Any other
                                    // failure status moves straight on to the next attempt.
                                    if (rxReadStatus == 133) {
                                        BleDriver.refreshGatt(BleDriver.this.gatt);
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // No result yet: the loop gives the read another 500 ms and
                                    // checks success once more before it retries.
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (rxReadOk) {
                                        LogUtil.i(TAG, "pairing success");
                                        break;
                                    }
                                }
                            }
                            // The last attempt failed. With an insufficient-authentication status,
                            // the bond is removed and control falls through to the retry below.
                            // Any other status still counts as connected, but only if the config
                            // shows both fast parameters and the interactive flag.
                            if (rxReadFailed) {
                                LogUtil.i(TAG, " mbEsRxReadFailed final");
                                // 根据错误类型判断
                                if (rxReadStatus == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                                    removeBond(address);
                                } else {
                                    readConfig();
                                    if (!supportsFastParams || !interactiveKeyFlag) {
                                        reconnectCount = reconnectCount + 1;
                                        needReconnect = true;
                                        disconnectGatt();
                                        return;
                                    }
                                    BleDriver.refreshGatt(BleDriver.this.gatt);
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    updateConnectionParam();
                                    needReconnect = false;
                                    onConnected();
                                    return;
                                }
                                reconnectCount = reconnectCount + 1;
                                needReconnect = true;
                                disconnectGatt();
                                return;
                            } else {
                                // Success reads the config first, so keyType and the flags are set
                                // before the connect callback fires.
                                if (rxReadOk) {
                                    readConfig();
                                    updateConnectionParam();
                                    needReconnect = false;
                                    onConnected();
                                    return;
                                } else {
                                    // needReconnect is left as it is, and connectWithTimeout reset
                                    // it to false, so unless something else sets it, the
                                    // disconnect that follows ends the session in reconnectLoop.
                                    LogUtil.i(TAG, "read ffc1 time out, disconnect");
                                    disconnectGatt();
                                    return;
                                }
                            }
                        }
                    });
                } else if (isIsscService()) {
                    // For this service type there is no read handshake. Enabling notification on
                    // charB1 is the last step, and onDescriptorWrite reports the connect once that
                    // descriptor write succeeds.
                    LogUtil.i(getClass().getSimpleName(), "BLE 驱动 发现issc服务");
                    callbackHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            final List<BluetoothGattService> svs = getServices();
                            if (svs == null) {
                                return;
                            }

                            for (final BluetoothGattService sv : svs) {
                                if (sv.getUuid().equals(serviceA)) {
                                    for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                                        if (character.getUuid().equals(charB1)) {
                                            if (BleConnectManager.getInstance(context).isBondStateChanged(address)) {
                                                // When the bond state has changed, a background poll
                                                // also re-enables notification once the system
                                                // reports the device as bonded.
                                                startServicePolling();
                                            }
                                            enableNotification(character);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // 连接了错误的设备
                    LogUtil.i(getClass().getSimpleName(), "BLE 驱动 错误的UUID：" + gatt.getServices());
                    // 打印所有服务信息
                    for (final BluetoothGattService sv : gatt.getServices()) {
                        LogUtil.w(" ** service", sv.getUuid().toString());
                        for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                            LogUtil.w("** character", character.getUuid().toString());
                        }
                    }

                    // A device without any known service is unpaired and retried, which counts
                    // toward maxConnectAttempts.
                    reconnectCount = reconnectCount + 1;
                    needReconnect = true;
                    removeBond(address);
                    disconnectGatt();
                }
            } else {
                LogUtil.i(getClass().getSimpleName(), "BLE 驱动发现服务失败");
                LogUtil.i(TAG, "onServicesDiscovered received: " + status);
                reconnectCount = reconnectCount + 1;
                needReconnect = true;
                disconnectGatt();
            }
        }

        // Failed reads are recorded only for FFC2 (ends the readConfig wait with no data) and for
        // the FFC1-type characteristics (ends the pairing waits with a status). On success, data
        // characteristics feed the ring buffer just as notifications do, FFC1 only signals success
        // with its value ignored, version strings are decoded with the platform default charset,
        // and a config value shorter than 3 bytes marks the read as invalid.
        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(charFfc2)) {
                    configRead = false;
                    configReadDone = true;
                }

                if (characteristic.getUuid().equals(charFfc1) || characteristic.getUuid().equals(charA4) || characteristic.getUuid().equals(charLongFfc1)) {
                    rxReadFailed = true;
                    rxReadStatus = status;
                    LogUtil.i(TAG, "mbEsRxReadFailed : status" + status);
                }
                return;
            }
            if (characteristic.getUuid().equals(charFfc3) || characteristic.getUuid().equals(charB1Alt) || characteristic.getUuid().equals(charB1) || characteristic.getUuid().equals(charLongFfc3)) {
                byte[] data = characteristic.getValue();
                String msg = "";
                for (int i = 0; i < data.length; i++) {
                    msg += String.format("%02X", data[i]);
                }
                LogUtil.i(TAG, "OnRead " + msg + "@" + BleDriver.elapsedRealtime());

                writeBuffer(data);
            } else if (characteristic.getUuid().equals(charFfc1) || characteristic.getUuid().equals(charA4) || characteristic.getUuid().equals(charLongFfc1)) {
                rxReadOk = true;
            } else if (characteristic.getUuid().equals(firmwareCharacteristic)) {
                firmwareVersionReady = true;
                byte[] buffer = characteristic.getValue();
                firmwareVersion = new String(buffer);
                LogUtil.i(TAG, "get firmwareVersion: " + firmwareVersion);
            } else if (characteristic.getUuid().equals(softwareCharacteristic)) {
                softwareVersionReady = true;
                byte[] buffer = characteristic.getValue();
                softwareVersion = new String(buffer);
                LogUtil.i(TAG, "get softwareVersion: " + softwareVersion);
            } else if (characteristic.getUuid().equals(charFfc2) || characteristic.getUuid().equals(charLongFfc2)) {
                configReadDone = true;
                byte[] buffer = characteristic.getValue();
                if (buffer.length >= 3) {
                    // Copies at most 20 bytes, e.g. a 25-byte value keeps its first 20, and a
                    // 3-byte value leaves the rest of configBuffer as it was.
                    System.arraycopy(buffer, 0, configBuffer, 0, Math.min(buffer.length, configBuffer.length));
                    configRead = true;
                } else {
                    configRead = false;
                }
            }
        }

        // Counts successful write completions per channel. sendPacket waits on writeAckCount and
        // sendConfigData on responseCount, so a failed write is not counted and leaves those waits
        // to time out.
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.i(TAG, String.format("onCharacteristicWrite, status: 0x%x", status));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if (characteristic.getUuid().equals(charFfc1) || characteristic.getUuid().equals(charA4) || characteristic.getUuid().equals(charA3) || characteristic.getUuid().equals(charLongFfc1)) {
                writeAckCount++;
            } else if (characteristic.getUuid().equals(charFfc2) || characteristic.getUuid().equals(charC) || characteristic.getUuid().equals(charLongFfc2)) {
                responseCount++;
            }
        }

        // Data characteristics go into the ring buffer. FFC4 and charB2 replace notifyBuffer under
        // its own lock, so a payload over 256 bytes keeps only its first 256.
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogUtil.i(TAG, this + " Notify, uuid " + characteristic.getUuid().toString());
            if (characteristic.getUuid().equals(charFfc3) || characteristic.getUuid().equals(charB1Alt) || characteristic.getUuid().equals(charB1) || characteristic.getUuid().equals(charLongFfc3)) {
                byte[] data = characteristic.getValue();
                String msg = BytesUtil.bytesToHexString(data);
                LogUtil.i(TAG, this + " Notify " + msg + "@" + BleDriver.elapsedRealtime());

                writeBuffer(data);
            } else if (characteristic.getUuid().equals(charFfc4) || characteristic.getUuid().equals(charB2) || characteristic.getUuid().equals(charLongFfc4)) {
                byte[] data = characteristic.getValue();
                synchronized (notifyBuffer) {
                    notifyLength = data.length;
                    if (notifyLength > notifyBuffer.length) {
                        notifyLength = notifyBuffer.length;
                    }
                    System.arraycopy(data, 0, notifyBuffer, 0, notifyLength);
                }
            }
        }

        @Override
        public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        // Only successful writes of the configuration descriptor count. On FFC4 or charB2 they set
        // descriptorNotifyFlag. On a data characteristic they either release setTxNotify (FFC-type
        // device) or, for the serviceA type, finish the connection.
        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtil.i(TAG, String.format("onDescriptorWrite, status: 0x%x", status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getUuid().equals(BleDriver.descriptorUuid)) {
                    if (descriptor.getCharacteristic().getUuid().equals(charFfc4) || descriptor.getCharacteristic().getUuid().equals(charB2) || descriptor.getCharacteristic().getUuid().equals(charLongFfc4)) {
                        descriptorNotifyFlag = true;
                    }
                }
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getUuid().equals(BleDriver.descriptorUuid)) {
                    if (descriptor.getCharacteristic().getUuid().equals(charFfc3) || descriptor.getCharacteristic().getUuid().equals(charB1Alt) || descriptor.getCharacteristic().getUuid().equals(charB1) || descriptor.getCharacteristic().getUuid().equals(charLongFfc3)) {
                        if (isFfc1Service()) {
                            txNotifyReady = true;
                        }
                        if (isIsscService()) {
                            // BLE发现Service, 并使能characteristic的notify成功
                            onConnected();
                        }
                    }
                }
            }
        }

        // Any reply ends the readRssi wait, whatever the status, so the heartbeat checks that the
        // link answers rather than the RSSI value.
        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtil.i(TAG, String.format("rssi=%d status=%d", rssi, status));
            rssiReceived = true;
        }
    };

    private boolean rssiReceived = false;

    /**
     * Starts pairing, then waits up to 3000 one-millisecond polls for it to begin. After that it
     * polls isBonded every 10 ms for timeout / 10 rounds, e.g. 15000 gives 1500 rounds, about 15
     * s. Once bonded, it checks the config and reads FFC1 before reporting the connect. It returns
     * true only on that success, and each failure path disconnects.
     */
    public final boolean bondDevice(long timeout) {
        final int maxWaitTime = 3000;
        LogUtil.i(TAG, "call create bond");
        BluetoothDevice dev = null;
        if (gatt == null) {
            dev = bluetoothAdapter.getRemoteDevice(address);
        } else {
            dev = gatt.getDevice();
        }
        boolean bondStarted = false;
        // createBond is public from KITKAT on; older releases reach it through reflection in
        // createBondCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bondStarted = dev.createBond();
        } else {
            bondStarted = createBondCompat(dev);
        }
        if (bondStarted != true) {
            LogUtil.i(TAG, "createbond failed");
            return false;
        } else {
            for (int i = 0; i < maxWaitTime; i++) {
                if (bonded || BleConnectManager.getInstance(context).isSystemBonded(address)) {
                    bonded = true;
                    break;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (bonded) {
                LogUtil.i(TAG, "等待key回复配对结果");
                for (int i = 0; i < timeout / 10; i++) {
                    if (BleConnectManager.getInstance(context).isBonded(address)) {
                        LogUtil.i(TAG, "配对完成");
                        supportsFastParams = false;
                        // If the config cannot be read, the key is not rejected here; only a
                        // config that was read and lacks fast-parameter support forces a retry.
                        if (readConfig() && !supportsFastParams) {
                            LogUtil.i(TAG, "check key failed, reconnect");
                            reconnectCount = reconnectCount + 1;
                            needReconnect = true;
                            disconnectGatt();
                            return false;
                        }
                        if (readFfc1()) {
                            updateConnectionParam();
                            onConnected();
                            return true;
                        } else {
                            // 读取不成功需要刷新一次gatt
                            LogUtil.i(TAG, "read ffc1 failed, reconnect");
                            // The GATT cache is cleared before the retry so that the next service
                            // discovery does not reuse stale entries.
                            refreshGatt(gatt);
                            reconnectCount = reconnectCount + 1;
                            needReconnect = true;
                            disconnectGatt();
                            return false;
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                        LogUtil.i(TAG, "连接断开, 配对中断");
                        return false;
                    }
                }
                // Timeout and failure to start pairing disconnect without setting needReconnect,
                // so whether another attempt follows depends on the value it already holds.
                LogUtil.i(TAG, "配对超时，断开");
                disconnectGatt();
                return false;
            } else {
                LogUtil.i(TAG, "can not trigger bonding, disconnect");
                disconnectGatt();
                return false;
            }
        }
    }

    /**
     * Reads FFC1 on the short- or long-UUID service. It waits up to about 2 s and returns false on
     * failure, timeout or disconnect.
     */
    private boolean readFfc1() {
        List<BluetoothGattService> svs = getServices();
        if (svs == null) {
            return false;
        }

        BluetoothGattCharacteristic ffc1Characteristic = null;
        for (final BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(serviceFfc1) || sv.getUuid().equals(serviceLong)) {
                for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                    if (character.getUuid().equals(charFfc1) || character.getUuid().equals(charLongFfc1)) {
                        ffc1Characteristic = character;
                        break;
                    }
                }
            }
        }
        if (ffc1Characteristic == null) {
            return false;
        }

        // Clearing the flags before the read keeps a result left from an earlier read from being
        // taken as this one's.
        rxReadOk = false;
        rxReadFailed = false;
        if (gatt != null && gatt.readCharacteristic(ffc1Characteristic)) {
            int i = 0;
            for (i = 0; i < 2000; i++) {
                if (rxReadOk || rxReadFailed) {
                    break;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    return false;
                }
            }
            if (rxReadOk) {
                LogUtil.i(TAG, "read ffc1 successs, cost time: " + i);
                return true;
            }
            LogUtil.i(TAG, "read ffc1 failed, cost time: " + i);
            return false;
        }
        LogUtil.i(TAG, "readCharacteristic ffc1 failed");
        return false;

    }

    /**
     * Reflection path for releases before KITKAT. Any exception, including a missing method, is
     * logged and reported as false.
     */
    private static boolean createBondCompat(BluetoothDevice device) {
        try {
            Method createBondMethod = device.getClass().getMethod("createBond");
            if (createBondMethod == null) {
                return false;
            }
            return (Boolean) createBondMethod.invoke(device);

        } catch (Exception e) {
            LogUtil.e("An exception occurred while creating bond", e.getMessage());
            return false;
        }
    }

    /**
     * Nonzero from connect() until onDisconnected reports the session. The callbacks receive it as
     * the device handle.
     */
    public int connectId = 0;

    /**
     * Queues reconnectLoop on the shared callbackHandler thread, so if a setup runnable is still
     * sleeping there, the loop runs only after it returns.
     */
    private void postReconnect() {
        callbackHandler.post(new Runnable() {
            @Override
            public final void run() {
                reconnectLoop();
            }
        });
    }

    /**
     * Synchronized on the instance. It waits up to 5000 one-millisecond polls for the system to
     * stop listing the device as connected, and ends the session if that never happens. Once the
     * link is down, it either gives up on budget (e.g. connectTimeoutMs 20000 plus extraTimeoutMs
     * 15000 means 35 s after connect()), starts a new attempt, or reports the disconnect.
     */
    private synchronized void reconnectLoop() {
        if (reconnecting) {
            LogUtil.i(TAG, "reconnecting");
            return;
        }
        final int maxIterations = 5000;
        for (int i = 0; i < maxIterations; ++i) {
            if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.i(TAG, "GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED");
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                // An unexpected drop counts as an attempt only while autoReconnect is set and no
                // pairing is under way. After five attempts, needReconnect is forced off, so the
                // session ends.
                if (reconnectCount < maxConnectAttempts) {
                    if (autoReconnect) {
                        if (!bonded) {
                            needReconnect = true;
                            reconnectCount = reconnectCount + 1;
                            LogUtil.w(TAG, "autodisconnect and reconect!, mReconnectCount: " + reconnectCount + ", mConnectSuccessCount: " + connectSuccessCount);
                        }
                    }
                } else {
                    needReconnect = false;
                }

                if (SystemClock.elapsedRealtime() - connectStartTime >= connectTimeoutMs + extraTimeoutMs) {
                    LogUtil.i(TAG, "connect timeout");
                    onDisconnected();
                    return;
                }

                if (needReconnect) {
                    if (!reconnecting) {
                        reconnecting = true;
                        // Runs on its own thread so that the shared handler thread is not blocked.
                        // Before the fifth attempt, when every earlier attempt reached a link
                        // (both counters at 4), the bond is removed. Then the cache is refreshed,
                        // the GATT closed, and connectWithTimeout starts a fresh connectGatt after
                        // short pauses.
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                if (connectSuccessCount == reconnectCount && reconnectCount == maxConnectAttempts - 1) {
                                    // 最后一次重连尝试，移除配对信息
                                    removeBond(address);
                                    LogUtil.i(TAG, "last reconnection, remove bond and reconnect again");
                                }
                                refreshGatt(gatt);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                closeGatt();
                                try {
                                    Thread.sleep(400);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gatt = null;
                                LogUtil.i(TAG, "reconnect");
                                connectWithTimeout(address, connectTimeoutMs);
                                // connectWithTimeout returns as soon as connectGatt is queued, so
                                // the guard only covers the teardown and setup steps, not the
                                // whole attempt.
                                reconnecting = false;
                            }
                        }).start();
                    } else {
                        LogUtil.i(TAG, "bReconneting");
                    }
                } else {
                    // clean resource
                    onDisconnected();
                }
                return;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // clean resource
        onDisconnected();
        return;
    }

    // Clears the GATT service cache through the hidden refresh() method.
    private static boolean refreshGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        boolean result = false;
        try {
            Method refreshGattMethod = gatt.getClass().getMethod("refresh");
            if (refreshGattMethod == null) {
                return false;
            }
            // Reports false when the hidden method returns false or cannot be called; any
            // exception is only logged.
            result = (Boolean) refreshGattMethod.invoke(gatt);

        } catch (Exception e) {
            LogUtil.i("An exception occurred while refreshing device", e.getMessage());
        }

        return result;
    }

    /**
     * Registered by connect() and unregistered by whichever of onConnected or onDisconnected runs
     * first. The null check keeps it from being unregistered twice.
     */
    private BroadcastReceiver bondReceiver;
    /**
     * Armed by disconnectGatt and cancelled by the next state change. If no callback arrives
     * within 2 s, its task closes the GATT and posts reconnectLoop itself.
     */
    private Timer disconnectTimer;

    /**
     * Ends the session once: with connectId already 0 it does nothing. It sets terminal values so
     * nothing reconnects, stops the heartbeat, reports on a new thread, zeroes connectId and
     * releases the GATT.
     */
    private void onDisconnected() {
        synchronized (connectLock) {
            if (connectId == 0) {
                LogUtil.i(TAG, "mConnectID == 0");
                return;
            }
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            connectionDone = true;
            autoReconnect = false;
            // 此时无需再重连
            reconnectCount = Integer.MAX_VALUE;
            heartTimer.cancel();
            heartTimer.purge();
            if (bondReceiver != null) {
                context.unregisterReceiver(bondReceiver);
                bondReceiver = null;
            }
            LogUtil.i(TAG, "cancel heart test timer");
            if (disconnectCallback != null) {
                LogUtil.i(TAG, "NotifyOnDisconnected()");
                device.setHandle(connectId);
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        disconnectCallback.onDisconnect(device, address, 0xE0601700);
                    }
                }).start();
            }
            LogUtil.i(TAG, String.valueOf(connectId) + "Disconnected from GATT server.@" + SystemClock.elapsedRealtime());
            connectId = 0;
            closeGatt();
        }
    }


    /**
     * Clears the ring buffer of setup traffic before reporting. It starts a heartbeat that, every
     * 5 s after a 5 s delay, reads RSSI unless sendData is sending, and it marks the link as
     * connected. Unlike onDisconnected, it leaves connectId set, so a later disconnect is still
     * reported.
     */
    final void onConnected() {
        synchronized (connectLock) {
            syncReadIndex();
            if (connectId == 0) {
                LogUtil.i(TAG, "mConnectID == 0");
                return;
            }
            connectionDone = true;
            autoReconnect = false;
            // 此时无需再重连
            reconnectCount = Integer.MAX_VALUE;
            LogUtil.i(TAG, "NotifyOnConnected()");
            if (bondReceiver != null) {
                context.unregisterReceiver(bondReceiver);
                bondReceiver = null;
            }
            heartTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    if (!sendingData) {
                        heartTestRunning = true;
                        boolean result = readRssi();
                        LogUtil.i(TAG, "send heart test apdu: " + result);
                        heartTestRunning = false;
                    }
                }
            }, 5000, 5000);
            connectionState = BluetoothProfile.STATE_CONNECTED;
            if (connectCallback != null) {
                device.setHandle(connectId);
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        connectCallback.onConnect(device, address);
                    }
                }).start();
            }
        }
    }

    /**
     * Returns true only if onReadRemoteRssi arrives within about 500 one-millisecond polls after
     * the read was started.
     */
    private boolean readRssi() {
        if (gatt == null) {
            return false;
        }
        rssiReceived = false;
        if (gatt.readRemoteRssi()) {
            for (int i = 0; i < 500; i++) {
                if (rssiReceived) {
                    return true;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return false;
        }

        return false;
    }

    boolean pendingFlag = false;
    int timeoutSeconds = 60;
    int pendingCount = 0;
    int retryCount = 0;

    /**
     * Returns false only when there is no adapter or no address. Otherwise it starts a session and
     * returns true once connectGatt is queued. The result arrives later through a callback. A
     * watchdog thread disconnects the session if neither onConnected nor onDisconnected has run in
     * time, and a high-priority receiver sets bonded when a pairing request arrives.
     */
    public final boolean connect(String address) {
        if (bluetoothAdapter == null || address == null || gattCallback == null) {
            LogUtil.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        LogUtil.d(TAG, "Trying to create a new connection.");
        paramsUpdated = false;
        this.address = address;
        this.connectionState = -1;
        reconnectCount = 0;
        connectSuccessCount = 0;
        connectStartTime = SystemClock.elapsedRealtime();
        ++connectIdSeed;
        this.connectId = connectIdSeed;
        reconnecting = false;

        connectionDone = false;

        this.extraTimeoutMs = 0;

        heartTimer = new Timer();
        heartTestRunning = false;

        final int timeoutMs = 20000;

        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The bound includes extraTimeoutMs and is recomputed on every pass, so growth
                // during setup stretches the watchdog, e.g. 20000 + 1000 + 50000 = 71000 polls for
                // an interactive key.
                for (int i = 0; i < timeoutMs + 1000 + extraTimeoutMs; i++) {
                    if (connectionDone) {
                        return;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!connectionDone) {
                    LogUtil.i(TAG, "callback timeout");
                    disconnectGatt();
                }
            }
        }).start();
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.setPriority(Integer.MAX_VALUE);
            this.bondReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    {
                        String action = intent.getAction();
                        if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                            LogUtil.i(TAG, "ACTION_PAIRING_REQUEST");
                            bonded = true;
                        }
                    }
                }
            };
            context.registerReceiver(this.bondReceiver, filter);
        }
        return connectWithTimeout(address, 20000);
    }

    /**
     * Resets the values that belong to one attempt, such as flags and connection state, while the
     * session counters stay as they are. A watcher waits up to 1000 polls of 10 ms for the first
     * state callback. If none comes, late callbacks are ignored and reconnectLoop decides what
     * happens next. connectGatt runs on the main thread with autoConnect off.
     */
    public final boolean connectWithTimeout(String address, int timeoutMs) {
        connectTimeoutMs = timeoutMs;

        needReconnect = false;
        autoReconnect = true;
        syncReadIndex();
        connectStateReceived = false;
        connectStopped = false;
        bonded = false;
        interactiveKeyFlag = false;
        supportsFastParams = false;
        connectionState = -1;

        new Thread(new Runnable() {
            @Override
            public final void run() {
                final int maxWaitTime = 1000;
                boolean waitConnect = true;
                for (int i = 0; i < maxWaitTime; i++) {
                    synchronized (stateLock) {
                        if (connectStateReceived) {
                            waitConnect = false;
                            break;
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (waitConnect) {
                    LogUtil.i(TAG, "连接回调超时");
                    synchronized (BleDriver.class) {
                        connectStopped = true;
                    }
                    autoReconnect = false;
                    postReconnect();
                }
            }
        }).start();

        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                BleDriver.this.gatt = device.connectGatt(context, false, gattCallback);
            }
        });

        return true;
    }


    /**
     * Checks isBonded every 100 ms for 301 rounds (i runs from 0 to 300), about 30 s. Once bonded,
     * it repeats the notification setup on callbackHandler, and that setup can start another poll
     * if the bond state has changed again. If the device never bonds, it stops without any report.
     */
    final void startServicePolling() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                final int maxWaitTime = 30000;
                final int interval = 100;
                for (int i = 0; i <= maxWaitTime / interval; i++) {
                    if (BleConnectManager.getInstance(context).isBonded(address)) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                List<BluetoothGattService> svs = getServices();
                                if (svs == null) {
                                    return;
                                }

                                for (final BluetoothGattService sv : svs) {
                                    if (sv.getUuid().equals(serviceA)) {
                                        for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                                            if (character.getUuid().equals(charB1)) {
                                                if (BleConnectManager.getInstance(context).isBondStateChanged(address)) {
                                                    startServicePolling();
                                                }
                                                enableNotification(character);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        return;
                    }

                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        return;
    }

    /**
     * Starts the read if the characteristic exists and waits up to 100 polls of 10 ms. It takes
     * the value and clears the ready flag, or returns null when there is no GATT or no reply in
     * time.
     */
    public final String readFirmwareVersion() {
        List<BluetoothGattService> svs = getServices();
        if (svs == null) {
            return null;
        }
        for (BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(deviceInfoService)) {
                for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                    if (character.getUuid().equals(firmwareCharacteristic)) {
                        readCharacteristic(character);
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < 100; ++i) {
            if (firmwareVersionReady) {
                firmwareVersionReady = false;
                return firmwareVersion;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same pattern as readFirmwareVersion, for the software characteristic and its own flag and
     * string.
     */
    public final String readSoftwareVersion() {
        List<BluetoothGattService> svs = getServices();
        if (svs == null) {
            return null;
        }
        for (BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(deviceInfoService)) {
                for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                    if (character.getUuid().equals(softwareCharacteristic)) {
                        readCharacteristic(character);
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < 100; ++i) {
            if (softwareVersionReady) {
                softwareVersionReady = false;
                return softwareVersion;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public final void disconnect() {
        disconnectGatt();
    }

    /**
     * Without an adapter or GATT there is nothing to disconnect, so it goes straight to
     * reconnectLoop. Otherwise it turns off automatic retries, arms the 2 s fallback timer and
     * asks the main thread to disconnect. The resulting state-0 callback cancels the timer and
     * posts reconnectLoop.
     */
    public final void disconnectGatt() {
        if (bluetoothAdapter == null) {
            LogUtil.w(TAG, "BluetoothAdapter not initialized");
            postReconnect();
            return;
        }
        if (gatt == null) {
            LogUtil.w(TAG, "mBluetoothGatt aready release");
            postReconnect();
            return;
        }
        autoReconnect = false;
        LogUtil.i(TAG, "call disconnect() ");

        disconnectTimer = new Timer();
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                LogUtil.i(TAG, "diconnect call back time out");
                refreshGatt(gatt);
                closeGatt();
                postReconnect();
            }
        }, 2000);

        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (gatt != null) {
                    gatt.disconnect();
                } else {
                    LogUtil.w(TAG, "mBluetoothGatt aready release");
                    postReconnect();
                }
            }
        });
        return;
    }

    /**
     * Safe to call again: after the first call gatt is null and the method returns at once.
     */
    public final void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    /**
     * Only starts the read; the value arrives later in onCharacteristicRead, where the flags the
     * callers poll are set.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            LogUtil.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return gatt.readCharacteristic(characteristic);
    }

    /**
     * Turns on local notification delivery and writes the enable value to the characteristic's
     * configuration descriptor. The write result is only logged; onDescriptorWrite reports whether
     * it worked.
     */
    public final void enableNotification(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            LogUtil.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean result = gatt.writeDescriptor(descriptor);
        LogUtil.i(TAG, "writing enable descriptor:" + result);
    }

    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            LogUtil.i(TAG, "mBluetoothGatt is null, write characteristic failed");
            return false;
        }
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Null when there is no GATT. Callers treat null as "not connected" and fail or return early.
     */
    public final List<BluetoothGattService> getServices() {
        if (gatt == null) {
            return null;
        }
        return gatt.getServices();
    }

    /**
     * Asks the system's BluetoothManager rather than the connectionState field and matches the
     * address without regard to case. It only ever returns STATE_CONNECTED or STATE_DISCONNECTED.
     */
    final int getConnectionState() {
        List<BluetoothDevice> devices = BleConnectManager.getInstance(this.context).getManager().getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return BluetoothProfile.STATE_CONNECTED;
            }
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * True when serviceA holds charA1 or charA2. onServicesDiscovered and sendPacket test
     * isFfc1Service first, so this type is chosen only when that test fails.
     */
    private boolean isIsscService() {
        List<BluetoothGattService> svs = getServices();
        if (svs == null) {
            return false;
        }
        for (final BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(serviceA)) {
                for (BluetoothGattCharacteristic character : sv.getCharacteristics()) {
                    if (character.getUuid().equals(charA1) || character.getUuid().equals(charA2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checked in order: short FFC service with FFC4, serviceB with charB2, then the long service
     * with its FFC2. The first match returns true.
     */
    private boolean isFfc1Service() {
        List<BluetoothGattService> svs = getServices();
        if (svs == null) {
            return false;
        }
        for (final BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(serviceFfc1)) {
                for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                    if (characteristic.getUuid().equals(charFfc4)) {
                        return true;
                    }
                }
            }
        }

        for (final BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(serviceB)) {
                for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                    if (characteristic.getUuid().equals(charB2)) {
                        return true;
                    }
                }
            }
        }

        for (final BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(serviceLong)) {
                for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                    if (characteristic.getUuid().equals(charLongFfc2)) {
                        LogUtil.i(TAG, "is long uuid");
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Result codes: 0 write acknowledged, 1 no services, 2 no config characteristic, 3 write not
     * started, 4 exception (for example data shorter than 10 bytes), and the initial 11 remains
     * when no acknowledgement arrives within 100 polls of 5 ms. Exactly the first 10 bytes are
     * sent.
     */
    private boolean sendConfigData(byte[] data) {
        int ret = 11;
        try {
            List<BluetoothGattService> svs = getServices();
            if (svs != null) {
                BluetoothGattCharacteristic cfg = null;
                for (final BluetoothGattService sv : svs) {
                    if (sv.getUuid().equals(serviceFfc1) || sv.getUuid().equals(serviceLong)) {
                        for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                            if (characteristic.getUuid().equals(charFfc2) || characteristic.getUuid().equals(charLongFfc2)) {
                                cfg = characteristic;
                                break;
                            }
                        }
                    }
                }
                if (cfg == null) {
                    for (final BluetoothGattService sv : svs) {
                        if (sv.getUuid().equals(serviceB)) {
                            for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                                if (characteristic.getUuid().equals(charC)) {
                                    cfg = characteristic;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (cfg == null) {
                    ret = 2;
                } else {
                    byte[] buffer = new byte[10];
                    System.arraycopy(data, 0, buffer, 0, 10);
                    cfg.setValue(buffer);
                    cfg.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // The current acknowledgement count is taken before the write, so the
                    // completion that onCharacteristicWrite counts for this write shows up as a
                    // change.
                    int refResponseCount = responseCount;
                    if (!writeCharacteristic(cfg)) {
                        ret = 3;
                    } else {
                        for (int i = 0; i < 500; i += 5) {
                            if (refResponseCount != responseCount) {
                                ret = 0;
                                break;
                            }
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                ret = 1;
            }
        } catch (Exception e) {
            ret = 4;
        }
        LogUtil.i(TAG, "EsServiceSendConfigData: u1Ret = " + ret);
        return ret == 0 ? true : false;
    }

    private int responseCount = 0;
    private int writeAckCount = 0;

    /**
     * Tries FFC3 on the FFC services first, then charB1Alt on serviceB. It gives each up to 100
     * polls of 10 ms for onDescriptorWrite to confirm, and returns false if no candidate confirms.
     */
    private boolean setTxNotify() {
        List<BluetoothGattService> svs = getServices();
        if (svs == null) {
            return false;
        }
        txNotifyReady = false;
        for (final BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(serviceFfc1) || sv.getUuid().equals(serviceLong)) {
                for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                    if (characteristic.getUuid().equals(charFfc3) || characteristic.getUuid().equals(charLongFfc3)) {
                        enableNotification(characteristic);
                        for (int i = 100; i > 0; --i) {
                            if (txNotifyReady) {
                                return true;
                            }
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                LogUtil.e(TAG, "", e);
                            }
                        }
                    }
                }
            }
        }

        for (final BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(serviceB)) {
                for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                    if (characteristic.getUuid().equals(charB1Alt)) {
                        enableNotification(characteristic);
                        for (int i = 100; i > 0; --i) {
                            if (txNotifyReady) {
                                return true;
                            }
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                LogUtil.e(TAG, "", e);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the 10-byte config packet: the command byte, then minInterval, maxInterval, latency
     * and timeout as little-endian 16-bit values, then the low byte of flag, e.g. minInterval
     * 0x0018 becomes 18 00. After a confirmed send it waits 500 ms. A failure or exception gives
     * false.
     */
    private boolean updateConnectionParam() {
        ByteArrayOutputStream cfg = new ByteArrayOutputStream();
        cfg.write(CONFIG_CMD_UPDATE_CONNECTION);

        int minInterval = BleConfig.getMinInterval();
        int maxInterval = BleConfig.getMaxInterval();
        int latency = BleConfig.getLatency();
        int timeout = BleConfig.getTimeout();
        int flag = BleConfig.getFlag();


        cfg.write(minInterval & 0xff);
        cfg.write(minInterval >>> 8 & 0xff);

        cfg.write(maxInterval & 0xff);
        cfg.write(maxInterval >>> 8 & 0xff);

        cfg.write(latency & 0xff);
        cfg.write(latency >>> 8 & 0xff);

        cfg.write(timeout & 0xff);
        cfg.write(timeout >>> 8 & 0xff);

        cfg.write(flag & 0xff);
        byte[] data = cfg.toByteArray();
        boolean result = false;
        LogUtil.i(TAG, "EsServiceUpdateConnectionParamWithoutRsp()");
        try {
            result = sendConfigData(data);
        } catch (Exception e) {
        }
        if (result) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unpairs through the hidden removeBond method, then waits up to 300 polls of 10 ms for
     * BleConnectManager to report a bond-state change. That wait checks the driver's own address
     * field, which is also what every caller in this class passes.
     */
    public final boolean removeBond(String address) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        boolean result = false;
        try {
            Method removeBondMethod = device.getClass().getMethod("removeBond");
            if (removeBondMethod != null) {
                result = (Boolean) removeBondMethod.invoke(device);
            }
        } catch (Exception e) {
            LogUtil.i("An exception occurred while removing bond", e.getMessage());
        }
        if (!result)
            return false;

        for (int i = 0; i < 300; ++i) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (BleConnectManager.getInstance(context).isBondStateChanged(this.address)) {
                LogUtil.i(TAG, "remove bonded success");
                return true;
            }
        }
        LogUtil.i(TAG, "remove bonded failed");
        return false;
    }

    /**
     * Finds FFC2, reads it and waits up to 100 polls of 10 ms. It returns false on no GATT, no
     * read or an invalid value. On success it sets keyType from byte 2, supportsFastParams from
     * byte 1 and interactiveKeyFlag from byte 0, e.g. bytes 01 05 04 give interactive, fast
     * parameters and keyType 2.
     */
    private boolean readConfig() {
        List<BluetoothGattService> svs = getServices();
        if (svs == null) {
            return false;
        }

        BluetoothGattCharacteristic cfg = null;
        for (final BluetoothGattService sv : svs) {
            if (sv.getUuid().equals(serviceFfc1) || sv.getUuid().equals(serviceLong)) {
                for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                    if (characteristic.getUuid().equals(charFfc2) || characteristic.getUuid().equals(charLongFfc2)) {
                        cfg = characteristic;
                        break;
                    }
                }
            }
        }

        long beginTime = SystemClock.elapsedRealtime();
        configRead = false;
        configReadDone = false;

        if (readCharacteristic(cfg)) {
            for (int i = 0; i < 100; ++i) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "", e);
                }

                if (configReadDone) {
                    long endTime = SystemClock.elapsedRealtime();
                    LogUtil.i(TAG, "read ffc2 cost time: " + (endTime - beginTime) + ", mbEsConfigRead: " + configRead + ", " + String.format("%02x%02x%02x", configBuffer[0], configBuffer[1], configBuffer[2]));
                    break;
                }
            }
            if (!configReadDone || !configRead) {
                return false;
            }

            if (configBuffer[2] == 4) {
                keyType = 2;
            } else {
                keyType = 1;
            }

            // Bytes are signed, so a value from 0x80 up reads as negative here and does not count
            // as fast-parameter support.
            if (configBuffer[1] > 3) {
                supportsFastParams = true;
            } else {
                supportsFastParams = false;
            }

            if (configBuffer[0] == 1) {
                interactiveKeyFlag = true;
            } else {
                interactiveKeyFlag = false;
            }
            return true;
        }
        return false;
    }

    private boolean heartTestRunning = false;

    /**
     * Waits up to 500 polls of 1 ms for a running heartbeat RSSI read to finish, then sets
     * sendingData so the heartbeat skips while the packet goes out. The logged rate is bytes per
     * second, e.g. 200 bytes in 50 ms gives 4000. Only sends that succeed are saved to the serial
     * log.
     */
    public final boolean sendData(byte[] data, int length) {
        for (int i = 0; i < 500; i++) {
            if (!heartTestRunning) {
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtil.i(TAG, "sending heart test package");
        }

        sendingData = true;
        long beginTime = SystemClock.elapsedRealtime();

        boolean result = sendPacket(data, length);

        long endTime = SystemClock.elapsedRealtime();
        if (endTime > beginTime) {
            LogUtil.i(TAG, "SendData rate: " + (length * 1000 / (endTime - beginTime)));
        }

        sendingData = false;

        if (result) {
            byte[] commandSerial = LogUtil.getSerialCommand(true, data, 0, length);
            if (commandSerial != null) {
                LogUtil.saveSerialCommand(commandSerial, 0, commandSerial.length);
            }
        }

        return result;
    }

    /**
     * Picks the write target by device type: FFC1 (short or long), or charA4 on serviceB, with
     * 20-byte parts and acknowledgement pacing; otherwise charA3 with 18-byte parts and fixed
     * delays. It uses write-without-response when the characteristic supports it and BleConfig has
     * not disabled it. It returns false on a missing target, a write that cannot be started, or an
     * acknowledgement timeout.
     */
    private boolean sendPacket(byte[] data, int length) {
        List<BluetoothGattService> svs = getServices();
        if (svs == null) {
            return false;
        }
        BluetoothGattCharacteristic sendCharacteristic = null;
        if (data == null || data.length < length) {
            return false;
        }
        boolean longPacket = false;
        if (isFfc1Service()) {
            for (final BluetoothGattService sv : svs) {
                if (sv.getUuid().equals(serviceFfc1) || sv.getUuid().equals(serviceLong)) {
                    for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                        if (characteristic.getUuid().equals(charFfc1) || characteristic.getUuid().equals(charLongFfc1)) {
                            sendCharacteristic = characteristic;
                            break;
                        }
                    }
                }
            }
            if (sendCharacteristic == null) {
                for (final BluetoothGattService sv : svs) {
                    if (sv.getUuid().equals(serviceB)) {
                        for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                            if (characteristic.getUuid().equals(charA4)) {
                                sendCharacteristic = characteristic;
                                break;
                            }
                        }
                    }
                }
            }
            longPacket = true;
        } else if (isIsscService()) {
            for (final BluetoothGattService sv : svs) {
                if (sv.getUuid().equals(serviceA)) {
                    for (BluetoothGattCharacteristic characteristic : sv.getCharacteristics()) {
                        if (characteristic.getUuid().equals(charA3)) {
                            sendCharacteristic = characteristic;
                            break;
                        }
                    }
                }
            }
        }
        if (sendCharacteristic == null) {
            return false;
        }

        String msg = BytesUtil.bytesToHexString(data, 0, length);
        LogUtil.i(TAG, "Send " + msg + " @" + SystemClock.elapsedRealtime());

        int partCount = 0;
        int offset = 0;
        int originCount = writeAckCount;

        // Splits data by offset, e.g. 50 bytes on the FFC path go out as parts of 20, 20 and 10.
        while (offset < length) {
            int size = length - offset;
            if (longPacket) {
                if (size > 20) {
                    size = 20;
                }
            } else {
                if (size > 18) {
                    size = 18;
                }
            }

            byte[] buffer = new byte[size];
            System.arraycopy(data, offset, buffer, 0, size);
            offset += size;

            sendCharacteristic.setValue(buffer);
            if ((sendCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 && !BleConfig.isNoResponseDisabled()) {
                sendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                sendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }

            // In short mode each part gets up to three write attempts, 100 ms apart, and then a
            // fixed pause after the part is sent.
            if (!longPacket) {
                boolean result = false;
                for (int i = 0; i < 3; i++) {
                    if (writeCharacteristic(sendCharacteristic)) {
                        result = true;
                        break;
                    } else {
                        LogUtil.i(TAG, "Send try failed, offset " + offset + " @" + SystemClock.elapsedRealtime());
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!result) {
                    LogUtil.i(TAG, "Send failed, offset " + offset + " @" + SystemClock.elapsedRealtime());
                    return false;
                }
            } else {
                boolean result = false;
                ++partCount;
                LogUtil.i(TAG, "Send part%d" + partCount + " at offset " + (offset - size) + " @" + SystemClock.elapsedRealtime());
                // The first part waits for one acknowledgement. Each later part first waits until
                // partCount - 1 acknowledgements have arrived since the start, e.g. part 3 needs
                // two. Each wait is up to 500 polls of 1 ms. The method returns without waiting
                // for the last part's acknowledgement.
                if (partCount == 1) {
                    for (int i = 0; i < 3; i++) {
                        if (writeCharacteristic(sendCharacteristic)) {
                            result = true;
                            break;
                        } else {
                            LogUtil.i(TAG, "Send try failed, offset " + (offset - size) + " @" + SystemClock.elapsedRealtime());
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!result) {
                        LogUtil.i(TAG, "Send failed, offset " + (offset - size) + " @" + SystemClock.elapsedRealtime());
                        return false;
                    }
                    int i;
                    for (i = 500; i > 0; i--) {
                        if (writeAckCount - originCount > 0) {
                            break;
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (i <= 0) {
                        LogUtil.i(TAG, "Send failed at part%d " + (offset - size) + " @" + SystemClock.elapsedRealtime());
                        return false;
                    }
                } else {
                    int i;
                    for (i = 500; i > 0; i--) {
                        if (writeAckCount - originCount >= partCount - 1) {
                            break;
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (i <= 0) {
                        LogUtil.i(TAG, "Send failed at part%d " + (offset - size) + " @" + SystemClock.elapsedRealtime());
                        return false;
                    }

                    if (longPacket) {
                        int delay = BleConfig.getPartDelayMs();
                        if (delay > 0) {
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!writeCharacteristic(sendCharacteristic)) {
                        LogUtil.i(TAG, "Send failed, offset " + (offset - size) + " @" + SystemClock.elapsedRealtime());
                        return false;
                    }
                }
            }
            try {
                if (!longPacket) {
                    // The pause grows with the part size: 18 × 2662 = 47916, and 47916 >> 10 gives
                    // 46 ms.
                    Thread.sleep(size * 2662 >> 10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogUtil.i(TAG, "SendDataSub return true " + SystemClock.elapsedRealtime());
        return true;
    }


    /**
     * 0 until readConfig succeeds, then 2 when config byte 2 is 4 and 1 otherwise. Service
     * discovery resets it to 0.
     */
    private byte keyType = 0;

    public final byte getKeyType() {
        return keyType;
    }

    public final int getKeyVersion() {
        return keyVersion;
    }

    /**
     * True unless there is an adapter, a GATT, a non-empty address, and the callback-tracked state
     * is STATE_CONNECTED.
     */
    public final boolean isNotConnected() {
        if (bluetoothAdapter == null || gatt == null || address == null || address.isEmpty()) {
            return true;
        }
        return connectionState != BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Set when notification on FFC4 or charB2 is confirmed.
     */
    private boolean descriptorNotifyFlag = false;

    /**
     * Throws away every unread byte by moving the read position to the write position.
     */
    public final void syncReadIndex() {
        synchronized (ringBuffer) {
            readIndex = writeIndex;
        }
    }

    private Timer heartTimer = new Timer();
    private boolean sendingData = false;
    /**
     * Indices only grow, and each access is masked with bufferSize - 1 (4095). This works because
     * 4096 is a power of two, and writeIndex - readIndex is the number of unread bytes.
     * writeBuffer never checks free space, so readers must drain before 4096 bytes pile up.
     */
    private final int bufferSize = 4096;
    private byte[] ringBuffer = new byte[4096];
    private int readIndex = 0;
    private int writeIndex = 0;

    /**
     * Reserves the range under the lock and copies outside it. For example, with readIndex 4090,
     * writeIndex 4100 and an 8-byte buffer, it copies slots 4090 to 4095 and then 0 to 1.
     */
    public final int readBuffer(byte[] buffer) {
        int size = 0;
        int sourceIndex = 0;
        synchronized (ringBuffer) {
            size = writeIndex - readIndex;
            if (size > buffer.length) {
                size = buffer.length;
            }
            sourceIndex = readIndex;
            readIndex += size;
        }

        for (int i = 0; i < size; ++i) {
            buffer[i] = ringBuffer[(sourceIndex + i) & (bufferSize - 1)];
        }
        return size;
    }

    /**
     * Stores the bytes first and then advances writeIndex by the full length, which is always the
     * return value.
     */
    public final int writeBuffer(byte[] buffer) {
        int size = buffer.length;
        int index = writeIndex;
        for (int i = 0; i < size; ++i) {
            ringBuffer[(index + i) & (bufferSize - 1)] = buffer[i];
        }
        writeIndex += size;
        return size;
    }

    /**
     * First byte of the packet built by updateConnectionParam.
     */
    private final static int CONFIG_CMD_UPDATE_CONNECTION = 6;

}
