/*
 * Keeps BLE tuning parameters in step across three places: the static BleConfig used by the
 * driver, the "BleParam" SharedPreferences store, and a per-phone-model table read from the
 * bleConfig.xml asset. The single instance is built once. Its constructor pushes the stored write
 * type, send delay and discover-service delay into BleConfig, then parses the asset. configBLE can
 * then override BleConfig for a listed model without saving anything. Each setter updates
 * BleConfig and then commits the same key to preferences, while each getter reads preferences back
 * and uses BleConfig's default when the key was never written.
 */
package com.mividex.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.mividex.driver.ble.BleConfig;
import com.mividex.util.FileUtil;
import com.mividex.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EsBleConfig {
	private final String TAG = EsBleConfig.class.getSimpleName();	
	
	private static final String CONFIG_FILE_NAME = "bleConfig.xml";
	private static final String ELEM_PHONE = "phone";
	private static final String ATTR_MODEL = "model";
	private static final String ATTR_WRITE_DEFAULT_TYPE = "write_default_type";
	private static final String ATTR_DELAY = "delay";
	private static final int DEFAULT_WRITE_TYPE = 0;
	private static final int DEFAULT_DELAY = 0;

	private static EsBleConfig mInstance 	= null;
	/**
	 * Stays null when the asset cannot be opened or read, which makes getPhoneList return null and
	 * configBLE do nothing.
	 */
	private static XMLElement xml 			= null;
	private Context mContext = null;

	/**
	 * Double-checked so that only the first caller constructs the instance; the context passed on
	 * any later call is ignored.
	 */
	public static EsBleConfig getInstance(Context context) {	
		if (mInstance == null) {
			synchronized(EsBleConfig.class) {
				if(mInstance == null) {
					mInstance = new EsBleConfig(context);
				}
			}
		}
		return mInstance;
	}	
		
	/**
	 * 构造EsBleConfig对象
	 */
    private EsBleConfig(Context context){
    	// The application context is kept instead of the caller's, so the process-wide singleton
    	// does not hold on to an activity.
    	mContext = context.getApplicationContext();
		// Runs before the asset is read, so the stored values reach BleConfig even when the XML
		// load fails.
		setDefaultParam();
    	try {
			InputStream is = FileUtil.openAssetsFile(mContext, CONFIG_FILE_NAME);			
			xml = new XMLElement(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.i(TAG, "read bleConfig file failed");
		}   	        
    }
    
	/**
	 * Keys never written give write type false, send delay 0 and discover delay 0. Passing the
	 * first two through SetBleParam also writes them back, so both keys exist in preferences from
	 * then on.
	 */
	public void setDefaultParam(){
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		boolean writeType = preferences.getBoolean("writeType", false);
		int delay = preferences.getInt("sendDatadelay", 0);
		int discoverServiceDelay = preferences.getInt("discoverServiceDelay", 0);
		BleConfig.setDiscoverServiceDelay(discoverServiceDelay);
		SetBleParam(writeType, delay);
	}
	
	private void updateParam(boolean writeType, int delay){
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("writeType", writeType);
		editor.putInt("sendDatadelay", delay);
		editor.commit();
	}
    
    /**
     * Returns null rather than an empty list when there is no parsed XML, no phone element or no
     * entries. Example: write_default_type="1" delay=" 20 " gives true and 20, while
     * write_default_type="2", a missing attribute or a non-numeric one gives false, because only
     * the value 1 selects the default write type.
     */
    private List<SpecialPhone> getPhoneList() {
    	if (null == xml)
    		return null;
    	
    	List<XMLElement> phones = xml.getChildrenByName(ELEM_PHONE);    	
    	if(null == phones)
    		return null; 
    	    
    	List<SpecialPhone> specialPhoneList = new ArrayList<SpecialPhone>(phones.size());
    	for (XMLElement phoneXml : phones) {
    		SpecialPhone specialPhone = new SpecialPhone();
    		specialPhone.model = phoneXml.getAttribute(ATTR_MODEL);
    		int writeType = parseInt(phoneXml.getAttribute(ATTR_WRITE_DEFAULT_TYPE), DEFAULT_WRITE_TYPE);
    		specialPhone.defaultWriteType = (writeType == 1) ? true : false;
    		specialPhone.delay = parseInt(phoneXml.getAttribute(ATTR_DELAY), DEFAULT_DELAY);
    		specialPhoneList.add(specialPhone);   		
    	}

		if (specialPhoneList.size() > 0)
			return specialPhoneList;
		else
			LogUtil.i("there is no model in bleConfig file");
		
        return null;    	
    }    
    
    /**
     * Compares Build.MODEL case-insensitively and applies only the first matching entry. The
     * values go to BleConfig alone, not to preferences, so a later SetBleParam or setter replaces
     * them, and the stored values come back at the next construction.
     */
    public void configBLE() {
    	List<SpecialPhone> specialPhoneList = getPhoneList();	
		if (specialPhoneList != null) {	
			String sModel = Build.MODEL;
			for (SpecialPhone specialPhone : specialPhoneList) {			
				if (sModel.equalsIgnoreCase(specialPhone.model)) {
					LogUtil.i("special phone: " + sModel);
					BleConfig.setParam(specialPhone.defaultWriteType, specialPhone.delay);
					break;
				}
			}
		}
    }


	public class SpecialPhone {
		public String model;
		public boolean defaultWriteType;
		public int delay;
	}
	
	/**
	 * Applies the values to the driver first, then persists both with a synchronous commit.
	 */
	public void SetBleParam(boolean writeType, int delay) {
		BleConfig.setParam(writeType, delay);
		updateParam(writeType, delay);
	}
	
	/**
	 * Packs the driver's current values into 11 bytes: [0] write type flag, [1..4] send delay
	 * big-endian, [5] custom interval flag, [6..9] min interval big-endian, [10]
	 * wait-for-write-response flag. A delay of 300 (0x0000012C) becomes 00 00 01 2C.
	 */
	public byte[] GetBleParam() {
		boolean[] writeType = new boolean[1];
		int[] sendDataDelay = new int[1];
		boolean[] isDiyMinAndMaxInterval = new boolean[1];
		int[] diyMinInterval = new int[1];
		boolean[] writeEndWaitingWriteResponse = new boolean[1];		
		// The single-element arrays serve as out-parameters that BleConfig.getParam fills.
		BleConfig.getParam(writeType, sendDataDelay, isDiyMinAndMaxInterval, diyMinInterval, writeEndWaitingWriteResponse);
		
		byte[] ret = new byte[11];
		ret[0] = (writeType[0] ? (byte)1 : (byte)0);
		ret[1] = (byte)((sendDataDelay[0] >>> 24) &0xFF);
		ret[2] = (byte)((sendDataDelay[0] >>> 16) &0xFF);
		ret[3] = (byte)((sendDataDelay[0] >>> 8) &0xFF);
		ret[4] = (byte)((sendDataDelay[0]) &0xFF);
		ret[5] = (isDiyMinAndMaxInterval[0] ? (byte)1 : (byte)0);
		ret[6] = (byte)((diyMinInterval[0] >>> 24) &0xFF);
		ret[7] = (byte)((diyMinInterval[0] >>> 16) &0xFF);
		ret[8] = (byte)((diyMinInterval[0] >>> 8) &0xFF);
		ret[9] = (byte)((diyMinInterval[0]) &0xFF);
		ret[10] = (writeEndWaitingWriteResponse[0] ? (byte)1 : (byte)0);
		
		return ret;
	}

	public void setDiscoverServiceDelay(int delay) {
		BleConfig.setDiscoverServiceDelay(delay);
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("discoverServiceDelay", delay);
		editor.commit();
	}

	public int getDiscoverServiceDelay() {
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		// Reads preferences, not BleConfig, so a value set directly on BleConfig elsewhere does
		// not show here.
		int delay = preferences.getInt("discoverServiceDelay", BleConfig.defaultDiscoverServiceDelay());
		return delay;
	}

	public void setMinInterval(int interval) {
		BleConfig.setMinInterval(interval);
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("MinInterval", interval);
		editor.commit();
	}

	public int getMinInterval() {
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		int interval = preferences.getInt("MinInterval", BleConfig.defaultMinInterval());
		return interval;
	}

	public void setMaxInterval(int interval) {
		BleConfig.setMaxInterval(interval);
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("MaxInterval", interval);
		editor.commit();
	}

	public int getMaxInterval() {
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		int interval = preferences.getInt("MaxInterval", BleConfig.defaultMaxInterval());
		return interval;
	}

	public void setWriteTye(boolean writeTye) {
		BleConfig.setWriteType(writeTye);
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("writeType", writeTye);
		editor.commit();
	}

	public boolean getWriteTye() {
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		boolean writeTye = preferences.getBoolean("writeType", BleConfig.defaultWriteType());
		return writeTye;
	}

	public void setDelayAfterWrite(int delay) {
		BleConfig.setSendDataDelay(delay);
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("sendDatadelay", delay);
		editor.commit();
	}

	/**
	 * Construction already stored this key through setDefaultParam, so the BleConfig default is
	 * reached only if the preference is removed later.
	 */
	public int getDelayAfterWrite() {
		SharedPreferences preferences = mContext.getSharedPreferences("BleParam", 0);
		int delay = preferences.getInt("sendDatadelay", BleConfig.defaultSendDataDelay());
		return delay;
	}

    /**
     * Null or empty text returns the default at once. Otherwise the text is trimmed, and a parse
     * failure such as "abc" or a number beyond int range prints the stack trace and returns the
     * default.
     */
    private int parseInt(String str, int defaultVal) {
    	if (TextUtils.isEmpty(str))
    		return defaultVal;
    	int result = defaultVal;
    	try {
			result = Integer.parseInt(str.trim());
		} catch (Exception e) {			
			e.printStackTrace();
			result = defaultVal;
		}
    	return result;
    }
}
