/*
 * Drives a UHF RFID reader connected over USB by wrapping each DeviceAPI call, turning its
 * status-prefixed char, byte or int arrays into Java values, booleans and UHFTAGInfo objects. init
 * connects and marks the reader connected and powered; free stops any inventory, closes the link
 * and clears both states. Continuous inventory runs as startInventoryTag, then repeated
 * readTagFromBuffer calls, then stopInventory. The device returns tags in batches that are parsed
 * into the listUHFINFO queue, which is handed out one tag per call. Tag read, write, erase, lock
 * and kill calls share one pattern: check the hex arguments, substitute "00" when no mask is used,
 * convert to chars and call the device.
 */
package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.DeviceAPI;
import com.rscja.deviceapi.RFIDWithUHFBase;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ISingleAntenna;
import com.rscja.deviceapi.interfaces.IUHFDesktop;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * UHF RFID
 * 
 */
public class UsbLinuxDeviceAPI extends RFIDWithUHFBase implements ISingleAntenna, IUHFDesktop {

	private static final String TAG = StringUtility.TAG + "UHF";

	private static UsbLinux single = null;

	private boolean DEBUG = StringUtility.DEBUG;

	/**
	 * Fixed 512-char buffer held by the instance; no method in this class reads or writes it.
	 */
	private char[] uhfdata = new char[512];
	
	/**
	 * Every device call in this class goes through this method, so each one uses the DeviceAPI
	 * instance it returns.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}
	

	/**
	 * 上电并初始化模块,并连接模块. 阻塞方法，需要等待结果
	 * 
	 * @return true: 操作成功 false:操作失败
	 */
	@Override
	public synchronized boolean init(String serialPort) {

		// A negative result means the connection failed; in that case connectionState and the
		// power flag keep their earlier values.
		int ret = getDeviceAPI().UHFUSBConnect();
		if (ret < 0)
			return false;
		connectionState = ConnectionState.CONNECTED;
	    setPowerOn(true);
		return true;
	}

