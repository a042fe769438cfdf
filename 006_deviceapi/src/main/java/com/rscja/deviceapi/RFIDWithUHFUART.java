/*
 * Wraps a UHF RFID reader reached over a serial port, turning each reader operation into one call
 * on the native DeviceAPI singleton and converting its status codes and char arrays into booleans,
 * ints and hex strings. A single shared instance holds the port configuration; init or init_R2000
 * opens the reader and sets the power flag that getVersion checks, and free closes it again. Tag
 * replies from inventory reads are parsed by offset into UHFTAGInfo objects. Filtered read, write,
 * erase, lock and kill calls share one rule: a filter bit count above zero needs enough hex filter
 * bytes, otherwise the filter data becomes "00". Every public method except uhfBlockPermalock,
 * setGen2 and getGen2 is synchronized on the instance, so reader commands from different threads
 * run one at a time.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * 串口通信接口
 */

public class RFIDWithUHFUART extends Device {


	private static final String TAG = StringUtility.TAG + "UHF";
	/**
	 * Copied from StringUtility.DEBUG once, when the instance is built; it gates the extra
	 * parameter logging in uhfGBTagLock, uhfBlockPermalock, setGen2 and getGen2.
	 */
	private boolean DEBUG = StringUtility.DEBUG;
	/**
	 * Port settings shared by setUart, init, init_R2000 and free: the UART path is opened and the
	 * device name is handed to UHFInit and UHFFree.
	 */
	protected DeviceConfiguration config;

	/**
	 * builderUHFConfiguration may throw ConfigurationException, which then reaches the caller of
	 * getInstance.
	 */
	protected RFIDWithUHFUART() throws ConfigurationException {
		config = DeviceConfiguration.builderUHFConfiguration();
	}

	/**
	 * Hook through which most methods reach the native layer; lockMem, uhfGBTagLock, the filtered
	 * killTag and the firmware update methods call DeviceAPI.getInstance() directly, so overriding
	 * this does not affect them.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	/**
	 * The one shared instance, created lazily by getInstance.
	 */
	private static RFIDWithUHFUART single = null;

	public static synchronized RFIDWithUHFUART getInstance()
			throws ConfigurationException {
		// If the constructor throws, single stays null and the next getInstance call tries again.
		if (single == null) {
			synchronized (RFIDWithUHFUART.class) {
				if (single == null) {
					single = new RFIDWithUHFUART();
				}
			}
		}
		return single;
	}

	/**
	 * Call this before init, since init reads the UART path from config. It also overwrites the
	 * device name with "unknown", and that name is what init passes to UHFInit and compares
	 * against the four models that get a retry.
	 */
	public synchronized void setUart(String uart) {
		config.setUart(uart);
		config.setDeviceName("unknown");
	}

	/**
	 * 初始化
	 * 
	 * @return
	 */
	public synchronized boolean init() {
		// UHFInit must succeed (a result of 0 or more) before the port is opened; any negative
		// result ends the method with false and the power flag unchanged.
		int result = getDeviceAPI().UHFInit(config.getDeviceName());
		if (result > -1) {
			// open port
			result = getDeviceAPI().UHFOpenAndConnect_Ex(config.getUart());
			// The first attempt uses UHFOpenAndConnect_Ex; only a success at this point or in the
			// retry below sets the power flag that getVersion checks.
			Log.i(TAG, "init() Uart = " + config.getUart());
			if (result > -1) {// open success
				this.setPowerOn(true);
				return true;
			} else {
				Log.e(TAG, "init() err UHFOpenAndConnect result:" + result);
				String strName = config.getDeviceName();
				// Only for the four listed device names does a failed open lead to a close
				// followed by a second attempt with the plain UHFOpenAndConnect; for any other
				// name the method returns false.
				if (strName.equals(DeviceConfiguration.C4000_6577)
						|| strName.equals(DeviceConfiguration.C4000_6582)
						|| strName.equals(DeviceConfiguration.C4050_6582)
						|| strName.equals(DeviceConfiguration.C4050_8909)) {
					// open fail
					getDeviceAPI().UHFCloseAndDisconnect();
					result = getDeviceAPI().UHFOpenAndConnect(config.getUart());
					if (result > -1) {// open success
						this.setPowerOn(true);
						return true;
					}
				}

			}

		} else {
			Log.e(TAG, "init() err UHFInit result:" + result);
		}

		return false;
	}

	/**
	 * Same sequence as init, except that the first open also uses UHFOpenAndConnect rather than
	 * the _Ex call, so both attempts go through the same native open.
	 */
	public synchronized boolean init_R2000() {
		int result = getDeviceAPI().UHFInit(config.getDeviceName());
		if (result > -1) {
			// open port
			result = getDeviceAPI().UHFOpenAndConnect(config.getUart());
			Log.i(TAG, "init() Uart = " + config.getUart());
			if (result > -1) {// open success
				this.setPowerOn(true);
				return true;
			} else {
				Log.e(TAG, "init() err UHFOpenAndConnect result:" + result);
				String strName = config.getDeviceName();
				if (strName.equals(DeviceConfiguration.C4000_6577)
						|| strName.equals(DeviceConfiguration.C4000_6582)
						|| strName.equals(DeviceConfiguration.C4050_6582)
						|| strName.equals(DeviceConfiguration.C4050_8909)) {
					// open fail
					getDeviceAPI().UHFCloseAndDisconnect();
					result = getDeviceAPI().UHFOpenAndConnect(config.getUart());
					if (result > -1) {// open success
						this.setPowerOn(true);
						return true;
					}
				}
			
			}

		} else {
			Log.e(TAG, "init() err UHFInit result:" + result);
		}

		return false;
	}
	
	/**
	 * 释放资源
	 * 
	 * @return
	 */
	public synchronized boolean free() {
		// The port is closed before UHFFree, and the power flag is cleared only when UHFFree
		// returns exactly 0; any other value leaves it set and returns false.
		getDeviceAPI().UHFCloseAndDisconnect();
		int result = getDeviceAPI().UHFFree(config.getDeviceName());
		if (result == 0) {
			this.setPowerOn(false);
			return true;
		}
		Log.e(TAG, "free() err UHFFree result:" + result);
		return false;
	}

	/**
	 * 获取固件版本
	 * 
	 * @return
	 */
	public synchronized String getVersion() {
		// Unlike the other getters, this one returns null without a native call when the reader
		// has not been powered on through init.
		if (!this.isPowerOn())
			return null;
		char[] result = getDeviceAPI().UHFGetHwType();
		if (result != null && result[0] == 0x00) {
			// The reply holds a status at index 0, a length at index 1 and the text after it; for
			// example result[1] == 5 copies indices 2 to 6 into a five-character string.
			char[] arrs = Arrays.copyOfRange(result, 2, result[1] + 2);
			return new String(arrs);
		} else {
			Log.e(TAG, "getHardwareType() err:" + (result == null ? "null" : result[0]));
		}
		return null;
	}

	/**
	 * 获取功率
	 * 
	 * @return
	 */
	public synchronized int getPower() {
		// On success the power value is the char at index 1, returned as an int; -1 stands for a
		// null reply or a nonzero status.
		char[] result = getDeviceAPI().UHFGetPower();
		if (result != null && result[0] == 0x00) {
			return result[1];
		} else {
			Log.e(TAG, "getPower() err :" + (result == null ? "null" : (int) result[0]));
		}
		return -1;
	}

