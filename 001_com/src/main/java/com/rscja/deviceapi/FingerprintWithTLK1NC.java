/*
 * Drives a fingerprint module through native DeviceAPI calls, using the device name, UART and baud
 * rate from DeviceConfiguration. The module's RAM buffers B0–B2 and flash pages 0–127 hold feature
 * templates, which the methods store, upload, download, compare, search and delete; each native
 * result of 0 is treated as success. Image capture is asynchronous: startUPImage starts
 * GrabThread, which polls for a finger for up to 3 s and then uploads the image, while
 * ProgressThread polls upload progress. Both threads post status, progress and completion through
 * one Handler to the registered UPImageCallback, sharing the runing and stop flags and
 * progressLock. generateImg writes captured 256-pixel-wide grayscale data out as an 8-bit bitmap
 * file.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class FingerprintWithTLK1NC {
    /**
     * Set by startUPImage and cleared by GrabThread once COMPLETE is posted; volatile because
     * GrabThread and ProgressThread read it from their own threads, and ProgressThread keeps
     * polling only while it is true.
     */
    private volatile boolean runing = false;
    /**
     * Held by GrabThread while it posts the final messages and clears runing, and by
     * ProgressThread while it checks runing and posts progress, so no progress message can arrive
     * after COMPLETE.
     */
    private final Object progressLock = new Object();
    /**
     * When true, grabImage ends with the "Stop" message and ProgressThread leaves its loop;
     * startUPImage resets it to false before each new capture.
     */
    private boolean stop = false;
    /**
     * Receives every message the Handler dispatches; startUPImage replaces it on each call, even
     * while a capture is already running.
     */
    private UPImageCallback grabCallBack = null;
    private String TAG = "FingerprintWithTLK1NC";
    private DeviceConfiguration config;
    /**
     * Message.what value that marks this class's messages; the Handler ignores any other value.
     */
    private int IGRAB = 1;
    /**
     * Kinds of message carried in Message.arg1: MSG carries a text in obj, PROGRESS a value in
     * arg2, COMPLETE the image bytes in obj and a status in arg2.
     */
    private final int PROGRESS = 3, MSG = 2, COMPLETE = 5;

    /**
     * Values of GrabThread.status, which is delivered to onComplete as its status argument.
     */
    public int STATUS_SUCCESS = 0, STATUS_FAILURE = -1, STATUS_TIMEOUT = -2;

    public enum BufferEnum {
        /**
         * Each value is written into the first char of the location array that the native template
         * calls receive.
         */
        B0(0x00), B1(0x01), B2(0x02);

        private final int value;

        private BufferEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }

    private static FingerprintWithTLK1NC single = null;

    public static synchronized FingerprintWithTLK1NC getInstance() throws ConfigurationException {
        // Returns one lazily created instance; if the constructor throws ConfigurationException,
        // single stays null and the next call tries again.
        if (single == null) {
            synchronized (FingerprintWithTLK1NC.class) {
                if (single == null) {
                    single = new FingerprintWithTLK1NC();
                }
            }
        }

        return single;
    }

    protected FingerprintWithTLK1NC() throws ConfigurationException {
        // The configuration read here supplies the device name, UART and baud rate that init and
        // free pass to the native layer.
        config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    private void sendMessages(int arg1, int arg2, Object str) {
        // Message.obtain takes a message from Android's pool; every message is posted to the
        // handler, so callbacks run on that handler's thread rather than on the worker thread.
        Message msg = Message.obtain();
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = str;
        msg.what = IGRAB;
        handler.sendMessage(msg);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first creates the instance through getInstance.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == IGRAB) {
                // Messages posted before any callback is registered are dropped.
                if (grabCallBack == null)
                    return;
                switch (msg.arg1) {
                    case MSG:
                        grabCallBack.messageInfo(msg.obj.toString());
                        break;

                    case PROGRESS:

                        grabCallBack.progress(msg.arg2);
                        break;

                    case COMPLETE:
                        // Success is reported only when image bytes came with the message;
                        // GrabThread sends null data on stop, failure or timeout.
                        if (msg.obj != null)
                            grabCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2);
                        else
                            grabCallBack.onComplete(false, null, msg.arg2);
                        break;
                }
            }
        }
    };

    protected DeviceAPI getDeviceAPI() {
        // Every native call in this class goes through here, so a subclass can override it to
        // supply a different DeviceAPI.
        return DeviceAPI.getInstance();
    }

    /**
     * 指纹模块初始化
     *
     * @return
     */
    public synchronized boolean init() {
        // The native layer returns 0 on success; any other code becomes false.
        int ret = getDeviceAPI().DAJFingerInit(config.getDeviceName(), config.getUart(),
                config.getBaudrate());
        if (0 == ret)
            return true;
        return false;

    }

    /**
     * 释放资源
     *
     * @return
     */
    public synchronized boolean free() {
        // Releases the device named in the same configuration that init opened.
        int ret = getDeviceAPI().DAJFingerFree(config.getDeviceName());
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 采集指纹图像
     *
     * @return
     */
    public synchronized int fingerGETImage() {
        // Returns the raw native code; GrabThread treats a value above 0 as a finger detected on
        // the sensor.
        return getDeviceAPI().DAJfingerGETImage();
    }

    /**
     * 加载特征码到指纹ram buffer
     *
     * @param bufferNo
     * @return
     */
    public synchronized boolean fingerStoreCharToBuffer(BufferEnum bufferNo) {

        // A new char array starts zeroed, so only the buffer number is set and the second char
        // stays 0; the leading '\0' argument below selects RAM.
        char[] location = new char[2];
        location[0] = (char) bufferNo.getValue();
        int ret = getDeviceAPI().DAJfingerStoreChar('\0', location);

        if (0 == ret)
            return true;

        return false;

    }

    /**
     * 加载特征码到指纹Flash Page
     *
     * @param pageNo
     * @return
     */
    public synchronized boolean fingerStoreCharToFlashPage(int pageNo) {
        // Flash pages are limited to 0x00–0x7F (0–127); anything outside that range throws before
        // the device is touched.
        if (pageNo < 0x0000 || pageNo > 0x007F) {
            throw new IllegalArgumentException("PageID error");
        }
        char[] location = new char[2];
        // The page number is split into low byte then high byte: page 0x7F gives {0x7F, 0x00}.
        // Within the checked range the high char is always 0.
        location[0] = (char) (pageNo & 0x00FF);
        location[1] = (char) ((pageNo >> 8) & 0x00FF);

        // A first argument of 0x01 addresses flash pages in this class; '\0' addresses RAM
        // buffers.
        int ret = getDeviceAPI().DAJfingerStoreChar((char) 0x01, location);

        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 上传特征码底图(RAM)
     *
     * @param bufferNo
     * @return
     */
    public byte[] fingerUPTemplateToBuffer(BufferEnum bufferNo) {

        char[] location = new char[2];
        location[0] = (char) bufferNo.getValue();
        char[] bytes = getDeviceAPI().DAJfingerUPTemplate('\0', location);
        // A first reply char of 0 means success; the template then starts at index 2, after a
        // two-char header.
        if (bytes[0] == 0x00) {
            // Chars 2 through 1025 give exactly 1024 template bytes. copyOfRange pads with zeros
            // if the reply is shorter, so the result always matches the 1024-byte length that the
            // download methods demand.
            char[] features = Arrays.copyOfRange(bytes, 2, 1026);
            return StringUtility.charsTobytes(features, features.length);

        }
        return null;
    }

    /**
     * 上传特征码（Flash）
     *
     * @param pageNo
     * @return
     */
    public byte[] fingerUPTemplateToFlashPage(int pageNo) {
        if (pageNo < 0x0000 || pageNo > 0x007F) {
            throw new IllegalArgumentException("PageID error");
        }
        char[] location = new char[2];
        location[0] = (char) (pageNo & 0x00FF);
        location[1] = (char) ((pageNo >> 8) & 0x00FF);
        char[] bytes = getDeviceAPI().DAJfingerUPTemplate((char) 0x01, location);
        if (bytes[0] == 0x00) {
            char[] features = Arrays.copyOfRange(bytes, 2, 1026);
            return StringUtility.charsTobytes(features, features.length);
        }
        return null;

    }

    /**
     * 写特征码到Flash
     *
     * @param pageNo
     * @param templateData
     * @return
     */
    public boolean fingerDOWNTemplateToFlashPage(int pageNo, byte[] templateData) {
        if (pageNo < 0x0000 || pageNo > 0x007F) {
            throw new IllegalArgumentException("PageID error");
        }
        // Flash and RAM buffer templates must both be exactly 1024 bytes, as an upload returns.
        if (templateData == null || templateData.length != 1024) {
            throw new IllegalArgumentException("templateData error");
        }
        char[] location = new char[2];
        location[0] = (char) (pageNo & 0x00FF);
        location[1] = (char) ((pageNo >> 8) & 0x00FF);

        // Each byte is widened to a char for the native call, the reverse of the conversion used
        // by the upload methods.
        char[] buffer = StringUtility.bytesTochars(templateData, templateData.length);
        int ret = getDeviceAPI().DAJfingerDOWNTemplate((char) 0x01, location, buffer);
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 写特征码到RAM中
     *
     * @param bufferNo
     * @param templateData
     * @return
     */
    public boolean fingerDOWNTemplateToBuffer(BufferEnum bufferNo, byte[] templateData) {
        char[] location = new char[2];
        location[0] = (char) bufferNo.getValue();
        // The same 1024-byte rule as the flash download applies; the location is built first, but
        // nothing is sent when the data is rejected.
        if (templateData == null || templateData.length != 1024) {
            throw new IllegalArgumentException("templateData error");
        }
        char[] buffer = StringUtility.bytesTochars(templateData, templateData.length);
        int ret = getDeviceAPI().DAJfingerDOWNTemplate('\0', location, buffer);
        if (0 == ret)
            return true;
        return false;

    }

    /**
     * 比对两个Ram中的指纹数据
     *
     * @param bufferNo1
     * @param bufferNo2
     * @return
     */
    public boolean fingerPKTemplateBuffer(BufferEnum bufferNo1, BufferEnum bufferNo2) {
        // Both operands are RAM buffers, so both selectors are '\0'; a return of 0 means the two
        // templates match.
        char[] location1 = new char[2];
        location1[0] = (char) bufferNo1.getValue();
        char[] location2 = new char[2];
        location2[0] = (char) bufferNo2.getValue();
        int ret = getDeviceAPI().DAJfingerPKTemplate('\0', location1, '\0', location2);
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 比较两个flash page中的特征码
     *
     * @param pageNo1
     * @param pageNo2
     * @return
     */

    public boolean fingerPKTemplatePage(int pageNo1, int pageNo2) {
        if (pageNo1 < 0x0000 || pageNo1 > 0x007F) {
            throw new IllegalArgumentException("PageID error");
        }
        if (pageNo2 < 0x0000 || pageNo2 > 0x007F) {
            throw new IllegalArgumentException("PageID error");
        }
        char[] location1 = new char[2];
        location1[0] = (char) (pageNo1 & 0x00FF);
        location1[1] = (char) ((pageNo1 >> 8) & 0x00FF);
        char[] location2 = new char[2];
        location2[0] = (char) (pageNo2 & 0x00FF);
        location2[1] = (char) ((pageNo2 >> 8) & 0x00FF);

        // Both operands carry the flash selector 0x01 with their own low/high page bytes.
        int ret = getDeviceAPI().DAJfingerPKTemplate((char) 0x01, location1, (char) 0x01, location2);
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 比较RAM和flash page中的指纹数据
     *
     * @param pageNo1
     * @param bufferNo
     * @return
     */

    public boolean fingerPKTemplate(int pageNo1, BufferEnum bufferNo) {
        if (pageNo1 < 0x0000 || pageNo1 > 0x007F) {
            throw new IllegalArgumentException("PageID error");
        }
        char[] location1 = new char[2];
        location1[0] = (char) (pageNo1 & 0x00FF);
        location1[1] = (char) ((pageNo1 >> 8) & 0x00FF);
        char[] location2 = new char[2];
        location2[0] = (char) bufferNo.getValue();
        // The flash page is passed as the first operand and the RAM buffer as the second;
        // fingerPKTemplate2 passes the same two in reverse order.
        int ret = getDeviceAPI().DAJfingerPKTemplate((char) 0x01, location1, '\0', location2);
        if (0 == ret) {
            return true;
        }
        return false;
    }

    /**
     * 比较RAM和flash page中的指纹数据
     *
     * @param bufferNo
     * @param pageNo1
     * @return
     */

    public boolean fingerPKTemplate2(BufferEnum bufferNo, int pageNo1) {
        if (pageNo1 < 0x0000 || pageNo1 > 0x007F) {
            throw new IllegalArgumentException("PageID error");
        }
        char[] location1 = new char[2];
        location1[0] = (char) (pageNo1 & 0x00FF);
        location1[1] = (char) ((pageNo1 >> 8) & 0x00FF);
        char[] location2 = new char[2];
        location2[0] = (char) bufferNo.getValue();
        int ret = getDeviceAPI().DAJfingerPKTemplate('\0', location2, (char) 0x01, location1);
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 搜索指纹库(也叫1:N识别)
     *
     * @param bufferNo
     * @param startPageNo
     * @param page_Num
     * @return 匹配的page id，失败返回-1
     */

    public int fingerSearchTemplate(BufferEnum bufferNo, int startPageNo, int page_Num) {
        // Unlike the other page methods, the start page and page count are not range-checked here
        // and are encoded as given.
        char[] location = new char[2];
        location[0] = (char) bufferNo.getValue();
        char[] startPage = new char[2];
        // Example of the low/high split: startPageNo 300 (0x12C) becomes {0x2C, 0x01}.
        startPage[0] = (char) (startPageNo & 0x00FF);
        startPage[1] = (char) ((startPageNo >> 8) & 0x00FF);
        char[] page_num = new char[2];
        page_num[0] = (char) (page_Num & 0x00FF);
        page_num[1] = (char) ((page_Num >> 8) & 0x00FF);
        char[] searchtemplate = getDeviceAPI().DAJfingerSearchTemplate(location, startPage,
                page_num);
        // A first reply char of '\0' means a match was found; any other value returns -1.
        if (searchtemplate[0] == '\0') {
            char[] page = Arrays.copyOfRange(searchtemplate, 2, 4);
            // The matching page id is read from reply chars 2 and 3, low byte first: {…, 0x05,
            // 0x00} gives page 5.
            return (page[1] << 8) | page[0];
        }
        return -1;

    }

    /**
     * 删除buffer中的特征码
     *
     * @param bufferNo
     * @return
     */

    public boolean fingerDELTemplateBufferID(BufferEnum bufferNo) {
        char[] location = new char[2];
        location[0] = (char) bufferNo.getValue();
        // The '\0' selector and the buffer number choose which RAM template is deleted.
        int ret = getDeviceAPI().DAJfingerDELTemplate('\0', location);
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 删除特征码根据page id
     *
     * @param pageID
     * @return
     */

    public boolean fingerDELTemplatePageID(int pageID) {
        if (pageID < 0x0000 || pageID > 0x007F) {
            throw new IllegalArgumentException("PageID error");
        }
        char[] location = new char[2];
        location[0] = (char) (pageID & 0x00FF);
        location[1] = (char) ((pageID >> 8) & 0x00FF);
        // The page is deleted only after the same 0–127 range check used by the other flash
        // methods.
        int ret = getDeviceAPI().DAJfingerDELTemplate((char) 0x01, location);
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 删除所有flash中的featurecode
     *
     * @return
     */
    public boolean fingerCLEARTemplate() {
        // Clears the flash templates in one native call; 0 maps to true.
        int ret = getDeviceAPI().DAJfingerCLEARTemplate();
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 清空ram中的featurecode
     *
     * @return
     */
    public boolean fingerCLEARTemplateBuffer() {
        // Clears the RAM buffers; 0 maps to true.
        int ret = getDeviceAPI().DAJfingerCLEARTemplateBuffer();
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 获取特征码数量
     *
     * @return
     */
    public boolean fingerGETTemplateCount() {
        // The native result is reduced to a boolean that is true only when it equals 0.
        int ret = getDeviceAPI().DAJfingerGETTemplateCount();
        if (0 == ret)
            return true;
        return false;
    }

    /**
     * 生成图片文件
     *
     * @param imgData
     * @param makePath
     * @return
     */

    public boolean generateImg(byte[] imgData, String makePath) {
        // Null or empty image data and a missing path both return false without writing a file.
        if (imgData == null || imgData.length == 0) {
            return false;
        }
        if (makePath == null || makePath.isEmpty()) {
            return false;
        }
        // Rows are taken as 256 pixels wide. A capture of 73728 bytes gives height 288 and a file
        // size of 1078 + 73728 = 74806 bytes.
        int height = imgData.length / 256;
        int width = 256;
        // 1078 = a 14-byte file header + a 40-byte info header + 256 palette entries of 4 bytes
        // each.
        byte[] bmpHead = new byte[1078];
        bmpHead[0] = 0x42;
        bmpHead[1] = 0x4d;
        // StringUtility.int2Bytes returns 4 bytes, and the loop writes them in reverse order into
        // the header.
        byte[] filesize = StringUtility.int2Bytes(bmpHead.length + imgData.length);
        for (int i = 0; i < 4; i++) {
            bmpHead[i + 2] = filesize[3 - i];
        }
        bmpHead[6] = 0x00;
        bmpHead[7] = 0x00;
        bmpHead[8] = 0x00;
        bmpHead[9] = 0x00;
        // The pixel data offset equals the full header length, so the pixels begin right after the
        // palette.
        byte[] bfoff = StringUtility.int2Bytes((int) (14 + 40 + 256 * 4));
        for (int i = 0; i < 4; i++) {
            bmpHead[i + 10] = bfoff[3 - i];
        }
        // 頭文件大小
        byte[] btemp = StringUtility.int2Bytes(40);
        for (int i = 0; i < 4; i++) {
            bmpHead[i + 14] = btemp[3 - i];
        }
        // 寬度
        btemp = StringUtility.int2Bytes(width);
        for (int i = 0; i < 4; i++) {
            bmpHead[i + 18] = btemp[3 - i];
        }
        // 高度
        btemp = StringUtility.int2Bytes(height);
        for (int i = 0; i < 4; i++) {
            bmpHead[i + 22] = btemp[3 - i];
        }
        // 固定為1
        bmpHead[26] = 0x01;
        bmpHead[27] = 0x00;
        // 每點的位數(8,16,24)
        bmpHead[28] = 0x08;
        bmpHead[29] = 0x00;
        // 是否壓縮
        bmpHead[30] = 0x00;
        bmpHead[31] = 0x00;
        bmpHead[32] = 0x00;
        bmpHead[33] = 0x00;
        // 影象資料區的大小
        int fileSize = imgData.length;
        for (int i = 0; i < 4; i++) {
            bmpHead[i + 34] = 0x00;
        }
        // 點陣對映資訊
        for (int i = 0; i < 16; i++) {
            bmpHead[38 + i] = 0x00;
        }
        // Builds a grayscale palette: entry i has equal blue, green and red values of i, so each
        // pixel byte is shown as its own gray level.
        for (int i = 0; i < 256; i++) {
            bmpHead[54 + i * 4] = (byte) i;
            bmpHead[54 + i * 4 + 1] = (byte) i;
            bmpHead[54 + i * 4 + 2] = (byte) i;
            bmpHead[54 + i * 4 + 3] = (byte) 0;
        }
        byte[] fingerbits = new byte[bmpHead.length + fileSize];
        for (int i = 0; i < bmpHead.length; i++) {
            fingerbits[i] = bmpHead[i];
        }
        // Bitmap rows are stored bottom-up, so output row i takes source row height-1-i; with
        // height 288, output row 0 comes from source bytes 73472–73727.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                fingerbits[bmpHead.length + (i * width) + j] = imgData[fileSize - ((i + 1) * width)
                        + j];
            }
        }
        // Write errors are only printed inside writeFile, so the result is taken from the file on
        // disk afterwards.
        File outFile = new File(makePath);
        writeFile(makePath, fingerbits);
        return outFile.isFile() && outFile.canWrite() && outFile.length() == fingerbits.length;
    }

    private void writeFile(String fleNamePath, byte[] binData) {
        // Creates the file if it is missing, then writes all bytes. Exceptions are printed and not
        // rethrown, so callers must check the file itself, as generateImg does.
        OutputStream os = null;
        try {
            // create file if missing
            File file = new File(fleNamePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            os = new FileOutputStream(file);
            os.write(binData, 0, binData.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    // The stream is closed in finally so the file handle is released even after a
                    // failed write.
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 采集完成回调监听
     */
    public interface UPImageCallback {
        /**
         * 采图完成回调
         *
         * @param data
         */
        void onComplete(boolean isSuccess, byte[] data, int status);

        /**
         * 进度更新回调监听
         *
         * @param progress
         */
        void progress(int progress);

        /**
         * 在App UI界面提示
         *
         * @param msg
         */
        void messageInfo(String msg);
    }

    private String getStatusMsg(int status) {
        // Turns the status codes used by startUPImage and GrabThread into the texts sent to
        // messageInfo; unknown codes are shown with their number.
        String msg;
        switch (status) {
            case 201:
                msg = "Stop";
                break;
            case 101:
                msg = "Please keep finger on the sensor";
                break;
            case 1:
                msg = "Collecting fingerprint image...";
                break;
            case 202:
                msg = "Fingerprint module busy";
                break;
            case 203:
                msg = "Failure";
                break;
            case 204:
                msg = "Success";
                break;
            case 205:
                msg = "Time Out";
                break;
            case 0:
                msg = "Completed";
                break;
            default:
                msg = "Message codes：" + status;
                break;
        }
        return msg;
    }

    public synchronized void startUPImage(UPImageCallback callback) {
        // The callback is replaced before the busy check, so a rejected call still receives its
        // "busy" message on the new callback.
        grabCallBack = callback;
        LogUtility.myLogDebug(TAG, "startUPImage =>runing=" + runing);
        // Only one capture may run at a time; a second call while runing is true gets code 202 and
        // starts nothing.
        if (runing) {
            String msg = getStatusMsg(202);
            sendMessages(MSG, 0, msg);

        } else {
            stop = false;
            runing = true;
            // Each capture waits up to 3000 ms for a finger and requests the compressed image.
            new GrabThread(3 * 1000, true).start();
        }
    }

    /**
     * 采集指纹图像线程
     *
     */
    class GrabThread extends Thread {
        /**
         * Per-capture settings from the constructor; status keeps STATUS_FAILURE until finish sets
         * it.
         */
        int timeoutMillis = 0;
        int status = STATUS_FAILURE;
        boolean compressed = true;

        /**
         * @param timeout    采图时，采图超时时间
         * @param compressed true:采集压缩文件，false:采集原始文件
         */
        public GrabThread(int timeout, boolean compressed) {
            this.timeoutMillis = timeout;
            this.compressed = compressed;
        }

        @Override
        public void run() {
            // Progress starts at 0 before polling begins.
            sendMessages(PROGRESS, 0, null);
            byte[] data = grabImage();
            // Progress 100 is sent only for a successful capture, and COMPLETE always follows.
            // Clearing runing inside the lock makes the ProgressThread loop exit without posting
            // again.
            synchronized (progressLock) {
                if (data != null) {
                    sendMessages(PROGRESS, 100, null);
                }
                sendMessages(COMPLETE, status, data);
                runing = false;
            }
        }

        private byte[] grabImage() {
            LogUtility.myLogDebug(TAG, "ThreadGRAB==>getData()");
            // Both buffers are 100 KiB; data1 collects the final image and data2 receives each raw
            // upload part before it is appended.
            byte[] data1 = new byte[100 * 1024];
            byte[] data2 = new byte[100 * 1024];
            int dataLen = 0;
            long startTime = SystemClock.uptimeMillis();
            // The timeout uses uptimeMillis, so changes to the wall-clock time do not affect it.
            while (SystemClock.uptimeMillis() - startTime < timeoutMillis) {
                if (stop) {
                    String msg = getStatusMsg(201);
                    finish(STATUS_FAILURE, msg);
                    return null;
                } else {
                    // Each pass checks stop first, then asks the sensor for an image; a value of 0
                    // or below means no finger yet.
                    int findFlag = fingerGETImage();
                    if (findFlag > 0) {
                        // Progress polling begins only once a finger is detected, and runs
                        // alongside the blocking upload below.
                        new ProgressThread().start();
                        String msg = getStatusMsg(1);
                        sendMessages(MSG, -1, msg);
                        // Compressed mode uploads once with mode 0; raw mode uploads two parts
                        // with modes 1 and 2 and joins them.
                        if (compressed) {
                            int ret = getDeviceAPI().DAJfingerUPImage((byte) 0x00, data1);
                            LogUtility.myLogDebug(TAG, "压缩图片 DAJfingerUPImage dataLen=" + ret);
                            if (ret <= 0) {
                                LogUtility.myLogDebug(TAG, "采集图片失败");
                                msg = getStatusMsg(203);
                                finish(STATUS_FAILURE, msg);
                                return null;
                            } else {
                                dataLen = ret;
                            }
                        } else {
                            for (int k = 1; k <= 2; k++) {
                                LogUtility.myLogDebug(TAG, "DAJfingerUPImage k=" + k);
                                int ret = getDeviceAPI().DAJfingerUPImage((byte) k, data2);
                                LogUtility.myLogDebug(TAG, "原始图片 DAJfingerUPImage dataLen=" + ret);
                                if (ret <= 0) {
                                    LogUtility.myLogDebug(TAG, "采集图片失败");
                                    msg = getStatusMsg(203);
                                    finish(STATUS_FAILURE, msg);
                                    return null;
                                } else {
                                    // Each raw part is appended after the previous one: parts of
                                    // 40000 and 33728 bytes leave dataLen at 73728.
                                    System.arraycopy(data2, 0, data1, dataLen, ret);
                                    dataLen += ret;
                                }
                            }
                        }
                        LogUtility.myLogDebug(TAG, "采集图片成功");
                        msg = getStatusMsg(204);
                        finish(STATUS_SUCCESS, msg);
                        // The result is trimmed to the bytes actually received, not the 100 KiB
                        // buffer size.
                        return java.util.Arrays.copyOfRange(data1, 0, dataLen);
                    } else {
                        // Without a finger the loop waits 50 ms and sends code 101, so the
                        // callback gets a "keep finger" message on every miss until the timeout.
                        SystemClock.sleep(50);
                        String msg = getStatusMsg(101);
                        sendMessages(MSG, -1, msg);
                    }
                }

            }
            LogUtility.myLogDebug(TAG, "采集图片超时");
            String msg = getStatusMsg(205);
            finish(STATUS_TIMEOUT, msg);
            return null;
        }

        /**
         * Records the status that run later sends with COMPLETE, and shows the message text right
         * away.
         */
        private void finish(int status, String msg) {
            this.status = status;
            sendMessages(MSG, -1, msg);
        }
    }

    /**
     * 显示采图进度
     *
     */
    class ProgressThread extends Thread {
        @Override
        public void run() {
            //通过循环，取获取指纹的采图进度
            while (runing && !stop) {
                // Polled about every 100 ms; the value is sent unchanged as the progress
                // percentage.
                int progressValue = getDeviceAPI().DAJfingerUPImageProgress();

                LogUtility.myLogDebug(TAG, "Progress =" + progressValue);
                synchronized (progressLock) {
                    // runing is checked again under the lock because GrabThread may have posted
                    // COMPLETE while the native call was in progress.
                    if (!runing) {
                        break;
                    }
                    sendMessages(PROGRESS, progressValue, null);
                }
                // The sleep is taken outside the lock so GrabThread is not held up waiting to post
                // COMPLETE.
                SystemClock.sleep(100);
            }
        }
    }
}
