/*
 * Carries a numeric status code from the slot layer as a checked exception and defines the code
 * constants, grouped into card-side COS codes, slot-layer codes, driver codes and a device code.
 * EsSlotApiImpl throws it whenever a native call returns a failing status, passing the raw code
 * through unchanged. The static isPinError helper lets callers tell a rejected or locked PIN apart
 * from other failures, so PIN checks can answer false instead of throwing.
 */
package com.mividex.slotapi;

/**
 * Exception for {@link EsSlotApi} exceptions.
 * <p>
 * 型盾SlotApi异常封装类.
 */

public class EsException extends Exception {


	/**
	 * 序列号
	 */
	private static final long serialVersionUID = 3872547476397796200L;

	// 操作成功（Operate Success）
	public static final int ERROR_NO_ERROR                                 = 0x00000000;

	/**
	 * Card-side status codes; EsSlotApiImpl passes any of them straight through from native calls
	 * as the exception code.
	 */
	public static final int ERROR_COS_FILE_TYPE_WRONG                      = 0xE0616981;
	public static final int ERROR_COS_ACCESS_DENIED                        = 0xE0616982;
	public static final int ERROR_COS_RAND_WRONG                           = 0xE0616984;
	public static final int ERROR_COS_CONDITION_MISS                       = 0xE0616985;
	public static final int ERROR_COS_FILE_NO_SELECTED                     = 0xE0616986;
	public static final int ERROR_COS_NO_PROTECT                           = 0xE0616987;
	public static final int ERROR_COS_PROTECT_WRONG                        = 0xE0616988;

	public static final int ERROR_COS_APDU_WRONG                           = 0xE0616A80;
	public static final int ERROR_COS_FUNCTION_UNSUPORT                    = 0xE0616A81;
	public static final int ERROR_COS_FILE_NO_FOUND                        = 0xE0616A82;
	public static final int ERROR_COS_RECODE_NO_FOUND                      = 0xE0616A83;
	public static final int ERROR_COS_NO_SPACE                             = 0xE0616A84;
	public static final int ERROR_COS_TLV_DATA_WRONG                       = 0xE0616A85;
	public static final int ERROR_COS_P1P2_WRONG                           = 0xE0616A86;
	public static final int ERROR_COS_DATA_NO_FOUND                        = 0xE0616A88;
	public static final int ERROR_COS_OUT_SIZE                             = 0xE0616B00;
	public static final int ERROR_COS_INS_WRONG                            = 0xE0616D00;
	public static final int ERROR_COS_CLA_WRONG                            = 0xE0616E00;
	public static final int ERROR_COS_APDU_PART_WRONG                      = 0xE0616FEB;
	public static final int ERROR_COS_DRV_NEED_INIT                        = 0xE0616FF0;
	public static final int ERROR_COS_DRV_DISCONNECT                       = 0xE0616FF2;
	public static final int ERROR_COS_DRV_OVERTIME                         = 0xE0616FFB;
	public static final int ERROR_COS_KEYID_NO_FOUND                       = 0xE0619403;
	public static final int ERROR_COS_USER_CANCELED                        = 0xE0616FF8;
	public static final int ERROR_COS_KEY_TIMEOUT                          = 0xE0616FF9;
	public static final int ERROR_COS_BUTTON_BROKEN                        = 0xE0616FFE;
	public static final int ERROR_COS_HANDSHARK_WRONG                      = 0xE0616FFF;