	/**
	 * 模块下电并释放资源，阻塞方法，需要等待结果
	 * 
	 * @return true: 操作成功
	 */
	@Override
	public synchronized boolean free() {
		// The inventory is stopped before the port is closed, so no stop command is sent to a
		// closed connection; the return value covers only the close.
		stopInventory();

		isRuning = false;
		int ret = getDeviceAPI().UHFUSBClose();
		connectionState = ConnectionState.DISCONNECTED;
		setPowerOn(false);
		if (ret >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * 获取硬件版本号
	 * 
	 * @return
	 */
	@Override
	public synchronized String getVersion() {
		if (!isPowerOn()) {
			return null;
		}
		char[] val = getDeviceAPI().UHFGetHwType();

		// Reply layout: val[0] is the status (0 means success), val[1] is the length, and the
		// version chars start at index 2; a length of 5 copies val[2]..val[6].
		if (val != null && val[0] == 0) {

			char[] version = Arrays.copyOfRange(val, 2, 2 + val[1]);
			return new String(version);
		} else {
			System.out.println("getHardwareType() err:" + (val == null ? "null" : val[0]));
		}

		return null;

	}

	/**
	 * 获取输出功率
	 * 
	 * @return
	 */
	@Override
	public synchronized int getPower() {

		char[] val = getDeviceAPI().UHFGetPower();

		if (val != null && val[0] == 0) {

			// val[1] holds the power value, which is returned unchanged; -1 means the read failed.
			return val[1];
		} else {
			System.out.println("getPower() err :" + (val == null ? "null" : (int) val[0]));
		}

		return -1;
	}

	/**
	 * 设置输出功率
	 * 
	 * @param outPower
	 *            功率值 {@link #getPower()}
	 * @return
	 */
	@Override
	public synchronized boolean setPower(int outPower) {
		int ret = getDeviceAPI().UHFSetPower((char) outPower);
		if (ret == 0) {
			return true;
		} else {
			System.out.println("setPower() err :" + ret);
		}

		return false;
	}

	/**
	 * 获取频率模式
	 * 
	 * @return {@link #setFrequencyMode(byte)} 频率值
	 */
	@Override
	public synchronized int getFrequencyMode() {
		// Converts the module's frequency index into the mode code that setFrequencyMode accepts,
		// using the inverse of its table; an index of 2 gives 0x04. Index 3 and any unlisted index
		// give -1.
		char[] val = getDeviceAPI().UHFGetFrequency_Ex();

		if (val != null && val[0] == 0) {
			int value = -1;
			switch (val[1]) {
			case 0:
				value = 0x02;
				break;
			case 1:
				value = 0x01;

				break;
			case 2:
				value = 0x04;

				break;
			case 4:
				value = 0x08;

				break;
			case 5:
				value = 0x16;

				break;
			case 6:
				value = 0x32;

				break;
			case 7:
				value = 0x80;

				break;
			case 8:
				value = 0x33;

				break;
			case 9:
				value = 0x34;

				break;
			default:
				break;
			}

			return value;
		} else {
			System.out.println("getFrequencyMode() err :" + (val == null ? "null" : (int) val[0]));
		}

		return -1;
	}

	/**
	 * 设置频率模式
	 * 
	 * @param frequencyMode
	 *            频率模式 {@link #getFrequencyMode()}
	 * @return
	 */
	@Override
	public synchronized boolean setFrequencyMode(byte frequencyMode) {
		int freqMode = -1;

		// Maps the public mode code to the module index, the reverse of getFrequencyMode; 0x16
		// becomes 5. An unlisted code leaves freqMode at -1, which the char cast sends as 0xFFFF.
		switch (frequencyMode & 0xff) {
		case 0x02:
			freqMode = 0;
			break;
		case 0x01:
			freqMode = 1;
			break;
		case 0x04:
			freqMode = 2;
			break;
		case 0x08:
			freqMode = 4;
			break;
		case 0x16:
			freqMode = 5;
			break;
		case 0x32:
			freqMode = 6;
			break;
		case 0x80:
			freqMode = 7;
			break;
		case 0x33:
			freqMode = 8;
			break;
		case 0x34:
			freqMode = 9;
			break;
		default:
			break;
		}
		
		int ret = getDeviceAPI().UHFSetFrequency_EX((char) freqMode);
		if (ret == 0) {
			return true;
		} else {
			System.out.println("setFrequencyMode() err :" + ret);
		}

		return false;
	}

	/**
	 * 连续盘存标签
	 * 
	 * @return true: 启动命令成功 false：启动命令失败
	 */
	@Override
	public boolean startInventoryTag() {
		// Refuses to start a second inventory while one is running, or before init has set the
		// power flag.
		if(isRuning){
			return false;
		}
		
		if(!isPowerOn()){
			return false;
		}

		// Empties the duplicate-filter list so tags from an earlier run are not treated as already
		// seen.
		if (uhfinfoList != null) {
			uhfinfoList.clear();
		}

		// Passes TID address 0, length 0 and flag 6 to the module. isRuning is set before the
		// thread starts, and only when the module accepts the command.
		if (startInventoryTag(0, 0, (char) 6)) {
			isRuning = true;

			startInventoryThread();

			return true;
		}
		
		return false;
	}

	private synchronized boolean startInventoryTag(int AdrTID, int LenTID,
			int TIDFlag) {
		// Drops any queued tags from an earlier inventory so readTagFromBuffer cannot return stale
		// results.
		listUHFINFO = null;

		int ret = getDeviceAPI().UHFInventory_EX_cnt((char) AdrTID,
				(char) LenTID, (char) TIDFlag);
		if (ret == 0) {

			return true;
		} else {
			System.out.println("startInventory() err :" + ret);
		}

		return false;
	}

	/**
	 * Scratch buffer for UHFGetTagsData that is reused across calls; readTagFromBufferList zeroes
	 * it before each fill so leftover bytes are not parsed again.
	 */
	char[] tagData = new char[1024];

	public ArrayList<UHFTAGInfo> readTagFromBufferList() {
		// Zeroing the buffer first means any bytes past the new count are 0 and not data from an
		// earlier batch.
		for (int i = 0; i < tagData.length; i++) {
			tagData[i] = 0;
		}
		int tagCount = getDeviceAPI().UHFGetTagsData(tagData);
		// A count of 3 or less cannot hold more than status, length and tag-count bytes, so no tag
		// is parsed and null is returned.
		if (tagCount > 3) {
			byte[] data = StringUtility.charsTobytes(tagData, tagCount);
			return parseReadTagDataEPC_TID_USER(data);

		}
		return null;
	}

	/**
	 * Queue of parsed tags from the last batch; readTagFromBuffer removes entries from the front,
	 * and a new inventory resets it to null.
	 */
	ArrayList<UHFTAGInfo> listUHFINFO = null;

	/**
	 * 读取缓冲区中下一条标签数据
	 * 
	 * @return
	 */
	@Override
	public synchronized UHFTAGInfo readTagFromBuffer() {
		// Serves the queued tags first and asks the device for a new batch only when the queue is
		// empty. A batch of three tags therefore needs one device read followed by three calls.
		if (listUHFINFO != null && listUHFINFO.size() > 0) {
			UHFTAGInfo uhfTAGInfo = listUHFINFO.get(0);
			listUHFINFO.remove(0);
			return uhfTAGInfo;
		} else {
			listUHFINFO = readTagFromBufferList();
			if (listUHFINFO != null && listUHFINFO.size() > 0) {
				UHFTAGInfo uhfTAGInfo = listUHFINFO.get(0);
				listUHFINFO.remove(0);
				return uhfTAGInfo;
			}
		}

		return null;
	}

	/**
	 * 停止标签数据(盘存)
	 * 
	 * @return true: 停止成功
	 */
	@Override
	public synchronized boolean stopInventory() {
		// isRuning is cleared and the thread is stopped even if the device reports an error, so
		// the local state always ends as not running.
		int ret = getDeviceAPI().UHFStopGet();
		isRuning = false;
		stopInventoryThread();
		if (ret == 0) {
			return true;
		} else {
			System.out.println("stopInventory() err :" + ret);
		}

		return false;
	}

	/** 是否正在盘存 */
	protected boolean isRuning = false;

	/**
	 * 
	 * 生成锁值，用于单次锁
	 * 
	 * @param lockType
	 *            需要锁的类型
	 * @return
	 */
	@Override
	public String generateLockCode(ArrayList<Integer> lockType, int bank) {
		// Null or empty lock types, or a negative bank, return null; a non-negative bank other
		// than 16, 32, 48 or 64 throws instead.
		if (lockType == null || lockType.size() == 0 || bank < 0) {
			return null;
		}

		switch (bank) {
		case 16:
		case 32:
		case 48:
		case 64:
			break;

		default:
			throw new IllegalArgumentException("lockMode error");
		}

		return super.generateLockCode(lockType, bank);
	}

	/**
	 * 锁定存储区（按下列参数锁定，不带mask功能）,单次锁
	 * 
	 * @param accessPwd
	 * @param lockCode
	 *            锁定区域，通过调用generateLockCode函数生成
	 * @return true 操作成功
	 */
	@Override
	public synchronized boolean lockMem(String accessPwd, String lockCode) {
		char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
		char[] LockCode = StringUtility.hexString2Chars(lockCode);

		// Delegates with mask bank 1, pointer 0 and bit count 0. The other overload then replaces
		// the empty mask with "00", so no filter is applied.
		boolean ret = lockMem(accessPwd, 1, 0, 0, "", lockCode);

		if (ret == true) {
			return true;
		} else {
			System.out.println("lockMem() err :" + ret);
		}

		return false;
	}

	/**
	 * 锁定
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param DBank
	 *            要操作的区域
	 * @param nPtr
	 *            要操作的起始地址
	 * @param nCnt
	 *            为数据的bit长度
	 * @param mask
	 *            为数据的16进制数据
	 * @param LockCode
	 *            锁定参数，通过调用generateLockCode函数生成
	 * @return true 操作成功
	 */
	@Override
	public boolean lockMem(String accessPwd, int DBank, int nPtr, int nCnt,
			String mask, String LockCode) {

		if (StringUtility.isEmpty(accessPwd)) {
			return false;
		}
		if (StringUtility.isEmpty(LockCode) ) {
			return false;
		}
		// A mask of nCnt bits needs ceil(nCnt/8) bytes, which is two hex digits per byte with
		// spaces ignored. For example, nCnt = 20 needs 3 bytes, so at least 6 hex digits.
		if (nCnt > 0) {
			if (StringUtility.isEmpty(mask)) {
				return false;
			} else {
				int len = nCnt / 8;
				int lenRemain = nCnt % 8 == 0 ? 0 : 1;
				int len_mask = mask.replace(" ", "").length() / 2;
				if (len_mask < len + lenRemain) {
					return false;
				}
			}
		} else {
			// With no mask bits, a single "00" byte is still sent so the mask buffer is never
			// empty.
			mask = "00";
		}
		char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
		char[] MaskBuffer = StringUtility.hexString2Chars(mask);
		char[] LockCode1 = StringUtility.hexString2Chars(LockCode);

		int ret = getDeviceAPI().UHFLockMemEx(accessPassword, (char) DBank,
				nPtr, nCnt, MaskBuffer, LockCode1);

		if (ret == 0) {
			return true;
		}

		return false;
	}

	/**
	 * 单次盘存标签（区块）
	 * 
	 * @return 标签扫描的信息（标签PC，标签EPC，标签TID，标签USER，标签RSSI,读标签天线号）
	 */
	@Override
	public synchronized UHFTAGInfo inventorySingleTag() {
		// Reply layout: data[0] is the status and data[2] is the PC+EPC byte count, which starts
		// at index 3. The next byte is the TID+USER length, followed by that block, a 2-char RSSI
		// and a 2-char antenna number.
		char[] data = getDeviceAPI().UHFInventorySingleEPCTIDUSER();

		if (data != null && data[0] == 0) {
			System.out.println("data ="
					+ StringUtility.chars2HexString(data, data.length));
			UHFTAGInfo uhftagInfo = new UHFTAGInfo();

			char[] epc = null;
			char[] pc = null;
			// Example: data[2] = 14 gives indexRssi = 17, so the PC is data[3..4] and the EPC is
			// data[5..16]. If data[17] = 0 then tidUserIndex = 18, and the RSSI would begin at 18.
			int indexRssi = data[2] + 3;
			char[] tid_user = null;
			int tidUserIndex = indexRssi + data[indexRssi] + 1;// 获取tid和user的索引位置
			int rssiIndexStart = 0;
			int rssiIndexEnd = 0;
			int antIndexStart = 0;
			int antIndexEnd = 0;
			// A TID+USER block longer than 4 chars is read as TID data; the first 12 chars are the
			// TID and anything after them is USER data.
			if (tidUserIndex - (indexRssi + 1) > 4) {
				tid_user = Arrays.copyOfRange(data, indexRssi + 1, tidUserIndex);
				if (tid_user.length > 12) {
					char[] user = Arrays.copyOfRange(tid_user, 12, tid_user.length);
					uhftagInfo.setUser(StringUtility.chars2HexString(user, user.length));
				}
				String tid = StringUtility.chars2HexString(tid_user, 12);
				uhftagInfo.setTid(tid);

				// The RSSI and antenna indexes stay 0 when the reply is too short. The later
				// checks on rssiIndexEnd and antIndexEnd then skip those fields.
				if (data.length >= tidUserIndex + 2) {
					rssiIndexStart = tidUserIndex;
					rssiIndexEnd = rssiIndexStart + 2;
					if (data.length >= rssiIndexEnd + 2) {
						antIndexStart = rssiIndexEnd;
						antIndexEnd = antIndexStart + 2;//获取天线号
					}
				}
			} else {
				uhftagInfo.setTid("");

				if (data.length >= 2) {
					rssiIndexStart = indexRssi + 1;
					rssiIndexEnd = rssiIndexStart + 2;
					if (data.length >= rssiIndexEnd + 2) {
						antIndexStart = rssiIndexEnd;
						antIndexEnd = antIndexStart + 2;//获取天线号
					}
				}
			}



			// When no antenna is present, both indexes are 0 and this copy is empty. It is only
			// read when antIndexEnd > 0.
			char[] antennaId = Arrays.copyOfRange(data, antIndexStart, antIndexEnd);
			String rssi = "";
			if (rssiIndexEnd > 0) {
				char[] rssiData = Arrays.copyOfRange(data, rssiIndexStart, rssiIndexEnd);
				rssi = StringUtility.chars2HexString(rssiData, rssiData.length);
			}


			pc = Arrays.copyOfRange(data, 3, 5);
			epc = Arrays.copyOfRange(data, 5, indexRssi);

			String strPC = null;
			String strEPC = null;

			if (antIndexEnd > 0) {
				// The antenna number is little-endian: the chars 0x02, 0x00 give antenna 2.
				int antValue = ((antennaId[1] & 0xff) << 8) | (antennaId[0] & 0xff);
				uhftagInfo.setAnt(antValue + "");
			}
			strPC = StringUtility.chars2HexString(pc, pc.length);
			strEPC = StringUtility.chars2HexString(epc, epc.length);

			// RSSI = (65535 - raw) / 10. Raw 0xFC18 (64536) gives 99.9, which is shown as
			// "-99.90"; a result outside the range (0, 200), including a missing RSSI, becomes
			// "N/A".
			float rssiD = rssi.isEmpty() ? 0 : (65535 - Integer.parseInt(rssi, 16)) / 10.0f;
			if (rssiD >= 200 || rssiD <= 0) {
				rssi = "N/A";
			} else {
				DecimalFormat decimalFormat = new DecimalFormat("##0.00");
				rssi = "-" + decimalFormat.format(rssiD);

			}
			uhftagInfo.setRssi(rssi);
			uhftagInfo.setPc(strPC);
			uhftagInfo.setEPC(strEPC);

			return uhftagInfo;
		}

		return null;
	}

	/**
	 * 读取存储区数据
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param bank
	 *            要操作的存储区
	 * @param startAddr
	 *            要操作的起始地址
	 * @param len
	 *            要操作的长度
	 * @return 操作的结果 null时为失败
	 */
	@Override
	public String readData(String accessPwd, int bank, int startAddr, int len) {
		if (StringUtility.isEmpty(accessPwd)|| !StringUtility.isHexNumberRex(accessPwd)) {
			return null;
		}

		// Calls the filtered overload with mask bank 1, start 0 and length 0. That overload then
		// sends the "00" mask with no filter applied.
		String mask = "00";// 不使用掩模时，"00"作为mask 值
		return readData(accessPwd, 1, 0, 0, mask, bank, startAddr, len);
	}

	/**
	 * 根据过滤规则读取存储器数据
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param mBank
	 *            过滤区域
	 * @param startAddr
	 *            过滤起始地址
	 * @param mLen
	 *            过滤的bit长度
	 * @param mask
	 *            过滤数据
	 * @param bank
	 *            要操作的存储区
	 * @param startAddress
	 *            要操作的起始地址
	 * @param len
	 *            要操作的长度
	 * @return 操作的结果 null时为失败
	 */
	@Override
	public String readData(String accessPwd, int mBank, int startAddr,
			int mLen, String mask, int bank, int startAddress, int len) {
		if (StringUtility.isEmpty(accessPwd)|| !StringUtility.isHexNumberRex(accessPwd)) {
			return null;
		}
		// The mask must be non-empty hex even when mLen is 0, which is why the unfiltered
		// overloads pass "00" rather than an empty string.
		if (StringUtility.isEmpty(mask) || !StringUtility.isHexNumberRex(mask)) {
			return null;
		}

		if (mLen > 0) {
			if (StringUtility.isEmpty(mask)) {
				return null;
			} else {
				int len_ = mLen / 8;
				int lenRemain = mLen % 8 == 0 ? 0 : 1;
				int len_mask = mask.replace(" ", "").length() / 2;
				if (len_mask < len_ + lenRemain) {
					return null;
				}
			}
		} else {
			mask = "00";
			mLen = 0;
		}

		char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
		char[] mask_data = StringUtility.hexString2Chars(mask);

		char[] data = getDeviceAPI().UHFReadData_Ex2(accessPassword,
				(char) mBank, startAddr, mLen, mask_data, (char) bank,
				startAddress, len);
		// data[0] is the status and data[1] is the byte count of the data read, which starts at
		// index 2; the bytes are returned as a hex string.
		if (data[0] != 0) {
			System.out.println("readData() err :" + (int) data[0]);
			return null;
		}
		char[] readData = Arrays.copyOfRange(data, 2, 2 + data[1]);

		return StringUtility.chars2HexString(readData, readData.length);
	}

	/**
	 * 写标签标签数据
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param bank
	 *            要操作的存储区
	 * @param startAddr
	 *            要操作的起始地址
	 * @param mLen
	 *            操作的长度
	 * @param data
	 *            要写入的数据
	 * @return true:写入成功 false：写入失败
	 */
	@Override
	public boolean writeData(String accessPwd, int bank, int startAddr,
			int mLen, String data) {
		if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data)) {
			return false;
		}

		// Uses mask bank 1, mask start 32 and mask length 0. Because the length is 0, the "00"
		// mask does not filter any tag.
		boolean ret = writeData(accessPwd, 1, 32, 0, "00", bank, startAddr,
				mLen, data);

		if (ret == true) {
			return true;
		}

		return false;
	}

