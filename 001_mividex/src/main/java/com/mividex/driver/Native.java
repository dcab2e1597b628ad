/*
 * Declares the JNI entry points of the native key driver and adds three helpers that each read one
 * byte of the audio firmware information block. The three APDU senders share one shape: a request
 * buffer with its size, a response buffer, and a one-element output_len array. Java passes ints by
 * value, so that array lets the native side hand a value back to the caller.
 */
package com.mividex.driver;

public class Native {
    public static native int  esAudioDriverInitProvider();
    public static native int  esAudioDriverDeinitProvider();
    public static native int esUsbDriverInitProvider();
    public static native int UsbSendApdu(byte[] input_apdu, int input_size, byte[] output_apdu, int[] output_len);
    public static native int esBTDriverInitProvider();
    public static native void DriverEventFromJava(int driverEvent);
    public static native int BtSendApdu(byte[] input_apdu, int input_size, byte[] output_apdu, int[] output_len);
    
    public static native void AudioSetAvailable(int available);
    public static native void AUDIOSetDrvReady(int ready);    
    public static native long ProcessRecSampleData(short[] buf, int size);     
    public static native int AudioSendAPDU(byte[] input_apdu, int input_size, byte[] output_apdu, int[] output_len);
    public static native int InitAudioProtocol(int type, int encode, int config_param);
    public static native int AudioSendPPSRequest3(int[] req_param);
    public static native int AudioSendPPSTestRequest3(int[] req_param, byte[] output_param, int input_size);
    public static native int AudioSetPPSParam3(int[] req_param);
    public static native int AudioConfig(int cmd_type, int[] inout_int);
    public static native int AudioWaitStatus(boolean is_signpre, byte[] o_packet_id, byte[] o_info);
    public static native void AudioGetFirmwareInfo(byte[] g_firmware_info);
    
    /**
     * Each helper allocates a fresh 256-byte buffer, queries the native side again and returns one
     * byte: index 0 here, 1 for the client ID and 2 for the extended ability. Java bytes are
     * signed, so values from 0x80 up come back negative.
     */
    public static byte AudioGetFirmwareVersion(){
    	byte[] g_firmware_info = new byte[256];
    	AudioGetFirmwareInfo(g_firmware_info);
    	return g_firmware_info[0];
    }
    public static byte AudioGetFirmwareClientID(){
    	byte[] g_firmware_info = new byte[256];
    	AudioGetFirmwareInfo(g_firmware_info);
    	return g_firmware_info[1];
    }
    public static byte AudioGetFirmwareExtAbility(){
    	byte[] g_firmware_info = new byte[256];
    	AudioGetFirmwareInfo(g_firmware_info);
    	return g_firmware_info[2];
    }
    
}
