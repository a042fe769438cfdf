/*
 * Declares a JNA binding to the native reader library. JNA maps each method to the exported
 * function of the same name and passes each primitive array as a pointer, copying its contents
 * back after the call, so arrays act as caller-sized output buffers. The bound instance is created
 * once, on the first read of instantce, and every USB reader here reaches that same instance
 * through UsbApiLoader. Calls return native status codes, which the readers count as success only
 * when 0.
 */
package com.rscja.deviceapi.windows.usb;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Besides the USB, HF and smart-card calls the readers use, the binding covers UHF reader
 * settings, serial, TCP and link transports, inventory, tag memory access, update entries and a
 * disconnect callback.
 */
@SuppressWarnings("unused")
public interface WinUHFAndHFAPI extends Library {
    /**
     * Evaluated once, when the first read of this field initializes the interface, using whatever
     * UsbApiLoader.dllPath holds then; later path changes do not rebind it. If loading throws, the
     * interface is marked erroneous and later reads fail with NoClassDefFoundError.
     */
    WinUHFAndHFAPI instantce = (WinUHFAndHFAPI) Native.loadLibrary(UsbApiLoader.dllPath, WinUHFAndHFAPI.class);
    int UHFGetTempVal(byte[] temp);

    int UHFGetIp(byte[] ip, byte[] mask, byte[] gateway, byte[] des);

    int UHFSetIp(byte[] ip, byte[] mask, byte[] gateway, byte[] des);

    int UHFSetDestIp(byte[] ip, byte[] des);

    int UHFGetDestIp(byte[] ip, byte[] des);

    int UHFSetWorkMode(byte mode);

    int UHFGetWorkMode(byte[] mode);

    int UHFSetBeep(byte m);

    int UHFGetBeep(byte[] m);

    int TCPConnect(StringBuilder ip, int port);

    void TCPDisconnect();

    int ComOpen(int baud);

    void ClosePort();

    int UHFGetHardwareVersion(byte[] majorVer);

    int UHFGetSoftwareVersion(byte[] majorVer);

    int UHFGetDeviceID(int[] deviceID);

    int UHFSetPower(byte scanTime, byte trstMS);

    int UHFSetAntennaPower(byte a0, byte a1, byte a2, byte a3);

    int UHFGetPower(byte[] power);

    int UHFGetAntennaPower(byte[] ports, int[] powers);

    int UHFSetJumpFrequency(byte md, int[] fre);

    int UHFGetJumpFrequency(int[] obj);

    int UHFSetGen2(byte Q, byte Session, byte AdrTag, byte modulation, byte baudRate, byte selTar, byte selFlag, byte matching, byte phase, byte profile, byte TID, byte A0, byte A1,
                   byte a3);

    /**
     * Takes one array for each byte that UHFSetGen2 accepts, in the same order, so the native side
     * can return every value through its array.
     */
    int UHFGetGen2(byte[] Q, byte[] Session, byte[] AdrTag, byte[] modulation, byte[] baudRate, byte[] selTar, byte[] selFlag, byte[] matching, byte[] phase, byte[] profile, byte[] TID,
                   byte[] A0, byte[] A1, byte[] a3);

    int UHFSetCW(byte onoff);

    int UHFGetCW(byte[] onoff);

    int UHFSetANT(byte mode, byte[] ants);

    int UHFGetANT(byte[] mode);

    int UHFSetRegion(byte region, byte obj);

    int UHFGetRegion(byte[] region);

    int UHFGetTemperature(int[] temp);

    int UHFSetTemperatureProtect(byte protect);

    int UHFGetTemperatureProtect(byte[] protect);

    int UHFSetANTWorkTime(byte mode, byte antID, int workTime);

    int UHFGetANTWorkTime(byte mode, int[] workTimes);

    int UHFSetRFLink(byte mode, byte data);

    int UHFGetRFLink(byte[] buf);

    int UHFSetFastID(byte option);