	/**
	 * 设置功率
	 * 
	 * @param power
	 * @return
	 */
	public synchronized boolean setPower(int power) {
		// The int is cast to char, so only its low 16 bits reach the native call; success is a
		// return value of exactly 0.
		int result = getDeviceAPI().UHFSetPower((char) power);
		if (result == 0) {
			return true;
		}
		Log.e(TAG, "setPower() err :" + result);
		return false;
	}

	/**
	 * 获取频率范围
	 * 
	 * @return
	 */
	public synchronized int getFrequencyMode() {
		// Same reply layout as getPower: status at index 0 and the mode at index 1, with -1 for
		// failure.
		char[] result = getDeviceAPI().UHFGetFrequency_Ex();
		if (result != null && result[0] == 0x00) {
			return result[1];
		} else {
			Log.e(TAG, "getFrequencyMode() err :" + (result == null ? "null" : (int) result[0]));
		}
		return -1;
	}

	/**
	 * 设置频率范围
	 * 
	 * @param freMode
	 * @return
	 */
	public synchronized boolean setFrequencyMode(byte freMode) {
		// The byte is widened to char, so a negative byte is sign-extended; for example (byte) -1
		// becomes 0xFFFF.
		int result = getDeviceAPI().UHFSetFrequency_EX((char) freMode);
		if (result == 0) {
			return true;
		}
		Log.e(TAG, "setFrequencyMode() err :" + result);
		return false;
	}

	/**
	 * 启动盘存
	 * 
	 * @return
	 */
	public synchronized boolean startInventoryTag() {
		// Starts continuous inventory with flagAnti 0, initQ 0 and tidLen 6; after this,
		// readTagFromBuffer is polled for tags until stopInventory is called.
		return startInventoryTag(0, 0, 6);
	}

	/**
	 * 启动盘存
	 * 
	 * @param flagAnti
	 *            ;
	 * @param initQ
	 *            ;初始Q值
	 * @param tidLen
	 *            ;读取tid长度
	 * @return
	 */
	public synchronized boolean startInventoryTag(int flagAnti, int initQ,
			int tidLen) {
		// Each of the three ints is cast to char before the native call; only a return value of 0
		// counts as started.
		int result = getDeviceAPI().UHFInventory_EX_cnt((char) flagAnti,
				(char) initQ,(char) tidLen);
		if (result == 0) {
			return true;
		}
		Log.e(TAG, "startInventory() err :" + result);
		return false;
	}

	/**
	 * Receive buffer reused by every readTagFromBuffer call; the method's synchronization keeps
	 * two threads from filling it at once.
	 */
	private char[] uhfdata = new char[512];
	
	/**
	 * 从缓冲区读取出标标签
	 * 
	 * @return
	 */
	public synchronized UHFTAGInfo readTagFromBuffer() {
		// The buffer is zeroed first, so bytes left over from a longer earlier reply cannot show
		// up as part of a shorter new one.
		for (int k = 0; k < uhfdata.length; k++)
			uhfdata[k] = '\0';
		int r = getDeviceAPI().UHFGetReceived_EX2(uhfdata);
		if (r != -1 && uhfdata[0] == 0x00) {
			UHFTAGInfo info = new UHFTAGInfo();
			// Reply layout: status at index 0, UII length at index 2, then the UII starting at 3
			// (two PC bytes followed by the EPC), then one TID length byte, the TID bytes, two
			// RSSI bytes and two antenna bytes. For example uhfdata[2] = 14 gives uiiEnd 17, a PC
			// at 3–4 and a 12-byte EPC at 5–16.
			int uiiIndex = 3;// ;UII
			int uiiEnd = 3 + uhfdata[2];
			int tidIndex = uiiEnd + 1;
			int tidEnd = tidIndex + uhfdata[uiiEnd];
			int rssiEnd = 0;
			int antEnd = 0;
			int rssiIndex = 0;
			int antIndex = 0;
			// Four or fewer TID bytes are treated as no TID. With uhfdata[17] = 12, for example,
			// tidIndex is 18 and tidEnd is 30, so RSSI sits at 30–31 and the antenna at 32–33.
			if (tidEnd - tidIndex > 4) {// tid 长度
				int tidLen = 12;
				char[] tid = Arrays.copyOfRange(uhfdata, tidIndex, tidEnd);
				if (tid.length > 12) {
					// The TID block is split: its first 12 bytes form the TID and anything after
					// them becomes the user data.
					char[] user = Arrays.copyOfRange(tid, 12, tid.length);
					info.setUser(StringUtility.chars2HexString(user,
							user.length));
				}
				info.setTid(StringUtility.chars2HexString(tid, tidLen));

				// RSSI and antenna follow directly after the TID block, two bytes each.
				rssiIndex = tidEnd;
				rssiEnd = rssiIndex + 2;
				antIndex = rssiEnd;
				antEnd = antIndex + 2;
			} else {
				info.setTid("");
				// With no usable TID the RSSI starts right after the TID length byte; for uiiEnd
				// 17 and a zero length byte, RSSI is read from 18–19 and the antenna from 20–21.
				rssiIndex = uiiEnd + 1;
				rssiEnd = rssiIndex + 2;
				antIndex = rssiEnd;
				antEnd = antIndex + 2;
			}

			char[] ant_data = Arrays.copyOfRange(uhfdata, antIndex, antEnd);
			char[] rssi = Arrays.copyOfRange(uhfdata, rssiIndex, rssiEnd);
			char[] pc = Arrays.copyOfRange(uhfdata, uiiIndex, uiiIndex + 2);
			char[] epc = Arrays.copyOfRange(uhfdata, uiiIndex + 2, uiiEnd);
			// The antenna number is little-endian: ant_data[1] is the high byte, so bytes {0x01,
			// 0x00} give "1".
			String strAnt = "" + ((ant_data[1] & 0xff) << 8 | ant_data[0] & 0xff);
			String strRssi = StringUtility.chars2HexString(rssi, rssi.length);

			String hexPC = StringUtility.chars2HexString(pc, pc.length);
			String hexEPC = StringUtility.chars2HexString(epc, epc.length);

			// The RSSI is a 16-bit hex value turned into tenths of dB below 65535. For example
			// 0xFCE0 = 64736 gives (65535 - 64736) / 10 = 79.9, stored as "-79.90".
			float dBm = (65535 - Integer.parseInt(strRssi, 16)) / 10f;
			String strdBm = "N/A";
			// Results of 0 or less, or 200 and above, are stored as "N/A"; 0xFFFF, for example,
			// gives 0 and so "N/A".
			if (dBm < 200 && dBm > 0) {
				DecimalFormat fnum = new DecimalFormat("##0.00");
				strdBm = "-" + fnum.format(dBm);
			}

			info.setAnt(strAnt);
			info.setRssi(strdBm);
			info.setPc(hexPC);
			info.setEPC(hexEPC);
			return info;
		}
		return null;
	}

	/**
	 * 停止盘存
	 * 
	 * @return
	 */
	public synchronized boolean stopInventory() {
		int result = getDeviceAPI().UHFStopGet();
		if (result == 0) {
			return true;
		}
		Log.e(TAG, "stopInventory() err :" + result);
		return false;
	}

