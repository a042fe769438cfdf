package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Wraps the native fingerprint calls of DeviceAPI; callers share the single instance returned by
 * getInstance.
 */
public class FingerprintWithTLK1NC {
    private static FingerprintWithTLK1NC single = null;
    /**
     * Built once per instance. init uses its device name, UART and baud rate; free uses only the
     * device name.
     */
    DeviceConfiguration config = DeviceConfiguration.builderFingerprintConfiguration();

    protected FingerprintWithTLK1NC() throws ConfigurationException {
    }

    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * The method lock already lets only one thread create the instance. If the constructor throws,
     * single stays null and the next call tries again.
     */
    public static synchronized FingerprintWithTLK1NC getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (FingerprintWithTLK1NC.class) {
                if (single == null) {
                    single = new FingerprintWithTLK1NC();
                }
            }
        }
        return single;
    }

    /**
     * Values 0, 1 and 2 are sent as the first element of a two-char ID.
     */
    public enum BufferEnum {
        B0(0x0000), B1(0x0001), B2(0x0002);

        private final int value;

        public int getValue() {
            return this.value;
        }

        BufferEnum(int value) {
            this.value = value;
        }
    }

    /**
     * Initialize fingerprint
     *
     */
    public synchronized boolean init() {
        // Native code 0 means success; any other value returns false.
        int ret = getDeviceAPI().DAJFingerInit(config.getDeviceName(), config.getUart(), config.getBaudrate());
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Release fingerprint
     *
     */
    public synchronized boolean free() {
        int ret = getDeviceAPI().DAJFingerFree(config.getDeviceName());
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fingerprinting
     * @return the status code reported by the device
     */
    public synchronized int fingerGETImage() {
        return getDeviceAPI().DAJfingerGETImage();
    }

    /**
     * Generate character file from original image and store in Buffer[0] / Buffer[1] / Buffer[2];
     *
     * @param BufferID
     *            BufferID enum . optional value are: B0,B1,B2.
     * @return boolean
     */
    public synchronized boolean fingerStoreCharToBuffer(BufferEnum BufferID) {
        boolean rslt = false;
        // Flag 0 selects a buffer and 1 a flash page, in the store, upload, download and compare
        // calls alike.
        char StoreFlag = 0;// Store In Buffer
        char[] templateIdBuff = new char[2];
        // Buffer IDs use only element 0; element 1 stays 0 because new char arrays are
        // zero-filled.
        templateIdBuff[0] = (char) BufferID.value;
        int ret = getDeviceAPI().DAJfingerStoreChar(StoreFlag, templateIdBuff);
        if (ret == 0) {
            rslt = true;
        } else {
            rslt = false;
        }
        return rslt;
    }

    /**
     * Generate character file from original image and store in flash page file
     * system;
     *
     * @param PageID
     *            PageID The page number , take values in the range of 0~127.
     * @return boolean
     */
    public synchronized boolean fingerStoreCharToFlashPage(int PageID) {
        boolean rslt = false;
        // An out-of-range page ID throws IllegalArgumentException rather than returning false.
        if (PageID >= 0 && PageID <= 0x7F) {
            char StoreFlag = 1;// Store In flash
            char[] IdBuff = new char[2];
            // Page IDs are sent low byte first. Since 0 to 127 is checked above, the high byte is
            // always 0, e.g. page 100 sends {100, 0}.
            IdBuff[0] = (char) (PageID & 0x00FF);
            IdBuff[1] = (char) ((PageID >> 8) & 0x00FF);
            int ret = getDeviceAPI().DAJfingerStoreChar(StoreFlag, IdBuff);
            if (ret == 0) {
                rslt = true;
            } else {
                rslt = false;
            }
        } else {
            throw new IllegalArgumentException("PageID error");
        }
        return rslt;
    }

    /**
     * Upload template data from Buffer[0] / Buffer[1] / Buffer[2] to upper computer.
     *
     * @param BufferID
     *            BufferID : Template buffer,optional value are: B0,B1,B2.
     * @return byte[] Template data, or null on failure
     */
    public byte[] fingerUPTemplateToBuffer(BufferEnum BufferID) {
        char BufferFlag = 0;// upload template data from Buffer[0] / Buffer[1] / Buffer[2]
        byte[] tempData = null;
        char[] templateIdBuff = new char[2];
        templateIdBuff[0] = (char) BufferID.value;
        char[] rslt = getDeviceAPI().DAJfingerUPTemplate(BufferFlag, templateIdBuff);
        if (rslt[0] == 0) {
            // Elements 0 and 1 precede the template and element 0 is the status; elements 2 to
            // 1025 are the 1024 template chars. If the native array is shorter, copyOfRange pads
            // with zero chars rather than failing.
            char[] data = Arrays.copyOfRange(rslt, 2, 1026);
            tempData = StringUtility.charsTobytes(data, data.length);
        }

        return tempData;
    }

    /**
     * Upload template data from flash file system to upper computer.
     *
     * @param PageID
     *            PageID
     * @return byte[] Template data
     */
    public byte[] fingerUPTemplateToFlashPage(int PageID) {
        char StoreFlag = 1;// data from template flash file
        byte[] tempData = null;
        if (PageID >= 0 && PageID <= 0x7F) {
            char[] IdBuff = new char[2];
            IdBuff[0] = (char) (PageID & 0x00FF);
            IdBuff[1] = (char) ((PageID >> 8) & 0x00FF);
            char[] rslt = getDeviceAPI().DAJfingerUPTemplate(StoreFlag, IdBuff);
            if (rslt[0] == 0) {
                char[] data = Arrays.copyOfRange(rslt, 2, 1026);
                tempData = StringUtility.charsTobytes(data, data.length);
            }
        } else {
            throw new IllegalArgumentException("PageID error");
        }
        return tempData;
    }

    /**
     * Download template data from upper computer to the flash file system.
     *
     * @param PageID
     *            PageID
     * @param templateData
     *            templateData
     * @return boolean
     */
    public boolean fingerDOWNTemplateToFlashPage(int PageID, byte[] templateData) {
        boolean rslt = false;
        char StoreFlag = 1;// Template data Store In flash
        if (PageID >= 0 && PageID <= 0x7F) {
            // Flash page downloads require exactly 1024 bytes. Null or any other length throws
            // instead of returning false.
            if (templateData != null && templateData.length == 1024) {
                char[] IdBuff = new char[2];
                IdBuff[0] = (char) (PageID & 0x00FF);
                IdBuff[1] = (char) ((PageID >> 8) & 0x00FF);
                char[] data = StringUtility.bytesTochars(templateData, templateData.length);
                int ret = getDeviceAPI().DAJfingerDOWNTemplate(StoreFlag, IdBuff, data);
                if (ret == 0) {
                    rslt = true;
                } else {
                    rslt = false;
                }
            } else {
                throw new IllegalArgumentException("templateData error");
            }
        } else {
            throw new IllegalArgumentException("PageID error");
        }
        return rslt;
    }

    /**
     * Download template data from upper computer to Buffer[0] / Buffer[1] / Buffer[2].
     *
     * @param BufferID
     *            BufferID,optional value are: B0,B1,B2.
     * @param templateData
     *            templateData
     * @return boolean
     */
    public boolean fingerDOWNTemplateToBuffer(BufferEnum BufferID, byte[] templateData) {
        boolean rslt = false;
        char StoreFlag = 0;// Template data Store In Buffer
        char[] templateIdBuff = new char[2];
        templateIdBuff[0] = (char) BufferID.value;
        // Buffer downloads take the 1024 bytes an upload returns. Null or any other length throws.
        if (templateData != null && templateData.length == 1024) {
            char[] data = StringUtility.bytesTochars(templateData, templateData.length);
            int ret = getDeviceAPI().DAJfingerDOWNTemplate(StoreFlag, templateIdBuff, data);
            if (ret == 0) {
                rslt = true;
            } else {
                rslt = false;
            }
        } else {
            throw new IllegalArgumentException("templateData error");
        }

        return rslt;
    }

    /**
     * Perform one to one (1:1) finger print comparison.
     *
     * @param BufferID1
     *            The Buffer ID value
     * @param BufferID2
     *            The Buffer ID value
     * @return boolean true 1:1 comparison match
     */
    public boolean fingerPKTemplateBuffer(BufferEnum BufferID1, BufferEnum BufferID2) {
        boolean rslt = false;
        char StoreFlag1 = 0;// Store In Buffer
        char StoreFlag2 = 0;// Store In Buffer
        char[] templateIdBuff1 = new char[2];
        templateIdBuff1[0] = (char) BufferID1.value;
        char[] templateIdBuff2 = new char[2];
        templateIdBuff2[0] = (char) BufferID2.value;
        int ret = getDeviceAPI().DAJfingerPKTemplate(StoreFlag1, templateIdBuff1, StoreFlag2, templateIdBuff2);
        if (ret == 0) {
            rslt = true;
        } else {
            rslt = false;
        }
        return rslt;
    }

    /**
     * Perform one to one (1:1) finger print comparison.
     *
     * @param PageID1
     *            first comparison Page number (0 to 127)
     * @param PageID2
     *            second comparison Page number(0 to 127)
     * @return boolean true 1:1 comparison match
     */
    public boolean fingerPKTemplatePage(int PageID1, int PageID2) {
        boolean rslt = false;
        char StoreFlag1 = 1;// Store In flash
        char StoreFlag2 = 1;// Store In flash

        if (PageID1 >= 0 && PageID1 <= 0x7F) {
            if (PageID2 >= 0 && PageID2 <= 0x7F) {
                char[] IdBuff1 = new char[2];
                IdBuff1[0] = (char) (PageID1 & 0x00FF);
                IdBuff1[1] = (char) ((PageID1 >> 8) & 0x00FF);
                char[] IdBuff2 = new char[2];
                IdBuff2[0] = (char) (PageID2 & 0x00FF);
                IdBuff2[1] = (char) ((PageID2 >> 8) & 0x00FF);
                int ret = getDeviceAPI().DAJfingerPKTemplate(StoreFlag1, IdBuff1, StoreFlag2, IdBuff2);
                if (ret == 0) {
                    rslt = true;
                } else {
                    rslt = false;
                }
            } else {
                throw new IllegalArgumentException("PageID error");
            }
        } else {
            throw new IllegalArgumentException("PageID error");
        }
        return rslt;
    }

    /**
     * Perform one to one (1:1) finger print comparison.
     *
     * @param PageID
     *            Comparison of Page number(0 to 127)
     * @param BufferID
     *            one comparison of Buffer ID value
     * @return boolean true 1:1 comparison match
     */
    public boolean fingerPKTemplate(int PageID, BufferEnum BufferID) {
        boolean rslt = false;
        char StoreFlag1 = 1;// Store In flash
        char StoreFlag2 = 0;// Store In Buffer

        if (PageID >= 0 && PageID <= 0x7F) {
            char[] IdBuff1 = new char[2];
            IdBuff1[0] = (char) (PageID & 0x00FF);
            IdBuff1[1] = (char) ((PageID >> 8) & 0x00FF);

            char[] templateIdBuff1 = new char[2];
            templateIdBuff1[0] = (char) BufferID.value;

            // The flash page is the first operand and the buffer the second.
            int ret = getDeviceAPI().DAJfingerPKTemplate(StoreFlag1, IdBuff1, StoreFlag2, templateIdBuff1);
            if (ret == 0) {
                rslt = true;
            } else {
                rslt = false;
            }
        } else {
            throw new IllegalArgumentException("PageID error");
        }
        return rslt;
    }

    /**
     * Perform one to one (1:1) finger print comparison.
     *
     * @param BufferID
     *            one comparison of Buffer ID value
     * @param PageID
     *            Comparison of Page number(0 to 127)
     * @return boolean true 1:1 comparison match
     */
    public boolean fingerPKTemplate2(BufferEnum BufferID, int PageID) {
        boolean rslt = false;
        char StoreFlag1 = 1;// Store In flash
        char StoreFlag2 = 0;// Store In Buffer

        if (PageID >= 0 && PageID <= 0x7F) {
            char[] IdBuff1 = new char[2];
            IdBuff1[0] = (char) (PageID & 0x00FF);
            IdBuff1[1] = (char) ((PageID >> 8) & 0x00FF);

            char[] templateIdBuff1 = new char[2];
            templateIdBuff1[0] = (char) BufferID.value;

            // The buffer is passed first and the flash page second, the reverse of
            // fingerPKTemplate; the flag 0 goes with the buffer ID and the flag 1 with the page
            // ID.
            int ret = getDeviceAPI().DAJfingerPKTemplate(StoreFlag2, templateIdBuff1, StoreFlag1, IdBuff1);
            if (ret == 0) {
                rslt = true;
            } else {
                rslt = false;
            }
        } else {
            throw new IllegalArgumentException("PageID error");
        }
        return rslt;
    }

    /**
     * Perform One to N (1:N) fingerprint comparison.
     *
     * @param BufferID
     *            The Buffer ID value
     * @param templateIdStart
     *            Start match Template ID
     * @param templateIdEnd
     *            End match Template ID
     * @return int templateID 1:N comparison match, -1 on failure
     */
    public int fingerSearchTemplate(BufferEnum BufferID, int templateIdStart, int templateIdEnd) {
        char[] templateIdBuff = new char[2];
        templateIdBuff[0] = (char) BufferID.value;
        char[] startBuff = new char[2];
        // Start and end IDs are not range-checked here. Only their low 16 bits are sent, low byte
        // first, so 300 becomes {0x2C, 0x01}.
        startBuff[0] = (char) (templateIdStart & 0x00FF);
        startBuff[1] = (char) ((templateIdStart >> 8) & 0x00FF);
        char[] endBuff = new char[2];
        endBuff[0] = (char) (templateIdEnd & 0x00FF);
        endBuff[1] = (char) ((templateIdEnd >> 8) & 0x00FF);

        char[] rslt = getDeviceAPI().DAJfingerSearchTemplate(templateIdBuff, startBuff, endBuff);
        if (rslt[0] == 0) {
            int pageID = rslt[1];
            char[] data = Arrays.copyOfRange(rslt, 2, 4);
            int int1 = data[0];
            int int2 = data[1];
            // The matched page ID is built from element 2 (low byte) and element 3 (high byte),
            // e.g. 0x05 and 0x01 give 261. A non-zero status in element 0 returns -1, which no
            // decoded page can equal since it is at most 0xFFFF.
            pageID = (int2 << 8) | (int1);
            return pageID;
        }
        return -1;
    }

    /**
     * delete one the finger print template storage place
     *
     * @param BufferID
     *            The Buffer ID value
     * @return boolean
     */
    public boolean fingerDELTemplateBufferID(BufferEnum BufferID) {
        boolean rslt = false;
        // 0 deletes a buffer slot; fingerDELTemplatePageID uses 1 to delete a flash page.
        char index = 0;
        char[] templateIdBuff = new char[2];
        templateIdBuff[0] = (char) BufferID.value;

        int ret = getDeviceAPI().DAJfingerDELTemplate(index, templateIdBuff);
        if (ret == 0) {
            rslt = true;
        } else {
            rslt = false;
        }
        return rslt;
    }

    /**
     * delete one the finger print template storage place
     *
     * @param PageID
     *            The Page ID value(0 to 127)
     * @return boolean
     */
    public boolean fingerDELTemplatePageID(int PageID) {
        boolean rslt = false;
        char index = 1;
        if (PageID >= 0 && PageID <= 0x7F) {
            char[] IdBuff = new char[2];
            IdBuff[0] = (char) (PageID & 0x00FF);
            IdBuff[1] = (char) ((PageID >> 8) & 0x00FF);
            int ret = getDeviceAPI().DAJfingerDELTemplate(index, IdBuff);
            if (ret == 0) {
                rslt = true;
            } else {
                rslt = false;
            }
        } else {
            throw new IllegalArgumentException("PageID error");
        }
        return rslt;
    }

    /**
     * delete fingerprint character list
     *
     * @return boolean
     */
    public boolean fingerCLEARTemplate() {
        boolean rslt = false;
        int ret = getDeviceAPI().DAJfingerCLEARTemplate();
        if (ret == 0) {
            rslt = true;
        } else {
            rslt = false;
        }
        return rslt;
    }

    /**
     * clear the template buffers
     *
     * @return boolean
     */
    public boolean fingerCLEARTemplateBuffer() {
        boolean rslt = false;
        int ret = getDeviceAPI().DAJfingerCLEARTemplateBuffer();
        if (ret == 0) {
            rslt = true;
        } else {
            rslt = false;
        }
        return rslt;
    }

    /**
     * Get the number the finger print template has been registered
     *
     * @return int
     */
    public int fingerGETTemplateCount() {
        int count = 0;
        // The native value is returned unchanged, so a negative status would come back as a count.
        int ret = getDeviceAPI().DAJfingerGETTemplateCount();
        if (ret != 0) {
            count = ret;
        }
        return count;
    }

    /**
     * Get Finger Image Data
     *
     * @return byte[] image data
     *
     */
    public byte[] fingerGRABImage() {
        return getDeviceAPI().DAJfingerGRABImage();
    }

    /**
     * Get half of the Finger Image Data
     *
     * @return byte[] image data
     *
     */
    public byte[] fingerGRABHalfImage() {
        return getDeviceAPI().DAJfingerGRABHalfImage();
    }

    /**
     * Get the progress of upload original image
     *
     * @return int progress value reported by the device
     *
     */
    public synchronized int fingerGRABHalfImageProgress() {
        return getDeviceAPI().DAJfingerGRABHalfImageProgress();
    }

    /**
     * stop upload original image
     *
     * @return int status code reported by the device
     *
     */
    public synchronized int fingerStopGRABImage() {
        return getDeviceAPI().DAJfingerStopGRABImage();
    }

    /**
     * Generate BMP image of fingerprint
     *
     * @param data
     *            original data
     * @param filePath
     *            bmp file path
     */
    public boolean generateImg(byte[] data, String filePath) {
        int width = 256;
        int height = 0;
        boolean rslt = false;
        if (data == null || data.length == 0) {
            return false;
        }
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        // Height is the whole number of 256-byte rows in data, e.g. 65536 bytes gives 256 rows.
        // Rows are read from the end of data, so the first data.length % 256 bytes are not drawn
        // and the matching tail of fileData stays zero.
        height = data.length / width;
        int b_w;
        // BMP rows are padded to a multiple of 4 bytes; with width 256 the stride b_w equals width
        // and no padding is added.
        if (width % 4 == 0) {
            b_w = width;
        } else {
            b_w = (width / 4) * 4 + 4;
        }
        // The header block is the 54 bytes of BMP file and info headers plus a 1024-byte palette
        // of 256 four-byte entries, so pixel data always starts at offset 1078.
        byte bmpFileHeader[] = new byte[54 + 1024];
        bmpFileHeader[0] = (byte) 0x42;
        bmpFileHeader[1] = (byte) 0x4d;

        // File size is the pixel bytes plus 1078, e.g. 65536 bytes gives 66614. Each int2Bytes
        // result is copied in reverse order because BMP header fields are little-endian.
        byte[] sizeData = StringUtility.int2Bytes(data.length + bmpFileHeader.length);
        for (int i = 0; i < 4; i++) {
            bmpFileHeader[2 + i] = sizeData[3 - i];
        }
        bmpFileHeader[6] = 0x00;
        bmpFileHeader[7] = 0x00;
        bmpFileHeader[8] = 0x00;
        bmpFileHeader[9] = 0x00;

        // Offset from the start of the file to the pixel data, 1078.
        sizeData = StringUtility.int2Bytes(bmpFileHeader.length);
        for (int i = 0; i < 4; i++) {
            bmpFileHeader[10 + i] = sizeData[3 - i];
        }

        // 40 is the size of the BITMAPINFOHEADER.
        sizeData = StringUtility.int2Bytes(40);
        for (int i = 0; i < 4; i++) {
            bmpFileHeader[14 + i] = sizeData[3 - i];
        }

        sizeData = StringUtility.int2Bytes(width);
        for (int i = 0; i < 4; i++) {
            bmpFileHeader[18 + i] = sizeData[3 - i];
        }

        sizeData = StringUtility.int2Bytes(height);
        for (int i = 0; i < 4; i++) {
            bmpFileHeader[22 + i] = sizeData[3 - i];
        }

        // One colour plane, then 8 bits per pixel, which is why a 256-entry palette follows.
        bmpFileHeader[26] = (byte) 0x01;
        bmpFileHeader[27] = (byte) 0x00;
        bmpFileHeader[28] = (byte) 0x08;
        bmpFileHeader[29] = (byte) 0x00;

        // Compression 0 means uncompressed rows.
        bmpFileHeader[30] = (byte) 0x00;
        bmpFileHeader[31] = (byte) 0x00;
        bmpFileHeader[32] = (byte) 0x00;
        bmpFileHeader[33] = (byte) 0x00;

        int size = data.length;
        // An image size of 0 is accepted for uncompressed bitmaps. The following 16 zero bytes
        // leave resolution and colour counts unset, and a colour count of 0 means all 256 palette
        // entries are used.
        for (int i = 0; i < 4; i++) {
            bmpFileHeader[34 + i] = 0;
        }

        for (int i = 0; i < 16; i++) {
            bmpFileHeader[34 + 4 + i] = 0;
        }

        // grayscale palette
        for (int i = 0; i < 256; i++) {
            bmpFileHeader[54 + i * 4] = (byte) i;
            bmpFileHeader[54 + i * 4 + 1] = (byte) i;
            bmpFileHeader[54 + i * 4 + 2] = (byte) i;
            bmpFileHeader[54 + i * 4 + 3] = 0;
        }
        byte[] fileData = new byte[bmpFileHeader.length + size];
        for (int i = 0; i < bmpFileHeader.length; i++) {
            fileData[i] = bmpFileHeader[i];
        }

        // BMP rows are stored bottom-up
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // File row i takes the i-th row counted from the end of data.
                fileData[54 + 1024 + i * b_w + j] = data[size - (i + 1) * width + j];
            }
        }
        writeFile(filePath, fileData);
        rslt = new File(filePath).length() == fileData.length;
        return rslt;
    }

    /**
     * Existing file content is overwritten. IO errors are printed and not rethrown, and the stream
     * is closed in finally even when the write fails.
     */
    private void writeFile(String filepath, byte[] data) {
        FileOutputStream out = null;
        try {
            File file = new File(filepath);
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            try {
                out.write(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
