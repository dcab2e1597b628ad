/*
 * Keeps a single USB link to a device with one fixed vendor id and exchanges framed commands with
 * it over bulk endpoints. init registers a permission receiver and starts a poll thread that
 * checks the device list every second. When the device appears, the poll asks for permission or
 * connects; when it goes, the poll disconnects. Each connection change reaches observers as a
 * Boolean. transceive is the public entry: it connects if needed, then either reads status for
 * empty input or wraps the input in a 10-byte header through sendFrame, with transmit, sendData
 * and receiveData moving the bytes. A static sequence counter is shared by every frame.
 */
package com.mividex.driver.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.Native;
import com.mividex.driver.util.LogUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

public class UsbDriver extends java.util.Observable {

	// error code returned on any communication failure
	private static final int ERROR_INTERNAL = -530573311;

	private UsbManager usbManager = null;
	private Context context = null;
	private UsbDevice device = null;
	private UsbDeviceConnection connection = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	
	/**
	 * Read by getStatus from any thread; set true only after connectDevice has found both bulk
	 * endpoints, and false in disconnect.
	 */
	private volatile boolean connected = false;
	/**
	 * After init only the poll runnable changes it, so each appearance of the device is handled
	 * once: permission is requested on 0 to 1 and disconnect runs on 1 to 0.
	 */
	private int deviceState = 0;; // 0-no device, 1-has device
	/**
	 * True only while transceive is fetching more response data; getStatus reports it as 2.
	 */
	private volatile boolean responsePending = false;
	private Handler pollHandler = null;
	private boolean started = false;

	private HandlerThread pollThread = null;
	private static volatile UsbDriver instance = null;
	
	/**
	 * Double-checked locking: because instance is volatile, a thread that skips the lock still
	 * sees a fully built object.
	 */
	public static UsbDriver getInstance() {
		if (instance == null) {
			synchronized (UsbDriver.class) {
				if (instance == null) {
					instance = new UsbDriver();
				}
			}
		}
		return instance;
	}
	
	private UsbDriver() {
		
	}
	
	/**
	 * Must run before the other methods, since usbManager and context stay null until then and
	 * most methods return early on a null usbManager. The first poll runs one second later on the
	 * background thread.
	 */
	public final void init(Context _context) {
		context = _context;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		deviceState = 0;

		Native.esUsbDriverInitProvider();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		context.registerReceiver(usbReceiver, filter);
		started = true;
		pollThread = new HandlerThread("usb_poll_thread");
		pollThread.start();
		pollHandler = new Handler(pollThread.getLooper());
		pollHandler.postDelayed(pollRunnable, 1000);

	}
	
	/**
	 * Does nothing unless init ran. Poll callbacks are removed and the thread quit before
	 * disconnect, so the poll cannot reconnect during teardown. usbManager stays set, so
	 * disconnect still notifies observers with false.
	 */
	public final void release() {
		if (started) {
			context.unregisterReceiver(usbReceiver);
			started = false;
			pollHandler.removeCallbacksAndMessages(null);
			pollThread.quit();
			disconnect();
			context = null;
		}
	}

	public final Observable getObservable() {
		return this;
	}
	
	/**
	 * Endpoints are cleared and the interface released before the connection is closed. Observers
	 * get false even when nothing was connected, as long as init has set usbManager.
	 */
	private void disconnect() {
		if (usbManager == null)
			return;
		if (connection != null) {
			if (usbInterface != null) {
				inEndpoint = null;
				outEndpoint = null;
				connection.releaseInterface(usbInterface);
				usbInterface = null;
				connection.close();
			}
			connection = null;
			device = null;
		}
		connected = false;
		setChanged();
		notifyObservers(connected);
	}
	
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Runs on the poll thread and reschedules itself every second until release removes it; a null
	 * usbManager returns before rescheduling and ends the loop. Only the first device with a
	 * matching vendor id is taken. No match while deviceState is 1 disconnects; a match while
	 * deviceState is 0 stores the device and asks for permission. A device seen on later polls
	 * triggers nothing more.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (usbManager == null)
				return;
			Iterator<Map.Entry<String, UsbDevice>> it = usbManager.getDeviceList().entrySet().iterator();

			UsbDevice _device = null;
			boolean isValidDevice = false;
			
			// look for a device of the supported vendor
			while (it.hasNext()) {
				Map.Entry<String, UsbDevice> entry = it.next();
				_device = entry.getValue();
				_device.getProductId();
				if (_device.getVendorId() == 0x1ea8) {
					isValidDevice = true;
					break;
				}
			}
			
			if(!isValidDevice) {
				if (deviceState == 1) {
					deviceState = 0;
					disconnect();
				}
			}
			else if (deviceState == 0) {
				deviceState = 1;
				device = _device;
				requestUsbPermission();
			}
			
