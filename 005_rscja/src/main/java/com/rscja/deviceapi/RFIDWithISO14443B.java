/*
 * Singleton RFIDBase subclass that reads ISO14443B card UIDs and exchanges CPU commands through
 * DeviceAPI. Each native call returns a char array with a status at index 0 (0 means success), a
 * payload length at index 1 and the payload from index 2. Every method copies that payload out and
 * returns it as a hex string or as bytes, and returns null, with a log entry, when the call fails.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

public class RFIDWithISO14443B extends RFIDBase {

	private static RFIDWithISO14443B single = null;
	private static final String TAG = "RFIDWithISO14443B";
	/**
	 * ISO14443B协议标签操作。
	 * <br>    
	 * <blockquote>
	 * <pre>
	 * RFIDWithISO14443B keyAB = null;
	 * try {
	 * keyAB = RFIDWithISO14443B.getInstance();
	 * } catch (ConfigurationException e) {
	 * e.printStackTrace();
	 * }
	 * </pre>
	 * </blockquote>
	 *
	 * @see ConfigurationException
	 */
	protected RFIDWithISO14443B() throws ConfigurationException{
	}
	
	/**
	 * 获取RFIDWithISO14443B实例对象
	 * @return 当前RFIDWithISO14443B的一个实例对象
	 * @throws ConfigurationException 如果实例化失败
	 */
	public synchronized static RFIDWithISO14443B getInstance() throws ConfigurationException {
		// Same lazy pattern as Module.getInstance; the static synchronized method already
		// serializes construction.
		if(single==null) {
			synchronized(RFIDWithISO14443B.class) {
				if(single==null) {
					single = new RFIDWithISO14443B();
				}
			}
		}
		return single;
	}
	
	/**
	 * 获取uid.
	 * <br>失败时返回null
	 * @return 返回标签的uid值
	 */
	@Override
	public String getUID() {
		// For example, {0x00, 0x04, a, b, c, d} copies the four chars a to d and returns their hex
		// form; a non-zero status or a null array returns null.
		char[] result = getDeviceAPI().ISO14443B_UID();
		if(result!=null && result[0] == 0x00) {
			char[] a = new char[result[1]];
			for(int i=0; i<a.length; i++) {
				a[i] = result[i+2];
			}
			return StringUtility.chars2HexString(a, a.length);
		}
		Log.e(TAG, "getUID() err:"+(result==null?"null":result[0]));
		return null;
	}
	
	/**
     * 获取UID
     * <br>失败时返回null
     * @return 返回标签的uid值
     */
    public byte[] getUIDBytes() {
        char[] result = getDeviceAPI().ISO14443B_UID();
        if(result!=null && result[0] == 0x00) {
        	char[] a = new char[result[1]];
        	for(int i=0; i<a.length; i++) {
        		a[i] = result[i+2];
        	}
        	
        	return StringUtility.charsTobytes(a, a.length);
        }
        Log.e(TAG, "getUID() err:"+(result==null?"null":result[0]));
        return null;
    }
    
    /**
     * 发送指令
     * <br>例如: * <br>发送数据:00A4040008A000000333010101
     *@param value 十六进制指令字符串
     *@return 十六进制响应字符串；失败返回null
     */
    public String sendCommand(String value) {
    	// Empty or non-hex input is rejected before conversion, so hexString2Chars only ever sees
    	// hex text.
    	if (StringUtility.isEmpty(value)) {
    		Log.e(TAG, "sendCommand() err:cmd  is empty");
            return null;
		}
		if (!StringUtility.isHexNumberRex(value)) {
			Log.e(TAG, "sendCommand() err:cmd  not hex");
            return null;
		}
		
    	char[] cmd = StringUtility.hexString2Chars(value);
        char[] result = getDeviceAPI().ISO14443B_cpu_command(cmd, cmd.length);
        // Unlike getUID, this also requires a non-zero payload length, so a successful status with
        // an empty reply still returns null.
        if(result != null && result[0] == 0x00  && result[1] != 0x00) {
            char[] value1 = new char[result[1]];
            for(int i=0; i<value1.length; i++) {
            	value1[i] = result[i+2];
            }
            return StringUtility.chars2HexString(value1, value1.length);
        }
        Log.e(TAG, "sendCommand() err:"+(result==null?"null":result[0]));
        return null;
    }
    
    /**
     * cpu 复位
     * @return 复位返回数据的十六进制字符串；失败返回null
     */
    public String reset() {
        char[] result = getDeviceAPI().ISO14443B_cpu_reset();
        // Same layout check as sendCommand: status 0 and a non-empty payload, copied from index 2.
        if (result != null && result[0] == 0x00  && result[1] != 0x00) {
       	    char[] value1 = new char[result[1]];
            for(int i=0; i<value1.length; i++) {
            	value1[i] = result[i+2];
            }
            return StringUtility.chars2HexString(value1, value1.length);
        }
        Log.e(TAG, "reset() err:"+(result==null?"null":result[0]));
        return null;
    }
}
