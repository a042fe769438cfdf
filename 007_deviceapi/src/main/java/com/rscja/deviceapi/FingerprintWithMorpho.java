/*
 * Drives a fingerprint module through the native DeviceAPI, exposing one shared instance that
 * opens and closes the serial device, runs capture, template comparison, enrollment and
 * identification on background threads, and reads or changes library settings directly. Each start
 * method checks and sets the shared static runing flag. Its worker thread then starts a
 * status-polling thread and, when a timeout is configured, a watchdog thread, before making its
 * blocking native call. Progress codes and final results are packed into Message objects and
 * posted to a Handler, whose handleMessage calls the matching registered callback on the Handler's
 * thread. The worker clears runing after posting its result, which also ends the poller and
 * watchdog loops; the synchronous setting methods refuse to run while runing is set.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * 手持机指纹设备类.
 */
public class FingerprintWithMorpho extends Device {

    /**
     * Created lazily by getInstance; every caller shares this one instance, so the callbacks,
     * timeOut and the Handler are shared as well.
     */
    private static FingerprintWithMorpho single = null;
    private static final String TAG = "DeviceAPI_Fingerprint";

    /**
     * Loads the fingerprint entry of DeviceConfiguration; its device name and UART are what init
     * and free pass to the native layer, so a configuration failure surfaces here as
     * ConfigurationException and no instance is stored.
     */
    protected FingerprintWithMorpho() throws ConfigurationException {
        config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    /**
     * 获取指纹设备单例
     *
     * @return 对象实例
     * @throws ConfigurationException
     */
    public static synchronized FingerprintWithMorpho getInstance() throws ConfigurationException {
        // The method is already synchronized, so the inner lock and second null check only repeat
        // that guarantee. The thread that makes the first call builds the instance, and with it
        // the Handler field, which binds to that thread's Looper.
        if (single == null) {
            synchronized (FingerprintWithMorpho.class) {
                if (single == null) {
                    single = new FingerprintWithMorpho();
                }
            }
        }
        return single;
    }

    /**
     * 初始化指纹模块
     *
     * @return true:成功 false：失败
     */
    public synchronized boolean init() {
        int result = -1;
        // Opens the module at 9600 baud on the configured device and UART. The native layer
        // reports 0 for success; any other value is logged and treated as failure without changing
        // the power state.
        result = getDeviceAPI().MorphoFingerInit(config.getDeviceName(), config.getUart(), 9600);
        if (result == 0) {
            Log.i(TAG, "initMorpho() succ");
            // Power is marked on only after a 0 result, so a failed init leaves the flag as it
            // was.
            setPowerOn(true);
            return true;
        }
        Log.e(TAG, "initMorpho() err:" + result);
        return false;
    }

    /**
     * 关闭指纹模块
     *
     * @return true:成功 false：失败
     */
    public boolean free() {
        int result = -1;
        // Releases the configured device; only a 0 result marks power off, so a failing free
        // leaves the power flag on.
        result = getDeviceAPI().MorphoFingerFree(config.getDeviceName());
        if (result == 0) {
            Log.i(TAG, "free() succ");
            setPowerOn(false);
            return true;
        }
        Log.e(TAG, "free() err:" + result);
        return false;
    }

    /**
     * Every native call in this class goes through this accessor, which returns the shared
     * DeviceAPI instance.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    //Morpho function begin

    /**
     * 设置指纹采集回调函数
     *
     * @param callBack 回调函数
     */
    public void setPtCaptureCallBack(PtCaptureCallBack callBack) {
        // handleMessage reads the callback fields when each message is delivered, so replacing a
        // callback while an operation runs redirects its remaining messages. While this field is
        // null, sendMsg and onComplete drop capture messages before posting them.
        ptCaptureCallBack = callBack;
    }

    /**
     * 设置指纹验证回调函数
     *
     * @param callBack 回调函数
     */
    public void setTemplateVerifyCallBack(TemplateVerifyCallBack callBack) {
        // isCallBackNULL has no case for template verification, so verify messages are always
        // posted and the null check happens only in handleMessage.
        templateVerifyCallBack = callBack;
    }

    /**
     * 设置指纹注册回调函数
     *
     * @param callBack 回调函数
     */
    public void setPtEnrollCallBack(EnrollCallBack callBack) {
        enrollCallBack = callBack;
    }

    /**
     * 设置指纹识别回调函数
     *
     * @param callBack 回调函数
     */
    public void setIdentificationCallBack(IdentificationCallBack callBack) {
        identificationCallBack = callBack;
    }

    private PtCaptureCallBack ptCaptureCallBack = null;
    private TemplateVerifyCallBack templateVerifyCallBack = null;
    private EnrollCallBack enrollCallBack = null;
    private IdentificationCallBack identificationCallBack = null;
    /**
     * Sequence value passed as the flag argument of native calls. Each worker resets it to 0x100
     * before calling getCount, which wraps it to 0x00, so those calls pass 0.
     */
    private char mCount = 0x00;
    private static boolean isDebug = StringUtility.DEBUG;
    /**
     * One busy flag shared by all operations. It is volatile so the poller and watchdog threads
     * see the worker clear it. A start method that finds it set reports code 202 instead of
     * starting a thread.
     */
    private static volatile boolean runing = false;

    /**
     * These constants are Message.what values naming the operation. iGRAB has the same value as
     * RESULT_DATA, and the handler ignores messages with that value.
     */
    private final int iGRAB = 1;
    private final int iENROLLL = 2;
    private final int iPTCAPTURE = 3;
    private final int iIDENTIFICATION = 4;
    private final int iTEMPLATEVERIFY = 5;
    /**
     * Status values carried in arg2 of completion messages: 0 for success, -1 for failure, and -3
     * when identification finds no match.
     */
    private int RESULT_STATUS_SUCCESS = 0;
    private int RESULT_STATUS_CANCEL = -2;
    private int RESULT_STATUS_FAILURE = -1;
    private int RESULT_STATUS_NO_MATCH = -3;
    /**
     * RESULT_MSG and RESULT_COMPLETE go in arg1 to tell a progress code from a final result;
     * RESULT_DATA is compared against what, not arg1.
     */
    private final int RESULT_DATA = 1;
    private final int RESULT_MSG = 2;
    private final int RESULT_COMPLETE = 3;
    protected DeviceConfiguration config;
    /**
     * Handler() binds to the Looper of the thread that builds the instance, so every callback runs
     * on that thread rather than on the worker threads. Each message carries what = operation,
     * arg1 = RESULT_MSG or RESULT_COMPLETE, arg2 = result status and obj = code or payload.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) { //消息处理
            if (isDebug) Log.i(TAG, "handler---->handleMessage");
            // No code in this class posts a message with this what value, so this branch does
            // nothing when reached.
            if (msg.what == RESULT_DATA) {
                //原始指纹数据，不处理
            } else if (msg.what == RESULT_MSG) {//指纹录入
                if (enrollCallBack == null)
                    return;
                //获取指纹状态码
                switch (msg.arg1) {
                    case RESULT_MSG:
                        // sendMsg stores the code as a boxed Integer, so toString plus parseInt
                        // recovers it; for example a busy report carries 202 and arrives as
                        // messageInfo("Fingerprint module busy", 202).
                        int codeID = Integer.parseInt(msg.obj.toString());
                        enrollCallBack.messageInfo(getStatusMsg(codeID), codeID);
                        break;
                    case RESULT_COMPLETE:
                        // onComplete stores a Boolean for enrollment, so parseBoolean returns its
                        // value; arg2 holds RESULT_STATUS_SUCCESS or RESULT_STATUS_FAILURE.
                        boolean reuslt = Boolean.parseBoolean(msg.obj.toString());
                        enrollCallBack.onComplete(reuslt, msg.arg2);
                        break;
                }
            } else if (msg.what == iPTCAPTURE) {//指纹采集
                if (ptCaptureCallBack == null)
                    return;
                //获取指纹数组
                switch (msg.arg1) {
                    case RESULT_MSG:
                        int codeID = Integer.parseInt(msg.obj.toString());
                        ptCaptureCallBack.messageInfo(getStatusMsg(codeID), codeID);
                        break;
                    case RESULT_COMPLETE:
                        // The completion carries the template bytes, or null when the worker's
                        // getData failed; null becomes result false.
                        byte[] reuslt = (byte[]) msg.obj;
                        if (reuslt == null)
                            ptCaptureCallBack.onComplete(false, null, msg.arg2);
                        else
                            ptCaptureCallBack.onComplete(true, reuslt, msg.arg2);
                        break;
                }
            } else if (msg.what == iIDENTIFICATION) { //指纹识别结果
                if (isDebug) Log.i(TAG, "iIDENTIFICATION");
                if (identificationCallBack == null) {
                    if (isDebug) Log.i(TAG, "identificationCallBack==null");
                    return;
                }
                if (isDebug) Log.i(TAG, "identificationCallBack2222 msg.arg1=" + msg.arg1);
                switch (msg.arg1) {
                    case RESULT_MSG:
                        if (isDebug) Log.i(TAG, "发送消息");
                        int codeID = Integer.parseInt(msg.obj.toString());
                        identificationCallBack.messageInfo(getStatusMsg(codeID), codeID);
                        if (isDebug) Log.i(TAG, "发送消息完成");
                        break;
                    case RESULT_COMPLETE:
                        // A non-null payload is the {id, name} pair from morphoIdentify, and the
                        // id text is parsed to an int here. On failure the callback gets id -1 and
                        // an empty name.
                        String[] reuslt = (String[]) msg.obj;
                        if (reuslt != null)
                            identificationCallBack.onComplete(true, Integer.parseInt(reuslt[0]), reuslt[1], msg.arg2);
                        else
                            identificationCallBack.onComplete(false, -1, "", msg.arg2);
                        break;
                }
            } else if (msg.what == iTEMPLATEVERIFY) {
                if (templateVerifyCallBack == null)
                    return;
                switch (msg.arg1) {
                    case RESULT_MSG:
                        int codeID = Integer.parseInt(msg.obj.toString());
                        templateVerifyCallBack.messageInfo(getStatusMsg(codeID), codeID);
                        break;
                    case RESULT_COMPLETE:
                        // Verification completions carry a Boolean, just like enrollment.
                        boolean reuslt = Boolean.parseBoolean(msg.obj.toString());
                        templateVerifyCallBack.onComplete(reuslt, msg.arg2);
                        break;
                }
            }
        }
    };


    /**
     * 指纹录入回调事件
     */
    public interface EnrollCallBack {
        /**
         * 指纹状态消息
         *
         * @param msg  消息代码所对应的文本描述
         * @param code 指纹状态码
         */
        void messageInfo(String msg, int code);

        /**
         * 录入完成回调函数
         *
         * @param result true:录入成功  false：失败
         * @param param  结果状态码
         */
        void onComplete(boolean result, int param);
    }

    /**
     * 指纹范本校验回调事件
     */
    public interface TemplateVerifyCallBack {
        /**
         * 指纹状态消息
         *
         * @param msg  消息代码所对应的文本描述
         * @param code 指纹状态码
         */
        void messageInfo(String msg, int code);

        /**
         * 完成回调函数
         *
         * @param result 校验结果 true:成功  false：失败
         * @param param  结果状态码
         */
        void onComplete(boolean result, int param);
    }

    /**
     * 采集指纹回调事件
     */
    public interface PtCaptureCallBack {
        /**
         * 指纹状态消息
         *
         * @param msg  消息代码所对应的文本描述
         * @param code 指纹状态码
         */
        void messageInfo(String msg, int code);

        /**
         * 采集结果回调函数
         *
         * @param result       true：成功 false：已取消,采集超时,采集失败
         * @param fingerprint 指纹数据，如果失败，为null
         * @param param        结果状态码
         */
        void onComplete(boolean result, byte[] fingerprint, int param);
    }

    /**
     * 指纹识别回调事件
     */
    public interface IdentificationCallBack {
        /**
         * 指纹状态消息
         *
         * @param msg   消息代码所对应的文本描述
         * @param code  指纹状态码
         */
        void messageInfo(String msg, int code);

        /**
         * 识别结果回调函数
         *
         * @param result            true：识别成功，false：识别失败
         * @param id                用户id 识别失败为-1
         * @param userName          用户名 识别失败为空
         * @param param             结果状态码
         */
        void onComplete(boolean result, int id, String userName, int param);
    }

    /**
     * Returns true when the operation's callback is absent, so no message is built at all. Only
     * enrollment, capture and identification are checked; any other what value, including
     * iTEMPLATEVERIFY, returns false.
     */
    private boolean isCallBackNULL(int what) {
        if (what == iENROLLL && enrollCallBack == null) {
            if (isDebug) Log.i(TAG, "what==iENROLLL && enrollCallBack==null");
            return true;
        } else if (what == iPTCAPTURE && ptCaptureCallBack == null) {
            if (isDebug) Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
            return true;
        } else if (what == iIDENTIFICATION && identificationCallBack == null) {
            if (isDebug) Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
            return true;
        } else
            return false;
    }

    /**
     * Posts a progress or error code for an operation: the int is autoboxed into obj and arg1
     * marks it as a message rather than a completion. Start methods, workers and the poller all
     * call this, so their codes can arrive interleaved.
     */
    private void sendMsg(int msgg, int what) {
        if (isCallBackNULL(what)) {
            return;
        }
        if (isDebug) Log.i(TAG, "iStatus=" + msgg);
        Message msg = Message.obtain();
        msg.arg1 = RESULT_MSG;
        msg.what = what;
        msg.obj = msgg;
        handler.sendMessage(msg);
    }

    /**
     * Packs a final result. The payload depends on the operation: Boolean b for enrollment and
     * verification, the data array for capture, and for identification {id, name} when b is true
     * or null otherwise. id and name are ignored for the other operations, and param goes to arg2.
     */
    private void onComplete(boolean b, String id, String name, byte[] data, int param, int what) {
        if (isDebug) Log.i(TAG, "---------onComplete-------------");
        if (isCallBackNULL(what)) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = RESULT_COMPLETE;
        msg.arg2 = param;
        switch (what) {
            case iENROLLL:
                msg.obj = b;
                break;
            case iPTCAPTURE:
                msg.obj = data;
                break;
            case iIDENTIFICATION:
                if (b)
                    msg.obj = new String[]{id, name};
                else
                    msg.obj = null;
                break;
            case iTEMPLATEVERIFY:
                msg.obj = b;
                break;
        }
        handler.sendMessage(msg);
    }

    //Morpho function end

    /**
     * 采集指纹模板（软件比对算法）
     * 调用此方法后，请等待回调事件PtCaptureCallBack.onComplete(boolean success)函数触发再进行下一步操作
     *
     * @param encryptflag false：原始指纹模板 true：国密指纹模板
     */
    public void startPtCapture(boolean encryptflag) {
        if (isDebug) Log.i(TAG, "StartPtCapture =>runing=" + runing);
        // When busy, code 202 reaches the capture callback and no thread starts. Otherwise runing
        // is set before the thread starts, so a later call sees it.
        if (runing) {
            sendMsg(202, iPTCAPTURE);
            return;
        }
        runing = true;
        new ThreadPtCapture(encryptflag).start();
    }

    /**
     * 采集指纹模板（中正比对算法）
     * 调用此方法后，请等待回调事件PtCaptureCallBack.onComplete(boolean success)函数触发再进行下一步操作
     *
     * @param encryptflag false：原始指纹模板 true：国密指纹模板
     */
    public void startPtCapturePKComp(boolean encryptflag) {
        if (isDebug) Log.i(TAG, "StartPtCapture =>runing=" + runing);
        // Same flow as startPtCapture; only the worker differs, calling morphoCapturePKComp.
        if (runing) {
            sendMsg(202, iPTCAPTURE);
            return;
        }
        runing = true;
        new ThreadPtCapturePKComp(encryptflag).start();
    }

    /**
     * 指纹模板比对
     * 调用此方法后，请等待回调事件TemplateVerifyCallBack.onComplete(boolean success)函数触发再进行下一步操作
     *
     * @param buf    待比较的指纹模板
     * @param cmodel 比较算法模式，仅支持0：中正算法
     */
    public synchronized void startTemplateVerify(byte[] buf, int cmodel) {
        if (isDebug) Log.i(TAG, "StartTemplateVerify =>runing=" + runing);
        // Only mode 0 is accepted. Any other mode sends 203 through the verify callback before the
        // busy check, and no completion follows.
        if (cmodel != 0) {
            sendMsg(203, iTEMPLATEVERIFY);
            return;
        }
        if (runing) {
            sendMsg(202, iTEMPLATEVERIFY);
            return;
        }
        runing = true;
        // The worker passes buf and its length to the native comparison.
        new ThreadTemplateVerify(buf).start();
    }

    /**
     * 指纹录入（不开启算法提供的后台调试窗口）
     * 调用此方法后，请等待回调事件EnrollCallBack.onComplete(boolean success)函数触发再进行下一步操作
     *
     * @param id   用户id
     * @param name 用户名
     */
    public void startEnroll(int id, String name) {
        if (isDebug) Log.i(TAG, "startEnroll =>runing=" + runing);
        // id and name are only checked by the worker, which reports 203 and a failed completion
        // when id is negative or name is empty.
        if (runing) {
            sendMsg(202, iENROLLL);
            return;
        }
        runing = true;
        new ThreadEnroll(id, name).start();
    }

    /**
     * 指纹录入（开启算法提供的后台调试窗口）
     * 调用此方法后，请等待回调事件EnrollCallBack.onComplete(boolean success)函数触发再进行下一步操作
     *
     * @param id           用户id
     * @param name         用户名
     * @param imgDirectory 算法提供的后台调试窗口保存调试过程中图片的绝对路径
     * @param imgName      图片名，必须为wsq格式
     * @throws IOException
     * @throws IllegalArgumentException 参数错误
     */
    public void startEnroll(int id, String name, String imgDirectory, String imgName) throws IOException {
        if (isDebug) Log.i(TAG, "startEnroll =>runing=" + runing);
        // The busy check comes first, so a busy module reports 202 through the callback instead of
        // throwing on bad arguments.
        if (runing) {
            sendMsg(202, iENROLLL);
            return;
        }
        if (null == imgDirectory || 0 == imgDirectory.length() || null == imgName || 0 == imgName.length())
            throw new IllegalArgumentException("invalid directory or invalid imgName!");

        // Only the extension is checked, and endsWith is case-sensitive: "scan.wsq" passes,
        // "scan.WSQ" throws.
        if (!imgName.endsWith(".wsq")) {
            throw new IllegalArgumentException("The image format must be wsq!");
        }

        File file = new File(imgDirectory);
        if (!file.exists()) {
            // The mkdirs result is not checked; the isDirectory test below throws when the
            // directory still does not exist or the path names a regular file.
            file.mkdirs();
        }
        if (!file.isDirectory())
            throw new IllegalArgumentException("invalid directory!");

        // runing is set only after every argument check passes, so a thrown exception leaves the
        // module free.
        runing = true;
        new ThreadEnroll(id, name, imgDirectory, imgName).start();
    }

    /**
     * 指纹识别
     * 调用此方法后，请等待回调事件IdentificationCallBack.onComplete(boolean success,int id, String userName, int errorCode)函数触发再进行下一步操作
     */
    public void startIdentification() {
        if (isDebug) Log.i(TAG, "startIdentify =>runing=" + runing);
        if (runing) {
            // Busy reports go through the identification callback, which must be set for the 202
            // to be posted at all.
            sendMsg(202, iIDENTIFICATION);
            return;
        }
        runing = true;
        new ThreadIdentification().start();
    }

    /**
     * 停止采集指纹模板
     *
     * @Deprecated 已废弃该功能
     */
    @Deprecated
    public boolean stopPtCapture() {
        // Returns false and stops nothing; a running operation ends when its native call returns,
        // for example after the watchdog calls morphoStop.
        return false;
    }

    /**
     * 停止录入指纹
     *
     * @Deprecated 已废弃该功能
     */
    @Deprecated
    public boolean stopEnroll() {
        return false;
    }

    /**
     * 停止识别指纹
     *
     * @Deprecated 已废弃该功能
     */
    @Deprecated
    public boolean stopIdentification() {
        return false;
    }


    /**
     * 采集指纹模板（软件比对算法）
     *
     * @see #startPtCapture
     */
    class ThreadPtCapture extends Thread {
        /**
         * 0x01 asks for the encrypted template and 0x00 for the raw one, as set from the
         * startPtCapture parameter.
         */
        char encryptflag = 0x00;
        /**
         * Starts as failure and is overwritten by getData; it becomes arg2 of the completion.
         */
        int resultCode = RESULT_STATUS_FAILURE; //错误返回码

        private ThreadPtCapture(boolean flag) {
            if (flag)
                encryptflag = 0x01;
            else
                encryptflag = 0x00;
        }

        public void run() {
            // The poller starts first, so status changes during the blocking capture reach the
            // callback. The watchdog starts only once setTimeOut has set a positive value, and it
            // takes this worker as its owner.
            new MorphoMessage(iPTCAPTURE).start();
            //开启超时线程
            if (timeOut > 0)
                new TimeOutThread(timeOut).start();
            byte[] data = getData(encryptflag);
            if (data == null)
                onComplete(false, "", "", data, resultCode, iPTCAPTURE);
            else
                onComplete(true, "", "", data, resultCode, iPTCAPTURE);
            // Cleared after the completion is posted; this also ends the poller and watchdog loops
            // at their next check.
            runing = false;
        }

        private byte[] getData(char encryptflag) {
            int iStatus = 0;
            // 0x100 makes getCount wrap: it becomes 0x101, which exceeds 0xff and resets to 0x00,
            // so the flag passed is 0.
            mCount = 0x100;
            byte[] buff = morphoCapture(getCount(), encryptflag);
            // The reply holds a 4-byte status, a 4-byte length, then the template; status 0 with
            // length 512 yields bytes 8 to 519. Arrays.copyOfRange pads with zeros when the range
            // runs past the end of buff.
            iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 0, 4));
            // Negative and positive statuses are handled alike: the code is sent as a message and
            // null is returned. Only 0 yields a template.
            if (iStatus < 0) {//采集错误
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
                return null;
            } else if (iStatus == 0) {//采集成功
                resultCode = RESULT_STATUS_SUCCESS;
                // The 0 message is posted before the completion, so the callback sees "success"
                // first and the template after it.
                sendMsg(0, iPTCAPTURE);
                int templateSize = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 4, 8));
                byte[] template = Arrays.copyOfRange(buff, 8, 8 + templateSize);
                return template;
            } else {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
                return null;
            }
        }
    }

    /**
     * 采集指纹模板（中正比对算法）
     *
     * @see #startPtCapturePKComp
     */
    class ThreadPtCapturePKComp extends Thread {
        char encryptflag = 0x00;
        int resultCode = RESULT_STATUS_FAILURE; //错误返回码

        private ThreadPtCapturePKComp(boolean flag) {
            if (flag)
                encryptflag = 0x01;
            else
                encryptflag = 0x00;
        }

        public void run() {
            // Same start order as ThreadPtCapture: poller, then the optional watchdog, then the
            // blocking call.
            new MorphoMessage(iPTCAPTURE).start();
            //开启超时线程
            if (timeOut > 0)
                new TimeOutThread(timeOut).start();
            byte[] data = getData(encryptflag);
            if (data == null)
                onComplete(false, "", "", data, resultCode, iPTCAPTURE);
            else
                onComplete(true, "", "", data, resultCode, iPTCAPTURE);
            runing = false;
        }

        private byte[] getData(char encryptflag) {
            int iStatus = 0;
            // Same counter reset and reply layout as ThreadPtCapture.getData; only the native
            // capture call differs.
            mCount = 0x100;
            byte[] buff = morphoCapturePKComp(getCount(), encryptflag);
            iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 0, 4));
            if (iStatus < 0) {//采集错误
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
                return null;
            } else if (iStatus == 0) {//采集成功
                resultCode = RESULT_STATUS_SUCCESS;
                sendMsg(0, iPTCAPTURE);
                int templateSize = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 4, 8));
                byte[] template = Arrays.copyOfRange(buff, 8, 8 + templateSize);
                return template;
            } else {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
                return null;
            }
        }
    }

    /**
     * 指纹模板比对
     *
     * @see #startTemplateVerify
     */
    class ThreadTemplateVerify extends Thread {
        byte[] template_data;

        public ThreadTemplateVerify(byte[] template_data) {
            this.template_data = template_data;
        }

        public void run() {
            // Same start order as the capture workers; the comparison result decides only between
            // success and failure.
            new MorphoMessage(iTEMPLATEVERIFY).start();
            //开启超时线程
            if (timeOut > 0)
                new TimeOutThread(timeOut).start();
            boolean result = getData(template_data);
            if (result) {
                onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iTEMPLATEVERIFY);
            } else {
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iTEMPLATEVERIFY);
            }
            runing = false;
        }

        public boolean getData(byte[] template_data) {
            mCount = 0x100;
            // The whole reply is decoded as one status int. That status is always sent as a
            // message, and only 0 counts as a match.
            byte[] iStatus = MorphoVerifyPKComp(getCount(), template_data, template_data.length);
            int result = StringUtility.bytesToInt(iStatus);
            sendMsg(result, iTEMPLATEVERIFY);
            if (result == 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * 录入指纹
     *
     * @see #startEnroll
     */
    class ThreadEnroll extends Thread {
        int id;
        String imgDirectory;
        String imgName;
        String Name = "";

        /**
         * With no debug image, both image fields are empty strings, which morphoEnroll treats as
         * mode 0.
         */
        private ThreadEnroll(int id, String Name) {
            imgDirectory = "";
            imgName = "";
            this.id = id;
            this.Name = Name;
        }

        private ThreadEnroll(int id, String Name, String imgDirectory, String imgName) {
            this.id = id;
            this.Name = Name;
            this.imgDirectory = imgDirectory;
            this.imgName = imgName;
        }

        public void run() {
            // id must be non-negative and the name non-empty. Otherwise no native call is made:
            // 203 is sent, a failed completion is posted and runing is cleared.
            if ((id >= 0) && !Name.isEmpty()) {
                new MorphoMessage(iENROLLL).start();
                //开启超时线程
                if (timeOut > 0)
                    new TimeOutThread(timeOut).start();
                if (enroll(imgDirectory, imgName)) {
                    onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iENROLLL);
                } else {
                    onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLLL);
                }
                runing = false;
            } else {
                sendMsg(203, iENROLLL);
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLLL);
                runing = false;
            }
        }

        // 注册指纹，返回注册是否成功
        private boolean enroll(String imgDirectory, String imgName) {
            mCount = 0x100;
            int iStatus = morphoEnroll(id, Name, getCount(), imgDirectory, imgName);
            // The status is sent to the callback before it is judged, so failures show their
            // specific code while the completion only says true or false.
            sendMsg(iStatus, iENROLLL);
            // Only 0 means success; negative and positive codes both fail.
            if (iStatus < 0) {//录入错误
                return false;
            } else if (iStatus == 0) {//录入成功
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 指纹识别
     *
     * @see #startIdentification
     */
    class ThreadIdentification extends Thread {

        public void run() {
            new MorphoMessage(iIDENTIFICATION).start();
            //开启超时线程
            if (timeOut > 0)
                new TimeOutThread(timeOut).start();
            String[] reslut = getData();
            if (isDebug) Log.i(TAG, "getData()执行完成");
            if (reslut == null) {
                // Any failure, library errors included, completes with RESULT_STATUS_NO_MATCH as
                // arg2; getData has already sent the specific error as a message.
                onComplete(false, "", "", null, RESULT_STATUS_NO_MATCH, iIDENTIFICATION);
            } else {
                onComplete(true, reslut[0], reslut[1], null, RESULT_STATUS_SUCCESS, iIDENTIFICATION);
            }
            runing = false;
        }

        public String[] getData() {
            mCount = 0x100;
            String[] result = morphoIdentify(getCount());
            // morphoIdentify returns two elements on success and one element holding the status as
            // text otherwise, so the else branch parses that element back to the error code.
            if (result.length == 2) {
                if (isDebug) Log.i(TAG, "ThreadIdentification 11");

                sendMsg(0, iIDENTIFICATION);
                return result;
            } else {
                if (isDebug) Log.i(TAG, "ThreadIdentification 22");
                sendMsg(Integer.parseInt(result[0]), iIDENTIFICATION);
                return null;
            }
        }
    }

    /**
     * 获取Morpho算法库的版本信息
     *
     * @return 成功：算法库的版本信息  ；失败 ：""
     */
    public synchronized String getMorphoDescriptor() {
        // Same layout as a capture reply; the bytes after status and length are decoded with the
        // platform default charset. Any non-zero status gives "".
        byte[] result = getDeviceAPI().MorphoDescriptor();
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        if (iStatus == 0) {//成功
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int iLen = StringUtility.bytesToInt(len);
            byte[] version = Arrays.copyOfRange(result, 8, 8 + iLen);
            return new String(version);
        } else
            return "";
    }

    /**
     * 比对指纹模板
     *
     * @param processflag 算法标志
     * @param jfgbuf      比对指纹Buff数据
     * @param jfglen      指纹整体长度
     * @return 状态码字节数组，详见 getStatusMsg(int status)
     */
    private byte[] MorphoVerifyPKComp(char processflag, byte[] jfgbuf, int jfglen) {
        return getDeviceAPI().MorphoVerifyPKComp(processflag, jfgbuf, jfglen);
    }

    /**
     * 中正比对算法采集指纹，并生成指纹模板
     *
     * @param flag        算法标志
     * @param encryptflag 是否执行国密算法标志
     * @return 状态码(4字节)+模板长度(4字节)+模板数据
     */
    private byte[] morphoCapturePKComp(char flag, char encryptflag) {
        // Returns the raw reply unparsed; the capture workers split it into status, length and
        // template.
        return getDeviceAPI().MorphoCapturePKComp(flag, encryptflag);
    }

    /**
     * 软件比对算法采集指纹，并生成指纹模板
     *
     * @param flag        算法标志
     * @param encryptflag 是否执行国密算法标志
     * @return 状态码(4字节)+模板长度(4字节)+模板数据
     */
    private byte[] morphoCapture(char flag, char encryptflag) {
        return getDeviceAPI().MorphoCapture(flag, encryptflag);
    }

    /**
     * 录入指纹
     *
     * @param id           id
     * @param Name         用户名
     * @param flag         算法标志
     * @param imgDirectory 算法提供的后台调试窗口保存调试过程中图片的绝对路径,与imgName同时存在
     * @param imgName      图片名,与imgDirectory同时存在
     * @return 状态码，0为成功
     */
    private int morphoEnroll(int id, String Name, char flag, String imgDirectory, String imgName) {
        // The id is sent as decimal text. Each array is prefixed with its own length as a char: id
        // 42 becomes {2,'4','2'}, and the name "Li" becomes {2,'L','i'}.
        char[] idArr = (id + "").toCharArray();
        char[] firstNameArr = Name.toCharArray();
        char[] idArrs = new char[idArr.length + 1];
        char[] firstNameArrs = new char[firstNameArr.length + 1];
        idArrs[0] = (char) idArr.length;
        for (int i = 0; i < idArr.length; i++) {
            idArrs[i + 1] = idArr[i];
        }
        firstNameArrs[0] = (char) firstNameArr.length;
        for (int i = 0; i < firstNameArr.length; i++) {
            firstNameArrs[i + 1] = firstNameArr[i];
        }

        // Debug images are requested only when both directory and name are non-empty. Then the
        // full path and mode 1 go to the library; otherwise an empty path and mode 0.
        boolean isShowImg = false;
        if (imgDirectory != null && imgDirectory.length() > 0 && imgName != null && imgName.length() > 0) {
            isShowImg = true;
        }

        int result = -1;
        if (isShowImg) {
            result = getDeviceAPI().MorphoEnroll(flag, idArrs, firstNameArrs, imgDirectory + File.separator + imgName, 1);
        } else {
            result = getDeviceAPI().MorphoEnroll(flag, idArrs, firstNameArrs, "", 0);
        }

        // Non-zero results are returned unchanged, so the enroll worker sends the library's own
        // code to the callback.
        if (result == 0) {
            Log.i(TAG, "morphoEnroll() succ");
            return 0;
        }
        Log.e(TAG, "morphoEnroll() err:" + result);
        return result;
    }

    /**
     * 指纹数据加密;密钥长度为24，不足补0，超出截断
     *
     * @param keybuf 密钥Buff
     * @return 设置密钥是否成功
     */
    public synchronized boolean setMorphoLoadKs(byte[] keybuf) {
        // Null or empty keys are rejected without a native call.
        if (null == keybuf || keybuf.length == 0) {
            return false;
        } else {
            // The key is normalized to exactly 24 bytes. A 30-byte key keeps bytes 0 to 23. A
            // 16-byte key is copied into a zeroed array, so bytes 16 to 23 stay 0. A 24-byte key
            // is passed as it is.
            byte[] tempKey = new byte[24];
            if (keybuf.length > 24) {
                tempKey = Arrays.copyOfRange(keybuf, 0, 24);
            } else if (keybuf.length < 24) {
                for (int k = 0; k < keybuf.length; k++) {
                    tempKey[k] = keybuf[k];
                }
            } else {
                tempKey = keybuf;
            }
            if (getDeviceAPI().MorphoLoadKs(tempKey) == 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * 获取Flash序列号
     *
     * @return 成功 :SN    失败：""
     */
    public synchronized String getMorphoPIDSN() {
        // Parsed with the same status, length and data layout as getMorphoDescriptor.
        byte[] result = getDeviceAPI().MorphoPIDSN();
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        if (iStatus == 0) {//成功
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int iLen = StringUtility.bytesToInt(len);
            byte[] version = Arrays.copyOfRange(result, 8, 8 + iLen);
            return new String(version);
        } else
            return "";
    }

    /**
     * 清空指纹存储
     *
     * @return true:成功 false：失败
     */
    public synchronized boolean morphoEraseAllBase() {
        // Refused while an asynchronous operation runs, so the erase never overlaps a worker's
        // native call.
        if (runing) {
            return false;
        }
        if (getDeviceAPI().MorphoEraseAllBase() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取比对安全等级
     *
     * @return 安全等级 (0 , 2) ，失败 -1
     */
    public synchronized int getMorphoSecurityLevel() {
        // Returns -1 while busy, the same value the documentation gives for failure.
        if (runing) {
            return -1;
        }
        return getDeviceAPI().MorphoGetSecurityLevel();
    }

    /**
     * 设置比对安全等级
     *
     * @param level 安全等级 (0 , 2)
     * @return true:成功 false：失败
     */
    public synchronized boolean setMorphoSecurityLevel(int level) {
        // Refused while busy, so the level cannot change during a running comparison or
        // identification.
        if (runing) {
            return false;
        }

        // Levels outside 0 to 2 are rejected. In-range levels are sent to the library, and a
        // result of 0 confirms the change.
        if (level < 0 || level > 2) {
            return false;
        } else {
            return getDeviceAPI().MorphoSetSecurityLevel(level) == 0;
        }
    }

    // Morpho function end


    //Morpho private function begin

    /**
     * 取消采集、比对、识别操作
     *
     * @return true:成功 false：失败
     */
    private boolean morphoCancel() {
        // Reports true only when the library returns 0.
        if (getDeviceAPI().MorphoCancel() == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 指纹识别
     *
     * @return 返回数组， 当长度为2时。第一个为ID， 第二个为用户姓名。 长度为1时，为错误状态码
     */
    private String[] morphoIdentify(char flag) {
        if (isDebug) Log.i(TAG, "morphoIdentify() begin");
        byte[] result = getDeviceAPI().MorphoIdentify(flag);
        if (isDebug) Log.i(TAG, "morphoIdentify() end");
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        if (iStatus == 0) {
            // A success reply holds a 4-byte status, an id length byte at index 4, the id from
            // index 5, a name length byte right after the id, then the name. An id length of 3
            // puts the id at 5 to 7, the name length at 8 and the name from 9. Masking with 0xff
            // reads each length as 0 to 255.
            int idIndex = 5;
            int idEnd = idIndex + (result[4] & 0xff);
            byte[] id = Arrays.copyOfRange(result, idIndex, idEnd);
            int nameIndex = idEnd + 1;
            int nameEnd = nameIndex + (result[idEnd] & 0xff);
            byte[] fName = Arrays.copyOfRange(result, nameIndex, nameEnd);
            char[] idc = StringUtility.bytesTochars(id, id.length);
            char[] name = StringUtility.bytesTochars(fName, fName.length);
            String[] strArr = {new String(idc), new String(name)};
            if (isDebug) Log.i(TAG, "morphoIdentify() ok");
            return strArr;
        } else {
            Log.e(TAG, "morphoIdentify() err:" + iStatus);
            // A failure returns a single element, so callers tell the outcomes apart by array
            // length.
            String[] resultS = {String.valueOf(iStatus)};
            return resultS;
        }
    }

    /**
     * 递增并返回计数标志，超过0xff时归零
     *
     * @return 计数标志
     */
    private synchronized char getCount() {
        // char is unsigned 16-bit, so the value can exceed 0xff; it is then reset to 0x00.
        // Counting from 0x00 gives 1, 2, up to 0xff, then 0 again.
        mCount++;
        if (mCount > 0xff)
            mCount = 0x00;
        return mCount;
    }

    //读取算法中的状态码线程
    private class MorphoMessage extends Thread {
        /**
         * The Message.what value under which polled statuses are posted, so they reach the
         * callback of the running operation.
         */
        int type = iPTCAPTURE;

        public MorphoMessage(int itype) {
            this.type = itype;
        }

        public void run() {
            // oldstatus starts at 0, so a first reading of 0 is not forwarded. Readings of -1 are
            // skipped, and a status is sent only when it differs from the last one sent: the
            // readings 100, 100, 107 produce two messages.
            int oldstatus = 0;
            // Polls every 20 ms until the worker clears runing; an interrupt is only logged and
            // the loop goes on.
            while (runing) {
                int isstatus = getDeviceAPI().MorphoFingerMessage();
                if (isstatus != -1 && oldstatus != isstatus) {
                    oldstatus = isstatus;
                    sendMsg(isstatus, type);
                    if (isDebug) Log.i(TAG, "MorphoMessage  isstatus=" + isstatus);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取指纹状态码描述
     */
    public synchronized String getStatusMsg(int status) {
        // Maps library codes and this class's own codes to text: 202 is sent when busy and 203
        // when input is rejected. Any code not listed falls back to "Message codes：" followed by
        // the number.
        switch (status) {
            case -1:
                return "ILV_Init failed";
            case -2:
                return "ILV_AddValue  failed";
            case -3:
                return "ILV Send  failed";
            case -4:
                return "Receive ILV answer  failed";
            case -5:
                return "Analyse ILV failed";
            case -6:
                return "Async_Event failed";
            case -7:
                return "An ILV error occurred, An unexpected error occurred during the execution of the command.";
            case -8:
                return "Authentication or Identification failed.";
            case -9:
                return "Security Protection Triggered";
            case -10:
                return "The database is full";
            case -11:
                return "The database is empty.";
            case -12:
                return "The flash can not be accessed";
            case 6:
                return "Bad fingerprint quality.";
            case 34:
                return "False Finger (or dead finger) suspected.";
            case 35:
                return "Unable to capture the fingerprint because the sensor.";
            case 100:
                return "Processing, please keep finger on the sensor";
            case 101:
                return "User must move his finger up.";
            case 102:
                return "User must move his finger down. ";
            case 103:
                return "User must move his finger to the left. ";
            case 104:
                return "User must move his finger to the right. ";
            case 105:
                return "Finger image is too small. ";
            case 106:
                return "Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.";
            case 107:
                return "Remove your finger";
            case 108:
                return " The whole finger acquisition is completed with success.";
            case 109:
                return " The finger has been detected by hardware DTPR.";
            case 110:
                return "Processing, please keep finger on the sensor";
            case 201:
                return "stop";
            case 248:
                return "User has already been enrolled.";
            case 252:
                return "UserID is not valid.";
            case 255:
                return "An unexpected error occurred during the execution of the command.";
            case 184:
                return "Cryptographic key not found.";
            case 0:
                return "success";
            case 202:
                return "Fingerprint module busy";
            case 203:
                return "failure";
            case 204:
                return "Time Out.";
            default:
                return "Message codes：" + status;
        }
    }

    /**
     * 设置超时时间秒
     *
     * @param seconds 超时时间，不小于5
     * @return true:成功 false：失败
     */
    public synchronized boolean setTimeOut(int seconds) {
        // Values under 5 and calls made while busy are rejected, and the previous timeout stays.
        // timeOut starts at 0, so no watchdog runs until this succeeds once; a new value applies
        // only to operations started later.
        if (seconds >= 5 && !runing) {
            timeOut = seconds;
            return true;
        }
        return false;
    }

    /**
     * 停止当前操作
     *
     * @return true:成功 false：失败
     */
    private boolean morphoStop() {
        // Reports true only when the library returns 0; the watchdog ignores the result.
        if (getDeviceAPI().MorphoStop() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * In seconds; at 0 the workers start no watchdog thread.
     */
    private int timeOut = 0;

    //超时线程
    private class TimeOutThread extends Thread {
        /**
         * In milliseconds, and it hides the outer timeOut field of the same name.
         */
        int timeOut = 0;//超时时间
        /**
         * Field initializers run when the worker builds the watchdog, so the clock starts just
         * before the native call and owner is that worker thread.
         */
        long startTime = System.currentTimeMillis();
        Thread owner = Thread.currentThread();// 创建本线程的采集线程

        /**
         * Converts seconds to milliseconds; 10 seconds become 10000.
         */
        public TimeOutThread(int second) {
            timeOut = second * 1000;
        }

        public void run() {
            if (isDebug) Log.i(TAG, "开始超时时间线程 runing=" + runing);
            // Checks every 50 ms and exits quietly once runing clears or the worker has ended.
            // After more than timeOut ms it calls morphoStop once and returns; it neither clears
            // runing nor posts a result itself.
            while (runing && owner.isAlive()) {
                long curTime = System.currentTimeMillis();
                if ((curTime - startTime) > timeOut) {
                    if (isDebug)
                        Log.i(TAG, "已经超时停止采集TimeOutThread====>  stopPtCapture=");
                    morphoStop();
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (isDebug) Log.i(TAG, "指纹采集成功,停止超时时间线程 runing=" + runing);
        }
    }
}
