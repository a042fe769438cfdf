/*
 * Sends control and configuration commands for a barcode/RFID scanning service as Android
 * broadcast intents, one fixed action string per command, with any parameters attached as named
 * extras. Callers get the single shared object from getInstance and call its command methods in
 * any order. Each command method drops the call when the context is null; otherwise it builds the
 * intent and calls sendBroadcast, and nothing here waits for or reads a reply. enableFunction and
 * disableFunction also block the calling thread for 100 ms after sending. The only state kept is
 * the singleton reference and two logging fields.
 */
package com.rscja.scanner.utility;

import android.content.Context;
import android.content.Intent;

import com.rscja.scanner.IScanner;
import com.rscja.scanner.OnUhfWorkStateListener;

/**
 * Holds no scanner settings of its own: every value is handed to whatever component receives the
 * broadcasts, so a setting sent through this class cannot be read back from it.
 */
public class BroadcastScanner implements IScanner {
    /**
     * The private constructor makes getInstance the only way to obtain an object, so all callers
     * share one instance.
     */
    private BroadcastScanner() {
    }

    /**
     * Stays null until the first getInstance call creates the object, and is never reset
     * afterwards.
     */
    private static BroadcastScanner instance;

    static {
        instance = null;
    }

    private String logTag = "ScannerInerface";

    /**
     * Starts false and no shown code assigns it, so every log call wrapped in an if on this flag
     * is skipped; setParam_zebra is the one place that calls log without the check.
     */
    private boolean logEnabled=false;

    /**
     * Takes a tag and a message; every call in this class passes logTag as the tag.
     */
    private void log(String tag,String content){
    }

    public static BroadcastScanner getInstance() {
        // The first null check lets calls after creation return without taking the class lock.
        if (instance == null) {
            synchronized (BroadcastScanner.class) {
                // The second check, inside the lock, stops a thread that also passed the first
                // check from creating a second object after another thread has already created
                // one.
                if (instance == null) {
                    instance = new BroadcastScanner();
                }
            }
        }
        return instance;
    }

