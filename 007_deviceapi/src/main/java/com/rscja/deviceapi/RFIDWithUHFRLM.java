package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * RLM-module reader. Tag operations that take no uii first run a single inventory and target the
 * EPC found.
 */
public class RFIDWithUHFRLM extends RFIDWithUHFUART {
	private static final String TAG = StringUtility.TAG + "UHFRLM";
	private static RFIDWithUHFRLM single = null;

	/**
	 * Private constructor, will not be called externally
	 * 不对外调用
	 */
	private RFIDWithUHFRLM() throws ConfigurationException {
		super();
	}

	/**
	 * 单例
	 * @return RFIDWithUHFRLM 实例，创建失败时为null
	 */
	public static synchronized RFIDWithUHFRLM getInstance() {
		// A construction failure is swallowed, so callers must handle null. The next call tries
		// again.
		if (single == null) {
			synchronized (RFIDWithUHFRLM.class) {
				if (single == null) {
					try {
						single = new RFIDWithUHFRLM();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return single;
	}

	/**
	 * 读取标签数据
	 * @param accessPwd 访问标签密码(4bytes)
	 * @param bank 0 密码区 ； 1 EPC区 ； 2 TID区 ； 3 用户区
	 * @param ptr 起始地址
	 * @param cnt 读取数量，单位word
	 * @return 标签数据(hex)
	 */
	@Override
	public synchronized String readData(String accessPwd, int bank, int ptr, int cnt) {
		if(StringUtility.isEmpty(accessPwd)){
			return null;
		}
		// An extra inventory round runs first. If no tag answers, the call returns null without
		// reading.
		String uii = inventorySingleTagUii();
		if(uii == null || uii.isEmpty()){
			return null;
		}
		String readData = readData(accessPwd, bank, ptr, cnt, uii);
		return readData;
	}



	/**
	 * 读取标签数据
	 * @param accessPwd 访问标签密码(4bytes)
	 * @param bank 0 密码区 ； 1 EPC区 ； 2 TID区 ； 3 用户区
	 * @param ptr 起始地址
	 * @param cnt 读取数量，单位word
	 * @param uii 标签EPC
	 * @return 标签数据(hex)
	 */
	public synchronized String readData(String accessPwd, int bank, int ptr, int cnt, String uii) {
		if(StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(uii)){
			return null;
		}
		char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
		char[] bEPC = StringUtility.hexString2Chars(uii);
		
		char[] result = getDeviceAPI().UHFReadData(bAccessPwd, (char) bank, (char) ptr, cnt, bEPC);
		// result[0] is the status, result[1] the data length in chars, and the data starts at
		// index 2. For {0,4,a,b,c,d}, the four chars a..d are returned.
		if (result[0] != 0) {
			Log.e(TAG, "readData() err :" + (int) result[0]);
			return null;
		}
		char[] data = Arrays.copyOfRange(result, 2, result[1] + 2);
		return StringUtility.chars2HexString(data, data.length);
	}

	/**
	 * 写数据
	 * @param accessPwd 4字节的访问密码(hex)
	 * @param bank 0 密码区 ； 1 EPC区 ； 2 TID区 ； 3 用户区
	 * @param ptr 起始地址
	 * @param cnt 写入数量，单位word
	 * @param data 16进制字符串
	 * @return boolean true：表示写入成功 false：表示写入失败
	 */
	@Override
	public synchronized boolean writeData(String accessPwd, int bank, int ptr, int cnt, String data) {
		if(StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data)){
			return false;
		}
		String uii = inventorySingleTagUii();
		if(uii == null || uii.isEmpty()){
			return false;
		}
		return writeData(accessPwd, bank, ptr, cnt, data, uii);
	}


	/**
	 * 写数据
	 * @param accessPwd 4字节的访问密码(hex)
	 * @param bank 0 密码区 ； 1 EPC区 ； 2 TID区 ； 3 用户区
	 * @param ptr 起始地址
	 * @param cnt 写入数量，单位word
	 * @param data 16进制字符串
	 * @param uii 标签EPC
	 * @return boolean true：表示写入成功 false：表示写入失败
	 */
	public synchronized boolean writeData(String accessPwd, int bank, int ptr, int cnt, String data, String uii) {
		if(StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data) || StringUtility.isEmpty(uii)){
			return false;
		}
		char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
		char[] bEPC = StringUtility.hexString2Chars(uii);
		char[] bWriteData = StringUtility.hexString2Chars(data);
		// bank and cnt are narrowed to char while ptr goes as an int.
		int result = getDeviceAPI().UHFWriteData(bAccessPwd, (char) bank, ptr, (char) cnt, bEPC, bWriteData);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "writeData() err :" + result);
			return false;
		}
	}

