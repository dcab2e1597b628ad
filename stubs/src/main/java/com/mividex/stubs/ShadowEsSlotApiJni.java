/*
 * Stand-in for the slot half of the native library libslotapi (com.mividex.slotapi.EsSlotApiJni),
 * as a Robolectric shadow. Each handle keeps its device type, charset, PIN settings and the media
 * id it has read (until clearCache or a change of device type). A slot call becomes a command APDU of KeyDevice's command set,
 * sent over the channel the device type names: 1 the audio modem (Native.AudioSendAPDU), 2
 * Bluetooth (Native.BtSendApdu); with no channel it fails with 0xE0616FF2. A status word other
 * than 9000 comes back as 0xE0610000 | SW. isValidPin and isStrongPin are the library's own rules.
 */
package com.mividex.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mividex.slotapi.EsSlotApiJni", isInAndroidSdk = false)
public class ShadowEsSlotApiJni {
	static final int ERROR_COS = 0xE0610000;
	static final int ERROR_COS_DRV_DISCONNECT = 0xE0616FF2;
	static final int ERROR_SLOT_INVALID_PARAM = 0xE0603004;
	static final int ERROR_SLOT_INVALID_HANDLE = 0xE0603005;
	static final int ERROR_DRV_AUDIOKEY_DATA = 0xE0601502;

	private static final class Slot {
		int deviceType = 0;
		String charset = "UTF-8";
		int pinType = 1;
		int pinLength = 0;
		int pinRetries = 0;
		String mediaId = null;
	}

	/** The result of a call, or the code it failed with. */
	private static final class Failure extends Exception {
		final int code;

		Failure(int code) {
			this.code = code;
		}
	}

	private interface Call {
		int run(Slot slot) throws Failure;
	}

	private static final Map<Long, Slot> SLOTS = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

	private static int call(long slotId, Call call) {
		Slot slot = SLOTS.get(slotId);
		if (slot == null) {
			return ERROR_SLOT_INVALID_HANDLE;
		}
		try {
			synchronized (slot) {
				return call.run(slot);
			}
		} catch (Failure failure) {
			return failure.code;
		}
	}

	/** Sends one command to the key and gives back its response data. */
	private static byte[] send(Slot slot, int ins, int p1, int p2, byte[] data) throws Failure {
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(0x80);
		apdu.write(ins);
		apdu.write(p1);
		apdu.write(p2);
		if (data.length > 255) {
			apdu.write(0);
			apdu.write(data.length >> 8);
		}
		if (data.length > 0) {
			apdu.write(data.length);
			apdu.write(data, 0, data.length);
		}
		byte[] command = apdu.toByteArray();
		byte[] response = new byte[8192];
		int[] length = { response.length };
		int ret;
		switch (slot.deviceType) {
		case 1:
			ret = ShadowNative.AudioSendAPDU(command, command.length, response, length);
			break;
		case 2:
			ret = ShadowNative.BtSendApdu(command, command.length, response, length);
			break;
		default:
			ret = ERROR_COS_DRV_DISCONNECT;
		}
		if (ret == 0 && length[0] < 2) {
			ret = ERROR_DRV_AUDIOKEY_DATA;
		}
		if (ret != 0) {
			throw new Failure(ret);
		}
		int sw = ((response[length[0] - 2] & 0xFF) << 8) | (response[length[0] - 1] & 0xFF);
		if (sw != 0x9000) {
			throw new Failure(ERROR_COS | sw);
		}
		return Arrays.copyOf(response, length[0] - 2);
	}

	private static byte[] input(byte[] data, int length) throws Failure {
		if (data == null || length < 0 || length > data.length) {
			throw new Failure(ERROR_SLOT_INVALID_PARAM);
		}
		return Arrays.copyOf(data, length);
	}

	private static int output(byte[] data, byte[] out, int[] outLen) {
		return ShadowNative.copyOut(data, data.length, out, outLen);
	}

	@Implementation
	protected static long newInstance() {
		long handle = NEXT_HANDLE.getAndIncrement();
		SLOTS.put(handle, new Slot());
		return handle;
	}

	@Implementation
	protected static void deleteInstance(long slotId) {
		SLOTS.remove(slotId);
	}

	/** Another channel may lead to another key: what was read from the last one is dropped. */
	@Implementation
	protected static int setDeviceType(long slotId, int type) {
		return call(slotId, slot -> {
			if (slot.deviceType != type) {
				slot.mediaId = null;
			}
			slot.deviceType = type;
			return 0;
		});
	}

	@Implementation
	protected static int setCharset(long slotId, String charset) {
		return call(slotId, slot -> {
			if (!"UTF-8".equalsIgnoreCase(charset) && !"GBK".equalsIgnoreCase(charset)) {
				return ERROR_SLOT_INVALID_PARAM;
			}
			slot.charset = charset;
			return 0;
		});
	}

	@Implementation
	protected static int setPinType(long slotId, int type, int len, int retries) {
		return call(slotId, slot -> {
			slot.pinType = type;
			slot.pinLength = len;
			slot.pinRetries = retries;
			return 0;
		});
	}

	@Implementation
	protected static int clearCache(long slotId) {
		return call(slotId, slot -> {
			slot.mediaId = null;
			return 0;
		});
	}

