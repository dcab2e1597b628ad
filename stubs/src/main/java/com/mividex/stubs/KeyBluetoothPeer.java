/*
 * Stand-in for the key's Bluetooth side. The key finds the phone's RFCOMM service under the
 * serial-port UUID and connects to its server socket through Robolectric's Bluetooth shadows
 * (the socket's piped streams are the link), then speaks the driver's frames: FF AA, length
 * (opcode, payload and CRC), inverted length, opcode, payload, CRC-16 (polynomial 0x8005, start
 * 0, big-endian) over the length bytes to the end of the payload.
 *   01 REQUEST_STATUS           -> 83 STATUS: state (1 ready for an APDU, 3 answer waiting),
 *                                  answer length high, low, opcode of the last APDU
 *   00 or 08 APDU (alternating) -> 80 ACK, then 84 SHORT_RESPOND with the answer, or, for an
 *                                  answer longer than 494 bytes, 83 STATUS with state 3
 *   02 REQUEST_RESPOND, offset and length (two bytes each) -> 85 RESPOND, that piece
 * Each APDU goes to the KeyDevice; the one-byte APDU A8 is the phone closing the link: the key
 * answers 90 00 and stops.
 */
package com.mividex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

public class KeyBluetoothPeer implements Runnable {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String KEY_ADDRESS = "00:1E:A8:00:00:01";
	private static final int MAX_PIECE = 494;

	private final KeyDevice key;
	private final BluetoothSocket socket;
	private final InputStream in;
	private final OutputStream out;
	private final Thread thread;
	private int lastOp = 0xFF;
	private byte[] answer;
	private volatile boolean gone;

	/**
	 * The key connects to the phone's serial-port service on the default adapter, waiting up to 5
	 * seconds for the phone to listen.
	 */
	public static KeyBluetoothPeer connect(KeyDevice key) throws IOException, InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowRfcommBluetoothAdapter sdp = Shadow.extract(adapter);
		BluetoothServerSocket server = sdp.takeService(SERIAL_PORT, 5000);
		if (server == null) {
			throw new IOException("the phone does not listen on " + SERIAL_PORT);
		}
		ShadowBluetoothServerSocket shadowServer = Shadow.extract(server);
		return new KeyBluetoothPeer(key, shadowServer.deviceConnected(adapter.getRemoteDevice(KEY_ADDRESS)));
	}

	private KeyBluetoothPeer(KeyDevice key, BluetoothSocket socket) {
		this.key = key;
		this.socket = socket;
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		in = shadowSocket.getOutputStreamSink();
		out = shadowSocket.getInputStreamFeeder();
		key.powerOn();
		thread = new Thread(this, "KeyBluetoothPeer");
		thread.setDaemon(true);
		thread.start();
	}

	/** The key goes away: the link's streams close, so the phone's reads fail. */
	public void leave() throws IOException {
		gone = true;
		socket.getOutputStream().close();
		socket.getInputStream().close();
		out.close();
	}

	/** Waits up to timeoutMillis for the link to end; true when it has. */
	public boolean awaitClosed(long timeoutMillis) throws InterruptedException {
		thread.join(timeoutMillis);
		return !thread.isAlive();
	}

	@Override
	public void run() {
		try {
			while (answer(readFrame())) {
			}
		} catch (IOException e) {
			// the link has ended
		}
	}

	/** Answers one frame (opcode and payload); false when the phone closes the link. */
	private boolean answer(byte[] frame) throws IOException {
		int op = frame[0] & 0xFF;
		if (op == 0x01) {
			sendStatus();
		} else if (op == 0x02 && answer != null) {
			int offset = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
			int length = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
			send(0x85, Arrays.copyOfRange(answer, offset, Math.min(offset + length, answer.length)));
		} else if (op == 0x00 || op == 0x08) {
			byte[] apdu = Arrays.copyOfRange(frame, 1, frame.length);
			boolean closing = apdu.length == 1 && apdu[0] == (byte) 0xA8;
			lastOp = op;
			send(0x80, new byte[0]);
			byte[] response = closing ? new byte[] {(byte) 0x90, 0x00} : key.transmit(apdu);
			answer = response.length > MAX_PIECE ? response : null;
			if (answer == null) {
				send(0x84, response);
			} else {
				sendStatus();
			}
			return !closing;
		}
		return true;
	}

	private void sendStatus() throws IOException {
		int length = answer == null ? 0 : answer.length;
		send(0x83, new byte[] {(byte) (answer == null ? 1 : 3), (byte) (length >> 8), (byte) length,
				(byte) lastOp});
	}

	private void send(int op, byte[] payload) throws IOException {
		int length = payload.length + 3;
		byte[] frame = new byte[payload.length + 9];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xAA;
		frame[2] = (byte) (length >> 8);
		frame[3] = (byte) length;
		frame[4] = (byte) ~(length >> 8);
		frame[5] = (byte) ~length;
		frame[6] = (byte) op;
		System.arraycopy(payload, 0, frame, 7, payload.length);
		int crc = crc16(frame, 2, payload.length + 7);
		frame[payload.length + 7] = (byte) (crc >> 8);
		frame[payload.length + 8] = (byte) crc;
		out.write(frame);
		out.flush();
	}

	/** The next frame with a good length and CRC: its opcode and payload. */
	private byte[] readFrame() throws IOException {
		int previous = 0;
		while (true) {
			int b = read();
			if (previous == 0xFF && b == 0xAA) {
				byte[] head = new byte[] {(byte) read(), (byte) read(), (byte) read(), (byte) read()};
				int length = ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
				if (head[2] == (byte) ~head[0] && head[3] == (byte) ~head[1] && length >= 3) {
					byte[] frame = Arrays.copyOf(head, length + 4);
					for (int i = 4; i < frame.length; i++) {
						frame[i] = (byte) read();
					}
					if (crc16(frame, 0, frame.length) == 0) {
						return Arrays.copyOfRange(frame, 4, length + 2);
					}
				}
			}
			previous = b;
		}
	}

	private int read() throws IOException {
		// The phone does not flush its writes, and a pipe's reader that nobody wakes waits a
		// second each time: poll for data instead.
		while (in.available() == 0) {
			if (gone) {
				throw new EOFException();
			}
			LockSupport.parkNanos(1000000L);
		}
		return in.read();
	}

	/** CRC-16, polynomial 0x8005, start 0, most significant bit first. */
	private static int crc16(byte[] data, int from, int to) {
		int crc = 0;
		for (int i = from; i < to; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
