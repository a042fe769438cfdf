/*
 * Builds and parses a small set of reader frames on top of UHFProtocolParser: a beep on/off
 * command with its reply check, a frame with sub-command 0x39, and a fixed read-tag command.
 */
package com.rscja.deviceapi;

import com.rscja.utility.StringUtility;

public final class UhfSimpleProtocolParser extends UHFProtocolParser {

    @Override
    public byte[] getBeepSendData(boolean status) {
        byte[] data;
        data = new byte[2];
        data[0] = (byte) 0x07;
        data[1] = status ? (byte)1 : 0;
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseBeepData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        if(tmpData!=null && tmpData.length>0 && tmpData[0]==0x1){
            return true;
        }

        return false;
    }

    @Override
    public byte[] getReadTagSendData() {
        // The read-tag command is a fixed hex string converted to bytes rather than assembled
        // through buildFrame.
        String mDevString = "A55A0008EBE30D0A";
        byte[] data = StringUtility.hexString2Bytes(mDevString);
        return  data;
    }

    public byte[] getCommand57SendData() {
        byte[] data;
        data = new byte[1];
        data[0] = (byte) 0x39;
        return buildFrame(0xA1, data);
    }
}
