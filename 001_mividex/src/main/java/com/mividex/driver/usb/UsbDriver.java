/*
 * Singleton USB transport that finds a device with a fixed vendor id, opens its bulk endpoints and
 * exchanges framed commands with it. init registers the permission receiver and starts a poll
 * thread running DevicePoller, which sets device and deviceState and calls requestPermission.
 * connect then claims interface 0 and notifies observers with the connection state. transceive
 * wraps each command in a 10-byte header carrying a shared sequence number, sends it in 512-byte
 * bulk packets and strips the header from the reply. release undoes init.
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

import com.mividex.driver.ErrCode;
import com.mividex.driver.Native;
import com.mividex.driver.cpuinfo.DebugLog;

import java.io.IOException;
import java.util.Observable;

class UsbDriver extends Observable {
	
	/**
	 * connect sets the connection, interface and endpoints together, and disconnect clears them.
	 * transfer returns -1 while the connection is null.
	 */
	private UsbDeviceConnection connection;/* Package */UsbDevice device;
	/* Package */UsbManager usbManager;private volatile boolean connected = false;
	BroadcastReceiver usbReceiver;Handler pollHandler;
	/* Package */int deviceState;private Context context;
	private UsbInterface usbInterface;private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private boolean receiverRegistered;
	private HandlerThread pollThread;
	/**
	 * hasMoreData is true only while transceive loops on GET RESPONSE, which getStatus reports as
	 * 2.
	 */
	Runnable pollTask;private volatile boolean hasMoreData;
	private static volatile UsbDriver instance = null;
	/**
	 * Frame sequence number shared by every call. It is placed in byte 6 of each frame, wraps from
	 * 127 to -128, and readStatus resets it to 0 on a mismatched reply.
	 */
	private static byte sequence = 0;
	private UsbDriver() {
		hasMoreData = false;
		pollHandler = null;
		receiverRegistered = false;
		pollThread = null;
		pollTask = new DevicePoller(this);
		deviceState = 0;
		usbReceiver = new PermissionReceiver(this);
	}

	/**
	 * Runs one bulk transfer, on the out endpoint for writes and otherwise on the in endpoint. It
	 * returns bulkTransfer's byte count, or -1 when nothing is open, so callers treat a negative
	 * value as failure.
	 */
	private int transfer(boolean isWrite, byte[] data, int length, int timeout) {
		int ret = -1;
		synchronized (this) {
			if (this.connection != null) {
				if (isWrite && this.outEndpoint != null) {
					ret = this.connection.bulkTransfer(this.outEndpoint, data, length, timeout);
				} else if (this.inEndpoint != null) {
					ret = this.connection.bulkTransfer(this.inEndpoint, data, length, timeout);
				}
			}
		}
		return ret;
	}

	/**
	 * Sends the whole frame, then reads one reply into recBuf and returns its length including the
	 * header. Null arguments throw IllegalArgumentException, and IO failures propagate.
	 */
	private int exchange(byte[] data, byte[] recBuf) throws Exception {
		int respLen = 0;synchronized (this) {DebugLog.log();
			if (data == null || recBuf == null) {throw new IllegalArgumentException();}
			DebugLog.log();
			sendData(data);
			String hex = "send:";
			for (int i = 0; i < data.length; i++) {
				hex += String.format("%02X", data[i]);
			}
			hex += "\n";
			DebugLog.log();
			try {
				respLen = receiveData(recBuf);
				hex = "recv";
				for(int i=0;i<respLen;i++){
					hex += String.format("%02X", recBuf[i]);
				}
				hex += "\n";
				DebugLog.log();
				return respLen;
			} catch (IOException ioe) {DebugLog.log();throw ioe;}
		}
	}

	/**
	 * Byte 0 is 111, bytes 1 and 2 hold the low and high bytes of the command length, and byte 6
	 * holds the sequence, which is then incremented. A 5-byte command gives a 15-byte frame with
	 * dat[1] = 5.
	 */
	private int transmit(byte[] apduCmd, byte[] recvbuffer, int[] recvlen) {
		synchronized (this) {
			// 10-byte header: message type, payload length and sequence number, followed by the command
			byte[] dat = new byte[(apduCmd.length + 10)];
			dat[0] = (byte) 111;dat[1] = (byte) (apduCmd.length & 255);
			dat[2] = (byte) ((apduCmd.length & 65280) >> 8);
			dat[3] = (byte) ((apduCmd.length & 16711680) >> 8);
			dat[4] = (byte) ((apduCmd.length & -16777216) >> 8);dat[6] = sequence;
			sequence = (byte) (sequence + 1);
			System.arraycopy(apduCmd, 0,dat, 10, apduCmd.length);
			// The receive buffer has 10 extra bytes so a full payload fits behind the header. A
			// payload length below 0 or above recvbuffer.length becomes ERROR_USB_COMM.
			byte[] recv = new byte[(recvbuffer.length+ 10)];
			int ret;
			try {ret = exchange(dat, recv) - 10;} catch (Exception e) {DebugLog.log();return ErrCode.ERROR_USB_COMM;}
			if (ret < 0 || ret > recvbuffer.length) {return ErrCode.ERROR_USB_COMM;}
			recvlen[0] = ret;System.arraycopy(recv, 10, recvbuffer, 0, ret);
			return 0;
		}
	}

	/**
	 * Sends a 10-byte type-98 frame with byte 7 set to 1 and the current, not yet incremented,
	 * sequence. The reply is read into a 33-byte buffer.
	 */
	private int readStatus(byte[] buf, int[] recvLen) {
		synchronized (this) {if (buf == null) {return ErrCode.ERROR_USB_COMM;}
			byte[] dat = new byte[] { (byte) 98, (byte) 0, (byte) 0,(byte) 0, (byte) 0, (byte) 0, sequence, (byte) 1,(byte) 0, (byte) 0 };byte[] resp = new byte[33];int ret;
			try {ret = exchange(dat, resp);} catch (Exception e) {return ErrCode.ERROR_USB_COMM;}
			// The reply must start with 128, carry ret - 10 in byte 1 and echo the sequence in
			// byte 6.
			if ((resp[0] & 255) != 128 || resp[1] != ret - 10|| resp[6] != sequence) {sequence = (byte) 0;return ErrCode.ERROR_USB_COMM;}
			// Copies 23 bytes (33 minus the header) whatever the reply length, and advances the
			// sequence only on success.
			if (buf.length >= resp.length - 10) {sequence = (byte) (sequence + 1);
				System.arraycopy(resp, 10, buf, 0, resp.length - 10);recvLen[0] = resp.length - 10;return 0;} else {return ErrCode.ERROR_USB_COMM;}
		}
	}
	/**
	 * Double-checked locking on the volatile field creates the single driver lazily.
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

	private void sendData(byte[] cmd) throws Exception {
		synchronized (this) {
			int toTransfer = cmd.length;int offset = 0;
			// k counts full packets. A 1034-byte frame gives 2 packets of 512 and then a separate
			// 10-byte remainder. An exact multiple returns right after the loop.
			byte[] packet = new byte[512];int k = toTransfer / packet.length;
			int i = 0;
			// full 512-byte packets first, then the remainder
			while (i < k) {
				System.arraycopy(cmd, offset, packet,0, packet.length);
				int transferLen = getInstance().transfer(true, packet,packet.length, 2000);
				if (transferLen < 0) {DebugLog.log();throw new IOException();}
				// The offset advances by the count actually sent.
				offset += transferLen;i++;
			}
			if (toTransfer % packet.length == 0) {return;}
			byte[] remaining = new byte[(toTransfer % packet.length)];
			System.arraycopy(cmd, offset, remaining, 0,remaining.length);
			int transferLen = getInstance().transfer(true, remaining,remaining.length, 2000);
			if (transferLen < 0) {DebugLog.log();throw new IOException();}
			new StringBuilder("sendCommandLen:").append(offset + transferLen).append("dataLen:").append(toTransfer);DebugLog.log();
		}
	}

	/**
	 * Reads one reply of up to recBuf.length bytes with a 5-second timeout. Zero or a negative
	 * count throws IOException.
	 */
	private int receiveData(byte[] recBuf) throws Exception {
		synchronized (this) {int receivedLen = getInstance().transfer(false,recBuf, recBuf.length, 5000);
			if (receivedLen <= 0) {throw new IOException();}
			int totalLen = recBuf.length;
			byte[] dat = new byte[totalLen];
			// status byte 1 or 3: request the next block and append it to the response
			if ((recBuf[9] & 255) == 1 || (recBuf[9] & 255) == 3) {
				// The continuation request is a type-111 frame with byte 8 set to 16 and the
				// current sequence. Only one extra block is fetched.
				byte[] cmd = new byte[] { (byte) 111, (byte) 0,(byte) 0, (byte) 0, (byte) 0,(byte) 0, sequence, (byte) 0,(byte) 16,(byte) 0 };
				sequence = (byte) (sequence + 1);
				if (getInstance().transfer(true, cmd, cmd.length,2000) <= 0) {throw new IOException();}
				int nextLen = getInstance().transfer(false, dat,totalLen, 5000);
				// The extra block must contain its 10-byte header, and its payload must fit in the
				// space left after the first reply.
				if (nextLen < 10 || nextLen - 10 > recBuf.length - receivedLen) {throw new IOException();}
				System.arraycopy(dat, 10, recBuf,receivedLen, nextLen - 10);
				receivedLen += nextLen - 10;
				DebugLog.log();
			}
			return receivedLen;
		}
	}

	/**
	 * Whenever a UsbManager exists, this reports false to observers, even if nothing was open.
	 */
	final void disconnect() {
		if (this.usbManager != null) {
			if (this.connection != null) {
				if (this.usbInterface != null) {
					this.outEndpoint = null;
					this.inEndpoint = null;
					this.connection.releaseInterface(this.usbInterface);
					this.usbInterface = null;
					this.connection.close();
				}
				this.connection = null;
				this.device = null;
			}
			
			this.connected = false;
			setChanged();notifyObservers(Boolean.valueOf(this.connected));
		}
	}

	/**
	 * Connects at once if permission is already held. Otherwise the system sends the
	 * USB_PERMISSION broadcast, which PermissionReceiver turns into a connect call.
	 */
	final void requestPermission() {
		synchronized (this) {
			if (this.usbManager != null) {
				if (this.usbManager.hasPermission(this.device)) {
					
					connect();
				} else {PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
					this.usbManager.requestPermission(this.device, pi);
				}
				
			}
		}
	}

	/**
	 * Returns true at once if already connected. Otherwise it opens the device and force-claims
	 * interface 0. It marks the driver connected and notifies observers only when both bulk
	 * directions are found.
	 */
	final boolean connect() {
		synchronized (this) {
			if (this.usbManager == null) {return false;}
			if (this.device == null) {DebugLog.log();return false;}
			if (this.connected) {return true;}
			UsbDeviceConnection connection;int i;
			UsbInterface intf = this.device.getInterface(0);
			if (this.device != null) {connection = this.usbManager.openDevice(this.device);
				if(connection != null){DebugLog.log();
					if (connection.claimInterface(intf, true)) {
						this.connection = connection;this.usbInterface = intf;UsbEndpoint in = null;UsbEndpoint out = null;
						// pick the bulk endpoints; direction 0 is host-to-device
						for (i = 0; i < intf.getEndpointCount(); i++) {UsbEndpoint ep = intf.getEndpoint(i);
							// Any bulk endpoint whose direction is not OUT is taken as input. If
							// there are several in one direction, the last one wins.
							if (ep == null) {
								throw new IllegalArgumentException("ep :i = " + i);
							} else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {if (ep.getDirection() != UsbConstants.USB_DIR_OUT) {
									in = ep;
								} else {out = ep;
								}

							}
							
						}
						if (out == null || in == null) {
							return false;
						}
						this.outEndpoint = out;this.inEndpoint = in;this.connected = true;
						setChanged();notifyObservers(Boolean.valueOf(this.connected));
					}
				} else {DebugLog.log();
						
					this.connection = null;this.connected = false;
				}
			}
			return this.connected;
		}
	}

	/**
	 * Each call first ensures a connection, which may open the device. A cmdLen of 0 means a
	 * status read instead of a command.
	 */
	public final int transceive(byte[] cmd, int cmdLen, byte[] recvBuf, int[] recvLen) {
		int transceiveCode;
		if (!getInstance().connect()) {return ErrCode.ERROR_USB_COMM;}
		byte[] command = new byte[cmdLen];
		if (cmdLen == 0) {return readStatus(recvBuf, recvLen);} else {System.arraycopy(cmd, 0, command, 0, cmdLen);transceiveCode = transmit(command, recvBuf, recvLen);
			if (transceiveCode == 0 && recvLen[0] >= 2) {new StringBuilder("recvBuffer:").append(recvBuf[(recvLen[0] - 2)]).append("recvbuffer:").append(recvBuf[(recvLen[0] - 1)] & 255);}DebugLog.log();
			// status 90 xx with xx > 0: keep fetching with GET RESPONSE
			while (transceiveCode == 0 &&
			recvLen[0] >= 2 &&
			(recvBuf[(recvLen[0] - 2)] & 255) == 144 &&
			(recvBuf[(recvLen[0] - 1)] & 255) > 0) {this.hasMoreData = true;
				// Each GET RESPONSE reply overwrites recvBuf and recvLen, so the caller sees only
				// the last block and the last transmit code.
				byte[] cmdGetResponse = {(byte) 0x00, (byte) 0xC0, (byte) 0x00, (byte) 0x00, (byte) 0x00};transceiveCode = transmit(cmdGetResponse, recvBuf, recvLen);
				}this.hasMoreData = false;return transceiveCode;
					
				}
		}

	/**
	 * Must run first, because until usbManager is set the poller, requestPermission and connect do
	 * nothing. The first poll runs one second later on its own thread.
	 */
	public final void init(Context context) {
		this.context = context;
		this.usbManager = (UsbManager) context.getSystemService("usb");
		this.deviceState=0;
		Native.esUsbDriverInitProvider();
				IntentFilter filter = new IntentFilter();filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction("com.android.example.USB_PERMISSION");
			this.context.registerReceiver(this.usbReceiver, filter);this.receiverRegistered = true;
			this.pollThread = new HandlerThread("usb_poll_thread");
			this.pollThread.start();
			this.pollHandler = new Handler(this.pollThread.getLooper());
			this.pollHandler.postDelayed(this.pollTask, 1000);

	}

	/**
	 * Does nothing unless init registered the receiver. Otherwise it cancels pending polls, quits
	 * the thread, disconnects and drops the context.
	 */
	public final void release() {if (this.receiverRegistered) {this.context.unregisterReceiver(this.usbReceiver);
			this.receiverRegistered = false;this.pollHandler.removeCallbacksAndMessages(null);
			this.pollThread.quit();disconnect();
			this.context = null;}
	}

	public final Observable getObservable() {return this;}

	/**
	 * Returns 0 when disconnected, including when a device has been seen but not connected.
	 * Returns 2 while GET RESPONSE loops, and 1 otherwise.
	 */
	public final int getStatus() {
		if (this.deviceState == 1 && !this.connected) {return 0;}
		return !this.connected ? 0 : this.hasMoreData ? 2 : 1;
	}
}
