/*
 * Defines the raw status codes of the native transport drivers, each transport having a base value
 * plus small offsets from it. For example, ERROR_DRV_AUDIO_BUSY is 0xE0601500 + 0x0a = 0xE060150A,
 * which BocError.transferErrorCode turns into BOC_DEVICE_BUSY.
 */
package com.mividex.driver;

public class ErrCode {
	public static final int ERROR_NO_ERROR = 0;
	
	public static final int DEV_TYPE_AUDIO = 5;
	/**
	 * As an int this literal is negative; adding the small offsets stays in range.
	 */
	public static final int AUDIO_ERROR_BASE = 0xE0601500;
	public static final int ERROR_DRV_AUDIO_INIT = AUDIO_ERROR_BASE+0x0000;
	public static final int ERROR_DRV_AUDIO_COMM = AUDIO_ERROR_BASE+0x0001;
	public static final int ERROR_DRV_AUDIOKEY_DATA = AUDIO_ERROR_BASE+0x0002;
	public static final int ERROR_DRV_PARAM = AUDIO_ERROR_BASE+0x0003;
	public static final int ERROR_DRV_IOCTL_NOTSUPPORT = AUDIO_ERROR_BASE+0x0004;
	public static final int ERROR_DRV_AUDIO_NOTREADY = AUDIO_ERROR_BASE+0x0005;
	public static final int ERROR_DRV_AUDIO_VER_UNKNOWN = AUDIO_ERROR_BASE+0x0006;
	public static final int ERROR_DRV_AUDIO_CANCLE = AUDIO_ERROR_BASE+0x0007;
	public static final int ERROR_DRV_AUDIO_ROUTECHANGE = AUDIO_ERROR_BASE+0x0008;
	public static final int ERROR_DRV_AUDIO_PPSERR = AUDIO_ERROR_BASE+0x0009;
	public static final int ERROR_DRV_AUDIO_BUSY = AUDIO_ERROR_BASE+0x000a;
	public static final int ERROR_DRV_AUDIO_PPSOLDVERSION = AUDIO_ERROR_BASE+0x000b;

	public static final int DEV_TYPE_BT = 7;
	public static final int BT_ERROR_BASE = 0xE0601700;
	public static final int ERROR_BT_INIT = BT_ERROR_BASE+0x0000;
	public static final int ERROR_BT_COMM = BT_ERROR_BASE+0x0001;
	public static final int ERROR_SERIALKEY_DATA = BT_ERROR_BASE+0x0002;

	public static final int DEV_TYPE_USB = 8;
	/**
	 * The USB and NFC codes have no case in BocError.transferErrorCode, so they map to
	 * BOC_UNKNOW_ERROR.
	 */
	public static final int USB_ERROR_BASE = 0xE0601800;
	public static final int ERROR_USB_COMM = USB_ERROR_BASE+0x0001;

	public static final int ERROR_TYPE_NFC = 9;
	public static final int ERROR_NFC_BASE = 0xE0601900;
	public static final int ERROR_NFC_COMM = ERROR_NFC_BASE+0x0001;
}
