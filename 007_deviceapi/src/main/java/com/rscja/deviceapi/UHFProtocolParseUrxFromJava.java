/*
 * Builds outgoing command payloads for a UHF reader and checks or decodes the matching replies,
 * covering network address, antennas, work mode, trigger input, GPIO, beeper and soft reset. Each
 * send method fills a small payload and passes it with a command code to the inherited
 * makeSendData. Each parse method unwraps a reply with the inherited parseData and the expected
 * reply code. Most settings share command 0xA1 and reply 0xA2, with the first payload byte
 * choosing the sub-command. Replies to set calls count as success when their first byte is 0x01,
 * while replies to get calls echo the sub-command byte.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UhfIpConfig;
import com.rscja.deviceapi.interfaces.IUHFProtocolParseUrx;
import com.rscja.utility.LogUtility;

/**
 * UHF Java parsing class
 */
public class UHFProtocolParseUrxFromJava extends UHFProtocolParseFromJava implements IUHFProtocolParseUrx{
	/**
	 * Shared instance, created on the first getInstance call and returned by every later one.
	 */
	private static UHFProtocolParseUrxFromJava single = null;
	private String TAG = "DeviceAPI_Parse_Java";
	/**
	 * Read once per instance when it is constructed, so later changes to the debug setting do not
	 * reach it.
	 */
	private final boolean isDebug = LogUtility.isDebug();
	protected UHFProtocolParseUrxFromJava(){
	}

	/**
	 * Lazily creates the single instance; the constructor is protected, so subclasses can still
	 * create their own.
	 */
	public static synchronized UHFProtocolParseUrxFromJava getInstance() {
		if (single == null) {
			synchronized (UHFProtocolParseUrxFromJava.class) {
				if (single == null) {
					single = new UHFProtocolParseUrxFromJava();
				}
			}
		}
		return single;
	}
	
	@Override
	public byte[] setReaderIpSendData(UhfIpConfig uhfconfig) {
		// A null IP gives null with nothing sent; fewer than four dotted parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		if(uhfconfig.getIp() == null) return null;
		String[] ipStrings = uhfconfig.getIp().split("\\.");
        byte[] sbuf = new byte[7];
        sbuf[0] = 0x01;
        sbuf[1] = (byte) Integer.parseInt(ipStrings[0]);
        sbuf[2] = (byte) Integer.parseInt(ipStrings[1]);
        sbuf[3] = (byte) Integer.parseInt(ipStrings[2]);
        sbuf[4] = (byte) Integer.parseInt(ipStrings[3]);
        // The port goes out high byte first: 8888 (0x22B8) becomes 0x22 then 0xB8, and any bits
        // above 16 are dropped.
        sbuf[5] = (byte)((uhfconfig.getPort() >> 8) & 0xff);
        sbuf[6] = (byte)(uhfconfig.getPort() & 0xff);
		return makeSendData(0xA1,sbuf);
	}