	/**
	 * 根据过滤规则写标签标签数据
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param mBank
	 *            过滤区域
	 * @param startAddr2
	 *            过滤起始地址
	 * @param mLen3
	 *            过滤的bit长度
	 * @param mask
	 *            过滤数据
	 * @param bank4
	 *            要写入的存储区
	 * @param startAddress5
	 *            要写入的起始地址
	 * @param len6
	 *            要写入的长度
	 * @param data
	 *            要写入的数据（HEX）
	 * @return true:写入成功 false：写入失败
	 */
	@Override
	public boolean writeData(String accessPwd, int mBank, int startAddr2,
			int mLen3, String mask, int bank4, int startAddress5, int len6,
			String data) {

		if (StringUtility.isEmpty(accessPwd)|| !StringUtility.isHexNumberRex(accessPwd)) {
			return false;
		}
		if (StringUtility.isEmpty(data) || !StringUtility.isHexNumberRex(data)) {
			return false;
		}

		if (mLen3 > 0) {
			if (StringUtility.isEmpty(mask)) {
				return false;
			} else {
				int len_ = mLen3 / 8;
				int lenRemain = mLen3 % 8 == 0 ? 0 : 1;
				int len_mask = mask.replace(" ", "").length() / 2;
				if (len_mask < len_ + lenRemain) {
					return false;
				}
			}
		} else {
			mask = "00";
			mLen3 = 0;
		}

		char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
		char[] mask_data = StringUtility.hexString2Chars(mask);
		// Both the mask and the data are converted only after the hex checks; len6 is narrowed to
		// a char for the device call.
		char[] writeData = StringUtility.hexString2Chars(data);

		int ret = getDeviceAPI().UHFWriteData_Ex2(accessPassword,
				(char) mBank, startAddr2, mLen3, mask_data, (char) bank4,
				startAddress5, (char) len6, writeData);

		if (ret == 0) {
			return true;
		}

		return false;
	}
    /**
     * 根据过滤规则块写标签标签数据
     *
     * @param accessPwd 访问密码
     * @param mBank  过滤区域
     * @param startAddr2  过滤起始地址
     * @param mLen3  过滤的bit长度
     * @param mask  过滤数据
     * @param bank4  要写入的存储区
     * @param startAddress5 要写入的起始地址
     * @param wordLength  要写入的长度
     * @param data 要写入的数据
     * @return  true:写入成功 false：写入失败
     */
	@Override
	public boolean blockWriteData(String accessPwd,int mBank,int startAddr2,int mLen3,String mask,
								  int bank4,int startAddress5,int wordLength,String data){

        if (StringUtility.isEmpty(accessPwd)|| !StringUtility.isHexNumberRex(accessPwd)) {
            return false;
        }
        if (StringUtility.isEmpty(data) || !StringUtility.isHexNumberRex(data)) {
            return false;
        }

        if (mLen3 > 0) {
            if (StringUtility.isEmpty(mask)) {
                return false;
            } else {
                int len_ = mLen3 / 8;
                int lenRemain = mLen3 % 8 == 0 ? 0 : 1;
                int len_mask = mask.replace(" ", "").length() / 2;
                if (len_mask < len_ + lenRemain) {
                    return false;
                }
            }
        } else {
            mask = "00";
            mLen3 = 0;
        }

        char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
        char[] mask1 = StringUtility.hexString2Chars(mask);
        char[] writeData = StringUtility.hexString2Chars(data);

        int ret = getDeviceAPI().UHFBlockWriteData(accessPassword,(char)mBank,startAddr2,mLen3,mask1,(char)bank4,
                startAddress5,wordLength,writeData);

        if (ret == 0) {
            return true;
        }

        return false;

    }

