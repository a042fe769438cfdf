/*
 * Drives a fingerprint module through native DeviceAPI calls, holding a single lazily created
 * instance whose device name, UART and baud rate come from the fingerprint DeviceConfiguration.
 * Most operations choose a target with a selector char: 0x00 for a RAM feature buffer named by
 * BufferEnum, or 0x01 for a flash template page from 0 to 127. Either id is passed as a two-char
 * little-endian array. The native result is either an int code, where 0 maps to true, or a char
 * array whose first element is a status, and the payload is parsed from it only when that status
 * is 0. The usual call order is init, then fingerGETImage and fingerStoreCharToBuffer, then
 * compare, search or store, and finally free.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * 安卓原生sdk接口实现
 *
 */
public class
FingerprintWithTLK1NC {

    /**
     * Holds the shared instance returned by getInstance; it stays null until the first call.
     */
    private static FingerprintWithTLK1NC single = null;
    /**
     * Built once per instance; init and free read the device name from it, and init also reads the
     * UART and baud rate.
     */
    DeviceConfiguration config = DeviceConfiguration.builderFingerprintConfiguration();

    /**
     * Each constant's value becomes the low char of a two-char buffer id; the high char stays 0,
     * so B2 is sent as {2, 0}.
     */
    public enum BufferEnum{
        B0(0),B1(1),B2(2);
        private final int value;
        private BufferEnum(int value){
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * 获取实例
     * @return FingerprintWithTLK1NC
     * @throws ConfigurationException
     */
    public static synchronized FingerprintWithTLK1NC getInstance() throws ConfigurationException {
        // The outer test skips locking once the instance exists, and the inner test under the
        // class lock means only one constructor call can succeed.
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
    }

    /**
     * 获取API实例
     * @return DeviceAPI
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * 初始化
     * @return true表示成功；false表示失败
     */
    public synchronized boolean init(){
        // Any non-zero native code becomes false, so the caller cannot tell which failure
        // occurred.
        return getDeviceAPI().DAJFingerInit(config.getDeviceName(),config.getUart(),config.getBaudrate()) == 0;
    }

    /**
     * 指纹释放
     * @return true表示成功；false表示失败
     */
    public synchronized boolean free(){
        return getDeviceAPI().DAJFingerFree(config.getDeviceName()) == 0;
    }

    /**
     * 录入指纹图像
     * @return int 底层接口返回值
     */
    public synchronized int fingerGETImage(){
        // Unlike the boolean wrappers, this returns the raw native code, so the caller must
        // interpret it.
        return getDeviceAPI().DAJfingerGETImage();
    }

    /**
     * 从图像缓冲区文件生产特征文件
     * @param bufferId 缓冲区ID号（0,1,2）
     * @return true表示成功，false表示失败
     */
    public synchronized boolean fingerStoreCharToBuffer(BufferEnum bufferId){
        // The second char keeps its default value of 0, which makes a little-endian id with a zero
        // high byte.
        char bufid[] = new char[2];
        bufid[0] = (char) bufferId.value;
        // Selector 0x00 sends the generated features to the RAM buffer named by bufid.
        return getDeviceAPI().DAJfingerStoreChar((char)0x00,bufid) == 0;
    }

    /**
     * 从图像缓冲区文件生产特征文件
     * @param pageid 模板图库位置号
     * @return true表示成功，false表示失败
     */
    public synchronized boolean fingerStoreCharToFlashPage(int pageid){
        // An out-of-range page throws instead of returning false, so callers must validate input
        // or catch the exception.
        if (pageid < 0 || pageid > 127){
            throw new IllegalArgumentException("PageID error");
        }
        char pageID[] = new char[2];
        // Splits the page into its low and high bytes; 100 becomes {100, 0}, and because the range
        // check caps pages at 127, the high byte is always 0.
        pageID[0] = (char)(pageid&0xff);
        pageID[1] = (char)((pageid >> 8)&0xff);
        return getDeviceAPI().DAJfingerStoreChar((char)0x01,pageID) == 0;
    }

    /**
     * 上传特征值至Buffer
     * @param bufferId 缓冲区ID号（0,1,2）
     * @return byte[] 成功返回特征值数据，失败返回null
     */
    public byte[] fingerUPTemplateToBuffer(BufferEnum bufferId){
        char bufid[] = new char[2];
        bufid[0] = (char) bufferId.value;
        char[] data;
        // The reply is laid out as status in data[0], one skipped char in data[1], then the
        // template in data[2] onward.
        data = getDeviceAPI().DAJfingerUPTemplate((char)0x00,bufid);
        if (data[0] == 0x00){
            // The exclusive end index 1026 yields exactly 1024 chars; if the reply is shorter,
            // copyOfRange pads the copy with zero chars.
            char[] template = Arrays.copyOfRange(data, 2, 1026);
            // The resulting 1024 bytes have the size that both fingerDOWNTemplate methods require.
            return StringUtility.charsTobytes(template,template.length);
        }

        // A non-zero status returns null, so callers must null-check before use.
        return null;
    }

    /**
     * 上传特征值至FlashPage
     * @param pageid 模板图库位置号(0~127)
     * @return byte[] 成功返回特征值数据，失败返回null
     */
    public byte[] fingerUPTemplateToFlashPage(int pageid){
        if (pageid < 0 || pageid > 127){
            throw new IllegalArgumentException("PageID error");
        }
        char pageID[] = new char[2];
        pageID[0] = (char)(pageid&0xff);
        pageID[1] = (char)((pageid >> 8)&0xff);
        char[] data;
        data = getDeviceAPI().DAJfingerUPTemplate((char)0x01,pageID);
        if (data[0] == 0x00){
            char[] template = Arrays.copyOfRange(data, 2, 1026);
            return StringUtility.charsTobytes(template,template.length);
        }
        return null;
    }

    /**
     * 下载特征文件至模板库
     * @param pageid 模板图库位置号（0~127）
     * @param template 特征值数据 1024byte
     * @return true表示成功，false表示失败
     */
    public boolean fingerDOWNTemplateToFlashPage(int pageid,byte[] template){
        if (pageid < 0 || pageid > 127){
            throw new IllegalArgumentException("PageID error");
        }
        // The template must be non-null and exactly 1024 bytes, otherwise the method throws
        // instead of returning false.
        if (template != null && template.length == 1024){
            char pageID[] = new char[2];
            pageID[0] = (char)(pageid&0xff);
            pageID[1] = (char)((pageid >> 8)&0xff);
            char[] templateData;
            templateData = StringUtility.bytesTochars(template,template.length);
            // Selector 0x01 writes the converted template into the flash page.
            return getDeviceAPI().DAJfingerDOWNTemplate((char)0x01,pageID,templateData) == 0;
        } else {
            throw new IllegalArgumentException("templateData error");
        }

    }

    /**
     * 下载特征文件至特征缓冲区
     * @param bufferId 缓冲区ID号（0,1,2）
     * @param template 特征值数据 1024byte
     * @return true表示成功，false表示失败
     */
    public boolean fingerDOWNTemplateToBuffer(BufferEnum bufferId,byte[] template){
        char bufid[] = new char[2];
        bufid[0] = (char) bufferId.value;
        // This path takes the 1024 bytes an upload returns; null or any other length throws. The
        // buffer id is built before this check but is not used when the check fails.
        if (template != null && template.length == 1024){
            char[] templateData;
            templateData = StringUtility.bytesTochars(template,template.length);
            return getDeviceAPI().DAJfingerDOWNTemplate((char)0x00,bufid,templateData) == 0;
        }else {
            throw new IllegalArgumentException("templateData error");
        }

    }

    /**
     * 精确比对两枚指纹特征
     * @param bufferId1 特征缓冲区ID1号（0,1,2）
     * @param bufferId2 特征缓冲区ID2号（0,1,2）
     * @return true表示成功，false表示失败
     */
    public boolean fingerPKTemplateBuffer(BufferEnum bufferId1,BufferEnum bufferId2){
        char bufid1[] = new char[2];
        bufid1[0] = (char) bufferId1.value;
        char bufid2[] = new char[2];
        bufid2[0] = (char) bufferId2.value;
        // Both selectors are 0x00, so two RAM buffers are compared; true means the native code was
        // 0.
        return getDeviceAPI().DAJfingerPKTemplate((char)0x00,bufid1,(char)0x00,bufid2) == 0;
    }

    /**
     * 精确比对两枚指纹特征
     * @param pageid1 模板图库位置号(0~127)
     * @param pageid2 模板图库位置号(0~127)
     * @return true表示成功，false表示失败
     */
    public boolean fingerPKTemplatePage(int pageid1,int pageid2){
        if (pageid1 < 0 || pageid1 > 127){
            throw new IllegalArgumentException("PageID error");
        }
        if (pageid2 < 0 || pageid2 > 127){
            throw new IllegalArgumentException("PageID error");
        }
        char pageID1[] = new char[2];
        pageID1[0] = (char)(pageid1&0xff);
        pageID1[1] = (char)((pageid1 >> 8)&0xff);
        char pageID2[] = new char[2];
        pageID2[0] = (char)(pageid2&0xff);
        pageID2[1] = (char)((pageid2 >> 8)&0xff);
        // Both selectors are 0x01, so two stored flash pages are compared.
        return getDeviceAPI().DAJfingerPKTemplate((char)0x01,pageID1,(char)0x01,pageID2) == 0;
    }

    /**
     * 精确比对两枚指纹特征，提供ModelBuffer
     * @param pageid 模板图库位置号(0~127)
     * @param bufferId 缓冲区ID号（0,1,2）
     * @return true表示成功，false表示失败
     */
    public boolean fingerPKTemplate(int pageid,BufferEnum bufferId){
        if (pageid < 0 || pageid > 127){
            throw new IllegalArgumentException("PageID error");
        }
        char pageID1[] = new char[2];
        pageID1[0] = (char)(pageid&0xff);
        pageID1[1] = (char)((pageid >> 8)&0xff);
        char bufid2[] = new char[2];
        bufid2[0] = (char) bufferId.value;
        // The flash page is the first operand and the buffer the second; fingerPKTemplate2 sends
        // the same pair in the opposite order.
        return getDeviceAPI().DAJfingerPKTemplate((char)0x01,pageID1,(char)0x00,bufid2) == 0;
    }

    /**
     * 精确比对两枚指纹特征，提供ModelBuffer
     * @param bufferId 缓冲区ID号（0,1,2）
     * @param pageid 模板图库位置号(0~127)
     * @return true表示成功，false表示失败
     */
    public boolean fingerPKTemplate2(BufferEnum bufferId,int pageid){
        if (pageid < 0 || pageid > 127){
            throw new IllegalArgumentException("PageID error");
        }
        char pageID1[] = new char[2];
        pageID1[0] = (char)(pageid&0xff);
        pageID1[1] = (char)((pageid >> 8)&0xff);
        char bufid2[] = new char[2];
        bufid2[0] = (char) bufferId.value;
        // Same comparison as fingerPKTemplate, but the buffer is the first operand and the page
        // the second.
        return getDeviceAPI().DAJfingerPKTemplate((char)0x00,bufid2,(char)0x01,pageID1) == 0;
    }

    /**
     * 自动搜索指纹
     * @param bufferId 缓冲区ID号（0,1,2）
     * @param startPage 搜索起始区域(0~127)
     * @param pageNum 搜索区域长度(0~127)
     * @return 成功返回匹配的模板位置号  -1表示失败
     */
    public int fingerSearchTemplate(BufferEnum bufferId,int startPage,int pageNum){
        // Neither startPage nor pageNum is range-checked here, and only the low 16 bits are
        // encoded: 300 becomes {44, 1}.
        char bufid2[] = new char[2];
        bufid2[0] = (char) bufferId.value;
        char startpage[] = new char[2];
        startpage[0] = (char)(startPage&0xff);
        startpage[1] = (char)((startPage >> 8)&0xff);
        char pagenum[] = new char[2];
        pagenum[0] = (char)(pageNum&0xff);
        pagenum[1] = (char)((pageNum >> 8)&0xff);

        char[] data;
        data = getDeviceAPI().DAJfingerSearchTemplate(bufid2,startpage,pagenum);

        // On status 0, data[2] and data[3] hold the low and high bytes of the matched page.
        if (data[0] == 0x00){
            data = Arrays.copyOfRange(data, 2, 4);
            // After the copy, data[0] is the low byte and data[1] the high byte; {16, 0} gives
            // page 16, and {44, 1} gives 300.
            return (data[1] << 8) | data[0];
        }

        // Any non-zero status returns -1, which cannot be confused with a valid page number.
        return -1;
    }

    /**
     * 删除指定BufferID特征文件
     * @param bufferId 删除的特征缓冲区ID号（0,1,2）
     * @return true表示成功，false表示失败
     */
    public boolean fingerDELTemplateBufferID(BufferEnum bufferId){
        char pageID[] = new char[2];
        // The array is named pageID, but it carries a buffer id, and selector 0x00 selects buffer
        // deletion.
        pageID[0] = (char) bufferId.value;

        return getDeviceAPI().DAJfingerDELTemplate((char)0x00,pageID) == 0;
    }

    /**
     * 删除指定PageID特征文件
     * @param pageid 删除的模板图库起始位置号(0~127)
     * @return true表示成功，false表示失败
     */
    public  boolean fingerDELTemplatePageID(int pageid){
        if (pageid < 0 || pageid > 127){
            throw new IllegalArgumentException("PageID error");
        }
        char pageID[] = new char[2];
        pageID[0] = (char)(pageid&0xff);
        pageID[1] = (char)((pageid >> 8)&0xff);
        // Selector 0x01 deletes the template stored at the given flash page.
        return getDeviceAPI().DAJfingerDELTemplate((char)0x01,pageID) == 0;
    }

    /**
     * 清空指纹库内所有模板文件
     * @return true表示成功，false表示失败
     */
    public boolean fingerCLEARTemplate(){
        // Removes every template stored in the flash library; the result only reports whether the
        // native code was 0.
        return getDeviceAPI().DAJfingerCLEARTemplate()== 0;
    }

    /**
     * 清零特征缓冲区
     * @return true表示成功，false表示失败
     */
    public boolean fingerCLEARTemplateBuffer(){
        // Clears the RAM feature buffers rather than the flash library.
        return getDeviceAPI().DAJfingerCLEARTemplateBuffer() == 0;
    }

    /**
     * 获取模板数量
     * @return true表示成功，false表示失败
     */
    public boolean fingerGETTemplateCount(){
        // Only reports whether the native call returned 0; the template count itself is not
        // returned.
        return getDeviceAPI().DAJfingerGETTemplateCount() == 0;
    }
}
