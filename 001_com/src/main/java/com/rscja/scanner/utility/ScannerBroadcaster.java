/*
 * Sends configuration and control commands to a scanner service as broadcast Intents, and reads
 * back one state flag from system settings. Each public command method returns silently on a null
 * Context, builds an Intent from one private action constant plus named extras, and hands it to
 * sendIntent, which pins the package before broadcasting. Only two methods read anything back:
 * isUhfWorking reads an integer from Settings.System, and setOnUhfWorkStateListener watches that
 * same setting through a ContentObserver kept in a field. All callers share one instance from
 * getInstance, so that observer field is the object's only changing state. enableFunction and
 * disableFunction also pause the caller for 100 ms after sending.
 */
package com.rscja.scanner.utility;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.rscja.scanner.IScanner;
import com.rscja.scanner.OnUhfWorkStateListener;

/**
 * Implements IScanner purely by broadcasting. No method here waits for or checks a reply to a
 * command, so a broadcast that no receiver handles goes unnoticed by the caller.
 */
public class ScannerBroadcaster implements IScanner {

    /**
     * Tag passed to log on each logging path.
     */
    private String TAG = "ScannerInerface";
    /**
     * Gates the log call in every command method except setParam_zebra, which calls log without
     * this check.
     */
    private boolean gDebug = false;

    /**
     * Set once by getInstance and then returned to every caller, so all callers share the observer
     * field below.
     */
    private static ScannerBroadcaster instance = null;

    /**
     * Name of the Settings.System integer that isUhfWorking reads and setOnUhfWorkStateListener
     * watches. Only the value 1 means working; any other value, or no stored value, reads as not
     * working.
     */
    final String uhfWorkingKey = "com_scanner_uhf_inventory_working";

    /**
     * Observer registered by the latest setOnUhfWorkStateListener call. It stays null until the
     * first call with a non-null Context, and it lets the next call unregister the old observer
     * before adding a new one.
     */
    private ContentObserver uhfWorkStateObserver = null;

