/*
 * Groups the integer mode codes that configuration values refer to; EsConfig falls back to SM3SM4
 * conversion, standard 3DES112 authentication, CM2 PIN change and the default APDU send mode when
 * its XML gives none.
 */
package com.mividex.config;

public interface Constant {
	static interface ApduSendMode {		
		static final int DEFAULT_TYPE 	= 0;	// 默认发送模式
		static final int ALL_APDU_NO_ENC= 1;	// 全部发送明文模式
		static final int ALL_APDU_ENC	= 2;	// 全部发送密文模式
	}
	
	/**
	 * Each group numbers its codes from 0, so a code means something only together with its group.
	 */
	static interface PinConvertMode {		
		static final int PIN_CONVERT_MODE_MD5 =0;
		static final int PIN_CONVERT_MODE_SHA =1;
		static final int PIN_CONVERT_MODE_SM3SM4 =2;
		static final int PIN_CONVERT_MODE_CFCA =3;
		static final int PIN_CONVERT_MODE_SM3 =4;
	}
	
	static interface PinExtAuthMode {
		static final int EXT_AUTH_MODE_3DES112_OLD =0;
		static final int EXT_AUTH_MODE_3DES112_STD =1;
		static final int EXT_AUTH_MODE_SM4 =2;
	}
	
	static interface PinChangeMode {		
		static final int CHANGE_PIN_MODE_3DES112_CM1 =0;
		static final int CHANGE_PIN_MODE_3DES112_CM2 =1;
		static final int CHANGE_PIN_MODE_3DES112_VC = 2;// 通过 VerifyChange 修改 pin
		static final int CHANGE_PIN_MODE_SM4_VC 	= 3;// SM4，通过 VerifyChange 修改 pin
	}

}
