/*
 * Works out, when the class loads, which handheld model this Android device is and which serial
 * device paths belong to it, then hands out connection settings for each peripheral. The static
 * initializer reads a dotted descriptor from a PDAConfig.txt properties file, or else from the
 * ro.cw.model2 or ro.cw.model system properties. It splits that descriptor into platform, chip and
 * model parts and rewrites the static model, uart path and 2D baud rate fields. Without such a
 * descriptor it matches substrings of Build.DISPLAY instead. The static builder methods read those
 * fields to create instances holding a device name, uart path and baud rate, and getPlatform
 * reports the platform chosen.
 */
package com.rscja.deviceapi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Instances are created only through the static builders or builderUrx, since both constructors
 * are private; the static state they draw on is settled once by the static block below.
 */
public class DeviceConfiguration {
    private final static String TAG = StringUtility.TAG_PREFIX + "DeviceCon";

    /**
     * Starts as the upper-cased Build.DISPLAY and is overwritten by the static block with either
     * the third part of the descriptor or one of the unified model constants, so its final value
     * depends on which branch matched.
     */
    private static String model = Build.DISPLAY.toUpperCase();

    /**
     * Baud rate handed to builder2DConfiguration; only the mtk 6735/6737 C6000 branch raises it
     * from 9600 to 115200.
     */
    private static int Barcode2D_baudrate = 9600;
    private static String uartPath_2D = "/dev/ttyMT3";
    /**
     * Stays null unless the mtk 6763 branch sets it, in which case builder1DConfiguration prefers
     * it over uartPath.
     */
    private static String uartPath_1D;
    private static final String uart_mtk = "/dev/ttyMT3";
    private static final String uart_mtk_6735 = "/dev/ttyMT2";
    private static final String uart_mtk_ttyMT0 = "/dev/ttyMT0";
    private static final String uart_mtk_2 = "/dev/ttyMT1";
    private static final String uart_msm = "/dev/ttyHSL1";
    private static final String uart_msm_ttyHS0 = "/dev/ttyHS0";
    private static final String uart_msm_ttyHS1 = "/dev/ttyHS1";
    /**
     * Shared default serial path that most builders fall back on; the static block replaces it per
     * model, and it keeps /dev/ttyMT3 when no branch touches it.
     */
    private static String uartPath = uart_mtk;
    /**
     * An empty string here means "no separate path", and builderUHFConfiguration then uses
     * uartPath instead.
     */
    private static String uartPath_UHF = "";
    /**
     * Only the mtk 6735 C72 branch fills this; builderRFIDConfiguration tests it with isEmpty, so
     * it must stay non-null.
     */
    private static String uartPath_RFID = "";
    /**
     * Left empty unless an A8 branch (or the A4 branch on Android 9) assigns it, and
     * builderA8ExtendedUartConfiguration returns it as it stands.
     */
    private static String uartPath_A8ExpandUart = "";

    private static final String uart_Fingerprint_mtk = "/dev/ttyMT0";
    private static final String uart_Fingerprint_msm = "/dev/ttyHSL1";
    private static final String uart_Fingerprint_ttySHL0= "/dev/ttyHSL0";
    private static String uartPath_Fingerprint = uart_Fingerprint_mtk;



    /**
     * Platform names and chip identifiers used while parsing the descriptor, plus the platform the
     * static block detected.
     */
    public static class Platform{
        public static final String QUALCOMM = "qualcomm";
        public static final String MTK = "mtk";

        /**
         * Never assigned, so it holds null and works as the "not detected" marker that getPlatform
         * compares against.
         */
        private static String unsetPlatform;
        /**
         * Set to MTK or QUALCOMM only when the descriptor has at least three dot-separated parts
         * and its first part is exactly "mtk" or "qualcomm"; otherwise it keeps the null of
         * unsetPlatform.
         */
        private static String currentPlatform = unsetPlatform;

        /**
         * Compared against the lower-cased chip part of a qualcomm descriptor, for example
         * "qualcomm.sm6115.C66".
         */
        public static final String SM6115 = "sm6115";
        public static final String SMD450 = "smd450";
        public static final String SOC_8953 = "8953";

        public static final String QCM2150 = "qcm2150";
    }

    /**
     * Maps the name "i760" in any letter case to "C4000"; every other value is returned
     * upper-cased, so the unified constants come back unchanged.
     */
    public static String getModel() {
        if(model.equalsIgnoreCase("i760"))
            return "C4000";
        Log.i(TAG, "getModel() model="+model);
        return model.toUpperCase();
    }

