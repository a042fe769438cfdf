/*
 * Wraps DecodeReader for scanning and reports every outcome to the caller's Handler as a message
 * with what 4080: arg2 holds the status, arg1 the length and obj the data. Cases with no result
 * send status 0, length 0 and null data, so the caller still gets one reply. The expected order is
 * construct, open, startScan, then a decode callback or stopScan, and finally close. decodeReader
 * and the preferences are static, so constructing a second manager replaces them for every
 * instance.
 */
package com.lorrevan.scanner.decoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.rscja.utility.LogUtility;

public class IseScannerManager implements DecodeReader.DecodeCallback {
    /**
     * Static and replaced by each constructor; the reader's callback is then the newest manager.
     */
    public static DecodeReader decodeReader;
    static SharedPreferences preferences;
    static SharedPreferences.Editor preferencesEditor;
    Context context;
    private Handler handler;
    String logTag = "iSEScannerManager";

    boolean scannerOpen = false;
    boolean scanning = false;
    /**
     * Reset by each startScan and set by onDecodeComplete; stopScan uses it to decide whether an
     * empty result must still be reported.
     */
    private boolean decodeSuccessful = false;

    public IseScannerManager(Context context, Handler handler) {
        decodeReader = new DecodeReader(context);
        decodeReader.setDecodeCallback(this);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        preferencesEditor = preferences.edit();
        this.handler = handler;
    }

    private void sendDecodeMessage(int status, int length, byte[] data) {
        Message message = Message.obtain();
        message.what = 4080;
        message.obj = data;
        message.arg1 = length;
        message.arg2 = status;
        this.handler.sendMessage(message);
    }

    //打开。连接解码库
    public boolean open() {
        try {
            // Any exception while connecting leaves the manager closed and returns false.
            decodeReader.connectDecoderLibrary();
        } catch (Exception e) {
            this.scannerOpen = false;
            LogUtility.myLogDebug(this.logTag, "doOpen() false");
            return false;
        }

        this.scannerOpen = true;
        this.scanning = false;
        LogUtility.myLogDebug(logTag, "doOpen() true");
        return true;
    }

    public boolean close() {
        boolean result = true;

        try {
            decodeReader.stopScanning();
            decodeReader.disconnectDecoderLibrary();
            this.scannerOpen = false;
            this.scanning = false;
            LogUtility.myLogDebug(logTag, "doClose() true");
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            LogUtility.myLogDebug(logTag, "doClose() false");
        }

        // Returns false when stopping or disconnecting throws; the flags then keep their old
        // values.
        return result;
    }

    public boolean startScan() {
        LogUtility.myLogDebug(logTag, "doStart()  mScannerOpen=".concat(String.valueOf(this.scannerOpen)));
        if(!this.scannerOpen) {
            // Not open: the caller gets an empty result message as well as false.
            this.sendDecodeMessage(0, 0, null);
            return false;
        }

        try {
            LogUtility.myLogDebug(logTag, "doStart()  bScanning=".concat(String.valueOf(this.scanning)));
            // A scan already running returns false without sending any message.
            if(this.scanning) {
                return false;
            }

            this.scanning = true;
            this.decodeSuccessful = false;
            decodeReader.startScanning();
            return true;
        } catch (Exception e) {
            LogUtility.myLogErr(this.logTag, "doStart()  bScanning=" + e.toString());
            e.printStackTrace();
            this.scanning = false;
            return false;
        }
    }

    public void stopScan() {
        if(this.scannerOpen) {
            try {
                LogUtility.myLogDebug(logTag, "doStop()");
                if(this.scanning) {
                    // Waits 60 ms before stopping, so a decode that lands in that window can still
                    // set decodeSuccessful and suppress the empty message.
                    SystemClock.sleep(60L);
                    this.scanning = false;
                    decodeReader.stopScanning();
                    LogUtility.myLogDebug(logTag, "doStop()  decode_successful=" + this.decodeSuccessful);
                    // No decode arrived: report an empty result. If one did arrive,
                    // onDecodeComplete already sent it.
                    if(!this.decodeSuccessful) {
                        this.sendDecodeMessage(0, 0, null);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDecodeComplete(int status, int length, byte[] data) {
        // Clearing scanning here makes a later stopScan do nothing, so no extra empty message
        // follows a real result.
        this.scanning = false;
        this.decodeSuccessful = true;
        this.sendDecodeMessage(status, length, data);
    }
}
