/*
 * Works out once, when the class loads, which device model and chip the code runs on and which
 * serial device file each peripheral should open. It then hands that out as small records of
 * model, port path and baud rate. The static block reads a dotted model string, first from a
 * properties file on external storage and otherwise from the ro.cw.model system property, and
 * splits it into platform, chip and model name. For the mtk platform it rewrites the shared static
 * uart paths and the 2D baud rate. Every builder reads those statics afterwards, so each result
 * reflects that single class-load decision.
 */
package com.rscja.deviceapi;

import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.barcode.Barcode2DSHardwareInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DeviceConfiguration {
    
    private final static String TAG = StringUtility.TAG + "DeviceCon";
    public static boolean isLoadLibrary = true;
    private final static String uart_mtk = "/dev/ttyMT3";
	private final static String uart_mtk_6735 = "/dev/ttyMT2";
	private final static String uart_mtk_ttyMT0 = "/dev/ttyMT0";
    private final static String uart_mtk_2 = "/dev/ttyMT1";
	private final static String uart_mtk_6762 = "/dev/ttyS0";
    private final static String uart_msm = "/dev/ttyHSL1";
	private final static String uart_msm_ttyHS0 = "/dev/ttyHS0";
    private final static String uart_Fingerprint_mtk = "/dev/ttyMT0";
    private final static String uart_Fingerprint_msm = "/dev/ttyHSL1";
    private final static String uart_Fingerprint_ttySHL0 = "/dev/ttyHSL0";

    /**
     * The serial builders fill baudrate, deviceName and uart. ipString and port stay at their
     * defaults except in the port-only instance made by builderUrx.
     */
    private int baudrate;
    private String deviceName;  // 型号
    private String uart;    // 串口地址
    private String ipString;
    private int port;

    /**
     * These are defaults that stay in effect when the model string is missing, has fewer than
     * three segments, or names a platform, chip or model the static block does not match. A
     * matched branch overwrites only the fields it names.
     */
    private static int Barcode2D_baudrate = 9600;
    private static String uartPath_2D = uart_mtk;
    /**
     * Null here makes builder1DConfiguration fall back to uartPath.
     */
    private static String uartPath_1D = null;
    private static String uartPath = uart_mtk;
    /**
     * An empty string makes builderUHFConfiguration and builderRFIDConfiguration fall back to
     * uartPath.
     */
    private static String uartPath_UHF = "";
    private static String uartPath_RFID = "";
    private static String uartPath_A8ExpandUart = "";
    private static String uartPath_Fingerprint = uart_Fingerprint_mtk;

    public static class Platform {
        private static String UNKNOWN=null;
        /**
         * CURRENT equals UNKNOWN, which is null, until the static block sees "mtk" as the first
         * segment. Nothing in this class stores QUACOMM here.
         */
        private static String CURRENT = Platform.UNKNOWN;
        // Quacomm platform
        public static final String QUACOMM = "qualcomm";
        // MTK platform
        public static final String MTK = "mtk";

        public static final String CPU_QUACOMM_QCM2150 = "qcm2150";
        public static final String CPU_QUACOMM_SMD450 = "smd450";

    };

    /**
     * This starts as the uppercased build display string and is replaced only when the model
     * string splits into at least three segments.
     */
    private static String model=Build.DISPLAY.toUpperCase();
    public static String C6000_6735 = "C6000_6735";
	public static String H100_6735 = "H100_6735";
    public static String C70_6735 = "C70_6735";
    public static String C72_6735 = "C72_6735";
	public static String C76_6735 ="C76_6735";
    public static String C70_6763 = "C70_6763";
    public static String C71_6763 = "C71_6763";
    public static String C72_6763 = "C72_6763";
    public static String C70_6765 = "C70_6765";
    public static String C71_6765 = "C71_6765";
    public static String C72_6765 = "C72_6765";
	public static String C75_6765 ="C75_6765";
	public static String C76_6765 ="C76_6765";

     public static final String C6000_6762 = "C6000_6762";


    public static String C6000_8909 = "C6000_8909";
    public static String C4050_8909 = "C4050_8909";
    public static String C4000_6582 = "C4000_6582";
    public static String C4050_6582 = "C4050_6582";
    public static String C4000_6577 = "C4000_6577";
    public static final String P80_8953 = "P80_8953";
    public static final String P80_8953_90 = "P80_8953_90";
    public static final String H100_8953 = "H100_8953";

    public static final String C66_8953 = "C66_8953";
    public static final String C61_SMD450_90 = "C61_SMD450_90";
    public static final String C66_SMD450_90 = "C66_SMD450_90";
    public static final String C60_SMD450_10 = "C60_SMD450_10";
    public static final String C60_QCM2150_10 = "C60_QCM2150_10";
    public static final String C90_6762_10 = "C90";

    public static String A8_8909 = "A8_8909";
    public static String A8_8953_90 = "A8_8953_90";

    /**
     * Runs once on first use of the class, before any builder, so all builders see the paths
     * chosen here.
     */
    static
    {
        String json = "";
        String tempModel="";
        // A non-empty model in the config file takes precedence. The system property is consulted
        // only when the file is absent, unreadable or has no model.
        DeviceInfo deviceInfo = getDeviceInfoFromFile();
        if (deviceInfo != null) {
            tempModel = deviceInfo.getModel();
            if (tempModel != null && tempModel.length() > 0) {
                json = deviceInfo.getModel();
            }
        }
        if (TextUtils.isEmpty(tempModel)) {
            String systemInfo = null;

            // Above API 28, SystemProperties is called directly with a null default, so a missing
            // property leaves json null. Older levels use reflection, and any exception is
            // swallowed, leaving json as the empty string. Either way, no segments are parsed and
            // the defaults stay.
            if (Build.VERSION.SDK_INT > 28) {
                systemInfo = SystemProperties.get("ro.cw.model", null);
                json = systemInfo;
            } else {
                try {
                    Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                    Method get = systemProperties.getDeclaredMethod("get", String.class);
                    json = (String) get.invoke(null, "ro.cw.model");
                    Log.d(TAG, "cw.model:"+json);
                } catch (Exception e) {
                }
            }
        }
		Log.d(TAG, "最终cw.model:"+json);
        String[] info = null;
        if(json != null && !json.equals("")) {
            // The dot is escaped because split takes a regular expression; an unescaped "." would
            // match every character.
            info = json.split("\\.");  //根据.来分割字符串，要加上\\转义，正则表达式
        }
        // Example: "mtk.6765.c72" gives ["mtk","6765","C72" after uppercasing]. The 6765 branch
        // then matches C72, so model becomes C72_6765, uartPath /dev/ttyS1 and both scanner paths
        // /dev/ttyS0. Non-mtk platforms keep only the uppercased third segment as the model.
        if(info != null && info.length >= 3) {
            model = info[2].toUpperCase();
            Log.d(TAG, "info:"+info[0]+",,"+info[1]+",,"+info[2]);
            if(info[0].equals("mtk")){
                Platform.CURRENT = Platform.MTK;
                // The chip matches when it equals 6735 or contains 6737. Model names are matched
                // by substring and the first hit wins. Only the C6000 case here raises the 2D baud
                // rate from 9600 to 115200.
                if(info[1].equals("6735") | info[1].contains("6737")){
                     if (model.contains("C6000")) {
                         uartPath = uart_mtk_6735;
						 uartPath_Fingerprint = uart_Fingerprint_mtk; 
                         model = C6000_6735;
                         uartPath_2D = uart_mtk_6735;
                         Barcode2D_baudrate = 115200;
                     } else if (model.contains("C70")) {
                         uartPath = uart_mtk;
                         uartPath_Fingerprint = uart_mtk;
                         model = C70_6735;
                     } else if (model.contains("H100")){
                         model = H100_6735;
                     } else if (model.contains("C72")) {
                         uartPath_RFID = uart_mtk_ttyMT0;
                         uartPath = uart_mtk;
                         uartPath_Fingerprint = uart_mtk;
                         model = C72_6735;
                     } else if (model.contains("C75")) {
                         uartPath = uart_mtk;
                         model = "C75_6735";
                     } else if (model.contains("C76")) {
                         uartPath = uart_mtk;
                         uartPath_Fingerprint = uart_mtk;
                         model = C76_6735;
                     }
                } else if(info[1].equals("6582")){
                    if (model.contains("C4000")) {
                        model =  C4000_6582;
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                    } else if (model.contains("C4050")) {
                        model =  C4050_6582;
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                    }
                } else if(info[1].equals("6577")){
                    // For 6577 the model is set to C4000_6577 whatever the third segment says.
                    model = C4000_6577;
                    uartPath = uart_mtk;
                    uartPath_Fingerprint = uart_Fingerprint_mtk;
                }else if(info[1].contains("6763")){
                    if (model.contains("C70")) {
                        uartPath = uart_mtk_2;
                        uartPath_Fingerprint = uart_mtk_2;
                        model = C70_6763;
                        // On 6763 the 1D and 2D scanners share /dev/ttyMT0, while the general and
                        // fingerprint paths use /dev/ttyMT1.
                        uartPath_2D = uart_mtk_ttyMT0;
                        uartPath_1D = uart_mtk_ttyMT0;
                    } else if (model.contains("C71")) {
                        uartPath = uart_mtk_2;
                        uartPath_Fingerprint = uart_mtk_2;
                        model = C71_6763;
                        uartPath_2D = uart_mtk_ttyMT0;
                        uartPath_1D = uart_mtk_ttyMT0;
                    }
                    else if (model.contains("C72")) {
                        uartPath = uart_mtk_2;
                        uartPath_Fingerprint = uart_mtk_2;
                        model = C72_6763;
                        uartPath_2D = uart_mtk_ttyMT0;
                        uartPath_1D = uart_mtk_ttyMT0;
                    }
                }
                else if(info[1].contains("6762")){
                    if (model.contains("C6000")) {
                        uartPath = uart_mtk_6762;
                        // On 6762 the fingerprint reader gets its own /dev/ttyS1, and the general
                        // path and scanners share /dev/ttyS0.
                        uartPath_Fingerprint = "/dev/ttyS1";
                        model = C6000_6762;
                        uartPath_2D = uart_mtk_6762;
                        uartPath_1D = uart_mtk_6762;
                    }else if(model.contains("C90")){
                        uartPath = uart_mtk_6762;
                        uartPath_Fingerprint = "/dev/ttyS1";
                        model = C90_6762_10;
                        uartPath_2D = uart_mtk_6762;
                        uartPath_1D = uart_mtk_6762;
                    }
                }
                else if(info[1].contains("6765")){
                    // All five 6765 cases set the same paths and differ only in the model
                    // constant. Order still matters for names containing more than one candidate,
                    // since C75 is tested before C72, C71, C76 and C70.
                    if (model.contains("C75") ) {
                        uartPath = "/dev/ttyS1";
                        uartPath_Fingerprint = "/dev/ttyS1";
                        model = C75_6765;
                        uartPath_2D = uart_mtk_6762;
                        uartPath_1D = uart_mtk_6762;
                    } else if (model.contains("C72") ) {
                        uartPath = "/dev/ttyS1";
                        uartPath_Fingerprint = "/dev/ttyS1";
                        model = C72_6765;
                        uartPath_2D = uart_mtk_6762;
                        uartPath_1D = uart_mtk_6762;
                    } else if (model.contains("C71") ) {
                        uartPath = "/dev/ttyS1";
                        uartPath_Fingerprint = "/dev/ttyS1";
                        model = C71_6765;
                        uartPath_2D = uart_mtk_6762;
                        uartPath_1D = uart_mtk_6762;
                    } else if (model.contains("C76") ) {
                        uartPath = "/dev/ttyS1";
                        uartPath_Fingerprint = "/dev/ttyS1";
                        model = C76_6765;
                        uartPath_2D = uart_mtk_6762;
                        uartPath_1D = uart_mtk_6762;
                    } else if (model.contains("C70") ) {
                        uartPath = "/dev/ttyS1";
                        uartPath_Fingerprint = "/dev/ttyS1";
                        model = C70_6765;
                        uartPath_2D = uart_mtk_6762;
                        uartPath_1D = uart_mtk_6762;
                    }
                }
            }
        }
        Log.i(TAG, String.format("model=%s,uartPath=%s,uartPath_Fingerprint=%s,uartPath_RFID=%s", model,
                uartPath, uartPath_Fingerprint, uartPath_RFID));
    }
	
    /**
     * Maps the name "i760", in any case, to "C4000". Everything else is returned uppercased; the
     * static block has already uppercased it, so this mainly guards the constants.
     */
    public static String getModel() {
        if (model.equalsIgnoreCase("i760")) {
            return "C4000";
        }
		Log.i(TAG, "getModel() model=" + model);
        return model.toUpperCase();
    }
    
    /**
     * 获取1D配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builder1DConfiguration() throws ConfigurationException {

        // Models that set a dedicated 1D path (6763, 6762, 6765) use it. All others share the
        // general uartPath. Both run at 9600.
        if(uartPath_1D != null && uartPath_1D.length() > 0) {
            return new DeviceConfiguration(getModel(), uartPath_1D, 9600);
        }

        return new DeviceConfiguration(getModel(), uartPath, 9600);
    }
    
    /**
     * 获取2D配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builder2DConfiguration() throws ConfigurationException {
        // Uses 9600 unless a C6000 on 6735/6737 set 115200 in the static block.
        return new DeviceConfiguration(getModel(), uartPath_2D, Barcode2D_baudrate);
    }
    
    /**
     * 获取RFID配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderRFIDConfiguration() throws ConfigurationException {
    	// Only the C72 on 6735/6737 branch sets a separate RFID port (/dev/ttyMT0). Every other
    	// model reads RFID on the general uartPath at 115200.
    	if (uartPath_RFID.isEmpty())
            return new DeviceConfiguration(getModel(), uartPath, 115200);
        else
            return new DeviceConfiguration(getModel(), uartPath_RFID, 115200);
    }

    /**
     * 获取A8扩展串口配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderA8ExtendedUartConfiguration() throws ConfigurationException {
            // Passes uartPath_A8ExpandUart as it stands at 115200, without the empty-string
            // fallback the RFID and UHF builders apply.
            return new DeviceConfiguration(getModel(), uartPath_A8ExpandUart, 115200);
    }
    
    /**
     * 获取UHF配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderUHFConfiguration() throws ConfigurationException {
        // An empty UHF path means the reader shares the general uartPath. Both cases use 115200.
        if (uartPath_UHF.equals("")) {
            return new DeviceConfiguration(getModel(), uartPath, 115200);
        } else{
            return new DeviceConfiguration(getModel(), uartPath_UHF, 115200);
        }
    }

	/**
     * 获取打印机配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderPrinterConfiguration() throws ConfigurationException {

        return new DeviceConfiguration(getModel(), uartPath, 9600);
    }
    
    /**
     * 获取指纹配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderFingerprintConfiguration() throws ConfigurationException {
        // The fingerprint reader runs at 57600 on its own path, which the static block may point
        // at the general port (e.g. C70_6735) or a separate one (e.g. /dev/ttyS1 on 6762).
        return new DeviceConfiguration(getModel(), uartPath_Fingerprint, 57600);
    }
    
    /**
     * 获取低频卡读取配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderLFConfiguration() throws ConfigurationException {
    	Log.i(TAG,"builderLFConfiguration()"+" DeviceName:" + getModel()+ " Uart=" + uartPath+ " Baudrate=" + 115200);
        return new DeviceConfiguration(getModel(), uartPath, 115200);
    }

    /**
     * 获取蓝牙配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderBDConfiguration() throws ConfigurationException {
        // Only a model exactly equal to "CJ6008909" uses the general path. Every other model gets
        // /dev/ttyMT1 regardless of platform. Both run at 9600.
        if(model.equals("CJ6008909")){
            return new DeviceConfiguration(getModel(), uartPath, 9600);
        }
            return new DeviceConfiguration(getModel(), uart_mtk_2, 9600);
    }
    
    /**
     * 获取红外配置文件
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderInfraredConfiguration() throws ConfigurationException {
        // Infrared uses the general port at 1200 baud, the lowest rate among these builders.
        return new DeviceConfiguration(getModel(), uartPath, 1200);
    }
    
    /**
     * 获取默认设置
     * @return
     * @throws ConfigurationException
     */
    public static DeviceConfiguration builderDefaultConfiguration() throws ConfigurationException {
        return new DeviceConfiguration(getModel(), uartPath, 115200);
    }
	
	
    /**
     * Setters change only this instance; the static paths used by later builder calls are
     * unaffected.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUart(String uart) {
        this.uart = uart;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    /**
     * This is private, so serial configurations come only from the builder methods.
     */
    private DeviceConfiguration(String deviceName, String uart, int baudrate){
        this.deviceName = deviceName;
        this.uart = uart;
        this.baudrate = baudrate;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUart() {
        return uart;
    }

    public int getBaudrate() {
        return baudrate;
    }

    /**
     * Returns the platform found by the static block when there is one. Otherwise it asks
     * Barcode2DSHardwareInfo and maps a string containing "mtk" to MTK and one containing "qcom"
     * to QUACOMM.
     */
    public static String getPlatform() {

        // Because UNKNOWN is null, this reference comparison is true only after the static block
        // stored MTK.
        if (Platform.CURRENT != Platform.UNKNOWN) {
            Log.i(TAG, "CURRENT_PLATFORM=" + Platform.CURRENT);
            return Platform.CURRENT;
        }

        if (Barcode2DSHardwareInfo.getPlatform().contains("mtk")) {
            return Platform.MTK;
        }else if(Barcode2DSHardwareInfo.getPlatform().contains("qcom")){
            return Platform.QUACOMM;
        }

        // Reached when neither substring matches, returning null.
        return Platform.CURRENT;
    }

    /**
     * Holds the key/value pairs read from the config file; the static block uses only the model.
     */
    static class DeviceInfo {
        private String model;
        private String uart;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getUart() {
            return uart;
        }

        public void setUart(String uart) {
            this.uart = uart;
        }
    }

    /**
     * Reads PDAConfig.txt from the root of external storage as a Java properties file. It returns
     * null when the file is absent or loading fails, and otherwise returns a DeviceInfo whose
     * fields may still be null.
     */
    public static DeviceInfo getDeviceInfoFromFile() {

        String configPath = Environment.getExternalStorageDirectory() + File.separator + "PDAConfig.txt";
        Log.i(TAG, "getDeviceInfoFromFile configPath=" + configPath);
        File file = new File(configPath);
        // A missing file gives null, which sends the static block to the system property.
        if (!file.exists()) {
            return null;
        }

        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            DeviceInfo deviceinfo = new DeviceInfo();
            fis = new FileInputStream(configPath);
            prop.load(fis);
            String model = prop.getProperty("model");
            // An empty model value leaves the DeviceInfo model null, so the static block still
            // falls back to the system property.
            if(model != null && !model.isEmpty()){
                deviceinfo.setModel(model);
            }
            Log.i(TAG, "getDeviceInfoFromFile====> model=" + model);
            String uart = prop.getProperty("uart");
            // The uart value is stored under the same non-empty model check, so with no model it
            // is dropped even when present.
            if(model != null && !model.isEmpty()){
                deviceinfo.setUart(uart);
            }
            Log.i(TAG, "getDeviceInfoFromFile====> uart=" + uart);

            return deviceinfo;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including after a load failure, and a close
            // failure is only printed.
            try {
                if(fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception was caught above.
        return null;
    }

    private static boolean isAndroid90() {
        return Build.VERSION.SDK_INT == 28;
    }

    /**
     * Builds the network form with port 8888. Device name, uart and IP stay null and the baud rate
     * stays 0 until the setters are called.
     */
    public static DeviceConfiguration builderUrx() {
        return new DeviceConfiguration(8888);
    }

    private DeviceConfiguration(int port){
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns null until setIP is called; no builder assigns an address.
     */
    public String getIP() {
        return ipString;
    }

    public void setIP(String ipString) {
        this.ipString = ipString;
    }
}