    //统一型号定义 begin
    public static String C6000_6735 = "C6000_6735";
    /**
     * These non-final constants are declared above the static block on purpose: static
     * initializers run in text order, so moving them below it would leave model set to null by the
     * branches that copy them.
     */
    public static String H100_6735 = "H100_6735";
    public static String C70_6735 = "C70_6735";
    public static String C72_6735 = "C72_6735";
    public static String C76_6735 = "C76_6735";

    public static String C70_6763 = "C70_6763";
    public static String C71_6763 = "C71_6763";
    public static String C72_6763 = "C72_6763";

    public static String C6000_8909 = "C6000_8909";
    public static String C4050_8909 = "C4050_8909";
    public static String C4000_6582 = "C4000_6582";
    public static String C4050_6582 = "C4050_6582";
    public static String C4000_6577 = "C4000_6577";

    public static final String P80_8953 = "P80_8953";
    public static final String P80_8953_90 = "P80_8953_90";

    public static final String H100_8953 = "H100_8953";

    public static final String C66_8953 = "C66_8953";
    public static final String C66P_SM6115_110 = "C66P_SM6115_110";
    public static final String C61_SMD450_90 = "C61_SMD450_90";
    public static final String C61P_SM6115_110 = "C61P_SM6115_110";
    public static final String C66_SMD450_90 = "C66_SMD450_90";
    public static final String C60_SMD450_100 = "C60_SMD450_100";
    public static final String C60_QCM2150_100 = "C60_QCM2150_100";


    public static String A8_8909 = "A8_8909";
    public static String A8_8953_90 = "A8_8953_90";
    public static String A4_8953_90 = "A4_8953_90";
    //统一型号定义 end

