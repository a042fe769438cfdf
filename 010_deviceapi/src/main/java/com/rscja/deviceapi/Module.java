/*
 * Drives one serial-attached hardware module through a single lazily created instance. An init or
 * powerOn call picks a DeviceConfiguration from the module number and stores it in config, and
 * later power, open, close and free calls pass that configuration's device name to DeviceAPI. The
 * three-argument init also probes a module-5 link to set OBDDeviceId, which then decides how
 * sendOBD translates outgoing commands and how receiveOBD turns incoming 0x55 0xAA frames into
 * comma-separated text lines. send and receive pass raw bytes straight through. The OBD paths wrap
 * their DeviceAPI send and receive calls in the static lock, while init, free and the OBD methods
 * are synchronized on the instance.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

public class Module {
	private static final String TAG = Module.class.getSimpleName();
	/**
	 * Read once when the instance is built, so it gates the debug logging for the rest of the
	 * instance's life.
	 */
	private boolean DEBUG = StringUtility.DEBUG;
	private static Module single = null;
	/**
	 * Configuration chosen by the last powerOn or init. It stays null until one of them builds
	 * one, and a later call with a module number that has no case keeps the earlier value.
	 */
	protected DeviceConfiguration config;
	/**
	 * Stays 0 until the three-argument init recognises a device. It becomes 2 for a device that
	 * answers with frames starting 0x55 0xAA, and 1 for one whose text contains "$EST" or "$OBD".
	 * A later probe that recognises nothing leaves the earlier value in place.
	 */
	private static int OBDDeviceId = 0;
	/**
	 * Protocol type passed to the three-argument init. receiveOBD treats the value 1 as the short
	 * real-time layout and any other value as the long one.
	 */
	private static int OBDType = 0;
	/**
	 * Static monitor shared by sendOBD and receiveOBD around ModuleSend and ModuleReceive. The
	 * plain send and receive methods don't take it.
	 */
	private static Object lock = new Object();

	// 私有的构造方法，外界不能实例化，通过getInstance获取的实例是唯一的
	private Module() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call. The
	 * method-level lock already serialises callers, and the inner check inside the class lock
	 * repeats that guard.
	 */
	public synchronized static Module getInstance()
			throws ConfigurationException {
		if (single == null) {
			synchronized (Module.class) {
				if (single == null) {
					single = new Module();
				}

			}
		}
		return single;
	}

	/**
	 * Every hardware call in powerOn, powerOff, init, free and the serial methods goes through
	 * this shared DeviceAPI instance.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	/**
	 * @Title: powerOn
	 * @Description: 上电
	 * @param module
	 *            模块编号
	 * @return
	 */
	@Deprecated
	public boolean powerOn(int module) {

		// Modules 2, 5 and 6 get the RFID configuration and module 4 the fingerprint one. Modules
		// 2 and 4 also set the power flag on their driver object. A builder exception is only
		// printed, so config may keep the value from an earlier call.
		switch (module) {
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
				RFIDWithISO14443A.getInstance_2().setPowerOn(true);
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				config = DeviceConfiguration.builderFingerprintConfiguration();
				Fingerprint.getInstance().setPowerOn(true);
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		int result = -1;
		// With no configuration ever built, for example a first call with module 3, no power call
		// is made and the method returns false. Any result other than -1 counts as success.
		if (config != null) {
			result = getDeviceAPI().ModulePowerOn(config.getDeviceName(),
					module);
		}
		if (result != -1) {
			return true;
		}
		return false;

	}

	/**
	 * @Title: powerOff
	 * @Description: 下电
	 * @param module
	 *            模块编号
	 * @return
	 */
	@Deprecated
	public boolean powerOff(int module) {
		// Needs config from an earlier powerOn or init; without it the method returns false and
		// leaves the driver power flags alone. The flags for modules 2 and 4 are cleared even when
		// ModulePowerOff returns -1.
		int result = -1;
		if (config != null) {
			result = getDeviceAPI().ModulePowerOff(config.getDeviceName(),
					module);
			if (module == 2) {
				try {
					RFIDWithISO14443A.getInstance_2().setPowerOn(false);
				} catch (ConfigurationException e) {
					e.printStackTrace();
				}
			} else if (module == 4) {
				try {
					Fingerprint.getInstance().setPowerOn(false);
				} catch (ConfigurationException e) {
					e.printStackTrace();
				}
			}
			if (result != -1) {
				return true;
			}
		}
		return false;
	}

	@Deprecated
	boolean uartSwitch(int module) {
		int result = -1;
		// config must already be set by an earlier init or powerOn, because it is dereferenced
		// here without a check.
		result = getDeviceAPI().UartSwitch(config.getDeviceName(), module);
		if (result != -1) {
			return true;
		}
		return false;
	}

	@Deprecated
	public synchronized boolean uartSwitch_module(int module) {
		 if(DEBUG) Log.i(TAG, "uartSwitch22");
		int result = -1;
		return false;
	}

	public synchronized boolean init(int module) {

		 if(DEBUG) Log.i(TAG, "init module="+module);
		int result = -1;

		// Unlike powerOn, module 5 is mapped to the serial-port configuration here. Modules 2 and
		// 6 share the RFID one and module 4 uses the fingerprint one.
		switch (module) {
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				config = DeviceConfiguration.builderFingerprintConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				config = DeviceConfiguration.builderSerialPortConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		if (config != null) {
			result = getDeviceAPI().ModuleInit(config.getDeviceName(),config.getUart(),config.getBaudrate(),module);
			if(DEBUG)Log.e(TAG, "DeviceName="+config.getDeviceName()+ "   Uart= "+config.getUart()+ "   getBaudrate= "+config.getBaudrate()+ "   module="+module);
			// Here success means a non-negative result, so 0 counts as success while -2 fails,
			// whereas the power and serial methods only reject -1.
			if (result > -1) {
				return true;
			}
		}
		return false;

	}
	
	/**
	 * Same module-to-configuration mapping as init(int). The caller's baudrate goes to ModuleInit
	 * in place of the configured one.
	 */
	public synchronized boolean init(int module, int baudrate) {

		int result = -1;

		switch (module) {
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				config = DeviceConfiguration.builderFingerprintConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				config = DeviceConfiguration.builderSerialPortConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		if (config != null) {
			result = getDeviceAPI().ModuleInit(config.getDeviceName(),config.getUart(),baudrate,module);
			Log.d(TAG, "DeviceName="+config.getDeviceName()+ "   Uart= "+config.getUart()+ "   getBaudrate= "+config.getBaudrate()+ "   module="+module);
			if (result > -1) {
				return true;
			}
		}
		return false;

	}
	
	public synchronized boolean init(int module, int OBDProType, int baudrate) {

		int result = -1;
		byte[] CarOBDHead = {(byte)0x55,(byte)0xAA};
		// Stored before anything else, so the type changes even when initialisation then fails.
		OBDType = OBDProType;

		switch (module) {
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				config = DeviceConfiguration.builderFingerprintConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				config = DeviceConfiguration.builderSerialPortConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		if (config != null) {
			result = getDeviceAPI().ModuleInit(config.getDeviceName(),config.getUart(),baudrate,module);
			if(DEBUG)Log.e(TAG, "****DeviceName="+config.getDeviceName()+ "   Uart= "+config.getUart()+ "   getBaudrate= "+config.getBaudrate()+ "   module="+module);
			if (result > -1) {
				// Only the serial module is probed. Other modules return true as soon as
				// ModuleInit gives a non-negative result.
				if(5 == module){// 串口才需要区分是哪种OBD
					int i = 0;
					// Polls up to 10 reads spaced 600 ms apart, about 6 seconds at most, and stops
					// at the first read it recognises. An empty or unrecognised read just waits
					// and tries again.
					for(i = 0; i < 10; i++){
						byte[] RecvData = DeviceAPI.getInstance().ModuleReceive();
						Log.i(TAG, "******getBytes length=" + (null != RecvData ? RecvData.length : 0));
						if(null != RecvData && RecvData.length > 0){
							String strRecvDat = new String(RecvData);
							// A frame-style reply is checked before the text search, so a reply
							// that starts 0x55 0xAA is classed as 2 even if it also contains
							// "$OBD".
							if(RecvData.length > 1 && 0x55 == RecvData[0] && (byte)0xAA == RecvData[1]){
								Log.d(TAG, "******CarCloud OBD");
								OBDDeviceId = 2;
								break;
							}
							else if(strRecvDat.contains("$EST") || strRecvDat.contains("$OBD")){
								Log.d(TAG, "******Thrd OBD strRecvDat="+strRecvDat);
								OBDDeviceId = 1;
								break;
							}
						}
						try {
							Thread.sleep(600);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// i reaches 10 only when no read was recognised. In that case the method
					// returns false even though ModuleInit succeeded and the port stays open.
					if(i < 10) return true;
					else return false;
				} else return true;
			}
		}
		return false;

	}

	/**
	 * Only module 5 builds a configuration here. Any other number reuses whatever config an
	 * earlier call left, and fails when there is none. databits, stopbits and check go unchanged
	 * to ModuleInitEx.
	 */
	public synchronized boolean init(int module, int baudrate, int databits, int stopbits, int check) {
		int result = -1;

		switch (module) {
		case 5:
			try {
				config = DeviceConfiguration.builderSerialPortConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		if (config != null) {
			result = getDeviceAPI().ModuleInitEx(config.getDeviceName(),config.getUart(),baudrate,module,databits,stopbits,check);
			if(DEBUG)Log.e(TAG, "DeviceName="+config.getDeviceName()+ "   Uart= "+config.getUart()+ "   getBaudrate= "+config.getBaudrate()+ "   module="+module+"   databits="+databits+"   stopbits="+stopbits+"   check="+check);
			if (result > -1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only module 2 builds a configuration. Success is any result other than -1, the same rule
	 * SerailClose and free use.
	 */
	@Deprecated
	synchronized boolean SerailOpen(int module, int baudrate, int check) {

		int result = -1;

		switch (module) {
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		if (config != null) {
			result = getDeviceAPI().SerailOpen(config.getDeviceName(),config.getUart(),baudrate,module,check);
			if (result != -1) {
				return true;
			}
		}
		return false;

	}

	@Deprecated
	synchronized boolean SerailClose() {

		int result = -1;
		// Closes by device name alone, so it acts on whichever configuration the last powerOn or
		// init stored.
		if (config != null) {
			result = getDeviceAPI().SerailClose(config.getDeviceName());
			if (result != -1) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Releases the module named by the current config. It returns false without a hardware call
	 * when no configuration was ever built.
	 */
	public synchronized boolean free() {
		int result = -1;
		if (config != null) {
			result = getDeviceAPI().ModuleFree(config.getDeviceName());
			if (result != -1) {
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean sendOBD(byte[] data) {
		// Nothing is sent until the three-argument init has recognised a device.
		if(0 == OBDDeviceId) return false;
		if (data != null && data.length != 0) {
			String obd_cmd_500_sn = "55AA0003040106";
			String obd_cmd_561 = "55AA000405060106";
			String obd_cmd_565 = "55AA000405060502";
			String obd_cmd_560 = "55AA000405060A0D";
			String obd_cmd_atwst = "55AA0003010200";
			// For frame-style devices, text commands are swapped for fixed byte frames built by
			// hexString2Bytes. Any other device gets the caller's bytes unchanged.
			if(2 == OBDDeviceId){
				// Expects data to end with a two-byte terminator, which is dropped before
				// matching. For example "AT500\r\n" becomes "AT500" and selects obd_cmd_500_sn.
				String sendcmd = new String(data, 0, data.length - 2);
				Log.i(TAG, "*********sendcmd=" + sendcmd);
				if(sendcmd.startsWith("AT")){
					byte[] sendBytes;
					if(sendcmd.equals("AT500")){
						Log.i(TAG, "*********AT500");
						sendBytes = hexString2Bytes(obd_cmd_500_sn);
					}
					else if(sendcmd.equals("AT560")){
						sendBytes = hexString2Bytes(obd_cmd_560);						
					}
					else if(sendcmd.equals("AT561")){
						sendBytes = hexString2Bytes(obd_cmd_561);						
					}
					else if(sendcmd.equals("AT565")){
						sendBytes = hexString2Bytes(obd_cmd_565);						
					}
					else if(sendcmd.equals("ATWST")){
						sendBytes = hexString2Bytes(obd_cmd_atwst);						
					}
					else{
						Log.e(TAG, "Unavailable cmd");
						return false;
					}
					synchronized(lock) {
						DeviceAPI.getInstance().ModuleSend(sendBytes, sendBytes.length);
					}
					// Reports true once the frame is handed to ModuleSend, whatever ModuleSend
					// returns.
					return true;
				}
				else{
					return false;
				}
			}
			else{
				synchronized(lock) {
					int iRes = DeviceAPI.getInstance().ModuleSend(data, data.length);
					// Here only a result of exactly 0 counts as success.
					if (iRes == 0) {
						if (DEBUG)
							Log.e(TAG, "send() success");
						return true;
					} else {
						if (DEBUG)
							Log.e(TAG, "send() err:" + iRes);
						return false;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads each pair of hex digits as one byte, so "0AFF" gives {0x0A, (byte)0xFF}. An odd
	 * trailing digit is ignored, since the length is halved with integer division.
	 */
	private byte[] hexString2Bytes(String src) {
		byte[] ret = new byte[src.length() / 2];
		for (int i = 0; i < ret.length; ++i) {
			String subStr = src.substring(i * 2, i * 2 + 2);
			ret[i] = (byte) Integer.parseInt(subStr, 16);
		}
		return ret;
	}
	
    /**
     * Turns each byte into a char and drops every CR or LF, along with the byte just before each
     * CR LF pair. For example the bytes 'A','B',13,10 give "A". The pair check needs i + 2 <
     * length, so the byte before a CR LF at the very end of the array is still dropped.
     */
    public static String bytetoString(byte bytearray[]) {
        String result = "";  
        char temp;  
          
        int length = bytearray.length;  
        for (int i = 0; i < length; i++) {  
        	if((i + 2 < length) && (13 == bytearray[i + 1]) && (10 == bytearray[i + 2])){
        		;//不输出回车换行前的字节
        	}
        	else if(13 == bytearray[i] || 10 == bytearray[i]){
        		;//不输出回车换行
        	}
        	else{
                temp= (char)bytearray[i];
                 
                result +=temp;  
        	}
        }  
        return result;  
    }
	
	/**
	 * Writes the first size bytes as upper-case hex, two digits each, so {0x0A, (byte)0xFF} with
	 * size 2 gives "0AFF". A size larger than the array is caught and the digits built so far are
	 * returned.
	 */
	public static String bytes2HexString(byte[] b, int size) { 
		StringBuilder ret = new StringBuilder(); 
		try {  
	        for (int i = 0; i < size; i++) {  
	            String hex = Integer.toHexString(b[i] & 0xFF);  
	            if (hex.length() == 1) {  
	                hex = '0' + hex;  
	            }  
	            ret.append(hex.toUpperCase());  
	        }  
	    }  
	    catch (Exception e) {  
	        e.printStackTrace();  
	    }  
		
		return ret.toString();
	}

	/**
	 * Returns null until a device is recognised, and always waits 500 ms before reading. For
	 * frame-style devices it parses one frame into a text line. Other devices get the raw bytes.
	 */
	public synchronized byte[] receiveOBD() {
		if(0 == OBDDeviceId) return null;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(2 == OBDDeviceId){
			byte[] getBytes = null;
			byte[] getBytes1 = null;
			String strUseData = null;
			String strData = null;
			byte PH0 = 0x55;
			byte PH1 = (byte)0xAA;
			
			byte HwSwVerHead[] = {(byte)0x55,(byte)0xAA,0x00,0x0B,(byte)0x44,0x03};
			String BatVol = null;
			String DrvSp = null;
			String Speed = null;
			String Gear = null;
			String ACC = null;
			String DoorState = null;
			String Brake = null;
			String LightSig = null;

			String ThrPos = null;
			String EngLoad = null;
			String CoolTemp = null;
			String CumOil = null;
			String AvgOil = null;
			String TripMil = null;
			String TotalDist = null;
			String TripOil = null;
			String TotalOil = null;
			String ErrCnt = null;
			String TripRipSp = null;
			String TripShrpDown = null;
			String TripTime = null;
			String TotalTime = null;
			
			String IdleTime = null;
			String TripMaxDrvSp = null;
			String TripMaxSpeed = null;
			
			String SnNum = null;
			String CarBus = null;
			
			// Holds the lock only for the read, so parsing doesn't block a concurrent sendOBD.
			synchronized(lock) {
				getBytes = DeviceAPI.getInstance().ModuleReceive();
			}
			if(null != getBytes && 0 != getBytes.length){
			int slen = getBytes.length;
			// 包头0x55 0xAA，包尾\r\n，命令字在第4字节，子命令在第5字节
			if(slen > 5 && (PH0 == getBytes[0]) && (PH1 == getBytes[1]) && (0x0D == getBytes[slen - 2]) && (0x0A == getBytes[slen - 1])){
				// Dispatches on the command byte at index 4 and then on the subcommand at index 5.
				// A command with no case leaves strData null, so null is returned, as it is for a
				// read that fails the frame check.
				switch (getBytes[4]) {
				case 0x44:{
					Log.i(TAG, "*******cmd 0x44");
					// Each byte becomes two hex characters, so hex offset n maps to byte n/2 in
					// the substring slices below.
					strData = bytes2HexString(getBytes, slen);
					if(0x01 == getBytes[5]){
						if(0x01 == getBytes[6]){
							// Any byte other than 1 to 9 leaves CarBus null, and string
							// concatenation then writes it as "null".
							CarBus = "CANBUS_11BIT_500K";
						}
						else if(0x02 == getBytes[6]){
							CarBus = "CANBUS_29BIT_500K";
						}
						else if(0x03 == getBytes[6]){
							CarBus = "CANBUS_11BIT_250K";
						}
						else if(0x04 == getBytes[6]){
							CarBus = "CANBUS_29BIT_250K";
						}
						else if(0x05 == getBytes[6]){
							CarBus = "CANBUS_J1850_PWM";
						}
						else if(0x06 == getBytes[6]){
							CarBus = "CANBUS_J1850_VPW";
						}
						else if(0x07 == getBytes[6]){
							CarBus = "CANBUS_ISO14230_KWP";
						}
						else if(0x08 == getBytes[6]){
							CarBus = "CANBUS_ISO14230_5BPS";
						}
						else if(0x09 == getBytes[6]){
							CarBus = "CANBUS_ISO9141";
						}
						// Hex characters 14 to 37 are bytes 7 to 18, kept as 24 hex digits. Bytes
						// 19 to 31 and 32 to 40 are turned back into characters.
						SnNum = strData.substring(14, 38);
						strData = CarBus + ","+ SnNum + "," + bytetoString(hexString2Bytes(strData.substring(38, 64))) + bytetoString(hexString2Bytes(strData.substring(64, 82))) + "\r\n";
						break;			
					}
					else if(0x02 == getBytes[5]){
						// Starts at byte 6 and stops before the last three bytes, which hold the
						// CR LF tail and the byte before it. The rest is rendered as characters.
						strUseData = strData.substring(12, strData.length() - 6);
						strData = bytetoString(hexString2Bytes(strUseData)) + "\r\n";
						break;
					}
					else if(0x03 == getBytes[5]){
						strUseData = strData.substring(12, strData.length() - 6);
						strData = bytetoString(hexString2Bytes(strUseData)) + "\r\n";
						break;
					}
					else if (0x05 == getBytes[5]){
						// Big-endian 16-bit value from bytes 6 and 7. For example 0x01, 0xF4 gives
						// "500,".
						strData = Integer.toString(((getBytes[6] & 0xFF) << 8 | (getBytes[7] & 0xFF)))+",";
						if(0x01 == getBytes[8]){
							CarBus = "CANBUS_11BIT_500K";
						}
						else if(0x02 == getBytes[8]){
							CarBus = "CANBUS_29BIT_500K";
						}
						else if(0x03 == getBytes[8]){
							CarBus = "CANBUS_11BIT_250K";
						}
						else if(0x04 == getBytes[8]){
							CarBus = "CANBUS_29BIT_250K";
						}
						else if(0x05 == getBytes[8]){
							CarBus = "CANBUS_J1850_PWM";
						}
						else if(0x06 == getBytes[8]){
							CarBus = "CANBUS_J1850_VPW";
						}
						else if(0x07 == getBytes[8]){
							CarBus = "CANBUS_ISO14230_KWP";
						}
						else if(0x08 == getBytes[8]){
							CarBus = "CANBUS_ISO14230_5BPS";
						}
						else if(0x09 == getBytes[8]){
							CarBus = "CANBUS_ISO9141";
						}
						strData = strData + CarBus + "\r\n";
						break;
					}
					break;
				}
				case 0x41:{//实时数据
					strData = bytes2HexString(getBytes, slen);
					// Subcommand 0x01, like 0x03, 0x04, 0x06, 0x0A and any unmatched subcommand,
					// returns the whole frame as the hex string.
					if (0x01 == getBytes[5]) {
						break;
					}
					else if(0x02 == getBytes[5]){

						if(1 == OBDType){
							// In this layout the 16-bit value is little-endian, high byte at index
							// 7. For example bytes 0x10, 0x27 give 0x2710 = 10000.
							DrvSp = Integer.toString(((getBytes[7] & 0xFF) << 8) | (getBytes[6] & 0xFF));
							Speed = Integer.toString(getBytes[8] & 0xFF);
							// This compares the signed byte, so values 0x07 to 0x7F are emitted as
							// the character, for example 0x41 gives "A". Values 0x00 to 0x06 and
							// those of 0x80 and above become decimal text.
							if(getBytes[9] > 0x06){
								Gear = new String((char)getBytes[9] + "");
							}
							else{
								Gear = Integer.toString(getBytes[9] & 0xFF);
							}
							ACC = Integer.toString(getBytes[10] & 0xFF);
							DoorState = Integer.toString(getBytes[11] & 0xFF);
							Brake = Integer.toString(getBytes[12] & 0xFF);
							LightSig = Integer.toString(getBytes[13] & 0xFF);		
							strData = "$OBD-RT,"+DrvSp+","+Speed+","+Gear +","+ACC +","+DoorState +","+Brake+","+LightSig+"\r\n";
							break;
						}
						else{
							// Big-endian 16-bit value divided by 1000. For example 0x30, 0x39 is
							// 12345, which gives "12.345".
							BatVol=new Float(((getBytes[6] & 0xFF) << 8 | (getBytes[7] & 0xFF))/1000.0).toString();
							DrvSp=Integer.toString((getBytes[8] & 0xFF)<<8 | (getBytes[9] & 0xFF));
							Speed=Integer.toString(getBytes[10] & 0xFF);
							ThrPos=new Float(Integer.toString(getBytes[11] & 0xFF)).toString();
							EngLoad=new Float(Integer.toString(getBytes[12] & 0xFF)).toString();
							// The byte is offset by 40, so 0x5A (90) gives "50" and 0x00 gives
							// "-40".
							CoolTemp=Integer.toString((getBytes[13] & 0xFF)-40);
							// Each four-byte field is assembled big-endian into an int before
							// dividing by 1000. A top byte of 0x80 or more makes the int negative.
							CumOil=new Float(((getBytes[14] & 0xFF)<<24|(getBytes[15] & 0xFF)<<16|(getBytes[16] & 0xFF)<<8|(getBytes[17] & 0xFF))/1000.0).toString();
							AvgOil=new Float(((getBytes[18] & 0xFF)<<24|(getBytes[19] & 0xFF)<<16|(getBytes[20] & 0xFF)<<8|(getBytes[21] & 0xFF))/1000.0).toString();
							TripMil=new Float(((getBytes[22] & 0xFF)<<24|(getBytes[23] & 0xFF)<<16|(getBytes[24] & 0xFF)<<8|(getBytes[25] & 0xFF))/1000.0).toString();
							TotalDist=new Float(((getBytes[26] & 0xFF)<<24|(getBytes[27] & 0xFF)<<16|(getBytes[28] & 0xFF)<<8|(getBytes[29] & 0xFF))/1000.0).toString();
							TripOil=new Float(((getBytes[30] & 0xFF)<<24|(getBytes[31] & 0xFF)<<16|(getBytes[32] & 0xFF)<<8|(getBytes[33] & 0xFF))/1000.0).toString();
							TotalOil=new Float(((getBytes[34] & 0xFF)<<24|(getBytes[35] & 0xFF)<<16|(getBytes[36] & 0xFF)<<8|(getBytes[37] & 0xFF))/1000.0).toString();
							ErrCnt=Integer.toString(getBytes[38] & 0xFF);
							TripRipSp=Integer.toString(getBytes[39] & 0xFF);
							TripShrpDown=Integer.toString(getBytes[40] & 0xFF);
							TripTime = Integer.toString(((getBytes[41] & 0xFF)<<24|(getBytes[42] & 0xFF)<<16|(getBytes[43] & 0xFF)<<8|(getBytes[44] & 0xFF)));
							TotalTime = Integer.toString(((getBytes[45] & 0xFF)<<24|(getBytes[46] & 0xFF)<<16|(getBytes[47] & 0xFF)<<8|(getBytes[48] & 0xFF)));
							
							strData = "$OBD-RT,"+BatVol+","+DrvSp +","+Speed +","+ThrPos +","+EngLoad+","+CoolTemp +","+CumOil+","+AvgOil+","+TripMil+","+TotalDist+","+TripOil+","+TotalOil+","+ErrCnt+","+TripRipSp+","+TripShrpDown+","+TripTime+","+TotalTime+"\r\n";
							break;
						}
					}
					else if (0x03 == getBytes[5] || 0x04 == getBytes[5]){
						// 不处理，返回十六进制字符串
					}
					else if (0x05 == getBytes[5]){
						// Same byte-6-to-third-last slice as the 0x44 text replies, but no CR LF
						// is appended.
						strUseData = strData.substring(12, strData.length() - 6);
						strData = bytetoString(hexString2Bytes(strUseData));
						break;
					}
					else if (0x06 == getBytes[5] || 0x0A == getBytes[5]){
						// 不处理，返回十六进制字符串
					}
					else if(0x0B == getBytes[5]){
						// Trip summary: four-byte big-endian fields from index 6, then a 16-bit
						// field at 22 and 23 and single bytes at 24 to 26, so the frame must reach
						// at least index 26.
						TripMil=new Float(((getBytes[6] & 0xFF)<<24|(getBytes[7] & 0xFF)<<16|(getBytes[8] & 0xFF)<<8|(getBytes[9] & 0xFF))/1000.0).toString();
						TripOil=new Float(((getBytes[10] & 0xFF)<<24|(getBytes[11] & 0xFF)<<16|(getBytes[12] & 0xFF)<<8|(getBytes[13] & 0xFF))/1000.0).toString();
						TripTime = Integer.toString(((getBytes[14] & 0xFF)<<24|(getBytes[15] & 0xFF)<<16|(getBytes[16] & 0xFF)<<8|(getBytes[17] & 0xFF)));
						IdleTime = Integer.toString(((getBytes[18] & 0xFF)<<24|(getBytes[19] & 0xFF)<<16|(getBytes[20] & 0xFF)<<8|(getBytes[21] & 0xFF)));
						TripMaxDrvSp=Integer.toString(((getBytes[22] & 0xFF)<<8|(getBytes[23] & 0xFF)));
						TripMaxSpeed=Integer.toString((getBytes[24] & 0xFF));
						TripRipSp=Integer.toString(getBytes[25] & 0xFF);
						TripShrpDown=Integer.toString(getBytes[26] & 0xFF);
						strData = "$OBD-TT,"+TripMil+","+TripOil +","+TripTime +","+IdleTime +","+TripMaxDrvSp+","+TripMaxSpeed+","+TripRipSp+","+TripShrpDown+"\r\n";
						break;
						
					}
						
					
					
					break;
				}
				default:{
					break;
				}
				}
			}
			Log.i(TAG, "*******strData="+strData);
			// Callers get the text as bytes in the platform default charset, ending in CR LF
			// except for the 0x41/0x05 case and the hex-string cases.
			if(null != strData){
				return strData.getBytes();
			}
			else{
				return null;
			}
			}else{
				return null;
			}
		}else{
			// For text-style devices the raw read is returned under the same lock that sendOBD
			// uses.
			synchronized(lock) {
				return DeviceAPI.getInstance().ModuleReceive();
			}
		}
	}

	/**
	 * Sends raw bytes without checking OBDDeviceId or taking the lock. Only a result of 0 counts
	 * as success, and null or empty data returns false without a call.
	 */
	public synchronized boolean send(byte[] data) {
		if (data != null && data.length != 0) {
			int iRes = DeviceAPI.getInstance().ModuleSend(data, data.length);
			if (iRes == 0) {
				return true;
			} else {
				Log.e(TAG, "send() iRes:" + iRes);
				return false;
			}
		}
		return false;
	}

	/**
	 * Raw read with no synchronisation or OBD parsing, returning whatever ModuleReceive gives.
	 */
	public byte[] receive() {
		return DeviceAPI.getInstance().ModuleReceive();
	}

}
