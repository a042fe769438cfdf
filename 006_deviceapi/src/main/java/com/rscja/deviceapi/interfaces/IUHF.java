/*
 * Declares the UHF reader contract. init powers the device and free releases it. In between,
 * callers set power, band, protocol, Gen2 and read modes, then read, write, lock, erase or kill
 * tags, optionally selecting a target with a filter bank, start address and bit count. Continuous
 * inventory is bracketed by startInventoryTag and stopInventory, with readTagFromBuffer or a list
 * variant drained in between. Members with default bodies return false, null or -1 unless an
 * implementation overrides them, so callers must treat those values as not handled.
 */
package com.rscja.deviceapi.interfaces;

import android.content.Context;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 超高频接口
 *
 */

public interface IUHF {

	/**
	 * 初始化设备并上电
	 * 
	 * @return true:成功 false:失败
	 */
	boolean init(Context context);

	/**
	 * 释放硬件资源，断电
	 * 
	 * @return true:成功 false:失败
	 */
	boolean free();

	/**
	 * 获取UHF模块软件版本
	 * 
	 * @return :成功：模块版本 失败：null
	 */
	String getVersion();

	/**
	 * 获取当前射频发射功率
	 * 
	 * @return :成功：返回当前功率
	 */
	int getPower();

	/**
	 * 设置功率
	 * 
	 * @param power
	 *            功率
	 * @return true:成功 false:失败
	 */
	boolean setPower(int power);
	
	/**
	 * 获取频段
	 * 
	 * @return 成功返回频段标识
	 */
	int getFrequencyMode();
	
	/**
	 * 设置频段
	 * 
	 * @param frequencyMode 频段标识
	 * @return true:成功 false:失败
	 */
	default boolean setFrequencyMode(byte frequencyMode) {
		return false;
	}

	/**
	 * Same false default as the byte overload, so an implementation has to override whichever
	 * overload its callers use.
	 */
	default boolean setFrequencyMode(int frequencyMode) {
		return false;
	}
	
	/**
	 * 开始连续寻卡，后续连续调用readTagFromBuffer()接口读出寻卡结果
	 * @return true:成功 false:失败
	 */
	boolean startInventoryTag();
	
    /**
	 * 从buffer中获取寻到的一张标签信息,调用startInventoryTag()启动连续寻卡
	 * 
	 * @return 成功：寻到的标签信息(返回null表示未寻到标签或者调用该接口时未调用startInventoryTag()接口启动连续寻卡)，失败：null
	 */
    UHFTAGInfo readTagFromBuffer();
    
    /**
     * 从buffer中获取寻到的标签信息列表,调用startInventoryTag()启动连续寻卡
     * 
     * @return 成功：寻到的标签信息列表
     */
	default List<UHFTAGInfo> readTagFromBufferList() {
		// The default is null, not an empty list, so callers must null-check before iterating.
		return null;
	}

