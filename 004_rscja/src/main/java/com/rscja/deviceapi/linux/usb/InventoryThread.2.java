package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.RepeatTagFilter;

/**
 * Polls the owner's tag buffer until stopThread and passes each tag to the inventory callback.
 */
class InventoryThread extends Thread {
    boolean isStop = false;
    public InventoryThread( UsbLinuxDeviceAPI api) {
        super();
        owner = api;
        isStop = false;
    } 
	Object objLockObject = new Object ();
    int count = 0;
    final UsbLinuxDeviceAPI owner; 

    @Override
    public 
    void run() {
        while (!isStop) {
            UHFTAGInfo uhftagInfo = null;
            if((uhftagInfo = owner.readTagFromBuffer()) == null) {
                try {
                    synchronized (objLockObject) {
                        // Waits up to 50 ms when no tag is buffered; stopThread's notifyAll ends
                        // the wait early.
                        objLockObject.wait(50);  
                    }
                } catch (InterruptedException e) { 
                    e.printStackTrace();
                }
                continue;
            }
            // A tag read after a stop request is dropped, not reported.
            if (isStop) {
                break;
            }
            
            if(owner.isFilterRepeatBank >  0 && owner.isFilterRepeatBank <= 3){
                boolean[] repeat = new boolean[1];
                // With filtering on, only tags not yet in uhfinfoList are inserted at the returned
                // index and reported.
                int index = RepeatTagFilter.findInsertIndex(owner.uhfinfoList,uhftagInfo,repeat,owner.isFilterRepeatBank);
                // 重复的标签或无效位置不回调
                if(repeat[0] || index < 0){
                    continue;
                }
                owner.uhfinfoList.add(index,uhftagInfo);
            }
            if(owner.inventoryCallback != null && uhftagInfo != null ){
                owner.inventoryCallback.callback(uhftagInfo);
            } 
        }
    }

    public void stopThread() {
        isStop = true;
        synchronized (objLockObject) {
            objLockObject.notifyAll();
        }
    }
}
