/*
 * Runs a background loop that pulls decoded tags one at a time from either a UsbLinux or a
 * UsbLinuxDeviceAPI owner, optionally filters them against the owner's tag list, and hands the
 * rest to the owner's inventory callback. Each constructor sets exactly one owner field, and the
 * private accessors pick whichever is non-null. Those accessors read the owner's filter setting,
 * list and callback afresh on every pass. When no tag is ready the loop waits up to 50 ms on
 * objLockObject. stopThread sets the volatile flag and notifies that lock so the loop exits
 * promptly.
 */
package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.utility.UhfTagSearch;

import java.util.List;

class InventoryThread extends Thread {
    final UsbLinux owner;
    final UsbLinuxDeviceAPI apiOwner;
    /**
     * Volatile so a stopThread call from another thread is seen by the loop without further
     * synchronization.
     */
    volatile boolean isStop = false;
    Object objLockObject = new Object();

    public InventoryThread(UsbLinux owner) {
        super();
        this.owner = owner;
        this.apiOwner = null;
        isStop = false;
    }

    public InventoryThread(UsbLinuxDeviceAPI api) {
        super();
        this.owner = null;
        this.apiOwner = api;
        isStop = false;
    }

    private UHFTAGInfo readTag() { return owner != null ? owner.readTagFromBuffer() : apiOwner.readTagFromBuffer(); }

    private int filterBank() { return owner != null ? owner.isFilterRepeatBank : apiOwner.isFilterRepeatBank; }

    private List<UHFTAGInfo> tagList() { return owner != null ? owner.uhfinfoList : apiOwner.uhfinfoList; }

    private IUHFInventoryCallback callback() { return owner != null ? owner.inventoryCallback : apiOwner.inventoryCallback; }

    @Override
    public void run() {
        System.out.println("InventoryThread run begin");
        UHFTAGInfo data = null;
        while (!isStop) {
            data = readTag();
            // A null tag means nothing was available; the short timed wait keeps the loop from
            // spinning, and stopThread's notifyAll cuts it short.
            if (data == null) {
                try {
                    synchronized (objLockObject) {
                        objLockObject.wait(50L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            } else if (isStop) {
                break;
            }

            // Filtering applies only for banks 1 to 3. The tag is dropped when isContinue comes
            // back true or the returned index is negative; otherwise it is inserted into the
            // owner's list at that index and then delivered.
            if (filterBank() > 0 && filterBank() <= 3) {
                boolean[] isContinue = new boolean[1];
                int start = UhfTagSearch.binarySearch(tagList(), data, isContinue, filterBank());
                if (isContinue[0]) {
                    continue;
                }

                if (start >= 0) {
                    tagList().add(start, data);
                } else {
                    continue;
                }
            }

            if (callback() != null)
                callback().callback(data);
        }
        System.out.println("InventoryThread run end");
    }

    public void stopThread() {
        isStop = true;
        synchronized (objLockObject) {
            objLockObject.notifyAll();
        }
    }

}
