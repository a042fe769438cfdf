package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs builders of outgoing command frames (the SendData methods) with decoders of reader replies
 * (the parse methods). It sends nothing itself.
 */
public interface IUHFProtocolParse {
	boolean parseBeepData(byte[] data);

	byte[] parseBarcodeData(byte[] data);

	int parseBatteryData(byte[] data);

	boolean parseWriteData(byte[] data);

	String parseReadData(byte[] data);

	boolean parseLockData(byte[] data);

	boolean parseKillData(byte[] data);

	UHFTAGInfo parseInventorySingleTagData(byte[] data);

	boolean parseSetProtocolData(byte[] data);

	boolean parseGetProtocolData(byte[] data);

	byte[] getStartInventoryTagSendData();

	boolean parseStartInventoryTagData(byte[] data);

	byte[] getInventorySingleTagSendData();

	byte[] getStopInventorySendData();

	byte[] getReadTagSendData();

	/**
	 * There are two decoders for inventory replies: one for EPC-only data and one for EPC with TID
	 * and user data. The caller chooses which applies.
	 */
	List<UHFTAGInfo> parseReadTagData_EPC(byte[] data);
	List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data);
	boolean parseStopInventoryData(byte[] data);

	byte[] getPowerSendData();
	byte[] setPowerSendData(int power);
	boolean parseSetPowerData(byte[] data);
    int parseGetPowerData(byte[] cmdData);


	byte[] getVersionSendData();
	String parseVersionData(byte[] cmdData);

	byte[] getFrequencyModeSendData();
	byte[] setFrequencyModeSendData(int frequencyMode);
	/**
	 * Returns a byte, while IUHF.getFrequencyMode returns int and setFrequencyModeSendData takes
	 * int.
	 */
	byte parseGetFrequencyModeData(byte[] cmdData);
	boolean parseSetFrequencyModeData(byte[] data);

	byte[] getBeepSendData(boolean isCloseRfEnable);
	byte[] getScanBarcodeSendData();
	byte[] getBatterySendData();
	byte[] getWriteSendData(String password, int memBank, int startAddr, int wordCnt, String hexData, int filterBank, int filterStartAddr, int filterBitCnt, String pc);
	byte[] getReadSendData(String password, int memBank, int startAddr, int wordCnt, String pc, int filterBank, int filterStartAddr, int filterBitCnt);
	byte[] getLockSendData(String password, int memBank, int lockType, int lockAction, String pc, String oldpassword);
	String generateLockCode(ArrayList<Integer> banks, int lockMode);
	byte[] getKillSendData(String password, int filterBank, int filterStartAddr, int filterBitCnt, String pc);

    byte[] getProtocolSendData();
	byte[] setProtocolSendData(int baudrate);

	byte[] getTemperatureSendData();

	int parseTemperatureRecvData(byte[] cmdData);

}