	/**
	 * 块写标签数据
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param bank4
	 *            要写入的存储区
	 * @param startAddr
	 *            要写入的起始地址
	 * @param wordLength
	 *            要写入的长度
	 * @param data
	 *            要写入的数据
	 * @return true:写入成功 false：写入失败
	 */
	@Override
	public boolean blockWriteData(String accessPwd,int bank4,int startAddr,int wordLength, String data){
		// Unfiltered block write: mask bank 1, start 0, length 0 and mask "00", so every tag in
		// range is a target.
		return blockWriteData(accessPwd,1,0,0,"00",bank4,startAddr,wordLength,data);
	}

	/**
	 * 擦除数据
	 *
	 * @param accessPwd
	 *            访问密码
	 * @param maskBank
	 * @param maskAdr
	 * @param maskLen
	 * @param maskData
	 * @param bank
	 *            要擦除的存储区
	 * @param startAddr
	 *            要擦除的起始地址
	 * @param wordCnt
	 *            要擦除的长度（字数：1个字=2个字节）
	 * @return
	 */
	@Override
	public boolean eraseData(String accessPwd, int maskBank, int maskAdr, int maskLen,
			String maskData, int bank, int startAddr, int wordCnt) {
		if (StringUtility.isEmpty(accessPwd)|| !StringUtility.isHexNumberRex(accessPwd)) {
			return false;
		}
		if (StringUtility.isEmpty(maskData) || !StringUtility.isHexNumberRex(maskData)) {
			return false;
		}

		if (maskLen > 0) {
			if (StringUtility.isEmpty(maskData)) {
				return false;
			} else {
				int len_ = maskLen / 8;
				int lenRemain = maskLen % 8 == 0 ? 0 : 1;
				int len_mask = maskData.replace(" ", "").length() / 2;
				if (len_mask < len_ + lenRemain) {
					return false;
				}
			}
		} else {
			maskData = "00";
			maskLen = 0;
		}
		// maskLen is narrowed to a char for the call, so the mask length sent to the device is
		// limited to 0..65535 bits.
		char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
		char[] mask_data = StringUtility.hexString2Chars(maskData);

		int ret = getDeviceAPI().UHFEraseDataEx(accessPassword, (char) maskBank,
				maskAdr, (char) maskLen, mask_data, (char) bank, startAddr,
				wordCnt);
		
		if (ret == 0) {
			return true;
		}else{
			System.out.println("eraseData() err :" + ret);
		}

		return false;
	}

	@Override
	public boolean eraseData(String accessPwd, int bank, int startAddr, int wordCnt) {
		// Unfiltered erase: mask bank 48, address 0, length 0 and mask "00".
		return eraseData(accessPwd,48,0,0,"00",bank,startAddr,wordCnt);
	}