	/**
	 * 
	 * @param lockBank
	 *            :需要被锁定的bank区域枚举集合
	 * @param lockMode
	 *            :锁定动作模式
	 * @return
	 */
	public synchronized String generateLockCode(
			ArrayList<LockBankEnum> lockBank, LockModeEnum lockMode) {
		// Null or empty bank lists and a null mode return null instead of a code.
		if (lockBank == null || lockBank.size() == 0 || lockMode == null)
			return null;

		// The code holds 20 bits. Each bank owns two bits in the lower ten and two in the upper
		// ten: KILL uses 9/8 and 19/18, ACCESS 7/6 and 17/16, EPC 5/4 and 15/14, TID 3/2 and
		// 13/12, USER 1/0 and 11/10.
		int iCode = 0x00000000;
		// Bits are only ever OR-ed in, so listing a bank twice changes nothing, and the same mode
		// applies to every listed bank.
		for (LockBankEnum bank : lockBank) {
			switch (bank) {
			case KILL:
				switch (lockMode) {
				case LOCK:
					iCode = iCode | (1 << 9);
					break;
				case OPEN:
					// do nothing
					break;
				case PLOCK:
					iCode = iCode | (1 << 9);
					iCode = iCode | (1 << 8);
					iCode = iCode | (1 << 18);
					break;
				case POPEN:
					iCode = iCode | (1 << 8);
					iCode = iCode | (1 << 18);
					break;
				}
				// For each listed bank the higher of its two upper bits is set whatever the mode;
				// OPEN sets only that bit. For example [KILL] with OPEN yields 0x80000, "080000".
				iCode = iCode | (1 << 19);
				break;
			case ACCESS:
				switch (lockMode) {
				case LOCK:
					iCode = iCode | (1 << 7);
					break;
				case OPEN:
					// do nothing
					break;
				case PLOCK:
					iCode = iCode | (1 << 7);
					iCode = iCode | (1 << 6);
					iCode = iCode | (1 << 16);
					break;
				case POPEN:
					iCode = iCode | (1 << 6);
					iCode = iCode | (1 << 16);
					break;
				}
				iCode = iCode | (1 << 17);
				break;
			case EPC:
				switch (lockMode) {
				case LOCK:
					iCode = iCode | (1 << 5);
					break;
				case OPEN:
					// do nothing
					break;
				case PLOCK:
					iCode = iCode | (1 << 5);
					iCode = iCode | (1 << 4);
					iCode = iCode | (1 << 14);
					break;
				case POPEN:
					iCode = iCode | (1 << 4);
					iCode = iCode | (1 << 14);
					break;
				}
				iCode = iCode | (1 << 15);
				break;
			case TID:
				switch (lockMode) {
				case LOCK:
					iCode = iCode | (1 << 3);
					break;
				case OPEN:
					// do nothing
					break;
				case PLOCK:
					iCode = iCode | (1 << 3);
					iCode = iCode | (1 << 2);
					iCode = iCode | (1 << 12);
					break;
				case POPEN:
					iCode = iCode | (1 << 2);
					iCode = iCode | (1 << 12);
					break;
				}
				iCode = iCode | (1 << 13);
				break;
			case USER:
				switch (lockMode) {
				case LOCK:
					iCode = iCode | (1 << 1);
					break;
				case OPEN:
					// do nothing
					break;
				case PLOCK:
					iCode = iCode | (1 << 1);
					iCode = iCode | (1 << 0);
					iCode = iCode | (1 << 10);
					break;
				case POPEN:
					iCode = iCode | (1 << 0);
					iCode = iCode | (1 << 10);
					break;
				}
				iCode = iCode | (1 << 11);
				break;
			}
		}
		// The hex text is left-padded with zeros to six characters. For example [EPC] with LOCK
		// sets bits 5 and 15, giving 0x8020 and "008020"; [KILL] with PLOCK sets bits 8, 9, 18 and
		// 19, giving 0xC0300 and "0C0300".
		String zero = "000000";
		String hexCode = Integer.toHexString(iCode).toUpperCase();
		if (hexCode.length() == 6) {
			return hexCode;
		} else {
			return zero.substring(hexCode.length()) + hexCode;
		}
	}

	public synchronized boolean lockMem(String accessPwd, BankEnum bank,
			int ptr, int cnt, String filterData, String lockCode) {

		// An empty password or an empty lock code fails before any native call.
		if (StringUtility.isEmpty(accessPwd))
			return false;
		if(StringUtility.isEmpty(lockCode))
			return false;

		if (cnt > 0) {
			if (StringUtility.isEmpty(filterData))
				return false;
			// cnt counts filter bits and the filter data must supply at least that many whole
			// bytes. For example cnt = 20 needs 3 bytes, so at least 6 hex digits once spaces are
			// removed.
			int tempLen = cnt / 8 + (cnt % 8 == 0 ? 0 : 1);
			int tempdataLen = filterData.replace(" ", "").length() / 2;
			if (tempdataLen < tempLen)
				return false; // filterData 长度应大于cnt指定长度
		} else {
			// With no filter, a single zero byte is sent as the filter data.
			filterData = "00";
		}

		char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
		char[] filter = StringUtility.hexString2Chars(filterData);
		char[] bLockData = StringUtility.hexString2Chars(lockCode);

		// Succeeds only when the native result is exactly 0; this overload logs nothing on
		// failure.
		int result = DeviceAPI.getInstance().UHFLockMemEx(bAccessPwd,
				(char) bank.getValue(), ptr, cnt, filter, bLockData);
		if (result == 0)
			return true;
		return false;
	}

	/**
	 * 锁标签区域
	 * 
	 * @param accessPwd
	 * @param lockCode
	 *            ：6个字符，A-F,0-9
	 * @return
	 */
	public synchronized boolean lockMem(String accessPwd, String lockCode) {
		char[] bEpc = StringUtility.hexString2Chars(accessPwd);
		char[] bAccessPwd = new char[1];
		char[] bLockData = StringUtility.hexString2Chars(lockCode);

		// Delegates with an EPC bank, a zero filter pointer and a zero bit count, so the empty
		// filter string becomes "00" inside the full overload.
		boolean result = this.lockMem(accessPwd, BankEnum.EPC, 0, 0, "",
				lockCode);
		if (result) {
			return true;
		}
		Log.e(TAG, "lockMem() err :" + result);
		return false;
	}

	/**
	 * GB 锁标签
	 * @param accessPwd 访问密码
	 * @param memory 锁定的区域 （parameter 参数说明 ）
	 * @param config 修改锁定/解锁状态（parameter 参数说明）
	 * @param action 修改读写权限（parameter 参数说明）
	 * @return
	 */
	public synchronized boolean uhfGBTagLock(String accessPwd, int memory,
			int config, int action) {

		// Fills in a no-filter default (EPC bank, pointer 0, count 0, data "00") and passes
		// memory, config and action through unchanged.
		BankEnum _filterBank = BankEnum.EPC;
		int _filterPtr = 0;
		int _filterCnt = 0;
		String _filterData = "00";

		String _accessPwd = accessPwd;
		int _memory = memory;
		int _config = config;
		int _action = action;

		boolean result = uhfGBTagLock(_accessPwd, _filterBank, _filterPtr,
				_filterCnt, _filterData, _memory, _config, _action);
		return result;
	}

