/*
 * Keeps one shared loader that checks a native library file exists and then hands out the JNA
 * proxy declared in LinuxUHFAndHFAPI. setLibraryPath has to come before the first loadApi, because
 * that call fixes which file gets loaded.
 */
package com.rscja.deviceapi.linux;

import java.io.File;

public class LinuxApiLoader {
    private static LinuxApiLoader instance = null;
    private LinuxUHFAndHFAPI api = null;
    /**
     * Built once from the JVM working directory, so a process started in directory D looks for
     * D/libTagReader.so.
     */
    public static final String defaultPath = new File("").getAbsolutePath() + File.separator + "libTagReader.so";
    protected static String libraryPath = defaultPath;

    private LinuxApiLoader() {

    }

    public static synchronized LinuxApiLoader getInstance() {
        if (instance == null) {
            synchronized (LinuxApiLoader.class) {
                if (instance == null) {
                    instance = new LinuxApiLoader();
                }
            }
        }
        return instance;
    }

    public final boolean isLoaded() {
        if (api == null) {
            return false;
        } else {
            return true;
        }
    }

    public final void setLibraryPath(String libraryPath) {
        LinuxApiLoader.libraryPath = libraryPath;
    }

    public final LinuxUHFAndHFAPI loadApi() {
        if (api == null) {
            System.out.println("so path=" + libraryPath);
            // Only the existence of the file is checked here. A missing file throws before the
            // proxy is touched, and api stays null, so a later call checks again.
            if (!new File(libraryPath).exists())
                throw new RuntimeException("not found in resource path (" + libraryPath + ")");
            synchronized (LinuxApiLoader.class) {
                if (api == null)
                    api = LinuxUHFAndHFAPI.instantce;
            }

        }
        return api;
    }
}
