/*
 * Runs a background connection check for SPUR4Linux. On each pass it queries the software version,
 * unless the owner has paused checking. The owner pauses by clearing isCheck under a lock on this
 * thread and then polls isComplete, so a query and a user command never run on the port at the
 * same time.
 */
package com.rscja.deviceapi.linux.serialport;

import java.util.Arrays;

/**
 * Reads the version every 2 seconds while isCheck is set. After 8 failures in a row, about 16
 * seconds, it frees the reader, which reports DISCONNECTED, and ends. Any success resets the count.
 */
class CheckConnectionState extends Thread {
    volatile boolean isRuning = false;
    private int ErrorCount = 0;
    volatile boolean isCheck = false;
    volatile boolean isComplete = true;
    final SPUR4Linux owner;

    CheckConnectionState(SPUR4Linux owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        while (isRuning) {
            synchronized (this) {
                // The same lock guards the owner's clearing of isCheck, so once the owner leaves
                // its block, no new query can start.
                if (isCheck) isComplete = false;
            }
            if (!isComplete) {
                String version = getVersion();
                // Set before the failure handling, so a waiting owner is released even on the pass
                // that ends the loop.
                isComplete = true;
                String name1 = version;
                if (name1 == null || name1.isEmpty()) {
                    System.out.println("Count =" + ErrorCount);
                    ErrorCount++;
                } else {
                    ErrorCount = 0;
                }
                if (ErrorCount >= 8) {
                    System.out.println("串口已经断开!");
                    owner.free();
                    owner.stopCheckConnectionThread();
                    break;
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public String getVersion() {
        byte[] Version = new byte[50];
        int r = owner.linuxUHFAndHFAPI.UHFGetSoftwareVersion(Version);
        if (r == 0) {
            // Version[0] holds the text length, capped at the buffer end: a length byte of 60
            // yields 49 bytes.
            byte[] ver = Arrays.copyOfRange(Version, 1, Math.min((Version[0] & 0xFF) + 1, Version.length));
            return new String(ver);
        }
        return null;
    }
}
