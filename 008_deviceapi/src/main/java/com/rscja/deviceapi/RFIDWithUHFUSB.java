package com.rscja.deviceapi;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IR6;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.deviceapi.interfaces.KeyDownCallback;
import com.rscja.deviceapi.usb.USBUtil;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class RFIDWithUHFUSB implements IUHF, IR6 {
	public static final String ACTION_USB_PERMISSION = "com.rscja.USB_PERMISSION";
	// 打开USB信息：打开成功
	public static final int OPEN_SUCCESS = 0;
	// 打开USB信息：打开失败
	public static final int OPEN_FAIL = -1;
	// 打开USB信息：需要授权
	public static final int OPEN_REQUEST_PERMISSION = 1;
	private String TAG = "DeviceAPI_UHFUSB";
	private USBUtil usb = new USBUtil();
	private IUHFProtocolParse uhfProtocolParse = null;
	private static RFIDWithUHFUSB single = null;
	List<UHFTAGInfo> listUHFINFO = null;
	private final boolean isDebug = false;

	private RFIDWithUHFUSB() {

		// The parser builds each command frame and decodes its reply. Every device call below
		// pairs one of its SendData builders with the matching parse method.
		uhfProtocolParse = UHFProtocolParseUSB.getInstance_2();
	}

	/**
	 * 返回RFIDWithUHFUSB的唯一实例对象。
	 *
	 * @return RFIDWithUHFUSB的唯一实例对象。
	 */
	public synchronized static RFIDWithUHFUSB getInstance() {
		// The method itself is synchronized, so only one thread at a time reaches this check and
		// the instance is created once.
		if (single == null) {
			synchronized (RFIDWithUHFUSB.class) {
				if (single == null) {
					single = new RFIDWithUHFUSB();
				}
			}
		}
		return single;
	}

	/**
	 * Starts at OPEN_FAIL (-1) and changes only when an init call reaches openPort.
	 */
	private int errorCode = OPEN_FAIL;

	/**
	 * 获取初始化错误码
	 *
	 * @return 初始化错误码
	 */
	public int getInitErrCode() {
		return errorCode;
	}

	public boolean init(UsbDevice currDevice, Context context) {
		// A null context returns before errorCode is touched, so getInitErrCode keeps its previous
		// value.
		if (context == null) {
			return false;
		}

		usb.init(context);

		int reuslt = usb.openPort(currDevice);
		// errorCode records every openPort result, including OPEN_REQUEST_PERMISSION. init returns
		// false for that case too, so callers must read getInitErrCode to tell a failed open from
		// a pending permission request.
		errorCode = reuslt;
		if (reuslt == OPEN_SUCCESS) {
			return true;
		}

		return false;
	}

	/**
	 * 初始化，打开找到的第一个USB设备
	 *
	 * @param context 应用的Context
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean init(Context context) {
		if (context == null) {
			return false;
		}

		usb.init(context);

		// 枚举USB设备
		List<UsbDevice> deviceList = usb.getDeviceList(context);
		// When no device is found, init returns false and errorCode keeps its previous value.
		if (deviceList == null || deviceList.size() == 0) {
			return false;
		}
		// Only the first enumerated device is opened. To choose a different one, use
		// init(UsbDevice, Context).
		UsbDevice currDevice = deviceList.get(0);
		int reuslt = usb.openPort(currDevice);
		errorCode = reuslt;
		if (reuslt == OPEN_SUCCESS) {
			return true;
		}

		return false;

	}

	/**
	 * 释放超高频资源
	 *
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean free() {
		// Returns true whatever closeport did.
		usb.closeport();
		return true;
	}

	/**
	 * 获取超高频模块版本信息。
	 *
	 * @return 版本信息
	 */
	@Override
	public String getVersion() {
		// Every device query below follows this shape. A null or empty reply gives a fixed
		// fallback ("" here, and -1, false or null elsewhere), and the parser is called only on a
		// non-empty reply.
		byte[] sendData = uhfProtocolParse.getVersionSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseVersionData(inData);
		}
		return "";
	}

	/**
	 * 获取超高频发射功率
	 *
	 * @return 功率,错误返回-1
	 */
	@Override
	public int getPower() {
		byte[] sendData = uhfProtocolParse.getPowerSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseGetPowerData(inData);
		}
		return -1;
	}

	/**
	 * 设置超高频发射功率
	 *
	 * @param power 功率
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean setPower(int power) {
		byte[] sendData = uhfProtocolParse.setPowerSendData(power);
		byte[] inData = usb.sendAndReceive(sendData, false);
		// The condition is inverted but gives the same result as the other calls: no reply means
		// false.
		if (inData == null || inData.length <= 0) {
			return false;
		}
		return uhfProtocolParse.parseSetPowerData(inData);
	}

	@Override
	public int getFrequencyMode() {
		byte[] sendData = uhfProtocolParse.getFrequencyModeSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			byte mode = uhfProtocolParse.parseGetFrequencyModeData(inData);
			return mode == -1 ? -1 : mode & 0xFF;
		}
		return -1;
	}

	@Override
	public boolean setFrequencyMode(byte freMode) {
		byte[] sendData = uhfProtocolParse.setFrequencyModeSendData(freMode);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetFrequencyModeData(inData);
		}
		return false;
	}

	/**
	 * 开始盘存（连续读标签的EPC号）
	 *
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean startInventoryTag() {
		log("开始盘点startInventoryTag");
		// Dropping any leftover batch here keeps tags from an earlier inventory run from being
		// returned by readTagFromBuffer after a restart.
		listUHFINFO = null;
		byte[] sendData = uhfProtocolParse.getStartInventoryTagSendData();
		// The reply is ignored, so this returns true even when the reader did not answer.
		usb.sendAndReceive(sendData, false);
		return true;
	}

	/**
	 * 读取盘存标签缓存数据
	 *
	 * @return UHFTAGInfo
	 */
	@Override
	public UHFTAGInfo readTagFromBuffer() {
		// Tags come back from the reader in batches, and this list hands them out one per call.
		// Only when the list is empty is another batch requested, so one device read can feed
		// several calls.
		if (listUHFINFO != null && listUHFINFO.size() > 0) {
			UHFTAGInfo info = listUHFINFO.get(0);
			listUHFINFO.remove(0);
			return info;
		}

		listUHFINFO = readTagFromBufferList();

		if (listUHFINFO != null && listUHFINFO.size() > 0) {
			UHFTAGInfo info = listUHFINFO.get(0);
			listUHFINFO.remove(0);
			return info;
		}
		return null;
	}

	/**
	 * 读取盘存标签缓存数据
	 *
	 * @return List<UHFTAGInfo>
	 */
	public List<UHFTAGInfo> readTagFromBufferList() {
		byte[] sendData = uhfProtocolParse.getReadTagSendData();
		// This is the only call in the class that passes true as the second argument to
		// sendAndReceive.
		byte[] inData = usb.sendAndReceive(sendData, true);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseReadTagDataEPC_TID_USER(inData);
		}
		// No reply yields null, which readTagFromBuffer passes on as "no tag".
		return null;
	}

	/**
	 * 停止盘存
	 *
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean stopInventory() {
		byte[] sendData = uhfProtocolParse.getStopInventorySendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseStopInventoryData(inData);
		}
		return false;
	}

	/**
	 * 生成锁定代码
	 *
	 * @return 锁定代码
	 */
	@Override
	public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
		// Arguments are checked before the parser is called. A null or empty bank list, or a mode
		// other than 0x10, 0x20, 0x30 or 0x40, throws IllegalArgumentException.
		if (lockBank == null || lockBank.size() == 0) {
			throw new IllegalArgumentException();
		}

		switch (lockMode) {
			case 0x10:
			case 0x20:
			case 0x30:
			case 0x40:
				break;
			default:
				throw new IllegalArgumentException();
		}

		return uhfProtocolParse.generateLockCode(lockBank, lockMode);
	}

	/**
	 * 锁定标签
	 *
	 * @param accessPwd  访问密码
	 * @param bank       过滤的区域
	 * @param ptr        过滤的起始地址
	 * @param cnt        过滤的长度
	 * @param filterData 过滤的数据
	 * @param lockCode   锁定代码（可通过generateLockCode()获取）
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean lockMem(String accessPwd, int bank, int ptr, int cnt, String filterData, String lockCode) {
		byte[] sendData = uhfProtocolParse.getLockSendData(accessPwd, bank, ptr, cnt, filterData, lockCode);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseLockData(inData);
		}
		return false;
	}

	/**
	 * 锁定标签，不过滤
	 *
	 * @param accessPwd 访问密码
	 * @param lockCode  锁定代码（可通过generateLockCode()获取）
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean lockMem(String accessPwd, String lockCode) {

		// With a filter length of 0 the lock is sent without filtering, as the method doc states.
		int bank = 1;
		int ptr = 0;
		int cnt = 0;
		String filterData = "00";
		return lockMem(accessPwd, bank, ptr, cnt, filterData, lockCode);

	}

	/**
	 * 块永久锁定，此设备不支持，始终返回false
	 *
	 * @return false
	 */
	@Override
	public boolean uhfBlockPermalock(String accessPwd, int FilterBank, int FilterStartaddr, int FilterLen,
									 String FilterData, int ReadLock, int uBank, int uPtr, int uRange, byte[] uMaskbuf) {
		return false;
	}

	/**
	 * GB标签锁定标签，不过滤
	 *
	 * @param accessPwd 访问密码
	 * @param memory    存储器类型
	 * @param config    配置
	 * @param action    动作
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean uhfGBTagLock(String accessPwd, int memory, int config, int action) {
		// Unlike lockMem, the no-filter GB lock uses filter bank 0.
		int filterBank = 0;
		int filterPtr = 0;
		int filterCnt = 0;
		String filterData = "00";
		return uhfGBTagLock(accessPwd, filterBank, filterPtr, filterCnt, filterData, memory, config, action);
	}

	/**
	 * GB标签锁定标签带过滤
	 *
	 * @param accessPwd  访问密码
	 * @param filterBank 过滤存储器类型
	 * @param filterPtr  过滤起始地址
	 * @param filterCnt  过滤长度
	 * @param filterData 过滤数据
	 * @param memory     存储器类型
	 * @param config     配置
	 * @param action     动作
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean uhfGBTagLock(String accessPwd, int filterBank,
								int filterPtr, int filterCnt, String filterData,
								int memory, int config, int action) {
		// The (char) casts wrap out-of-range ints the same way, for example -1 becomes 0xFFFF.
		byte[] sendData = uhfProtocolParse.GBTagLockSendData(accessPwd, (char) filterBank,
				filterPtr, filterCnt, filterData, (char) memory, (char) config, (char) action);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseGBTagLockData(inData);
		}
		return false;
	}

	/**
	 * 单步盘存
	 *
	 * @return UHFTAGInfo 成功放回标签EpcData,失败返回null
	 */
	@Override
	public UHFTAGInfo inventorySingleTag() {
		byte[] sendData = uhfProtocolParse.getInventorySingleTagSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			UHFTAGInfo uhftagInfo = uhfProtocolParse.parseInventorySingleTagData(inData);
			return uhftagInfo;
		}
		return null;
	}

	/**
	 * 读取标签，不过滤
	 *
	 * @param accessPwd 访问密码
	 * @param bank      读取区域 0:RESERVE,1:EPC,2:TID,3:USER
	 * @param ptr       起始地址
	 * @param cnt       读出的数据长度cnt  (字为单位)
	 * @return 成功放回字符串，失败返回null
	 */
	@Override
	public String readData(String accessPwd, int bank, int ptr, int cnt) {
		// The no-filter pattern is the same here, except that the filter data is empty instead of
		// "00".
		int filterBank = 1;
		int filterPtr = 0;
		int filterCnt = 0;
		String filterData = "";
		return readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
	}

	/**
	 * 读取标签
	 *
	 * @param accessPwd  访问密码
	 * @param filterBank 过滤的区域
	 * @param filterPtr  过滤的起始地址
	 * @param filterCnt  过滤的长度
	 * @param filterData 过滤的数据
	 * @param bank       读取区域 0:RESERVE,1:EPC,2:TID,3:USER
	 * @param ptr        起始地址
	 * @param cnt        读出的数据长度cnt  (字为单位)
	 * @return 成功放回字符串，失败返回null
	 */
	@Override
	public String readData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int bank,
						   int ptr, int cnt) {
		byte[] sendData = uhfProtocolParse.getReadSendData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank,
				ptr, cnt);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseReadData(inData);
		}
		return null;
	}

	/**
	 * 写标签
	 *
	 * @param accessPwd 访问密码
	 * @param bank      写入的区域 0:RESERVE,1:EPC,2:TID,3:USER
	 * @param ptr       起始地址
	 * @param cnt       写入的长度
	 * @param writeData 写入的数据
	 * @return 成功返回true,失败返回false
	 */
	@Override
	public boolean writeData(String accessPwd, int bank, int ptr, int cnt, String writeData) {
		int filterBank = 1;
		int filterPtr = 0;
		int filterCnt = 0;
		String filterData = "00";
		return writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, writeData);

	}

	/**
	 * 写标签
	 *
	 * @param accessPwd  访问密码
	 * @param filterBank 过滤标签的区域
	 * @param filterPtr  过滤标签的起始地址
	 * @param filterCnt  过滤标签的长度
	 * @param filterData 过滤标签的数据
	 * @param bank       写入的区域 0:RESERVE,1:EPC,2:TID,3:USER
	 * @param ptr        起始地址
	 * @param cnt        写入的长度
	 * @param writeData  写入的数据
	 * @return 成功返回true,失败返回false
	 */
	@Override
	public boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
							 int bank, int ptr, int cnt, String writeData) {
		byte[] sendData = uhfProtocolParse.getWriteSendData(accessPwd, filterBank, filterPtr, filterCnt, filterData,
				bank, ptr, cnt, writeData);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseWriteData(inData);
		}
		return false;
	}

	/**
	 * 块写标签数据
	 *
	 * @param accessPwd  访问密码
	 * @param filterBank 过滤标签的区域
	 * @param filterPtr  过滤标签的起始地址
	 * @param filterCnt  过滤标签的长度
	 * @param filterData 过滤标签的数据
	 * @param bank       写入的区域 0:RESERVE,1:EPC,2:TID,3:USER
	 * @param ptr        起始地址
	 * @param cnt        写入的长度
	 * @param writeData  写入的数据
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean blockWriteData(String accessPwd, int filterBank,
								  int filterPtr, int filterCnt, String filterData,
								  int bank, int ptr, int cnt,
								  String writeData) {
		// filterBank, bank and cnt are narrowed to 16 bits unsigned. filterPtr and ptr stay int.
		byte[] sendData = uhfProtocolParse.blockWriteDataSendData(accessPwd, (char) filterBank,
				filterPtr, filterCnt, filterData, (char) bank, ptr,
				(char) cnt, writeData);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseBlockWriteData(inData);
		}
		return false;
	}

	/**
	 * 擦除标签数据
	 *
	 * @param accessPwd  访问密码
	 * @param filterBank 过滤区域
	 * @param filterPtr  过滤起始地址
	 * @param filterCnt  过滤长度
	 * @param filterData 过滤数据
	 * @param bank       存储区
	 * @param ptr        起始地址
	 * @param cnt        长度
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean eraseData(String accessPwd, int filterBank, int filterPtr,
							 int filterCnt, String filterData,
							 int bank, int ptr, int cnt) {
		byte[] sendData = uhfProtocolParse.blockEraseDataSendData(accessPwd,
				(char) filterBank, filterPtr, filterCnt,
				filterData, (char) bank, ptr,
				(char) cnt);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseBlockEraseDataData(inData);
		}
		return false;
	}

	/**
	 * set Select Parameter 设置盘存标签或锁定标签时的过滤功能
	 *
	 * @param bank 过滤区域
	 * @param ptr  过滤起始地址
	 * @param cnt  过滤的标签数据长度
	 * @param data 过滤的数据
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean setFilter(int bank, int ptr, int cnt, String data) {
		// Only bank is narrowed to char. ptr and cnt are passed as int.
		byte[] sendData = uhfProtocolParse.setFilterSendData((char) bank, ptr, cnt, data);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetFilterData(inData);
		}
		return false;
	}

	/**
	 * 销毁标签
	 *
	 * @param killPwd 销毁密码
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean killTag(String killPwd) {
		// The filter length is 0, so no filter is applied. The kill password is also passed in the
		// filterData position.
		int filterBank = 1;
		int filterPtr = 0;
		int filterCnt = 0;
		return killTag(killPwd, filterBank, filterPtr, filterCnt, killPwd);

	}

	/**
	 * 销毁标签
	 *
	 * @param accessPwd  销毁密码
	 * @param filterBank 过滤标签的区域
	 * @param filterPtr  过滤标签的起始地址
	 * @param filterCnt  过滤标签的长度
	 * @param filterData 过滤标签的数据
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean killTag(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
		byte[] sendData = uhfProtocolParse.getKillSendData(accessPwd, filterBank, filterPtr, filterCnt, filterData);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseKillData(inData);
		}
		return false;
	}

	/**
	 * set protocol 设置盘存标签或锁定标签时的协议
	 *
	 * @param protocol 协议
	 * @return true:成功 false:失败
	 */
	@Override
	public boolean setProtocol(int protocol) {
		byte[] sendData = uhfProtocolParse.setProtocolSendData(protocol);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetProtocolData(inData);
		}
		return false;
	}

	/**
	 * get protocol 获取盘存标签或锁定标签时的协议
	 *
	 * @return protocol or -1
	 */
	@Override
	public int getProtocol() {
		byte[] sendData = uhfProtocolParse.getProtocolSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseGetProtocolData(inData);
		}
		return -1;
	}

	/**
	 * 设置盘存数据内容模式EPC
	 *
	 * @return true or false
	 */
	@Override
	public boolean setEPCMode() {
		byte[] sendData = uhfProtocolParse.setEPCModeSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetEPCModeData(inData);
		}
		return false;
	}

	/**
	 * 设置盘存数据内容模式EPC+TID
	 *
	 * @return true or false
	 */
	@Override
	public boolean setEPCAndTIDMode() {
		byte[] sendData = uhfProtocolParse.setEPCAndTIDModeSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetEPCAndTIDModeData(inData);
		}
		return false;
	}

	/**
	 * 设置盘存数据内容模式自定义
	 *
	 * @return true or false
	 */
	@Override
	public boolean setEPCAndTIDUserMode(int user_prt, int user_len) {
		byte[] sendData = uhfProtocolParse.setEPCAndTIDUserModeSendData(user_prt, user_len);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetEPCAndTIDUserModeData(inData);
		}
		return false;
	}

	/**
	 * 获取模块温度
	 *
	 * @return 温度，错误返回-1
	 */
	@Override
	public int getTemperature() {
		byte[] sendData = uhfProtocolParse.getTemperatureSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseTemperatureData(inData);
		}
		return -1;
	}

	@Override
	public boolean setGen2(int target, int action, int t, int q, int startQ, int minQ, int maxQ, int dr, int coding, int p, int Sel, int Session, int g, int linkFrequency) {
		// Each (char) cast keeps the low 16 bits as an unsigned value, so -1 arrives as 0xFFFF and
		// 65536 arrives as 0.
		byte[] sendData = uhfProtocolParse.setGen2SendData((char) target, (char) action, (char) t, (char) q,
				(char) startQ, (char) minQ, (char) maxQ,
				(char) dr, (char) coding, (char) p, (char) Sel, (char) Session,
				(char) g, (char) linkFrequency);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetGen2Data(inData);
		}
		return false;
	}

	@Override
	public char[] getGen2() {
		byte[] sendData = uhfProtocolParse.getGen2SendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			// The parsed bytes are converted to chars. A null or empty parse result gives null,
			// the same as no reply.
			byte[] bData = uhfProtocolParse.parseGetGen2Data(inData);
			if (bData != null && bData.length > 0) {
				return StringUtility.bytesTochars(bData, bData.length);
			}
		}
		return null;
	}

	@Override
	public void setKeyEventCallback(KeyDownCallback KeyEventCallback) {
		if (usb != null) {
			usb.setKeyEventCallback(KeyEventCallback);
		}

	}

	/**
	 * Returns null only if usb is null. Otherwise the list comes directly from USBUtil.
	 */
	public List<UsbDevice> getUsbDeviceList(Context context) {
		if (usb != null) {
			return usb.getDeviceList(context);
		}
		return null;
	}

	/**
	 * 获取电池电量
	 *
	 * @return 电池电量，错误返回-1
	 */
	@Override
	public int getBattery() {
		byte[] sendData = uhfProtocolParse.getBatterySendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseBatteryData(inData);
		}
		return -1;
	}

	/**
	 * 设置蜂鸣器
	 *
	 * @param isOpen 是否打开蜂鸣器
	 * @return true or false
	 */
	@Override
	public boolean setBeep(boolean isOpen) {
		byte[] sendData = uhfProtocolParse.getBeepSendData(isOpen);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseBeepData(inData);
		}
		return false;
	}

	/**
	 * 返回扫描转化的字符串
	 *
	 * @return 条码字符串，失败返回null
	 */
	@Override
	public String scanBarcode() {
		// A null from scanBarcodeToBytes is returned as null. An empty array gives "".
		byte[] barcode = scanBarcodeToBytes();
		if (barcode != null) {
			// The bytes are decoded with the platform default charset, which is UTF-8 on Android.
			return new String(barcode);
		}
		return null;
	}

	/**
	 * 返回扫描转化的字节组
	 *
	 * @return 条码字节组，失败返回null
	 */
	@Override
	public byte[] scanBarcodeToBytes() {
		byte[] sendData = uhfProtocolParse.getScanBarcodeSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseBarcodeData(inData);
		}
		return null;
	}

	/**
	 * 设置连续波常开常闭
	 *
	 * @param flag 常开常闭
	 * @return true or false
	 */
	@Override
	public boolean setCW(int flag) {
		byte[] sendData = uhfProtocolParse.setCWSendData((char) flag);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetCWData(inData);
		}
		return false;
	}

	/**
	 * 获取连续波常开常闭
	 *
	 * @return 错误返回-1
	 */
	@Override
	public int getCW() {
		byte[] sendData = uhfProtocolParse.getCWSendData();
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseGetCWData(inData);
		}
		return -1;
	}

	/**
	 * 设置跳频点
	 *
	 * @param fre 频点
	 * @return true or false
	 */
	@Override
	public boolean setFreHop(float fre) {
		// The value is scaled by 1000 and truncated toward zero, so 920.125f becomes 920125.
		// Digits past the third decimal are lost, and a float stored just under the exact value
		// drops one unit.
		int f = (int) (fre * 1000);
		byte[] sendData = uhfProtocolParse.setJumpFrequencySendData(f);
		byte[] inData = usb.sendAndReceive(sendData, false);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetJumpFrequencyData(inData);
		}
		return false;
	}

	/**
	 * 设置pwm功率控制参数，此设备不支持，始终返回false
	 *
	 * @param WorkTime 工作时间
	 * @param WaitTime 等待时间
	 * @return false
	 */
	@Override
	public boolean setPwm(int WorkTime, int WaitTime) {

		return false;
	}

	/**
	 * 获取PWM功率参数，此设备不支持，始终返回null
	 *
	 * @return null
	 */
	@Override
	public int[] getPwm() {

		return null;
	}

	/**
	 * 设置防碰参数，此设备不支持，始终返回false
	 *
	 * @param enable true：打开防碰 false：关闭防碰
	 * @return false
	 */
	@Override
	public boolean setQTPara(boolean enable) {

		return false;
	}

	/**
	 * 获取防碰参数，此设备不支持，始终返回null
	 *
	 * @return null
	 */
	@Override
	public int[] getQTPara() {

		return null;
	}

	/**
	 * 设置射频速率，此设备不支持，始终返回false
	 *
	 * @param mode 射频速率
	 * @return false
	 */
	@Override
	public boolean setRFLink(int mode) {

		return false;
	}

	/**
	 * 获取射频速率，此设备不支持，始终返回0
	 *
	 * @return 0
	 */
	@Override
	public int getRFLink() {
		return 0;
	}

	/**
	 * 设置快速识别模式，此设备不支持，始终返回false
	 *
	 * @param enalbe 是否开启快速识别
	 * @return false
	 */
	@Override
	public boolean setFastID(boolean enalbe) {
		return false;
	}

	/**
	 * 设置聚焦模式，此设备不支持，始终返回false
	 *
	 * @param enalbe 是否开启聚焦模式
	 * @return false
	 */
	@Override
	public boolean setTagFocus(boolean enalbe) {
		return false;
	}

	/**
	 * uhfStartUpdate, uhfUpdating, uhfStopUpdate and uhfJump2Boot all return false without
	 * contacting the device.
	 */
	@Override
	public boolean uhfStartUpdate() {
		return false;
	}

	@Override
	public boolean uhfUpdating(byte[] buff) {
		return false;
	}

	@Override
	public boolean uhfStopUpdate() {
		return false;
	}

	@Override
	public boolean uhfJump2Boot() {
		return false;
	}

	// 日志输出已关闭
	private void log(String msg) {
	}

	/**
	 * Always null. The reader is never queried.
	 */
	@Override
	public byte[] getEPCAndTIDUserMode() {
		return null;
	}

}
