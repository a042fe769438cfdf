/*
 * Returns a fixed build version string for this device API.
 */
package com.rscja.deviceapi;

public class VersionInfo {
    public static String getVersion(){
        return "ver20170721";
    }
}
