/*
 * Singleton facade that forwards scan control and output settings to an IScanner. Every method
 * first calls scanner(context), then passes the context and its arguments through unchanged.
 * scanner(context) picks ScannerBroadcaster when SCANNER_PACKAGE is installed and BroadcastScanner
 * otherwise. No state is kept between calls, so the choice is made again on each call, and
 * installing or removing that package takes effect on the next one.
 */
package com.rscja.barcode;

import android.content.Context;
import android.content.pm.PackageManager;

import com.rscja.scanner.IScanner;
import com.rscja.scanner.utility.BroadcastScanner;
import com.rscja.scanner.utility.ScannerBroadcaster;

/**
 * Steers the keyboard-helper service's scanning by broadcasts. The service in package
 * com.rscja.scanner is told through {@link ScannerBroadcaster}; without it, the older service
 * listening for the implicit broadcasts of {@link BroadcastScanner}.
 */
public class BarcodeUtility {
    /**
     * Package name checked with PackageManager to decide which scanner receives the calls.
     */
    private static final String SCANNER_PACKAGE = "com.rscja.scanner";
    private static final BarcodeUtility instance = new BarcodeUtility();

    public enum ModuleType {
        BARCODE_2D(1);

        /**
         * Function number handed to the scanner for this module; BARCODE_2D carries 1.
         */
        private final int function;

        ModuleType(int function) {
            this.function = function;
        }
    }

    private BarcodeUtility() {
    }

    public static BarcodeUtility getInstance() {
        return instance;
    }

    /**
     * Looks the package up with flags 0, and a NameNotFoundException falls through to
     * BroadcastScanner. A null context skips the lookup, so it also ends with BroadcastScanner,
     * and that null context is still passed on to the scanner's methods.
     */
    private IScanner scanner(Context context) {
        if (context != null) {
            try {
                context.getPackageManager().getPackageInfo(SCANNER_PACKAGE, 0);
                return ScannerBroadcaster.getInstance();
            } catch (PackageManager.NameNotFoundException e) {
                // the older service
            }
        }
        return BroadcastScanner.getInstance();
    }

    /**
     * Opening takes two calls on the same scanner instance, in this order: open first, then
     * enableFunction with the module's function number.
     */
    public void open(Context context, ModuleType type) {
        IScanner scanner = scanner(context);
        scanner.open(context);
        scanner.enableFunction(context, type.function);
    }

    /**
     * Only disables the module's function; the scanner's own open call has no matching close here.
     */
    public void close(Context context, ModuleType type) {
        scanner(context).disableFunction(context, type.function);
    }

    public void startScan(Context context, ModuleType type) {
        scanner(context).startScan(context, type.function);
    }

    public void stopScan(Context context, ModuleType type) {
        scanner(context).stopScan(context, type.function);
    }

    /**
     * The action and data key are handed over as given; scan results are then broadcast under
     * them.
     */
    public void setScanResultBroadcast(Context context, String action, String dataKey) {
        scanner(context).setScanResultBroadcast(context, action, dataKey);
    }

    public void setScanFailureBroadcast(Context context, boolean enable) {
        scanner(context).setScanFailureBroadcast(context, enable);
    }

    public void setReleaseScan(Context context, boolean enable) {
        scanner(context).setReleaseScan(context, enable);
    }

    public void enablePlaySuccessSound(Context context, boolean enable) {
        scanner(context).enablePlaySuccessSound(context, enable);
    }

    public void enablePlayFailureSound(Context context, boolean enable) {
        scanner(context).enablePlayFailureSound(context, enable);
    }

    public void enableVibrate(Context context, boolean enable) {
        scanner(context).enableVibrate(context, enable);
    }

    public void setOutputMode(Context context, int mode) {
        scanner(context).setOutputMode(context, mode);
    }

    public void enableEnter(Context context, boolean enable) {
        scanner(context).enableEnter(context, enable);
    }

    public void enableTAB(Context context, boolean enable) {
        scanner(context).enableTAB(context, enable);
    }

    public void setBarcodeEncodingFormat(Context context, int format) {
        scanner(context).setBarcodeEncodingFormat(context, format);
    }

    public void setPrefix(Context context, String prefix) {
        scanner(context).setPrefix(context, prefix);
    }

    public void setSuffix(Context context, String suffix) {
        scanner(context).setSuffix(context, suffix);
    }

    public void interceptTrimLeft(Context context, int num) {
        scanner(context).interceptTrimLeft(context, num);
    }

    public void interceptTrimRight(Context context, int num) {
        scanner(context).interceptTrimRight(context, num);
    }

    public void filterCharacter(Context context, String chars) {
        scanner(context).filterCharacter(context, chars);
    }

    /**
     * Forwards to the scanner's setContinuousScan, which has a different name from this method.
     */
    public void enableContinuousScan(Context context, boolean enable) {
        scanner(context).setContinuousScan(context, enable);
    }

    public void setScanOutTime(Context context, int time) {
        scanner(context).setScanOutTime(context, time);
    }

    /**
     * The parameter id and value go to the scanner raw, with no range check in this class.
     */
    public void setParam_zebra(Context context, int paramId, int paramValue) {
        scanner(context).setParam_zebra(context, paramId, paramValue);
    }
}