    static{
        // The file takes priority; when it is missing or unreadable the helper returns null, and
        // the empty platformString makes the property lookups below run.
        DeviceInfo deviceInfo = getDeviceInfoFromFile();
        String platformString = "";
        if (deviceInfo != null && deviceInfo.getModel2() != null && deviceInfo.getModel2().length() > 0) {
            platformString = deviceInfo.getModel2();
        }

        if (platformString == null || platformString.isEmpty()) {
            try {
                // android.os.SystemProperties is not public SDK API, so it is reached by
                // reflection. Any failure is swallowed and leaves platformString empty, which
                // hands control to the next source.
                @SuppressLint("PrivateApi") Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                //参数类型
                @SuppressLint("DiscouragedPrivateApi") Method getMethod = systemProperties.getDeclaredMethod("get", new Class[] { String.class });
                // The descriptor is expected in the form platform.chip.model, for example
                // "mtk.6735.C6000".
                platformString = (String) getMethod.invoke(null, new Object[] { "ro.cw.model2" });
                Log.d(TAG, "cw.model2:" + platformString);
            } catch (Exception e) {
                // property not available
            }
        }


        // Second fallback, used only when neither the file nor ro.cw.model2 produced a value.
        if (platformString == null || platformString.isEmpty()) {
            try {
                @SuppressLint("PrivateApi") Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                //参数类型
                @SuppressLint("DiscouragedPrivateApi") Method getMethod = systemProperties.getDeclaredMethod("get", new Class[] { String.class });
                platformString = (String) getMethod.invoke(null, new Object[] { "ro.cw.model" });
                Log.d(TAG, "cw.model:" + platformString);
            } catch (Exception e) {
                // property not available
            }
        }


        Log.d(TAG, "最终cw.model:" + platformString);
        // Descriptors with fewer than three dot-separated parts, or none at all, skip to the
        // Build.DISPLAY substring matching in the final else chain.
        if (platformString != null && !platformString.equals("") && platformString.split("\\.").length >= 3) {
            String[] platform = platformString.split("\\.");

            // Element 2 becomes the model first, and the branches below refine it. With
            // "mtk.6735.C6000" the model is first "C6000", then C6000_6735, with uart /dev/ttyMT2
            // and a 2D baud rate of 115200.
            model = platform[2].toUpperCase();
            if (platform[0].equals("mtk")) {
                Platform.currentPlatform = Platform.MTK;
                // The 6735 test needs an exact match, while 6737 only needs to appear somewhere in
                // the chip part. Both lead to the same model table, and a model matching none of
                // the cases keeps its raw name and the default paths.
                if (platform[1].equals("6735") || platform[1].contains("6737")) {
                    // The checks use contains and run in order, so a name holding both "C70" and
                    // "C72" resolves to whichever test comes first.
                    if(model.contains("C6000")) {
                        uartPath = uart_mtk_6735;
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                        model = C6000_6735;
                        uartPath_2D = uart_mtk_6735;
                        Barcode2D_baudrate = 115200;
                    }
                    else if(model.contains("C70")){
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_mtk;
                        model = C70_6735;
                    }
                    else if(model.contains("H100")) {
                        model = H100_6735;
                    }
                    else if(model.contains("C72")) {
                        uartPath_RFID = uart_mtk_ttyMT0;
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_mtk;
                        model = C72_6735;
                    }
                    else if(model.contains("C75")) {
                        uartPath = uart_mtk;
                        model = "C75_6735";
                    }
                    else if(model.contains("C76")) {
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_mtk;
                        model = C76_6735;
                    }

                } else if (platform[1].equals("6582")) {
                    if (model.contains("C4000")) {
                        model = C4000_6582;
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                    }else if(model.contains("C4050")) {
                        model = C4050_6582;
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                    }
                }else if(platform[1].equals("6577")) {
                        model = C4000_6577;
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                }
                else if(platform[1].contains("6763")){
                    if(model.contains("C70")){
                        model = C70_6763;
                        uartPath = uart_mtk_2;
                        uartPath_Fingerprint = uart_mtk_2;
                        uartPath_2D = uart_mtk_ttyMT0;
                        uartPath_1D =  uart_mtk_ttyMT0;
                    }else if(model.contains("C71")){
                        model = C71_6763;
                        uartPath = uart_mtk_2;
                        uartPath_Fingerprint = uart_mtk_2;
                        uartPath_2D = uart_mtk_ttyMT0;
                        uartPath_1D =  uart_mtk_ttyMT0;
                    }
                    else if(model.contains("C72")) {
                        model = C72_6763;
                        uartPath = uart_mtk_2;
                        uartPath_Fingerprint = uart_mtk_2;
                        uartPath_2D = uart_mtk_ttyMT0;
                        uartPath_1D =  uart_mtk_ttyMT0;
                    }
                }
            } else if (platform[0].equals("qualcomm")) {
                // Chip names are lower-cased for the C60, C66 and C61 tests, but the 8909, 8953
                // and smd450 tests further down compare platform[1] as it appears in the
                // descriptor.
                Platform.currentPlatform = Platform.QUALCOMM;
                String cpuType = platform[1].toLowerCase();
                Log.d(TAG, "cpuType:" + cpuType);

                // Only an exact "C60" matches here, so a name such as "C60X" falls through to the
                // C66, C61 and chip checks. For example, "qualcomm.qcm2150.C60" gives
                // C60_QCM2150_100 and leaves the paths at their defaults.
                if(model.equals("C60")){
                    if(cpuType.equals("qcm2150")){
                        model = C60_QCM2150_100;
                    } else if(cpuType.equals("smd450")){
                        model = C60_SMD450_100;
                    }

                } else if(model.contains("C66")){
                    if(cpuType.equals("sm6115")){
                        model = C66P_SM6115_110;
                        uartPath = uart_msm_ttyHS1;
                        uartPath_UHF = uart_msm_ttyHS1;
                        uartPath_Fingerprint = uart_msm_ttyHS1;
                    } else if(cpuType.equals("8953")){
                        model = C66_8953;
                        uartPath = uart_msm_ttyHS0;
                        uartPath_Fingerprint = uart_msm_ttyHS0;
                    } else if(cpuType.equals("smd450")){
                        model = C66_SMD450_90;
                        uartPath = uart_msm_ttyHS0;
                        uartPath_UHF = uart_msm_ttyHS0;
                        uartPath_Fingerprint = uart_msm_ttyHS0;
                    }

                } else if(model.contains("C61")){
                    if(cpuType.equals("smd450")){
                        model = C61_SMD450_90;
                        uartPath = uart_msm_ttyHS0;
                        uartPath_UHF = uart_msm_ttyHS0;
                        uartPath_Fingerprint = uart_msm_ttyHS0;

                    } else if(cpuType.equals("sm6115")){
                        model = C61P_SM6115_110;
                        uartPath = uart_msm_ttyHS0;
                        uartPath_UHF = uart_msm_ttyHS0;
                        uartPath_Fingerprint = uart_msm_ttyHS0;
                    }
                } else if (platform[1].equals("8909")) {
                    // Reached only when the model matched none of the C60, C66 or C61 tests above,
                    // because those tests come first in the chain.
                    if (model.contains("C6000")) {
                        model = C6000_8909;
                        uartPath = uart_msm;
                        uartPath_Fingerprint = uart_Fingerprint_msm;
                    } else if (model.contains("C4050")) {
                        model = C4050_8909;
                        uartPath = uart_msm;
                        uartPath_Fingerprint = uart_Fingerprint_msm;
                    } else if (model.contains("A8")) {
                        model = A8_8909;
                        uartPath = uart_msm;
                        uartPath_A8ExpandUart = uart_Fingerprint_ttySHL0;
                    }
                } else if (platform[1].equals("8953")) {
                    if(model.contains("P80")) {
                        // The P80 and A8 variants on the 8953 chip take different serial paths
                        // depending on whether the OS is Android 9. A8 and A4 devices on other
                        // versions keep the raw model name and the default paths.
                        if(isAndroid90()) {
                            Log.d(TAG," cw.model3: "+P80_8953_90);
                            model = P80_8953_90;
                            uartPath = "/dev/ttyMSM2";
                            uartPath_Fingerprint = "/dev/ttyMSM1";
                            uartPath_UHF = "/dev/ttyMSM2";
                        }else{
                            model = P80_8953;
                            uartPath = uart_Fingerprint_ttySHL0;
                            uartPath_Fingerprint = uart_Fingerprint_ttySHL0;
                        }
                    } else if(model.contains("H100Q")) {
                        model = H100_8953;
                        uartPath = uart_Fingerprint_ttySHL0;
                        uartPath_Fingerprint = uart_Fingerprint_ttySHL0;
                    }else if (model.contains("A8")) {
                        if (isAndroid90()) {
                            model = A8_8953_90;
                            uartPath = "/dev/ttyMSM2";
                            uartPath_Fingerprint = "/dev/ttyMSM1";
                            uartPath_UHF = "/dev/ttyMSM2";
                            uartPath_A8ExpandUart = "/dev/ttyMSM1";
                        }
                    }else if (model.contains("A4")) {
                        if (isAndroid90()) {
                            model = A8_8953_90;
                            uartPath = "/dev/ttyMSM2";
                            uartPath_Fingerprint = "/dev/ttyMSM1";
                            uartPath_UHF = "/dev/ttyMSM2";
                            uartPath_A8ExpandUart = "/dev/ttyMSM1";
                        }
                    }
                }else if(platform[1].equals("smd450")){
                    if(model.contains("P80")) {
                        model = "P80_SMD450";
                        uartPath = uart_Fingerprint_ttySHL0;
                        uartPath_Fingerprint = uart_Fingerprint_ttySHL0;
                    }
                }
            }
        } else if (model.contains("C4000")) {
                // From here on model still holds the upper-cased Build.DISPLAY, and the first
                // substring that matches in this chain decides the result.
                model = C4000_6577;
                uartPath = uart_mtk;
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            } else if (model.contains("40006577")) {
                model = C4000_6577;
                uartPath = uart_mtk;
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            }else if(model.contains("40006582")) {
                model = C4000_6582;
                uartPath = uart_mtk;
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            }else if(model.contains("40506582")) {
                model = C4050_6582;
                uartPath = uart_mtk;
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            } else if (model.contains("40508909")) {
                model = C4050_8909;
                uartPath = uart_msm;
                uartPath_Fingerprint = uart_Fingerprint_msm;
            }else if (model.contains("60008909")) {
                model = C6000_8909;
                uartPath = uart_msm;
                uartPath_Fingerprint = uart_Fingerprint_msm;
            }else if(model.contains("6735")){
                    // The order matters because these are substring tests: a display string
                    // containing "6735" and "100" becomes H100_6735 before the "72" test is tried.
                    if(model.contains("6000")) {
                        model = C6000_6735;
                        uartPath = uart_mtk_6735;
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                    }
                    else if(model.contains("100")) {
                        model = H100_6735;
                    }
                    else if(model.contains("72")) {
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_mtk;
                        model = C72_6735;
                    }
                    else if(model.contains("70S") || model.contains("70E") || model.contains("70F")) {
                        uartPath = uart_mtk;
                        uartPath_Fingerprint = uart_mtk;
                        model = C70_6735;
                    }
            }
            else if (model.contains("20151118")) {
                model = C4050_8909;
                uartPath = uart_msm;
                uartPath_Fingerprint = uart_Fingerprint_msm;
            } else {
                // Catch-all when nothing matched. The model becomes C4000_6735 with the mtk
                // default paths, but currentPlatform stays unset.
                model = "C4000_6735";
                uartPath = uart_mtk;
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            }

        // Logs the final outcome of all branches, which is the state every builder will read from
        // then on.
        Log.i(TAG, String.format("model=%s,uartPath=%s,uartPath_Fingerprint=%s,uartPath_RFID=%s",model,uartPath,uartPath_Fingerprint,uartPath_RFID));
    }

