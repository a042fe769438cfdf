/*
 * Returns a fixed version label string for this device library.
 */
package com.rscja.deviceapi;

public class VersionInfo {
    public static String getVersion() {
        return "ver20210202";
    }
}