	/**
	 * 设置盘存过滤条件，注意：该过滤规则只用于连续盘存模式。在单次盘存中无效
	 * 
	 * @param bank
	 *            过滤区域
	 * @param startAddr
	 *            过滤起始地址
	 * @param len
	 *            过滤的bit长度
	 * @param data
	 *            16进制的过滤的数据(不忽略字节中前面为0的字符，如 0x11 0xa2 mData =
	 *            hexString2Chars("11a2")))
	 * @return true: 设置成功 false：设置失败
	 */
	@Override
	public boolean setFilter(int bank, int startAddr, int len, String data) {
		// Negative length or start addresses are rejected. Length 0 sends a single "00" byte, and
		// longer masks must cover ceil(len/8) bytes.
		if (len < 0 || startAddr < 0) {
			return false;
		}

		if (len > 0) {
			if (StringUtility.isEmpty(data)) {
				return false;
			} else {
				int len_ = len / 8;
				int lenRemain = len % 8 == 0 ? 0 : 1;
				int len_mask = data.replace(" ", "").length() / 2;
				if (len_mask < len_ + lenRemain) {
					return false;
				}
			}
		} else {
			data = "00";
		}
		char[] filterData = StringUtility.hexString2Chars(data);

		int ret = getDeviceAPI().UHFSetFilter_Ex((char) 0, (char) bank,
				startAddr, len, filterData);

		if (ret == 0) {
			return true;
		}else{
			System.out.println("setFilter() err :" + ret);
		}

		return false;
	}

	/**
	 * 清除标签数据
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @return true:清除成功 false:清除失败
	 */
	@Override
	public synchronized boolean killTag(String accessPwd) {
		if (StringUtility.isEmpty(accessPwd)) {
			return false;
		}

		char[] accessPassword = StringUtility.hexString2Chars(accessPwd);

		char[] data = getDeviceAPI().UHFKillTagSingle(accessPassword);

		// data[0] is the status; any nonzero value means the kill failed.
		if (data[0] != 0) {
			System.out.println("killTag() err :" + (int) data[0]);
			return false;
		}

		return true;
	}

	/**
	 * 清除数据
	 * 
	 * @param accessPwd
	 *            访问密码
	 * @param maskBank
	 * @param maskAdr
	 * @param maskLen
	 * @param maskData
	 * @return true:清除成功 false:清除失败
	 */
	@Override
	public boolean killTag(String accessPwd, int maskBank, int maskAdr,
			int maskLen, String maskData) {
		if (StringUtility.isEmpty(accessPwd)) {
			return false;
		}
		if (maskLen > 0) {
			if (StringUtility.isEmpty(maskData)) {
				return false;
			} else {
				int len = maskLen / 8;
				int lenRemain = maskLen % 8 == 0 ? 0 : 1;
				int len_mask = maskData.replace(" ", "").length() / 2;
				if (len_mask < len + lenRemain) {
					return false;
				}
			}
		} else {
			// With no mask bits, "00" is sent so the mask buffer always holds at least one byte.
			maskData = "00";
		}

		char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
		char[] mask_data = StringUtility.hexString2Chars(maskData);

		int ret = getDeviceAPI().UHFKillTagEx(accessPassword, (char) maskBank,
				maskAdr, (char) maskLen, mask_data);

		if (ret == 0) {
			return true;
		}

		return false;
	}

	@Override
	public synchronized boolean setProtocol(int protocol) {
		int ret = getDeviceAPI().UHFSetProtocolType( protocol);

		if (ret == 0) {

			return true;
		}else{
			System.out.println("setProtocol() err :" + ret);
		}

		return false;
	}

	@Override
	public synchronized int getProtocol() {

		char[] result = getDeviceAPI().UHFGetProtocolType();
		if (result[0] == 0) {
			// On success the protocol value is at index 2, not index 1.
			return result[2];
		}

		return -1;
	}

	/**
	 * 设置跳频点
	 * 
	 * @param fre
	 *            频率
	 * @return true 设置正常
	 */
	@Override
	public synchronized boolean setFreHop(float fre) {
		// The frequency is scaled by 1000 and truncated before sending; 920.125 becomes 920125.
		int ret = getDeviceAPI().R2000_FreHopSet((int) (fre * 1000));

		if (ret == 0) {

			return true;
		}else{
			System.out.println("setFreHop() err :" + ret);
		}

		return false;
	}

	/**
	 * 设置RF Link PROFILE 协议参数
	 * 
	 * @param link
	 *            大部分情况下不用管
	 * @return true:设置正常
	 */
	@Override
	public synchronized boolean setRFLink(int link) {
		int ret = getDeviceAPI().UHFSetRFLink((char) link);

		if (ret == 0) {

			return true;
		} else {
			System.out.println("setRFLink() err :" + ret);
		}

		return false;
	}

	/**
	 * 获取RF Link PROFILE 协议参数
	 * 
	 * @return
	 */
	@Override
	public synchronized int getRFLink() {
		byte[] result = getDeviceAPI().UHFGetRFLink();
		if (result != null && result[0] == 0) {

			if (result.length > 1) {
				// result[1] is returned as a signed byte, so values above 127 come back negative.
				return result[1];
			}
		} else {
			System.out.println("getRFLink() err :" + (result == null ? "null" : result[0]));
		}

		return -1;
	}

	/**
	 * 设置查询快速设置
	 * 
	 * @param isTrue
	 *            true:启用 false 关闭
	 * @return true 设置正常
	 */
	@Override
	public synchronized boolean setFastID(boolean isTrue) {
		int ret = getDeviceAPI().UHFSetFastID((char) (isTrue ? 0x1 : 0x0));

		if (ret == 0) {

			return true;
		}else{
			System.out.println("setFastID() err :" + ret);
		}

		return false;
	}

	/**
	 * 设置标签对焦
	 * 
	 * @param isTrue
	 *            true:启用 false:关闭
	 * @return true ：设置正常
	 */
	@Override
	public synchronized boolean setTagFocus(boolean isTrue) {
		int ret = getDeviceAPI().UHFSetTagFocus((char) (isTrue ? 0x1 : 0x0));

		if (ret == 0) {

			return true;
		}else{
			System.out.println("setTagFocus() err :" + ret);
		}

		return false;
	}

	/**
	 * 设置读取标签EPC模式（该函数为刷新函数）
	 * 
	 * @return true:设置成功 false:设置失败
	 */
	@Override
	public synchronized boolean setEPCMode() {
		// The three mode setters share one device call that differs in its first argument: 0 for
		// EPC, 1 for EPC+TID, 2 for EPC+TID+USER. Only mode 2 passes a user start address and
		// length.
		int ret = getDeviceAPI().UHFSetEPCUserMode((char) 0, 0, 0, 0);

		if (ret == 0) {

			return true;
		}else{
			System.out.println("setEPCUSERMode() err :" + ret);
		}

		return false;
	}

	/**
	 * 设置读取标签EPC+TID模式<br />
	 * 备注：该函数为刷新函数
	 * 
	 * @return
	 */
	@Override
	public synchronized boolean setEPCAndTIDMode() {
		int ret = getDeviceAPI().UHFSetEPCUserMode((char) 1, 0, 0, 0);

		if (ret == 0) {

			return true;
		}else{
			System.out.println("setEPCAndTIDMode() err :" + ret);
		}

		return false;
	}