    /**
     * Instance settings filled by the private constructors and changeable later through the
     * setters.
     */
    private String deviceName;

    private String uart;

    private int baudrate;

    /**
     * Holds the two values read from PDAConfig.txt; getModel2 returns the model line, which the
     * static block treats as the full dotted descriptor.
     */
    static class DeviceInfo{

        private String model;
        private String uart;

        public String getModel2() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        /**
         * Returns the "uart" property; the static block reads only the model value and never calls
         * this.
         */
        public String getUart2() {
            return uart;
        }

        public void setUart2(String uart) {
            this.uart = uart;
        }
    }

    /**
     * Uses 9600 baud on the 6763-specific path when one was set, and otherwise on the shared
     * uartPath.
     */
    public static DeviceConfiguration builder1DConfiguration() throws ConfigurationException {
        if(uartPath_1D != null && uartPath_1D.length() > 0){
            return new DeviceConfiguration(getModel(), uartPath_1D, 9600);
        }

        return new DeviceConfiguration(getModel(), uartPath, 9600);
    }

    /**
     * The baud rate is 9600 unless the static block chose the 6735 C6000 setting of 115200.
     */
    public static DeviceConfiguration builder2DConfiguration() throws ConfigurationException {
        return new DeviceConfiguration(getModel(), uartPath_2D, Barcode2D_baudrate);
    }

