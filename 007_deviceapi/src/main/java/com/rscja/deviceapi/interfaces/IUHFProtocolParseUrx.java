/*
 * Pairs each URx operation with a builder that returns the frame bytes to send and a parser that
 * takes the reader's reply. Set parsers return success as a boolean, and get parsers return the
 * decoded value as UhfIpConfig, int, int[] or byte[]. A caller sends a builder's output, then
 * hands the reply bytes to the parser of the same operation. It covers reader and destination IP,
 * beeper status, soft reset, antennas, antenna work time, work mode, trigger parameters and IO
 * control.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UhfIpConfig;

/**
 * Frame builders and reply parsers of the URx fixed readers: network settings, beeper, soft reset,
 * antennas, work mode, trigger parameters and IO.
 */
public interface IUHFProtocolParseUrx extends IUHFProtocolParse {
	byte[] setReaderIpSendData(UhfIpConfig uhfconfig);

	boolean parseSetReaderIpData(byte[] inData);

	byte[] getReaderIpSendData();

	UhfIpConfig parseGetReaderIpData(byte[] inData);

	byte[] setReaderDestIpSendData(UhfIpConfig uhfconfig);

	boolean parseSetReaderDestIpData(byte[] inData);

	byte[] getReaderDestIpSendData();

	UhfIpConfig parseGetReaderDestIpData(byte[] inData);

	byte[] getReaderBeepStatusSendData();

	int parseGetReaderBeepStatusData(byte[] inData);

	byte[] getSetSoftResetSendData();

	boolean parseSetSoftResetData(byte[] inData);

	/**
	 * The saveflag char travels in the frame together with the antenna states.
	 */
	byte[] setAntSendData(char saveflag, byte[] antStatus);

	boolean parseSetAntData(byte[] inData);

	byte[] getAntSendData();

	byte[] parseGetAntData(byte[] inData);

	byte[] setAntWorkTimeSendData(byte antnum, int WorkTime);

	boolean parseSetAntWorkTimeReceiveData(byte[] inData);

	byte[] getAntWorkTimeSendData(byte antnum);

	int parseGetAntWorkTimeReceiveData(byte[] inData);

	byte[] getWorkModeSendData();

	int parseGetWorkModeReceiveData(byte[] inData);

	byte[] setWorkModeSendData(int mode);

	boolean parseSetWorkModeReceiveData(byte[] inData);

	/**
	 * Takes the same four parameters, in the same order, as IUHFURx.setTriggerWorkModePara.
	 */
	byte[] setTriggerWorkModeParaSendData(int input, int workTime, int waitTime, int receiveMode);

	boolean parseSetTriggerWorkModeParaReceiveData(byte[] inData);

	byte[] getTriggerWorkModeParaSendData();

	int[] parseGetTriggerWorkModeParaReceiveData(byte[] inData);

	byte[] getIOControlSendData();

	byte[] parseGetIOControlReceiveData(byte[] inData);

	/**
	 * Sets both outputs and the relay in one frame, where IUHFURx exposes only setRelayStatus.
	 */
	byte[] setIOControlSendData(byte output1, byte output2, byte relayStatus);

	boolean parseSetIOControlReceiveData(byte[] inData);
}