	/**
	 * Wrong-PIN codes: each equals ERROR_COS_PASSWORD_RETRY_0 plus the remaining retry count in
	 * the lowest four bits, so RETRY_15 is RETRY_0 plus 0x0F. isPinError relies on this layout to
	 * extract the count.
	 */
	public static final int ERROR_COS_PASSWORD_RETRY_15                    = 0xE06163CF;
	public static final int ERROR_COS_PASSWORD_RETRY_14                    = 0xE06163CE;
	public static final int ERROR_COS_PASSWORD_RETRY_13                    = 0xE06163CD;
	public static final int ERROR_COS_PASSWORD_RETRY_12                    = 0xE06163CC;
	public static final int ERROR_COS_PASSWORD_RETRY_11                    = 0xE06163CB;
	public static final int ERROR_COS_PASSWORD_RETRY_10                    = 0xE06163CA;
	public static final int ERROR_COS_PASSWORD_RETRY_9                     = 0xE06163C9;
	public static final int ERROR_COS_PASSWORD_RETRY_8                     = 0xE06163C8;
	public static final int ERROR_COS_PASSWORD_RETRY_7                     = 0xE06163C7;
	public static final int ERROR_COS_PASSWORD_RETRY_6                     = 0xE06163C6;
	public static final int ERROR_COS_PASSWORD_RETRY_5                     = 0xE06163C5;
	public static final int ERROR_COS_PASSWORD_RETRY_4                     = 0xE06163C4;
	public static final int ERROR_COS_PASSWORD_RETRY_3                     = 0xE06163C3;
	public static final int ERROR_COS_PASSWORD_RETRY_2                     = 0xE06163C2;
	public static final int ERROR_COS_PASSWORD_RETRY_1                     = 0xE06163C1;
	public static final int ERROR_COS_PASSWORD_RETRY_0                     = 0xE06163C0;
	/**
	 * Not part of the RETRY_n run, so isPinError tests it separately and maps it to 0.
	 */
	public static final int ERROR_COS_PIN_LOCKED                           = 0xE0616983;
	
	public static final int ERROR_COS_ENERGY_LOW                           = 0xE0616FD0;
	

	// 中间层错误： SlotApi错误
	public static final int ERROR_SLOT_INVALID_PARAM  = 0xE0603004;
	public static final int ERROR_SLOT_INVALID_HANDLE = 0xE0603005;
	public static final int ERROR_SLOT_CANCEL         = 0xE0603007;
	public static final int ERROR_SLOT_TIMEOUT        = 0xE0603008;
	public static final int ERROR_SLOT_MEMORY_NOT_ENOUGH = 0xE060300C;
	public static final int ERROR_SLOT_CACHEPIN_NOT_EXISTED = 0xE060300D;
	public static final int ERROR_SLOT_XML_DATA_FMT = 0xE060300E;
	public static final int ERROR_SLOT_INFO_NOT_FOUND = 0xE0603011;
	public static final int ERROR_SLOT_INFO_FULL = 0xE0603012;
	public static final int ERROR_SLOT_INFO_EXISTED = 0xE0603013;
	public static final int ERROR_SLOT_INFO_INVALID = 0xE0603014;
	public static final int ERROR_SLOT_RESPSMDEC = 0xE0603016;
	public static final int ERROR_SLOT_INFO_ACCESS = 0xE0603015;
	public static final int ERROR_SLOT_GETHASHVALUE = 0xE0603017;
	public static final int ERROR_SLOT_ERROR_OS = 0xE0603018;
	public static final int ERROR_SLOT_UNSUPPORTED_STRUCT = 0xE0603019;
	public static final int ERROR_SLOT_PUBKEY_NOT_EXISTED = 0xE0603020;
	public static final int ERROR_SLOT_CERT_NOT_EXISTED = 0xE0603021;

