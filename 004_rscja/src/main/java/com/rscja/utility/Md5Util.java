/*
 * Computes MD5 digests as 32-character lowercase hex strings, either by streaming a file in
 * 4096-byte reads or by feeding a byte array in 4096-byte blocks. Both methods print the stack
 * trace of any exception and return an empty string instead of a digest.
 */
package com.rscja.utility;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

public final class Md5Util {

    /**
     * 获取指定文件的MD5值
     *
     * @param filename 文件路径
     * @return 文件MD5码
     */
    public static String fileMd5(String filename) {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(filename));
            int len = -1;
            byte[] b = new byte[4096];
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Only the len bytes actually read are fed in, so a short final read does not hash
            // leftover buffer content.
            while ((len = in.read(b)) != -1) {
                md.update(b, 0, len);
            }
            in.close();
            // Signum 1 keeps the digest positive; %032x keeps its leading zeros (32 hex digits).
            BigInteger bigInt = new BigInteger(1, md.digest());
            return String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        // This is reached only after an exception, for example a missing file.
        return "";
    }


    private static final int BLOCK_SIZE = 4096;

    /**
     * 获取byte数组的MD5值
     *
     * @param data byte数组
     * @return md5
     */
    public static String bytesMd5(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer;

            // For 10000 bytes, sections is 2, covering offsets 0..4096 and 4096..8192, and the
            // remaining 1808 bytes from 8192 are hashed below; i << 12 equals i * 4096, which
            // matches BLOCK_SIZE.
            int sections = data.length / BLOCK_SIZE;

            for (int i = 0; i < sections; i++) {
                buffer = Arrays.copyOfRange(data, i << 12, (i << 12) + BLOCK_SIZE);
                md.update(buffer, 0, buffer.length);
            }

            // An empty array gives 0 sections and no remainder, so the result is the digest of no
            // input; a null array throws inside the try and yields the empty string.
            int lastSegment = data.length % BLOCK_SIZE;
            if (lastSegment > 0) {
                buffer = Arrays.copyOfRange(data, data.length - lastSegment, data.length);
                md.update(buffer, 0, buffer.length);
            }

            BigInteger bigInt = new BigInteger(1, md.digest());
            return String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
