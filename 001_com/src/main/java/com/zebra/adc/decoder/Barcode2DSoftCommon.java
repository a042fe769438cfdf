/*
 * Detects which 2D scan engine the device has and keeps the result in static fields, and keeps
 * small integer states in files on external storage. On the "mtk" platform it reads one line from
 * /proc/wtk_cameraInfo and matches substrings to set the scanner type, the hardware type and the
 * iris flag. On any other platform it reads a video4linux subdevice name chosen by SDK level.
 * Until getBarcodeHardwareType runs, the type fields hold their defaults. Each state file holds a
 * decimal integer and a newline; writers create a missing file first, and readers return negative
 * sentinels on absence or failure.
 */
package com.zebra.adc.decoder;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Shared static state for the 2D soft decoder. getBarcodeHardwareType() fills the type fields, and the
 * state files under external storage hold one decimal integer on their first line.
 */
class Barcode2DSoftCommon {
    /**
     * Copied once when the class loads, so later changes to StringUtility.isDebug are not seen; it
     * only gates the logs in the detection catch block and in writeScannerCameraId.
     */
    private static boolean debugEnabled = StringUtility.isDebug;
    private static String logTag;

    static {
        logTag = StringUtility.TAG + "SoftCommon";
    }

    public static enum HARDWARE_TYPE {
        H_6603,
        MOTOROLA_4500,
        IA400S
    }

    /**
     * Stays MOTOROLA_4500 when detection throws, when the MTK info line is empty, or when the MTK
     * line names a Motorola engine, because that branch sets only the scanner type.
     */
    public static HARDWARE_TYPE currentHardwareType = HARDWARE_TYPE.MOTOROLA_4500;

    public static enum SCANNER_TYPE {
        H_6603,
        H_3601,
        MOTOROLA_4500,
        MOTOROLA_4750,
        MOTOROLA_4710,
        MOTOROLA_4850,
        IA400S
    }

    /**
     * On the non-MTK path this changes only when the SDK is 28 or higher and the model file reads
     * exactly "SE4850"; otherwise it keeps its default or an earlier value.
     */
    public static SCANNER_TYPE currentScannerType = SCANNER_TYPE.MOTOROLA_4500;

    /**
     * Set to false only by the non-MTK branch of detection and never set back to true.
     */
    public static boolean isMTK = true;
    public static int cameraIndex = 1;

    /**
     * Only ever set to true, on a match in the MTK info line, and never reset.
     */
    public static boolean isIris = false;// 是否是虹膜的

    /**
     * These three paths are built once when the class loads, from the external storage directory
     * at that moment.
     */
    public static String scannerIdFilePath = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerId";

    public static String cameraStateFilePath = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerCameraState";

    public static String scannerStateFilePath = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerState";

