/*
 * Manages one process-wide Bluetooth link. It looks up the default adapter, wraps it in a
 * BluetoothService, and forwards APDU exchanges to whatever client that service has connected. A
 * broadcast receiver, registered by start(), drives the service from adapter events: ON starts it,
 * TURNING_OFF stops it, and OFF unregisters the receiver, so start() must be called again after
 * the radio is switched off. Service states and the end of a discoverable window become EVENT_*
 * codes, which go to the single EventListener on a dedicated notify thread. Callers use
 * getInstance, set a listener, then call start().
 */
package com.mividex.driver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.mividex.driver.ErrCode;
import com.mividex.driver.Native;
import com.mividex.driver.system.DebugLog;

public class BluetoothComm {

    public static final int EVENT_DEVICE_CONNECTED = 0x02;
    public static final int EVENT_DEVICE_DISCONNECTED = 0x03;
    public static final int EVENT_TIMEOUT = 0x04;
    public static final int EVENT_ERROR = 0x05;

    private static final int EVENT_NONE = 0x00;

    private static final String TAG = BluetoothComm.class.getSimpleName();
    private static BluetoothComm sInstance = null;

    private boolean isSupportBluetooth = false;
    /**
     * Keeps registerReceiver from registering the receiver twice or unregistering it when it is
     * not registered.
     */
    private boolean isRegisted = false;
    private Context mAppContext = null;
    private BluetoothAdapter mAdapter = null;
    private BluetoothService mBluetoothService = null;
    private Handler mNotifyHandler = null;
    private EventListener mEventListener = null;
    /**
     * Set while the adapter reports discoverable mode, so that only a drop out of that mode counts
     * as a discoverable timeout.
     */
    private boolean mIsDiscoverable = false;


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        DebugLog.log();
                        startService();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        DebugLog.log();
                        // Once the radio is fully off the receiver is removed, and later STATE_ON
                        // broadcasts are not seen until start() registers it again.
                        registerReceiver(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        DebugLog.log();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        DebugLog.log();
                        // Clearing the flag here means a window that ends because the radio is
                        // going off is not reported as EVENT_TIMEOUT.
                        mIsDiscoverable = false;
                        stop();
                        break;
                }
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                int pre = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);
                int cur = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                DebugLog.log();
                DebugLog.log();
                // Example: after makeDiscoverable(120) the mode becomes CONNECTABLE_DISCOVERABLE
                // and sets the flag. When the window ends the mode falls to CONNECTABLE, so
                // EVENT_TIMEOUT is sent once and the flag is cleared.
                if (cur == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
                    if (mIsDiscoverable) {
                        notifyListeners(EVENT_TIMEOUT);
                        mIsDiscoverable = false;
                    }
                } else if (cur == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    mIsDiscoverable = true;
                } else if (cur == BluetoothAdapter.SCAN_MODE_NONE) {
                    mIsDiscoverable = false;
                }

                DebugLog.log();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                String extraBondState = BluetoothDevice.EXTRA_BOND_STATE,
                        extraPreBondState = BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE;
                int bondState = intent.getIntExtra(extraBondState, -1), preBondState = intent
                        .getIntExtra(extraPreBondState, -1);
                // A pairing attempt that ends without a bond (BONDING to NONE) restarts the
                // service, so the next server thread opens a fresh listening socket.
                if (preBondState == BluetoothDevice.BOND_BONDING
                        && bondState == BluetoothDevice.BOND_NONE) {
                    mBluetoothService.restart();
                }
            }
        }
    };

    /**
     * Runs on the service's server thread. Only CONNECTED, DISCONNECTED and ERROR produce events;
     * LISTEN, CONNECTING and NONE are dropped. The default label sits before STATE_ERROR, but Java
     * matches case labels by value, so ERROR still reaches its own branch.
     */
    private BluetoothService.StateListener stateListener = new BluetoothService.StateListener() {
        @Override
        public void onStateChanged(int state) {
            switch (state) {
                case BluetoothService.STATE_CONNECTED:
                    notifyListeners(EVENT_DEVICE_CONNECTED);
                    break;
                case BluetoothService.STATE_DISCONNECTED:
                    notifyListeners(EVENT_DEVICE_DISCONNECTED);
                    break;
                case BluetoothService.STATE_LISTEN:
                case BluetoothService.STATE_CONNECTING:
                default:
                    break;
                case BluetoothService.STATE_ERROR:
                    notifyListeners(EVENT_ERROR);
                    break;
            }

        }
    };


    public interface EventListener {
        public void onEvent(int event);
    }

    /**
     * Lazy creation: only the first caller's context supplies the application context, and later
     * contexts are ignored.
     */
    public static BluetoothComm getInstance(Context context) {
        if (sInstance == null) {
            synchronized (BluetoothComm.class) {
                if (sInstance == null) {
                    sInstance = new BluetoothComm(context);
                }
            }
        }

        return sInstance;
    }

    private BluetoothComm(Context context) {
        Native.esBTDriverInitProvider();

        mAppContext = context.getApplicationContext();

        HandlerThread notifyThread = new HandlerThread(TAG + " [notify_thread]");
        notifyThread.start();
        mNotifyHandler = new Handler(notifyThread.getLooper());

        // The adapter is fetched on the main thread, and from any other thread the lookup is
        // posted there while this thread waits. The lock is taken before posting, and the posted
        // task needs the same lock to notify, so its notifyAll cannot run until wait() has
        // released the lock.
        if (Looper.myLooper() != context.getMainLooper()) {
            final Object lock = new Object();
            synchronized (lock) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter = BluetoothAdapter.getDefaultAdapter();
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } else {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Without an adapter no service is created; start, stop and makeDiscoverable then return
        // early and sendApdu reports ERROR_BT_COMM.
        if (mAdapter != null) {
            mBluetoothService = new BluetoothService(mAdapter);
            isSupportBluetooth = true;
        }
    }

    public synchronized void makeDiscoverable(int duration) {
        if (!isSupportBluetooth) {
            return;
        }

        // The system dialog is requested only when the adapter is not already discoverable.
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an activity.
        if (mAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            DebugLog.log();
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                    duration);
            discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mAppContext.startActivity(discoverableIntent);
        }
    }

    public synchronized void start() {
        if (!isSupportBluetooth) {
            return;
        }

        // The receiver is registered before enabling so that the STATE_ON broadcast caused by
        // enable() reaches it and starts the service. If the adapter is already on, the service
        // starts directly.
        registerReceiver(true);
        
        if (!mAdapter.isEnabled()) {
            mAdapter.enable();
        } else {
            startService();
        }
    }

    public synchronized void stop() {
        if (!isSupportBluetooth) {
            return;
        }
        mBluetoothService.stop();
    }

    public synchronized void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * When no client is connected, or the device has no Bluetooth, the not-connected code is
     * returned.
     */
    public synchronized int sendApdu(byte[] apduIn, int apduInLen, byte[] apduOut, int[] apduOutLen) {
        if (!isSupportBluetooth) {
            // not connected
            return ErrCode.ERROR_BT_COMM;
        }
        // Even with an adapter, the returned sender is a stub that reports ERROR_BT_COMM until a
        // client is connected and its processing thread is alive.
        return mBluetoothService.getApduSender().transmit(apduIn, apduInLen, apduOut, apduOutLen);
    }


    private synchronized void registerReceiver(boolean isRegister) {
        if (isRegister) {
            if (!isRegisted) {
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                mAppContext.registerReceiver(mReceiver, filter);
                isRegisted = true;
            }
        } else {
            if (isRegisted) {
                mAppContext.unregisterReceiver(mReceiver);
                isRegisted = false;
            }
        }
    }

    private synchronized void startService() {
        if (!isSupportBluetooth) {
            return;
        }

        // The listener is set before start so that the first LISTEN state from the new server
        // thread already reaches stateListener.
        mBluetoothService.setStateListener(stateListener);
        mBluetoothService.start();
    }


    /**
     * Events are queued to the notify thread, so listener callbacks run off the broadcast and
     * server threads and in posting order. The listener is read when the task runs, so a listener
     * swapped in between receives the event.
     */
    private synchronized void notifyListeners(final int event) {
        DebugLog.log();
        mNotifyHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = mEventListener;
                if (listener != null) {
                    listener.onEvent(event);
                }
            }
        });
    }

    /**
     * Codes without a name are shown in hex; for example, EVENT_ERROR (5) becomes ERROR(00000005).
     */
    private synchronized String getEventName(int state) {
        String name;

        switch (state) {
            case EVENT_DEVICE_CONNECTED:
                name = "CONNECTED";
                break;
            case EVENT_DEVICE_DISCONNECTED:
                name = "DISCONNECTED";
                break;
            case EVENT_TIMEOUT:
                name = "TIMEOUT";
                break;
            default:
                name = String.format("ERROR(%08x)", state);
                break;
        }
        return name;
    }

    public final static int BTM_SLOT = 7;
    static int s_nSlot = 0;

    static int s_nSendLen = 0;
    static int s_nRecvLen = 0;

    /**
     * Static exchange buffers for ExcuteAPDU: callers fill s_ps1Send and s_nSendLen, then read the
     * reply from s_ps1Recv and s_nRecvLen. Both buffers are 8 KiB, matching the processing
     * thread's internal reply buffer.
     */
    static final byte[] s_ps1Send = new byte[8*1024];
    static final byte[] s_ps1Recv = new byte[8*1024];
    static int[] s_pnRecvLenTmp = new int[1];

    /**
     * The class lock serializes use of the shared static buffers. s_nRecvLen is taken from
     * s_pnRecvLenTmp, which transmit updates only when it copied a reply.
     */
    static synchronized int ExcuteAPDU()
    {
        if (sInstance == null || sInstance.mBluetoothService == null){
            // not connected
            return ErrCode.ERROR_BT_COMM;
        }
        int nRet = sInstance.mBluetoothService.getApduSender().transmit(s_ps1Send,s_nSendLen,s_ps1Recv,s_pnRecvLenTmp);
        s_nRecvLen = s_pnRecvLenTmp[0];
        return nRet;
    }

}
