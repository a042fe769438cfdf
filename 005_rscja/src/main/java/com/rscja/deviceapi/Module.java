/*
 * Keeps one shared Module that turns a numeric module type (1 to 4, plus 10 for the extended UART
 * in the init overloads) into a DeviceConfiguration. It passes that configuration's device name,
 * UART and baud rate to the native DeviceAPI calls for power, init, free and serial I/O. The
 * config field is shared state: powerOn(int) and every init overload overwrite it, and
 * powerOff(int) and free() reuse whichever configuration was built last. Both of those return
 * false until one such call has built it. The Context overloads handle UHF (type 3) another way,
 * by broadcasting an action to a fixed package, and powerOn then reads the resulting state back
 * from a system setting or a system property.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.lang.reflect.Method;

public class Module {

	/**
	 * Created lazily by getInstance and returned to every later caller.
	 */
	private static Module single = null;
	
	/**
	 * Holds the configuration last built by powerOn(int) or init; it stays null until one of them
	 * builds one, and free() does not reset it.
	 */
	private DeviceConfiguration config = null;

	private static final String TAG = "DeviceAPI_Module";
	
	/**
	 * SDK提供的一些操作模块。 支持一维、RFID、UHF、指纹等模块。
	 * 而且提供 设备上电或掉电功能，将模块设置为上电或掉电状态。
	 */
	private Module() {
	}
	
	/**
	 * 获取Module的实例
	 * @throws ConfigurationException
	 */
	public synchronized static Module getInstance() throws ConfigurationException {
		// The method is synchronized on Module.class, the same monitor the inner block takes, so
		// only one thread can ever construct the instance.
		if(single==null) {
			synchronized(Module.class) {
				if(single==null) {
					single = new Module();
				}
			}
		}
		return single;
	}
	
	/**
	 * Returns the settings value when it is non-empty; otherwise it calls SystemProperties.get by
	 * reflection, and returns null if any step of that call throws.
	 */
	private String readLUhfPowerState(Context context){
		String powerState = Settings.System.getString(context.getContentResolver(), "com.rscja.uhf_power_status");
		Log.i(TAG,"readLUhfPowerState ====> "+powerState);
		if(powerState!=null && !powerState.isEmpty()){
			return powerState;
		}
		// 设置中没有状态时，从系统属性读取
		String propertyState = null;
		try {
			Class clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz != null ? clazz.getDeclaredMethod("get", String.class) : null;
			if(method != null){
				propertyState = (String) method.invoke(null, "persist.sys.com.rscja.p80.customized.uhf_power_status");
			}
		} catch (Exception e) {
			Log.i(TAG, "readLUhfPowerState===> " + " Exception=" + e.toString());
		}
		Log.i(TAG, "readLUhfPowerState===> " + " state=" + propertyState);
		return propertyState;
	}
	
	/**
	 * Subclasses can override this to supply another DeviceAPI, but send, receive, receiveEx,
	 * sendAndReceive and openSerail call DeviceAPI.getInstance() directly and do not go through
	 * it.
	 */
	protected DeviceAPI getDeviceAPI(){
		return DeviceAPI.getInstance();
	}
	
	/**
	 * 模块上电
	 * @param moduleType 模块类型  1：一维 <br> 2：RFID <br> 3：UHF <br> 4：指纹
	 * @return 成功为true；出错时返回false
	 */
	public boolean powerOn(int moduleType) {
		try {
			switch(moduleType) {
			case 1:
				config = DeviceConfiguration.builder1DConfiguration();
				break;
			case 2:
				config = DeviceConfiguration.builderRFIDConfiguration();
				break;
			case 3:
				config = DeviceConfiguration.builderUHFConfiguration();
				break;
			case 4:
				config = DeviceConfiguration.builderFingerprintConfiguration();
				break;
			default:
				return false;
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
			return false;
		}
		// The result stays -1 when no configuration was built, so the method then reports false.
		int result = -1;
		if(config != null) {
			Log.i(TAG, "config.getDeviceName()=" + config.getDeviceName() + "  module=" + moduleType);
			result = getDeviceAPI().ModulePowerOn(config.getDeviceName(), moduleType);
		}
		// Any native result other than -1 counts as success here, whereas init treats only results
		// above -1 as success.
		return result != -1;
	}
	
	/**
	 * 模块上电
	 * P80 LUhfPower on
	 * @param context 用于发送广播和读取上电状态
	 * @param moduleType 模块类型，仅支持3（UHF）
	 * @return 上电状态为"1"时返回true，否则返回false
	 */
	public boolean powerOn(Context context,int moduleType) {
		// Only a non-null context with type 3 gets this far; any other input returns false without
		// sending anything.
		if(context!=null && moduleType==3){
			Intent uhfIntent = new Intent("com.rscja.action.UHF_POWER_ON");
			uhfIntent.setPackage("com.rscja.p80.customized");
			context.sendBroadcast(uhfIntent);

			try {
				// A fixed one-second wait runs before the state is read back; an interrupt just
				// ends the wait early, and the state is read anyway.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String uhfPowerState = readLUhfPowerState(context);
			// Only the exact string "1" counts as powered; a null or any other value gives false.
			if("1".equals(uhfPowerState)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps the flag to 1 or 0 and uses the model from DeviceConfiguration.getModel(), so it does
	 * not depend on the config field or on an earlier init.
	 */
	public void ioctl_gpio(int moduleType, boolean isEnable){
		int type = isEnable?1:0;
		getDeviceAPI().ioctl_gpio(DeviceConfiguration.getModel(), moduleType, type);
	}

	/**
	 * 模块掉电
	 * @param moduleType 模块类型  1：一维 <br> 2：RFID <br> 3：UHF <br> 4：指纹
	 * @return 成功为true；出错时返回false
	 */
	public boolean powerOff(int moduleType) {
		// The device name comes from the last configuration built, whatever moduleType is passed;
		// moduleType is only forwarded to the native call.
		if(config != null) {
			int result = getDeviceAPI().ModulePowerOff(config.getDeviceName(), moduleType);
			return result != -1;
		}
		return false;
	}

	/**
	 * 模块掉电
	 * P80 LUhfPower off
	 * @param context 用于发送广播
	 * @param moduleType 模块类型，仅支持3（UHF）
	 * @return 已发送掉电广播时返回true，否则返回false
	 */
	public boolean powerOff(Context context,int moduleType) {
		if(context!=null && moduleType==3){
			Intent uhfIntent = new Intent("com.rscja.action.UHF_POWER_OFF");
			uhfIntent.setPackage("com.rscja.p80.customized");
			context.sendBroadcast(uhfIntent);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Returns true as soon as the broadcast is sent, after a 100 ms wait; unlike
			// powerOn(Context, int), it never reads the power state back.
			return true;
		}
		return false;
	}
	
	/**
	 * 根据模块类型，初始化模块
	 * @param moduleType 模块类型  1：一维 <br> 2：RFID <br> 3：UHF <br> 4：指纹 <br> 10：扩展串口（波特率115200）
	 * @return 成功返回true
	 */
	public synchronized boolean init(int moduleType) {
		try {
			// Type 10 delegates to the two-argument overload with 115200. Both methods lock the
			// same instance, and Java monitors are reentrant, so the nested call does not block.
			if(moduleType==10){
				return init(10,115200);
			}
			switch(moduleType) {
			case 1:
				config = DeviceConfiguration.builder1DConfiguration();
				break;
			case 2:
				config = DeviceConfiguration.builderRFIDConfiguration();
				break;
			case 3:
				config = DeviceConfiguration.builderUHFConfiguration();
				break;
			case 4:
				config = DeviceConfiguration.builderFingerprintConfiguration();
				break;
			default:
				return false;
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
			return false;
		}
		if(config != null) {
			// Uses the configuration's own baud rate; success means any result of 0 or more, so -1
			// or -2 give false and 0 gives true.
			int result = getDeviceAPI().ModuleInit(config.getDeviceName(), config.getUart(), config.getBaudrate(), moduleType);
			return result > -1;
		}
		return false;
	}
	
	/**
	 * 根据模块类型，初始化模块
	 * @param moduleType 模块类型  1：一维 <br> 2：RFID <br> 3：UHF <br> 4：指纹 <br> 10：扩展串口
	 * @param baudrate 波特率
	 * @return 成功返回true。
	 */
	public synchronized boolean init(int moduleType, int baudrate) {
		try {
			if(moduleType == 10){
				// Type 10 is handled only in the multi-argument overloads; the one-argument init
				// hands it off before its switch.
				config = DeviceConfiguration.builderA8ExtendedUartConfiguration();
			}else{
				switch(moduleType) {
				case 1:
					config = DeviceConfiguration.builder1DConfiguration();
					break;
				case 2:
					config = DeviceConfiguration.builderRFIDConfiguration();
					break;
				case 3:
					config = DeviceConfiguration.builderUHFConfiguration();
					break;
				case 4:
					config = DeviceConfiguration.builderFingerprintConfiguration();
					break;
				default:
					return false;
				}
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
			return false;
		}
		if(config != null) {
			// The caller's baud rate replaces the configuration's, but the device name and UART
			// still come from the configuration.
			int result = getDeviceAPI().ModuleInit(config.getDeviceName(), config.getUart(), baudrate, moduleType);
			return result > -1;
		}
		return false;
	}
	
	/**
	 * 初始化
	 * @param moduleType  模块类型 1：一维 <br> 2：RFID <br> 3：UHF <br> 4：指纹 <br> 10：扩展串口
	 * @param baudrate    波特率
	 * @param databits    数据位
	 * @param stopbits    停止位
	 * @param check       检查位
	 * @return 成功true，失败false.
	 */
	public synchronized boolean init(int moduleType, int baudrate, int databits, int stopbits, int check) {
		try {
			if(moduleType == 10){
				config = DeviceConfiguration.builderA8ExtendedUartConfiguration();
			}else{
		       switch(moduleType) {
			    case 1:
				  config = DeviceConfiguration.builder1DConfiguration();
				  break;
			   case 2:
				  config = DeviceConfiguration.builderRFIDConfiguration();
				  break;
			   case 3:
				  config = DeviceConfiguration.builderUHFConfiguration();
				  break;
			   case 4:
				  config = DeviceConfiguration.builderFingerprintConfiguration();
				  break;
			  default:
				  return false;
			  }
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
			return false;
		}
		if(config != null) {
			Log.i(TAG, "DeviceName=" + config.getDeviceName() +
					"   Uart= " + config.getUart() +
					"   getBaudrate= " + baudrate +
					"   module=" + moduleType +
					"   databits=" + databits +
					"   stopbits=" + stopbits +
					"   check=" + check);
			// Data bits, stop bits and parity go to the native layer as given; they are not
			// range-checked here, unlike in openSerail.
			int result = getDeviceAPI().ModuleInitEX(
					config.getDeviceName(),
					config.getUart(),
					baudrate,
					moduleType,
					databits,
					stopbits,
					check);
			return result > -1;
		}
		return false;
	}
	
	/**
	 * 根据模块类型，关闭模块。释放资源。
	 * @return 成功返回true。
	 */
	public synchronized boolean free() {
		// Releases the device named by the last configuration; config is not cleared, so a
		// repeated call reaches the native layer again.
		if (config!=null) {
			int result = getDeviceAPI().ModuleFree(config.getDeviceName());
			return result!=-1;
		}
		return false;
	}
	
	/**
	 * 根据模块类型，通过SDK，发送数据。模块处理后，应答的数据，通过receive()方法，接收到。
	 * @param data 要发送到模块的数据。 数组长度要大于0.
	 * @return 成功为true，失败为false
	 * @see #receive()
	 */
	public synchronized boolean send(byte[] data) {
		// Null or empty data is rejected before any native call; only a native result of exactly 0
		// counts as success.
		if (null == data) {
			return false;
		}
		if (data.length == 0) {// lenght为0
			return false;
		}
		int result = DeviceAPI.getInstance().ModuleSend(data, data.length);
		if (result != 0) {
			Log.e(TAG, "send() err:" + result);
			return false;
		}
		return true;
	}

	/**
	 * 接收模块返回的数据。
	 * @return 模块返回的数据。
	 */
	public byte[] receive() {
		// Returns the native array as it comes, with no check that a module was initialised.
		return DeviceAPI.getInstance().ModuleReceive();
	}

	/**
	 * 接收模块返回的数据（扩展接口）。
	 * @return 模块返回的数据。
	 */
	public byte[] receiveEx() {
		return DeviceAPI.getInstance().ModuleReceiveEx();
	}
	
	/**
	 *  发送指令，并同步指令的返回数据。<br>
	 *  根据模块类型，通过SDK，发送数据，并等到模块应答的数据，同步返回。<br>
	 * @param cmd  要发送的数据。
	 * @param response 返回的响应数据
	 * @return 底层接口的返回值；参数为空时返回-1
	 */
	public synchronized int sendAndReceive(byte[] cmd, byte[] response) {
		// Both buffers must be non-empty; response.length tells the native layer how much room it
		// has, and the native return value is passed back unchanged.
		if((null == cmd || cmd.length == 0) || (null == response || response.length == 0) ){
			return -1;
		}
		
		int result = DeviceAPI.getInstance().ModuleSendAndReceive(cmd,cmd.length,response,response.length);
		android.util.Log.d(TAG, "sendAndReceive result:" + result);
		return result;
	}
	
	/**
	 * 打开串口
	 * @param port  串口名称，例如：/dev/ttyS2
	 * @param baudrate 波特率，例如：115200、9600
	 * @param databits 数据位：7或8
	 * @param stopbits 停止位：1或2
	 * @param check    校验位：0、1、2
	 * @return 成功true；失败false.
	 * @exception IllegalArgumentException
	 */
	public synchronized boolean openSerail(String port, int baudrate, int databits, int stopbits, int check) {
		// Each framing value is checked before the port is touched; for example, databits 9 or
		// stopbits 3 throws IllegalArgumentException and leaves the port unopened.
		if(databits != 7 && databits != 8){
     		throw new  IllegalArgumentException();
     	}
		if(stopbits != 1 && stopbits != 2){
     		throw new  IllegalArgumentException();
     	}

		if(check != 0 && check != 1 && check != 2){
     		throw new  IllegalArgumentException();
     	}
		
		int ret = DeviceAPI.getInstance().OpenSerail(port, baudrate, databits, stopbits, check);
		if(ret == 0){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 关闭串口
	 * @return 总是返回true
	 */
	public synchronized boolean closeSerail() {
		// Closes using the fixed name "device" rather than the port passed to openSerail, and
		// ignores the native result.
		getDeviceAPI().SerailClose("device");
		return true;
	}
}
