/*
 * Wraps a native two-dimensional decoder, whose library is loaded at class load only when
 * DeviceConfiguration.isLoadLibrary is set, behind the BarcodeDecoder contract as a single shared
 * instance. open builds a handler on the main looper and hands it to the scanner manager, and
 * decode results arrive at that handler as 4080 messages. startScan claims the idle flag, stamps
 * the start time and arms a 4081 timeout message. The handler either turns a result into a
 * BarcodeEntity for the callback or, on timeout, calls stopScan. Only one scan runs at a time, and
 * startScan returns false until open has created the scanner.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorrevan.scanner.decoder.IseScannerManager;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.scanner.led.ScanLed;
import com.rscja.scanner.led.ScanLedManage;
import com.rscja.utility.LogUtility;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * idata 二维软解码
 *
 */
public class Idata2DDecoder extends BarcodeDecoder {
    static String logTag = "Idata2DSoftDecoder";

    private DecodeCallback decodeCallback = null;
    private ScanHandler handler = null;
    private IseScannerManager scanner;

    /**
     * Delay in milliseconds before the timeout message fires; the default is 10 s, and setTimeOut
     * stores seconds times 1000.
     */
    private int timeOut = 10*1000;
    /**
     * Stamped by startScan so the handler can report the elapsed decode time in milliseconds.
     */
    private long decodeStartTime = System.currentTimeMillis();
    /**
     * True while no scan is running. A successful startScan clears it, and a result, stopScan,
     * close or a failed start sets it again, so a second startScan during a scan returns false.
     */
    private AtomicBoolean idle = new AtomicBoolean(true);
    private ScanLed scanLed = null;
    Context context;

    private static Idata2DDecoder instance = new Idata2DDecoder();

    private Idata2DDecoder() {
    }

    public static Idata2DDecoder getInstance() {
        return instance;
    }


    static {
        // Runs once when the class is first used, before getInstance can return.
        if (DeviceConfiguration.isLoadLibrary) {
            LogUtility.myLogInfo(logTag, "iSEdeocedApi begin!");
            System.loadLibrary("iSEdeocedApi");
            LogUtility.myLogInfo(logTag, "iSEdeocedApi end!");
        } else {
            LogUtility.myLogInfo(logTag, "不加载so");
        }
    }

    // 4081: decode timeout message
    private void removeTimeOutMessages() {
        LogUtility.myLogDebug(logTag, "removeTimeOutMessages( )");
        if (handler != null)
            handler.removeMessages(4081);
    }

    private void sendTimeOutMessages2() {
        LogUtility.myLogDebug(logTag, "sendTimeOutMessages()");
        if (handler != null)
            handler.sendEmptyMessageDelayed(4081, timeOut);
    }


    @Override
    synchronized public boolean open(Context context) {
        // A repeated open returns true without storing the new context.
        if (isOpen()) {
            LogUtility.myLogInfo(logTag, "open() 扫描头已经打开!");
            return true;
        }
        this.context=context;
        LogUtility.myLogInfo(logTag, "open()");

        if (context == null) {
            return false;
        }
        // close nulls the scanner but keeps the handler, so a reopen reuses the handler and builds
        // a fresh scanner manager around it.
        if (handler == null) {
            LogUtility.myLogInfo(logTag, " mHandler = new ScanHandler())");
            handler = new ScanHandler(context.getMainLooper());
        }
        if (scanner == null) {
            LogUtility.myLogInfo(logTag, "scanner = new iSEScannerManager()");
            scanner = new IseScannerManager(context, handler);
        }
        // If the hardware open fails, false is returned with the open state unchanged and the
        // scanner object kept for the next attempt.
        boolean iseScannerOpen=scanner.open();
        if (iseScannerOpen) {
            // The LED is looked up once but initialised on every successful open, matching the
            // free in close.
            if (scanLed == null) {
                scanLed = ScanLedManage.getInstance().getScanLed();
            }
            if (scanLed != null) {
                scanLed.init(context);
            }
            setOpen(true);
            return true;
        }
        return false;
    }

    @Override
    synchronized public void close() {
        LogUtility.myLogInfo(logTag, "close()");
        // Any pending timeout is dropped before the scanner is released.
        removeTimeOutMessages();
        if (scanner != null) {
            LogUtility.myLogInfo(logTag, "scanner.doClose()");
            scanner.close();
            scanner = null;
        }
        // Resetting idle lets startScan be accepted again after a reopen.
        idle.set(true);
        setOpen(false);
        if (scanLed != null) {
            scanLed.free();
        }
    }

    @Override
    synchronized public boolean startScan() {
        LogUtility.myLogDebug(logTag, "idata startScan()");
        if (scanner != null) {
            if (idle.get()) {
                idle.set(false);
                // The timeout is armed and the start time stamped before the hardware start, so
                // the reported decode time covers the whole start call.
                sendTimeOutMessages2();
                decodeStartTime = System.currentTimeMillis();
                LogUtility.myLogDebug(logTag, "scanner.doStart()  decodeStartTime=" + decodeStartTime);

                // On a failed start both the timeout and the idle claim are undone, leaving the
                // state as it was before the call.
                if (!scanner.startScan()){
                    LogUtility.myLogDebug(logTag, "idata startScan() fail");
                    removeTimeOutMessages();
                    idle.set(true);
                    return false;
                }
                return true;
            } else {
                LogUtility.myLogDebug(logTag, "idata startScan()  <!!!!!!!!!!!!!!!>  isIdle.get()=" + idle.get() );
                return false;
            }
        }else {
            return false;
        }
    }

