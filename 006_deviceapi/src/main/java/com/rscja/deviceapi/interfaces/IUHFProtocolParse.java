/*
 * Splits each reader command into two halves. A ...SendData method builds the byte frame to
 * transmit. A parse... method of the same command turns the reply frame into a boolean, int,
 * String, tag, list or raw bytes. The caller carries the bytes over its own transport, so each
 * builder call must be matched with the parser for the same command. Default members return null,
 * false or -1, meaning the implementation supplies no frame or decode for that command.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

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

	int parseGetProtocolData(byte[] data);

	/**
	 * The start frame's reply goes to parseStartInventoryTagData. While inventory runs,
	 * getReadTagSendData fetches buffered tags and getStopInventorySendData ends it, with its
	 * reply parsed by parseStopInventoryData.
	 */
	byte[] getStartInventoryTagSendData();

	boolean parseStartInventoryTagData(byte[] data);

	byte[] getInventorySingleTagSendData();

	byte[] getStopInventorySendData();

	byte[] getReadTagSendData();

	/**
	 * Two decoders for buffered tag replies: one yields EPC-only records, the other records
	 * carrying EPC, TID and user data.
	 */
	List<UHFTAGInfo> parseReadTagData_EPC(byte[] data);
	List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data);
	boolean parseStopInventoryData(byte[] data);

	byte[] getPowerSendData();
	/**
	 * The int argument is the power level. Its reply goes to parseSetPowerData, while
	 * getPowerSendData pairs with parseGetPowerData.
	 */
	byte[] setPowerSendData(int power);
	boolean parseSetPowerData(byte[] data);
    int parseGetPowerData(byte[] cmdData);


	byte[] getVersionSendData();
	String parseVersionData(byte[] cmdData);

	byte[] getFrequencyModeSendData();
	byte[] setFrequencyModeSendData(int frequencyMode);
	/**
	 * The get parser returns the band code as a byte, while the set builder takes it as an int.
	 */
	byte parseGetFrequencyModeData(byte[] cmdData);
	boolean parseSetFrequencyModeData(byte[] data);

	/**
	 * The reply to this beep frame is decoded by parseBeepData.
	 */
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

	/**
	 * Forwards to parseTemperatureData, so implementations only have to supply that method.
	 */
	default int parseTemperatureRecvData(byte[] cmdData) {
		return parseTemperatureData(cmdData);
	}

	/**
	 * Bank and lock fields are passed as char values; the reply goes to parseGBTagLockData.
	 */
	byte[] GBTagLockSendData(String pszuAccessPwd, char ufBank, int ufPtr, int ufCnt, String ufData, char jmemory, char jconfig, char jaction);

	byte[] UHFStopUpdateSendData();

	default byte[] blinkOfLedSendData(int onTime, int offTime, int repeat) {
		return null;
	}

	/**
	 * Block erase and block write share the filter and target arguments, with counts as char;
	 * replies go to parseBlockEraseDataData and parseBlockWriteData.
	 */
	byte[] blockEraseDataSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData, char bank, int ptr, char cnt);

	byte[] blockWriteDataSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData, char bank, int ptr, char cnt, String writeData);

	/**
	 * Flash builders pair with the parseBt... methods. parseBtGetTagDataFromFlashData returns raw
	 * bytes rather than tag objects.
	 */
	byte[] btDeleteAllTagToFlashSendData();

	byte[] btGetAllTagNumFromFlashSendData();

	default byte[] btGetNewTagNumFromFlashSendData() {
		return null;
	}

	byte[] btGetTagDataFromFlashSendData();

	default byte[] closeLedSendData() {
		return null;
	}

	byte[] getCWSendData();

	/**
	 * Reply is decoded by parseGetEPCTIDModeData, which returns raw bytes rather than a parsed
	 * mode.
	 */
	byte[] getEPCTIDModeSendData(char rev1, char rev2);

	byte[] getFastIDSendData();

	byte[] getGen2SendData();

	byte[] getRFLinkSendData();

	byte[] getReaderAwaitSleepTimeSendData();

	byte[] getSTM32VersionSendData();

	byte[] getTagfocusSendData();

	default byte[] openLedSendData() {
		return null;
	}

	default boolean parseBlinkOfLedData(byte[] src) {
		return false;
	}

	boolean parseBlockEraseDataData(byte[] inData);

	boolean parseBlockWriteData(byte[] inData);

	boolean parseBtDeleteAllTagToFlashData(byte[] inData);

	int parseBtGetAllTagNumFromFlashData(byte[] inData);

	default int parseBtGetNewTagNumFromFlashData(byte[] src) {
		return -1;
	}

	byte[] parseBtGetTagDataFromFlashData(byte[] inData);

	default boolean parseCloseLedData(byte[] src) {
		return false;
	}

	/**
	 * Decodes one tag per frame, unlike the list parsers above.
	 */
	UHFTAGInfo parseContinuousInventoryTagData(byte[] inData);

	boolean parseFastIdData(byte[] inData);

	boolean parseGBTagLockData(byte[] inData);

	int parseGetCWData(byte[] inData);

	byte[] parseGetEPCTIDModeData(byte[] inData);

	boolean parseGetFastIdData(byte[] inData);

	byte[] parseGetGen2Data(byte[] inData);

	default List<AntennaPowerEntity> parseGetPowerAllData(byte[] src) {
		return null;
	}

	int parseGetRFLinkData(byte[] inData);

	int parseGetReaderAwaitSleepTimeData(byte[] inData);

	int parseGetTagfocusData(byte[] inData);

	default boolean parseOpenLedData(byte[] src) {
		return false;
	}

	String parseSTM32VersionData(byte[] inData);

	default boolean parseSetBeepTimeOfDuration(byte[] src) {
		return false;
	}

	boolean parseSetCWData(byte[] inData);

	boolean parseSetEPCAndTIDModeData(byte[] inData);

	boolean parseSetEPCAndTIDUserModeData(byte[] inData);

	boolean parseSetEPCModeData(byte[] inData);

	boolean parseSetFilterData(byte[] inData);

	boolean parseSetGen2Data(byte[] inData);

	boolean parseSetJumpFrequencyData(byte[] inData);

	default boolean parseSetPowerAllDataData(byte[] src) {
		return false;
	}

	boolean parseSetR6WorkModeData(byte[] inData);

	boolean parseSetRFLinkData(byte[] inData);

	boolean parseSetReaderAwaitSleepTimeData(byte[] inData);

	boolean parseSetTagfocusData(byte[] inData);

	default byte[] parseTagBuff(byte[] src) {
		return null;
	}

	int parseTemperatureData(byte[] inData);

	boolean parseUHFJump2BootData(byte[] inData);

	boolean parseUHFStartUpdateData(byte[] inData);

	boolean parseUHFStopUpdateData(byte[] inData);

	boolean parseUHFUpdatingData(byte[] inData);

	default byte[] setBeepTimeOfDurationSendData(int time) {
		return null;
	}

	byte[] setCWSendData(char flag);

	byte[] setEPCAndTIDModeSendData();

	byte[] setEPCAndTIDUserModeSendData(int user_prt, int user_len);

	byte[] setEPCModeSendData();

	byte[] setFastIdSendData(int flag);

	byte[] setFilterSendData(char ufBank, int ufPtr, int datalen, String databuf);

	/**
	 * Both setGen2SendData forms default to null, so an implementation overrides the one its
	 * callers use.
	 */
	default byte[] setGen2SendData(Gen2Entity entity) {
		return null;
	}

	default byte[] setGen2SendData(char Target, char Action, char T, char Q_Q, char StartQ, char MinQ, char MaxQ, char D_D, char C_C, char P_P, char Sel, char Session, char G_G, char LF) {
		return null;
	}

	/**
	 * The reply goes to parseSetJumpFrequencyData.
	 */
	byte[] setJumpFrequencySendData(int Freqbuf);

	default byte[] setPowerAllSendData(List<AntennaPowerEntity> list) {
		return null;
	}

	/**
	 * Per-antenna form of setPowerSendData; setPowerAllSendData and parseGetPowerAllData carry all
	 * antennas as AntennaPowerEntity lists.
	 */
	default byte[] setPowerSendData(int antenna, int pwron) {
		return null;
	}

	byte[] setR6WorkmodeSendData(char flag);

	byte[] setRFLinkSendData(int mode);

	byte[] setReaderAwaitSleepTimeSendData(char time);

	byte[] setTagfocusSendData(char flag);

	/**
	 * These builders mirror IUHF's uhfJump2Boot, uhfStartUpdate, uhfUpdating and uhfStopUpdate,
	 * and their replies go to the matching parseUHF... methods.
	 */
	byte[] uhfJump2BootSendData(char flag);

	byte[] uhfStartUpdateSendData();

	byte[] uhfUpdatingSendData(byte[] buf);
}