    private static final String ACTION_OPEN = "android.intent.action.OPEN_BARCODE_RFID"; // 打开键盘助手总开关
    private static final String ACTION_CLOSE = "android.intent.action.CLOSE_BARCODE_RFID"; // 关闭键盘助手总开关
    private static final String ACTION_ENABLE_FUNCTION = "android.intent.action.ENABLE_FUNCTION_BARCODE_RFID"; // 打开功能模块
    private static final String ACTION_DISABLE_FUNCTION = "android.intent.action.DISABLE_FUNCTION_BARCODE_RFID"; // 关闭功能模块
    private static final String ACTION_START_SCAN = "android.intent.action.START_BARCODE_RFID"; //开始扫描或者读卡
    private static final String ACTION_STOP_SCAN = "android.intent.action.STOP_BARCODE_RFID"; // 停止扫描
    private static final String ACTION_SUCCESS_SOUND = "android.intent.action.SUCCESS_SOUND_BARCODE_RFID"; // 播放提示音
    private static final String ACTION_FAIL_SOUND = "android.intent.action.FAIL_SOUND_BARCODE_RFID";// 播放提示音
    private static final String ACTION_VIBRATE = "android.intent.action.VIBRATE_BARCODE_RFID";// 扫描成功是否震动提示
    private static final String ACTION_OUTPUT_MODE = "android.intent.action.OUTPUT_BARCODE_RFID";// 输出模式
    private static final String ACTION_FORMAT_BARCODE = "android.intent.action.FORMAT_BARCODE"; // 设置条码编码格式
    private static final String ACTION_FORMAT_RFID = "android.intent.action.FORMAT_RFID";// 设置RFID编码格式
    private static final String ACTION_ENABLE_ENTER = "android.intent.action.ENABLE_ENTER_BARCODE_RFID";// 是否启动回车
    private static final String ACTION_ENABLE_TAB = "android.intent.action.ENABLE_TAB_BARCODE_RFID";// 是否启动TAB
    private static final String ACTION_PREFIX = "android.intent.action.PREFIX_CHARACTER_BARCODE_RFID"; // 设置字符串前缀
    private static final String ACTION_SUFFIX = "android.intent.action.SUFFIX_CHARACTER_BARCODE_RFID"; // 设置字符串后缀
    private static final String ACTION_TRIM_LEFT = "android.intent.action.TRIM_LEFT_CHARACTER_BARCODE_RFID"; // 截取左边字符串
    private static final String ACTION_TRIM_RIGHT = "android.intent.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID"; // 截取右边字符串
    private static final String ACTION_TIMEOUT = "android.intent.action.TIMEOUT_BARCODE_RFID"; // 设置超时时间
    private static final String ACTION_FILTER_CHARACTER = "android.intent.action.FILTER_CHARACTER_BARCODE_RFID"; // 过滤字符
    private static final String ACTION_CONTINUOUS_SCAN = "android.intent.action.CONTINUOUS_SCAN_BARCODE_RFID"; // 是否启用连续扫描模式
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL = "android.intent.action.CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID"; // 设置连续扫描间隔时间
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT = "android.intent.action.CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID";// 设置连续扫描超时
    private static final String ACTION_CONTINUOUS_SCAN_RFID = "android.intent.action.CONTINUOUS_SCAN_RFID"; // 是否启用连续读卡模式
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_RFID = "android.intent.action.CONTINUOUS_SCAN_INTERVAL_TIME_RFID"; // 设置连续读卡间隔时间
    private static final String ACTION_UHF_POWER = "android.intent.action.UHF_POWER";// 高/低功率设置
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID = "android.intent.action.CONTINUOUS_SCAN_TIMEOUT_RFID";// 设置连续读卡超时
    private static final String ACTION_RESET_CONFIG = "android.intent.action.RESET_CONFIG_BARCODE_RFID"; // 恢复出厂设置
    private static final String ACTION_SCAN_KEY_CONFIG = "android.intent.action.SCAN_KEY_CONFIG_BARCODE_RFID"; // 设置扫描按键
    private static final String ACTION_SCAN_FAILURE_BROADCAST = "android.intent.action.SCAN_FAILURE_BROADCAST"; // 扫描失败发送广播
    private static final String ACTION_SCAN_RESULT_BROADCAST = "android.intent.action.SCAN_RESULT_BROADCAST"; // 扫描结果广播(条码广播)
    private static final String ACTION_SCAN_RESULT_BROADCAST_RFID = "android.intent.action.SCAN_RESULT_BROADCAST_RFID"; // 扫描结果广播(RFID广播)
    private static final String ACTION_RELEASE_SCAN = "android.intent.action.SCAN_RELEASESCAN"; // 松开扫描键后是否停止扫描
    private static final String ACTION_GROUP_SEPARATOR = "android.intent.action.SCAN_GROUPSEPARATOR"; // 去掉扫描分组符
    private static final String ACTION_AUXILIARY_LIGHT = "android.intent.action.SCAN_AUXILIARYLIGHT"; // 开启扫描辅助灯
    private static final String ACTION_ZEBRA_PARAM_SET = "android.intent.action.SCAN_ZEBRA_PARAM_SET"; // zebra 查询/设置参数
    private static final String ACTION_KEYBOARD_HELPER_PARAM_REQUEST = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST"; // 键盘助手查询/设置参数,请求
    private static final String ACTION_KEYBOARD_HELPER_PARAM_RESPONSE = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE"; // 键盘助手查询/设置参数,响应


    private static final String ACTION_BEGIN_SCANNING = "android.intent.action.SCAN_BEGIN_SCANING"; // 手动按下扫描键后开始对焦触发广播
    private static final String ACTION_BEGIN_SCANNING_RDJ = "com.rscja.SCAN_BEGIN_SCANING"; // 手动按下扫描键后开始对焦触发广播

    private static final String ACTION_END_SCANNING = "android.intent.action.SCAN_END_SCANING"; // 手动抬起扫描键后停止对焦触发广播
    private static final String ACTION_END_SCANNING_RDJ = "com.rscja.SCAN_END_SCANING"; // 手动抬起扫描键后停止对焦触发广播