    int UHFGetFastID(byte[] option);

    int UHFSetTagfocus(byte focus);

    int UHFGetTagfocus(byte[] focus);

    int UHFSetSoftReset();

    int UHFGetDualSingelMode(byte[] mode);

    int UHFSetFilter(byte antennaID, byte type, int offset, int bitLen, byte[] mask);

    int UHFSetDualSingelMode(byte mode, byte value);

    int UHFSetEPCTIDMode(byte bytLen, byte mode);

    int UHFGetEPCTIDMode(byte[] mode);

    int UHFSetDefaultMode();

    int UHFInventorySingle(byte[] optionParameter, byte[] optionParameterLen);

    int UHFInventory();

    int UHFStopGet();

    int UHF_GetReceived_EX(int[] num, byte[] msgBuffer);

    /**
     * data and returnLen are arrays, so whatever the native side writes into them is copied back
     * for the caller.
     */
    int UHFReadData(byte[] epc, byte memBank, int addr, int wordLen, byte[] password, byte selectFlags, int weight, int timeOut, byte[] data, int[] returnLen);

    int UHFWriteData(byte[] epc, byte memBank, int addr, int wordLen, byte[] password, byte selectFlags, int weight, byte timeOut, byte[] writeData);

    int UHFLockTag(byte[] epc, byte obj, int locktype, int curTime, byte[] retData, byte[] pwd);

    int UHFKillTag(byte[] kpwd, byte AdrTag, int TagLen, int curTime, byte[] tid);

    int UHFBlockWriteData(byte[] epc, byte memBank, int startAddr, int length, byte[] password, byte selectFlags, int weight, int timeOut, byte[] writeData);

    int UHFBlockEraseData(byte[] epc, byte memBank, int startAddr, int length, byte[] password, byte selectFlags, int weight, byte timeOut);

    int UHFSetQT(byte[] epc, byte memBank, int wordAddr, int wordCount, byte[] password, byte qt);

    int UHFGetQT(byte[] epc, byte memBank, int wordAddr, int wordCount, byte[] password, byte[] qt);

    int UHFReadQT(byte[] epc, byte memBank, int startWord, int rWordCnt, byte[] password, byte QT, byte qt, int ant, byte timeOut, byte[] rtData, byte[] rtDataLen);

    int UHFWriteQT(byte[] epc, byte membank, int addr, int reLen, byte[] reData, byte QT, byte imOrFeEc32, int ant, byte timeOut, byte[] pwd);

    int UHFBlockPermalock(byte[] epc, byte membank, int addr, int reLen, byte[] reData, byte readLock, byte Mask, int ant, byte timeOut, byte[] pwd);

    int UHFDeactivate(int ant, byte[] kpwd, byte AdrTag, int TagLen, int curTime, byte[] retData);

    int UHFGetProtocolType(byte[] typ);

    int UHFSetProtocolType(byte typ);

    int UHFGBTagLock(byte[] returnBuffer, byte TagMemType, int mode, int curTime, byte[] accpwd, byte key, byte tsm, byte emm);

    int UHFGetIOControl(byte[] buf);

    int UHFSetIOControl(byte port, byte mode, byte holdTime);

    int UHFBuildDateTime(byte[] date, byte[] time);

    int UHFGetVersionCode(byte[] buf);

    int UHFSetWorkTime(byte readerMode, byte startHour, byte startMin, byte closeHour, byte closeMin);

    int UHFGetWorkTime(byte[] time);

    int UHFSetEPCTIDUSERMode(byte bytLen, byte mode, byte arg, byte wordPtr);

    int UHFGetEPCTIDUSERMode(byte bytLen, byte wordPtr, byte[] rcvData);

    int UHFInitRegFile(byte arg, int ptr, int bitLen, byte[] data);

    int UHFReadTagTemp(byte antID, int ptr, int bitLen, byte[] data, float[] temp);

    int SetLogLevel(int level);