	/**
	 * 设置读取标签EPC+TID+USER模式<br />
	 * 备注：该函数为刷新函数
	 * 
	 * @return
	 */
	@Override
	public synchronized boolean setEPCAndTIDUserMode(int readStartaddr, int readLength) {
		int ret = getDeviceAPI().UHFSetEPCUserMode((char) 2, readStartaddr,
				readLength, 0);

		if (ret == 0) {

			return true;
		}else{
			System.out.println("setEPCAndTIDUserMode() err :" + ret);
		}

		return false;
	}

	/**
	 * 获取模块温度
	 * 
	 * @return
	 */
	@Override
	public synchronized int getTemperature() {
		char[] data = getDeviceAPI().GetTemperature();

		if (data != null && data[0] == 0) {
			// data[1] and data[2] are joined as big-endian hex and divided by 100 with integer
			// division; 0x0A, 0x8C is 2700, which gives 27.
			String strTemperature = StringUtility.chars2HexString(new char[]{data[1],data[2]}, 2);
			Integer value = Integer.valueOf(strTemperature, 16);
			return value.intValue()/100;
		}

		return -1;
	}

	@Override
	public boolean uhfBlockPermalock(String accessPwd, int FilterBank,
									 int FilterStartaddr, int FilterLen, String FilterData, int ReadLock, int uBank, int uPtr, int ubLen, byte[] uMaskbuf) {
		char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
		char[] FilterPassword = StringUtility.hexString2Chars(FilterData);

		if (DEBUG) {
			System.out.println("accessPwd=" + accessPwd + " FilterBank="
					+ FilterBank + " FilterStartaddr=" + FilterStartaddr
					+ " FilterLen=" + FilterLen + " FilterData=" + FilterData
					+ " ReadLock=" + ReadLock + " uBank=" + uBank + " uPtr="
					+ uPtr + " uMaskbuf="
					+ StringUtility.bytes2HexString(uMaskbuf));
		}

		char[] data = getDeviceAPI().UHFBlockPermalock_Ex(accessPassword,
				(char) FilterBank, FilterStartaddr, FilterLen, FilterPassword,
				(char) ReadLock, (char) uBank, uPtr, (char) ubLen, uMaskbuf);
		// A nonzero status returns false. Otherwise, when ReadLock is 0, the first two returned
		// mask bytes are written back into the caller's uMaskbuf, so the array serves as an output
		// and needs a length of at least 2.
		if (data[0] != 0) {
			return false;
		} else {
			if (ReadLock == 0) {
				char[] cr;
				/* mask data */
				cr = Arrays.copyOfRange(data, 2, 2 + data[1]);
				uMaskbuf[0] = (byte) cr[0];
				uMaskbuf[1] = (byte) cr[1];
				return true;
			} else {
				return true;
			}
		}
	}