    /**
     * Always 115200 baud. The RFID path is used only where the static block set one, which is only
     * C72 on 6735, and otherwise the shared uartPath.
     */
    public static DeviceConfiguration builderRFIDConfiguration() throws ConfigurationException{
        if(uartPath_RFID.isEmpty())
            return new DeviceConfiguration(getModel(), uartPath, 115200);
        else
            return new DeviceConfiguration(getModel(), uartPath_RFID, 115200);
    }

    /**
     * A8扩展串口
     */

    public static DeviceConfiguration builderA8ExtendedUartConfiguration() throws ConfigurationException{
            // May return an empty uart string on devices where no A8 branch assigned the expansion
            // path.
            return new DeviceConfiguration(getModel(), uartPath_A8ExpandUart, 115200);
    }

    public static DeviceConfiguration builderUHFConfiguration() throws ConfigurationException{
        // Same fallback pattern as RFID: an empty UHF path means the shared uartPath, and the baud
        // rate is 115200 either way.
        if(uartPath_UHF.equals(""))
            return new DeviceConfiguration(getModel(), uartPath, 115200);
        else
            return new DeviceConfiguration(getModel(), uartPath_UHF, 115200);
    }

    public static DeviceConfiguration builderPrinterConfiguration() throws ConfigurationException {
        return new DeviceConfiguration(getModel(), uartPath, 9600);
    }

    /**
     * Uses 57600 baud on the fingerprint path, which the static block often sets equal to
     * uartPath.
     */
    public static DeviceConfiguration builderFingerprintConfiguration() throws ConfigurationException{
        return new DeviceConfiguration(getModel(), uartPath_Fingerprint, 57600);
    }

    public static DeviceConfiguration builderLFConfiguration() throws ConfigurationException {
        Log.i(TAG, "builderLFConfiguration() DeviceName:"+getModel()+" Uart="+uartPath+" Baudrate="+115200);
        return new DeviceConfiguration(getModel(), uartPath,  115200);
    }

    /**
     * Compares the raw model field, not getModel(), so only an exact "CJ6008909" uses uartPath.
     * Every other model gets /dev/ttyMT1 at 9600 baud.
     */
    public static DeviceConfiguration builderBDConfiguration() throws ConfigurationException {
        if(model.equals("CJ6008909"))
            return new DeviceConfiguration(getModel(), uartPath, 9600);
        else
            return new DeviceConfiguration(getModel(), uart_mtk_2, 9600);
    }

