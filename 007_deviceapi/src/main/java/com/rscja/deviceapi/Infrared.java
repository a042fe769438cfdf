/*
 * Controls an infrared serial device by passing parameters from a shared DeviceConfiguration to
 * native calls on the DeviceAPI singleton. The open overloads fill in defaults and all reach
 * Infrared_Open; on success they set the inherited power flag, which close clears. Raw bytes go
 * out through send and come back through receive. A wattmeter's ID and power reading is formatted
 * as hex text, and an LED is switched through a GPIO line on Module.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * 红外控制类
 */
public class Infrared extends Device {
    private static final String TAG = Infrared.class.getSimpleName();
    /**
     * Holds the device name, UART and default baud rate that every open, switch and close call
     * passes to the native layer.
     */
    protected DeviceConfiguration config;

    // 构造函数
    private Infrared() throws ConfigurationException {
        // If building the configuration throws, the exception leaves getInstance with single still
        // null, so a later call tries again.
        config = DeviceConfiguration.builderInfraredConfiguration();
    }
    
    private static Infrared single = null;

    /**
     * 返回单例模式实例
     */
    public synchronized static Infrared getInstance()
            throws ConfigurationException {
        if (single == null) {
            synchronized (Infrared.class) {
                if (single == null) {
                    single = new Infrared();
                }
            }
        }
        return single;
    }
  
    /**
     * 启动电源。
     */
    public synchronized boolean open() {
        // The shorter overloads chain down to open(baudrate, 8, 1, check) with check 0.
        return open(config.getBaudrate());
    }

    /**
     * 启动电源。
     * @param baudrate 波特率
     */
    public synchronized boolean open(int baudrate) {
        return open(baudrate,0);
    }

    public synchronized boolean open(int baudrate, int check) {
        int result = DeviceAPI.getInstance().Infrared_Open(
                config.getDeviceName(), config.getUart(), baudrate, 8, 1, check);
        // The native open reports success as 1; any other value is logged and leaves the power
        // flag unchanged.
        if (result == 1) {
            setPowerOn(true);
            return true;
        } else {
            Log.e(TAG, "open() err:" + result);
            return false;
        }
    }

    /**
     * 启动电源。
     * @param baudrate 波特率
     * @param check 校验
     */
    public synchronized boolean open(int baudrate, int dataBits, int stopBits, int check) {
        int result = DeviceAPI.getInstance().Infrared_Open(
                config.getDeviceName(), config.getUart(), baudrate, dataBits, stopBits, check);
        if (result == 1) {
            setPowerOn(true);
            return true;
        } else {
            Log.e(TAG, "open() err:" + result);
            return false;
        }
    }

    /**
     * 修改波特率等串口参数。
     * @param baudrate 波特率
     */
    public synchronized boolean switchBaudrate(int baudrate, int dataBits, int stopBits, int check) {
        // Changes the serial parameters without touching the power flag.
        int result = DeviceAPI.getInstance().Infrared_SwitchSerialPort(
                config.getDeviceName(), config.getUart(), baudrate, dataBits, stopBits, check);
        if (result == 1) {
            return true;
        } else {
            Log.e(TAG, "open() err:" + result);
            return false;
        }
    }

    /**
     * 关闭电源。
     */
    public synchronized boolean close() {
        int result = DeviceAPI.getInstance().Infrared_Close(
                config.getDeviceName());
        if (result == 1) {
            setPowerOn(false);
            return true;
        } else {
            Log.e(TAG, "close() err:" + result);
            return false;
        }
    }

    /**
     * 发送数据
     * 
     * @param data
     */
    public synchronized boolean send(byte[] data) {
        // Null or empty data is rejected before the native call, which is passed the array length.
        if (data == null || data.length == 0) {
            return false;
        }       
    	int iRes = DeviceAPI.getInstance().infrared_write(data, data.length);
    	// Unlike open and close, the native write reports success as 0.
    	if (iRes == 0) {
            return true;
        } else {
        	Log.e(TAG, "send() err:"+iRes);
        	return false;
        }
    }

    /**
     * 接收数据
     */
    public byte[] receive() {
    	// Returns whatever the native read gives; this method is not synchronized.
    	return DeviceAPI.getInstance().infrared_read();
    }

    /**
     * 获取卡号与功率
     * 卡号与功率之间用:符号连接起来
     */
    public String getIDAndPowerWithWattmeter() {
    	return getIDAndPowerWithWattmeter(0x61);
    }
    /**
     * 获取卡号与功率
     * 卡号与功率之间用:符号连接起来
     */
    public String getIDAndPowerWithWattmeter(int protocol) {
    	byte[] result = null;
    	// Protocol 7 and 0x61 each call a different native read; any other value leaves result
    	// null, so the method returns null.
    	switch (protocol)
		{
			case 7:
				result = DeviceAPI.getInstance().Infared_IDPOWER07();
				break;
			case 0x61:
				result = DeviceAPI.getInstance().Infared_IDPOWER();
				break;
			default:
				break;
		}  	
    	
    	if(result==null){
    		return null;
    	}
    	String str = "";
    	// A zero first byte marks a good reading, bytes 1 to 6 are the ID and bytes 7 to 10 the
    	// power.
    	if (result != null && result[0] == 0) {
            byte []arrsID = Arrays.copyOfRange(result, 1, 7);     
            byte []arrsPower = Arrays.copyOfRange(result, 7, 11);  
            str = StringUtility.bytes2HexString(arrsPower, arrsPower.length); 
            // The last two hex digits become the fraction: a power hex string of 00001234 splits
            // into 000012 and 34, giving 000012.34.
            String power2 = str.substring(str.length()-2, str.length());
            String power1 = str.substring(0, str.length()-2);
            str = power1+"."+power2;
            // The result has the form IDHEX:POWER, for example 0102030405060708 style ID text
            // followed by a colon and 000012.34.
            str = StringUtility.bytes2HexString(arrsID, arrsID.length) + ":" + str;
        } else {
            return null;
        }
    	return str; 
    }    

    /**
     * 打开LED
     */
    public synchronized void openLED(){
        try {
            // Sets GPIO 67 high; a ConfigurationException from Module is only printed, so the
            // caller gets no sign of failure.
            Module.getInstance().ioctl_gpio(67, true);
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭LED
     */
    public synchronized void closeLED(){
        try {
            Module.getInstance().ioctl_gpio(67, false);
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }
}