	@Implementation
	protected static int getMediaId(long slotId, byte[] mediaId, int[] mediaIdLen) {
		return call(slotId, slot -> {
			if (slot.mediaId == null) {
				slot.mediaId = new String(send(slot, 0x01, 0, 0, new byte[0]), StandardCharsets.US_ASCII);
			}
			return output(slot.mediaId.getBytes(StandardCharsets.US_ASCII), mediaId, mediaIdLen);
		});
	}

	/** Writes tries left and maximum tries, as far as buf reaches. */
	@Implementation
	protected static int getPinRetry(long slotId, byte[] buf) {
		return call(slotId, slot -> {
			byte[] info = send(slot, 0x02, 0, 0, new byte[0]);
			if (buf.length < info.length) {
				return ShadowNative.ERROR_DRV_PARAM;
			}
			System.arraycopy(info, 0, buf, 0, info.length);
			return 0;
		});
	}

	@Implementation
	protected static int getKeyPairList(long slotId, int keySpec, byte[] list, int[] listLen) {
		return call(slotId, slot -> output(send(slot, 0x03, keySpec, 0, new byte[0]), list, listLen));
	}

	@Implementation
	protected static int readCert(long slotId, int keyPair, byte[] cert, int[] certLen) {
		return call(slotId, slot -> output(send(slot, 0x04, keyPair, 0, new byte[0]), cert, certLen));
	}

	@Implementation
	protected static int verifyPin(long slotId, String pin) {
		return call(slotId, slot -> {
			if (pin == null || pin.isEmpty()) {
				return ERROR_SLOT_INVALID_PARAM;
			}
			send(slot, 0x20, 0, slot.pinType, pin.getBytes(StandardCharsets.US_ASCII));
			return 0;
		});
	}

	@Implementation
	protected static int changePin(long slotId, String oldPin, String newPin) {
		return call(slotId, slot -> {
			if (oldPin == null || oldPin.isEmpty() || newPin == null || newPin.isEmpty()) {
				return ERROR_SLOT_INVALID_PARAM;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (String pin : new String[] { oldPin, newPin }) {
				byte[] bytes = pin.getBytes(StandardCharsets.US_ASCII);
				data.write(bytes.length);
				data.write(bytes, 0, bytes.length);
			}
			send(slot, 0x24, 0, slot.pinType, data.toByteArray());
			return 0;
		});
	}

	@Implementation
	protected static int sign1GData(long slotId, int keySpec, int alg, byte[] data, int dataLen, byte[] signature,
			int[] signatureLen) {
		return call(slotId, slot -> output(send(slot, 0x2A, keySpec, alg & 0xFF, input(data, dataLen)), signature,
				signatureLen));
	}

	/** data is the message in the handle's charset; the signature comes back in Base64. */
	@Implementation
	protected static int sign2GData(long slotId, int keySpec, int alg, byte[] data, int lens, byte[] signature,
			int[] signatureLen) {
		return call(slotId, slot -> output(send(slot, 0x2B, keySpec, alg & 0xFF, input(data, lens)), signature,
				signatureLen));
	}

	@Implementation
	protected static int asymEncrypt(long slotId, int keyPair, byte[] in, int inLen, byte[] out, int[] outLen) {
		return call(slotId, slot -> output(send(slot, 0x30, keyPair, 0, input(in, inLen)), out, outLen));
	}

	@Implementation
	protected static int asymDecrypt(long slotId, int keyPair, byte[] in, int inLen, byte[] out, int[] outLen) {
		return call(slotId, slot -> output(send(slot, 0x32, keyPair, 0, input(in, inLen)), out, outLen));
	}

	@Implementation
	protected static int initKey(long slotId) {
		return call(slotId, slot -> {
			send(slot, 0x40, 0, 0, new byte[0]);
			return 0;
		});
	}

	/** 0 or 1 as the key tells, or an error code. */
	@Implementation
	protected static int getBatteryStatus(long slotId) {
		return call(slotId, slot -> send(slot, 0x50, 0, 0, new byte[0])[0]);
	}

	/** 1 while the PIN must be changed, else 0, or an error code. */
	@Implementation
	protected static int isPinNeedModify(long slotId) {
		return call(slotId, slot -> send(slot, 0x52, 0, 0, new byte[0])[0]);
	}

	@Implementation
	protected static int reverseScreen(long slotId) {
		return call(slotId, slot -> {
			send(slot, 0x54, 0, 0, new byte[0]);
			return 0;
		});
	}

	/** 1 for 6 to 8 characters of 0-9, a-z and A-Z, else 0. */
	@Implementation
	protected static int isValidPin(long slotId, String pin) {
		return pin != null && pin.matches("[0-9a-zA-Z]{6,8}") ? 1 : 0;
	}

	/** 1 unless the PIN is empty, one repeated character, or an ascending or descending run. */
	@Implementation
	protected static int isStrongPin(long slotId, String pin) {
		if (pin == null || pin.isEmpty()) {
			return 0;
		}
		boolean same = true, ascending = true, descending = true;
		for (int i = 1; i < pin.length(); i++) {
			int step = pin.charAt(i) - pin.charAt(i - 1);
			same &= step == 0;
			ascending &= step == 1;
			descending &= step == -1;
		}
		return same || ascending || descending ? 0 : 1;
	}
}
