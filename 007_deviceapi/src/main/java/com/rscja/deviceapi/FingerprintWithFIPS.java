/*
 * Drives a fingerprint module through DeviceAPI native calls, as a lazily created singleton that
 * is opened with init before module commands and closed with free. Module commands such as enroll,
 * grab and responseContinue each take a sequence value from getCount, and their byte-array replies
 * start with a four-byte status decoded by StringUtility.bytesToInt, with further fields from
 * offset 4. The start methods launch one worker thread at a time, gated by the shared runing and
 * isStop flags; each worker sends its command, polls responseContinue until a final status or
 * until a stop call clears runing, and cancels the module on the way out. Workers report through
 * sendMsg, sendProgress and sendComplete, which post Messages to a Handler that calls the
 * registered callback on the handler's thread. The class also writes grey-scale image data as an
 * 8-bit BMP file, stores and reads a hex ID in the module's app data, and passes buffers padded to
 * 8-byte blocks to native encryption and decryption.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 带FIPS认证的指纹模块，采用传感器：TCD58
 */
public class FingerprintWithFIPS extends Device {
    private static final String TAG = "FingerprintWithFIPS";
    /**
     * Supplies the device name and UART that init and free pass to PTInit and PTExit.
     */
    protected DeviceConfiguration config;
    /**
     * Set only by init(Context); the type-1 path of encryption_decryption passes it to
     * fips_encryption_decryption_EX, so it stays null if the no-argument init was used.
     */
    private Context mContext = null;

    /**
     * Each constant is turned into a one-byte target code by ptConvertTemplateEx, from 0x10 for
     * ANSI through 0x13 for ISO_FMC_COMPACT.
     */
    public enum DataFormat {
        ANSI,//ANSI标准
        ISO_FMR,//ISO标准
        ISO_FMC_NORMAL,//ISO/IEC 19794-2, CardFormatCompatible： Normal format
        ISO_FMC_COMPACT//ISO/IEC 19794-2, CardFormatCompatible： Compact format
    }