	// 底层错误 DriverApi Err
	public static final int ERROR_DRV_AUDIO_INIT = 0xE0601500;
	public static final int ERROR_DRV_AUDIO_COMM = 0xE0601501;
	public static final int ERROR_DRV_AUDIO_DATA = 0xE0601502;
	public static final int ERROR_DRV_AUDIO_PARAM = 0xE0601503;
	public static final int ERROR_DRV_AUDIO_IOCTL_NOTSUPPORT = 0xE0601504;
	public static final int ERROR_DRV_AUDIO_NOTREADY = 0xE0601505;
	public static final int ERROR_DRV_AUDIO_VER_UNKNOWN = 0xE0601506;
	public static final int ERROR_DRV_AUDIO_CANCLE = 0xE0601507;
	public static final int ERROR_DRV_AUDIO_ROUTECHANGE = 0xE0601508;
	public static final int ERROR_DRV_AUDIO_PPSERR = 0xE0601509;
	public static final int ERROR_DRV_AUDIO_BUSY = 0xE060150A;
	public static final int ERROR_DRV_AUDIO_PPSOLDVERSION = 0xE060150B;

	public static final int ERROR_DRV_BLUETOOTH_INIT = 0xE0601700;
	public static final int ERROR_DRV_BLUETOOTH_COMM = 0xE0601701;
	public static final int ERROR_DRV_BLUETOOTH_DATA = 0xE0601702;
	public static final int ERROR_DRV_BLUETOOTH_DISCOVERABLE_TIMEOUT = 0xE0601703;

	public static final int ERROR_DRV_USB_COMM = 0xE0601801;

	// 设备错误
	public static final int ERROR_DEV_NEED_TO_BE_ACTIVATED = 0x60606003;

	/**
	 * Code returned by getErrorCode; set once in a constructor and not changed afterwards.
	 */
	private int mErrCode;

	/**
	 * 构造一个带有错误码{@code errorCode}的异常.
	 * 
	 * @param errorCode
	 *            错误码
	 */
	EsException(int errorCode) {
		// The message records the code as eight hex digits, e.g. ERROR_SLOT_INVALID_PARAM gives
		// "ErrorCode(0xe0603004)", since %08x prints lowercase and zero-pads. Both constructors
		// are package-private, so only classes in com.mividex.slotapi can create this exception.
		super(String.format("ErrorCode(0x%08x)", errorCode));
		mErrCode = errorCode;
	}

	/**
	 * 构造一个带有错误码{@code errorCode}和错误信息{@code message}的异常.
	 * 
	 * @param errorCode
	 *            错误码
	 * @param message
	 *            错误信息
	 */
	EsException(int errorCode, String message) {
		// The caller's message replaces the formatted code text, so for exceptions built here
		// getErrorCode is the only way to read the code.
		super(message);
		mErrCode = errorCode;
	}

	/**
	 * 返回错误码.
	 * <p>
	 * 
	 * See Also: {@link #ERROR_NO_ERROR}, {@link #ERROR_SLOT_*},
	 * {@link #ERROR_COS_*}.
	 * 
	 * @return 返回错误码.
	 */
	public int getErrorCode() {
		// Compare against the ERROR_* constants; the value is a signed int, so most codes here are
		// negative when printed in decimal.
		return mErrCode;
	}

	/**
	 * @return <0 判断是否是非PIN错误
	 * 
	 *         =0 判断是否是已锁状态
	 * 
	 *         >0 返回PIN错误后剩余重试次数
	 */
	protected static int isPinError(int errorCode) {
		// XOR with RETRY_0 clears every bit the two codes share, and shifting right by four drops
		// the low nibble, so the result is zero only when the codes differ in the low four bits
		// alone. Example: RETRY_3 XOR RETRY_0 is 3, 3 >> 4 is 0, and 3 is returned; when higher
		// bits differ the shifted value stays nonzero, negatives included, since >> keeps the
		// sign.
		if ((errorCode ^ ERROR_COS_PASSWORD_RETRY_0) >> 4 == 0) {
			// Returns 0..15; RETRY_0 yields 0, the same value as the locked case below.
			return errorCode & 0x0F;
		} else if (ERROR_COS_PIN_LOCKED == errorCode) {
			return 0; // Locked
		}

		// Any other code, including ERROR_NO_ERROR, counts as a non-PIN failure; EsSlotApiImpl
		// only calls this after a nonzero status.
		return -1;
	}
}
