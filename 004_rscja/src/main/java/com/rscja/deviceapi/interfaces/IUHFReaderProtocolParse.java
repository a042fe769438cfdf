package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.GPIStateEntity;
import com.rscja.deviceapi.entity.ReaderIPEntity;

import java.util.List;

/**
 * Reader configuration frames (0xA1/0xA2) in the desktop parser's types; the generation of
 * IUHFProtocolParseUrx that UhfReaderProtocolParser implements.
 */
public interface IUHFReaderProtocolParse {
    byte[] setReaderIpSendData(ReaderIPEntity readerIP);

    boolean parseSetReaderIpData(byte[] data);

    byte[] getReaderIpSendData();

    ReaderIPEntity parseGetReaderIpData(byte[] data);

    byte[] setReaderDestIpSendData(ReaderIPEntity readerDestIP);

    boolean parseSetReaderDestIpData(byte[] data);

    byte[] getReaderDestIpSendData();

    ReaderIPEntity parseGetReaderDestIpData(byte[] data);

    byte[] getReaderBeepStatusSendData();

    int parseGetReaderBeepStatusData(byte[] data);

    byte[] getSetSoftResetSendData();

    boolean parseSetSoftResetData(byte[] data);

    byte[] setAntSendData(char key, byte[] data);

    boolean parseSetAntData(byte[] data);

    byte[] getAntSendData();

    byte[] parseGetAntData(byte[] data);

    byte[] setAntWorkTimeSendData(byte antNo, int time);

    boolean parseSetAntWorkTimeReceiveData(byte[] data);

    byte[] getAntWorkTimeSendData(byte antNo);

    int parseGetAntWorkTimeReceiveData(byte[] data);

    byte[] getWorkModeSendData();

    int parseGetWorkModeReceiveData(byte[] data);

    byte[] setWorkModeSendData(int mode);

    boolean parseSetWorkModeReceiveData(byte[] data);

    byte[] setTriggerWorkModeParaSendData(int hopTime, int delLableTime, int delRepeatTime, int antPower);

    boolean parseSetTriggerWorkModeParaReceiveData(byte[] data);

    byte[] getTriggerWorkModeParaSendData();

    int[] parseGetTriggerWorkModeParaReceiveData(byte[] data);

    byte[] getIOControlSendData();

    List<GPIStateEntity> parseGetIOControlReceiveData(byte[] data);

    byte[] setIOControlSendData(byte c1, byte c2, byte c3);

    boolean parseSetIOControlReceiveData(byte[] data);

    byte[] getBeepSendData(boolean status);

    boolean parseBeepData(byte[] data);

    byte[] setAntIntervalTimeSendData(byte antNo, int time);

    boolean parseSetAntIntervalTimeReceiveData(byte[] mValue);

    byte[] getAntIntervalTimeSendData(byte antNo);

    int parseGetAntIntervalTimeReceiveData(byte[] mValue);
}