	@Override
	public boolean setGen2(Gen2Entity gen2Entity) {
		int SelectTarget_0g = gen2Entity.getSelectTarget();
		int SelectAction = gen2Entity.getSelectAction();
		int SelectTruncate = gen2Entity.getSelectTruncate();
		int Q = gen2Entity.getQ();
		int StartQ = gen2Entity.getStartQ();
		int MinQ = gen2Entity.getMinQ();
		int MaxQ = gen2Entity.getMaxQ();
		int DR =   gen2Entity.getQueryDR();
		int coding = gen2Entity.getQueryM();
		int p = gen2Entity.getQueryTRext();
		int Sel = gen2Entity.getQuerySel();
		int session = gen2Entity.getQuerySession();
		int Target = gen2Entity.getQueryTarget();
		int LinkFrequency = gen2Entity.getLinkFrequency();

		// The 14 Gen2 fields are sent in this order, which matches the order getGen2 reads them
		// back from data[2] to data[15].
		int ret = getDeviceAPI().SetGen2((char)SelectTarget_0g,(char)SelectAction,(char)SelectTruncate,(char)Q,(char)StartQ,
				(char)MinQ,(char)MaxQ,(char)DR,(char)coding,(char)p,(char)Sel,(char)session,(char)Target,(char)LinkFrequency);

		if (ret == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Gen2Entity getGen2() {
		System.out.println("GetGen2()=========");
		char[] data = getDeviceAPI().GetGen2();
		// data[0] is the status; on success, indexes 2 through 15 hold the same fields setGen2
		// sends, in the same order.
		if (data[0] != 0) {
			System.out.println("error=" + data[0]);
			return null;
		} else {
			if (DEBUG) {

				StringBuilder builder = new StringBuilder();
				builder.append("result data[0]=").append(String.valueOf((int)data[0]))
						.append("leng data[1]=").append(String.valueOf((int)data[1]))
						.append("target data[2]=").append(String.valueOf((int)data[2]))
						.append(",action data[3]=").append(String.valueOf((int)data[3]))
						.append(",t data[4]=").append(String.valueOf((int)data[4]))
						.append(",q data[5]=").append(String.valueOf((int)data[5]))
						.append(",startQ data[6]=").append(String.valueOf((int)data[6]))
						.append(",minQ data[7]=").append(String.valueOf((int)data[7]))
						.append(",maxQ data[8]=").append(String.valueOf((int)data[8]))
						.append(",dr data[9]=").append(String.valueOf((int)data[9]))
						.append(",coding data[10]=").append(String.valueOf((int)data[10]))
						.append(", p data[11]=").append(String.valueOf((int)data[11]))
						.append(",Sel data[12]=").append(String.valueOf((int)data[12]))
						.append(",Session data[13]=").append(String.valueOf((int)data[13]))
						.append(",g data[14]=").append(String.valueOf((int)data[14]))
						.append(",linkFrequency data[15]=").append(String.valueOf((int)data[15]));
				System.out.println(builder.toString());
			}

			Gen2Entity entity = new Gen2Entity();
			entity.setSelectTarget(data[2]);
			entity.setSelectAction(data[3]);
			entity.setSelectTruncate(data[4]);
			entity.setQ(data[5]);
			entity.setStartQ(data[6]);
			entity.setMinQ(data[7]);
			entity.setMaxQ(data[8]);
			entity.setQueryDR(data[9]);
			entity.setQueryM(data[10]);
			entity.setQueryTRext(data[11]);
			entity.setQuerySel(data[12]);
			entity.setQuerySession(data[13]);
			entity.setQueryTarget(data[14]);
			entity.setLinkFrequency(data[15]);
			return entity;
		}
	}

	/**
	 * 设置指示灯的值
	 * 
	 * @param dOnValue
	 * @param dOffValue
	 * @return true 设置成功
	 */
	@Override
	public synchronized boolean setPwm(int dOnValue, int dOffValue) {
		int ret = getDeviceAPI().UHFSetPwm(dOnValue, dOffValue);

		if (ret == 0) {
			return true;
		} else {
			System.out.println("setPwm() err :" + ret);
		}

		return false;
	}

	/**
	 * 获取LED灯的值
	 * 
	 * @return 两个指示灯的值，失败时为null
	 */
	@Override
	public synchronized int[] getPwm() {
		int[] data = getDeviceAPI().UHFGetPwm();

		if (data != null && data[0] == 0) {
			// Index 0 of the reply is the status, so the two LED values are taken from indexes 1
			// and 2.
			int[] values = Arrays.copyOfRange(data, 1, 3);
			return values;
		} else {
			System.out.println("getPwm() err :" + (data == null ? "null" : data[0]));
		}

		return null;
	}

	/**
	 * 设置查询快速设置
	 * 
	 * @param isTrue
	 *            true:启用 false 关闭
	 * @return true 设置正常
	 */
	public synchronized boolean setQTPara(boolean isTrue) {
		int ret = getDeviceAPI().SetQTPara((char) (isTrue ? 0x1 : 0x0));

		if (ret == 0) {

			return true;
		}else{
			System.out.println("setQTPara() err :" + ret);
		}

		return false;
	}

	/**
	 * 得到查询快速设置信息
	 * 
	 * @return datas[0] 为1表示读取成功，datas[1] 为设置值
	 */
	public synchronized int[] getQTPara() {
		char[] data = getDeviceAPI().GetQTPara();
		// The result array starts as zeros, so datas[0] stays 0 on failure and is set to 1 only
		// when the read succeeds.
		int[] datas = new int[2];

		if (data != null && data[0] == 0) {
			datas[0] = 1;
			datas[1] = data[1];
			return datas;
		}
		System.out.println("getQTPara() err :" + (data == null ? "null" : (int) data[0]));
		return datas;
	}


	/**
	 * 固件升级
	 * 
	 * @return
	 */
	@Override
	public synchronized boolean uhfJump2Boot() {

		if (getDeviceAPI().UHFJump2Boot() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized boolean uhfStartUpdate() {

		if (getDeviceAPI().UHFStartUpdate() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 固件升级，每次最多发送64字节
	 * 
	 * @param data
	 * @return
	 */
	@Override
	public synchronized boolean uhfUpdating(byte[] data) {
		// Each chunk is sent as exactly 64 bytes. A shorter input is padded with zeros, so a
		// 40-byte chunk has bytes 40..63 set to 0, and a longer input is cut to its first 64
		// bytes.
		byte[] byteData = new byte[64];
		if (data.length < byteData.length) {
			for (int i = 0; i < data.length; i++) {
				byteData[i] = data[i];
			}
		} else {
			for (int i = 0; i < byteData.length; i++) {
				byteData[i] = data[i];
			}
		}
		if (getDeviceAPI().UHFUpdating(byteData) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 固件升级
	 * 
	 * @return
	 */
	@Override
	public synchronized boolean uhfStopUpdate() {

		if (getDeviceAPI().UHFStopUpdate() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized int getCW() {
		char[] result = getDeviceAPI().UHFGetCW();
		if (result[0] == 0) {
			// result[0] is the status and result[1] is the carrier-wave setting; -1 means the read
			// failed.
			return result[1];
		}

		return -1;
	}

	@Override
	public boolean setCW(int onOFF) {
		if (getDeviceAPI().UHFSetCW((char) onOFF) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public InventoryModeEntity getEPCAndTIDUserMode() {

		char[] data = getDeviceAPI().UHFGetEPCTIDMode();
		if (data != null && data[0] == 0) {
			InventoryModeEntity.Builder builder = new InventoryModeEntity.Builder();
			// data[2] is the inventory mode; the user offset and length in data[3] and data[4] are
			// read only for mode 2.
			char mode = data[2];
			builder.setMode(mode);
			if (mode ==  2) {
				builder.setUserOffset(data[3]);
				builder.setUserLength(data[4]);
			}

			return builder.build();
		}

		return null;
	}

	@Override
	public boolean setBeep(int val) {
		int ret = getDeviceAPI().UHFSetReaderBeep((char) val);

		if (ret == 0) {

			return true;
		}

		return false;
	}

	@Override
	public ConnectionState getConnectStatus() {
		return connectionState;
	}

	@Override
	public char[] getBeep() {
		char[] isEnable = getDeviceAPI().UHFGetReaderBeep();
		return isEnable;
	}

	/**
	 * Stored by setInventoryCallback; nothing else in this class reads it.
	 */
	IUHFInventoryCallback inventoryCallback;

	@Override
	public void setInventoryCallback(IUHFInventoryCallback inventoryCallback) {
		this.inventoryCallback = inventoryCallback;
	}

	/**
	 * Set to CONNECTED by a successful init and to DISCONNECTED by free; getConnectStatus returns
	 * it.
	 */
	private ConnectionState connectionState = ConnectionState.DISCONNECTED; // 连接状态

	/**
	 * Batch layout: data[0] is the status and data[1] is the payload length. Payload byte 0 is the
	 * tag count and byte 1 is the first tag's length. Each later tag is preceded by its own length
	 * byte.
	 */
	private ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data) {
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException();
		}
		// status(1)+接收到的标签数个数（1）+接收到的标签长度(1)+标签信息（pc+epc+usr+rssi+ant）........
		ArrayList<UHFTAGInfo> listUhfTagInfo = new ArrayList<UHFTAGInfo>();
		if (data != null) {
			if (data[0] == 0) {
				// If the array is shorter than the declared payload, the batch is dropped as a
				// whole and null is returned.
				if (data.length < 2 + (data[1] & 0xFF))
					return null;

				byte[] realData = Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF));// 获取过滤0的实际数据

				int tagsSize = realData[0] & 0xFF;// 标签数量
				int tagBuffLen = realData[1] & 0xFF;// 实际标签数据长度

				int startIndex = 2;
				int endIndex = startIndex + tagBuffLen;

				for (int i = 0; i < tagsSize; i++) {
					if (realData.length < endIndex)
						break;// 标签数据长度大于实际长度时，立即break，防止数组越界
					UHFTAGInfo uhfTagInfo = parserUhfTagBuff_EPC_TID_USER(Arrays.copyOfRange(realData, startIndex, endIndex));
					if (uhfTagInfo != null) {
						listUhfTagInfo.add(uhfTagInfo);
					}

					// Stops after the last tag without reading a length byte past the final tag.
					if (i >= tagsSize - 1)
						break;

					/*
					 * endIndex 处为下个标签的数据长度，下个标签数据从 endIndex+1 开始
					 */
					tagBuffLen = realData[endIndex] & 0xFF;
					// Example: with two tags and a first length of 16, tag one spans payload bytes
					// 2..17. Byte 18 is tag two's length, and tag two starts at byte 19.
					startIndex = endIndex + 1;// 开始的索引值+1，剔除标签数据长度位
					endIndex = startIndex + tagBuffLen;

				}

			}
		}
		// An empty list is turned into null, so callers test for null rather than size 0.
		if (listUhfTagInfo.size() > 0)
			return listUhfTagInfo;
		return null;
	}

	private UHFTAGInfo parserUhfTagBuff_EPC_TID_USER(byte[] tagBuff) {
		if (tagBuff == null || tagBuff.length == 0) {
			throw new IllegalArgumentException();
		}

		UHFTAGInfo uhfTagInfo = new UHFTAGInfo();

		int tagBuffLen = tagBuff.length;
		byte[] pc = Arrays.copyOfRange(tagBuff, 0, 2);
		uhfTagInfo.setPc(StringUtility.bytes2HexString2(pc, pc.length));

		// The EPC length comes from the top five bits of the first PC byte, counted in 16-bit
		// words; 0x30 gives 6 words, so 12 EPC bytes.
		int len = pc[0] & 0xFF;
		len = (len >> 3) * 2;
		byte[] epc = Arrays.copyOfRange(tagBuff, 2, 2 + len);
		uhfTagInfo.setEPC(StringUtility.bytes2HexString2(epc, epc.length));
		uhfTagInfo.setEpcBytes(epc);

		byte[] rssi = null;

		// The buffer holds a 12-byte TID only when it has room for 2 PC bytes, the EPC and 12
		// bytes; with a 12-byte EPC that is 26 bytes.
		if (tagBuffLen >= (2 + len + 12)) {

			byte[] tid = Arrays.copyOfRange(tagBuff, 2 + len, 2 + len + 12);// 标签TID数据
			uhfTagInfo.setTid(StringUtility.bytes2HexString2(tid, tid.length));
			uhfTagInfo.setTidBytes(tid);

			// 检查是否有用户数据读数据
			if (tagBuffLen - 3 > 14 + len) {
				int userEnd = tagBuffLen - 2;
				byte[] user = Arrays.copyOfRange(tagBuff, 2 + len + 12, userEnd);// user数据
				uhfTagInfo.setUser(StringUtility.bytes2HexString2(user, user.length));
				if (tagBuffLen >= userEnd + 2) {
					rssi = Arrays.copyOfRange(tagBuff, userEnd, userEnd + 2);// 标签rssi
				}

			} else {
				if (tagBuffLen >= 2 + len + 12 + 2) {
					rssi = Arrays.copyOfRange(tagBuff, 2 + len + 12, 2 + len + 12 + 2);// 标签rssi
				}
			}

		} else {
			// 没有读到tid
			if (tagBuffLen >= (2 + len + 2)) {
				rssi = Arrays.copyOfRange(tagBuff, 2 + len, 2 + len + 2);// 标签rssi
			}
		}

		/* 解析rssi */
		if (rssi != null) {
			// Uses the same RSSI formula as inventorySingleTag: (65535 - raw) / 10 with a minus
			// sign added, and "N/A" outside the range (0, 200).
			float rssiD = (65535 - Integer.parseInt(StringUtility.bytes2HexString2(rssi, rssi.length), 16)) / 10.0f;
			String rssis = null;
			if (rssiD >= 200 || rssiD <= 0) {
				rssis = "N/A";
			} else {
				DecimalFormat decimalFormat = new DecimalFormat("##0.00");
				rssis = "-" + decimalFormat.format(rssiD);

			}
			uhfTagInfo.setRssi(rssis);
		}
		/* end */

			if (uhfTagInfo.getEPC() == null
					|| uhfTagInfo.getEPC().isEmpty()) { //过滤掉长度为空的数据
				// A tag with an empty EPC is returned as null and then left out of the batch list
				// by the caller.
				return null;
			}

		return uhfTagInfo;
	}

	/**
	 * Appends the timestamped text to a fixed file, opening and closing the stream on every call;
	 * an IOException is printed and not thrown.
	 */
	private void log(String str) {
		String path = "/home/developer/eclipse-workspace/deviceJar/MakefileUHF/jni/uhf_jni_log2.txt";
		File file = new File(path);
		try {
			String msg = getDateTime() + str;
			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write(msg.getBytes());
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a prefix of the form "yyyy-MM-dd HH:mm:ss" plus two spaces, using a new formatter on
	 * each call.
	 */
	private String getDateTime() {
		SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date dt = new Date();
		String msg = sdfs.format(dt) + "  ";
		return msg;
	}

	/**
	 * 触发蜂鸣和震动
	 * @param delayMSec -蜂鸣持续时间，单位毫秒
	 * @return
	 */
	public boolean triggerBeep(int delayMSec) {
		// The first argument is fixed at 1; only the duration comes from the caller.
		int ret = getDeviceAPI().UHFSetBeep((byte)1,delayMSec);

		if (ret == 0) {
			return true;
		}
		return false;
	}
	/**
	 * 设置LED
	 * @param dValue
	 * @return
	 */
	public boolean setLed(int dValue){
		// Sends the caller's value as the LED mode, with timing and repeat set to 0; blinkOfLed
		// uses the same call with mode 2 and its own timings.
		int ret = getDeviceAPI().UHFSetLed((byte)dValue,0,0,0);

		if (ret == 0) {
			return true;
		}
		return false;
	}
	/**
	 * 闪烁
	 * @param ondelayMSec 打开时间
	 * @param offdelayMSec 关闭时间
	 * @param repeat 重复次数
	 * @return
	 */
	public boolean blinkOfLed(int ondelayMSec,int offdelayMSec,int repeat){
		int ret = getDeviceAPI().UHFSetLed((byte)2,ondelayMSec,offdelayMSec,repeat);

		if (ret == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean uhfJump2BootToSTM32() {
		int ret = getDeviceAPI().UHFJump2BootSTM32();
		System.out.println("UHFJump2BootSTM32 result="+ret);
		if (ret == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Duplicate-filter mode, from 0 to 2, set by setFilterRepeatData.
	 */
	int isFilterRepeatBank = 0;
    /**
     * 设置盘点到的数据是否去重复，功能开启需要耗费盘点设别的时间
     * @param bank:0 不过滤,1：根据pc+epc去重,2：根据pc+epc+Tid去重
     */
    public void setFilterRepeatData(int bank){
        // Values outside 0..2 throw. Mode 0 only clears a list that already exists, while modes 1
        // and 2 create the list if needed, and every valid call leaves the list empty.
        if (bank < 0 || bank > 2) {
            throw new IllegalArgumentException("bank invalid!");
        }
        this.isFilterRepeatBank = bank;
        if (isFilterRepeatBank  == 0) {
            if (uhfinfoList == null) {
                return;
            }
        } else if (uhfinfoList == null) {
			uhfinfoList = new ArrayList<UHFTAGInfo>();
		}
        uhfinfoList.clear();
    }


	private InventoryThread inventoryThread = null;

	/**
	 * Creates a thread only when none exists, so repeated starts cannot run two threads at once.
	 * stopInventoryThread sets the field to null so the next inventory gets a new thread.
	 */
	private void startInventoryThread() {
		if (inventoryThread == null) {
			inventoryThread = new InventoryThread(this);
			inventoryThread.start();
		}
	}

	private void stopInventoryThread() {
		if (inventoryThread != null) {
			inventoryThread.stopThread();
			inventoryThread = null;
		}
	}

    /**
     * Stays null until setFilterRepeatData picks a nonzero mode; startInventoryTag clears it when
     * it exists.
     */
    protected List<UHFTAGInfo> uhfinfoList = null;

}
