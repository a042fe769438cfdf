/*
 * Presents a USB-attached UHF RFID reader as a single shared object that picks a native backend by
 * operating system and forwards each reader operation to it. The usual order is an optional
 * setDllOrSOFilePath, then init, which builds a UsbLinux or UsbWindows backend from the chosen
 * library path, registers an internal connection listener and opens the device. Until init has
 * created the backend, every operation returns its failure value (false, -1 or null) or does
 * nothing. free closes the device but keeps the backend object, so a later init reopens through
 * the same backend and library path. currStatus is shared between init, free and the backend
 * listener, and it decides whether a disconnect reaches the listener set with
 * setConnectionStateCallback.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;
import com.rscja.deviceapi.interfaces.ISingleAntenna;
import com.rscja.deviceapi.interfaces.IUHFDesktop;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.linux.usb.UsbLinux;
import com.rscja.deviceapi.windows.usb.UsbWindows;

import java.io.File;
import java.util.ArrayList;

public class RFIDWithUHFUsb extends RFIDWithUHFBase implements ISingleAntenna, IUHFDesktop {
    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static RFIDWithUHFUsb single = null;
    /**
     * Created by the first init and never replaced or cleared afterwards, free included, so a
     * library path set after the first init has no effect.
     */
    private IUHFDesktop iuhf = null;
    /**
     * Stays null unless setDllOrSOFilePath found a usable argument; it is passed as it stands to
     * the backend constructor in init.
     */
    File dllOrSoPathFile = null;
    /**
     * User listener; it only ever receives DISCONNECTED, forwarded by the internal backend
     * listener registered in init.
     */
    ConnectionStateCallback btStateCallback;
    /**
     * Set by init, free and a DISCONNECTED from the backend; the backend callback reads it to
     * decide whether a disconnect is passed on.
     */
    ConnectionState currStatus = ConnectionState.DISCONNECTED;

    protected RFIDWithUHFUsb() {
    }

    /**
     * 单例
     *
     * @return
     */
    public static synchronized RFIDWithUHFUsb getInstance() {
        // The first call creates the instance and every later call returns that same object, so
        // state such as the backend and callbacks is shared by all callers.
        if (single == null) {
            synchronized (RFIDWithUHFUsb.class) {
                if (single == null) {
                    single = new RFIDWithUHFUsb();
                }
            }
        }
        return single;
    }

    /**
     * 设置动态库文件路径。windows系统为.dll文件，linux系统为.so文件
     * 只传目录时，windows系统使用 UHFAPI.dll，其他系统使用 libTagReader.so
     *
     * @param directory     动态库文件目录
     * @param dllOrSOFile   动态库文件名
     */
    public void setDllOrSOFilePath(String directory, String dllOrSOFile) {
        // Both arguments build directory/file. A directory alone gets an OS-specific default name:
        // for example ("C:\\lib", null) on Windows gives C:\lib\UHFAPI.dll, and on other systems
        // libTagReader.so in that directory. If both are null, the field keeps its previous value.
        if (directory != null && dllOrSOFile != null) {
            dllOrSoPathFile = new File(directory, dllOrSOFile);
        } else if (directory != null) {
            // Windows is detected by a case-insensitive "win" in the os.name property, the same
            // test init uses to pick the backend, so the default file name and the backend always
            // agree.
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
            if (!isWindows) {
                dllOrSoPathFile = new File(directory, "libTagReader.so");
            } else {
                dllOrSoPathFile = new File(directory, "UHFAPI.dll");
            }
        } else if (dllOrSOFile != null) {
            dllOrSoPathFile = new File("", dllOrSOFile);
        }
    }

    @Override
    public synchronized boolean init(String device) {
        // The backend and its listener are set up only on the first call; later calls, including
        // those after free, reuse them and only repeat the device open below.
        if (null == iuhf) {
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
            // 创建对象
            if (!isWindows) {
                iuhf = new UsbLinux(dllOrSoPathFile);
            } else {
                iuhf = new UsbWindows(dllOrSoPathFile);
            }

            // Only DISCONNECTED is forwarded, and only while connected; all other states from
            // the backend are dropped.
            iuhf.setConnectionStateCallback(new ConnectionStateCallback() {
                @Override
                public void getState(ConnectionState connectionState, Object obj) {
                    // The currStatus guard lets through one disconnect per connected session:
                    // repeated DISCONNECTED reports, or one that arrives after free or a failed
                    // init, are dropped.
                    if (connectionState == ConnectionState.DISCONNECTED && currStatus != ConnectionState.DISCONNECTED) {
                        currStatus = ConnectionState.DISCONNECTED;
                        if (btStateCallback != null) {
                            btStateCallback.getState(ConnectionState.DISCONNECTED, obj);
                        }
                    }
                }
            });
        }
        // The device is opened on every call, even when the backend already existed, so init after
        // free reconnects.
        boolean result = iuhf.init(device);
        setPowerOn(result);
        if (result) {
            // CONNECTED arms the backend listener so that the next disconnect is forwarded.
            currStatus = ConnectionState.CONNECTED;
        } else {
            currStatus = ConnectionState.DISCONNECTED;
        }
        return result;
    }

    /**
     * 释放模块
     */
    @Override
    public synchronized boolean free() {
        // Called before any init, this returns false and leaves status and power untouched.
        if (null == iuhf) {
            return false;
        }
        boolean result = iuhf.free();
        // Status becomes DISCONNECTED whatever the backend returned, so a disconnect the backend
        // reports during or after closing is not forwarded to the listener.
        currStatus = ConnectionState.DISCONNECTED;
        setPowerOn(false);
        return result;
    }

    @Override
    public void setConnectionStateCallback(ConnectionStateCallback connectionStateCallback) {
        // Only stored here; the listener can be set before or after init because the backend
        // listener reads this field at the moment a disconnect arrives.
        btStateCallback = connectionStateCallback;
    }

    /**
     * 获取UHF模块版本号
     *
     * @return 返回值：UHF模块版本号
     */
    @Override
    public synchronized String getVersion() {
        if (null == iuhf) {
            return null;
        }
        // Passes through the backend's version string once init has created it; before that the
        // result is null.
        return iuhf.getVersion();
    }

    /**
     * 获取功率
     *
     * @return 功率值，失败返回-1
     */
    @Override
    public synchronized int getPower() {
        if (null == iuhf) {
            return -1;
        }

        // Power is read only if the backend also implements ISingleAntenna; otherwise the result
        // is -1 even after a successful init.
        if(iuhf instanceof ISingleAntenna){
            return ((ISingleAntenna)iuhf).getPower();
        }

        return -1;
    }

    /**
     * 设置功率
     *
     * @param value
     * @return
     */
    @Override
    public synchronized boolean setPower(int value) {
        if (null == iuhf) {
            return false;
        }

        // As in getPower: without ISingleAntenna on the backend, this returns false even though
        // the reader is initialised.
        if(iuhf instanceof ISingleAntenna){
            return ((ISingleAntenna)iuhf).setPower(value);
        }

        return false;
    }

    /**
     * 获取频率范围
     *
     * @return
     */
    @Override
    public synchronized int getFrequencyMode() {
        if (null == iuhf) {
            return -1;
        }
        return iuhf.getFrequencyMode();
    }

    /**
     * 设置频率范围
     *
     * @param mode
     * @return
     */
    @Override
    public synchronized boolean setFrequencyMode(byte mode) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setFrequencyMode(mode);
    }

    /**
     * 开始盘点<br/>
     *
     * @return
     */
    @Override
    public synchronized boolean startInventoryTag() {
        if (null == iuhf) {
            return false;
        }
        return iuhf.startInventoryTag();
    }

    /**
     * 从缓冲区读取标签<br/>
     *
     * @return
     */
    @Override
    public synchronized UHFTAGInfo readTagFromBuffer() {
        if (null == iuhf) {
            return null;
        }
        return iuhf.readTagFromBuffer();
    }

    /**
     * 停止盘点<br/>
     *
     * @return
     */
    @Override
    public synchronized boolean stopInventory() {
        if (null == iuhf) {
            return false;
        }
        return iuhf.stopInventory();
    }

    @Override
    public String generateLockCode(ArrayList<Integer> list, int type) {
        if (null == iuhf) {
            return null;
        }
        return iuhf.generateLockCode(list, type);
    }

    /**
     * @param password 密码
     * @param lockCode 锁定码
     * @return
     */
    @Override
    public synchronized boolean lockMem(String password, String lockCode) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.lockMem(password, lockCode);
    }

    @Override
    public boolean lockMem(String password, int benkType, int lockType, int actionType, String tid, String newPassword) {
        if (null == iuhf) {
            return false;
        }

        return iuhf.lockMem(password, benkType, lockType, actionType, tid, newPassword);
    }

    /**
     * 单步盘点标签
     *
     * @return 成功返回UHFTAGInfo对象
     */
    @Override
    public synchronized UHFTAGInfo inventorySingleTag() {
        if (null == iuhf) {
            return null;
        }
        return iuhf.inventorySingleTag();
    }

    /**
     * 读取单个标签<br/>
     *
     * @return 成功返回读取的数据，否则返回null
     */
    @Override
    public String readData(String pwd, int memoryBank, int startAddr, int wordCount, String enPWD, int enMemoryBank, int enStartAddr, int enLength) {
        if (null == iuhf) {
            return null;
        }
        return iuhf.readData(pwd, memoryBank, startAddr, wordCount, enPWD, enMemoryBank, enStartAddr, enLength);
    }

    /**
     * 读取单个标签<br/>
     *
     * @param password   密码
     * @param memoryBank 数据区
     * @param startAddr  起始地址
     * @param wordCount  字数
     * @return 成功返回读取的数据，否则返回null
     */
    @Override
    public String readData(String password, int memoryBank, int startAddr, int wordCount) {
        if (null == iuhf) {
            return null;
        }
        return iuhf.readData(password, memoryBank, startAddr, wordCount);
    }

    /**
     * 写数据区
     *
     * @return
     */
    @Override
    public boolean writeData(String pwd, int memoryBank, int startAddr, int wordCount, String data, int enMemoryBank, int enStartAddr, int enLength, String enPWD) {
        if (null == iuhf) {
            return false;
        }

        return iuhf.writeData(pwd, memoryBank, startAddr, wordCount, data, enMemoryBank, enStartAddr, enLength, enPWD);
    }

    /**
     * 写数据区
     *
     * @param password   密码
     * @param memoryBank 数据区
     * @param startAddr  起始地址
     * @param wordCount  字数
     * @param data       写入的数据
     * @return
     */
    @Override
    public boolean writeData(String password, int memoryBank, int startAddr, int wordCount, String data) {
        if (null == iuhf) {
            return false;
        }

        return iuhf.writeData(password, memoryBank, startAddr, wordCount, data);
    }

    /**
     * Block write<br/>
     */
    @Override
    public boolean blockWriteData(String pwd, int memoryBank, int startAddr, int wordCount, String data, int enMemoryBank, int enStartAddr, int enLength, String enPWD) {
        if (null == iuhf) {
            return false;
        }

        return iuhf.blockWriteData(pwd, memoryBank, startAddr, wordCount, data, enMemoryBank, enStartAddr, enLength, enPWD);
    }

    /**
     * Block write<br/>
     *
     * @param password   密码
     * @param memoryBank 数据区
     * @param startAddr  开始地址
     * @param wordCount  字数
     * @param data       十六进制字符
     */
    @Override
    public boolean blockWriteData(String password, int memoryBank, int startAddr, int wordCount, String data) {
        if (null == iuhf) {
            return false;
        }

        // Goes through the nine-argument overload in this class with fixed values in its leading
        // parameters and the caller's arguments shifted after them, so that overload's null check
        // and forwarding apply.
        return blockWriteData(password, 0x01, 0, 0, "00", memoryBank, startAddr, wordCount, data);
    }

    /**
     * 清除数据
     *
     * @return 擦除成功返回true，否则返回false
     */
    @Override
    public boolean eraseData(String pwd, int memoryBank, int startAddr, int length, String enPWD, int enMemoryBank, int enStartAddr, int enLength) {
        if (null == iuhf) {
            return false;
        }

        return iuhf.eraseData(pwd, memoryBank, startAddr, length, enPWD, enMemoryBank, enStartAddr, enLength);
    }

    /**
     * 清除数据
     *
     * @return 擦除成功返回true，否则返回false
     */
    @Override
    public boolean eraseData(String enPWD, int enMemoryBank, int enStartAddr, int enLength) {
        if (null == iuhf) {
            return false;
        }

        // Goes through the eight-argument overload in this class with fixed leading values and the
        // caller's filter arguments in its trailing parameters.
        return eraseData(enPWD, 48, 0, 0, "00", enMemoryBank, enStartAddr, enLength);
    }

    /**
     * 设置选择标签参数
     *
     * @return 操作成功返回true，否则返回false
     */
    @Override
    public boolean setFilter(int enMemoryBank, int enStartAddr, int enLength,String enPWD) {
        if (null == iuhf) {
            return false;
        }

        return iuhf.setFilter(enMemoryBank, enStartAddr, enLength, enPWD);
    }

    /**
     * 销毁标签<br/>
     *
     * @return
     */
    @Override
    public boolean killTag(String pwd, int enMemoryBank, int enStartAddr, int enLength, String enPWD) {
        if (null == iuhf) {
            return false;
        }

        return iuhf.killTag(pwd, enMemoryBank, enStartAddr, enLength, enPWD);
    }

    /**
     * 销毁标签
     *
     * @param tag
     * @return
     */
    @Override
    public synchronized boolean killTag(String tag) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.killTag(tag);
    }

    /**
     * 设置协议
     *
     * @param workType
     * @return
     */
    @Override
    public synchronized boolean setProtocol(int workType) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setProtocol(workType);
    }

    /**
     * 获取协议
     *
     * @return
     */
    @Override
    public synchronized int getProtocol() {
        if (null == iuhf) {
            return -1;
        }
        return iuhf.getProtocol();
    }

    @Override
    public synchronized boolean setFreHop(float value) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setFreHop(value);
    }

    /**
     * 设置RF LINK MODE
     *
     * @param rfLinkMode
     * @return
     */
    @Override
    public synchronized boolean setRFLink(int rfLinkMode) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setRFLink(rfLinkMode);
    }

    /**
     * 获取RF LINK MODE <br/>
     *
     * @return rfLinkMode
     */
    @Override
    public synchronized int getRFLink() {
        if (null == iuhf) {
            return -1;
        }
        return iuhf.getRFLink();
    }

    /**
     * 设置Fast mode
     *
     * @param fastMode true : enable false : disable
     * @return true: succeed  false: fail
     */
    @Override
    public synchronized boolean setFastID(boolean fastMode) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setFastID(fastMode);
    }

    /**
     * 设置目标标签持续盘存模式
     *
     * @param mode enable/disable
     * @return true: succeed false:fail
     */
    @Override
    public synchronized boolean setTagFocus(boolean mode) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setTagFocus(mode);
    }

    /**
     * 设置盘点模式为EPC模式，然后盘点返回的数据中只包含EPC数据
     */
    @Override
    synchronized public boolean setEPCMode() {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setEPCMode();
    }

    /**
     * 设置盘点模式为EPC+TID模式，然后盘点返回的数据中包含EPC + TID数据
     */
    @Override
    synchronized public boolean setEPCAndTIDMode() {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setEPCAndTIDMode();
    }

    /**
     * 设置盘点模式为EPC + TID + 用户数据，然后盘点返回的数据中包含EPC + TID + 用户数据
     *
     * @param wordPtr   用户数据的起始地址，以字（word）为单位
     * @param num       用户数据的长度（单位为字/word）
     * @return true：设置成功    false : 设置失败
     */
    @Override
    synchronized public boolean setEPCAndTIDUserMode(int wordPtr, int num) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setEPCAndTIDUserMode(wordPtr, num);
    }

    /**
     * 获取温度值
     *
     * @return
     */
    @Override
    public synchronized int getTemperature() {
        if (null == iuhf) {
            return -1;
        }
        return iuhf.getTemperature();
    }

    @Override
    public boolean uhfBlockPermalock(String password, int memoryBank, int blockPtr, int blockCount, String enPWD, int enMemoryBank, int enStartAddr, int enLength, int permale, byte[] mask) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.uhfBlockPermalock(password, memoryBank, blockPtr, blockCount, enPWD, enMemoryBank, enStartAddr, enLength, permale, mask);
    }

    @Override
    public boolean setGen2(Gen2Entity gen2) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setGen2(gen2);
    }

    @Override
    public Gen2Entity getGen2() {
        if (null == iuhf) {
            return null;
        }
        return iuhf.getGen2();
    }

    /**
     * 设置输出状态
     *
     * @param index 输出引脚
     * @param value 输出电平
     * @return true: succeed false:fail
     */
    @Override
    public synchronized boolean setPwm(int index, int value) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setPwm(index, value);
    }

    /**
     * 读取所有的输出状态
     *
     * @return 输出状态数组，失败返回null
     */
    @Override
    public synchronized int[] getPwm() {
        if (null == iuhf) {
            return null;
        }
        return iuhf.getPwm();
    }

    /**
     * 发送跳转BootLoader命令
     *
     * @return
     */
    @Override
    public synchronized boolean uhfJump2Boot() {
        // Each firmware-update step here and in the next three methods forwards independently;
        // this class keeps no record of the update sequence and enforces no order among the steps.
        if (null == iuhf) {
            return false;
        }
        return iuhf.uhfJump2Boot();
    }

    /**
     * 发送开始升级的命令
     *
     * @return true : succeed, false: fail
     */
    @Override
    public synchronized boolean uhfStartUpdate() {
        if (null == iuhf) {
            return false;
        }
        return iuhf.uhfStartUpdate();
    }

    /**
     * 发送升级数据
     *
     * @return
     */
    @Override
    public synchronized boolean uhfUpdating(byte[] updateData) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.uhfUpdating(updateData);
    }

    /**
     * 结束更新命令
     *
     * @return
     */
    @Override
    public synchronized boolean uhfStopUpdate() {
        if (null == iuhf) {
            return false;
        }
        return iuhf.uhfStopUpdate();
    }

    /**
     * 获取连续波信号
     *
     * @return
     */
    @Override
    public synchronized int getCW() {
        if (null == iuhf) {
            return -1;
        }
        return iuhf.getCW();
    }

    /**
     * 开启或关闭连续波信号
     *
     * @param state 连续波状态
     * @return 结果
     */
    @Override
    public boolean setCW(int state) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setCW(state);
    }


    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        if (null == iuhf) {
            return null;
        }
        return iuhf.getEPCAndTIDUserMode();
    }


    /**
     * 设置蜂鸣器
     *
     * @return
     */
    @Override
    public boolean setBeep(int beep) {
        if (null == iuhf) {
            return false;
        }
        return iuhf.setBeep(beep);
    }

    /**
     * 获取蜂鸣器
     *
     * @return
     */
    @Override
    public char[] getBeep() {
        if (null == iuhf) {
            return null;
        }
        return iuhf.getBeep();
    }

    @Override
    public boolean uhfJump2BootToSTM32() {
        if(null == iuhf){
            return false;
        }
        return iuhf.uhfJump2BootToSTM32();
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback mIUHFInventoryCallback) {
        // Before init there is no backend to hold the listener, so a callback set at that point is
        // silently dropped and has to be set again after init.
        if (null == iuhf) {
            return;
        }
        iuhf.setInventoryCallback(mIUHFInventoryCallback);
    }


    @Override
    public ConnectionState getConnectStatus() {
        // Returns the value last stored by init, free or a forwarded disconnect; it does not query
        // the device.
        return currStatus;
    }
}
