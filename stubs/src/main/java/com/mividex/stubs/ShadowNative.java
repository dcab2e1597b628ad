/*
 * Stand-in for the driver half of the native library libslotapi (com.mividex.driver.Native), as a
 * Robolectric shadow. The audio natives are a plain modem: it answers when a key is in the
 * AudioJack and hands it the APDUs. Bluetooth APDUs go to the Java side's
 * BluetoothComm.ExcuteAPDU through its static buffers, as the native code does. The other natives
 * the program calls do nothing and report success.
 */
package com.mividex.stubs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mividex.driver.Native", isInAndroidSdk = false)
public class ShadowNative {
	static final int ERROR_DRV_AUDIO_COMM = 0xE0601501;
	/** What the code base answers for a buffer too small for the response (ERROR_DRV_PARAM). */
	static final int ERROR_DRV_PARAM = 0xE0601503;
	/** esAudioProtocol.SAVE_CONFIG_FLAG: the call reads the configuration back. */
	private static final int SAVE_CONFIG_FLAG = 2;

	/** The audio configuration as last set, for this process. */
	private static int[] sAudioConfig = null;

	@Implementation
	protected static int esAudioDriverInitProvider() {
		return 0;
	}

	@Implementation
	protected static int esBTDriverInitProvider() {
		return 0;
	}

	@Implementation
	protected static int esUsbDriverInitProvider() {
		return 0;
	}

	@Implementation
	protected static int InitAudioProtocol(int type, int encode, int configParam) {
		return 0;
	}

	@Implementation
	protected static void AudioSetAvailable(int available) {
	}

	@Implementation
	protected static void AUDIOSetDrvReady(int ready) {
	}

	@Implementation
	protected static long ProcessRecSampleData(short[] buf, int size) {
		return 0;
	}

	/** Keeps what is set; a call with SAVE_CONFIG_FLAG gets back what was last set. */
	@Implementation
	protected static synchronized int AudioConfig(int cmdType, int[] inout) {
		if ((cmdType & SAVE_CONFIG_FLAG) == 0) {
			sAudioConfig = inout.clone();
		} else if (sAudioConfig != null) {
			System.arraycopy(sAudioConfig, 0, inout, 0, Math.min(inout.length, sAudioConfig.length));
		}
		return 0;
	}

	/** The handshake: a key in the jack answers, not busy, with its client id; it powers on. */
	@Implementation
	protected static int AudioWaitStatus(boolean isSignpre, byte[] packetId, byte[] info) {
		KeyDevice key = AudioJack.key();
		if (key == null) {
			return ERROR_DRV_AUDIO_COMM;
		}
		key.powerOn();
		packetId[0] = 0;
		info[0] = (byte) key.getClientId();
		return 0;
	}

	@Implementation
	protected static int AudioSendAPDU(byte[] in, int inLen, byte[] out, int[] outLen) {
		KeyDevice key = AudioJack.key();
		if (key == null) {
			return ERROR_DRV_AUDIO_COMM;
		}
		byte[] response = key.transmit(Arrays.copyOf(in, inLen));
		return copyOut(response, response.length, out, outLen);
	}

	@Implementation
	protected static int BtSendApdu(byte[] in, int inLen, byte[] out, int[] outLen) {
		try {
			Class<?> comm = Class.forName("com.mividex.driver.bluetooth.BluetoothComm", true,
					ShadowNative.class.getClassLoader());
			// The same lock as the static synchronized ExcuteAPDU, so the buffers stay ours.
			synchronized (comm) {
				byte[] send = (byte[]) field(comm, "s_ps1Send").get(null);
				if (inLen > send.length) {
					return ERROR_DRV_PARAM;
				}
				System.arraycopy(in, 0, send, 0, inLen);
				field(comm, "s_nSendLen").setInt(null, inLen);
				Method execute = comm.getDeclaredMethod("ExcuteAPDU");
				execute.setAccessible(true);
				int ret = (Integer) execute.invoke(null);
				if (ret != 0) {
					return ret;
				}
				return copyOut((byte[]) field(comm, "s_ps1Recv").get(null), field(comm, "s_nRecvLen").getInt(null),
						out, outLen);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** outLen[0] carries the capacity in and the length out; nothing is written past out. */
	static int copyOut(byte[] response, int length, byte[] out, int[] outLen) {
		if (length > out.length || length > outLen[0]) {
			return ERROR_DRV_PARAM;
		}
		System.arraycopy(response, 0, out, 0, length);
		outLen[0] = length;
		return 0;
	}
}
