package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;

/**
 * The UHF reader interface of the desktop (JNA) readers: the generation of IUHF that the USB and
 * serial-port readers implement.
 */
public interface IUHFDesktop {
    boolean init(String device);

    boolean free();

    String getVersion();

    boolean setFrequencyMode(byte band);

    int getFrequencyMode();

    boolean startInventoryTag();

    UHFTAGInfo readTagFromBuffer();

    boolean stopInventory();

    String generateLockCode(ArrayList<Integer> lockBank, int lockMode);

    boolean lockMem(String accessPassword, int bank, int ptr, int len, String data, String lockCode);

    boolean lockMem(String accessPassword, String lockCode);

    UHFTAGInfo inventorySingleTag();

    String readData(String accessPassword, int memBank, int startAddr, int wordCount);

    String readData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int startAddr, int wordCount);

    boolean writeData(String accessPassword, int memBank, int startAddr, int wordCount, String data);

    boolean writeData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int startAddr, int wordCount, String data);

    boolean blockWriteData(String accessPassword, int memBank, int startAddr, int wordCount, String data);

    boolean blockWriteData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int startAddr, int wordCount, String data);

    boolean eraseData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int startAddr, int wordCount);

    boolean eraseData(String accessPassword, int memBank, int startAddr, int wordCount);

    boolean setFilter(int memBank, int ptr, int len, String data);

    boolean killTag(String accessPassword);

    boolean killTag(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData);

    boolean setProtocol(int protocol);

    int getProtocol();

    boolean setFreHop(float freq);

    boolean setRFLink(int mode);

    int getRFLink();

    boolean setFastID(boolean enable);

    boolean setTagFocus(boolean enable);

    boolean setEPCMode();

    boolean setEPCAndTIDMode();

    boolean setEPCAndTIDUserMode(int userPtr, int userLen);

    InventoryModeEntity getEPCAndTIDUserMode();

    int getTemperature();

    boolean uhfBlockPermalock(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int readLock, int memBank, int blockPtr, int blockRange, byte[] mask);

    boolean setGen2(Gen2Entity gen2);

    Gen2Entity getGen2();

    boolean setPwm(int on, int off);

    int[] getPwm();

    boolean setCW(int cw);

    int getCW();

    boolean uhfJump2Boot();

    boolean uhfJump2BootToSTM32();

    boolean uhfStartUpdate();

    boolean uhfUpdating(byte[] data);

    boolean uhfStopUpdate();

    char[] getBeep();

    boolean setBeep(int mode);

    void setInventoryCallback(IUHFInventoryCallback callback);

    void setConnectionStateCallback(ConnectionStateCallback callback);

    ConnectionState getConnectStatus();
}
