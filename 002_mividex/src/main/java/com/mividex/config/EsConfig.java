/*
 * Reads per-channel device settings from an XML asset, esconfig.xml unless another name is given,
 * and answers queries with codes from Constant as fallbacks. Card type 1 maps to the audio element
 * and 2 to the bluetooth element. Each getter finds that child of the root and parses one
 * attribute. It returns a fixed default when the file, the element or the attribute is absent or
 * not a number.
 */
package com.mividex.config;

import android.content.Context;
import android.text.TextUtils;

import com.mividex.util.FileUtil;
import com.mividex.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

public class EsConfig {

	private final static String TAG	= EsConfig.class.getSimpleName();
	
    private static final String ELEM_AUDIO 		= "audio";
    private static final String ELEM_BT	   		= "bluetooth";
    private static final String ELEM_CUSTOMER	= "customer";
    private static final String ELEM_SN_PATTERN = "sn-pattern";

    // Key
    private static final String KEY_PIN_CONVERT_MODE 	/*pin 转换模式*/ 	= "convertMode";
    private static final String KEY_PIN_EXTAUTH_MODE 	/*外部认证模式*/ 	= "authMode";
    private static final String KEY_PIN_CHANGE_MODE		/*更改pin模式*/ 	= "changeMode";
    private static final String KEY_CLIENT_ID 			/*主机认证ID*/ 	= "clientId";
    private static final String KEY_APDU_SEND_MODE		/*sendapdu模式*/ 	= "apduMode";
    private static final String KEY_REQUIRE_AUTH/*是否需要认证*/		= "requireAuth";
    
    // Default value
    private static final int DEFAULT_CONVERT_MODE 	= Constant.PinConvertMode.PIN_CONVERT_MODE_SM3SM4;
    private static final int DEFAULT_AUTH_MODE 		= Constant.PinExtAuthMode.EXT_AUTH_MODE_3DES112_STD;
    private static final int DEFAULT_CHANGE_MODE 	= Constant.PinChangeMode.CHANGE_PIN_MODE_3DES112_CM2;
    private static final int DEFAULT_CLIENT_ID = 0;
    private static final int DEFAULT_APDU_MODE = Constant.ApduSendMode.DEFAULT_TYPE;
    private static final boolean DEFAULT_REQUIRE_AUTH = true;

    private static final String CONFIG_FILE_NAME = "esconfig.xml";

    private XMLElement xml;
    
    private Context mContext = null;

    // 使用assets中的默认配置文件
    public static synchronized EsConfig createInstance(Context context) {
    	return createInstance(context, CONFIG_FILE_NAME);
    }
    
    /**
     * synchronized only serialises creation; each call still returns a separate object that has
     * parsed the file again.
     */
    public static synchronized EsConfig createInstance(Context context, String fileName) {
    	return new EsConfig(context,fileName);
    }
    
    /**
     * If the asset cannot be opened or read, xml stays null and every query below returns its
     * default.
     */
    private EsConfig(Context context, String fileName){
    	mContext = context.getApplicationContext();
    	try {
			InputStream is = FileUtil.openAssetsFile(mContext, fileName);			
			xml = new XMLElement(is);
			is.close();
		} catch (IOException e) {
			LogUtil.w(TAG, "no esconfig file");
		}    	
    }
    

    // 获取默认的转换模式
    public int getPinConvertMode(int cardType){
    	XMLElement element = getXmlElement(cardType);
        if(element == null)
        	return DEFAULT_CONVERT_MODE;
        
        return parseInt(element.getAttribute(KEY_PIN_CONVERT_MODE), DEFAULT_CONVERT_MODE);
    }
    
    // 获取默认认证模块方法
    public int getPinExtAuthMode(int cardType) {
    	XMLElement element = getXmlElement(cardType);
        if(element == null)
        	return DEFAULT_AUTH_MODE;
        
        return parseInt(element.getAttribute(KEY_PIN_EXTAUTH_MODE), DEFAULT_AUTH_MODE);
    }
    
    // 获取修改PIN默认模块方式
    public int getPinChangeMode(int cardType) {
    	XMLElement element = getXmlElement(cardType);
        if(element == null)
        	return DEFAULT_CHANGE_MODE;
        
        return parseInt(element.getAttribute(KEY_PIN_CHANGE_MODE), DEFAULT_CHANGE_MODE);
    	
    }
    
    // 获取主机认证ID
    public int getClientId(int cardType) {
    	XMLElement element = getXmlElement(cardType);
        if(element == null)
        	return DEFAULT_CLIENT_ID;
        
        return parseInt(element.getAttribute(KEY_CLIENT_ID), DEFAULT_CLIENT_ID);
    }
    
    // 获取Apdu发送模式
    public int getApduMode(int cardType) {
    	XMLElement element = getXmlElement(cardType);
        if(element == null)
        	return DEFAULT_APDU_MODE;
        
        return parseInt(element.getAttribute(KEY_APDU_SEND_MODE), DEFAULT_APDU_MODE);
    }
    
    // 获取SN号格式
    public String getSNPattern() {
    	if (xml != null) {
    		XMLElement xmlChild = xml.getChildByName(ELEM_SN_PATTERN);
    		if(xmlChild == null)
    			return null;
    		return xmlChild.getText();    		
    	} else {
    		return null;
    	}
    	
    }
    
    /**
     * 是否需要认证（读取蓝牙配置）
     */
    public boolean isRequireAuth() {
    	if (xml != null) {
    		XMLElement element = getXmlElement(2);
    		if(element == null)
    			return DEFAULT_REQUIRE_AUTH;
    		String value = element.getAttribute(KEY_REQUIRE_AUTH);
    		if (value == null) {
    			return DEFAULT_REQUIRE_AUTH;
    		} else {
    			return Boolean.valueOf(value);
    		}
    	} else {
    		return DEFAULT_REQUIRE_AUTH;
    	}
    }

	/**
	 * Tests for a non-null list from getChildrenByName rather than fetching a single child; an
	 * unknown card type reaches that lookup with a null name.
	 */
	public boolean hasConfig(int cardType) {
		if(xml == null || xml.getChildrenByName(elementName(cardType)) == null)
			return false;
		return true;
	}

	// 返回指定的XmlElement
	protected XMLElement getXmlElement(int cardType){
		if(xml == null)
			return null;
		return xml.getChildByName(elementName(cardType));
	}

	/**
	 * Blank text gives the default, other text is trimmed, and an unparsable number logs a warning
	 * and gives the default.
	 */
	private int parseInt(String str, int defaultVal) {
    	if (TextUtils.isEmpty(str))
    		return defaultVal;
    	int result = defaultVal;
    	try {
			result = Integer.parseInt(str.trim());
		} catch (Exception e) {			
			LogUtil.w(TAG, e.getLocalizedMessage());
			result = defaultVal;
		}
    	return result;
    }

	// 1: 音频, 2: 蓝牙
	private String elementName(int cardType) {
		switch (cardType) {
		case 1:
			return ELEM_AUDIO;
		case 2:
			return ELEM_BT;
		default:
			return null;
		}
	}
}
