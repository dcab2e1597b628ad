/*
 * Maps status codes from the key drivers onto a small set of BOC result codes, and gives a Chinese
 * message for each BOC code. transferErrorCode turns a raw driver status into one of the BOC_*
 * constants. getErrorInformation looks that constant up in a static table that is filled once when
 * the class loads and is only read after that.
 */
package com.mividex.boc;

import android.util.SparseArray;

class BocError {
	//错误码定义
	public static final int BOC_SUCCESS = 0x0000;//成功
	public static final int BOC_OPERATION_FAILED = 0x0001;//操作失败
	public static final int BOC_NO_DEVICE = 0x0002;//设备未连接
	public static final int BOC_DEVICE_BUSY = 0x0003;//设备忙
	public static final int BOC_INVALID_PARAMETER = 0x0004;//参数错误
	public static final int BOC_PASSWORD_INVALID = 0x0005;//密码错误
	public static final int BOC_USER_CANCEL = 0x0006;//用户取消操作
	public static final int BOC_OPERATION_TIMEOUT = 0x0007;//操作超时
	public static final int BOC_NO_CERT = 0x0008;//无证书
	public static final int BOC_CERT_INVALID = 0x0009;//证书格式非法
	public static final int BOC_UNKNOW_ERROR = 0x000A;//未知错误
	public static final int BOC_PIN_LOCK = 0x000B;//锁死
	public static final int BOC_OPERATION_ERRUPT = 0x000C;//操作被打断
	public static final int BOC_COMM_FAILED = 0x000D;//通讯错误
	public static final int BOC_ENERGY_LOW = 0x000E;//设备电量不足，不能进行通讯
	public static final int BOC_KEYSN_NOTMATCH = 0x000F;//传入KeySN与设备SN不符
	public static final int BOC_KEYCERT_NOTMATCH = 0x0010;//传入证书DN与设备的证书DN不符
	public static final int BOC_KEYPIN_FORMATERROR = 0x0011;// PIN码格式错误
	public static final int BOC_MICROPHONE_DENY = 0x0012;// 用户不允许访问麦克风
	public static final int BOC_KEYPIN_SIMPLE = 0x0013; // 设置的密码过于简单

	/**
	 * Keyed by the BOC_* constants; SparseArray avoids boxing the int keys. The static block below
	 * gives every code from 0x0000 to 0x0013 a non-empty entry.
	 */
	private static SparseArray<String> sErrTips = new SparseArray<String>(); 
	
	static {

		sErrTips.put(BOC_SUCCESS, "操作成功");
		sErrTips.put(BOC_OPERATION_FAILED, "操作失败");
		sErrTips.put(BOC_NO_DEVICE, "设备未连接");
		sErrTips.put(BOC_DEVICE_BUSY, "设备忙");
		sErrTips.put(BOC_INVALID_PARAMETER, "参数错误");
		sErrTips.put(BOC_PASSWORD_INVALID, "密码错误");
		sErrTips.put(BOC_USER_CANCEL, "用户取消操作");
		sErrTips.put(BOC_OPERATION_TIMEOUT, "操作超时");
		sErrTips.put(BOC_NO_CERT, "没有证书");
		sErrTips.put(BOC_CERT_INVALID, "证书格式不正确");
		sErrTips.put(BOC_UNKNOW_ERROR, "未知错误");
		sErrTips.put(BOC_PIN_LOCK, "密码码锁定");
		sErrTips.put(BOC_OPERATION_ERRUPT, "操作被打断");
		sErrTips.put(BOC_COMM_FAILED, "通讯错误");

		sErrTips.put(BOC_ENERGY_LOW, "设备电量不足，不能进行通讯");
		sErrTips.put(BOC_KEYSN_NOTMATCH, "传入KeySN与设备SN不符");
		sErrTips.put(BOC_KEYCERT_NOTMATCH, "传入证书DN与设备的证书DN不符");
		sErrTips.put(BOC_KEYPIN_FORMATERROR, "PIN码格式错误");
		sErrTips.put(BOC_MICROPHONE_DENY, "用户不允许访问麦克风");
		sErrTips.put(BOC_KEYPIN_SIMPLE, "设置的密码过于简单");

	}
	