    /**
     * 检测 硬件型号
     */
    public static void getBarcodeHardwareType() {
        try {
            String platform = DeviceConfiguration.getPlatform();
            // If getPlatform returns null, this call throws and the catch below ends detection
            // with every field unchanged.
            if (platform.equals("mtk")) {
                String model = readMtkScanType();
                if (model != null && !model.isEmpty()) {
                    // "3601" is tested before "6603", so a line containing both yields H_3601.
                    // Both engines share hardware type H_6603.
                    if (model.contains("6603") || model.contains("3601")) {
                        if (model.contains("3601")) {
                            currentScannerType = SCANNER_TYPE.H_3601;
                            Log.i(logTag, "-------currentScannerType=SCANNER_TYPE.H_3601----------");
                        } else {
                            currentScannerType = SCANNER_TYPE.H_6603;
                            Log.i(logTag, "-------currentScannerType=SCANNER_TYPE.H_6603----------");
                        }
                        currentHardwareType = HARDWARE_TYPE.H_6603;
                    } else if (model.contains("FrontCamera:ialengmipiraw")) {
                        currentHardwareType = HARDWARE_TYPE.IA400S;
                        currentScannerType = SCANNER_TYPE.IA400S;
                        Log.i(logTag, "-------currentHardwareType = HARDWARE_TYPE.IA400S----------");
                    } else {
                        // Any other non-empty line counts as a Motorola engine, and unknown text
                        // falls through to MOTOROLA_4710. For example, "BackCamera:xyz" gives
                        // MOTOROLA_4710.
                        if (model.contains("4500")) {
                            currentScannerType = SCANNER_TYPE.MOTOROLA_4500;
                            Log.i(logTag, "-------currentScannerType=SCANNER_TYPE.MOTOROLA_4500----------");
                        } else if (model.contains("4750")) {
                            currentScannerType = SCANNER_TYPE.MOTOROLA_4750;
                            Log.i(logTag, "-------currentScannerType=SCANNER_TYPE.MOTOROLA_4750----------");
                        } else {
                            currentScannerType = SCANNER_TYPE.MOTOROLA_4710;
                            Log.i(logTag, "-------currentScannerType=SCANNER_TYPE.MOTOROLA_4710----------");
                        }
                    }
                    // Runs after whichever engine branch matched, so an iris sensor can be flagged
                    // alongside any scanner type.
                    if (model.contains("BackIris:imx132") || model.contains("FrontIris:imx132")) {
                        isIris = true;
                        Log.i(logTag, "-------isIris=true;----------");
                    }
                }
            } else {
                //qcomm
                Log.d(logTag, "2D ------------qcomm----------------");
                isMTK = false;
                String model;
                // API level 28 and up read subdev18 and then subdev17. Lower levels read subdev19
                // and then subdev18.
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    model = readQualcommScanType90();
                    // Putting the constant first keeps a null from readQualcommModel (missing
                    // file) from throwing. The value is compared untrimmed.
                    if ("SE4850".equals(Barcode2DSoftCommon.readQualcommModel())){
                        currentScannerType = SCANNER_TYPE.MOTOROLA_4850;
                    }
                } else {
                    model = readQualcommScanType70();
                }
                // If both subdevice files are missing, model is null and this call throws into the
                // catch below. By then isMTK is already false, but the hardware type is unchanged.
                if (model.contains("hsm_imager")) {
                    currentHardwareType = HARDWARE_TYPE.H_6603;
                    Log.d(logTag, "------------currentHardwareType=HARDWARE_TYPE.H_6603----------------");
                } else if (model.contains("qcom,enginectrl")) {
                    currentHardwareType = HARDWARE_TYPE.IA400S;
                    Log.d(logTag, "------------ currentHardwareType=HARDWARE_TYPE.IA400S---------------");
                } else {
                    currentHardwareType = HARDWARE_TYPE.MOTOROLA_4500;
                    Log.d(logTag, "------------ currentHardwareType=HARDWARE_TYPE.MOTOROLA_4500---------------");
                }
            }
        } catch (Exception e) {
            // Any exception from either branch ends detection here, and fields assigned before the
            // throw keep their new values.
            if (Barcode2DSoftCommon.debugEnabled)
                Log.i(logTag, "No cameraInfo file found");
        }
    }

    /**
     * Creates the file if it is missing and starts a chmod 0666 so any user can read and write it.
     * exec does not wait for the chmod to finish. The FileOutputStream then truncates the file, so
     * passing 3 leaves exactly "3\n".
     */
    public static void writeScannerCameraId(int scannerId) {
        File file = new File(scannerIdFilePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
                Runtime.getRuntime().exec("chmod 0666 " + scannerIdFilePath);
            } catch (Exception e) {
                if (debugEnabled)
                    Log.w(logTag, "writeScannerCameraId  error: " + e.getMessage());
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write((scannerId + "\n").getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If opening the stream failed, fos is null; the resulting exception is swallowed
                // here.
                fos.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns -3 when the file is absent and -2 when it cannot be read or parsed. An empty file
     * makes readLine return null, and parseInt(null) throws, giving -2. A line such as "1 " also
     * fails to parse.
     */
    public static int readScannerCameraId() {
        File file = new File(scannerIdFilePath);
        if (!file.exists()) {
            return -3;
        }

        int scannerId = -2;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            scannerId = Integer.parseInt(br.readLine());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
                isr.close();
                br.close();
            } catch (Exception e) {
            }
        }

        return scannerId;
    }

    /**
     * Same create, chmod, truncate and write sequence as writeScannerCameraId, on the scanner
     * state file.
     */
    public static void writeScannerState(int state) {
        File file = new File(scannerStateFilePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
                Runtime.getRuntime().exec("chmod 0666 " + scannerStateFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write((state + "\n").getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns -1 both when the file is missing and when parsing fails, so a caller cannot tell
     * those two cases apart from a stored -1.
     */
    public static int readCameraState() {
        File file = new File(cameraStateFilePath);
        if (!file.exists()) {
            return -1;
        }

        int state = -1;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            state = Integer.parseInt(br.readLine());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
                isr.close();
                br.close();
            } catch (Exception e) {
            }
        }

        return state;
    }

    /**
     * Stores the value that readCameraState parses back, as one decimal line.
     */
    public static void writeCameraState(int state) {
        File file = new File(cameraStateFilePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
                Runtime.getRuntime().exec("chmod 0666 " + cameraStateFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write((state + "\n").getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Returns the first line of the model number file, or null when the file is absent.
     */
    public static String readQualcommModel() {
        Log.d(Barcode2DSoftCommon.logTag, "ReadQualcommScanType2");
        return readFileLine("/sys/class/misc/sdl_control/model_number");
    }
    /**
     * Falls back to subdev17 when subdev18 is missing (null) or has an empty first line.
     */
    public static String readQualcommScanType90() {
        Log.d(Barcode2DSoftCommon.logTag, "ReadQualcommScanType90");
        String data = Barcode2DSoftCommon.readFileLine("/sys/class/video4linux/v4l-subdev18/name");
        if (data == null || data.isEmpty()) {
            data = Barcode2DSoftCommon.readFileLine("/sys/class/video4linux/v4l-subdev17/name");
        }
        return data;
    }

    public static String readQualcommScanType70() {
        Log.d(Barcode2DSoftCommon.logTag, "ReadQualcommScanType70");
        String data = Barcode2DSoftCommon.readFileLine("/sys/class/video4linux/v4l-subdev19/name");
        if (data == null || data.isEmpty()) {
            data = Barcode2DSoftCommon.readFileLine("/sys/class/video4linux/v4l-subdev18/name");
        }
        return data;
    }

    /**
     * Returns null when the path does not exist, null when the file is empty (readLine at end of
     * stream), "" when reading throws, and otherwise the first line without trimming. Callers must
     * therefore handle both null and "".
     */
    public static String readFileLine(String path) {
        String data = "";
        Log.d(Barcode2DSoftCommon.logTag, "path" + path);
        File file = new File(path);
        if (!file.exists()) {
            Log.d(Barcode2DSoftCommon.logTag, "ReadQualcommScanType ==> 找不到路径:" + path);
            return null;
        }
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            data = br.readLine();
            Log.d(Barcode2DSoftCommon.logTag, "ReadFile ==> data=" + data);
        } catch (Exception ex) {
            Log.e(Barcode2DSoftCommon.logTag, "ReadFile ==>ex=" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Each stream is closed separately under its own null check, so a failure closing one
            // does not skip the others.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ex) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                }
            }
        }
        return data;
    }

    /**
     * Returns "" when /proc/wtk_cameraInfo is absent or reading throws, and null when the file is
     * empty. getBarcodeHardwareType checks for both before matching. Only the first line is
     * returned, so every substring the detection tests for must appear on that line.
     */
    public static String readMtkScanType() {
        Log.i(Barcode2DSoftCommon.logTag, "-------ReadMTKScanType----------");
        String data = "";
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            File file = new File("/proc/wtk_cameraInfo");
            if (file.exists()) {
                fis = new FileInputStream("/proc/wtk_cameraInfo");
                isr = new InputStreamReader(fis);
                // The reader is given a 4 KiB buffer; readLine still returns the whole first line
                // even if it is longer.
                br = new BufferedReader(isr, 4 * 1024);
                String buf = null;
                buf = br.readLine();
                data = buf;
                Log.i(Barcode2DSoftCommon.logTag, "ReadMTKScanType:" + data);
            }
        } catch (Exception ex) {
            Log.i(Barcode2DSoftCommon.logTag, "-------ReadMTKScanType----------ex=" + ex.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
            if (fis != null) {
                try {
                    isr.close();
                } catch (Exception ex) {
                }
            }
            if (fis != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                }
            }
        }
        return data;
    }
}