			pollHandler.postDelayed(pollRunnable, 1000);
		}
	};
	
	/**
	 * With permission already held it connects at once; otherwise the system prompts the user and
	 * the answer arrives later at usbReceiver as ACTION_USB_PERMISSION.
	 */
	private synchronized void requestUsbPermission() {
		if (usbManager == null)
			return;
		if (!usbManager.hasPermission(device)) {
			Intent intent = new Intent(ACTION_USB_PERMISSION);
			PendingIntent permissionIntent = PendingIntent.getBroadcast(
					context, 0, intent, 0);
			usbManager.requestPermission(device, permissionIntent);
		} else {
			connectDevice();
		}
	}

	/**
	 * Only the permission broadcast is acted on here; attach and detach are picked up by the poll
	 * loop. A grant connects the device the poll stored, and the device in the intent is only
	 * null-checked.
	 */
	BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice _device = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (_device != null) {
							// call method to set up device communication
							connectDevice();
						}
					} else {
						LogUtil.d("permission denied for device " + _device);
					}
				}
			}
		}
	};

	/**
	 * Returns 0 when not connected, whether or not a device is present; 1 when connected and idle;
	 * 2 while transceive fetches the rest of a response.
	 */
	public final int getStatus() {
		if (deviceState == 1 && !connected)
			return 0;
		if (connected) {
			if (this.responsePending)
				return 2;
			return 1;
		}
		return 0;
	}
	
	/**
	 * Returns true at once if already connected, so transceive can call it before every exchange.
	 * Otherwise it opens the device, force-claims interface 0 and scans its endpoints, keeping the
	 * last bulk OUT and the last bulk IN seen. Only when both are found are they stored, connected
	 * set and observers told true.
	 */
	private synchronized boolean connectDevice() {
		if (usbManager == null)
			return false;
		if (device == null) {
			LogUtil.d("115");
			return false;
		}
		if (connected)
			return true;

		boolean forceClaim = true;
		UsbEndpoint tmp_inEndpoint = null;
		UsbEndpoint tmp_outEndpoint = null;
		UsbInterface intf = device.getInterface(0);
		if (device != null) {
			UsbDeviceConnection conn = usbManager.openDevice(device);

			if (conn == null) {
				LogUtil.d("open FAIL");
				connection = null;
				connected = false;
			} else {

				LogUtil.d("open SUCCESS");
				if (conn.claimInterface(intf, forceClaim)) {
					connection = conn;
					usbInterface = intf;
					for (int i = 0; i < intf.getEndpointCount(); i++) {
						UsbEndpoint ep = intf.getEndpoint(i);
						if (ep == null) {
							throw new IllegalArgumentException("ep :" + "i = "
									+ i);
						}
						// bulk endpoints only
						if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
								tmp_outEndpoint = ep;
							} else {
								tmp_inEndpoint = ep;
							}
						}
					}

					// Without both directions no exchange is possible, so the link stays
					// unconnected and false is returned.
					if (tmp_outEndpoint == null || tmp_inEndpoint == null) {
						return false;
					}

					connected = true;

					inEndpoint = tmp_inEndpoint;
					outEndpoint = tmp_outEndpoint;
					
					setChanged();
					notifyObservers(connected);
				}

			}
		}

		return connected;
	}

	/**
	 * Returns the count from UsbDeviceConnection.bulkTransfer, which is negative on failure, or -1
	 * when there is no connection or no usable endpoint.
	 */
	private synchronized int bulkTransfer(boolean bOutBulk, byte[] buffer,
			int length, int timeout) {
		if (connection == null)
			return -1;
		if (bOutBulk && outEndpoint != null)
			return connection.bulkTransfer(outEndpoint, buffer, length,
					timeout);
		if (inEndpoint != null)
			return connection.bulkTransfer(inEndpoint, buffer, length,
					timeout);
		return -1;
	}
	
	/**
	 * Splits the command into 512-byte bulk writes and sends the remainder last; 1100 bytes go as
	 * two full chunks and then one of 76 bytes. A negative result throws IOException; a short
	 * write is counted but not retried.
	 */
	private synchronized void sendData(byte[] cmdData) throws Exception {

		int nBufferLen = 512;
		byte[] streamData = null;
		int dataLen = 0, offset = 0, sendCommandLen = 0;

		dataLen = cmdData.length;
		streamData = new byte[nBufferLen];

		for (int nBulkCount = dataLen / nBufferLen; nBulkCount > 0; nBulkCount--) {

			System.arraycopy(cmdData, offset, streamData, 0, streamData.length);
			int nTransferredLength = getInstance().bulkTransfer(true, streamData, streamData.length, 2000);
			if (nTransferredLength >= 0) {
				sendCommandLen += nTransferredLength;
				offset += nTransferredLength;
			} else {
				LogUtil.d("Sendfail" + nTransferredLength);
				throw new IOException();
			}

		}

		if ((dataLen % nBufferLen) != 0) {

			streamData = new byte[dataLen % nBufferLen];
			System.arraycopy(cmdData, offset, streamData, 0, dataLen % nBufferLen);
			int nTransferredLength = getInstance().bulkTransfer(true, streamData, streamData.length, 2000);

			if (nTransferredLength >= 0) {
				sendCommandLen += nTransferredLength;
			} else {
				LogUtil.d("Sendfail" + nTransferredLength);
				throw new IOException();
			}

			LogUtil.d("sendCommandLen:" + sendCommandLen + "dataLen:" + dataLen);
		}
		return;
	}
	
	/**
	 * Reads one packet into the caller's buffer with a 5 s timeout, then checks byte 9 of the
	 * reply header. If it is 1 or 3, a 10-byte 0x6f request with the next sequence number is
	 * written and a second packet read, and that packet's payload after its own 10-byte header is
	 * appended at alreadyRecvLen. At most one follow-up is made; a zero or negative read at any
	 * step throws IOException.
	 */
	private synchronized int receiveData(byte[] responseDataBuffer)
			throws Exception {

		byte[] streamData = null;
		int alreadyRecvLen = 0;
		int readTimeout = 5000, writeTimeout = 2000;

		alreadyRecvLen = getInstance().bulkTransfer(false, responseDataBuffer, responseDataBuffer.length, readTimeout);

		if (alreadyRecvLen > 0) {
			streamData = new byte[responseDataBuffer.length];
			// status byte 1 or 3: the rest of the response must be requested
			if (((responseDataBuffer[9] & 0xFF) == 0x01)
					|| ((responseDataBuffer[9] & 0xFF) == 0x03)) {
				byte[] nextBuffer = new byte[10];
				nextBuffer[0] = (byte) 0x6f;
				// Takes a sequence number from the counter shared with sendFrame and readStatus.
				nextBuffer[6] = sequenceNumber++;
				nextBuffer[8] = 0x10;
				int readLen = getInstance().bulkTransfer(true, nextBuffer, nextBuffer.length, writeTimeout);
				if (readLen <= 0) {
					throw new IOException();
				}

				readLen = getInstance().bulkTransfer(false, streamData, streamData.length, readTimeout);
				if (readLen <= 0) {
					throw new IOException();
				}
				// For example, a first read of 64 bytes and a second of 40 append 30 bytes and
				// return 94, provided the buffer holds 94.
				if (readLen < 10 || readLen > streamData.length
						|| alreadyRecvLen + (readLen - 10) > responseDataBuffer.length) {
					throw new IOException();
				}

				System.arraycopy(streamData, 10, responseDataBuffer,
						alreadyRecvLen, readLen - 10);

				alreadyRecvLen += readLen - 10;

				LogUtil.d("alreadyRecvLen" + alreadyRecvLen);
			}

			return alreadyRecvLen;
		}
		throw new IOException();
	}
	
	/**
	 * Sends, then receives, and logs both as hex. A send failure propagates directly, while a
	 * receive failure is logged and rethrown; null buffers are rejected before anything is
	 * written.
	 */
	private synchronized int transmit(byte[] sendData, byte[] recvData)
			throws Exception {
		LogUtil.d("tansmit");
		int recvLen = 0;
		if (sendData == null || recvData == null) {
			throw new IllegalArgumentException();
		}

		String sendLog = "send:";
		LogUtil.d("send");
		sendData(sendData);
		for (int i = 0; i < sendData.length; i++) {
			sendLog += String.format("%02X", sendData[i]);
		}
		LogUtil.d(sendLog + "\n");

		try {

			recvLen = receiveData(recvData);

			String recvLog = "recv";
			for (int i = 0; i < recvLen; i++) {
				recvLog += String.format("%02X", recvData[i]);
			}
			LogUtil.d(recvLog + "\n");
		} catch (IOException e) {

			LogUtil.d("recv failed");
			throw e;
		}

		return recvLen;
	}

	/**
	 * Static and shared by every frame; as a byte it wraps from 127 to -128, and readStatus resets
	 * it to 0 when a reply fails its checks.
	 */
	private static byte sequenceNumber = 0;
	
	/**
	 * Sends a 10-byte header of type 0x62 with byte 7 set to 1 and the current sequence number.
	 * The reply must have type 0x80, byte 1 equal to its payload length and the same sequence
	 * number. Only then is the counter advanced and the 23 bytes after the header of the 33-byte
	 * buffer copied out.
	 */
	private synchronized int readStatus(byte[] responseData,
			int[] responseDataLen) {
		byte[] statusCmd;
		byte[] rawResponseData;
		int rawResponseDataLen;

		if (responseData == null) {
			return ERROR_INTERNAL;
		}

		statusCmd = new byte[10];
		statusCmd[0] = 0x62;
		statusCmd[1] = 0;
		statusCmd[2] = 0;
		statusCmd[3] = 0;
		statusCmd[4] = 0;
		statusCmd[5] = 0;
		statusCmd[6] = sequenceNumber;
		statusCmd[7] = 1;
		statusCmd[8] = 0;
		statusCmd[9] = 0;

		rawResponseData = new byte[33];
		try {
			rawResponseDataLen = transmit(statusCmd, rawResponseData);
		} catch (Exception e) {
			return ERROR_INTERNAL;
		}

		if ((rawResponseData[0] & 0xff) != 0x80
				|| rawResponseData[1] != (rawResponseDataLen - 10)
				|| rawResponseData[6] != sequenceNumber) {
			sequenceNumber = 0;
			return ERROR_INTERNAL;
		}

		if (responseData.length < (rawResponseData.length - 10)) {
			return ERROR_INTERNAL;
		}
		sequenceNumber++;

		System.arraycopy(rawResponseData, 10, responseData, 0,
				rawResponseData.length - 10);
		responseDataLen[0] = rawResponseData.length - 10;
		return 0;
	}
	
	/**
	 * Prefixes the payload with a 10-byte header: 0x6f in byte 0, the payload length low byte
	 * first from byte 1, and a newly taken sequence number in byte 6. The receive buffer has 10
	 * extra bytes so a full reply and its header fit. A 5-byte frame sends 15 bytes, and a 12-byte
	 * reply gives responseDataLen 2.
	 */
	private synchronized int sendFrame(byte[] frameData, byte[] responseData,
			int[] responseDataLen) {
		byte[] sendData;
		byte[] recvData;
		int recvLen;

		sendData = new byte[frameData.length + 10];
		recvData = new byte[responseData.length + 10];

		sendData[0] = 0x6f;
		sendData[1] = (byte) (frameData.length & 0xFF);
		sendData[2] = (byte) ((frameData.length & 0xFF00) >> 8);
		sendData[3] = (byte) ((frameData.length & 0xFF0000) >> 8);
		sendData[4] = (byte) ((frameData.length & 0xFF000000) >> 8);
		sendData[6] = sequenceNumber++;
		System.arraycopy(frameData, 0, sendData, 10, frameData.length);

		try {
			recvLen = transmit(sendData, recvData);
			recvLen -= 10;
		} catch (Exception e) {
			LogUtil.d("OTG COMM FAILED1");
			return ERROR_INTERNAL;
		}

		// Rejects replies shorter than a header or larger than the caller's buffer before copying.
		if (recvLen < 0 || recvLen > responseData.length
				|| recvLen > recvData.length - 10) {
			return ERROR_INTERNAL;
		}
		
		responseDataLen[0] = recvLen;
		System.arraycopy(recvData, 10, responseData, 0, recvLen);
		return 0;

	}
	
	/**
	 * Connects on demand and returns ERROR_INTERNAL if that fails. inLen 0 means a status read;
	 * otherwise the first inLen bytes go out as one frame. While a reply ends in 0x90 followed by
	 * a nonzero byte, the 5-byte 00 C0 00 00 00 command is sent and its reply overwrites outData.
	 * responsePending stays raised during this loop. The result is 0 or ERROR_INTERNAL.
	 */
	public final int transceive(byte[] inData, int inLen, byte[] outData,
			int[] outLen) {
		byte[] cmd;
		int rv;

		if (!getInstance().connectDevice()) {
			return ERROR_INTERNAL;
		}
		cmd = new byte[inLen];

		if (inLen == 0)
			return readStatus(outData, outLen);

		System.arraycopy(inData, 0, cmd, 0, inLen);
		rv = sendFrame(cmd, outData, outLen);
		if (rv == 0 && outLen[0] >= 2 && outLen[0] <= outData.length) {
			LogUtil.d("recvBuffer:" + outData[outLen[0] - 2] + "recvbuffer:"
					+ (outData[outLen[0] - 1] & 0xff));
		}

		byte[] leData;
		/* Get Response */
		while(rv == 0
				&& outLen[0] >= 2 && outLen[0] <= outData.length
				&& (outData[outLen[0]- 2] & 0xff) == 0x90
				&& (outData[outLen[0]- 1] & 0xff) > 0x00) {
			responsePending = true;
			leData = new byte[5];
			leData[0] = 0x00;
			leData[1] = (byte) 0xC0;
			leData[2] = 0x00;
			leData[3] = 0x00;
			leData[4] = 0x00;

			rv = sendFrame(leData, outData, outLen);
		}

		// Cleared on every exit path after the loop, so getStatus never stays at 2.
		responsePending = false;
		return rv;
	}
}