    /**
     * Uses 1200 baud on the shared uartPath, the lowest rate any builder here hands out.
     */
    public static DeviceConfiguration builderInfraredConfiguration() throws ConfigurationException {
        return new DeviceConfiguration(getModel(), uartPath, 1200);
    }

    public static DeviceConfiguration builderDefaultConfiguration() throws ConfigurationException {
        return new DeviceConfiguration(getModel(), uartPath, 115200);
    }

    /**
     * Only stores the three values and does no validation, so an empty or null uart from the
     * static fields passes straight through.
     */
    private DeviceConfiguration(String Device, String Uart, int Baudrate) {
        deviceName = Device;
        uart = Uart;
        baudrate = Baudrate;
    }

    public static boolean isLoadLibrary = true;

    /**
     *
     * @return 返回mtk  或  qualcomm
     */
    public static String getPlatform() {
        // Identity comparison against the null marker: a platform set by the static block is
        // returned directly.
        if(Platform.currentPlatform != Platform.unsetPlatform) {
            Log.i(TAG, "CURRENT_PLATFORM=" + Platform.currentPlatform);
            return Platform.currentPlatform;
        }
        String model = getModel();
        // Without a detected platform it guesses from the resolved model name. For example,
        // "C4050_8909" contains "8909" and yields qualcomm, while "C4000_6735" yields mtk.
        if(model.contains(Platform.SOC_8953)||model.contains("8909")){
            //高通
            Log.i(TAG, "quacomm == true;");
            return Platform.QUALCOMM;
        }else{
            //mtk
            Log.i(TAG, "mtk == true;");
            return Platform.MTK;
        }
    }

    /**
     * Returns null when the file is absent or an I/O error occurs, so callers must handle a
     * missing result.
     */
    public static DeviceInfo getDeviceInfoFromFile() {

        // The file is looked up at the root of primary external storage, so reading it needs
        // storage access, and a failed open is caught below.
        String filePath = Environment.getExternalStorageDirectory() + File.separator + "PDAConfig.txt";
        Log.i(TAG, "getDeviceInfoFromFile configPath=" + filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        Properties p = new Properties();
        FileInputStream in = null;
        try {
            DeviceInfo deviceInfo = new DeviceInfo();
            in = new FileInputStream(filePath);
            // load方法就可以将指定的文件中的属性数据读取到properties集合中
            p.load(in);

            // Properties.getProperty gives null for a missing key, and in that case the model is
            // left unset, so getModel2 returns null.
            String model = p.getProperty("model");
            if(model != null && !model.isEmpty()) {
                deviceInfo.setModel(model);
            }
            Log.i(TAG, "getDeviceInfoFromFile====> model=" + model);

            String uart = p.getProperty("uart");
            // The uart is stored only when a model value is present, so a file holding only a uart
            // line yields a DeviceInfo whose uart is still null.
            if(model != null && !model.isEmpty()) {
                deviceInfo.setUart2(uart);
            }
            Log.i(TAG, "getDeviceInfoFromFile====> uart=" + uart);

            // The finally block closes the stream before this value reaches the caller.
            return deviceInfo;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (in != null) {
                    in.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    @TargetApi(Build.VERSION_CODES.P)
    private static boolean isAndroid90(){
        // True only on API level 28 exactly; newer releases count as not Android 9, so the 8953
        // P80 device takes the older-path branch.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            return true;
        }else{
            return false;
        }
    }


    /**************************urx*************************/
    private String ipString;
    /**
     * Settings for a network configuration, used by instances from builderUrx; they stay unset in
     * instances from the serial builders.
     */
    private int port;

    /**
     * Create a template port configuration
     *
     * @return DeviceConfiguration
     */
    public static DeviceConfiguration builderUrx() {
        // Only the port is set to 8888; name, uart and IP stay null and baud rate 0 until the
        // setters fill them.
        return new DeviceConfiguration(8888);
    }

    private DeviceConfiguration( int port) {
        this.port = port;
    }

    /**
     * Sets the device name.
     *
     * @param deviceName device name
     */
    public void setDeviceName(String deviceName) {
        // The setters change only this instance; the static paths chosen at class load stay as
        // they are.
        this.deviceName = deviceName;
    }

    public void setUart(String uart) {
        this.uart = uart;
    }

    public void setBaudrate(int baudrate) {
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

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns null until setIP is called.
     */
    public String getIP() {
        return ipString;
    }

    public void setIP(String ip) {
        this.ipString = ip;
    }
}