	/**
	 * Same null default as readTagFromBufferList.
	 */
	default List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
		return null;
	}
	
	/**
	 * 停止连续寻卡
	 * @return true:成功 false:失败
	 */
	boolean stopInventory();

	/**
	 * Memory bank codes for the int bank parameters below: 0 reserved, 1 EPC, 2 TID, 3 user.
	 */
	int BankEnum_RESERVED = 0x00;
	int BankEnum_EPC = 0x01;
	int BankEnum_TID = 0x02;
	int BankEnum_USER = 0x03;

	/**
	 * Lock modes, spaced by 0x10, which generateLockCode combines with the list of bank codes into
	 * the lock code string.
	 */
	int LockMode_LOCK = 0x10;
	int LockMode_OPEN = 0x20;
	int LockMode_PLOCK = 0x30;
	int LockMode_POPEN = 0x40;
	String generateLockCode(ArrayList<Integer> banks, int lockMode);
	boolean lockMem(String accessPwd, int pointer, int len, int dataType, String pwd,
					String accessPwdIso7816);

	boolean lockMem(String password, String accessPwdIso7816);

    int LockBank_KILL = 0x10; //锁销毁区
	int LockBank_ACCESS = 0x20; //锁访问区
	int LockBank_EPC = 0x30; //锁EPC区
	int LockBank_TID = 0x40; //锁TID区
	int LockBank_USER = 0x50; //锁用户区
    /**
     * Takes one of the LockBank_* values; the eight-argument overload also takes pc, a filter bank
     * and start, and resetType.
     */
    boolean uhfGBTagLock(String lockPwd, int lockBank, int setProtectState, int setProtectType);


    boolean uhfGBTagLock(String code, int lockBank, int setProtectState, int setProtectType, String pc, int filterBank, int filterStart, int resetType);
	UHFTAGInfo inventorySingleTag();
	
    String readData(String password, int memBank, int address, int cnt);
	/**
	 * Start addresses and counts are in words (wordCnt), while filter lengths are in bits
	 * (filterBitCnt).
	 */
	String readData(String password, int memBank, int startAddr, int wordCnt, String pc, int filterBank, int filterStartAddr, int filterBitCnt);
	
	
	boolean writeData(String password, int memBank, int startAddr, int wordCnt, String hexData);

	boolean writeData(String password, int memBank, int startAddr, int wordCnt, String hexData, int filterBank, int filterStartAddr, int filterBitCnt, String pc);
	
    boolean blockWriteData(String password, int memBank, int startAddr, int wordCnt, String hexData, int filterBank, int filterStartAddr, int filterBitCnt, String pc);
	
	boolean eraseData(String password, int memBank, int startAddr, int wordCnt, String pc, int filterBank, int filterStartAddr, int filterBitCnt);
	
    /**
     * Takes the same bank, start and bit-count triple that the filter overloads of read, write,
     * erase and kill take per call.
     */
    boolean setFilter(int memBank, int startAddr, int bitCnt, String hexData);
	
	boolean killTag(String password);
	
	boolean killTag(String password, int filterBank, int filterStartAddr, int filterBitCnt, String pc);

	/**
	 * 设置协议
	 * @param baudrate 波特率
	 * @return true:成功 false:失败
	 */
	boolean setProtocol(int baudrate);
	
	/**
	 * 获取协议
	 */
	int getProtocol();


	/**
	 * 设置跳频
	 * @param
	 * 		ch_hop: 跳频
	 */
    boolean setFreHop(float ch_hop);

	/**
	 * 设置邻频模式
	 * @param
	 * 		mode: 邻频模式
	 */
	boolean setRFLink(int mode);

	/**
	 * 获取邻频模式
	 * @return
	 * 		mode: 邻频模式
	 */
	int getRFLink();
	/**
	 * 设置FastID模式
	 * @param enable 	可用
	 * @return
	 * 		true:成功 false:失败
	 */
	boolean setFastID(boolean enable);
	
	/**
	 * 设置标签聚焦
	 * @param enable 	可用
	 * @return
	 * 		true:成功 false:失败
	 */
	boolean setTagFocus(boolean enable);
	
	/**
	 * 设置读取 EPC 模式
	 * @return
	 * 		true:成功 false:失败
	 */
	boolean setEPCMode();
	
	/**
	 * 设置读取 EPC，TID模式
	 * @return
	 * 		true:成功 false:失败
	 */
	boolean setEPCAndTIDMode();
	
	/**
	 * 设置读取 EPC，TID，用户区模式
	 * @param startAddr 从哪个地址开始
	 * @param len 读取的长度
	 * @return
	 * 		true:成功 false:失败
	 */
	boolean setEPCAndTIDUserMode(int startAddr, int len);

	
	/**
	 * 获取温度
	 * @return
	 *      温度
	 */
	int getTemperature();
	
	
	boolean uhfBlockPermalock(String password, int memBank, int blockPointer, int blockRange, String mask,int frameOption, int filterBank, int filterStartAddr, int filterBitLength, byte[] maskData);
	
	
	boolean setGen2(int q_value, int session, int target, int select,
			int dr, int m, int tr_ext, int trcal, int minTr, int maxTr,
			int streamCount, int streamLen, int streamStartAddr, int sel_area);

	char[] getGen2();
	
	boolean setPwm(int period ,int high);
	int[] getPwm();
	boolean setQTPara(boolean bSave);
	int[] getQTPara();

	/**
	 * This four-argument erase has no filter and returns false unless overridden, unlike the
	 * eight-argument eraseData that every implementation must provide.
	 */
	default boolean eraseData(String accessPwd, int bank, int ptr, int cnt) {
		return false;
	}

	default boolean setEPCAndTIDUserModeEx(int tidAddr, int tidLength, int userAddr, int userLength, int mode) {
		return false;
	}

	/**
	 * The four settings come back through the array arguments; the default returns -1 and fills
	 * none of them.
	 */
	default int getEPCAndTIDUserModeEx(int[] tidAddr, int[] tidLength, int[] userAddr, int[] userLength) {
		return -1;
	}

	byte[] getEPCAndTIDUserMode();

	int getCW();

	boolean setCW(int flag);

	boolean uhfJump2Boot();

	boolean uhfStartUpdate();

	boolean uhfUpdating(byte[] buff);

	boolean uhfStopUpdate();

	/**
	 * Null by default, and the callback setter below ignores its argument unless overridden.
	 */
	default ConnectionStatus getConnectStatus() {
		return null;
	}

	default void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
	}

	default boolean isWorking() {
		return false;
	}

	default boolean startLocation(Context context, String label, int bank, int ptr, IUHFLocationCallback callback) {
		return false;
	}

	default boolean stopLocation() {
		return false;
	}

	/**
	 * Flash defaults are false for delete, -1 for count and null for data. Their signatures match
	 * IR2's, so one class can implement both interfaces.
	 */
	default boolean deleteAllTagToFlash() {
		return false;
	}

	default int getAllTagTotalFromFlash() {
		return -1;
	}

	default List<UHFTAGInfo> getTagDataFromFlash() {
		return null;
	}
}
