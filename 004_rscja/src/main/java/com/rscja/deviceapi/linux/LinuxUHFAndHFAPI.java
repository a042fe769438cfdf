/*
 * Declares the native functions of a reader library as a JNA interface, so each Java method call
 * is forwarded to the C function of the same name with its arguments converted. The constant
 * instantce is the single proxy. It is created the first time the interface is initialized, which
 * in this program happens inside LinuxApiLoader.loadApi, using the path held in
 * LinuxApiLoader.libraryPath at that moment. Functions return an int status that the readers in
 * this program treat as success only when it is 0. Results come back through caller-allocated
 * arrays, and one-element arrays carry counts or lengths out.
 */
package com.rscja.deviceapi.linux;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;

public interface LinuxUHFAndHFAPI extends Library {

    /**
     * Interface fields are implicitly public, static and final, so this proxy is built once, when
     * the interface is first initialized. If Native.loadLibrary throws, that first access fails
     * with an initialization error and the interface cannot be used afterwards.
     */
    LinuxUHFAndHFAPI instantce = (LinuxUHFAndHFAPI) Native.loadLibrary(LinuxApiLoader.libraryPath, LinuxUHFAndHFAPI.class);

    public int UHFGetTempVal(byte[] buff);

    public int UHFGetIp(byte[] buff1, byte[] buff2, byte[] buff3, byte[] buff4);

    public int UHFSetIp(byte[] buff1, byte[] buff2, byte[] buff3, byte[] buff4);

    public int UHFSetDestIp(byte[] buff1, byte[] buff2);

    public int UHFGetDestIp(byte[] buff1, byte[] buff2);

    public int UHFSetWorkMode(byte byInv_Mode);

    public int UHFGetWorkMode(byte[] byInv_Mode);

    public int UHFSetBeep(byte byEn);

    public int UHFGetBeep(byte[] byEn);

    public int TCPConnect(StringBuilder pIp, int nPort);

    public void TCPDisconnect();

    /**
     * A byte array argument goes to native code as a pointer to a copy of its bytes, and JNA
     * copies the bytes back into the array after the call. No length travels with it, so the array
     * must already be big enough for anything written into it.
     */
    public int ComOpen(byte[] byPath);

    public void ClosePort();

    public int UHFGetHardwareVersion(byte[] reversion);

    public int UHFGetSoftwareVersion(byte[] reversion);

    /**
     * A one-element int[] works as an out parameter: the caller reads element 0 after the call
     * returns.
     */
    public int UHFGetDeviceID(int[] id);

    public int UHFSetPower(byte byReadpower, byte byWritePower);

    public int UHFSetAntennaPower(byte byAnt, byte byReadpower, byte byWritePower, byte byMode);

    public int UHFGetPower(byte[] byReadpower);

    public int UHFGetAntennaPower(byte[] byReadpower, int[] nAntennaID);

    public int UHFSetJumpFrequency(byte byMark, int[] pRegion);

    public int UHFGetJumpFrequency(int[] pRegion);

    /**
     * Arguments are matched by position only, so two swapped bytes still compile but send
     * different values. The getter below takes its fourteen arrays in a different order and with
     * different names than these fourteen bytes.
     */
    public int UHFSetGen2(byte byQ, byte bySession, byte byTarget, byte byRound, byte Rev0, byte Tid, byte btForm, byte Rev1, byte Rev2, byte Rev3, byte Rev4, byte Rev5, byte Rev6, byte Rev7);

    public int UHFGetGen2(byte[] byQ, byte[] bySession, byte[] byTarget, byte[] byWait, byte[] byLength, byte[] Degress, byte[] btState, byte[] Reep, byte[] Rev0, byte[] Tid, byte[] btForm, byte[] Rev1, byte[] Rev2, byte[] Rev3);

    public int UHFSetCW(byte byOpen);

    public int UHFGetCW(byte[] byOpen);

    public int UHFSetANT(byte btWorkMode, byte[] nAntenna);

    public int UHFGetANT(byte[] nAntenna);

    public int UHFSetRegion(byte btRegion, byte btBeginChn);

    public int UHFGetRegion(byte[] retbuff);

    public int UHFGetTemperature(int[] nTemperature);

    public int UHFSetTemperatureProtect(byte btEnable);

    public int UHFGetTemperatureProtect(byte[] nTemperature);

    public int UHFSetANTWorkTime(byte btAnt, byte bEnable, int nTime);

    public int UHFGetANTWorkTime(byte btAnt, int[] nTime);

    public int UHFSetRFLink(byte byProfile, byte byBaudrate);

    public int UHFGetRFLink(byte[] byProfile);

    public int UHFSetFastID(byte byEn);

    public int UHFGetFastID(byte[] byEn);

    public int UHFSetTagfocus(byte byEn);

