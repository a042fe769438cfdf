/*
 * Adapts a native soft decoding engine to BarcodeDecoder. open initializes the service and
 * registers ScanEventCallback. startScan and stopScan drive the engine, and isIdle stops a second
 * scan from starting while one is pending. The engine callback splits each raw buffer into an AIM
 * ID and barcode bytes and posts them to a main-looper Handler, which builds a BarcodeEntity and
 * calls the listener on the main thread. The remaining methods pass settings, focus control and
 * symbology-list queries straight through to ServiceTools or SoftEngine.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dawn.decoderapijni.ServiceTools;
import com.dawn.decoderapijni.SoftEngine;
import com.dawn.decoderapijni.bean.AttrHelpBean;
import com.dawn.decoderapijni.bean.CodeEnableBean;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeSymbolUtility;
import com.rscja.barcode.symbol.DlBarcodeSymbol;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DL2DSoftDecoder extends BarcodeDecoder {
    private static DL2DSoftDecoder dl2DSoftDecoder;
    private String TAG = "DL2DSoftDecoder";
    /**
     * 监听扫描事件的回调
     */
    private DecodeCallback scanCallbackListener = null;
    /**
     * Set by a successful startScan and cleared by stopScan, close and every engine callback;
     * startScan refuses while it is set.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(false);
    /**
     * Reset by each startScan; the callback reports the elapsed milliseconds since then as the
     * decode time.
     */
    private long decodeStartTime = System.currentTimeMillis();
    /**
     * Runs on the main looper, so the listener is always called on the main thread. what 1 carries
     * a barcode. For the others the entity gets errCode equal to what, with resultCode -1 for 2, 0
     * for 4 and -2 for the rest.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // These bundle keys are written only by ScanEventCallback for successful
                    // reads.
                    byte[] msgBytes = msg.getData().getByteArray("msgBytes");
                    String aimId = msg.getData().getString("aimId");
                    int decodeTime = msg.getData().getInt("decodeTime");
                    // The bytes are decoded with the platform default charset; the raw bytes are
                    // also passed on unchanged.
                    String data = new String(msgBytes);
                    LogUtility.myLogDebug(TAG, "aimId:" + aimId + " data:" + data);
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setResultCode(1);
                        barcodeEntity.setBarcodeData(data);
                        barcodeEntity.setBarcodeBytesData(msgBytes);
                        // The symbology id is looked up from the AIM ID, and the readable name
                        // from that id.
                        barcodeEntity.setBarcodeSymbology(DlBarcodeSymbol.getInstance().getSymbolIdByAIM(aimId));
                        barcodeEntity.setBarcodeName(BarcodeSymbolUtility.getInstance().getBarcodeName(barcodeEntity.getBarcodeSymbology()));

                        barcodeEntity.setAimId(aimId);
                        barcodeEntity.setDecodeTime(decodeTime);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
                case 0:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(0);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
                case 2:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(2);
                        barcodeEntity.setResultCode(-1);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
                case 3:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(3);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
                case 4:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(4);
                        barcodeEntity.setResultCode(0);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
                case 5:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(5);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
                case 6:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(6);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
                // Also covers the 7 and -1 codes that ScanEventCallback sends through sendMsg;
                // each becomes errCode 7 or -1 with resultCode -2.
                default:
                    if (scanCallbackListener != null) {
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setErrCode(msg.what);
                        barcodeEntity.setResultCode(-2);
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                    break;
            }
        }
    };

    private DL2DSoftDecoder() {
    }

    public static DL2DSoftDecoder getInstance() {
        if (dl2DSoftDecoder == null) {
            synchronized (DL2DSoftDecoder.class) {
                if (dl2DSoftDecoder == null) {
                    dl2DSoftDecoder = new DL2DSoftDecoder();
                }
            }
        }
        return dl2DSoftDecoder;
    }

    /**
     * The text is logged and put in the bundle, but the handler only reads what for these
     * messages.
     */
    private void sendMsg(String data, int what) {
        LogUtility.myLogDebug(TAG, "sendMsg  data=" + data);
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("msg_str", data);
        msg.setData(bundle);
        msg.what = what;
        handler.sendMessage(msg);
    }

    @Override
    public boolean open(Context context) {
        // The open state follows the init result, and the engine callback is registered whether
        // init succeeded or not.
        boolean result = ServiceTools.getInstance().startInit();
        LogUtility.myLogDebug(TAG, "open() result=" + result);
        setOpen(result);
        SoftEngine.getInstance().setScanningCallback(new ScanEventCallback());
        return result;
    }

    @Override
    public void close() {
        LogUtility.myLogDebug(TAG, "close()");
        ServiceTools.getInstance().deInit();
        setOpen(false);
        // Cleared on close so that a scan pending at close cannot block startScan after reopening.
        isIdle.set(false);
    }

    public boolean scanEnable() {
        // Refuses before open succeeds and leaves the engine untouched.
        if (!isOpen()) {
            LogUtility.myLogInfo(TAG, "scanEnable()   isOpen()=false");
            return false;
        }
        LogUtility.myLogInfo(TAG, "scanEnable() begin ");

        // Result of the engine's own Open, logged and returned unchanged.
        boolean result = SoftEngine.getInstance().Open();
        LogUtility.myLogInfo(TAG, "scanEnable() end reuslt: " + result);
        return result;
    }

    public boolean scanDisable() {
        if (!isOpen()) {
            LogUtility.myLogInfo(TAG, "scanDisable()   isOpen()=false");
            return false;
        }
        LogUtility.myLogInfo(TAG, "scanDisable() begin ");

        // Result of the engine's own Close, logged and returned unchanged.
        boolean nRet = SoftEngine.getInstance().Close();
        LogUtility.myLogInfo(TAG, "scanDisable() end nRet: " + nRet);
        return nRet;
    }

    @Override
    public boolean startScan() {
        // A scan is still pending: no new start until a callback, stopScan or close clears the
        // flag.
        if (isIdle.get()) {
            LogUtility.myLogDebug(TAG, "startScan()  还在扫描中");
            return false;
        }
        decodeStartTime = System.currentTimeMillis();
        boolean result = ServiceTools.getInstance().startScan();
        LogUtility.myLogDebug(TAG, "startScan()  result=" + result);

        // The flag is set only on success, so a failed start does not block the next attempt.
        if (result) {
            isIdle.set(true);
        }
        return result;
    }

    @Override
    public void stopScan() {
        LogUtility.myLogDebug(TAG, "stopScan()");
        // The flag is cleared even if no scan was running, so a later startScan is always allowed.
        ServiceTools.getInstance().stopScan();
        isIdle.set(false);
    }

    @Override
    public String getDecoderSVersionInfo() {
        LogUtility.myLogDebug(TAG, "getDecoderSVersionInfo()");
        return SoftEngine.getInstance().getDecodeVersion();
    }

    @Override
    public void setDecodeCallback(DecodeCallback scanCallback) {
        this.scanCallbackListener = scanCallback;
    }

    @Override
    public void setTimeOut(int timeOut) {
        LogUtility.myLogDebug(TAG, "setTimeOut()  timeOut=" + timeOut);
        // Seconds are converted to milliseconds for the engine: 5 becomes 5000.
        SoftEngine.getInstance().setScanTimeout(timeOut * 1000);
    }

    public boolean scanUpdate(byte[] buf, int size) {
        LogUtility.myLogDebug(TAG, "scanUpdate()  data=" + size);
        int result = ServiceTools.getInstance().scanUpdate(buf, size);
        LogUtility.myLogDebug(TAG, "scanUpdate() result=" + result);
        // Only an engine result of 0 counts as success.
        return result == 0 ? true : false;
    }

    /**
     * 设置手动聚焦功能是否开启
     */
    public void setFocusDecodeEnable(boolean enable) {
        LogUtility.myLogDebug(TAG, "setFocusDecodeEnable =" + enable);
        // The engine takes 1 for enabled and 0 for disabled.
        SoftEngine.getInstance().setFocusDecodeEnable(enable ? 1 : 0);
    }

    /**
     * 进行一次手动聚焦的校准
     */
    public void setFocusDecodeCalibration() {
        LogUtility.myLogDebug(TAG, "setFocusDecodeCalibration");
        SoftEngine.getInstance().setFocusDecodeCalibration();
    }

    /**
     * 设备参数设置
     *
     * @return 底层返回值非负时返回true
     */
    public boolean ScanSet(String id, String param1, String param2) {
        LogUtility.myLogDebug(TAG, "ScanSet  Id=" + id + "  Param1=" + param1 + "  Param2=" + param2);
        return SoftEngine.getInstance().ScanSet(id, param1, param2) >= 0;
    }

    /**
     * 设备参数获取
     */
    public String ScanGet(String id, String param1) {
        LogUtility.myLogDebug(TAG, "ScanGet  Id=" + id + "  Param1=" + param1);
        return SoftEngine.getInstance().ScanGet(id, param1);
    }

    /**
     * 获取一维列表
     */
    public List<CodeEnableBean> get1DCodeEnableList() {
        return ServiceTools.getInstance().get1DCodeEnableList();
    }

    /**
     * 获取二维列表
     */
    public List<CodeEnableBean> get2DCodeEnableList() {
        return ServiceTools.getInstance().get2DCodeEnableList();
    }

    /**
     * 获取其他码制
     */
    public List<CodeEnableBean> getOtherCodeEnableList() {
        return ServiceTools.getInstance().getOtherCodeEnableList();
    }

    /**
     * 获取各个码制的属性列表
     */
    public List<AttrHelpBean> getAttrHelpsBeans(String codeID) {
        return ServiceTools.getInstance().getAttrHelpsBeans(codeID);
    }


    /**
     * Called by the engine for each scan event; it hands results to the handler instead of calling
     * the listener itself.
     */
    class ScanEventCallback implements SoftEngine.ScanningCallback {

        @Override
        public int onScanningCallback(int event, int nPrintSize, byte[] epcBytes, int epcSize) {
            LogUtility.myLogDebug(TAG, "onScanningCallback  eventCode=" + event + "  length=" + epcSize);
            // Any event ends the pending scan, so startScan works again after it.
            isIdle.set(false);

            // Only event 1 carries data; any other event is sent as what -1, which the handler
            // turns into resultCode -2.
            if (event == 1) {
                if (epcBytes == null) {
                    // A data event without a buffer is reported as what 7.
                    sendMsg("onScanningCallback data==null ", 7);
                    return 0;
                }

                LogUtility.myLogDebug(TAG, "原始数据 param2 =" + StringUtility.bytesHexString(epcBytes, epcSize));

                // The buffer must hold the 128-byte AIM ID area plus at least one byte, and
                // epcSize must fit in it. E.g. epcSize 140 yields 12 barcode bytes, from 128 to
                // 140; epcSize 128 yields none.
                if (epcBytes.length >= epcSize && epcBytes.length >= (128 + 1) && epcSize >= 128) {
                    // 前128字节存放以0结尾的AIM ID，之后为条码数据
                    int length;
                    // Stops at the first zero; with no zero in the first 128 bytes, all 128 become
                    // the AIM ID.
                    for (length = 0; length < 128 && epcBytes[length] != 0; length++) {
                    }
                    // Elapsed time since the last startScan, narrowed to int for the bundle.
                    long decodeTime = System.currentTimeMillis() - decodeStartTime;
                    String aimID = new String(epcBytes, 0, length);
                    byte[] msgBytes = Arrays.copyOfRange(epcBytes, 128, epcSize);

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("decodeTime", (int) decodeTime);
                    bundle.putString("aimId", aimID);
                    bundle.putByteArray("msgBytes", msgBytes);
                    msg.setData(bundle);
                    msg.what = 1;
                    handler.sendMessage(msg);
                } else {
                    // A buffer too short for the AIM ID area is reported as what 7.
                    sendMsg("onScanningCallback 数据长度不够 ", 7);
                }
            } else {
                sendMsg("onScanningCallback event code:" + event, -1);
            }

            // The engine always gets 0, whatever the outcome.
            return 0;
        }
    }
}
