package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.UhfTagSearch;

/**
 * Polls the owner for tags until stopped, drops repeats when a filter bank is set, and hands each
 * remaining tag to the owner's callback.
 */
class InventoryThread extends Thread {
    final UsbLinux owner;
    boolean isStop = false;
    Object objLockObject = new Object();

    public InventoryThread(UsbLinux owner) {
        super();
        this.owner = owner;
        isStop = false;
    }

    @Override
    public void run() {
        System.out.println("InventoryThread run begin");
        UHFTAGInfo data = null;
        while (!isStop) {
            data = owner.readTagFromBuffer();
            if (data == null) {
                try {
                    synchronized (objLockObject) {
                        // With no tag waiting it sleeps up to 50 ms instead of spinning; the
                        // notifyAll in stopThread ends the wait at once.
                        objLockObject.wait(50L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            } else if (isStop) {
                break;
            }

            if (owner.isFilterRepeatBank > 0 && owner.isFilterRepeatBank <= 3) {
                boolean[] isContinue = new boolean[1];
                // isContinue is set when the tag is already listed. Otherwise a non-negative
                // result is the insert position that keeps the list ordered for later searches,
                // and a negative one drops the tag.
                int start = UhfTagSearch.binarySearch(owner.uhfinfoList, data, isContinue, owner.isFilterRepeatBank);
                if (isContinue[0]) {
                    continue;
                }

                if (start >= 0) {
                    owner.uhfinfoList.add(start, data);
                } else {
                    continue;
                }
            }

            if (owner.inventoryCallback != null)
                owner.inventoryCallback.callback(data);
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
