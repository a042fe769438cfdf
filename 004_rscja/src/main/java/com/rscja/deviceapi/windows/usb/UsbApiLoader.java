package com.rscja.deviceapi.windows.usb;

import java.io.File;

/**
 * Loads the native UHF/HF library
 */
public class UsbApiLoader {

    private static UsbApiLoader instance = null;

    private WinUHFAndHFAPI library = null;

    /**
     * Resolved against the working directory when this class loads. The backslash separator makes
     * it a Windows path.
     */
    public final static String defaultDllPath = new File("").getAbsolutePath() + "\\UHFAPI.dll";
    /**
     * Read by WinUHFAndHFAPI.instantce when that interface is first initialized.
     */
    protected static String dllPath = defaultDllPath;

    private UsbApiLoader() {

    }

    /**
     * Get the single instance
     */
    public static synchronized UsbApiLoader getInstance() {
        if (instance == null) {
            synchronized (UsbApiLoader.class) {
                if (instance == null) {
                    instance = new UsbApiLoader();
                }
            }
        }
        return instance;
    }

    /**
     * load it or not
     *
     * @return true if the library has been loaded
     */
    public final boolean isLoaded() {
        if (this.library == null)
            return false;
        return true;
    }

    /**
     * Set dll path, used when the library is loaded
     *
     * @param value path value
     */
    public final void setDllPath(String value) {
        dllPath = value;
    }

    public final WinUHFAndHFAPI getLibrary() {
        // The file check runs before the interface is touched. A missing file therefore throws
        // without attempting a load, and a later call with a corrected path can still succeed.
        if (this.library == null) {
            System.out.println("dll path=" + dllPath);
            File uhfDll = new File(dllPath);
            if (!uhfDll.exists()) {
                throw new RuntimeException("not found in resource path (" + dllPath + ")");
            }

            synchronized (UsbApiLoader.class) {
                if (this.library == null) {
                    this.library = WinUHFAndHFAPI.instantce;
                }
            }
        }
        return this.library;
    }

}