    /**
     * Private, so the only way to get an object is getInstance.
     */
    private ScannerBroadcaster() {

    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock on the class object, stops a thread that waited on the lock from building a second
     * object after another thread has just created one.
     */
    public static ScannerBroadcaster getInstance() {
        if (instance == null) {
            synchronized (ScannerBroadcaster.class) {
                if (instance == null) {
                    instance = new ScannerBroadcaster();
                }
            }
        }
        return instance;
    }

    private void log(String tag, String message) {
    }

    /**
     * Sends ACTION_OPEN with no extras. As in every command method here, a null Context returns at
     * once and nothing is broadcast.
     */
    @Override
    public void open(Context context) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "打开键盘助手总开关");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_OPEN);
        sendIntent(context, intent);
    }

    /**
     * Counterpart of open, sending ACTION_CLOSE with no extras.
     */
    @Override
    public void close(Context context) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "关闭键盘助手总开关");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_CLOSE);
        sendIntent(context, intent);
    }

    /**
     * 打开指定的解码模块
     *
     * @param context
     * @param function
     */
    @Override
    public void enableFunction(Context context, int function) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "打开功能模块 function=" + function);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_ENABLE_FUNCTION);
        // The function code is forwarded unchanged under the key "function". disableFunction,
        // startScan and stopScan use the same key, so the receiver tells these commands apart by
        // action alone.
        intent.putExtra("function", function);
        sendIntent(context, intent);
        // Blocks the calling thread for 100 ms after the broadcast is queued. Back-to-back enable
        // or disable calls are therefore spaced at least that far apart, and a call from the main
        // thread stalls it for that time. An interrupt ends the wait early and is printed;
        // the thread's interrupt status is set again.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 关闭指定的解码模块
     *
     * @param context
     * @param function
     */
    @Override
    public void disableFunction(Context context, int function) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "关闭功能模块 function=" + function);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_DISABLE_FUNCTION);
        intent.putExtra("function", function);
        sendIntent(context, intent);
        // Same 100 ms pause and interrupt handling as enableFunction. A sequence that mixes enable
        // and disable calls therefore keeps the same spacing between broadcasts.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 开始扫描(读卡)
     *
     * @param context
     * @param function
     */
    @Override
    public void startScan(Context context, int function) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "开始扫描或者读卡 function=" + function);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_START_SCAN);
        intent.putExtra("function", function);
        // Unlike enableFunction, there is no pause here. The method returns as soon as the
        // broadcast is queued, so a stopScan made right after it is sent with no gap.
        sendIntent(context, intent);
    }

    /**
     * 停止扫描
     *
     * @param context
     * @param function
     */
    @Override
    public void stopScan(Context context, int function) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "停止扫描 function=" + function);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_STOP_SCAN);
        intent.putExtra("function", function);
        sendIntent(context, intent);
    }

    /**
     * 是否播放提示音
     *
     * @param context
     */
    @Override
    public void enablePlaySuccessSound(Context context, boolean successSound) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "播放提示音 successSound=" + successSound);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SUCCESS_SOUND);
        // The flag goes under "successSound". The failure variant below uses "failureSound" with a
        // different action, so the two settings travel separately.
        intent.putExtra("successSound", successSound);
        sendIntent(context, intent);
    }

    /**
     * 是否播放提示音
     *
     * @param context
     */
    @Override
    public void enablePlayFailureSound(Context context, boolean failureSound) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "播放提示音  failureSound=" + failureSound);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_FAIL_SOUND);
        // Mirrors enablePlaySuccessSound with its own action and extra key.
        intent.putExtra("failureSound", failureSound);
        sendIntent(context, intent);
    }

    /**
     * 扫码成功是否震动提示
     *
     * @param context
     */
    @Override
    public void enableVibrate(Context context, boolean vibrate) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "扫描成功是否震动提示 vibrate=" + vibrate);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_VIBRATE);
        // The boolean is sent as given. Both true and false produce a broadcast, so the receiver
        // learns of disabling as well as enabling.
        intent.putExtra("vibrate", vibrate);
        sendIntent(context, intent);
    }

    /**
     * 设置输出模式
     *
     * @param context
     */
    @Override
    public void setOutputMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "输出模式 mode=" + mode);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_OUTPUT_MODE);
        // The mode integer is not checked here, so any value reaches the receiver.
        intent.putExtra("mode", mode);
        sendIntent(context, intent);
    }

    /**
     * Sends the barcode encoding format under "format". The RFID method below uses the same key
     * with ACTION_RFID_FORMAT, so the action alone selects which engine's format changes.
     */
    @Override
    public void setBarcodeEncodingFormat(Context context, int format) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置条码编码格式 format=" + format);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_BARCODE_FORMAT);
        intent.putExtra("format", format);
        sendIntent(context, intent);
    }

    /**
     * RFID counterpart of setBarcodeEncodingFormat, with a different action and the same extra
     * key.
     */
    @Override
    public void setRFIDEncodingFormat(Context context, int format) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置RFID编码格式 format=" + format);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_RFID_FORMAT);
        intent.putExtra("format", format);
        sendIntent(context, intent);
    }

    /**
     * 扫码结果末尾是否添加回车
     */
    @Override
    public void enableEnter(Context context, boolean enter) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "是否启用回车 enter=" + enter);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_ENABLE_ENTER);
        // The boolean is sent as given, so disabling also produces a broadcast.
        intent.putExtra("enter", enter);
        sendIntent(context, intent);
    }

    /**
     * 扫码结果末尾是否添加TAB
     */
    @Override
    public void enableTAB(Context context, boolean tab) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "是否启用TAB tab=" + tab);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_ENABLE_TAB);
        intent.putExtra("tab", tab);
        sendIntent(context, intent);
    }

    /**
     * 设置后缀
     */
    @Override
    public void setSuffix(Context context, String suffix) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置后缀字符 suffix=" + suffix);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SUFFIX);
        // The suffix string is forwarded with no length or content check; setPrefix below does the
        // same under "prefix".
        intent.putExtra("suffix", suffix);
        sendIntent(context, intent);
    }

    /**
     * 设置前缀
     */
    @Override
    public void setPrefix(Context context, String prefix) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置前缀字符 prefix=" + prefix);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX);
        intent.putExtra("prefix", prefix);
        sendIntent(context, intent);
    }

    /**
     * 截取左边字符
     */
    @Override
    public void interceptTrimLeft(Context context, int num) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "截取左边字符串 num=" + num);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_TRIM_LEFT);
        // The count is not range-checked, so zero or negative values are sent exactly as given;
        // interceptTrimRight follows the same path under a different action.
        intent.putExtra("num", num);
        sendIntent(context, intent);
    }

    /**
     * 截取右边字符
     */
    @Override
    public void interceptTrimRight(Context context, int num) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "截取右边字符串 num=" + num);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_TRIM_RIGHT);
        intent.putExtra("num", num);
        sendIntent(context, intent);
    }

    /**
     * 单次扫码超时时长
     */
    @Override
    public void setScanOutTime(Context context, int time) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置超时时间 time=" + time);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_TIMEOUT);
        // The timeout is forwarded as a raw integer. Its unit and any limits are applied by the
        // receiver, not here.
        intent.putExtra("time", time);
        sendIntent(context, intent);
    }

    /**
     * 过滤字符
     */
    @Override
    public void filterCharacter(Context context, String chars) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "过滤字符 chars=" + chars);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_FILTER_CHARACTER);
        // The filter characters travel as one string under "chars", with no splitting or
        // validation on this side.
        intent.putExtra("chars", chars);
        sendIntent(context, intent);
    }

    /**
     * 设置连续扫描(RFID)
     */
    @Override
    public void setContinuousScanRFID(Context context, boolean isContinuous) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置连续扫描 isContinuous=" + isContinuous);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_CONTINUOUS_SCAN_RFID);
        // Uses the RFID-only continuous action. setContinuousScan sends the same "isContinuous"
        // key under the barcode action, so only the action decides which engine the flag applies
        // to.
        intent.putExtra("isContinuous", isContinuous);
        sendIntent(context, intent);
    }

    /**
     * 设置连续扫描间隔时间(RFID)
     */
    @Override
    public void setContinuousScanIntervalTimeRFID(Context context, int intervalTime) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置连续扫描间隔时间 intervalTime=" + intervalTime);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_CONTINUOUS_SCAN_INTERVAL_RFID);
        // Interval for RFID continuous scanning. The barcode variant uses the same "intervalTime"
        // key with its own action.
        intent.putExtra("intervalTime", intervalTime);
        sendIntent(context, intent);
    }

    /**
     * 设置UHF功率
     */
    @Override
    public void setUHFPower(Context context, int power) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "uhf 功率=" + power);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_UHF_POWER);
        // The power level is forwarded unchecked under "power".
        intent.putExtra("power", power);
        sendIntent(context, intent);
    }

    /**
     * 设置连续扫描(条码)
     */
    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置连续扫描 isContinuous=" + isContinuous);
        }
        Intent intent = new Intent();
        // Barcode continuous flag, sent under the barcode-and-RFID continuous action rather than
        // the RFID-only one.
        intent.setAction(ACTION_CONTINUOUS_SCAN_BARCODE_RFID);
        intent.putExtra("isContinuous", isContinuous);
        sendIntent(context, intent);
    }

    /**
     * 设置连续扫描间隔时间(条码)
     */
    @Override
    public void setContinuousScanIntervalTime(Context context, int intervalTime) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置连续扫描间隔时间 intervalTime=" + intervalTime);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_CONTINUOUS_SCAN_INTERVAL_BARCODE_RFID);
        intent.putExtra("intervalTime", intervalTime);
        sendIntent(context, intent);
    }

    /**
     * 设置连续扫描超时时间(条码)
     */
    @Override
    public void setContinuousScanTimeOut(Context context, int timeOut) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置连续扫描超时时间 intervalTime=" + timeOut);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID);
        // The barcode timeout uses the key "timeOut", the same key the RFID variant uses with its
        // own action.
        intent.putExtra("timeOut", timeOut);
        sendIntent(context, intent);
    }

    /**
     * 设置连续扫描超时时间(RFID)
     */
    @Override
    public void setContinuousScanTimeOutRFID(Context context, int timeOut) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置连续扫描超时时间 intervalTime=" + timeOut);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID);
        intent.putExtra("timeOut", timeOut);
        sendIntent(context, intent);
    }

    /**
     * 恢复出厂设置
     */
    @Override
    public void resetScan(Context context) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "恢复出厂设置");
        }
        Intent intent = new Intent();
        // Carries no extras; the action alone tells the receiver to restore defaults.
        intent.setAction(ACTION_RESET_CONFIG);
        sendIntent(context, intent);
    }

    /**
     * 设置扫描按键
     */
    @Override
    public void setScanKey(Context context, int type, int[] scanKey) {
        if (context == null) {
            return;
        }
        // Arrays that are null or have a single element are sent exactly as given. Arrays with two
        // or more elements are rebuilt below.
        int[] newKey = scanKey;
        if (scanKey != null && scanKey.length > 1) {
            int firstKey = scanKey[0];
            int secondKey = scanKey[1];
            // Builds four slots holding each of the first two keys twice; elements past index 1
            // are dropped. For example, {10, 20, 30} becomes {10, 10, 20, 20}.
            int[] tempSacnKey = new int[4];
            tempSacnKey[0] = firstKey;
            tempSacnKey[1] = firstKey;
            tempSacnKey[2] = secondKey;
            tempSacnKey[3] = secondKey;
            newKey = tempSacnKey;
        }
        if (gDebug) {
            log(TAG, "设置扫描按键");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_KEY_CONFIG);
        // The type integer is forwarded unchanged beside the possibly rebuilt key array.
        intent.putExtra("type", type);
        intent.putExtra("scanKey", newKey);
        sendIntent(context, intent);
    }

    /**
     * 扫描失败是否发送广播
     */
    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "扫描失败是否发送广播  enable" + enable);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_FAILURE_BROADCAST);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    /**
     * 扫描结果接收广播
     */
    @Override
    public void setScanResultBroadcast(Context context, String resultAction, String data) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "扫描结果接收广播  broadcastAction" + resultAction + "  data=" + data);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_RESULT_BROADCAST);
        // Sends the action name that results should be broadcast under, and the extra name that
        // carries the data. The RFID method below sends the same two keys with its own action.
        intent.putExtra("resultAction", resultAction);
        intent.putExtra("data", data);
        sendIntent(context, intent);
    }

    /**
     * 扫描结果接收广播
     */
    @Override
    public void setScanResultBroadcastRFID(Context context, String resultAction, String data) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "扫描结果接收广播RFID  broadcastAction" + resultAction + "  data=" + data);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_RESULT_BROADCAST_RFID);
        intent.putExtra("resultAction", resultAction);
        intent.putExtra("data", data);
        sendIntent(context, intent);
    }

    /**
     * 是否去掉扫描分组符
     */
    @Override
    public void setGroupSeparator(Context context, boolean disable) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "是否去掉扫描分组符  enable" + disable);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_GROUP_SEPARATOR);
        // The extra is named "disable", so true asks the receiver to drop the group separator.
        intent.putExtra("disable", disable);
        sendIntent(context, intent);
    }

    /**
     * Sends whether releasing the scan key should stop the scan, as an "enable" flag.
     */
    @Override
    public void setReleaseScan(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "松开扫描按键是否停止扫描  enable" + enable);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_RELEASE);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    /**
     * Turns the scan auxiliary light on or off through an "enable" flag; false is sent as well as
     * true.
     */
    @Override
    public void enableAuxiliaryLight(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "开启扫描辅助灯  enable" + enable);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_AUXILIARY_LIGHT);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    /**
     * Sends the repeat-suppression flag under "enable", following the same pattern as the other
     * boolean settings.
     */
    @Override
    public void enableBarcodeNotRepeat(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "是否可以输出重复标签  enable" + enable);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_BARCODE_NOT_REPEAT);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    /**
     * Sends a raw parameter id and value pair. Neither number is interpreted or range-checked on
     * this side.
     */
    @Override
    public void setParam_zebra(Context context, int paramId, int paramValue) {
        if (context == null) {
            return;
        }
        // This log call is not wrapped in the gDebug check that the other command methods use.
        log(TAG, "setParam_zebra paramId=" + paramId + " ,paramValue=" + paramValue);
        Intent intent = new Intent();
        intent.setAction(ACTION_ZEBRA_PARAM_SET);
        intent.putExtra("paramId", paramId);
        intent.putExtra("paramValue", paramValue);
        sendIntent(context, intent);
    }

    /**
     * The UHF mode integer is forwarded unchecked under "mode".
     */
    @Override
    public void setUHFMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置uhf模式  mode" + mode);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_UHF_MODE);
        intent.putExtra("mode", mode);
        sendIntent(context, intent);
    }

    /**
     * Forwards the barcode continuous mode under "mode". It uses the same key as setOutputMode and
     * setUHFMode, but its own action.
     */
    @Override
    public void setBarcodeContinuousMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "设置扫描头连续扫描模式  mode" + mode);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_BARCODE_CONTINUOUS_MODE);
        intent.putExtra("mode", mode);
        sendIntent(context, intent);
    }

    /**
     * Sends whether the receiver should block the scan key, under "enable".
     */
    @Override
    public void enableBlockScankey(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (gDebug) {
            log(TAG, "拦截扫描按键  enable=" + enable);
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_BLOCK_SCANKEY);
        intent.putExtra("enable", enable);
        sendIntent(context, intent);
    }

    /**
     * Reads the setting with a default of 0, so a device that never wrote it reports false. Only
     * an exact 1 returns true; for example, a stored 2 gives false. A null Context throws
     * IllegalArgumentException here, whereas the command methods simply return.
     */
    @Override
    public boolean isUhfWorking(Context context) {
        if (null != context) {
            return 1 == Settings.System.getInt(
                    context.getContentResolver(),
                    uhfWorkingKey, 0 /*default*/);
        } else {
            throw new IllegalArgumentException("context is null!");
        }
    }

    @Override
    public void setOnUhfWorkStateListener(final Context context, final OnUhfWorkStateListener listener) {
        if (context == null) {
            return;
        }
        // Each call replaces the observer that the previous call registered on this URI. Passing
        // true also reports changes under descendant URIs.
        Uri uri = Settings.System.getUriFor(uhfWorkingKey);
        if (uhfWorkStateObserver != null) {
            // Removing the old observer first means that at most one observer from this object
            // reports changes for the key at a time.
            context.getContentResolver().unregisterContentObserver(uhfWorkStateObserver);
        }
        // A Handler built with no arguments is bound to the calling thread's Looper, so onChange
        // runs on that thread. Calling from a thread with no Looper throws when the Handler is
        // created.
        uhfWorkStateObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // The selfChange flag is ignored, and the current value is re-read through
                // isUhfWorking. The listener therefore gets the setting as it stands, not a copy
                // carried by the notification. A null listener still leaves an observer registered
                // that does nothing.
                if (listener != null) {
                    listener.uhfWorkState(isUhfWorking(context));
                }
            }
        };
        // Registration uses the Context passed to this call; the observer keeps that Context to
        // pass on to isUhfWorking in later onChange calls.
        context.getContentResolver().registerContentObserver(uri, true, uhfWorkStateObserver);
    }

    /**
     * Every command broadcast passes through here. Setting the package restricts delivery to
     * receivers in that one package, so other apps listening for the same action strings do not
     * get these Intents.
     */
    private void sendIntent(Context context, Intent intent) {
        intent.setPackage("com.rscja.scanner");
        context.sendBroadcast(intent);
    }

    /**
     * 打开键盘助手总开关
     */
    private static final String ACTION_OPEN = "com.rscja.scanner.action.OPEN_BARCODE_RFID";


    /**
     * 关闭键盘助手总开关
     */
    private static final String ACTION_CLOSE = "com.rscja.scanner.action.CLOSE_BARCODE_RFID";

    /**
     * 启用扫描引擎
     */
    private static final String ACTION_ENABLE_FUNCTION = "com.rscja.scanner.action.ENABLE_FUNCTION_BARCODE_RFID";

    /**
     * 关闭扫描引擎
     */
    private static final String ACTION_DISABLE_FUNCTION = "com.rscja.scanner.action.DISABLE_FUNCTION_BARCODE_RFID";

    /**
     * 启动扫描
     */
    private static final String ACTION_START_SCAN = "com.rscja.scanner.action.START_BARCODE_RFID";

    /**
     * 停止扫描
     */
    private static final String ACTION_STOP_SCAN = "com.rscja.scanner.action.STOP_BARCODE_RFID";

    /**
     * 扫描或读卡成功提示音
     */
    private static final String ACTION_SUCCESS_SOUND = "com.rscja.scanner.action.SUCCESS_SOUND_BARCODE_RFID";

    /**
     * 扫描或读卡失败提示音
     */
    private static final String ACTION_FAIL_SOUND = "com.rscja.scanner.action.FAIL_SOUND_BARCODE_RFID";

    /**
     * 扫码成功震动
     */
    private static final String ACTION_VIBRATE = "com.rscja.scanner.action.VIBRATE_BARCODE_RFID";

    /**
     * 输出模式
     */
    private static final String ACTION_OUTPUT_MODE = "com.rscja.scanner.action.OUTPUT_BARCODE_RFID";

    /**
     * 条码编码格式
     */
    private static final String ACTION_BARCODE_FORMAT = "com.rscja.scanner.action.FORMAT_BARCODE";

    /**
     * RFID编码格式
     */
    private static final String ACTION_RFID_FORMAT = "com.rscja.scanner.action.FORMAT_RFID";

    /**
     * 是否启用回车
     */
    private static final String ACTION_ENABLE_ENTER = "com.rscja.scanner.action.ENABLE_ENTER_BARCODE_RFID";

    /**
     * 是否启用TAB
     */
    private static final String ACTION_ENABLE_TAB = "com.rscja.scanner.action.ENABLE_TAB_BARCODE_RFID";

    /**
     * 前缀字符
     */
    private static final String ACTION_PREFIX = "com.rscja.scanner.action.PREFIX_CHARACTER_BARCODE_RFID";

    /**
     * 后缀字符
     */
    private static final String ACTION_SUFFIX = "com.rscja.scanner.action.SUFFIX_CHARACTER_BARCODE_RFID";

    /**
     * 截取左边字符
     */
    private static final String ACTION_TRIM_LEFT = "com.rscja.scanner.action.TRIM_LEFT_CHARACTER_BARCODE_RFID";

    /**
     * 截取右边字符
     */
    private static final String ACTION_TRIM_RIGHT = "com.rscja.scanner.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID";

    /**
     * 设置超时时间
     */
    private static final String ACTION_TIMEOUT = "com.rscja.scanner.action.TIMEOUT_BARCODE_RFID";

    /**
     * 过滤字符
     */
    private static final String ACTION_FILTER_CHARACTER = "com.rscja.scanner.action.FILTER_CHARACTER_BARCODE_RFID";

    /**
     * 扫描引擎相关
     */
    private static final String ACTION_CONTINUOUS_SCAN_BARCODE_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_BARCODE_RFID";
    /**
     * The barcode continuous actions and the RFID continuous actions form parallel sets, and
     * paired setters send identical extra keys. Swapping an action constant silently redirects a
     * setting to the other engine.
     */
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_BARCODE_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID";
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID";
    private static final String ACTION_CONTINUOUS_SCAN_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_RFID";
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_INTERVAL_TIME_RFID";
    private static final String ACTION_UHF_POWER = "com.rscja.scanner.action.UHF_POWER";
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_TIMEOUT_RFID";

    /**
     * 恢复出厂设置
     */
    private static final String ACTION_RESET_CONFIG = "com.rscja.scanner.action.RESET_CONFIG_BARCODE_RFID";

    /**
     * 设置扫描按键
     */
    private static final String ACTION_SCAN_KEY_CONFIG = "com.rscja.scanner.action.SCAN_KEY_CONFIG_BARCODE_RFID";

    /**
     * 扫描失败是否发送广播
     */
    private static final String ACTION_SCAN_FAILURE_BROADCAST = "com.rscja.scanner.action.SCAN_FAILURE_BROADCAST";

    /**
     * 扫描结果广播
     */
    private static final String ACTION_SCAN_RESULT_BROADCAST = "com.rscja.scanner.action.SCAN_RESULT_BROADCAST";
    /**
     * Sent by setScanResultBroadcastRFID with the same "resultAction" and "data" keys as the
     * barcode result action above.
     */
    private static final String ACTION_SCAN_RESULT_BROADCAST_RFID = "com.rscja.scanner.action.SCAN_RESULT_BROADCAST_RFID";

    /**
     * 扫描松开是否停止
     */
    private static final String ACTION_SCAN_RELEASE = "com.rscja.scanner.action.SCAN_RELEASESCAN";

    /**
     * 禁用扫描结果分组符
     */
    private static final String ACTION_SCAN_GROUP_SEPARATOR = "com.rscja.scanner.action.SCAN_GROUPSEPARATOR";

    /**
     * 打开扫描辅助灯
     */
    private static final String ACTION_SCAN_AUXILIARY_LIGHT = "com.rscja.scanner.action.SCAN_AUXILIARYLIGHT";

    /**
     * Zebra 扫描头参数设置广播
     */
    private static final String ACTION_ZEBRA_PARAM_SET = "com.rscja.scanner.action.SCAN_ZEBRA_PARAM_SET";

    /**
     * Keyboard Helper 参数请求
     */
    private static final String ACTION_KEYBOARD_HELPER_PARAM_REQUEST = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";

    /**
     * Keyboard Helper 参数返回
     */
    private static final String ACTION_KEYBOARD_HELPER_PARAM_RESPONSE = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE";

    /**
     * 开始扫描广播
     */
    private static final String ACTION_BEGIN_SCAN = "com.rscja.scanner.action.SCAN_BEGIN_SCANING";
    private static final String ACTION_BEGIN_SCAN_LEGACY = "com.rscja.SCAN_BEGIN_SCANING";

    /**
     * 停止扫描广播
     */
    private static final String ACTION_END_SCAN = "com.rscja.scanner.action.SCAN_END_SCANING";
    private static final String ACTION_END_SCAN_LEGACY = "com.rscja.SCAN_END_SCANING";

    /**
     * 设置不可以输出重复条码
     */
    private static final String ACTION_BARCODE_NOT_REPEAT = "com.rscja.scanner.action.BARCODE_NOT_REPEAT";

    /**
     * 条码拍照
     */
    private static final String ACTION_BARCODE_PHOTO = "com.rscja.scanner.action.BARCODE_PHOTO";

    /**
     * 设置uhf模式
     */
    public static final String ACTION_UHF_MODE = "com.rscja.scanner.action.UHF_MODE";

    /**
     * 设置扫描头连续扫描模式
     */
    public static final String ACTION_BARCODE_CONTINUOUS_MODE = "com.rscja.scanner.action.BARCODE_CONTINUOUS_MODE";

    /**
     * 拦截扫描按键
     */
    public static final String ACTION_BLOCK_SCANKEY = "com.rscja.scanner.action.BLOCK_SCANKEY";

}