	@Override
	public boolean parseSetReaderIpData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		// Success needs a reply under code 0xA2 whose first byte is 0x01; a null or empty payload
		// gives false.
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}

	@Override
	public byte[] getReaderIpSendData() {
		byte[] sbuf = new byte[1];
		sbuf[0] = 0x02;
		return makeSendData(0xA1,sbuf);
	}

	@Override
	public UhfIpConfig parseGetReaderIpData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		// Needs the echoed sub-command 0x02 followed by four address bytes and two port bytes.
		if(data != null && data.length >= 7 && data[0] == 0x02)
		{
			StringBuilder sBuilderIP = new StringBuilder();
			// Masking with 0xff makes each octet unsigned, so byte 0xC0 prints as 192 rather than
			// -64.
			sBuilderIP.append(data[1] & 0xff);
			sBuilderIP.append(".");
			sBuilderIP.append(data[2] & 0xff);
			sBuilderIP.append(".");
			sBuilderIP.append(data[3] & 0xff);
			sBuilderIP.append(".");
			sBuilderIP.append(data[4] & 0xff);
			// Rebuilds the port high byte first, so 0x22, 0xB8 gives 8888.
			int port = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
			return new UhfIpConfig(sBuilderIP.toString(),port);
		}
		return null;
	}

	@Override
	public byte[] setReaderDestIpSendData(UhfIpConfig uhfconfig) {
		if(uhfconfig.getIp() == null) return null;
		String[] ipStrings = uhfconfig.getIp().split("\\.");
        byte[] sbuf = new byte[7];
        // Sub-command 0x03 uses the same seven-byte layout as the reader address, but sets the
        // destination address instead.
        sbuf[0] = 0x03;
        sbuf[1] = (byte) Integer.parseInt(ipStrings[0]);
        sbuf[2] = (byte) Integer.parseInt(ipStrings[1]);
        sbuf[3] = (byte) Integer.parseInt(ipStrings[2]);
        sbuf[4] = (byte) Integer.parseInt(ipStrings[3]);
        sbuf[5] = (byte)((uhfconfig.getPort() >> 8) & 0xff);
        sbuf[6] = (byte)(uhfconfig.getPort() & 0xff);
		return makeSendData(0xA1,sbuf);
	}

	@Override
	public boolean parseSetReaderDestIpData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}

	@Override
	public byte[] getReaderDestIpSendData() {
		byte[] sbuf = new byte[1];
		sbuf[0] = 0x04;
		return makeSendData(0xA1,sbuf);
	}
	
	@Override
	public UhfIpConfig parseGetReaderDestIpData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		// Decodes the same way as the reader address reply, but expects the echoed sub-command
		// 0x04.
		if(data != null && data.length >= 7 && data[0] == 0x04)
		{
			StringBuilder sBuilderIP = new StringBuilder();
			sBuilderIP.append(data[1] & 0xff);
			sBuilderIP.append(".");
			sBuilderIP.append(data[2] & 0xff);
			sBuilderIP.append(".");
			sBuilderIP.append(data[3] & 0xff);
			sBuilderIP.append(".");
			sBuilderIP.append(data[4] & 0xff);
			int port = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
			return new UhfIpConfig(sBuilderIP.toString(),port);
		}
		return null;
	}

	@Override
	public byte[] getReaderBeepStatusSendData() {
		byte[] sbuf = new byte[1];
		sbuf[0] = 0x08;
		return makeSendData(0xA1,sbuf);
	}

	@Override
	public int parseGetReaderBeepStatusData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		if(data != null && data.length > 1 && data[0] == 0x08)
		{
			// Returns the status byte as unsigned, 0 to 255, so -1 can only mean a missing or
			// wrong reply.
			return ((data[1] & 0xff));
		}
		return -1;
	}

	@Override
	public byte[] getSetSoftResetSendData() {
		// Soft reset sends no payload under code 0x74, and its reply is checked under 0x75.
		byte[] sbuf = new byte[0];
		return makeSendData(0x74,sbuf);
	}

	@Override
	public boolean parseSetSoftResetData(byte[] inData) {
		byte[] data =  parseData(0x75,inData);
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public byte[] setAntSendData(char saveflag, byte[] antStatus) {
		byte[] sbuf = new byte[3];
		// The save flag char is cut to its low 8 bits; antStatus needs at least two bytes, or an
		// ArrayIndexOutOfBoundsException is thrown.
		sbuf[0] = (byte) saveflag;
		sbuf[1] = antStatus[0];
		sbuf[2] = antStatus[1];
        return makeSendData(0x28,sbuf);
	}

	@Override
	public boolean parseSetAntData(byte[] inData) {
		byte[] data =  parseData(0x29,inData);
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}

	@Override
	public byte[] getAntSendData(){
		byte[] sbuf = new byte[0];
		return makeSendData(0x2a,sbuf);
	}

	@Override
	public byte[] parseGetAntData(byte[] inData) {
		byte[] data =  parseData(0x2b,inData);
		// Returns the raw reply payload with no status byte check, as long as it holds more than
		// one byte.
		if(data != null && data.length > 1)
		{
			return data;
		}
		return null;
	}
	
	@Override
	public byte[] setAntWorkTimeSendData(byte antnum,int WorkTime) {
		byte saveflag = 1;
		byte[] sbuf = new byte[3];
        // Puts the fixed save flag 1 in the high nibble and the antenna number in the low nibble:
        // antenna 3 gives 0x13, and numbers above 0x0F run into the flag bits.
        sbuf[0] = (byte) ((saveflag << 4) | antnum);
        // Work time goes out as 16 bits, high byte first: 1000 becomes 0x03, 0xE8.
        sbuf[1] = (byte) ((WorkTime >> 8) & 0xff);
        sbuf[2] = (byte) (WorkTime & 0xff);
		return makeSendData(0x4A,sbuf);
	}

	@Override
	public boolean parseSetAntWorkTimeReceiveData(byte[] inData) {
		byte[] data =  parseData(0x4B,inData);
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}

	@Override
	public byte[] getAntWorkTimeSendData(byte antnum) {
		byte[] sbuf = new byte[2];
		sbuf[0] = antnum;
		sbuf[1] = 0;
		return makeSendData(0x4c,sbuf); // 读取天线盘点时间
	}

	@Override
	public int parseGetAntWorkTimeReceiveData(byte[] inData) {
		byte[] data =  parseData(0x4d,inData);
		// The reply layout is status 0x01, the antenna byte, then a 16-bit time sent high byte
		// first; a failure gives -1.
		if(data != null && data.length >= 4 && data[0] == 0x01)
		{
			byte ant = data[1];
			return (((data[2] & 0xff) << 8) |(data[3] & 0xff));
		}
		return -1;
	}

	@Override
	public byte[] getWorkModeSendData() {
		byte[] sbuf = new byte[1];
		sbuf[0] = 0x06;
		return makeSendData(0xA1,sbuf); // 读取工作模式
	}

	@Override
	public int parseGetWorkModeReceiveData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		if(data != null && data.length >= 2 && data[0] == 0x06)
		{
			return ((data[1] & 0xff));
		}
		return -1;
	}

	@Override
	public byte[] setWorkModeSendData(int mode) {
		byte[] sbuf = new byte[2];
		sbuf[0] = 0x05;
		// Only the low 8 bits of mode are sent.
		sbuf[1] = (byte) mode;
		return makeSendData(0xA1,sbuf); // 设置工作模式
	}

	@Override
	public boolean parseSetWorkModeReceiveData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public byte[] setTriggerWorkModeParaSendData(int input, int workTime, int waitTime, int receiveMode) {
		// Eight bytes are allocated but only seven are written, so the last byte is sent as zero.
		byte[] sbuf = new byte[8];
		sbuf[0] = 0x0B;
		sbuf[1] = (byte) input;
		sbuf[2] = (byte) ((workTime >> 8) & 0xff);
		sbuf[3] = (byte) (workTime & 0xff);
		sbuf[4] = (byte) ((waitTime >> 8) & 0xff);
		sbuf[5] = (byte) (waitTime & 0xff);
		sbuf[6] = (byte) receiveMode;
		return makeSendData(0xA1,sbuf);
	}

	@Override
	public boolean parseSetTriggerWorkModeParaReceiveData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public byte[] getTriggerWorkModeParaSendData() {
		byte[] sbuf = new byte[1];
		sbuf[0] = 0x0C;
		return makeSendData(0xA1,sbuf); // 读取输入触发工作模式参数
	}

	@Override
	public int[] parseGetTriggerWorkModeParaReceiveData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		// The reply holds the input, the work time and wait time as unsigned 16-bit values (high
		// byte first), and the receive mode, after the 0x0C echo.
		if(data != null && data.length >= 7 && data[0] == 0x0C)
		{
			int[] result = new int[4];
			result[0] = data[1];
			result[1] = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
			result[2] = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
			result[3] = data[6];
			return result;
		}
		return null;
	}
	
	@Override
	public byte[] getIOControlSendData() {
		byte[] sbuf = new byte[1];
		sbuf[0] = 0x0A;
		return makeSendData(0xA1,sbuf); // 读取GPIO控制
	}

	@Override
	public byte[] parseGetIOControlReceiveData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		if(data != null && data.length >= 3 && data[0] == 0x0A)
		{
			// Returns the two state bytes that follow the 0x0A echo.
			byte[] result = new byte[2];
			result[0] = data[1];
			result[1] = data[2];
			return result;
		}
		return null;
	}

	@Override
	public byte[] setIOControlSendData(byte output1, byte output2, byte relayStatus) {
		byte[] sbuf = new byte[4];
		// Sub-command 0x09 is followed by the two output bytes and the relay status, sent
		// unchanged.
		sbuf[0] = 0x09;
		sbuf[1] = output1;
		sbuf[2] = output2;
		sbuf[3] = relayStatus;
		return makeSendData(0xA1,sbuf); // 设置GPIO控制
	}

	@Override
	public boolean parseSetIOControlReceiveData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public byte[] getBeepSendData(boolean isOpen) {
		byte[] sbuf = new byte[2];
		sbuf[0] = 0x07;
		// The beeper is turned on with 0x01 and off with 0x00 after sub-command 0x07.
		sbuf[1] = isOpen ? (byte)0x01 : 0;
		return makeSendData(0xA1,sbuf); // 蜂鸣器设置
	}

	@Override
	public boolean parseBeepData(byte[] inData) {
		byte[] data =  parseData(0xA2,inData);
		if(data != null && data.length > 0 && data[0] == 0x01)
		{
			return true;
		}
		return false;
	}
}