	/**
	 * GB 锁标签
	 * @param accessPwd 访问密码
	 * @param filterBank  数据区域
	 * @param filterPtr 数据开始读取的地址
	 * @param filterCnt 数据长度
	 * @param filterData 数据
	 * @param memory 锁定的区域 （parameter 参数说明 ）
	 * @param config 修改锁定/解锁状态（parameter 参数说明）
	 * @param action 修改读写权限（parameter 参数说明）
	 * @return
	 */
	public synchronized boolean uhfGBTagLock(String accessPwd,
			BankEnum filterBank, int filterPtr, int filterCnt,
			String filterData, int memory, int config, int action) {

		// The access password must be exactly eight characters; any other length is logged and
		// rejected before the filter is checked.
		if (accessPwd.length() != 8) {
			Log.e(TAG, "uhfGBTagLock==> accessPwd.length()!=8");
			return false;
		}

		if (filterCnt > 0) {
			if (StringUtility.isEmpty(filterData))
				return false;
			int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			int tempdataLen = filterData.replace(" ", "").length() / 2;
			if (tempdataLen < tempLen)
				return false; // filterData 长度应大于cnt指定长度
		} else {
			filterData = "00";
		}

		// The filter length check matches lockMem: filterCnt is in bits and rounds up to whole
		// bytes, and a zero count sends "00".
		char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
		// pszuAccessPwd一定要输入8 位16进制数
		char bank = (char) filterBank.getValue();
		int ptr = filterPtr;
		int len = filterCnt;
		char[] data = StringUtility.hexString2Chars(filterData); // 过滤数据
		int iMemory = memory; // 选择要锁定的区域
		int iConfig = config; // 选择锁定的方式
		int iAction = action; // 选择读写方式

		if (DEBUG) {
			StringBuilder sb = new StringBuilder();
			sb.append("uhfGBTagLock==>");
			sb.append("accessPwd:" + String.valueOf(accessPwd));
			sb.append(",filterBank:" + String.valueOf(bank));
			sb.append(",filterPtr:" + String.valueOf(ptr));
			sb.append(",filterCnt:" + String.valueOf(len));
			sb.append(",filterdata:" + String.valueOf(filterData));
			sb.append(",iMemory:" + String.valueOf(iMemory));
			sb.append(",iConfig:" + String.valueOf(iConfig));
			sb.append(",iAction:" + String.valueOf(iAction));
			Log.d(TAG, sb.toString());
		}
		// memory, config and action go to the native call as plain ints with no range check here;
		// only a result of 0 counts as success.
		int result = DeviceAPI.getInstance().UHFGBTagLock(pszuAccessPwd, bank,
				ptr, len, data, iMemory, iConfig, iAction);
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 单次盘存
	 * 
	 * @return 返回TAG数据
	 */
	public synchronized UHFTAGInfo inventorySingleTag() {
		// Single-shot inventory with the same reply layout as readTagFromBuffer, except that the
		// reply array comes back from the native call, so its length bounds which RSSI and antenna
		// bytes exist.
		char[] uhfdata = getDeviceAPI().UHFInventorySingleEPCTIDUSER();
		if (uhfdata != null && uhfdata[0] == 0x00) {
			Log.i(TAG, "data ="
					+ StringUtility.chars2HexString(uhfdata, uhfdata.length));
			UHFTAGInfo info = new UHFTAGInfo();

			int uiiIndex = 3;// ;UII
			int uiiEnd = 3 + uhfdata[2];
			int tidIndex = uiiEnd + 1;
			int tidEnd = tidIndex + uhfdata[uiiEnd];
			int rssiEnd = 0;
			int antEnd = 0;
			int rssiIndex = 0;
			int antIndex = 0;
			if (tidEnd - tidIndex > 4) {// tid 长度
				int tidLen = 12;
				char[] tid = Arrays.copyOfRange(uhfdata, tidIndex, tidEnd);
				if (tid.length > 12) {
					char[] user = Arrays.copyOfRange(tid, 12, tid.length);
					info.setUser(StringUtility.chars2HexString(user,
							user.length));
				}
				info.setTid(StringUtility.chars2HexString(tid, tidLen));
				// If fewer than two bytes follow the TID, rssiEnd stays 0 and no RSSI is read; if
				// there is RSSI but no room for two antenna bytes, antEnd stays 0.
				if (uhfdata.length < tidEnd + 2) {
					rssiEnd = 0;
				} else {
					rssiIndex = tidEnd;
					rssiEnd = rssiIndex + 2;
					if (uhfdata.length < rssiEnd + 2)
						antEnd = 0;
					else {
						antIndex = rssiEnd;
						antEnd = antIndex + 2;
					}
				}
			} else {
				info.setTid("");
				// In the no-TID branch the RSSI and antenna bytes start after the TID length byte
				// and are read only when the reply is long enough to hold them.
				if (uhfdata.length < rssiIndex + 2) {
					rssiEnd = 0;
				} else {
					rssiIndex = uiiEnd + 1;
					rssiEnd = rssiIndex + 2;
					if (uhfdata.length < rssiEnd + 2)
						antEnd = 0;
					else {
						antIndex = rssiEnd;
						antEnd = antIndex + 2;
					}

				}

			}

			// When antEnd is 0 both indices are 0 and this copies an empty array, and the antenna
			// is then left unset on the returned object.
			char[] ant_data = Arrays.copyOfRange(uhfdata, antIndex, antEnd);
			String strRssi = "";
			if (rssiEnd > 0) {
				char[] rssi = Arrays.copyOfRange(uhfdata, rssiIndex, rssiEnd);
				strRssi = StringUtility.chars2HexString(rssi, rssi.length);
			}

			// PC and EPC are taken exactly as in readTagFromBuffer: two PC bytes from index 3,
			// then the EPC up to uiiEnd.
			char[] pc = Arrays.copyOfRange(uhfdata, uiiIndex, uiiIndex + 2);
			char[] epc = Arrays.copyOfRange(uhfdata, uiiIndex + 2, uiiEnd);
			if (antEnd > 0) {
				String strAnt = ""
						+ ((ant_data[1] & 0xff) << 8 | ant_data[0] & 0xff);
				info.setAnt(strAnt);
			}
			String hexPC = StringUtility.chars2HexString(pc, pc.length);
			String hexEPC = StringUtility.chars2HexString(epc, epc.length);

			// no RSSI bytes: leave dBm at 0 so the result is "N/A"
			float dBm = 0f;
			if (strRssi.length() > 0)
				dBm = (65535 - Integer.parseInt(strRssi, 16)) / 10f;
			String strdBm = "N/A";
			if (dBm < 200 && dBm > 0) {
				DecimalFormat fnum = new DecimalFormat("##0.00");
				strdBm = "-" + fnum.format(dBm);
			}
			info.setRssi(strdBm);
			info.setPc(hexPC);
			info.setEPC(hexEPC);
			return info;
		}
		return null;
	}

	/**
	 * 读取TAG里的数据
	 * 
	 * @param accessPwd
	 * @param bank
	 *            1为EPC区域，2为USER区域
	 * @param ptr
	 *            ：起始地址
	 * @param cnt
	 *            ：数据个数 0：表示全读
	 * @return 返回读取到的数据
	 */
	public synchronized String readData(String accessPwd, BankEnum bank,
			int ptr, int cnt) {
		// The access password must be non-empty hex; the read then runs without a filter (EPC
		// bank, pointer 0, count 0, data "00").
		if (StringUtility.isEmpty(accessPwd)
				|| !StringUtility.isHexNumberRex(accessPwd)) {
			return null;
		}
		BankEnum filterBank = BankEnum.EPC;
		int filterPtr = 0;
		int filterCnt = 0;
		String filterData = "00";
		String strData = readData(accessPwd, filterBank, filterPtr, filterCnt,
				filterData, bank, ptr, cnt);
		
		return strData;
	}

	/**
	 * 读取TAG里的数据
	 * 
	 * @param accessPwd
	 * @param filterBank
	 *            数据区域
	 * @param filterPtr
	 *            数据开始读取的地址
	 * @param filterCnt
	 *            数据长度
	 * @param filterData
	 *            数据
	 * @param bank
	 *            ：读取区域
	 * @param ptr
	 *            :起始地址
	 * @param cnt
	 *            ：数据个数 0：表示全读
	 * @return 返回读取到的数据
	 */
	public synchronized String readData(String accessPwd, BankEnum filterBank,
			int filterPtr, int filterCnt, String filterData, BankEnum bank,
			int ptr, int cnt) {
		if (StringUtility.isEmpty(accessPwd)
				|| !StringUtility.isHexNumberRex(accessPwd)) {
			return null;
		}
		// filterData must be non-empty hex even when filterCnt is 0, although in that case it is
		// replaced by "00" below.
		if (StringUtility.isEmpty(filterData)
				|| !StringUtility.isHexNumberRex(filterData)) {
			return null;
		}
		if (filterCnt > 0) {
			if (StringUtility.isEmpty(filterData))
				return null;
			int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			int tempdataLen = filterData.replace(" ", "").length() / 2;
			if (tempdataLen < tempLen)
				return null; // filterData 长度应大于cnt指定长度
		} else {
			// filterCnt is also reset here, so a negative count is sent as 0.
			filterData = "00";
			filterCnt = 0;
		}

		char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
		char filter_bank = (char) filterBank.getValue();
		int filter_ptr = filterPtr;
		int filter_cnt = filterCnt;
		char[] filter_data = StringUtility.hexString2Chars(filterData);
		char uBank = (char) bank.getValue();
		int uPtr = ptr;
		int uCnt = cnt;

		char[] result = getDeviceAPI().UHFReadData_Ex2(pszuAccessPwd,
				filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr,
				uCnt);

		// Reply layout: status at index 0, data length at index 1, data after it; for example
		// result[1] = 4 returns the eight hex digits of indices 2 to 5.
		if (result[0] == 0x00) {
			char[] data = Arrays.copyOfRange(result, 2, result[1] + 2);
			return StringUtility.chars2HexString(data, data.length);
		} else {
			Log.e(TAG, "readData() err :" + (int) result[0]);
		}

		return null;
	}

	/**
	 * 写数据到TAG里
	 * 
	 * @param accessPwd
	 * @param bank
	 *            1为EPC区域，2为USER区域
	 * @param ptr
	 *            ：起始地址
	 * @param cnt
	 *            ：数据个数
	 * @param data
	 *            需要写入的数据
	 * @return
	 */
	public synchronized boolean writeData(String accessPwd, BankEnum bank,
			int ptr, int cnt, String data) {
		// Only emptiness is checked here; the hex checks run in the full overload.
		if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data)) {
			return false;
		}
		BankEnum filter_bank = BankEnum.EPC;
		// The filter count is 0, so the full overload replaces the data with "00", while pointer
		// 0x20 is passed through as it stands.
		int filter_ptr = 0x20;
		int filter_cnt = 0;
		String filter_data = "00";