    public int UHFGetTagfocus(byte[] byEn);

    public int UHFSetSoftReset();

    public int UHFGetDualSingelMode(byte[] byMode);

    public int UHFSetFilter(byte byBank, byte bEnable, int ptr, int len, byte[] addr);

    public int UHFSetDualSingelMode(byte byMode, byte byOnceTimeReadTagCount);

    public int UHFSetEPCTIDMode(byte bEnable, byte byTidLen);

    public int UHFGetEPCTIDMode(byte[] byLen);

    public int UHFSetDefaultMode();

    /**
     * Declared twice. This form fills a buffer, while the int form further down takes only a
     * count, and JNA resolves both to the same native name UHFInventorySingle.
     */
    public int UHFInventorySingle(byte[] byEpcId, byte[] byEpcIdLen);

    public int UHFInventory();

    public int UHFStopGet();

    /**
     * No capacity for byTagMessage is passed, so the caller must size it for the largest message
     * the library can write.
     */
    public int UHF_GetReceived_EX(int[] nUiCount, byte[] byTagMessage);

    /**
     * len is an int here but a byte in UHFWriteData below, so write lengths above 127 must be cast
     * and show as negative in Java.
     */
    public int UHFReadData(byte[] epc, byte btMemBank, int btEPCWordPtr, int btCmdAddr, byte[] btCmdAccessPassword, byte btEPCLen, int antenna, int len, byte[] data);

    public int UHFWriteData(byte[] epc, byte btMemBank, int btEPCWordPtr, int btCmdAddr, byte[] btCmdAccessPassword, byte btEPClen, int antenna, byte len, byte[] data);

    public int UHFLockTag(byte[] epc, byte btEPClen, int btMembank, int btCmdAddr, byte[] btCmdKillPassword, byte[] btCmdAccessPassword);

    public int UHFKillTag(byte[] epc, byte btEPClen, int btCmdAddr, int btCmdLen, byte[] btCmdKillPassword);

    public int UHFBlockWriteData(byte[] epc, byte btMemBank, int btCmdStartAddr, int btCmdWordCnt, byte[] btCmdAccessPassword, byte btEPCWordPtr, int b, int len, byte[] data);

    public int UHFBlockEraseData(byte[] epc, byte btMemBank, int btCmdStartAddr, int btCmdWordCnt, byte[] btCmdAccessPassword, byte btEPCWordPtr, int b, byte len);

    public int UHFSetQT(byte[] epc, byte btReadOrWrite, int btPersistent, int btPerMemory, byte[] btCmdAccessPassword, byte byIsSingle);

    public int UHFGetQT(byte[] epc, byte btMemBank, int btEPCWordPtr, int btCmdAddr, byte[] btCmdAccessPassword, byte[] btCmdMask);

    public int UHFReadQT(byte[] btEpcId, byte btMemBank, int btCmdStartAddr, int cmdDataLength, byte[] btCmdMask, byte btCmdAddr, byte Dwell, int len, byte b, byte[] bAccessPassword, byte[] bQT);

    public int UHFWriteQT(byte[] epc, byte btMembank, int btWordAddr, int btWordCnt, byte[] mask, byte iQT, byte ilen, int addr, byte repwr, byte[] bAccessPassword);

    public int UHFBlockPermalock(byte[] epc, byte btMembank, int btBlockAddr, int btBlockRange, byte[] mask, byte Rinc, byte sadr, int dlen, byte pad, byte[] pLockedStatus);

    public int UHFDeactivate(int ptrAnt, byte[] btCmdAccessPassword, byte btEPClen, int acs, int md, byte[] mask);

    public int UHFGetProtocolType(byte[] protocoltype);

    public int UHFSetProtocolType(byte protocoltype);

    public int UHFGBTagLock(byte[] epc, byte ePCLen, int lockMembank, int Session, byte[] user, byte IsSL, byte lockType, byte res);

    public int UHFGetIOControl(byte[] value);

    public int UHFSetIOControl(byte index, byte value, byte block);

    public int UHFBuildDateTime(byte[] year_month_day, byte[] time);

    public int UHFGetVersionCode(byte[] year_month_day_hour_minute);

    public int UHFSetWorkTime(byte day, byte Second, byte CloseRespond, byte SL, byte IsSL);

    public int UHFGetWorkTime(byte[] timevalue);

    public int UHFSetEPCTIDUSERMode(byte bEnable, byte byTidLen, byte byTidAddr, byte byUserAddr);

    public int UHFGetEPCTIDUSERMode(byte byLen, byte byAddr, byte[] byMode);

    public int UHFInitRegFile(byte byType, int nOffset, int nLen, byte[] pData);

    public int UHFReadTagTemp(byte byMemBank, int wAddress, int wLength, byte[] pPWD, float[] pTemp);

    public int SetLogLevel(int byen);