    @Override
    synchronized public void stopScan() {
        LogUtility.myLogDebug(logTag, "stopScan()");
        // Does nothing when not open; the timeout branch of the handler also ends up here.
        if (scanner != null) {
            removeTimeOutMessages();
            LogUtility.myLogDebug(logTag, "scanner.doStop()");
            scanner.stopScan();
            idle.set(true);
        }
    }

    @Override
    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    @Override
    public void setTimeOut(int timeOut) {
        LogUtility.myLogInfo(logTag, "setTimeOut timeOut=" + timeOut);
        // Takes whole seconds from 1 to 10 inclusive; for example, 3 is stored as 3000 ms and is
        // used the next time startScan arms the timeout.
        if (timeOut < 1 || timeOut > 10) {
            throw new IllegalArgumentException("invalid argument!");
        }
        this.timeOut = timeOut * 1000;
    }

    @Override
    public boolean setParameter(int paramNum, int paramVal) {
        LogUtility.myLogDebug(logTag, "setParameter paramNum=" + paramNum + "  paramVal=" + paramVal);
        // Goes to the static decodeReader rather than the scanner field; a property result of 0
        // maps to true and any other value to false.
        int result=IseScannerManager.decodeReader.setProperty(paramNum, paramVal);
        LogUtility.myLogInfo(logTag, "setParameter() reuslt=" + result);
        return result == 0 ? true : false;
    }

    public int getParameter2(int paramNum,int paramVal){
        LogUtility.myLogDebug(logTag, "getParameter paramNum=" + paramNum + "  paramVal=" + paramVal);
        // The raw value from getProperty is returned unchanged.
        int result=IseScannerManager.decodeReader.getProperty(paramNum,paramVal);
        LogUtility.myLogInfo(logTag, "getParameter() reuslt=" + result);
        return result;
    }

    class ScanHandler extends Handler {
        /**
         * Bound to the main looper, so decode callbacks run on the main thread.
         */
        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            long endTime = System.currentTimeMillis();
            // Elapsed milliseconds since the last startScan; a timeout message computes it too but
            // does not use it.
            int decodeTime = (int) (endTime - decodeStartTime);
            if (LogUtility.isDebug()) {
                LogUtility.myLogDebug(logTag, "handleMessage StartTime" + decodeStartTime + "  endTime=" + endTime + "  decodeTime =" + decodeTime + "   msg.what=" + msg.what);
            }
            switch (msg.what) {
                // decode result: arg1 = data length, arg2 = symbology, obj = data bytes
                case 4080:
                    // Idle is released and the timeout cancelled before the callback runs, so the
                    // callback may start the next scan at once.
                    idle.set(true);
                    removeTimeOutMessages();
                    if (msg.arg1 > 0) {
                        // Only the first arg1 bytes are kept; for example, a 512-byte buffer with
                        // arg1 = 13 gives a 13-byte array.
                        byte[] bytes = Arrays.copyOf((byte[]) msg.obj, msg.arg1);
                        String data = null;
                        int symbology = msg.arg2;
                        if (LogUtility.isDebug()) {
                            // The String is built here only for logging in debug mode.
                            data = new String(bytes);
                            LogUtility.myLogDebug(logTag, "handleMessage decode success dataLen=" + msg.arg1 + "  symbology=" + symbology + "  data=" + data);
                        }
                        if (decodeCallback != null) {
                            if (scanLed != null) {
                                scanLed.blink();
                            }
                            BarcodeEntity barcodeEntity = new BarcodeEntity();
                            barcodeEntity.setBarcodeBytesData(bytes);
                            // Decoded with the platform default charset.
                            barcodeEntity.setBarcodeData(new String(bytes, 0, bytes.length));
                            barcodeEntity.setDecodeTime(decodeTime);
                            barcodeEntity.setResultCode(1);
                            barcodeEntity.setBarcodeSymbology(symbology);
                            decodeCallback.onDecodeComplete(barcodeEntity);
                        } else {
                            LogUtility.myLogDebug(logTag, "scanCallbackListener == null");
                        }

                    } else {
                        LogUtility.myLogDebug(logTag, "handleMessage decode fail ");
                        if (decodeCallback != null) {
                            // A length of zero or less is reported as a failure entity with result
                            // code -2 and the elapsed time.
                            BarcodeEntity barcodeEntity = new BarcodeEntity(-2, decodeTime);
                            decodeCallback.onDecodeComplete(barcodeEntity);
                        } else {
                            LogUtility.myLogDebug(logTag, "scanCallbackListener == null");
                        }
                    }
                    break;
                // decode timeout
                case 4081:
                    LogUtility.myLogDebug(logTag, "handleMessage timeout ConstantUtil.BCRDR_MSG_DECODE_TIMEOUT");
                    // A timeout delivers nothing to the callback. It only stops the hardware and
                    // releases the idle flag through stopScan.
                    stopScan();
                    break;
            }
        }
    }
}