    int UHFJump2Boot(byte mode);

    int UHFStartUpd();

    int UHFUpdating(byte[] data);

    int UHF_Upgrade(byte[] data, int length);

    int UHFStopUpdate();

    int UHFGetReaderVersion(byte[] data);

    int UHFSetWorkModePara(byte[] performance);

    int UHFGetWorkModePara(byte[] obj);

    /**
     * UsbOpen and UsbClose are the only link calls the USB reader classes here make. Because those
     * readers share this instance, a UsbClose from one of them goes to the same native library the
     * others use.
     */
    int UsbOpen();

    void UsbClose();

    int LinkGetInfo(byte[] data, int buf_size);

    int LinkSelect(int index);

    int LinkGetSelected();

    void LinkCloseAll();

    int UHFGetAntennaLinkStatus(short[] ants);

    int UHFVerifyVoltage(int[] port);

    int UHFWriteScreenBlockData(byte[] epc, byte memBank, short startAddr, short length, byte[] password, byte selectFlags, short weight, short timeOut, byte[] writeData);

    int UHFUploadUserParam(byte[] data, short length);

    int UHFDownloadUserParam(byte[] data, short[] length);

    int UHFGetTagData(byte[] uidData, int length);

    int UHFInventorySingle(int ant);

    int UHFStopSingle(int ant);

    int UHFInventoryById(int ant);

    int UHFStopById(int ant);

    /**
     * The Callback passed here must stay strongly referenced in Java for as long as native code
     * may call it, since JNA releases the native stub once that object is garbage-collected.
     */
    int SetDisconnectCallback(Callback cb);

    int HFRequestTypeA(int mode, byte[] data);

    int HFAnticollTypeA(byte[] data, byte[] len);

    int HFSelectTypeA(byte[] data);

    int HFAuthentication(byte mode, byte block, byte[] key);

    int HFReadBlock(byte block, byte[] data);

    int HFWriteBlock(byte block, byte[] data);

    int HFRatsTypeA(byte[] data, byte[] len);

    /**
     * Shared by the Type A cpuCommand and the Type B sendCommand. len carries the command length
     * as one byte, and backLen[0] receives the reply length.
     */
    int HFCpuCommand(byte[] source, byte len, byte[] target, byte[] backLen);

    int HF15693Inventory(byte flags, byte masklen, byte[] UID, byte[] backLen);

    int HF15693GetSystemInfo(byte flags, byte[] uid, byte uidLength, byte[] data, byte[] num);

    /**
     * The ISO 15693 calls take flags first and an optional UID with its length; the 15693 reader
     * passes null with length 0 to most of them.
     */
    int HF15693Read(byte flags, byte[] uid, int uidLength, int firstBlockNumber, int blocks, byte[] data, byte[] len);

    int HF15693Write(byte flags, byte[] uid, int uidLength, int firstBlockNumber, int blocks, byte[] data, byte len);

    int HF15693WriteAFI(byte flags, byte[] uid, int length, byte afi);

    int HF15693LockAFI(byte flags, byte[] uid, byte length);

    int HF15693WriteDsfid(byte flags, byte[] uid, byte length, byte dsfid);

    int HF15693LockDSFID(byte flags, byte[] uid, byte length);

    int HFResetTypeB(byte[] data, byte[] len);

    int HFGetUidTypeB(byte[] data, byte[] len);

    /**
     * Smart-card calls identify the card by port, which UsbPsamReader fills from its slot
     * argument.
     */
    int SmartCardInit(byte port);

    int SmartCardFree(byte port);

    int SmartCardReset(byte port, byte[] atr_data, byte[] numBytes);

    int SmartCardTransferCmd(byte port, byte[] source, byte size, byte[] target, byte[] returnByteCount);

    /**
     * JNA calls callback with the event code from native code once an instance is registered
     * through SetDisconnectCallback.
     */
    interface disconnectDeviceCallback extends Callback {
        void callback(int event);
    }
}