    public int UHFJump2Boot(byte valueResult);

    public int UHFStartUpd();

    public int UHFUpdating(byte[] data);

    public int UHF_Upgrade(byte[] Path, int size);

    public int UHFStopUpdate();

    public int UHFGetReaderVersion(byte[] byVer);

    public int UHFSetWorkModePara(byte[] byData);

    public int UHFGetWorkModePara(byte[] byPara);

    /**
     * Each usb reader class calls UsbOpen in connect, treating 0 as success, and UsbClose in
     * disconnect.
     */
    public int UsbOpen();

    public void UsbClose();

    public int LinkGetInfo(byte[] serialnumber, int nPort);

    public int LinkSelect(int nPort);

    public int LinkGetSelected();

    public void LinkCloseAll();

    public int UHFGetAntennaLinkStatus(short[] Status);

    public int UHFVerifyVoltage(int[] currentcalibration);

    /**
     * Java short maps to a 16-bit native integer, so the word pointers and counts here are limited
     * to that range.
     */
    public int UHFWriteScreenBlockData(byte[] epc, byte btepclen, short btwordptr, short btwordcnt, byte[] btaccpwd, byte btbank, short btwaddr, short l, byte[] data);

    public int UHFUploadUserParam(byte[] pData, short byLen);

    public int UHFDownloadUserParam(byte[] pData, short[] byLen);

    public int UHFGetTagData(byte[] pData, int byCn);

    public int UHFInventorySingle(int occurrences);

    public int UHFStopSingle(int occurrences);

    public int UHFInventoryById(int occurrences);

    public int UHFStopById(int occurrences);

    /**
     * Accepts any JNA Callback, such as an instance of disconnectDeviceCallback below. The Java
     * object has to stay strongly referenced while native code may call it, because JNA does not
     * keep it alive.
     */
    public int SetDisconnectCallback(Callback c);

    /**
     * UsbIso14443AReader.requestTypeA calls this, then HFAnticollTypeA, then HFSelectTypeA, and
     * stops at the first non-zero status.
     */
    public int HFRequestTypeA(int req_code, byte[] atqa);

    public int HFAnticollTypeA(byte[] uid, byte[] length);

    public int HFSelectTypeA(byte[] sakValue);

    public int HFAuthentication(byte keyType, byte sectorNo, byte[] pPwd);

    public int HFReadBlock(byte blockNo, byte[] pValue);

    public int HFWriteBlock(byte blockNo, byte[] pValue);

    public int HFRatsTypeA(byte[] pApdu, byte[] apduLen);

    /**
     * Used by both cpuCommand and sendCommand in the usb readers with a 512-byte receive buffer.
     * sendLen is one byte, so send data is limited to the byte range.
     */
    public int HFCpuCommand(byte[] pSendInfo, byte sendLen, byte[] pRecvInfo, byte[] recvLen);

    public int HF15693Inventory(byte afi, byte maskRepCount, byte[] pUid, byte[] uidCount);

    public int HF15693GetSystemInfo(byte flag, byte[] uid, byte dataFormat, byte[] pSysInfo, byte[] infoLen);

    /**
     * UsbIso15693Reader passes num 1 here and to HF15693Write, so it reads or writes one block per
     * call.
     */
    public int HF15693Read(byte resInfoFlag, byte[] uid, int uidLen, int blockNum, int num, byte[] recvData, byte[] recvLen);

    public int HF15693Write(byte resInfoFlag, byte[] pUid, int uidLen, int startBlock, int num, byte[] pData, byte dataLen);

    public int HF15693WriteAFI(byte resInfoFlag, byte[] uid, int uidLen, byte afi);

    public int HF15693LockAFI(byte resInfoFlag, byte[] uid, byte uidLen);

    public int HF15693WriteDsfid(byte resInfoFlag, byte[] uid, byte uidLen, byte dsfid);

    public int HF15693LockDSFID(byte resInfoFlag, byte[] uid, byte uidLen);

    public int HFResetTypeB(byte[] recvInfo, byte[] recvInfoLen);

    public int HFGetUidTypeB(byte[] pUid, byte[] recvLen);

    /**
     * UsbPsamReader calls these four one-to-one and passes the slot byte through unchanged.
     */
    public int SmartCardInit(byte iSlot);

    public int SmartCardFree(byte iSlot);

    public int SmartCardReset(byte iSlot, byte[] pAtr, byte[] recvDataLen);

    public int SmartCardTransferCmd(byte slot, byte[] atr, byte atrLen, byte[] recvAtr, byte[] recvDataLen);

    public void openLog(int level);

    public void closeLog(int level);

    /**
     * JNA calls the single method of a Callback interface from native code, and here that method
     * receives one int.
     */
    interface disconnectDeviceCallback extends Callback {
        void callback(int c);
    }
}
