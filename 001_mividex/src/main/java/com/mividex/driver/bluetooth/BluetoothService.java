/*
 * Runs an RFCOMM server socket and serves APDU exchanges over the accepted connection. start() and
 * stop() only post runnables to one worker thread, so they run in call order, and restart()
 * interrupts the old server thread before a new one is created. The ServerThread listens and
 * accepts one client, closes the listener, hands the socket to a ProcessThread, and polls each
 * second until it dies. It then reports DISCONNECTED and listens again. The ProcessThread runs the
 * protocol loop and is itself the ApduSender; with none alive, a stub reports ERROR_BT_COMM.
 */
package com.mividex.driver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.ErrCode;
import com.mividex.driver.system.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final String NAME = "BluetoothKey";
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	static final int STATE_NONE = 0;
	static final int STATE_DISCONNECTED = 1;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	static final int STATE_LISTEN = 4;
	static final int STATE_ERROR = 5;

	private final BluetoothAdapter mAdapter;

	private int mState;

	private ServerThread mServerThread = null;
	private StateListener mStateListener = null;

	private ApduSender mEmptySender = new ApduSender() {
		@Override
		public int transmit(byte[] apduIn, int apduInLen, byte[] apduOut,
				int[] apduOutLen) {
			DebugLog.log();
			// not connected
			return ErrCode.ERROR_BT_COMM;
		}

	};
	private Handler mWorkHandler = null;

	BluetoothService(BluetoothAdapter adapter) {
		mAdapter = adapter;
		mState = STATE_NONE;

		HandlerThread workHandlerThread = new HandlerThread(
				"bluetooth_service_worker");
		workHandlerThread.setPriority(Thread.MAX_PRIORITY);
		workHandlerThread.start();

		mWorkHandler = new Handler(workHandlerThread.getLooper());
	}

	public int getState() {
		return mState;
	}

	public void setStateListener(StateListener listener) {
		mStateListener = listener;
	}

	public void start() {
		DebugLog.log();
		mWorkHandler.post(mStartRunnable);
	}

	public void stop() {
		DebugLog.log();
		mWorkHandler.post(mStopRunnable);
	}

	public void restart() {
		DebugLog.log();
		stop();
		start();
	}

	/**
	 * The field is read once into a local so that the null check and the call use the same thread
	 * object, even if the stop task clears the field meanwhile.
	 */
	public ApduSender getApduSender() {
		ServerThread serverThread = mServerThread;
		if (serverThread != null) {
			return serverThread.getApduSender();
		}

		return mEmptySender;
	}

	/**
	 * Called only from the server thread, and the listener runs while this object's lock is held.
	 */
	private synchronized void setState(int state) {
		DebugLog.log();
		mState = state;

		if (mStateListener != null) {
			mStateListener.onStateChanged(mState);
		}

	}

	/**
	 * STATE_ERROR has no label of its own and falls to the default name.
	 */
	private String getStateName(int state) {
		String name;
		switch (state) {
		case STATE_CONNECTED:
			name = "STATE_CONNECTED";
			break;
		case STATE_CONNECTING:
			name = "STATE_CONNECTING";
			break;
		case STATE_DISCONNECTED:
			name = "STATE_DISCONNECTED";
			break;
		case STATE_LISTEN:
			name = "STATE_LISTEN";
			break;
		case STATE_NONE:
			name = "STATE_NONE";
			break;
		default:
			name = "NONE";
			break;
		}

		return name;
	}

	public interface StateListener {
		public void onStateChanged(int state);
	}

	public interface ApduSender {
		public int transmit(byte[] apduIn, int apduInLen, byte[] apduOut,
				int[] apduOutLen);
	}

	private static class ProcessThread extends Thread implements ApduSender {
		private volatile BluetoothSocket clientSocket;

		private InputStream inStream;
		private OutputStream outStream;

		private BluetoothProtocol bluetoothProtocol;

		private boolean isConnected = true;

		private volatile boolean isInterrupt = false;

		private byte[] mApduOutBuf = new byte[1024 * 8];
		private int[] mApduOutBufLen = new int[1];

		/**
		 * Streams and protocol are set up, and OnConnect is called, on the server thread before
		 * the processing thread starts.
		 */
		public ProcessThread(BluetoothSocket socket) {
			clientSocket = socket;

			try {
				inStream = socket.getInputStream();
				outStream = socket.getOutputStream();
				bluetoothProtocol = new BluetoothProtocol(inStream, outStream);
				bluetoothProtocol.OnConnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			DebugLog.log();
			DebugLog.log();
			if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")
					&& !Build.MANUFACTURER.equalsIgnoreCase("asus")) {
				Build.MODEL.contains("2013023");
			}

			// startProcessThread holds this lock across start() and wait(), so this block runs
			// only after wait() has released it and the notify cannot be missed. It unblocks the
			// server thread.
			synchronized (this) {
				notifyAll();
			}

			// Any exception from the protocol loop ends the connection through interrupt(), which
			// sets isInterrupt and so ends this loop.
			while (!isInterrupt) {
				try {
					bluetoothProtocol.SerialProcessProtocolData();
				} catch (Exception e) {
					e.printStackTrace();
					interrupt();
				}
			}

			DebugLog.log();
		}

		public void interrupt() {
			// The one-byte 0xA8 APDU is sent first, while isConnected is still true. After
			// closeClientSocket clears it, later transmit calls return ERROR_BT_COMM without
			// touching the protocol.
			byte[] APDUInBuf = new byte[1];
			APDUInBuf[0] = (byte)0xA8;
			transmit(APDUInBuf, 1, null, null);
			isInterrupt = true;
			super.interrupt();
			closeClientSocket();
			bluetoothProtocol.OnDisconnect();

			DebugLog.log();
		}

		private void closeClientSocket() {
			isConnected = false;

			if (clientSocket != null) {
				// Checked again under the lock so that two closers cannot both close the socket.
				// The finally block clears the reference even if close throws.
				synchronized (this) {
					try {
						if (clientSocket != null) {
							clientSocket.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						clientSocket = null;
					}
				}
			}
		}

		public int transmit(byte[] apduIn, int apduInLen, byte[] apduOut,
				int[] apduOutLen) {
			if (isConnected) {
				int nRet = 0;
				// The protocol always gets the full 8 KiB capacity, and the reply is copied out
				// only if it fits. Example: a 300-byte reply with a 256-byte apduOut returns
				// ERROR_DRV_PARAM and copies nothing; with apduOut null, as in interrupt(), the
				// protocol result is returned unchanged.
				mApduOutBufLen[0] = mApduOutBuf.length;
				nRet = bluetoothProtocol.sendApdu(apduIn, apduInLen,
						mApduOutBuf, mApduOutBufLen);

				if (apduOut != null && apduOutLen != null
						&& apduOut.length >= mApduOutBufLen[0]) {
					apduOutLen[0] = mApduOutBufLen[0];
					System.arraycopy(mApduOutBuf, 0, apduOut, 0,
							mApduOutBufLen[0]);
				} else if (apduOut != null)
					if (apduOut.length < mApduOutBufLen[0]) {
						// output buffer too small
						nRet = ErrCode.ERROR_DRV_PARAM;
					}

				return nRet;
			} else {
				// not connected
				return ErrCode.ERROR_BT_COMM;
			}
		}

		/**
		 * Probes the input stream with available() every 3 seconds; an IOException closes the
		 * client socket and interrupts this watchdog.
		 */
		private class WatchDogThread extends Thread {
			public void run() {
				while (!isInterrupted()) {
					try {
						ProcessThread.this.inStream.available();
						Thread.sleep(3 * 1000);
					} catch (IOException e) {
						e.printStackTrace();
						for (int i = 0; i < 1; i++) {
							closeClientSocket();
						}

						interrupt();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private class ServerThread extends Thread {
		private final String TAG = ServerThread.class.getSimpleName();

		private volatile BluetoothServerSocket serverSocket = null;
		private volatile ProcessThread mProcessThread;

		private volatile boolean isInterrupt = false;

		public ServerThread() {

		}

		@SuppressWarnings("deprecation")
		public void run() {
			BluetoothSocket socket;

			DebugLog.logError();

			// On these manufacturers listening starts after 1.5 s, and an interrupt during the
			// delay ends the thread in STATE_NONE.
			if (Build.MANUFACTURER.equalsIgnoreCase("asus")
					|| Build.MANUFACTURER.equalsIgnoreCase("BBK")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					setState(STATE_NONE);
					return;
				}
			}

			while (!isInterrupt) {
				try {
					// The listening socket is created lazily, including again after each client.
					// If creating it fails, STATE_ERROR is reported and the thread ends.
					if (serverSocket == null) {
						serverSocket = mAdapter
								.listenUsingRfcommWithServiceRecord(NAME,
										MY_UUID);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setState(STATE_ERROR);
					return;
				}

				try {
					setState(STATE_LISTEN);
					socket = serverSocket.accept();
				} catch (IOException e) {
					e.printStackTrace();
					setState(STATE_NONE);
					// A failed accept is retried after 100 ms while the socket still exists.
					// interrupt() closes the socket and nulls it, so in that case the thread
					// returns instead.
					if (serverSocket != null) {
						try {
							sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							return;
						}
						continue;
					} else {
						return;
					}
				}

				// Closing the listener after accept limits this server to one client until the
				// loop listens again.
				closeServerSocket();

				startProcessThread(socket);

				setState(STATE_CONNECTED);

				// Polls once a second and leaves when the processing thread has died or this
				// thread is interrupted.
				while (true) {
					boolean isAlive = false;
					try {
						Thread.sleep(1000);
						if (mProcessThread != null && mProcessThread.isAlive()) {
							isAlive = true;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}

					if (!isAlive) {
						break;
					}
				}

				setState(STATE_DISCONNECTED);

				// If the processing thread has already died, stopProcessThread leaves the field
				// set, and getApduSender then skips it because it is not alive.
				stopProcessThread();
			}

			setState(STATE_NONE);

			DebugLog.logError();
		}

		/**
		 * Setting the flag, interrupting sleeps and closing the server socket together unblock
		 * accept() or the polling loop so that run() can exit.
		 */
		public void interrupt() {
			isInterrupt = true;
			super.interrupt();

			DebugLog.logError();
			closeServerSocket();
		}

		public ApduSender getApduSender() {
			ProcessThread processThread = mProcessThread;
			if (processThread != null && processThread.isAlive()) {
				return processThread;
			}

			return mEmptySender;
		}

		private void closeServerSocket() {
			if (serverSocket != null) {
				synchronized (serverSocket) {
					if (serverSocket != null) {
						try {
							serverSocket.close();
							serverSocket = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * Any previous processing thread is stopped first, and the wait blocks until the new
		 * thread signals from run().
		 */
		private void startProcessThread(BluetoothSocket clientSocket) {
			DebugLog.log();
			stopProcessThread();

			mProcessThread = new ProcessThread(clientSocket);

			synchronized (mProcessThread) {
				mProcessThread.start();
				try {
					mProcessThread.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			DebugLog.log();
		}

		private void stopProcessThread() {
			if (mProcessThread != null) {
				synchronized (mProcessThread) {
					if (mProcessThread != null && mProcessThread.isAlive()) {
						mProcessThread.interrupt();
						mProcessThread = null;
					}
				}
			}
		}
	}

	private Runnable mStartRunnable = new Runnable() {

		@Override
		public void run() {
			DebugLog.log();
			// A server thread is created only when none is alive, so repeated start() calls never
			// open a second listener.
			if (mServerThread == null || !mServerThread.isAlive()) {
				mServerThread = new ServerThread();
				mServerThread.setPriority(Thread.MAX_PRIORITY);
				mServerThread.start();
			}
		}
	};

	private Runnable mStopRunnable = new Runnable() {

		@Override
		public void run() {
			DebugLog.log();
			// The reference is dropped even if the thread had already ended, so the next start
			// creates a fresh one.
			if (mServerThread != null && mServerThread.isAlive()) {
				mServerThread.interrupt();
			}
			mServerThread = null;
		}
	};
}