    private static final String ACTION_BARCODE_NOT_REPEAT = "android.intent.action.BARCODE_NOT_REPEAT"; // 是否可以输出重复标签

    /**
     * 打开键盘助手总开关
     *
     * @param context
     */
    public void open(Context context) {
        // Every command method opens with this check: with a null context the command is dropped
        // with no broadcast and no exception, so the caller cannot tell that nothing was sent.
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "打开键盘助手总开关");
        }
        // The action alone is the whole command, with no extras. Delivery is asynchronous, so the
        // service may not have switched on yet when this method returns.
        context.sendBroadcast(new Intent(ACTION_OPEN));
    }

    /**
     * 关闭键盘助手总开关
     *
     * @param context
     */
    public void close(Context context) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "关闭键盘助手总开关");
        }
        // Like open, the intent carries no extras, so the receiver acts on the action string
        // alone.
        context.sendBroadcast(new Intent(ACTION_CLOSE));
    }

    /**
     * 打开功能模块
     *
     * @param context
     * @param function 模块标识 条码扫描为1，RFID为2
     */
    public void enableFunction(Context context, int function) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "打开功能模块 function=" + function);
        }
        Intent intent = new Intent(ACTION_ENABLE_FUNCTION);
        // The value is sent unchecked: per the javadoc 1 means barcode and 2 means RFID, but any
        // other int, such as 3, goes out unchanged and the receiver decides what to do with it.
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        // sendBroadcast returns before the receiver handles the intent, so this pause blocks the
        // calling thread for 100 ms after each enable before the next call can send anything. If
        // the thread is interrupted the pause ends early, the stack trace is printed and the
        // interrupt flag is set again.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 关闭功能模块
     *
     * @param context
     * @param function 模块标识 条码扫描为1，RFID为2
     */
    public void disableFunction(Context context, int function) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "关闭功能模块 function=" + function);
        }
        Intent intent = new Intent(ACTION_DISABLE_FUNCTION);
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        try {
            // Same pause as after enabling, so a disable followed at once by another command still
            // has the two broadcasts sent at least 100 ms apart.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 开始扫描或者读卡
     *
     * @param context
     * @param function 模块标识 条码扫描为1，RFID为2
     */
    public void startScan(Context context, int function) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "开始扫描或者读卡 function=" + function);
        }
        // Unlike enable and disable, starting a scan has no pause. When startScan directly follows
        // enableFunction, the 100 ms wait inside enableFunction is what spaces the two broadcasts.
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    /**
     * 停止扫描
     *
     * @param context
     * @param function 模块标识 条码扫描为1，RFID为2
     */
    public void stopScan(Context context, int function) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "停止扫描 function=" + function);
        }
        // Carries the same "function" key as startScan, so the receiver can tell whether to stop
        // barcode scanning (1) or RFID reading (2).
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    /**
     * 播放提示音
     *
     * @param context
     * @param successSound 打开为true,关闭为false
     */
    public void enablePlaySuccessSound(Context context, boolean successSound) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "播放提示音 successSound=" + successSound);
        }
        Intent intent = new Intent(ACTION_SUCCESS_SOUND);
        // The success and failure sound commands use different actions and also different extra
        // keys ("successSound" versus "failureSound"), so each key must match what the receiver
        // reads for that action.
        intent.putExtra("successSound", successSound);
        context.sendBroadcast(intent);
    }

    /**
     * 播放提示音
     *
     * @param context
     * @param failureSound 打开为true,关闭为false
     */
    public void enablePlayFailureSound(Context context, boolean failureSound) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "播放提示音 " + " failureSound=" + failureSound);
        }
        Intent intent = new Intent(ACTION_FAIL_SOUND);
        intent.putExtra("failureSound", failureSound);
        context.sendBroadcast(intent);
    }

    /**
     * 扫描成功是否震动提示
     *
     * @param context
     * @param vibrate 打开为true,关闭为false
     */
    public void enableVibrate(Context context, boolean vibrate) {
        if (context == null)
            return;
        if(logEnabled && logEnabled){
            log(logTag, "扫描成功是否震动提示 vibrate=" + vibrate);
        }
        Intent intent = new Intent(ACTION_VIBRATE);
        // Sent as a boolean extra under "vibrate"; false turns the vibration off rather than
        // leaving the current setting as it is.
        intent.putExtra("vibrate", vibrate);
        context.sendBroadcast(intent);
    }

    /**
     * 设置输出模式
     *
     * @param context
     * @param mode    默认为1
     *                <p>
     *                1 	模拟键盘
     *                <p>
     *                2 	广播模式
     *                <p>
     *                3 	SDK输出
     *                <p>
     *                4 	写到剪切板
     *                <p>
     *                5 	粘贴
     *                <p>
     *                6 	模拟键盘(Unicode)
     *                <p>
     *                7 	剪切板(Base64加密)
     *                <p>
     *                8	模拟键盘(Base64加密)
     */
    public void setOutputMode(Context context, int mode) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "输出模式 mode=" + mode);
        }
        Intent intent = new Intent(ACTION_OUTPUT_MODE);
        // The mode number is forwarded with no range check; a value outside the listed 1 to 8
        // still reaches the receiver.
        intent.putExtra("mode", mode);
        context.sendBroadcast(intent);
    }

    /**
     * 设置条码编码格式
     *
     * @param context
     * @param format  0为GB2312,1为UTF8,2为GB18030
     */
    public void setBarcodeEncodingFormat(Context context, int format) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置条码编码格式 format=" + format);
        }
        Intent intent = new Intent(ACTION_FORMAT_BARCODE);
        // The barcode and RFID format commands share the extra key "format" and differ only in
        // action, so the same number means different encodings: 1 selects UTF8 here but HEX in
        // setRFIDEncodingFormat.
        intent.putExtra("format", format);
        context.sendBroadcast(intent);
    }

    /**
     * 设置RFID编码格式
     *
     * @param context
     * @param format  0为ASCII,1为HEX
     */
    public void setRFIDEncodingFormat(Context context, int format) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置RFID编码格式 format=" + format);
        }
        Intent intent = new Intent(ACTION_FORMAT_RFID);
        intent.putExtra("format", format);
        context.sendBroadcast(intent);
    }

    /**
     * 是否启动回车(启用SDK时有效)
     *
     * @param context
     * @param enter   启用为true，否则为false
     */
    public void enableEnter(Context context, boolean enter) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "是否启用回车 enter=" + enter);
        }
        Intent intent = new Intent(ACTION_ENABLE_ENTER);
        // Sent as a boolean under "enter"; per the javadoc it only has an effect when SDK output
        // is in use.
        intent.putExtra("enter", enter);
        context.sendBroadcast(intent);
    }

    /**
     * 是否启动 TAB(启用SDK时有效)
     *
     * @param context
     * @param tab     启用为true，否则为false
     */
    public void enableTAB(Context context, boolean tab) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "是否启用TAB tab=" + tab);
        }
        Intent intent = new Intent(ACTION_ENABLE_TAB);
        // Works like enableEnter, but under the key "tab" and its own action, so Enter and TAB are
        // switched independently.
        intent.putExtra("tab", tab);
        context.sendBroadcast(intent);
    }

    /**
     * 设置后缀字符(启用SDK时有效)
     *
     * @param context
     * @param character
     */
    public void setSuffix(Context context, String character) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置后缀字符 suffix=" + character);
        }
        Intent intent = new Intent(ACTION_SUFFIX);
        // The string goes out as-is: it is not checked for null or empty, and its length is not
        // limited here.
        intent.putExtra("suffix", character);
        context.sendBroadcast(intent);
    }

    /**
     * 设置前缀字符(启用SDK时有效)
     *
     * @param context
     * @param character
     */
    public void setPrefix(Context context, String character) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置前缀字符 prefix=" + character);
        }
        Intent intent = new Intent(ACTION_PREFIX);
        // Same handling as the suffix: the prefix string is attached under "prefix" with no check
        // or trimming.
        intent.putExtra("prefix", character);
        context.sendBroadcast(intent);
    }

    /**
     * 截取左边字符串(启用SDK时有效)
     *
     * @param context
     * @param num     截取长度
     */
    public void interceptTrimLeft(Context context, int num) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "截取左边字符串 num=" + num);
        }
        Intent intent = new Intent(ACTION_TRIM_LEFT);
        // The count is forwarded unchecked, so zero or a negative number reaches the receiver
        // unchanged; the actual cutting of characters happens on the receiving side.
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    /**
     * 截取右边字符串(启用SDK时有效)
     *
     * @param context
     * @param num     截取长度
     */
    public void interceptTrimRight(Context context, int num) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "截取右边字符串 num=" + num);
        }
        Intent intent = new Intent(ACTION_TRIM_RIGHT);
        // Mirrors interceptTrimLeft with its own action but the same "num" key, so the action
        // alone decides which end of the string is cut.
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    /**
     * 设置超时时间
     *
     * @param context
     * @param num     超时时间 1-10
     */
    public void setScanOutTime(Context context, int num) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置超时时间 time=" + num);
        }
        Intent intent = new Intent(ACTION_TIMEOUT);
        // The parameter goes out under the key "time". The 1 to 10 range in the javadoc is not
        // enforced here, so 0 or 20 is sent unchanged.
        intent.putExtra("time", num);
        context.sendBroadcast(intent);
    }

    /**
     * 过滤字符(启用SDK时有效)
     *
     * @param context
     * @param chars   需要过滤的字符串(例如:'a','b','c')
     */
    public void filterCharacter(Context context, String chars) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "过滤字符 chars=" + chars);
        }
        Intent intent = new Intent(ACTION_FILTER_CHARACTER);
        // The whole string is sent as one extra; no splitting of the comma-separated form shown in
        // the javadoc happens here.
        intent.putExtra("chars", chars);
        context.sendBroadcast(intent);
    }


    /**
     * 是否启用连续读卡模式
     *
     * @param context
     * @param isContinuous 启用为true,不启用为false
     */
    public void setContinuousScanRFID(Context context, boolean isContinuous) {
        if (context == null)
            return;
        if(logEnabled && logEnabled){
            log(logTag, "设置连续扫描 isContinuous=" + isContinuous);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_RFID);
        // Shares the extra key "isContinuous" with setContinuousScan; only the action tells the
        // receiver whether continuous mode is meant for RFID reading or for barcode scanning.
        intent.putExtra("isContinuous", isContinuous);
        context.sendBroadcast(intent);
    }

    /**
     * 设置连续读卡间隔时间
     *
     * @param context
     * @param intervalTime 间隔时间（单位 100ms）
     */
    public void setContinuousScanIntervalTimeRFID(Context context, int intervalTime) {
        if (context == null)
            return;
        if(logEnabled && logEnabled){
            log(logTag, "设置连续扫描间隔时间 intervalTime=" + intervalTime);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL_RFID);
        // The number is sent raw in 100 ms units, not converted to milliseconds: passing 5 asks
        // for 500 ms between reads.
        intent.putExtra("intervalTime", intervalTime);
        context.sendBroadcast(intent);
    }

    /**
     * 高/低功率设置
     *
     * @param context
     * @param power   0代表20db增益，1代表16db增益
     */
    public void setUHFPower(Context context, int power) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "uhf 功率=" + power);
        }
        Intent intent = new Intent(ACTION_UHF_POWER);
        // Per the javadoc 0 selects 20 dB gain and 1 selects 16 dB; any other int is forwarded
        // without a check.
        intent.putExtra("power", power);
        context.sendBroadcast(intent);
    }


    /**
     * 设置连续读卡超时时间
     *
     * @param context
     * @param timeOut 超时时间（单位 1000ms）
     */
    public void setContinuousScanTimeOutRFID(Context context, int timeOut) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置连续扫描超时时间 intervalTime=" + timeOut);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID);
        // Sent in 1000 ms units without conversion: passing 3 asks for a 3 second timeout on
        // continuous reading.
        intent.putExtra("timeOut", timeOut);
        context.sendBroadcast(intent);
    }

    /**
     * 是否启用连续扫描模式
     *
     * @param context
     * @param isContinuous 启用为true,不启用为false
     */
    public void setContinuousScan(Context context, boolean isContinuous) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置连续扫描 isContinuous=" + isContinuous);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN);
        // The barcode counterpart of setContinuousScanRFID, sent under its own action with the
        // same "isContinuous" key.
        intent.putExtra("isContinuous", isContinuous);
        context.sendBroadcast(intent);
    }


    /**
     * 设置连续扫描间隔时间
     *
     * @param context
     * @param intervalTime 间隔时间（单位 100ms）
     */
    public void setContinuousScanIntervalTime(Context context, int intervalTime) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置连续扫描间隔时间 intervalTime=" + intervalTime);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL);
        // Same 100 ms unit as the RFID interval, e.g. 10 means one second between scans, sent as
        // the raw number under "intervalTime".
        intent.putExtra("intervalTime", intervalTime);
        context.sendBroadcast(intent);
    }


    /**
     * 设置连续扫描超时
     *
     * @param context
     * @param timeOut 超时时间（单位 1000ms）
     */
    public void setContinuousScanTimeOut(Context context, int timeOut) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "设置连续扫描超时时间 intervalTime=" + timeOut);
        }
        Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT);
        // Same 1000 ms unit and "timeOut" key as the RFID timeout, told apart from it only by the
        // action.
        intent.putExtra("timeOut", timeOut);
        context.sendBroadcast(intent);
    }

    /**
     * 恢复出厂设置
     *
     * @param context
     */
    public void resetScan(Context context) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "恢复出厂设置");
        }
        Intent intent = new Intent(ACTION_RESET_CONFIG);
        // Carries no extras, so the reset cannot be limited to barcode or RFID from here; which
        // settings are restored is up to the receiver.
        context.sendBroadcast(intent);
    }

    /**
     * 设置扫描按钮
     *
     * @param context
     * @param type       类型
     * @param btnKeyCode 自定义按键值
     */
    public void setScanKey(Context context, int type, int[] btnKeyCode) {
        if (context == null)
            return;
        // 两个以上按键时，每个按键值重复一次，共4个
        int[] dataTemp = new int[4];
        if (btnKeyCode != null && btnKeyCode.length > 1) {
            dataTemp[0] = btnKeyCode[0];
            dataTemp[1] = btnKeyCode[0];
            dataTemp[2] = btnKeyCode[1];
            dataTemp[3] = btnKeyCode[1];
        } else {
            // With a null array or a single key code the caller's own array is sent as-is, so a
            // one-element array stays at length 1 instead of being expanded to four.
            dataTemp = btnKeyCode;
        }
        if(logEnabled){
            log(logTag, "设置扫描按键");
        }
        Intent intent = new Intent(ACTION_SCAN_KEY_CONFIG);
        // The type and the key array travel together in one intent, so the receiver gets both in a
        // single command.
        intent.putExtra("type", type);
        intent.putExtra("scanKey", dataTemp);
        context.sendBroadcast(intent);
    }

    /**
     * 扫描失败是否发送广播
     *
     * @param context
     * @param enable  false不发送广播，否则发送广播
     */
    public void setScanFailureBroadcast(Context context, boolean enable) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "扫描失败是否发送广播  enable" + enable);
        }
        Intent intent = new Intent(ACTION_SCAN_FAILURE_BROADCAST);
        // A boolean under "enable": false stops failure broadcasts and true turns them on.
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * 扫描结果接收广播
     *
     * @param context           上下文
     * @param broadcastAction   广播Action
     * @param broadcastCategory 广播数据
     */
    public void setScanResultBroadcast(Context context, String broadcastAction, String broadcastCategory) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "扫描结果接收广播  broadcastAction" + broadcastAction + "  data=" + broadcastCategory);
        }
        Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST);
        // The caller's action string is sent under "resultAction" and the second argument under
        // "data"; the receiver uses them when it broadcasts barcode results, and neither is
        // checked for null or empty.
        intent.putExtra("resultAction", broadcastAction);
        intent.putExtra("data", broadcastCategory);
        context.sendBroadcast(intent);
    }

    @Override
    public void setScanResultBroadcastRFID(Context context, String broadcastAction, String broadcastCategory) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "扫描结果接收广播RFID  broadcastAction" + broadcastAction + "  data=" + broadcastCategory);
        }
        Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST_RFID);
        // Uses the same two extra keys as the barcode version but its own action, so barcode
        // results and RFID results can be given different result actions.
        intent.putExtra("resultAction", broadcastAction);
        intent.putExtra("data", broadcastCategory);
        context.sendBroadcast(intent);
    }


    /**
     * 是否去掉扫描分组符
     *
     * @param context
     * @param disable 去掉为true,不去掉为false
     */
    public void setGroupSeparator(Context context, boolean disable) {
        if (context == null)
            return;
        if(logEnabled && logEnabled){
            log(logTag, "是否去掉扫描分组符  enable" + disable);
        }
        Intent intent = new Intent(ACTION_GROUP_SEPARATOR);
        // True asks the receiver to remove group separators from scan output, and false keeps
        // them.
        intent.putExtra("disable", disable);
        context.sendBroadcast(intent);
    }

    /**
     * 是否松开扫描按键后停止扫描
     *
     * @param context
     * @param enable false或者其他不停止扫描，true停止扫描
     */
    public void setReleaseScan(Context context, boolean enable) {
        if (context == null)
            return;
        if(logEnabled && logEnabled){
            log(logTag, "松开扫描按键是否停止扫描  enable" + enable);
        }
        Intent intent = new Intent(ACTION_RELEASE_SCAN);
        // True makes releasing the scan key stop the scan; false keeps the scan going after the
        // key is released.
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * 开启扫描辅助灯
     *
     * @param context
     * @param enable  true开启，false关闭
     */
    public void enableAuxiliaryLight(Context context, boolean enable) {
        if (context == null)
            return;
        if(logEnabled){
            log(logTag, "开启扫描辅助灯  enable" + enable);
        }
        Intent intent = new Intent(ACTION_AUXILIARY_LIGHT);
        // A boolean under "enable" switches the scan auxiliary light, with true for on and false
        // for off.
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * 是否可以输出重复标签
     *
     *
     * @param context
     * @param disable true不输出重复
     */
    public void enableBarcodeNotRepeat(Context context, boolean disable) {
        if (context == null)
            return;
        if(logEnabled && logEnabled){
            log(logTag, "是否可以输出重复标签  enable" + disable);
        }
        // Per the javadoc, passing true asks the receiver to suppress repeated output; the value
        // is forwarded without any local tracking of codes already seen.
        Intent intent = new Intent(ACTION_BARCODE_NOT_REPEAT);
        intent.putExtra("enable", disable);
        context.sendBroadcast(intent);
    }
    @Override
    public void setParam_zebra(Context context, int paramId, int paramValue) {
        if (context == null)
            return;
        // This log call is not behind the logEnabled check, so it runs on every call that gets
        // past the null-context check.
        log(logTag, "setParam_zebra paramId=" + paramId + " ,paramValue=" + paramValue);
        Intent intent = new Intent(ACTION_ZEBRA_PARAM_SET);
        // The parameter id and value are sent as two separate int extras and neither is checked
        // here, so which ids and values are accepted is left to the receiver.
        intent.putExtra("paramId", paramId);
        intent.putExtra("paramValue", paramValue);
        context.sendBroadcast(intent);
    }

    @Override
    public void setUHFMode(Context context, int mode) {

    }

    @Override
    public boolean isUhfWorking(Context context) {
        return false;
    }

    @Override
    public void setBarcodeContinuousMode(Context context, int mode) {

    }
    @Override
    public void enableBlockScankey(Context context, boolean enable) {

    }

    @Override
    public void setOnUhfWorkStateListener(Context context, OnUhfWorkStateListener listener) {

    }
}