	/**
	 * 销毁标签，单标签使用
	 * @param killPwd 销毁密码(4bytes)
	 * @return boolean true：表示销毁成功 false：表示销毁失败
	 */
	@Override
	public synchronized boolean killTag(String killPwd) {
		if(StringUtility.isEmpty(killPwd)){
			return false;
		}
		char[] bKillPwd = StringUtility.hexString2Chars(killPwd);
		// The single-tag kill returns an array with the status at index 0; the addressed variant
		// returns a plain int.
		char[] result = getDeviceAPI().UHFKillTagSingle(bKillPwd);
		if (result[0] != 0) {
			Log.e(TAG, "killTag() err :" + (int) result[0]);
			return false;
		}
		return true;
	}

	/**
	 * 销毁指定EPC的标签
	 * @param killPwd 销毁密码(4bytes)
	 * @param uii 标签EPC
	 * @return boolean true：表示销毁成功 false：表示销毁失败
	 */
	public synchronized boolean killTag(String killPwd, String uii) {
		if(StringUtility.isEmpty(killPwd) || StringUtility.isEmpty(uii)){
			return false;
		}
		char[] bKillPwd = StringUtility.hexString2Chars(killPwd);
		char[] bEpc = StringUtility.hexString2Chars(uii);
		int result = getDeviceAPI().UHFKillTag(bKillPwd, bEpc);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "killTag() err :" + result);
			return false;
		}
	}



	/**
	 * 锁掉标签，单标签使用
	 * @param accessPwd 访问密码(4bytes)
	 * @param lockCode 掩码(6byte)
	 * @return boolean true：表示操作成功 false：表示锁定失败
	 */
	@Override
	public synchronized boolean lockMem(String accessPwd, String lockCode) {
		if(StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(lockCode)){
			return false;
		}
		char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
		char[] bLockData = StringUtility.hexString2Chars(lockCode);
		char[] result = getDeviceAPI().UHFLockMemSingle(bAccessPwd, bLockData);
		if (result[0] != 0) {
			return false;
		}
		return true;
	}


	/**
	 * 锁定指定EPC的标签
	 * @param uii 标签EPC
	 * @param accessPwd 访问密码(4bytes)
	 * @param lockCode 掩码(6byte)
	 * @return boolean true：表示操作成功 false：表示锁定失败
	 */
	public synchronized boolean lockMem(String accessPwd, String lockCode, String uii) {
		if(StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(uii)){
			return false;
		}
		char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
		char[] bEpc = StringUtility.hexString2Chars(uii);
		char[] bLockData = StringUtility.hexString2Chars(lockCode);
		int result = getDeviceAPI().UHFLockMem(bAccessPwd, bLockData, bEpc);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "lockMem() err :" + result);
			return false;
		}
	}


	/**
	 * 启动盘存
	 * @param flagAnti 标志位
	 * @param initQ    初始q值
	 * @param cnt      循环次数
	 * @return true：启动成功 false：启动失败
	 */
	@Override
	public synchronized boolean startInventoryTag(int flagAnti, int initQ, int cnt) {
		// All three arguments are narrowed to char, so values above 0xFFFF wrap.
		int result = getDeviceAPI().UHFInventory_EX_cnt((char) flagAnti, (char) initQ, (char) cnt);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "startInventory() err :" + result);
			return false;
		}
	}
	/**
	 * A buffer shared across calls and guarded by the synchronized reader method.
	 */
	char[] uhfdata = new char[512];
	/**
	 * 从缓存区中读取标签数据
	 * @return UHFTAGInfo数据
	 */
	@Override
	public synchronized UHFTAGInfo readTagFromBuffer() {

		// The buffer is cleared on every call so a shorter frame cannot pick up bytes from an
		// earlier one.
		for (int k = 0; k < uhfdata.length; k++) {
			uhfdata[k] = 0x00;
		}
		int r = getDeviceAPI().UHFGetReceived_EX2(uhfdata);
		if (r != -1) {
			if (uhfdata[0] == 0) {
				// Frame layout: [0] status, [2] uii length, uii from index 3, then a tid length
				// char, the tid, and 2 RSSI chars. With a uii length of 14, the uii is 3..16, the
				// tid length sits at 17, and the tid starts at 18.
				char[] uii = Arrays.copyOfRange(uhfdata, 3, 3 + uhfdata[2]);
				int tidStart = 3 + uii.length + 1;
				int tidEnd = 4 + uii.length + uhfdata[3 + uii.length];
				char[] tid = Arrays.copyOfRange(uhfdata, tidStart, tidEnd);
				char[] rssi = Arrays.copyOfRange(uhfdata, tidEnd, tidEnd + 2);
				String strRssi = StringUtility.chars2HexString(rssi, rssi.length);
				// The 16-bit raw value maps to (65535 - raw) / 10. For 0xFC18 (64536), that is
				// 99.9, shown as "-99.90". Results outside (0, 200) stay "N/A".
				float dBm = (65535 - Integer.parseInt(strRssi, 16)) / 10.0F;
				String strdBm = "N/A";
				if (dBm < 200 && dBm > 0) {
					DecimalFormat fnum = new DecimalFormat("##0.00");
					strdBm = "-" + fnum.format(dBm);
				}
				// The first 2 chars (4 hex digits) become the PC and the rest the EPC, so at least
				// 2 chars are needed.
				if (uii != null && uii.length >= 2) {
					String uiiString = StringUtility.chars2HexString(uii, uii.length);
					UHFTAGInfo uhftagInfo = new UHFTAGInfo();
					uhftagInfo.setEPC(uiiString.substring(4, uiiString.length()));
					uhftagInfo.setPc(uiiString.substring(0, 4));
					uhftagInfo.setTid(StringUtility.chars2HexString(tid, tid.length));
					uhftagInfo.setRssi(strdBm);
					return uhftagInfo;
				}
			}
		}

		return null;
	}



	/**
	 * 单次盘存标签
	 * @return UHFTAGInfo数据
	 */
	@Override
	public synchronized UHFTAGInfo inventorySingleTag() {
		
		char[] result = getDeviceAPI().UHFInventorySingle();
		if (result[0] != 0) {
			Log.e(TAG, "inventorySingleTag() err :" + (int) result[0]);
			return null;
		}
		// The same status and length layout as readData. The whole data field is stored as the
		// EPC, with no PC split.
		char[] data = Arrays.copyOfRange(result, 2, result[1] + 2);
		UHFTAGInfo uhftagInfo = new UHFTAGInfo();
		uhftagInfo.setEPC(StringUtility.chars2HexString(data, data.length));
		return uhftagInfo;
	}


	/**
	 * 单次盘存标签
	 * @return tag uii
	 */
	public synchronized String inventorySingleTagUii() {
		// Returns just the hex string. Used by the read and write overloads that take no uii.
		char[] result = getDeviceAPI().UHFInventorySingle();
		if (result[0] != 0) {
			Log.e(TAG, "inventorySingleTag() err :" + (int) result[0]);
			return null;
		}
		char[] data = Arrays.copyOfRange(result, 2, result[1] + 2);
		return StringUtility.chars2HexString(data, data.length);
	}
	

}
