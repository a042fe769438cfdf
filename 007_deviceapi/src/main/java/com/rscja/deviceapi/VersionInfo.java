/*
 * Returns a fixed version string that is built into the code.
 */
package com.rscja.deviceapi;

/**
 * 获取版本信息
 */
public class VersionInfo {
    public static String getVersion() {
        return "ver20210618";
    }
}