	/**
	 * SparseArray.get returns null for an absent key, so a code outside 0x0000..0x0013, for
	 * example 0x0014 or -1, falls back to the unknown-error text, which is the same text stored
	 * for BOC_UNKNOW_ERROR.
	 */
	public static  String getErrorInformation(int errorCode){
		String strinfor = sErrTips.get(errorCode);
		if (strinfor != null && strinfor.length() != 0)
		{
			return strinfor;
		}
		return new String("未知错误");
	}
	
	/**
	 * The status keeps its 32-bit pattern, so values such as 0xE0601500 arrive as negative ints.
	 * Java reads hex int literals above 0x7FFFFFFF the same way, which is why these case labels
	 * compile. Any status not listed yields BOC_UNKNOW_ERROR, including the USB and NFC codes in
	 * ErrCode.
	 */
	public static int transferErrorCode(int esError){
		int error;
		switch (esError) { 
		case 0x00: 
			error = BOC_SUCCESS;
			break;              //成功
       
		// 0xE0601500 to 0xE0601508 are ErrCode.AUDIO_ERROR_BASE plus 0 through 8, the audio errors
		// from init to route change.
		case 0xE0601500:
		case 0xE0601501:
		case 0xE0601502:
		case 0xE0601503:
		case 0xE0601504:
		case 0xE0601505:
		case 0xE0601506:
		case 0xE0601507:
		case 0xE0601508:
		case 0xE0603005:error = BOC_OPERATION_FAILED;break;       //操作失败
       
		case 0xE0616FF2:error = BOC_NO_DEVICE;break;             //设备未连接
       
		case 0xE060150A:error = BOC_DEVICE_BUSY;break;           //设备忙
       
		case 0xE0603004:
		case 0xE060300C:
		case 0xE060300E:
		case 0xE0603011:
		case 0xE0603012:
		case 0xE0603013:
		case 0xE0603014:
		case 0xE0603015:
		case 0xE0603017:
		case 0xE0603018:
		case 0xE0603019:
		case 0xE0616981:
		case 0xE0616982:
		case 0xE0616984:
		case 0xE0616985:
		case 0xE0616986:
		case 0xE0616987:
		case 0xE0616988:
		case 0xE0616A80:
		case 0xE0616A81:
		case 0xE0616A82:
		case 0xE0616A83:
		case 0xE0616A84:
		case 0xE0616A85:
		case 0xE0616A86:
		case 0xE0616A88:
		case 0xE0616B00:
		case 0xE0616D00:
		case 0xE0616E00:
		case 0xE0619403: 
			error = BOC_INVALID_PARAMETER;
			break;    //参数错误
       
		case 0xE06163C1:
		case 0xE06163C2:
		case 0xE06163C3:
		case 0xE06163C4: error = BOC_PASSWORD_INVALID;break;      //密码错误
       
		case 0xE0603007:
		case 0xE0616FF8:
		case 0xE0616FFE: error = BOC_USER_CANCEL;break;           //用户取消操作
       
		case 0xE0603008: 
		case 0xE0616FF9:error = BOC_OPERATION_TIMEOUT;break;     //操作超时
       
		case 0xE0603020:
		case 0xE0603021: error = BOC_NO_CERT;break;               //没有证书
       
		case 0xE06163C0:
		case 0xE0616983:error = BOC_PIN_LOCK;break;               //密码锁定
       
		case 0xE060300D:
		case 0xE0616FF0:error = BOC_UNKNOW_ERROR;break;           //未知错误
       
		// The audio PPS errors (base plus 0x09 and 0x0B) and the Bluetooth codes from
		// BT_ERROR_BASE count as communication failures. Base plus 0x0A, the audio busy code, is
		// routed to BOC_DEVICE_BUSY above.
		case 0xE0601509:
		case 0xE060150B:
		case 0xE0601700:
		case 0xE0601701:
		case 0xE0601702:
		case 0xE0601703:
		case 0xE0603016:
		case 0xE0616FFB:
		case 0xE0616FFF:error = BOC_COMM_FAILED;break;            //通讯错误
       
		case 0xE0616FD0:error = BOC_ENERGY_LOW;break;             //设备电量不足，不能进行通讯
       
		default:error = BOC_UNKNOW_ERROR;
			break;
		} 
		return error; 

	}
}