    /**
     * Building the configuration can throw ConfigurationException, which getInstance passes on to
     * the caller, leaving single null so a later call tries again.
     */
    protected FingerprintWithFIPS() throws ConfigurationException {
        config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    private static FingerprintWithFIPS single = null;

    /**
     * The method is already synchronized, so the inner check and lock only repeat the same guard;
     * the first successful call creates the one shared instance.
     */
    public static synchronized FingerprintWithFIPS getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (FingerprintWithFIPS.class) {
                if (single == null) {
                    single = new FingerprintWithFIPS();
                }
            }
        }
        return single;
    }

    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * Opens the module with the configured device name and UART, resets the sequence counter so
     * the next command uses 1, and keeps the Context for encryption_decryption; any result of zero
     * or more counts as success and powers the device on.
     */
    public synchronized boolean init(Context context) {

        int result = getDeviceAPI().PTInit(config.getDeviceName(), config.getUart());
        mCount = 0x00;
        this.mContext = context;

        if (result > -1) {
            Log.i(TAG, "init() succ");
            setPowerOn(true);
            return true;
        } else {
            Log.e(TAG, "init() err:" + result);
            return false;
        }
    }

    /**
     * Same as init(Context) except mContext is left as it was, so the Context-based encryption
     * path may get null.
     */
    public synchronized boolean init() {

        int result = getDeviceAPI().PTInit(config.getDeviceName(), config.getUart());
        mCount = 0x00;

        if (result > -1) {
            Log.i(TAG, "init() succ");
            setPowerOn(true);
            return true;
        } else {
            Log.e(TAG, "init() err:" + result);
            return false;
        }
    }

    /**
     * Unlike init, only a result of exactly 0 counts as success; the sequence counter is reset in
     * either case, and power is switched off only on success.
     */
    public synchronized boolean free() {
        int result = getDeviceAPI().PTExit(config.getDeviceName());
        mCount = 0x00;

        if (result == 0) {
            Log.i(TAG, "free() succ");
            setPowerOn(false);
            return true;
        } else {
            Log.e(TAG, "free() err:" + result);
            return false;
        }
    }

    /**
     * 用于采集指纹，将输出1级指纹的模板
     */
    public synchronized int enroll() {
        // Returns the start status only; the template arrives through later responseContinue
        // replies, as ThreadEnroll shows.
        return getDeviceAPI().PTEnroll(getCount());
    }

    /**
     * 用于采集指纹，并与指纹模块内所有指纹的模板进行比对。
     */
    public synchronized int verifyALL() {
        // Only starts the identification; ThreadIdentification polls responseContinue for the
        // matched ID.
        return getDeviceAPI().PTVerifyALL(getCount());
    }

    /**
     * 指纹模板比对。用于采集指纹，并与由输入参数模板参数指定的指纹模板进行比对。
     */
    public synchronized int Verify(char[] data, int len) {
        Log.i(TAG, "Verify(char[] data, int len)");
        // Passes the template as chars with its length; the outcome comes through
        // responseContinue, as in ThreadTemplateVerify.
        return getDeviceAPI().PTVerify(getCount(), data, len);
    }

    /**
     * 删除库中所有模板
     *
     * @return 0==成功，非0==失败
     */
    public synchronized int deleteAllFingers() {
        return getDeviceAPI().PTDeleteAllFingers(getCount());
    }

    /**
     * 获取指纹数量
     *
     * @return 大于等于0==成功，-1==失败
     */
    public synchronized int getFingersCount() {
        // Starts at -1 so any non-zero reply status falls through to the -1 return.
        int iStatus = -1;
        byte[] result = getDeviceAPI().PTListAllFingers(getCount());
        // The reply's first four bytes are the status; the count is read from bytes 8 to 11 only
        // when that status is 0.
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        iStatus = StringUtility.bytesToInt(status);
        if (iStatus == 0) {
            byte[] data = Arrays.copyOfRange(result, 8, 12);
            return StringUtility.bytesToInt(data);
        }
        return -1;
    }

    /**
     * 通知指纹模块取消当前功能
     *
     * @return 0==成功，非0==失败
     */
    public synchronized int responseCancel() {
        // Several workers call this twice in a row when they stop because runing was cleared.
        return getDeviceAPI().PTGUICancel(getCount());
    }

    /**
     * 提示指纹模块继续工作
     *
     * @return 前4字节为状态码，其后为返回的数据
     */
    public synchronized byte[] responseContinue() {
        // Each worker thread calls this in a loop and branches on the status in the first four
        // bytes.
        return getDeviceAPI().PTResponseContinue(getCount());
    }

    /**
     * 采集指纹的灰度图片
     *
     * @return 0==成功，非0==失败
     */
    public synchronized int grab() {
        // Only starts the image capture; ThreadGRAB collects the image in pieces from
        // responseContinue.
        return getDeviceAPI().PTGrab(getCount());
    }

    /**
     * 该命令用于采集指纹的1级模板，并保存该模板。成功时，保存到模块中的模板编号在模块的Scan slot中。
     *
     * @return 0==成功，非0==失败
     */
    public synchronized int ptCapture() {
        return getDeviceAPI().PTCapture(getCount());
    }

    /**
     * 该命令用于将输入的1级模板，转换为FIPS 2级（二级）模板。成功时，将返回转换后的FIPS标准模板，失败时，返回null
     *
     * @param target_type 目标类型
     * @param srcbuf      输入的模板
     * @param jsrclen     输入模板长度
     * @return byte[]类型的模板buffer，失败时为空
     */
    public synchronized byte[] ptConvertTemplateEx(DataFormat target_type, byte[] srcbuf, int jsrclen) {
        // A null target_type reaches the else branch and gets the ANSI code 0x10.
        byte jtarget_type;
        if (target_type == DataFormat.ANSI) {
            jtarget_type = 0x10;
        } else if (target_type == DataFormat.ISO_FMR) {
            jtarget_type = 0x11;
        } else if (target_type == DataFormat.ISO_FMC_NORMAL) {
            jtarget_type = 0x12;
        } else if (target_type == DataFormat.ISO_FMC_COMPACT) {
            jtarget_type = 0x13;
        } else {
            jtarget_type = 0x10;
        }
        // The sequence value is cast to byte for this call only; values up to 255 keep their bit
        // pattern.
        byte[] result = getDeviceAPI().PTConvertTemplateEx((byte) getCount(), jtarget_type, srcbuf, jsrclen);
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        if (iStatus == 0) {
            // On success bytes 4 to 7 give the template length; for example a length of 300 copies
            // bytes 8 to 307 as the result.
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int length = StringUtility.bytesToInt(len);

            byte[] data = Arrays.copyOfRange(result, 8, length + 8);
            return data;
        }
        return null;
    }

    /**
     * Shared sequence counter for module commands; init and free reset it to 0.
     */
    private char mCount = 0x00;

    /**
     * Pre-increments, so after a reset the values run 1, 2, ..., 255, then 256 exceeds 0xFF and
     * becomes 0, and the next call gives 1 again.
     */
    private synchronized char getCount() {
        mCount++;
        if (mCount > 0xFF) {
            mCount = 0x00;
        }
        return mCount;
    }

    /**
     * Plain holder filled by getPTInfo with the version text and the hex ID.
     */
    public class FingerprintInfo {
        private String versions;
        private String id;

        public String getVersions() {
            return versions;
        }

        public void setVersions(String version) {
            this.versions = version;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * 获取指纹模块信息
     *
     * @return 模块版本及ID
     */
    public synchronized FingerprintInfo getPTInfo() {
        // The ID comes from a separate PTGetAppData command, so this method uses two sequence
        // values and always sets the ID, even when the info command fails.
        FingerprintInfo info = new FingerprintInfo();
        byte[] result = getDeviceAPI().PTInfo(getCount());
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        if (iStatus == 0) {
            // The length check keeps the copy of bytes 8 to 11 inside the reply; with a shorter
            // reply or a non-zero status the version stays null.
            if (result.length >= 12) {
                byte[] version = Arrays.copyOfRange(result, 8, 12);
                // When byte 3 is 0x05 and byte 2 is 0x00 the fixed label is used instead of the
                // hex text.
                if ((version[3] & 0x0ff) == 0x05 && (version[2] & 0x0ff) == 0x00) {
                    info.setVersions("TCETC1(TCD58v3)");
                } else {
                    // Reverses the four version bytes before hex conversion, so bytes
                    // {01,02,03,04} are converted in the order {04,03,02,01}.
                    byte[] temp = new byte[version.length];
                    for (int k = 0; k <= version.length - 1; k++) {
                        temp[k] = version[version.length - 1 - k];
                    }
                    String strVersion = StringUtility.bytes2HexString(temp);
                    info.setVersions(strVersion);
                }
            }
        }
        info.setId(getID());
        return info;
    }

    /**
     * 将指纹模块返回的灰度图片数据，生成BMP图片
     *
     * @param imgBuff  指纹模块返回的图片数据
     * @param filePath 生成的BMP图片路径
     * @return true==已生成，false==参数无效或写入失败
     */
    public boolean generateImg(byte[] imgBuff, String filePath) {
        if (imgBuff == null || imgBuff.length == 0) {
            return false;
        }
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        // The width is fixed at 256 pixels and the height is the number of whole 256-byte rows;
        // for 92160 bytes that gives 360 rows.
        int imageWidth = 256;
        // Bytes that do not fill a whole row are dropped: with 600 bytes the height is 2, the
        // first 88 source bytes are never copied, and the last 88 bytes of the output stay zero.
        int imageHeight = imgBuff.length / imageWidth;
        // Each row is 256 bytes, already a multiple of four, so BMP row padding is not needed and
        // the aligned width equals the width.
        int alignedWidth = imageWidth;
        // 1078 bytes is the 14-byte file header plus the 40-byte info header plus a 1024-byte
        // palette of 256 four-byte entries.
        byte[] head = new byte[1078];
        // The first two bytes are the BMP signature.
        head[0] = 0x42;
        head[1] = 0x4D;

        //文件大小
        byte[] size = StringUtility.int2Bytes(imgBuff.length + head.length);
        // Copies the four bytes from int2Bytes in reverse order into the header field; the other
        // four-byte fields below are written the same way.
        for (int i = 0; i < 4; i++) {
            head[2 + i] = size[3 - i];
        }
        //保留字，不考虑
        head[6] = 0x00;
        head[7] = 0x00;
        head[8] = 0x00;
        head[9] = 0x00;
        //偏移量
        byte[] location = StringUtility.int2Bytes(1078);
        for (int i = 0; i < 4; i++) {
            head[10 + i] = location[3 - i];
        }

        // 40 is the size of the info header that starts at byte 14.
        byte[] structSize = StringUtility.int2Bytes(40);
        for (int i = 0; i < 4; i++) {
            head[14 + i] = structSize[3 - i];
        }
        //宽度(左→右)  18~21
        byte[] width = StringUtility.int2Bytes(imageWidth);
        for (int i = 0; i < 4; i++) {
            head[18 + i] = width[3 - i];
        }
        //高度(底→顶)  22~25
        byte[] height = StringUtility.int2Bytes(imageHeight);
        for (int i = 0; i < 4; i++) {
            head[22 + i] = height[3 - i];
        }
//  位面数必须为1 26~27
        head[26] = 0x01;
        head[27] = 0x00;
//  每像素8位 28~29
        head[28] = 0x08;
        head[29] = 0x00;
//  压缩格式必须为0（不压缩） 30~33
        head[30] = 0x00;
        head[31] = 0x00;
        head[32] = 0x00;
        head[33] = 0x00;
        //位图大小（34~37）无意义可不填写
        int lenData = imgBuff.length;
        for (int i = 0; i < 4; i++) {
            head[34 + i] = 0x00;
        }
        //分辨率、颜色索引数、重要颜色索引数（38~53）无意义可不填写
        for (int i = 0; i < 16; i++) {
            head[38 + i] = 0x00;
        }
        //灰度调色板（54~1077）
        for (int i = 0; i < 256; i++) {
            head[54 + i * 4] = (byte) i;
            head[54 + i * 4 + 1] = (byte) i;
            head[54 + i * 4 + 2] = (byte) i;
            head[54 + i * 4 + 3] = 0;
        }
        // Sized for the header plus the whole input, even when the input holds a partial last row.
        byte[] data = new byte[head.length + lenData];

        for (int i = 0; i < head.length; i++) {
            data[i] = head[i];
        }

        //BMP按从下到上的顺序存储行
        for (int i = 0; i < imageHeight; i++) {
            for (int j = 0; j < imageWidth; j++) {
                data[1078 + i * alignedWidth + j] = imgBuff[lenData - (i + 1) * imageWidth + j];
            }
        }
        // writeFile prints I/O errors instead of throwing them, so success is judged by the length
        // of the written file.
        writeFile(filePath, data);
        // Also returns false if the path existed before with a different length and writing failed
        // partway.
        return new File(filePath).length() == data.length;
    }

    /**
     * Creates the file if missing and overwrites it from the start; every I/O error is printed and
     * swallowed, so callers must check the result on disk.
     */
    private void writeFile(String filepath, byte[] imgData) {
        File file_out = null;
        OutputStream out_stream = null;
        try {
            file_out = new File(filepath);
            if (!file_out.exists()) {
                file_out.createNewFile();
            }
            // FileOutputStream without append mode truncates any existing file, so an old longer
            // file does not leave trailing bytes.
            out_stream = new FileOutputStream(file_out);
            try {
                out_stream.write(imgData, 0, imgData.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even when the write failed, and a failing close is also only
            // printed.
            try {
                if (out_stream != null) {
                    out_stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置指纹模块ID
     *
     * @param strId 十六进制字符串形式的ID
     * @return true==成功，false==失败
     */
    public synchronized boolean setID(String strId) {
        // Rejects null, empty and non-hex input before any module command is sent, so no sequence
        // value is used then.
        if (strId == null || strId.length() == 0) {
            return false;
        }
        if (StringUtility.isHexNumberRex(strId) == false) {
            return false;
        }
        char[] data = StringUtility.hexString2Chars(strId);
        // The ID length is passed as a char, so it must fit in 16 bits; only a reply of 0 counts
        // as success.
        int reulst = getDeviceAPI().PTSetAppData(getCount(), data, (char) data.length);
        if (reulst == 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取指纹模块ID
     *
     * @return 十六进制字符串形式的ID，失败时为空字符串
     */
    public synchronized String getID() {
        // Reply layout: status in bytes 0 to 3, ID length in bytes 4 to 7, ID bytes from offset 8.
        byte[] result = getDeviceAPI().PTGetAppData(getCount());
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        // Stays empty when the status is non-zero or the stored length is zero or negative.
        String id = "";
        if (iStatus == 0) {
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int leng = StringUtility.bytesToInt(len);
            if (leng > 0) {
                byte[] buffID = Arrays.copyOfRange(result, 8, 8 + leng);
                id = StringUtility.bytes2HexString(buffID);
            }
        }
        return id;
    }

    private int Put_finger = 0x0C;
    private int Remove_finger = 0x0F;
    private int PT_guimsg_enroll_progress = 0x2E;
    /**
     * True while no worker thread is between its start and its completion report; each worker sets
     * it false at the start of run and true after sendComplete.
     */
    private boolean isStop = true;
private GRABCallBack grabCallBack = null;
    private PtCaptureCallBack ptCaptureCallBack = null;
    private EnrollCallBack enrollCallBack = null;
    private IdentificationCallBack identificationCallBack = null;
    private TemplateVerifyCallBack templateVerifyCallBack = null;

    /**
     * Static, so it is shared across instances; start methods set it, stop methods and the end of
     * each worker clear it, and the worker loops keep polling only while it is true.
     */
    private static boolean runing = false;
    /**
     * Message "what" codes telling the Handler which operation and callback a message belongs to.
     */
    private int iGRAB = 1;
    private int iENROLLL = 2;
    private int iPTCAPTURE = 3;
    private int iIDENTIFICATION = 4;
    private int iTEMPLATEVERIFY = 5;

    /**
     * Result codes put in arg2 of completion messages; a no-match result is kept apart from a
     * general failure.
     */
    private int RESULT_STATUS_SUCCESS = 0;//成功
    private int RESULT_STATUS_CANCEL = -2;//取消
    private int RESULT_STATUS_FAILURE = -1;//失败
    private int RESULT_STATUS_NO_MATCH = -3;//不匹配

    /**
     * Values for Message.arg1 telling the Handler whether a message is progress, a status text or
     * the final result.
     */
    private final int RESULT_PROGRESS = 0x0003;
    private final int RESULT_MSG = 0x0002;
    private final int RESULT_COMPLETE = 0x0005;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first builds the singleton and runs the callbacks there, not on the worker threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The callback is read again here, so a callback cleared after the message was posted
            // causes the message to be dropped.
            if (msg.what == iGRAB) {
                if (grabCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_PROGRESS:
                        grabCallBack.progress(msg.arg2);
                        break;
                    case RESULT_MSG:
                        grabCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        // A null payload means the capture did not end with status 0, so isOK is
                        // false; arg2 holds the result status.
                        if (msg.obj != null) {
                            grabCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2);
                        } else {
                            grabCallBack.onComplete(false, null, msg.arg2);
                        }
                        break;
                }
            } else if (msg.what == iENROLLL) {
                if (enrollCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG:
                        enrollCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        if (msg.obj != null) {
                            // arg2 carries the enrolled ID or a negative result code; the status
                            // argument turns any positive ID into 0, so an ID of 7 gives status 0
                            // and a failure of -1 gives status -1.
                            enrollCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2, msg.arg2 > 0 ? 0 : msg.arg2);
                        } else {
                            enrollCallBack.onComplete(false, null, msg.arg2, msg.arg2 > 0 ? 0 : msg.arg2);
                        }
                        break;
                }
            } else if (msg.what == iPTCAPTURE) {
                if (ptCaptureCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG:
                        ptCaptureCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        if (msg.obj != null) {
                            ptCaptureCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2);
                        } else {
                            ptCaptureCallBack.onComplete(false, null, msg.arg2);
                        }
                        break;
                }
            } else if (msg.what == iIDENTIFICATION) {
                if (identificationCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG:
                        identificationCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        int fId = msg.arg2;
                        // Any ID of zero or more counts as a match; the status argument is 0 for
                        // IDs 0 and up and the negative code otherwise, for example -3 for no
                        // match.
                        boolean isOK = fId >= 0;
                        identificationCallBack.onComplete(isOK, fId, fId > 0 ? 0 : fId);
                        break;
                }
            } else if (msg.what == iTEMPLATEVERIFY) {
                if (templateVerifyCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG:
                        templateVerifyCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        int result = msg.arg2;
                        // Only RESULT_STATUS_SUCCESS (0) counts as a match; -1, -2 and -3 report
                        // failure, cancel and no match.
                        boolean b = result == 0;
                        templateVerifyCallBack.onComplete(b, result);
                        break;
                }
            }
        }
    };

    /**
     * Lets the send methods skip building a message when nobody is registered for that operation;
     * unknown codes return false.
     */
    private boolean isCallBackNULL(int what) {
        if (what == iGRAB) {
            if (grabCallBack == null) {
                if (isDebug) {
                    Log.i(TAG, "what==iGRAB && grabCallBack==null");
                }
                return true;
            }
        } else if (what == iENROLLL) {
            if (enrollCallBack == null) {
                if (isDebug) {
                    Log.i(TAG, "what==iENROLLL && enrollCallBack==null");
                }
                return true;
            }
        } else if (what == iPTCAPTURE) {
            if (ptCaptureCallBack == null) {
                if (isDebug) {
                    Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
                }
                return true;
            }
        } else if (what == iIDENTIFICATION) {
            if (identificationCallBack == null) {
                if (isDebug) {
                    Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
                }
                return true;
            }
        } else if (what == iTEMPLATEVERIFY) {
            if (templateVerifyCallBack == null) {
                if (isDebug) {
                    Log.i(TAG, "what==iTEMPLATEVERIFY && templateVerifyCallBack==null");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a module status code into text with getStatusMsg and posts it as a RESULT_MSG for the
     * given operation.
     */
    private void sendMsg(int msgg, int what) {
        if (isCallBackNULL(what)) {
            return;
        }
        if (isDebug) {
            Log.i(TAG, "iStatus=" + msgg);
        }
        Message msg = Message.obtain();
        msg.arg1 = RESULT_MSG;
        msg.what = what;
        msg.obj = getStatusMsg(msgg);
        handler.sendMessage(msg);
    }

    /**
     * Posts the final result; the payload may be null and arg2 carries the status or ID that the
     * Handler interprets per operation.
     */
    private void sendComplete(int what, Object data, int arg2) {
        if (isCallBackNULL(what)) {
            return;
        }
        Message msg = Message.obtain();
        msg.arg1 = RESULT_COMPLETE;
        msg.arg2 = arg2;
        msg.obj = data;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Progress goes only to the grab callback; the Handler has no progress branch for the other
     * operations.
     */
    private void sendProgress(int progress, int what) {
        if (isCallBackNULL(what)) {
            return;
        }
        if (isDebug) {
            Log.i(TAG, "progress=" + progress);
        }
        Message msg = Message.obtain();
        msg.arg1 = RESULT_PROGRESS;
        msg.arg2 = progress;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Codes 201 and 202 are produced by this class for stop and busy; any code without a case, for
     * example 40, becomes "Message codes：40".
     */
    private String getStatusMsg(int status) {
        switch (status) {
            case 0:
                return "Completed";
            case 1:
                return "No finger detected";
            case 2:
                return "Finger image is too light";
            case 3:
                return "Finger is too dry";
            case 4:
                return "Finger image is too dark";
            case 5:
                return "Finger is too high";
            case 6:
                return "Finger is too low";
            case 7:
                return "Finger is too left";
            case 8:
                return "Finger is too right";
            case 9:
                return "Finger image is too small";
            case 10:
                return "Finger image is too strange";
            case 11:
                return "Finger has bad quality";
            case 12:
                return "Put finger";
            case 13:
                return "Put finger";
            case 14:
                return "Put finger";
            case 15:
                return "Remove finger";
            case 16:
                return "Consolidation failed";
            case 17:
                return "Consolidation succeed";
            case 18:
                return "Clean the sensor";
            case 19:
                return "Keep finger on the sensor";
            case 20:
                return "Non specific GUI start (not used now)";
            case 21:
                return "GUI start for verification";
            case 22:
                return "GUI start for enrollment";
            case 23:
                return "GUI start for finger detection";
            case 24:
                return "GUI finished without specification of success of biometric operation";
            case 25:
                return "GUI finished signaling success of biometric operation";
            case 26:
                return "GUI finished signaling failure of biometric operation";
            case 27:
                return "GUI start for sensor calibration";
            case 28:
                return "Finger was swiped too fast";
            case 29:
                return "Finger was too skewed during swipe";
            case 30:
                return "Finger swipe was too short";
            case 31:
                return "Touch sensor with finger";
            case 32:
                return "Image processing started";
            case 33:
                return "Finger swipe is in progress";
            case 34:
                return "Backward movement detected";
            case 35:
                return "Finger joint detected";
            case 36:
                return "Center finger and press harder";
            case 37:
                return "Image processing finished";
            case 38:
                return "Put finger 4th time";
            case 39:
                return "Put finger 5th time";
            case 45:
                return "Finger doesn't match";
            case 46:
                return "Signal progress of dynamic enrollment";
            case 47:
                return "Scanned good image";
            case 48:
                return "NO MATCH";
            case 101:
                return "Processing, please keep finger on the sensor";
            case 201:
                return "stop";
            case 202:
                return "Fingerprint module busy";
        }
        return "Message codes：" + status;
    }

    /**
     * 采集指纹灰度图像，结果通过GRABCallBack返回
     */
    public synchronized void startGRAB() {
        // Logs both gate flags, since a start is refused if either shows a worker still busy.
        if (isDebug) {
            Log.i(TAG, "StartGRAB =>runing=" + runing + " ,isStop=" + isStop);
        }
        // Both flags are needed: after a stop call runing is false, but isStop stays false until
        // the old worker has sent its result, so a second worker cannot start early.
        if (!runing && isStop) {
            runing = true;
            new ThreadGRAB().start();
        } else {
            // A refused start is reported to the same operation's callback as status 202.
            sendMsg(202, iGRAB);//Fingerprint module busy
        }
    }

    /**
     * 采集指纹，并与由输入的参数模板指定的模板进行比对。
     */
    public synchronized void startTemplateVerify(char[] template) {
        if (isDebug) {
            Log.i(TAG, "StartTemplateVerify =>runing=" + runing + " ,isStop=" + isStop);
        }
        if (!runing && isStop) {
            runing = true;
            // The template array is passed to the thread as it is and read there when the command
            // is sent.
            new ThreadTemplateVerify(template).start();
        } else {
            sendMsg(202, iTEMPLATEVERIFY);//Fingerprint module busy
        }
    }

    /**
     * 用于采集指纹，将输出1级指纹的模板
     */
    public synchronized void startEnroll() {
        if (isDebug) {
            Log.i(TAG, "StartEnroll =>runing=" + runing + " ,isStop=" + isStop);
        }
        if (!runing && isStop) {
            runing = true;
            new ThreadEnroll().start();
        } else {
            sendMsg(202, iENROLLL);//Fingerprint module busy
        }
    }

    /**
     * 该命令用于采集指纹的1级模板，并保存该模板。成功时，保存到模块中的模板编号在模块的Scan slot中。
     */
    public synchronized void startPtCapture() {
        if (isDebug) {
            Log.i(TAG, "StartPtCapture =>runing=" + runing + " ,isStop=" + isStop);
        }
        if (!runing && isStop) {
            runing = true;
            new ThreadPtCapture().start();
        } else {
            sendMsg(202, iPTCAPTURE);//Fingerprint module busy
        }
    }

    /**
     * 用于采集指纹，并与指纹模块内所有指纹的模板进行比对。
     * 比对成功时返回指纹编号。
     */
    public synchronized void startIdentification() {
        if (isDebug) {
            Log.i(TAG, "StartIdentification =>runing=" + runing + " ,isStop=" + isStop);
        }
        if (!runing && isStop) {
            runing = true;
            new ThreadIdentification().start();
        } else {
            sendMsg(202, iIDENTIFICATION);//Fingerprint module busy
        }
    }

    /**
     * Only clears the shared flag; the worker notices it after its current responseContinue call
     * returns, then cancels and reports status -2. The other stop methods act the same, whichever
     * operation is running.
     */
    public synchronized void stopGRAB() {
        runing = false;
    }

    public synchronized void stopEnroll() {
        runing = false;
    }

    public synchronized void stopPtCapture() {
        runing = false;
    }

    public synchronized void stopTemplateVerify() {
        runing = false;
    }

    public synchronized void stopIdentification() {
        runing = false;
    }

    /**
     * result_status starts at -1 and is set to success, failure or cancel by getData before run
     * reports it.
     */
    class ThreadGRAB extends Thread {
        int result_status = -1;

        @Override
        public void run() {
            // Marks the worker as busy so no new operation can start until the completion message
            // is sent.
            isStop = false;
            byte[] data = getData();
            sendComplete(iGRAB, data, result_status);
            isStop = true;
            runing = false;
        }

        private byte[] getData() {
            if (isDebug) {
                Log.i(TAG, "ThreadGRAB==>getData()");
            }
            // Fixed buffer for the image pieces; progress is measured against 95000 bytes.
            byte[] imgArray = new byte[100000];
            int iStatus = 0;
            int imgLen = 0;
            iStatus = grab();
            // The status of the grab command itself is shown as a message before polling starts.
            sendMsg(iStatus, iGRAB);
            sendProgress(0, iGRAB);
            do {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iGRAB);
                // Status 101 carries a piece of the image: its length in bytes 4 to 7 and the
                // bytes from offset 8, appended to the buffer.
                if (iStatus == 101) {
                    byte[] templateSize = Arrays.copyOfRange(result, 4, 8);
                    int size = StringUtility.bytesToInt(templateSize);
                    byte[] data = Arrays.copyOfRange(result, 8, 8 + size);
                    for (int i = 0; i < data.length; i++) {
                        imgArray[imgLen] = data[i];
                        imgLen++;
                    }
                    // For example, after 47500 bytes progress is 50; a value of 0 is not sent
                    // again here.
                    float p = ((float) imgLen / 95000) * 100f;
                    if (p > 0) {
                        sendProgress((int) p, iGRAB);
                    }
                } else if (iStatus == 0) {
                    sendProgress(100, iGRAB);
                    result_status = RESULT_STATUS_SUCCESS;
                    return Arrays.copyOf(imgArray, imgLen);
                } else if (iStatus < 0) {
                    responseCancel();
                    result_status = RESULT_STATUS_FAILURE;
                    return null;
                }else if(iStatus !=47){
                    if (isDebug) {
                        Log.i(TAG, "ThreadGRAB==>getData() 重新采集图片");
                    }
                    sendProgress(0, iGRAB);
                    imgLen = 0;
                }
            } while (runing);
            // Reached only after a stop call: the module is told twice to cancel, the "stop" text
            // (201) is sent, and the result is cancel.
            responseCancel();
            responseCancel();
            sendMsg(201, iGRAB);
            result_status = RESULT_STATUS_CANCEL;
            return null;
        }
    }

    class ThreadEnroll extends Thread {
        /**
         * Holds the enrolled ID on success, or -1 or -2 after failure or cancel, and is reported
         * as arg2 of the completion message.
         */
        int id = -1;

        @Override
        public void run() {
            isStop = false;
            byte[] data = getData();
            sendComplete(iENROLLL, data, id);
            isStop = true;
            runing = false;
        }

        private byte[] getData() {
            int iStatus = 0;
            id = -1;
            iStatus = enroll();
            sendMsg(iStatus, iENROLLL);
            do {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iENROLLL);
                // On success the reply holds the template size in bytes 4 to 7, the ID in bytes 8
                // to 11 and the template from offset 12.
                if (iStatus == 0) {
                    byte[] datid = Arrays.copyOfRange(result, 8, 12);
                    id = StringUtility.bytesToInt(datid);
                    byte[] templateSize = Arrays.copyOfRange(result, 4, 8);
                    int size = StringUtility.bytesToInt(templateSize);
                    byte[] template = Arrays.copyOfRange(result, 12, 12 + size);
                    return template;
                } else if (iStatus < 0) {
                    id = RESULT_STATUS_FAILURE;
                    if (isDebug) {
                        Log.i(TAG, "ThreadEnroll==>getData() 采集完成 失败");
                    }
                    responseCancel();
                    responseCancel();
                    return null;
                }
            } while (runing);
            responseCancel();
            responseCancel();
            id = RESULT_STATUS_CANCEL;
            sendMsg(201, iENROLLL);
            return null;
        }
    }

    class ThreadPtCapture extends Thread {
        int result_status = -1;

        @Override
        public void run() {
            isStop = false;
            byte[] data = getData();
            if (isDebug) {
                if (data == null) {
                    Log.i(TAG, "ThreadPtCapture==>getData()==null");
                } else {
                    Log.i(TAG, "ThreadPtCapture==>getData() data.len=" + data.length);
                }
                if (ptCaptureCallBack == null) {
                    Log.i(TAG, "ThreadPtCapture==>ptCaptureCallBack==null");
                }
            }
            sendComplete(iPTCAPTURE, data, result_status);
            isStop = true;
            runing = false;
        }

        private byte[] getData() {
            int iStatus = 0;
            iStatus = ptCapture();
            sendMsg(iStatus, iPTCAPTURE);
            do {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iPTCAPTURE);
                if (iStatus == 0) {
                    // A success reply shorter than 10 bytes cannot hold a length field and
                    // template, so it is treated as failure.
                    if (result.length < 10) {
                        responseCancel();
                        result_status = RESULT_STATUS_FAILURE;
                        return null;
                    }
                    byte[] templateSize = Arrays.copyOfRange(result, 4, 8);
                    int size = StringUtility.bytesToInt(templateSize);
                    if (isDebug) {
                        Log.i(TAG, "ThreadPtCapture==>getData() result.leng=" + result.length + " templateSize=" + size);
                    }
                    // The template starts right after the length field, at offset 8, with no ID
                    // field in this reply.
                    byte[] template = Arrays.copyOfRange(result, 8, 8 + size);
                    result_status = RESULT_STATUS_SUCCESS;
                    return template;
                } else if (iStatus < 0) {
                    if (isDebug) {
                        Log.i(TAG, "ThreadPtCapture==>getData() 采集完成 失败");
                    }
                    responseCancel();
                    result_status = RESULT_STATUS_FAILURE;
                    return null;
                }
            } while (runing);
            responseCancel();
            responseCancel();
            sendMsg(201, iPTCAPTURE);
            result_status = RESULT_STATUS_CANCEL;
            return null;
        }
    }

    class ThreadIdentification extends Thread {
        @Override
        public void run() {
            isStop = false;
            // Returns the matched ID, or -3, -1 or -2, which becomes arg2 of the completion
            // message; no payload is sent.
            int id = getData();
            if (isDebug) {
                if (identificationCallBack == null) {
                    Log.i(TAG, "ThreadVerifyALL==>verifyALLCallBack==null");
                }
            }
            sendComplete(iIDENTIFICATION, null, id);
            isStop = true;
            runing = false;
        }

        public int getData() {
            int iStatus = 0;
            // The start status from verifyALL is not passed to sendMsg; only the polled replies
            // decide the result.
            iStatus = verifyALL();
            do {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iIDENTIFICATION);
                if (iStatus == 0) {
                    // On a match the ID is read from bytes 8 to 11 of the reply.
                    byte[] datid = Arrays.copyOfRange(result, 8, 12);
                    int id = StringUtility.bytesToInt(datid);

                    return id;
                } else if (iStatus == 48) {
                    return RESULT_STATUS_NO_MATCH;
                } else if (iStatus < 0) {
                    responseCancel();
                    return RESULT_STATUS_FAILURE;
                }
            } while (runing);
            responseCancel();
            responseCancel();
            sendMsg(201, iIDENTIFICATION);
            return RESULT_STATUS_CANCEL;
        }
    }

    class ThreadTemplateVerify extends Thread {
        char[] template_data;

        public ThreadTemplateVerify(char[] template_data) {
            this.template_data = template_data;
        }

        @Override
        public void run() {
            isStop = false;
            // Returns 0, -3, -1 or -2, which the Handler maps to isOK only for 0.
            int result = getData(template_data);
            if (isDebug) {
                if (templateVerifyCallBack == null) {
                    Log.i(TAG, "ThreadTemplateVerify==>templateVerifyCallBack==null");
                }
            }
            sendComplete(iTEMPLATEVERIFY, null, result);
            isStop = true;
            runing = false;
        }

        public int getData(char[] template_data) {
            int iStatus = 0;
            // The template length is taken from the array itself, so a null template throws here
            // on the worker thread.
            iStatus = Verify(template_data, template_data.length);
            do {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iTEMPLATEVERIFY);
                if (iStatus == 0) {
                    return RESULT_STATUS_SUCCESS;
                } else if (iStatus == 48) {
                    return RESULT_STATUS_NO_MATCH;
                } else if (iStatus < 0) {
                    responseCancel();
                    return RESULT_STATUS_FAILURE;
                }
            } while (runing);
            responseCancel();
            responseCancel();
            sendMsg(201, iTEMPLATEVERIFY);
            return RESULT_STATUS_CANCEL;
        }
    }

    /**
     * Callbacks can be set or replaced at any time; a null callback makes the worker's messages
     * for that operation be dropped.
     */
    public void setGrabCallBack(GRABCallBack callBack) {
        this.grabCallBack = callBack;
    }

    public void setEnrollCallBack(EnrollCallBack callBack) {
        this.enrollCallBack = callBack;
    }

    public void setPtCaptureCallBack(PtCaptureCallBack callBack) {
        this.ptCaptureCallBack = callBack;
    }

    public void setIdentificationCallBack(IdentificationCallBack callBack) {
        this.identificationCallBack = callBack;
    }

    public void setTemplateVerifyCallBack(TemplateVerifyCallBack callBack) {
        this.templateVerifyCallBack = callBack;
    }

    /**
     * messageInfo gets status texts, progress gets 0 to 100, and onComplete gets the image with
     * status 0, or null with -1 or -2.
     */
    public interface GRABCallBack {
        void messageInfo(String info);

        void progress(int progress);

        void onComplete(boolean isOK, byte[] data, int status);
    }

    /**
     * onComplete gets the template and ID on success; its status is 0 for an ID of zero or more,
     * else the negative ID code.
     */
    public interface EnrollCallBack {
        void messageInfo(String info);

        void onComplete(boolean isOK, byte[] template, int id, int status);
    }

    public interface PtCaptureCallBack {
        void messageInfo(String info);

        void onComplete(boolean isOK, byte[] template, int status);
    }

    /**
     * onComplete gets the matched ID with status 0, or isOK false with -1, -2 or -3 as both ID and
     * status.
     */
    public interface IdentificationCallBack {
        void messageInfo(String info);

        void onComplete(boolean isOK, int id, int status);
    }

    /**
     * onComplete gets status 0 for a match, -3 for no match, -1 for failure and -2 after a stop.
     */
    public interface TemplateVerifyCallBack {
        void messageInfo(String info);

        void onComplete(boolean isOK, int status);
    }


    /**
     * Only enables extra Log.i output in the worker and messaging code.
     */
    private static boolean isDebug = false;

    /**
     * 加密。
     *
     * @param originalBuf 原数据，待加密数据
     * @param jdlen       输入参数，原数据数据长度，即originalBuf 数组长度。
     * @return 成功时为加密后的数据，失败时为null
     */
    @Deprecated
    public byte[] Encryption(byte[] originalBuf, int jdlen) {
        // The key is the hex text returned by getP; an empty result ends here with null before any
        // native call.
        String strKey = getP();
        if (strKey == null || strKey.length() <= 0) {
            return null;
        }
        byte[] key = StringUtility.hexString2Bytes(strKey);
        // Mode 0 selects encryption and type 1 selects the Context-based native call.
        return encryption_decryption(originalBuf, jdlen, (byte) 0, key, key.length, 1);
    }

    @Deprecated
    public byte[] Encryption(byte[] originalBuf, int jdlen, String key) {
        if (key == null || key.length() < 0) {
            return null;
        }
        // Each char is cut to its low eight bits to form the key bytes, so "AB" gives the bytes
        // 0x41 and 0x42.
        char[] c = key.toCharArray();
        byte[] keyBuff = new byte[c.length];
        for (int k = 0; k < c.length; k++) {
            keyBuff[k] = (byte) c[k];
        }
        return encryption_decryption(originalBuf, jdlen, (byte) 0, keyBuff, keyBuff.length, 0);
    }

    /**
     * 解密。
     *
     * @param originalBuf 原数据，待解密数据
     * @param jdlen       输入参数，原数据数据长度，即originalBuf 数组长度。
     * @return 成功时为解密后的数据，失败时为null
     */
    @Deprecated
    public byte[] decryption(byte[] originalBuf, int jdlen) {
        String strKey = getP();
        if (strKey == null || strKey.length() <= 0) {
            return null;
        }
        byte[] key = StringUtility.hexString2Bytes(strKey);
        // Same key source and type as Encryption(byte[], int), with mode 1 for decryption.
        return encryption_decryption(originalBuf, jdlen, (byte) 1, key, key.length, 1);
    }

    @Deprecated
    public byte[] decryption(byte[] originalBuf, int jdlen, String key) {
        if (key == null || key.length() < 0) {
            return null;
        }
        char[] c = key.toCharArray();
        byte[] keyBuff = new byte[c.length];
        for (int k = 0; k < c.length; k++) {
            keyBuff[k] = (byte) c[k];
        }
        return encryption_decryption(originalBuf, jdlen, (byte) 1, keyBuff, keyBuff.length, 0);
    }

    @Deprecated
    public byte[] decryption(byte[] originalBuf, int jdlen, byte[] key) {
        // This overload accepts only an 8-byte key and uses the plain native call (type 0).
        if (key == null || key.length != 8)//8byte
            return null;
        return encryption_decryption(originalBuf, jdlen, (byte) 1, key, key.length, 0);
    }

    /**
     * Type 0 calls fips_encryption_decryption; any other type calls the Context-based variant with
     * that type, so both paths share the padding and reply parsing here.
     */
    private byte[] encryption_decryption(byte[] originalBuf, int jdlen, byte jmode, byte[] key, int keyLeng, int type) {
        if (originalBuf == null || jdlen <= 0 || key == null) {
            return null;
        }
        byte[] data;

        //数据长度不足8的倍数时补0
        int y = jdlen % 8;
        if (y != 0) {
            byte[] temp = new byte[jdlen + (8 - y)];
            for (int k = 0; k < temp.length; k++) {
                // If originalBuf is shorter than jdlen, the missing bytes are also sent as zeros.
                if (k < jdlen && k < originalBuf.length) {
                    temp[k] = originalBuf[k];
                } else {
                    temp[k] = 0;
                }
            }
            if (type == 0) {
                data = getDeviceAPI().fips_encryption_decryption(temp, temp.length, key, key.length, jmode);
            } else {
                data = getDeviceAPI().fips_encryption_decryption_EX(temp, temp.length, key, key.length, jmode, mContext, type);
            }

        } else {
            // When jdlen is already a multiple of 8, the original array is passed as it is with
            // jdlen as its length.
            if (type == 0) {
                data = getDeviceAPI().fips_encryption_decryption(originalBuf, jdlen, key, key.length, jmode);
            } else {
                data = getDeviceAPI().fips_encryption_decryption_EX(originalBuf, jdlen, key, key.length, jmode, mContext, type);
            }
        }

        // Reply layout: byte 0 is the status, bytes 1 and 2 a big-endian length, data from offset
        // 3; a non-zero status returns null.
        if (data[0] == 0) {
            // k is the end index of the data: for bytes {0, 0x00, 0x10, ...} the length is 16 and
            // k is 19, so bytes 3 to 18 are returned.
            int k = (data[1] & 0xff) * 256 + (data[2] & 0xff) + 3;
            return Arrays.copyOfRange(data, 3, k);
        }
        return null;

    }

    /**
     * Runs the cat command through a shell and returns the first line it prints, or the empty
     * string if nothing is printed or an I/O error occurs.
     */
    private String getP() {
        String strResult = "";

        // The shell expands the wildcards, so every matching cid file is printed and only the
        // first line is used.
        String cmd = "cat /sys/class/mmc_host/mmc*/mmc1:*/cid";

        OutputStream outputStream = null;
        BufferedReader successResult = null;
        Process su = null;
        try {

            Runtime runtime = Runtime.getRuntime();
            su = runtime.exec("sh");

            outputStream = su.getOutputStream();
            successResult = new BufferedReader(new InputStreamReader(su.getInputStream()));

            if (null == outputStream || null == successResult) {
                return strResult;
            }

            // The command and an exit are written before any output is read, so the shell ends
            // once the command has run.
            outputStream.write(cmd.getBytes());
            outputStream.write("\n".getBytes());
            outputStream.flush();

            outputStream.write("exit\n".getBytes());
            outputStream.flush();

            // readLine blocks until the shell prints a line or closes its output.
            String strid = successResult.readLine();
            if (strid != null && strid.length() > 0) {
                return strid;
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Readers and streams are closed and the shell process destroyed on every path, and
            // errors during closing are ignored.
            try {
                if (successResult != null) {
                    successResult.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
            if (su != null) {
                su.destroy();
            }
        }
        return strResult;
    }
}
