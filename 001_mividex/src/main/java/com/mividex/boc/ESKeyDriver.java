/*
 * Implements the BOC KeyDriver interface by handing each call to an audio or a Bluetooth key
 * driver. connectWithSN records the chosen BockeyType and lazily builds the matching
 * AbstractKeyDriver. Apart from disconnect and driverVerion, the other calls find their target
 * through getCurrentDevice from that recorded type, so a connect must come first. disconnect drops
 * the driver reference, and calls on that type then fail with BOC_NO_DEVICE until the next
 * connect.
 */
package com.mividex.boc;

import android.content.Context;

import com.boc.device.key.BOCCallback;
import com.boc.device.key.BockeyAlgorithm;
import com.boc.device.key.BockeyType;
import com.boc.device.key.KeyCertInfo;
import com.boc.device.key.KeyCodeException;
import com.boc.device.key.KeyDriver;
import com.boc.device.key.KeyInfo;

public class ESKeyDriver implements KeyDriver {
	private BockeyType mBockeyType = null;
	private AbstractKeyDriver mAudioKey = null;
	private AbstractKeyDriver mBluetoothKey = null;
	
	//单例模式
	static private ESKeyDriver sEsBankImpl = null;
	/**
	 * Lazily creates the shared instance. The second null check inside the class lock keeps two
	 * racing first callers from each building one.
	 */
	static public ESKeyDriver getInstance(){
		if(sEsBankImpl == null){
			synchronized (ESKeyDriver.class) {
				if(sEsBankImpl == null){
					sEsBankImpl = new ESKeyDriver();
				}
			}
		}
		return sEsBankImpl;
	}
	
	@Override
	public int connectWithSN(Context context, String sn, BockeyType keyType) throws KeyCodeException {
		if(context == null){
			throw new KeyCodeException(BocError.BOC_INVALID_PARAMETER, "connectWithSN: invalid param");
		}
		
		// Recorded before the switch, so even a type with no branch becomes current. Such a type
		// leaves nRet at 0, and getCurrentDevice later throws BOC_NO_DEVICE for it.
		mBockeyType = keyType;   //记录当前keytype
		
		int nRet = 0;
		switch (keyType) {
			case AudioKEY:
				// An existing driver is reused, so the context passed on a later connect is
				// ignored until disconnect clears the field.
				if (mAudioKey == null){
					mAudioKey = new AudioKeyDriver(context);
				}
				nRet = mAudioKey.connectWithSN(sn);
				break;
			case BluetoothKEY:
				if (mBluetoothKey == null){
					mBluetoothKey = new BluetoothKeyDriver(context);
				}
				nRet = mBluetoothKey.connectWithSN(sn);
				break;
			default:
				break;
		}
		return nRet;
	}

	@Override
	public int disconnect(BockeyType keyType) throws KeyCodeException {
		// Stays BOC_INVALID_PARAMETER for a type that matches neither branch.
		int nRet = BocError.BOC_INVALID_PARAMETER;
		switch(keyType){
		    case AudioKEY:
		    	if(mAudioKey != null){
			    	nRet = mAudioKey.disconnect();
		    	    // Cleared whatever disconnect returned, so the next connectWithSN builds a
		    	    // fresh driver with the context it is given.
		    	    mAudioKey = null;
		    	}else{
		    		nRet = BocError.BOC_NO_DEVICE;
		    	}
		    	break;
		    case BluetoothKEY:
		    	if(mBluetoothKey != null){
			    	nRet = mBluetoothKey.disconnect();
			    	mBluetoothKey = null;
		    	}else{
		    		nRet = BocError.BOC_NO_DEVICE;
		    	}
		    	break;
		}
    	return nRet;
	}

	@Override
	public KeyInfo keyInfo() throws KeyCodeException {
		return getCurrentDevice().keyInfo();
	}

	@Override
	public int modifyPIN(String oldPin, String newPin, String randomId, String sessionId, BOCCallback callback)
			throws KeyCodeException {
		return getCurrentDevice().modifyPIN(oldPin, newPin, randomId, sessionId, callback);
	}

	@Override
	public KeyCertInfo certInfo(String dn) throws KeyCodeException {
		return getCurrentDevice().certInfo(dn);
	}

	@Override
	public String driverVerion() throws KeyCodeException {
		// A fixed string, separate from the 1.2.0 held by VersionInfo.
		return "1.0.2";
	}

	@Override
	public int sign(String signData, String pin, String dn, String randomId, String sessionId,
			BockeyAlgorithm signAlg,  BockeyAlgorithm hashAlg, BOCCallback callback)
			throws KeyCodeException {
		return getCurrentDevice().sign(signData, pin, dn, randomId, sessionId, signAlg, hashAlg, callback);
	}

	@Override
	public int pinModifyRemainNumbers() throws KeyCodeException {
		return getCurrentDevice().pinModifyRemainNumbers();
	}

	@Override
	public void reverseKeyScreen() throws KeyCodeException {
		getCurrentDevice().reverseKeyScreen();
	}
	
	private AbstractKeyDriver getCurrentDevice() throws KeyCodeException{
		if(mBockeyType == null){
			throw new KeyCodeException(BocError.BOC_NO_DEVICE, "getCurrentDevice: no device(uninit?)");
		}
		
		AbstractKeyDriver baseImpl = null;
		// There is no default branch. A recorded type other than the two handled leaves baseImpl
		// null and ends in the same BOC_NO_DEVICE exception.
		switch (mBockeyType) {
    		case AudioKEY:         baseImpl = mAudioKey;             break;
    		case BluetoothKEY:     baseImpl = mBluetoothKey;         break;
		}
		
		if(baseImpl == null){
			throw new KeyCodeException(BocError.BOC_NO_DEVICE, "getCurrentDevice: no device(uninit?)");
		}
		
		return baseImpl;
	}
}