		boolean result = writeData(accessPwd, filter_bank, filter_ptr,
				filter_cnt, filter_data, bank, ptr, cnt, data);
		return result;
	}

	/**
	 * 写数据到TAG里
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param filterBank
	 *            过滤数据区域
	 * @param filterPtr
	 *            过滤字段起始地址
	 * @param filterCnt
	 *            过滤字段长度
	 * @param filterData
	 *            过滤数据
	 * @param bank
	 *            写入区域
	 * @param ptr
	 *            起始地址
	 * @param cnt
	 *            数据个数
	 * @param writeData
	 *            写入数据
	 * @return
	 */
	public synchronized boolean writeData(String accessPwd, BankEnum filterBank,
			int filterPtr, int filterCnt, String filterData, BankEnum bank,
			int ptr, int cnt, String writeData) {
		if (StringUtility.isEmpty(accessPwd)
				|| !StringUtility.isHexNumberRex(accessPwd)) {
			return false;
		}
		if (StringUtility.isEmpty(writeData)
				|| !StringUtility.isHexNumberRex(writeData)) {
			return false;
		}
		// Same filter rule as readData: filterCnt counts bits, the data must cover ceil(filterCnt
		// / 8) bytes, and a count of 0 or less sends count 0 with data "00".
		if (filterCnt > 0) {
			if (StringUtility.isEmpty(filterData))
				return false;
			int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			int tempdataLen = filterData.replace(" ", "").length() / 2;
			if (tempdataLen < tempLen)
				return false; // filterData 长度应大于filterCnt指定长度
		} else {
			filterData = "00";
			filterCnt = 0;
		}
		char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);

		char filter_bank = (char) filterBank.getValue();
		int filter_ptr = filterPtr;
		int filter_cnt = filterCnt;
		char[] filter_data = StringUtility.hexString2Chars(filterData);

		char uBank = (char) bank.getValue();
		int uPtr = ptr;
		// cnt is narrowed to char for this native call, while blockWriteData passes it as an int.
		char uCnt = (char) cnt;
		char[] ufData_write = StringUtility.hexString2Chars(writeData);
		int result = getDeviceAPI().UHFWriteData_Ex2(pszuAccessPwd,
				filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr,
				uCnt, ufData_write);
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param accessPwd
	 * @param filterBank
	 * @param filterPtr
	 * @param filterCnt
	 * @param filterData
	 * @param bank
	 * @param ptr
	 * @param cnt
	 * @param writeData
	 * @return
	 */
	public synchronized boolean blockWriteData(String accessPwd, BankEnum filterBank,
			int filterPtr, int filterCnt, String filterData, BankEnum bank,
			int ptr, int cnt, String writeData) {
		if (StringUtility.isEmpty(accessPwd)
				|| !StringUtility.isHexNumberRex(accessPwd)) {
			return false;
		}
		if (StringUtility.isEmpty(writeData)
				|| !StringUtility.isHexNumberRex(writeData)) {
			return false;
		}
		if (filterCnt > 0) {
			if (StringUtility.isEmpty(filterData))
				return false;
			int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			int tempdataLen = filterData.replace(" ", "").length() / 2;
			if (tempdataLen < tempLen)
				return false; // filterData 长度应大于filterCnt指定长度
		} else {
			filterData = "00";
			filterCnt = 0;
		}
		// Same validation and conversion as writeData; only the native call differs
		// (UHFBlockWriteData) and cnt stays an int.
		char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);

		char filter_bank = (char) filterBank.getValue();
		int filter_ptr = filterPtr;
		int filter_cnt = filterCnt;
		char[] filter_data = StringUtility.hexString2Chars(filterData);

		char uBank = (char) bank.getValue();
		int uPtr = ptr;
		int uCnt = cnt;
		char[] ufData_write = StringUtility.hexString2Chars(writeData);
		int result = getDeviceAPI().UHFBlockWriteData(pszuAccessPwd,
				filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr,
				uCnt, ufData_write);
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param filterBank
	 *            过滤数据区域
	 * @param filterPtr
	 *            过滤字段起始地址
	 * @param filterCnt
	 *            过滤字段长度
	 * @param filterData
	 *            过滤数据
	 * @param bank
	 *            擦除区域
	 * @param ptr
	 *            起始地址
	 * @param cnt
	 *            数据个数
	 * @return
	 */
	public synchronized boolean eraseData(String accessPwd, BankEnum filterBank,
			int filterPtr, int filterCnt, String filterData, BankEnum bank,
			int ptr, int cnt) {
		if (StringUtility.isEmpty(accessPwd)
				|| !StringUtility.isHexNumberRex(accessPwd)) {
			return false;
		}
		if (StringUtility.isEmpty(filterData)
				|| !StringUtility.isHexNumberRex(filterData)) {
			return false;
		}
		if (filterCnt > 0) {
			if (StringUtility.isEmpty(filterData))
				return false;
			int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			int tempdataLen = filterData.replace(" ", "").length() / 2;
			if (tempdataLen < tempLen)
				return false; // filterData 长度应大于filterCnt指定长度
		} else {
			filterData = "00";
			filterCnt = 0;
		}

		char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);

		char filter_bank = (char) filterBank.getValue();
		int filter_ptr = filterPtr;
		// filterCnt is narrowed to char here, while readData and writeData pass it as an int.
		char filter_cnt = (char) filterCnt;
		char[] filter_data = StringUtility.hexString2Chars(filterData);

		char uBank = (char) bank.getValue();
		int uPtr = ptr;
		int uCnt = cnt;

		int result = getDeviceAPI().UHFEraseDataEx(pszuAccessPwd, filter_bank,
				filter_ptr, filter_cnt, filter_data, uBank, uPtr, uCnt);
		if (result == 0)
			return true;
		Log.e(TAG, "eraseData() err :" + result);
		return false;
	}

	/**
	 * 设置盘存标签时的过滤器的参数
	 * 
	 * @param bank
	 *            1:EPC区，2:标签数据区
	 * @param ptr
	 *            过滤字段起始地址
	 * @param cnt
	 *            过滤字段长度
	 * @param data
	 *            过滤数据
	 * @return
	 */
	public synchronized boolean setFilter(BankEnum bank, int ptr, int cnt,
			String data) {
		// save is always false, so the native flag is always 0.
		boolean save = false;
		if (cnt < 0 || ptr < 0)
			return false;
		if (cnt > 0) {
			if (StringUtility.isEmpty(data))
				return false;
			// cnt counts filter bits and rounds up to bytes; for example cnt = 96 needs 12 bytes,
			// 24 hex digits with spaces ignored. A count of 0 sends "00".
			int len = cnt / 8 + (cnt % 8 == 0 ? 0 : 1);
			int dataLen = data.replace(" ", "").length() / 2;
			if (dataLen < len)
				return false; // data 长度应大于len指定长度
		} else {
			data = "00";
		}
		int flag = save ? 1 : 0;
		char[] bData = StringUtility.hexString2Chars(data);
		int result = getDeviceAPI().UHFSetFilter_Ex((char) flag,
				(char) bank.getValue(), ptr, cnt, bData);
		if (result == 0)
			return true;
		Log.e(TAG, "setFilter() err :" + result);
		return false;
	}

	/**
	 * 销毁标签
	 * 
	 * @param killPwd
	 * @return
	 */
	public synchronized boolean killTag(String killPwd) {
		if(StringUtility.isEmpty(killPwd)){
			return false;
		}
		// Only emptiness is checked; the password goes to the hex converter as given, and the
		// native reply's status byte at index 0 decides success.
		char[] bKillPwd = StringUtility.hexString2Chars(killPwd);
		
		char[] result = getDeviceAPI().UHFKillTagSingle(bKillPwd);
		if (result[0] == 0x00) {
			return true;
		}
		Log.e(TAG, "killTag() err :" + (int) result[0]);
		return false;
	}

	/**
	 * 销毁标签
	 * 
	 * @param accessPwd
	 * @param filterBank
	 * @param filterPtr
	 * @param filterCnt
	 * @param filterData
	 * @return
	 */
	public synchronized boolean killTag(String accessPwd, BankEnum filterBank,
			int filterPtr, int filterCnt, String filterData) {
		if(StringUtility.isEmpty(accessPwd)){
			return false;
		}
		// Uses the same bit-count rule for filterData as the other filtered commands; with no
		// filter, "00" is sent.
		if (filterCnt > 0) {
			if (StringUtility.isEmpty(filterData))
				return false;
			int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			int tempdataLen = filterData.replace(" ", "").length() / 2;
			if (tempdataLen < tempLen)
				return false; // filterData 长度应大于filterCnt指定长度
		} else {
			filterData = "00";
		}
		char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
		char[] filter = StringUtility.hexString2Chars(filterData);
		// The filter bit count is narrowed to char for this native call.
		int result = DeviceAPI.getInstance().UHFKillTagEx(bAccessPwd,
				(char) filterBank.getValue(), filterPtr, (char) filterCnt,
				filter);
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 设置协议类型
	 * 
	 * @param protocol
	 * @return
	 */
	public synchronized boolean setProtocol(int protocol) {
		int result = getDeviceAPI().UHFSetProtocolType(protocol);
		if (result == 0) {
			return true;
		}
		Log.e(TAG, "setProtocol() err :" + result);
		return false;
	}

	public synchronized int getProtocol() {
		char[] reuslt = getDeviceAPI().UHFGetProtocolType();
		// On a zero status the protocol value is read from index 2; any other status gives -1.
		if (reuslt[0] == 0) {
			return reuslt[2];
		}
		return -1;
	}

	/**
	 * 设置跳频
	 * @param fre
	 * @return
	 */
	public synchronized boolean setFreHop(float fre) {
		// The float is scaled by 1000 and truncated toward zero; for example 915.25 becomes
		// 915250.
		int ifre = (int) (fre * 1000);
		int result = getDeviceAPI().R2000_FreHopSet(ifre);
		if (result == 0) {
			return true;
		}
		Log.e(TAG, "setFreHop() err :" + result);
		return false;
	}

	/**
	 * 设置 RF Link Profile
	 * 0:	“00” BLF=640 kHz Tari=25 us MillerM=4 启动 PR-ASK 模式 
			“01” BLF=320 kHz Tari=25 us MillerM=2 启动 DSB-ASK 模式 
			“02” BLF=320 kHz Tari=25 us MillerM=2 启动 PR-ASK 模式  
			“03” BLF=256 kHz Tari=31.25 us MillerM=8 启动 PR-ASK 模式 
			“04” BLF=256 kHz Tari=31.25 us MillerM=8 启动 SSB-ASK 模式 
			“05” BLF=40 kHz Tari=25 us MillerM=4 启动 PR-ASK 模式  
			“06” BLF=40 kHz Tari=25 us MillerM=4 启动 SSB-ASK 模式 
	 * 
	 * @param mode
	 * @return
	 */

	public synchronized boolean setRFLink(int mode) {

		// mode is cast to char; only a native result of 0 counts as success.
		int result = getDeviceAPI().UHFSetRFLink((char) mode);
		if (result == 0) 
			return true;
		
		Log.e(TAG, "setRFLink() err :" + result);
		return false;
	}
	
	/**
	 * 获取 RF Link Profile
	 */
	public synchronized int getRFLink(){
		byte[] result=getDeviceAPI().UHFGetRFLink();
		if(result!=null && result[0] == 0x00){
			
			// A success reply with only the status byte also returns -1. result[1] is a signed
			// byte, so values above 127 come back negative.
			if(result.length>1)
				return result[1];
		}else{
			Log.e(TAG, "getRFLink() err :" + (result == null ? "null" : result[0]));
		}
		return  -1;
	}
	
	/**
	 *  设置 Fast ID
	 *  0：表示不输出 TagID，输出 tag 的 PC 和 EPC 
	    1：表示输出 Gen2 的 TagID
	 * @param enalbe
	 * @return
	 */
	public synchronized boolean setFastID(boolean enalbe){
		// true is sent as 1 and false as 0.
		int result=getDeviceAPI().UHFSetFastID((char) (enalbe?1:0));
		if(result==0)
		return true;
		Log.e(TAG, "setFastID() err :" + result);
		return false;
	}

	/**
	 *  设置 Tag Focus
	 *  1：表示 S1 inventoried 标志编码 125 kHz DSBASK, FM0 or Miller (非通用型)
	
    	0：表示 forward link 编码数据不改变和 capability
		
	 * @param enalbe
	 * @return
	 */
	public synchronized boolean setTagFocus(boolean enalbe){
		int result=getDeviceAPI().UHFSetTagFocus((char) (enalbe?1:0));
		if(result==0)
		return true;
		Log.e(TAG, "setTagFocus() err :" + result);
		return false;
		
	}
	public synchronized boolean setEPCMode(){
		int save=0;//记录用户参数
		// The three EPC modes differ only in the first argument (0, 1 or 2) and, for mode 2, the
		// user pointer and length; every call passes save = 0.
		int result=getDeviceAPI().UHFSetEPCUserMode((char) 0,0,0,save);
		if(result==0)
		return true;
		Log.e(TAG, "setEPCUSERMode() err :" + result);
		return false;
	}
	
	public synchronized boolean setEPCAndTIDMode(){
		int save=0;//记录用户参数
		int result=getDeviceAPI().UHFSetEPCUserMode((char) 1,0,0,save);
		if(result==0)
		return true;
		Log.e(TAG, "setEPCAndTIDMode() err :" + result);
		return false;

	}
	
	
	public synchronized boolean setEPCAndTIDUserMode(int user_prt,int user_len){
		int save=0;//记录用户参数
		// user_prt and user_len are passed as ints with no range check here; readTagFromBuffer and
		// inventorySingleTag accept replies with or without TID and user bytes.
		int result=getDeviceAPI().UHFSetEPCUserMode((char) 2,user_prt,user_len,save);
		if(result==0)
		return true;
		Log.e(TAG, "setEPCAndTIDUserMode() err :" + result);
		return false;

	}
	
	/**
	 * 读取温度值
	 * @return
	 */
	public synchronized int getTemperature(){
		char[] result=getDeviceAPI().GetTemperature();
		if(result!=null && result[0]==0x00){
			// Bytes 1 and 2 form a big-endian 16-bit value that is divided by 100 with integer
			// division; for example 0x0A and 0x8C give 2700, returned as 27.
			String hex=StringUtility.chars2HexString(new char[]{result[1],result[2]},2);
			return Integer.valueOf(hex,16)/100;
		}
		return -1;
		
	}

	/**
	 * Lock/unlock EPC Gen2 permalock in tag 
	 * 
	 *  @param accessPwd  访问密码
	 * @param FilterBank  数据区域
	 * @param FilterStartaddr 数据开始读取的地址
	 * @param FilterLen 数据长度
	 * @param FilterData 数据
	 * @param ReadLock : 0 读取当前Permalock 状态；1 进行Lock/unlock Permalock
	 * @param uBank : 需要写Permalock的区域, 支持EPC 区、 User 区
	 * @param uPtr : Word Address. 范围为0x20 到 用户区的EPC值的最大地址 
	 * @param uRange : 需要写Permalock Bit 的集合 
	 * @param uMaskbuf : 需要写Permalock Bit 的屏蔽值 
	 * 例如：uPtr=0x20 uRange=0x01指向Tag EPC 超始地址；uPtr=0x20 uRange=0x02指向tag EPC 字0 的128bit 区间
	 *  
	 * @return
	 */
	public boolean uhfBlockPermalock(String accessPwd, BankEnum FilterBank,int FilterStartaddr, int FilterLen,String FilterData,
							 int ReadLock,BankEnum uBank,int uPtr, int uRange,byte[] uMaskbuf ) {
		// Neither hex string is checked for emptiness or length before conversion, and the method
		// is not synchronized, unlike most others here.
		char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
		char[] data = StringUtility.hexString2Chars(FilterData);
		
		if(DEBUG){
		Log.i(TAG,"accessPwd="+accessPwd+" FilterBank="+FilterBank.getValue()+" FilterStartaddr="+FilterStartaddr
				+" FilterLen="+FilterLen+" FilterData="+FilterData+" ReadLock="+ReadLock+" uBank="+uBank+" uPtr="+uPtr
				+" uMaskbuf="+StringUtility.bytes2HexString(uMaskbuf));}
		
		// ReadLock, uBank and uRange are narrowed to char; success is a zero status at index 0 of
		// the native reply.
		char[] result=getDeviceAPI().UHFBlockPermalock_Ex(bAccessPwd, (char) FilterBank.getValue(), FilterStartaddr, FilterLen, data,(char) ReadLock, (char)uBank.getValue(), uPtr, (char)uRange, uMaskbuf);
		
		if(result[0]==0x00){
			// On a successful status read, the first two reply data bytes are written back into
			// uMaskbuf. It must hold at least two bytes, and its previous contents are
			// overwritten.
			if(ReadLock==0){
				char[] resultData=Arrays.copyOfRange(result, 2, 2+result[1]);
				uMaskbuf[0]=(byte) resultData[0];
				uMaskbuf[1]=(byte) resultData[1];
			}
			
			
			return true;
		}else
			return false;
		
	}
	
	
	/**
	 * @param target : inventoried flag 要谁对应： 0： A 1 ：B
	 * @param action : Matching rule 指定与选中标签对应的动作
	 * @param t : 读行为在手持端的搜索情况上报，一般设为0,(bit)0为 EPC 区读取失败的情况不需要上报，(bit)1为 EPC 区读取失败的情况需要上报
	 * @param q : Q 值 0~15
	 * @param startQ : Q algorithm starting Q 的初值 0~15
	 * @param minQ : Q algorithm minimum Q value 的初值0~15
	 * @param maxQ : Q algorithm maximum Q value 的初值0~15
	 * @param dr : 选择 TRcal ,0:DivideRatio:8;1：DivideRatio:64/3
	 * @param coding : 选择 M ,0: FM0;1:Miller2;2:Miller4;3:Miller8
	 * @param p : 选择 TRext,0; no pilot tone;1: use pilot tone
	 * @param Sel : 选择 Sel 值，对 Query 命令有效;0: All tags ;1:~SL;2:SL;3:All tags
	 * @param Session : 选择 Inventoried Session 值用于 session 命令中
	 * @param g : gen2 轮询设置  0:不循环  1：循环
	 * @param linkFrequency : 根据 Dr、Tari 及 M 计算出来的 LF 值，这部分已经做好计算工作非开发人员请勿使用该字段
	 * @return true:设置成功，false:设置失败
	 */
	public boolean setGen2(int target, int action, int t, int q, int startQ, int minQ, int maxQ, int dr, int coding, int p,
			int Sel, int Session, int g, int linkFrequency) {
		if (DEBUG) {
			StringBuilder sb = new StringBuilder();
			sb.append("target=" + String.valueOf(target));
			sb.append(",action=" + String.valueOf(action));
			sb.append(",t=" + String.valueOf(t));
			sb.append(",q=" + String.valueOf(q));
			sb.append(",startQ=" + String.valueOf(startQ));
			sb.append(",minQ=" + String.valueOf(minQ));
			sb.append(",maxQ=" + String.valueOf(maxQ));
			sb.append(",dr=" + String.valueOf(dr));
			sb.append(",coding=" + String.valueOf(coding));
			sb.append(", p=" + String.valueOf(p));
			sb.append(",Sel=" + String.valueOf(Sel));
			sb.append(",Session=" + String.valueOf(Session));
			sb.append(",g=" + String.valueOf(g));
			sb.append(",linkFrequency=" + String.valueOf(linkFrequency));
			Log.i(TAG, sb.toString());
		}
		// Every argument is narrowed to char, so only the low 16 bits are sent; -1, for example,
		// arrives as 0xFFFF. Not synchronized, unlike most of the class.
		int result = getDeviceAPI().SetGen2((char) target, (char) action, (char) t, (char) q, (char) startQ, (char) minQ,
				(char) maxQ, (char) dr, (char) coding, (char) p, (char) Sel, (char) Session, (char) g,
				(char) linkFrequency);
		if (result == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return 成功时返回去掉前两位后的数据：<br>
	 * target,action,t,q,startQ,minQ,maxQ,dr,coding,p,Sel,Session,g,linkFrequency<br>
	 * 失败时返回原始数据，data[0]为错误码
	 */
	public char[] getGen2() {
		if (DEBUG) {
			Log.i(TAG, "GetGen2()=========");
		}
		char[] data = getDeviceAPI().GetGen2();
		// The debug logging reads indices up to 15, so in DEBUG mode a success reply must hold at
		// least 16 elements.
		if (data[0] == 0) {
			if (DEBUG) {
				StringBuilder sb = new StringBuilder();
				sb.append("result data[0]=" + String.valueOf((int) data[0]));
				sb.append("leng data[1]=" + String.valueOf((int) data[1]));
				sb.append("target data[2]=" + String.valueOf((int) data[2]));
				sb.append(",action data[3]=" + String.valueOf((int) data[3]));
				sb.append(",t data[4]=" + String.valueOf((int) data[4]));
				sb.append(",q data[5]=" + String.valueOf((int) data[5]));
				sb.append(",startQ data[6]=" + String.valueOf((int) data[6]));
				sb.append(",minQ data[7]=" + String.valueOf((int) data[7]));
				sb.append(",maxQ data[8]=" + String.valueOf((int) data[8]));
				sb.append(",dr data[9]=" + String.valueOf((int) data[9]));
				sb.append(",coding data[10]=" + String.valueOf((int) data[10]));
				sb.append(", p data[11]=" + String.valueOf((int) data[11]));
				sb.append(",Sel data[12]=" + String.valueOf((int) data[12]));
				sb.append(",Session data[13]=" + String.valueOf((int) data[13]));
				sb.append(",g data[14]=" + String.valueOf((int) data[14]));
				sb.append(",linkFrequency data[15]=" + String.valueOf((int) data[15]));
				Log.i(TAG, sb.toString());
			}
			// Strips the status and length header: with data[1] = 14, elements 2 to 15 are
			// returned in the order given by the debug log above.
			return Arrays.copyOfRange(data, 2, 2 + data[1]);
		} else {
			if (DEBUG) {
				Log.i(TAG, "error=" + data[0]);
			}
			// On failure the whole native array is returned unchanged, with the error code still
			// at index 0.
			return data;
		}
	}
	
	
	/**
	 * 设置节能参数
	 * @param WorkTime
	 * @param WaitTime
	 * @return
	 */
	public synchronized boolean setPwm(int WorkTime,int WaitTime) {

		int result = getDeviceAPI().UHFSetPwm(WorkTime, WaitTime);
		if (result == 0)
			return true;

		Log.e(TAG, "setPwm() err :" + result);
		return false;
	}

	/**
	 * 获取节能参数
	 * @return
	 */
	public synchronized int[] getPwm() {

		// On a zero status, elements 1 and 2 of the native array are returned as a new two-element
		// array; otherwise null is returned.
		int[] result = getDeviceAPI().UHFGetPwm();
		if (result != null && result[0] == 0x00) {
			int[] res=Arrays.copyOfRange(result, 1, 3);
			return res;
		} else {
			Log.e(TAG, "getPwm() err :" + (result == null ? "null" : result[0]));
		}
		return null;
	}
	
	public synchronized boolean setQTPara(boolean enable) {

		int result = getDeviceAPI().SetQTPara((char) (enable ? 1 : 0));
		if (result == 0)
			return true;

		Log.e(TAG, "setQTPara() err :" + result);
		return false;
	}
	
	
	/***
	 * 获取Query across sessions and targets 指令开关状态
	 * @return
	 * ires[0]:1为成功,0为失败
	 * ires[1]:值
	 */
	public synchronized int[] getQTPara() {

		char[] result = getDeviceAPI().GetQTPara();
		// Always returns two elements: {1, value} on success and {0, 0} on a null reply or nonzero
		// status.
		int [] ires=new int[2];
		if (result != null && result[0] == 0x00) {
			ires[0]=1;
			ires[1]=result[1];
			return ires;
		} else {
			Log.e(TAG, "getQTPara() err :" + (result == null ? "null" : (int) result[0]));
		}
		return ires;
	}
	
	
	/**
	 * 模式跳转(跳到BOOT下载模式)
	 * 
	 * @return
	 */
	public synchronized boolean uhfJump2Boot() {
		// These four firmware calls each wrap one native call and report true only for a return
		// value of 0.
		if (DeviceAPI.getInstance().UHFJump2Boot()== 0)
			return true;
		return false;
	}

	/**
	 *开始升级
	 * 
	 * @return
	 */
	public synchronized boolean uhfStartUpdate() {
		if (DeviceAPI.getInstance().UHFStartUpdate()== 0)
			return true;
		return false;
	}

	/**
	 * 升级中
	 * 
	 * @return
	 */
	public synchronized boolean uhfUpdating(byte[] buff) {
		// 固定传输64个字节
		byte[] data = new byte[64];
		// Exactly 64 bytes are always sent: a shorter buffer is zero-padded (40 bytes leave 40–63
		// at 0) and a longer one is cut to its first 64, so callers must split larger images
		// themselves.
		if(buff.length < 64){
			for(int k = 0;k<buff.length;k++)
				data[k] = buff[k];
		}else{
			for(int k = 0;k<64;k++)
				data[k] = buff[k];
		}
		if (DeviceAPI.getInstance().UHFUpdating(data)== 0)
			return true;
		return false;
	}

	/**
	 * 升级结束
	 * 
	 * @return
	 */
	public synchronized boolean uhfStopUpdate() {
		if (DeviceAPI.getInstance().UHFStopUpdate()== 0)
			return true;
		return false;
	}
	
	/**
	 * getValue is the bank number that the tag commands in this class send to the native layer
	 * after a cast to char.
	 */
	public enum BankEnum {
		RESERVED((byte) (0x00)), EPC((byte) (0x01)), TID((byte) (0x02)), USER(
				(byte) (0x03));
		private final byte value;

		private BankEnum(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}

	}

	/**
	 * generateLockCode switches on the constant itself, so these byte values have no effect on the
	 * lock code it builds.
	 */
	public enum LockBankEnum {
		KILL((byte) (0x10)), ACCESS((byte) (0x20)), EPC((byte) (0x30)), TID(
				(byte) (0x40)), USER((byte) (0x50));
		private final byte value;

		private LockBankEnum(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}

	}

	/**
	 * 锁EPC区指令动作位的对应状态码
	 */
	public enum LockModeEnum {
		/**
		 * As with LockBankEnum, generateLockCode uses only the constant, not its byte value.
		 */
		LOCK((byte) (0x10)),
		OPEN((byte) (0x20)),
		PLOCK((byte) (0x30)),
		POPEN((byte) (0x40));

		private final byte value;

		private LockModeEnum(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

}
