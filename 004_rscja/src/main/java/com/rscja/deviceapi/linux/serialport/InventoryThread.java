package com.rscja.deviceapi.linux.serialport;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.UhfTagSearch;

/**
 * Polls readTagFromBuffer until stopThread. An empty read waits up to 50 ms, and stopThread's
 * notifyAll ends that wait early; stopThread then waits for the loop to exit, unless called from
 * this thread.
 */
class InventoryThread extends Thread {

    volatile boolean isStop = false;
    Object objLockObject = new Object();
    final SPUR4Linux owner;

    public InventoryThread(SPUR4Linux owner) {
        super();
        this.owner = owner;
        isStop = false;
    }

    @Override
    public void run() {
        while (!isStop) {
            UHFTAGInfo strUII = owner.readTagFromBuffer();
            if (strUII == null) {
                try {
                    synchronized (objLockObject) {
                        objLockObject.wait(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            } else {
                if (isStop)
                    break;
                // When binarySearch sets isAdd[0] or returns a negative position, the tag is
                // dropped without a callback. Otherwise it is inserted at that position.
                if (owner.isFilterRepeatBank > 0 && owner.isFilterRepeatBank <= 3) {
                    boolean[] isAdd = new boolean[1];
                    int position = UhfTagSearch.binarySearch(owner.uhfinfoList, strUII, isAdd,owner.isFilterRepeatBank );
                    if (isAdd[0] || position < 0) {
                        continue;
                    }

                    owner.uhfinfoList.add(position, strUII);
                }
                if (owner.inventoryCallback != null)
                    owner.inventoryCallback.callback(strUII);
            }
        }
    }

    public void stopThread() {
        isStop = true;
        synchronized (objLockObject) {
            objLockObject.notifyAll();
        }
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
