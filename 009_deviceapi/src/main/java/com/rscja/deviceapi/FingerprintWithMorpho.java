/*
 * Drives a fingerprint module through native DeviceAPI calls: power-up and release, version and
 * serial queries, key loading, database erase, and three long operations (capture, enroll,
 * identify) that each run on their own worker thread. A static running flag lets only one of those
 * three start at a time; a second start call posts code 202 ("Fingerprint module busy") instead.
 * Workers parse the native byte buffers, post progress text through sendMsg and a final result
 * through onComplete, and a Handler then calls the matching registered callback. Set a callback
 * before starting an operation, since messages for an unset callback are dropped.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * 支持使用Morpho指纹模块的设备
 */

public class FingerprintWithMorpho extends Device {
    /**
     * Supplies the device name and UART used by init and free.
     */
    protected DeviceConfiguration config;

    /**
     * Can throw ConfigurationException from the builder, so construction fails when no fingerprint
     * configuration is available.
     */
    protected FingerprintWithMorpho() throws ConfigurationException {
        config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    private static FingerprintWithMorpho single = null;
    private static final String TAG = "FingerprintWithMorpho";
    /**
     * Sequence value passed as the flag argument to native capture, enroll and identify calls.
     * Each worker resets it to 0x100 before calling getCount, so that call yields 0.
     */
    private char mCount = 0;
    private static boolean isDebug = true;
    private boolean isStop = true;

    /**
     * Static, so it is shared across instances. The start methods set it and each worker's run
     * clears it at its end; morphoEraseAllBase also refuses to run while it is set.
     */
    private static boolean runing = false;//是否有线程正在运行

    public interface PtCaptureCallBack {
        /**
         * resultCode is RESULT_STATUS_SUCCESS (0) when data holds a template and
         * RESULT_STATUS_FAILURE (-1) when data is null.
         */
        public void onComplete(boolean bReuslt, byte[] data, int resultCode);

        public void messageInfo(String messageInfo);
    }

    public interface EnrollCallBack {
        /**
         * resultCode is 0 on success and -1 on any failure, including rejected input.
         */
        public void onComplete(boolean bReuslt, int resultCode);

        public void messageInfo(String messageInfo);
    }

    public interface IdentificationCallBack {
        /**
         * On success userID is parsed from the module's ID string; on failure userID is -1,
         * userName is empty and resultCode is RESULT_STATUS_NO_MATCH (-3).
         */
        public void onComplete(boolean bReuslt, int userID, String userName, int resultCode);

        public void messageInfo(String messageInfo);
    }

    private PtCaptureCallBack ptCaptureCallBack = null;
    private EnrollCallBack enrollCallBack = null;
    private IdentificationCallBack identificationCallBack = null;

    public void setPtCaptureCallBack(PtCaptureCallBack callback) {
        this.ptCaptureCallBack = callback;
    }

    public void setPtEnrollCallBack(EnrollCallBack callback) {
        this.enrollCallBack = callback;
    }

    public void setIdentificationCallBack(IdentificationCallBack callback) {
        this.identificationCallBack = callback;
    }

    /**
     * Message.what values that route handler messages; iGRAB and iTEMPLATEVERIFY reach only empty
     * handler branches.
     */
    private final int iGRAB = 1;
    private final int iENROLLL = 2;
    private final int iPTCAPTURE = 3;
    private final int iIDENTIFICATION = 4;
    private final int iTEMPLATEVERIFY = 5;

    /**
     * Sent as Message.arg2 to the onComplete callbacks.
     */
    private int RESULT_STATUS_SUCCESS = 0;
    private int RESULT_STATUS_CANCEL = -2;
    private int RESULT_STATUS_FAILURE = -1;
    private int RESULT_STATUS_NO_MATCH = -3;

    /**
     * Sent as Message.arg1 to tell status text (RESULT_MSG) from a final result (RESULT_COMPLETE).
     */
    private final int RESULT_DATA = 1;
    private final int RESULT_MSG = 2;
    private final int RESULT_COMPLETE = 3;

    /**
     * 检查对应的回调函数是否为NULL(没有设置回调函数，则会返回true)
     **/
    private boolean isCallBackNULL(int what) {
        if (what == iENROLLL && enrollCallBack == null) {
            if (isDebug) Log.i(TAG, "what==iENROLLL && enrollCallBack==null");
            return true;

        } else if (what == iPTCAPTURE && ptCaptureCallBack == null) {
            if (isDebug) Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
            return true;
        } else if (what == iIDENTIFICATION && identificationCallBack == null) {
            if (isDebug)
                Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
            return true;
        }

        // For iGRAB and iTEMPLATEVERIFY this returns false, so messages for them are still sent.
        return false;
    }

    /**
     * 发送状态信息到主线程
     **/
    private void sendMsg(int iStatus, int what) {
        if (isCallBackNULL(what)) {
            return;
        }
        if (isDebug) Log.i(TAG, "iStatus=" + iStatus);

        Message msg = Message.obtain();
        msg.arg1 = RESULT_MSG;
        msg.what = what;
        // The handler passes this text unchanged to the callback's messageInfo.
        msg.obj = getStatusMsg(iStatus);
        handler.sendMessage(msg);
    }


    /**
     * 初始化Fingerprint模块
     *
     * @return true:初始化成功<br>false:初始化失败
     */
    public synchronized boolean init() {
        // Opens the module at 9600 baud; a native return of 0 means success and any other value is
        // logged and reported as false.
        int iVal = getDeviceAPI().MorphoFingerInit(config.getDeviceName(), config.getUart(), 9600);
        if (iVal == 0) {
            Log.i(TAG, "initMorpho() succ");
            setPowerOn(true);

            try {
                // Because the method is synchronized, this blocks the caller and holds the
                // object's lock for 1.5 s after power-on, so every other synchronized method waits
                // too.
                Thread.currentThread().sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            Log.e(TAG, "initMorpho() err:" + iVal);
            return false;
        }

    }


    /**
     * 释放Fingerprint资源
     *
     * @return true:释放成功<br>false:释放失败
     */
    public synchronized boolean free() {
        int iVal = getDeviceAPI().MorphoFingerFree(config.getDeviceName());
        if (iVal == 0) {
            Log.i(TAG, "free() succ");
            setPowerOn(false);
            return true;
        } else {
            Log.e(TAG, "free() err:" + iVal);
            return false;
        }
    }

    /**
     * 获取Fingerprint模块的版本信息
     *
     * @return 版本信息，失败时返回空字符串
     */
    public synchronized String getMorphoDescriptor() {
        byte[] temp = getDeviceAPI().MorphoDescriptor();

        // Native buffer layout: bytes 0-3 hold the status, bytes 4-7 the payload length, and the
        // payload starts at byte 8. For example, status 0 with length 5 returns bytes 8 to 12 as a
        // string.
        byte[] ibuff = Arrays.copyOfRange(temp, 0, 4);
        int iStatus = StringUtility.bytesToInt(ibuff);
        if (iStatus == 0) {
            byte[] ibuffTemp = Arrays.copyOfRange(temp, 4, 8);
            int i = StringUtility.bytesToInt(ibuffTemp);
            byte[] buff2 = Arrays.copyOfRange(temp, 8, 8 + i);
            return new String(buff2);
        }

        return "";

    }

    /**
     * 采集一条指纹特征模板
     *
     * @param encryptflag 1：需要加密，0：不需要加密
     */
    private synchronized byte[] morphoCapture(char flag, char encryptflag) {
        byte[] buff = getDeviceAPI().MorphoCapture(flag, encryptflag);
        return buff;
    }

    /**
     * 注册一个新的用户到数据库
     *
     * @param id   用户ID
     * @param Name 用户名字
     */
    private synchronized int morphoEnroll(int id, String Name, char flag) {
        // Each field is sent with its length as the leading char. For example, id 42 becomes
        // {2,'4','2'} and name "Ann" becomes {3,'A','n','n'}.
        char[] ID = (id + "").toCharArray();
        char[] First_Name = Name.toCharArray();
        char[] ID2 = new char[ID.length + 1];
        char[] First_Name2 = new char[First_Name.length + 1];
        ID2[0] = (char) ID.length;
        for (int i = 0; i < ID.length; i++) {
            ID2[i + 1] = ID[i];
        }
        First_Name2[0] = (char) First_Name.length;
        for (int i = 0; i < First_Name.length; i++) {
            First_Name2[i + 1] = First_Name[i];
        }

        // Any nonzero native code is returned as is, so ThreadEnroll can post it as a status
        // message.
        int iVal = getDeviceAPI().MorphoEnroll(flag, ID2, First_Name2);
        if (iVal == 0) {
            Log.i(TAG, "morphoEnroll() succ");
            return 0;
        } else {
            Log.e(TAG, "morphoEnroll() err:" + iVal);
            return iVal;
        }
    }

    /**
     * 加载Morpho模块密钥 <br>
     * 注：keybuf不能为null，长度不能为0，超过24字节时只取前24字节
     */
    public synchronized boolean setMorphoLoadKs(byte[] keybuf) {

        if (keybuf == null || keybuf.length == 0) {
            return false;
        }

        // The module key is always 24 bytes. A shorter key is copied into the front and the rest
        // stays zero, so a 10-byte key gets 14 trailing zeros. A longer key is cut to its first 24
        // bytes, and an exact 24-byte key is passed through without copying.
        byte[] buff = new byte[24];

        if (keybuf.length > 24) {
            buff = Arrays.copyOfRange(keybuf, 0, 24);
        } else if (keybuf.length < 24) {
            for (int i = 0; i < keybuf.length; i++) {
                buff[i] = keybuf[i];
            }
        } else {
            buff = keybuf;
        }

        int iVal = getDeviceAPI().MorphoLoadKs(buff);
        if (iVal == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取PID模块的序列号
     *
     * @return 序列号，失败时返回空字符串
     */
    public synchronized String getMorphoPIDSN() {
        byte[] temp = getDeviceAPI().MorphoPIDSN();
        byte[] ibuff = Arrays.copyOfRange(temp, 0, 4);
        int iStatus = StringUtility.bytesToInt(ibuff);
        if (iStatus == 0) {
            byte[] ibuffTemp = Arrays.copyOfRange(temp, 4, 8);
            int i = StringUtility.bytesToInt(ibuffTemp);
            byte[] buff2 = Arrays.copyOfRange(temp, 8, 8 + i);
            return new String(buff2);
        }

        return "";
    }

    /**
     * 擦除指纹模块中的所有指纹
     */
    public synchronized boolean morphoEraseAllBase() {
        // While a capture, enroll or identify thread runs, this sends busy code 202 to the enroll
        // callback and does nothing else.
        if (runing) {
            sendMsg(202, iENROLLL);
            return false;
        }
        int iVal = getDeviceAPI().MorphoEraseAllBase();
        if (iVal == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 停止上次的动作 <br>
     * 当采集指纹模板或者注册指纹时，可以使用此函数终止指纹模块的当前动作
     */
    private boolean morphoCancel() {
        int iVal = getDeviceAPI().MorphoCancel();
        if (iVal == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 指纹识别<br>
     * 成功返回new String[]{id,name}；失败返回只含状态码的数组
     */
    private synchronized String[] morphoIdentify(char flag) {
        byte[] temp = getDeviceAPI().MorphoIdentify(flag);

        byte[] ibuff = Arrays.copyOfRange(temp, 0, 4);
        int iStatus = StringUtility.bytesToInt(ibuff);

        if (iStatus == 0) {
            // For example, if temp[4] is 2, the ID is bytes 5-6 and iEnd becomes 7. If temp[7] is
            // 3, the name is bytes 8-10. Masking with 0xff reads each length byte as 0 to 255.
            int iIndex = 5;//第一个参数是状态(4个字节)，后面的是 (ID字符串长度(1个字节)+ID)+(名字字符的长度(1个字节)+名字)
            int iStart = iIndex;
            int iEnd = iIndex + (temp[4] & 0xff);

            byte[] idTemp = Arrays.copyOfRange(temp, iStart, iEnd);

            iStart = iEnd + 1;
            iEnd = iStart + (temp[iEnd] & 0xff);

            byte[] nameTemp = Arrays.copyOfRange(temp, iStart, iEnd);

            char[] outid = StringUtility.bytesTochars(idTemp, idTemp.length);
            char[] fName = StringUtility.bytesTochars(nameTemp, nameTemp.length);

            String[] str = new String[]{new String(outid), new String(fName)};

            return str;
        } else {
            Log.e(TAG, "morphoIdentify() err:" + iStatus);

            // A one-element array marks failure. ThreadIdentification tells the two outcomes apart
            // by array length and parses this string back into the status.
            String[] str = new String[]{String.valueOf(iStatus)};
            return str;
        }

    }

    private synchronized char getCount() {

        // The counter wraps to 0 once it passes 255. From the 0x100 the workers set, the increment
        // gives 0x101, which wraps, so the call returns 0.
        mCount ++;
        if (mCount > 255) {
            mCount = 0;
        }

        return mCount;
    }


    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this object, and the callbacks run on that thread. It dispatches first on what
     * (the operation) and then on arg1 (message kind).
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == iGRAB) {//指纹的采集
                if (msg.arg1 == RESULT_MSG) {

                } else if (msg.arg1 == RESULT_COMPLETE) {

                } else {//RESULT_DATA

                }

            } else if (msg.what == iENROLLL) {//指纹的注册
                // Checked again here because a callback may have been cleared after the message
                // was queued.
                if (enrollCallBack == null) {
                    return;
                }
                if (msg.arg1 == RESULT_MSG) {
                    enrollCallBack.messageInfo(msg.obj.toString());
                } else if (msg.arg1 == RESULT_COMPLETE) {
                    // onComplete stores a Boolean in obj, so its string form parses back to the
                    // same value.
                    boolean reuslt = Boolean.parseBoolean(msg.obj.toString());
                    enrollCallBack.onComplete(reuslt, msg.arg2);
                }

            } else if (msg.what == iPTCAPTURE) {//指纹采集
                if (ptCaptureCallBack == null) {
                    return;
                }
                if (msg.arg1 == RESULT_MSG) {
                    ptCaptureCallBack.messageInfo(msg.obj.toString());
                } else if (msg.arg1 == RESULT_COMPLETE) {
                    // A null payload means the capture failed, which gives onComplete(false, null,
                    // code).
                    byte[] reuslt = (byte[]) msg.obj;
                    if (reuslt == null) {
                        ptCaptureCallBack.onComplete(false, null, msg.arg2);
                    } else {
                        ptCaptureCallBack.onComplete(true, reuslt, msg.arg2);
                    }
                }
            } else if (msg.what == iIDENTIFICATION) {//指纹识别
                if (identificationCallBack == null) {
                    return;
                }
                if (msg.arg1 == RESULT_MSG) {
                    identificationCallBack.messageInfo(msg.obj.toString());
                } else if (msg.arg1 == RESULT_COMPLETE) {
                    String[] reuslt = (String[]) msg.obj;
                    if (reuslt != null) {
                        // The ID string is parsed as a decimal int; an ID that is not numeric
                        // makes parseInt throw on the handler's thread.
                        identificationCallBack.onComplete(true, Integer.parseInt(reuslt[0]), reuslt[1], msg.arg2);
                    } else {
                        identificationCallBack.onComplete(false, -1, "", msg.arg2);
                    }
                }

            } else {//iTEMPLATEVERIFY
                if (msg.arg1 == RESULT_MSG) {

                } else if (msg.arg1 == RESULT_COMPLETE) {

                } else {//RESULT_DATA

                }
            }

        }

        ;
    };

    /**
     * Builds the final-result message. obj holds a Boolean for enroll, the template bytes (or
     * null) for capture, and a {userID, userName} pair or null for identification.
     */
    private void onComplete(boolean bReuslt, String userID, String userName, byte[] data, int resultCode, int what) {
        if (isCallBackNULL(what)) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = RESULT_COMPLETE;
        msg.arg2 = resultCode;

        if (what == iENROLLL) {
            msg.obj = bReuslt;
        } else if (what == iPTCAPTURE) {
            msg.obj = data;
        } else if (what == iIDENTIFICATION) {
            if (bReuslt) {
                msg.obj = new String[]{userID, userName};
            } else {
                msg.obj = null;
            }
        }

        handler.sendMessage(msg);
    }

    /**
     * All three stop methods issue the same native cancel, whichever operation is running. None of
     * them clears the running flag; the worker clears it when its native call returns.
     */
    public boolean stopPtCapture() {
        return morphoCancel();
    }


    public boolean stopEnroll() {
        return morphoCancel();
    }

    public boolean stopIdentification() {
        return morphoCancel();
    }

    /**
     * 启动Fingerprint PtCapture
     */
    public void startPtCapture(boolean encryptflag) {
        if (isDebug) Log.i(TAG, "StartPtCapture =>runing=" + runing);

        if (runing) {
            sendMsg(202, iPTCAPTURE);
            return;
        }

        // Set before the thread starts so a second start call is refused at once;
        // ThreadPtCapture.run clears it.
        runing = true;
        new ThreadPtCapture(encryptflag).start();
    }


    /**
     * 启动Fingerprint Enroll
     */
    public void startEnroll(int index, String str) {
        if (isDebug) Log.i(TAG, "startEnroll =>runing=" + runing);

        if (runing) {
            sendMsg(202, iENROLLL);
            return;
        }

        // ThreadEnroll clears this on every exit path, including rejected input.
        runing = true;
        new ThreadEnroll(index, str).start();
    }


    /**
     * 启动Fingerprint Identify
     */
    public void startIdentification() {
        if (isDebug) Log.i(TAG, "startIdentify =>runing=" + runing);

        if (runing) {
            sendMsg(202, iIDENTIFICATION);
            return;
        }

        // ThreadIdentification.run clears this after posting its result.
        runing = true;
        new ThreadIdentification().start();
    }


    class ThreadPtCapture extends Thread {//指纹采集
        char encryptflag = 0x00;
        /**
         * Stays at failure unless getData sees status 0.
         */
        int resultCode = RESULT_STATUS_FAILURE;

        private ThreadPtCapture(boolean encryptflag) {
            if (encryptflag) {
                this.encryptflag = 0x01;
            } else {
                this.encryptflag = 0x00;
            }
        }

        @Override
        public void run() {

            // getData has already posted a status message by now, so the callback gets messageInfo
            // before onComplete.
            byte[] reulst = getData(encryptflag);

            if (reulst == null) {
                onComplete(false, "", "", reulst, resultCode, iPTCAPTURE);
            } else {
                onComplete(true, "", "", reulst, resultCode, iPTCAPTURE);
            }

            runing = false;
        }

        private byte[] getData(char encryptflag) {
            int iStatus = 0;

            // Makes getCount wrap and return 0 for this capture.
            mCount = 0x100;

            byte[] buff = morphoCapture(getCount(), encryptflag);
            byte[] ibuff = Arrays.copyOfRange(buff, 0, 4);
            iStatus = StringUtility.bytesToInt(ibuff);

            // Negative and positive nonzero statuses both fail. Positive codes such as 0x65 map to
            // finger-placement prompts in getStatusMsg.
            if (iStatus < 0) {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);

                return null;
            } else if (iStatus == 0) {
                resultCode = RESULT_STATUS_SUCCESS;
                // 204 maps to "success" in getStatusMsg. The template length comes from bytes 4-7,
                // as in getMorphoDescriptor.
                sendMsg(204, iPTCAPTURE);

                byte[] ibuffTemp = Arrays.copyOfRange(buff, 4, 8);
                int i = StringUtility.bytesToInt(ibuffTemp);
                byte[] buff2 = Arrays.copyOfRange(buff, 8, 8 + i);

                return buff2;

            } else {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);

                return null;
            }
        }

    }


    class ThreadEnroll extends Thread {//指纹注册
        int id;
        String Name = "";

        private ThreadEnroll(int id, String Name) {
            this.id = id;
            this.Name = Name;
        }

        @Override
        public void run() {

            // A negative id or an empty name never reaches the module: code 203 (0xCB, "failure")
            // is posted, then a failed completion.
            if (id < 0 || Name.isEmpty()) {
                sendMsg(203, iENROLLL);
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLLL);
                runing = false;
                return;
            }

            boolean resultCode = enroll();
            if (resultCode) {
                onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iENROLLL);
            } else {
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLLL);
            }

            runing = false;
        }

        private boolean enroll() {
            mCount = 0x100;

            int iStatus = morphoEnroll(id, Name, getCount());
            // The status is posted even on success, where 0 maps to "success". A nonzero status
            // shows its mapped text before the failed completion.
            sendMsg(iStatus, iENROLLL);

            if (iStatus < 0) {
                return false;
            } else if (iStatus == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    class ThreadIdentification extends Thread {//指纹识别
        @Override
        public void run() {

            String[] reslut = getData();

            if (reslut == null) {
                // Every failure, whatever its status, is reported as RESULT_STATUS_NO_MATCH; the
                // actual status reaches the callback only as text through messageInfo.
                onComplete(false, "", "", null, RESULT_STATUS_NO_MATCH, iIDENTIFICATION);
            } else {
                onComplete(true, reslut[0], reslut[1], null, RESULT_STATUS_SUCCESS, iIDENTIFICATION);
            }

            runing = false;
        }

        public String[] getData() {

            // Makes getCount wrap and return 0 for this identification.
            mCount = 0x100;

            String[] reslut = morphoIdentify(getCount());

            // Length 2 is the {id, name} success form from morphoIdentify; length 1 holds the
            // failure status as a string.
            if (reslut.length == 2) {
                sendMsg(204, iIDENTIFICATION);
                return reslut;
            } else {
                sendMsg(Integer.parseInt(reslut[0]), iIDENTIFICATION);
                return null;
            }

        }

    }


    /**
     * Hex cases equal the decimal codes used elsewhere: 0xC9 is 201, 0xCA is 202 (busy) and 0xCB
     * is 203 (failure). An unlisted code such as -5 yields "Message codes：-5".
     */
    private String getStatusMsg(int iStatus) {
        switch (iStatus) {
            case 0x00:
                return "success";
            case 204:
                return "success";
            case 0x65:
                return "Move up";
            case 0x66:
                return "Move down";
            case 0x67:
                return "Move left";
            case 0x68:
                return "Move right";
            case 0x69:
                return "Press harder";
            case 0x6A:
                return "Move your finger";
            case 0x6B:
                return "Remove your finger";
            case 0x6C:
                return "Unknown command message";
            case 0x6E:
                return "Processing, please keep finger on the sensor";
            case 0xC9:
                return "stop";
            case 0xCA:
                return "Fingerprint module busy";
            case 0xCB:
                return "failure";
            case -10:
                return "The database is full";
            case -11:
                return "The database is empty.";
            case -9:
                return "Security Protection Triggered";
            case -8:
                return "Authentication or Identification failed.";
            case 0xF8:
                return "User has already been enrolled.";
            case -12:
                return "The flash can not be accessed";
            case 0xFC:
                return "UserID is not valid.";
        }
        return "Message codes：" + iStatus;
    }
}
