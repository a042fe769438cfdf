/*
 * Builds command frames for a UHF reader and parses its replies, passing payloads through the
 * buildFrame and findFrame methods inherited from UHFProtocolParser. Most settings share command
 * code 0xA1, with a leading sub-command byte, and their replies are looked up under 0xA2. A
 * get-reply is accepted only when its first payload byte echoes the sub-command, while set-replies
 * count as success when that byte is 0x01. Antenna setup, antenna work time and soft reset use
 * their own command and reply code pairs instead. Callers send the bytes from a SendData method
 * and pass the raw reply to the matching parse method; the class declares no fields.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.GPIStateEntity;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.interfaces.IUHFReaderProtocolParse;
import com.rscja.utility.LogUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UhfReaderProtocolParser extends UHFProtocolParser implements IUHFReaderProtocolParse {

    public UhfReaderProtocolParser() {
        LogUtility.isDebug();
    }

    /**
     * 设置Ip设置数据
     */
    @Override
    public byte[] setReaderIpSendData(ReaderIPEntity readerIP) {
        // A null IP returns null, so no frame is built.
        if (readerIP.getIp() == null) {
            return null;
        }

        //0x01; ip[0]; ip[1]; ip[2]; ip[3]; port_h; port_l; mask[0]; mask[1]; mask[2]; mask[3]; geteway[0] geteway[1] geteway[2] geteway[3];
        byte[] data;

        String[] ipaddrs = readerIP.getIp().split("\\.");
        data = new byte[7];
        data[0] = (byte) 0x01;
        data[1] = (byte) Integer.parseInt(ipaddrs[0]);
        data[2] = (byte) Integer.parseInt(ipaddrs[1]);
        data[3] = (byte) Integer.parseInt(ipaddrs[2]);
        data[4] = (byte) Integer.parseInt(ipaddrs[3]);
        // The port goes big-endian into two bytes, keeping only its low 16 bits: 8080 (0x1F90)
        // becomes 0x1F then 0x90.
        data[5] = (byte) (readerIP.getPort() >> 8);
        data[6] = (byte) (readerIP.getPort());

        // Mask and gateway are appended only when both are non-empty. Otherwise the 7-byte payload
        // is sent, and the reader receives neither.
        if (readerIP.getSubnetMask() != null && !readerIP.getSubnetMask().isEmpty()
                && readerIP.getGateway() != null && !readerIP.getGateway().isEmpty()) {
            // room for subnet mask and gateway
            data = Arrays.copyOf(data, 15);

            ipaddrs = readerIP.getSubnetMask().split("\\.");
            data[7] = (byte) Integer.parseInt(ipaddrs[0]);
            data[8] = (byte) Integer.parseInt(ipaddrs[1]);
            data[9] = (byte) Integer.parseInt(ipaddrs[2]);
            data[10] = (byte) Integer.parseInt(ipaddrs[3]);

            ipaddrs = readerIP.getGateway().split("\\.");
            data[11] = (byte) Integer.parseInt(ipaddrs[0]);
            data[12] = (byte) Integer.parseInt(ipaddrs[1]);
            data[13] = (byte) Integer.parseInt(ipaddrs[2]);
            data[14] = (byte) Integer.parseInt(ipaddrs[3]);
        }
        return buildFrame(0xA1, data);
    }

    /**
     * 解析设置网络IP数据
     */
    @Override
    public boolean parseSetReaderIpData(byte[] data) {
        // Success means a 0xA2 reply whose first payload byte is 0x01; a missing frame or an empty
        // payload gives false.
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x01) {
            return true;
        }

        return false;
    }

    /**
     * 获取Ip数据
     */
    @Override
    public byte[] getReaderIpSendData() {
        byte[] data;
        data = new byte[1];
        // Sub-command 0x02 asks for the current address, and the reply is decoded by
        // parseGetReaderIpData.
        data[0] = (byte) 0x02;
        return buildFrame(0xA1, data);
    }

    /**
     * 解析网络IP数据
     */
    @Override
    public ReaderIPEntity parseGetReaderIpData(byte[] data) {
        ReaderIPEntity readerIP = null;
        byte[] tmpData = findFrame(0xA2, data);
        // The reply must echo sub-command 0x02 and hold at least the address and port (7 bytes);
        // anything else returns null.
        if (tmpData != null && tmpData.length >= 7 && tmpData[0] == 0x02) {
            StringBuilder strIp = new StringBuilder();
            // Masking with 0xFF turns each signed byte back into 0–255, so 0xC0 prints as 192
            // rather than -64.
            strIp.append(tmpData[1] & 0xFF);
            strIp.append(".");
            strIp.append(tmpData[2] & 0xFF);
            strIp.append(".");
            strIp.append(tmpData[3] & 0xFF);
            strIp.append(".");
            strIp.append(tmpData[4] & 0xFF);

            int port = ((tmpData[5] & 0xFF) << 8) | (tmpData[6] & 0xFF);
            readerIP = new ReaderIPEntity(strIp.toString(), port);
            // Mask and gateway are read only when the payload reaches 15 bytes, covering indices 7
            // to 14.
            if (tmpData != null && tmpData.length > 14) {
                strIp = new StringBuilder();
                strIp.append(tmpData[7] & 0xFF);
                strIp.append(".");
                strIp.append(tmpData[8] & 0xFF);
                strIp.append(".");
                strIp.append(tmpData[9] & 0xFF);
                strIp.append(".");
                strIp.append(tmpData[10] & 0xFF);
                readerIP.setSubnetMask(strIp.toString());

                strIp = new StringBuilder();
                strIp.append(tmpData[11] & 0xFF);
                strIp.append(".");
                strIp.append(tmpData[12] & 0xFF);
                strIp.append(".");
                strIp.append(tmpData[13] & 0xFF);
                strIp.append(".");
                strIp.append(tmpData[14] & 0xFF);
                readerIP.setGateway(strIp.toString());
            } else {
                readerIP.setSubnetMask("255.255.255.0");
                strIp = new StringBuilder();
                strIp.append(tmpData[1] & 0xFF);
                strIp.append(".");
                strIp.append(tmpData[2] & 0xFF);
                strIp.append(".");
                strIp.append(tmpData[3] & 0xFF);
                strIp.append(".");
                strIp.append("1");
                readerIP.setGateway(strIp.toString());
            }
        }

        return readerIP;
    }

    @Override
    public byte[] setReaderDestIpSendData(ReaderIPEntity readerDestIP) {
        // This uses the same 7-byte address-and-port layout as setReaderIpSendData, but under
        // sub-command 0x03 and never with mask or gateway.
        if (readerDestIP.getIp() == null) {
            return null;
        }

        byte[] data;

        String[] ipaddrs = readerDestIP.getIp().split("\\.");
        data = new byte[7];
        data[0] = (byte) 0x03;
        data[1] = (byte) Integer.parseInt(ipaddrs[0]);
        data[2] = (byte) Integer.parseInt(ipaddrs[1]);
        data[3] = (byte) Integer.parseInt(ipaddrs[2]);
        data[4] = (byte) Integer.parseInt(ipaddrs[3]);
        data[5] = (byte) (readerDestIP.getPort() >> 8);
        data[6] = (byte) (readerDestIP.getPort());
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseSetReaderDestIpData(byte[] data) {
        // It checks the same 0x01 status byte as parseSetReaderIpData.
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x01) {
            return true;
        }

        return false;
    }

    @Override
    public byte[] getReaderDestIpSendData() {
        byte[] data;
        data = new byte[1];
        data[0] = (byte) 0x04;
        return buildFrame(0xA1, data);
    }

    @Override
    public ReaderIPEntity parseGetReaderDestIpData(byte[] data) {
        ReaderIPEntity readerIP = null;
        byte[] tmpData = findFrame(0xA2, data);
        // The reply must echo 0x04 and hold 7 bytes; only address and port are decoded, and mask
        // and gateway stay unset.
        if (tmpData != null && tmpData.length >= 7 && tmpData[0] == 0x04) {
            StringBuilder strIp = new StringBuilder();
            strIp.append(tmpData[1] & 0xFF);
            strIp.append(".");
            strIp.append(tmpData[2] & 0xFF);
            strIp.append(".");
            strIp.append(tmpData[3] & 0xFF);
            strIp.append(".");
            strIp.append(tmpData[4] & 0xFF);

            int port = ((tmpData[5] & 0xFF) << 8) | (tmpData[6] & 0xFF);
            readerIP = new ReaderIPEntity(strIp.toString(), port);
        }

        return readerIP;
    }

    @Override
    public byte[] getReaderBeepStatusSendData() {
        byte[] data;
        data = new byte[1];
        data[0] = (byte) 0x08;
        return buildFrame(0xA1, data);
    }

    @Override
    public int parseGetReaderBeepStatusData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        // Returns the status byte as 0–255, or -1 when no 0x08 reply with a value byte is found.
        if (tmpData != null && tmpData.length > 1 && tmpData[0] == 0x08) {
            return tmpData[1] & 0xFF;
        }

        return -1;
    }

    @Override
    public byte[] getSetSoftResetSendData() {
        byte[] data;
        data = new byte[0];
        // Soft reset sends command 0x74 with an empty payload, and its reply is looked for under
        // 0x75.
        return buildFrame(0x74, data);
    }

    @Override
    public boolean parseSetSoftResetData(byte[] data) {
        byte[] tmpData = findFrame(0x75, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x1) {
            return true;
        }

        return false;
    }

    @Override
    public byte[] setAntSendData(char key, byte[] data) {
        byte[] allData;
        allData = new byte[3];
        allData[0] = (byte) key;
        allData[1] = data[0];
        allData[2] = data[1];
        return buildFrame(0x28, allData);
    }

    @Override
    public boolean parseSetAntData(byte[] data) {
        byte[] tmpData = findFrame(0x29, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x1) {
            return true;
        }

        return false;
    }

    @Override
    public byte[] getAntSendData() {
        byte[] allData;
        allData = new byte[0];
        return buildFrame(0x2A, allData);
    }

    @Override
    public byte[] parseGetAntData(byte[] data) {
        // Returns the whole payload without any status check, as long as it has more than one
        // byte; shorter or missing replies give null.
        byte[] tmpData = findFrame(0x2B, data);
        if (tmpData != null && tmpData.length > 1) {
            return tmpData;
        }

        return null;
    }

    @Override
    public byte[] setAntWorkTimeSendData(byte antNo, int time) {
        byte[] allData;
        allData = new byte[3];
        antNo |= 0x0;
        allData[0] = antNo;
        // time is sent big-endian in 16 bits, so 1000 becomes 0x03 0xE8.
        allData[1] = (byte) (time >> 8);
        allData[2] = (byte) time;
        return buildFrame(0x4A, allData);
    }

    @Override
    public boolean parseSetAntWorkTimeReceiveData(byte[] data) {
        byte[] tmpData = findFrame(0x4B, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x1) {
            return true;
        }

        return false;
    }

    @Override
    public byte[] getAntWorkTimeSendData(byte antNo) {
        byte[] allData;
        allData = new byte[2];
        allData[0] = antNo;
        // The payload is the antenna number followed by a zero byte under command 0x4C, and the
        // reply comes back under 0x4D.
        allData[1] = 0x0;
        return buildFrame(0x4C, allData);
    }

    @Override
    public int parseGetAntWorkTimeReceiveData(byte[] data) {
        byte[] tmpData = findFrame(0x4D, data);
        // Byte 0 must be 0x01, and the time is taken big-endian from bytes 2 and 3, skipping byte
        // 1. For example, 0x03 0xE8 there gives 1000, while -1 means no valid reply.
        if (tmpData != null && tmpData.length >= 4 && tmpData[0] == 0x01) {
            return ((tmpData[2] & 0xFF) << 8) | (tmpData[3] & 0xFF);
        }

        return -1;
    }

    @Override
    public byte[] getWorkModeSendData() {
        byte[] data;
        data = new byte[1];
        data[0] = (byte) 0x06;
        return buildFrame(0xA1, data);
    }

    @Override
    public int parseGetWorkModeReceiveData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length >= 2
                && tmpData[0] == 0x06) {
            // Returns the mode byte as 0–255 from a reply echoing 0x06, otherwise -1.
            return tmpData[1] & 0xFF;
        }

        return -1;
    }

    @Override
    public byte[] setWorkModeSendData(int mode) {
        byte[] data;
        data = new byte[2];
        data[0] = (byte) 0x05;
        // Only the low 8 bits of mode are sent.
        data[1] = (byte) mode;
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseSetWorkModeReceiveData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x1) {
            return true;
        }

        return false;
    }

    @Override
    public byte[] setTriggerWorkModeParaSendData(int hopTime, int delLableTime, int delRepeatTime, int antPower) {
        byte[] data;
        // Eight bytes are allocated but only indices 0 to 6 are written, so index 7 stays zero.
        data = new byte[8];
        data[0] = (byte) 0x0B;

        // hopTime and antPower keep their low 8 bits, while the two delay times go big-endian in
        // 16 bits, so 300 becomes 0x01 0x2C.
        data[1] = (byte) hopTime;
        data[2] = (byte) (delLableTime >> 8);
        data[3] = (byte) delLableTime;

        data[4] = (byte) (delRepeatTime >> 8);
        data[5] = (byte) delRepeatTime;

        data[6] = (byte) antPower;
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseSetTriggerWorkModeParaReceiveData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x1) {
            return true;
        }

        return false;
    }

    @Override
    public byte[] getTriggerWorkModeParaSendData() {
        byte[] data;
        data = new byte[1];
        data[0] = (byte) 0x0C;
        return buildFrame(0xA1, data);
    }

    @Override
    public int[] parseGetTriggerWorkModeParaReceiveData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length >= 7
                && tmpData[0] == 0x0C) {
            // Fields are read back in the order setTriggerWorkModeParaSendData writes them: hop
            // time, label delay, repeat delay, antenna power. A reply shorter than 7 bytes or not
            // echoing 0x0C gives null.
            int[] paras = new int[4];
            paras[0] = tmpData[1] & 0xFF;
            paras[1] = ((tmpData[2] & 0xFF) << 8) | (tmpData[3] & 0xFF);
            paras[2] = ((tmpData[4] & 0xFF) << 8) | (tmpData[5] & 0xFF);
            paras[3] = tmpData[6] & 0xFF;
            return paras;
        }

        return null;
    }

    @Override
    public byte[] getIOControlSendData() {
        byte[] allData;
        allData = new byte[1];
        allData[0] = (byte) 0x0A;
        return buildFrame(0xA1, allData);
    }

    @Override
    public List<GPIStateEntity> parseGetIOControlReceiveData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length >= 3 && tmpData[0] == 0x0A) {
            // Bytes 1 and 2 become GPI1 and GPI2 in that order, and each raw signed byte is passed
            // on as the level.
            byte[] levels = new byte[2];
            levels[0] = tmpData[1];
            levels[1] = tmpData[2];
            List<GPIStateEntity> gpiStateEntityList = new ArrayList<>();
            gpiStateEntityList.add(new GPIStateEntity("GPI1", levels[0]));
            gpiStateEntityList.add(new GPIStateEntity("GPI2", levels[1]));
            return gpiStateEntityList;
        }

        return null;
    }

    @Override
    public byte[] setIOControlSendData(byte c1, byte c2, byte c3) {
        byte[] data;
        data = new byte[4];
        data[0] = (byte) 0x09;
        // The three control bytes go out unchanged after sub-command 0x09.
        data[1] = c1;
        data[2] = c2;
        data[3] = c3;
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseSetIOControlReceiveData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x1) {
            return true;
        }

        return false;
    }

    @Override
    public byte[] getBeepSendData(boolean status) {
        byte[] data;
        data = new byte[2];
        data[0] = (byte) 0x07;
        // The status is encoded as 1 for true and 0 for false.
        data[1] = status ? (byte) 1 : 0;
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseBeepData(byte[] data) {
        byte[] tmpData = findFrame(0xA2, data);
        if (tmpData != null && tmpData.length > 0 && tmpData[0] == 0x1) {
            return true;
        }

        return false;
    }

    @Override
    public byte[] setAntIntervalTimeSendData(byte antNo, int time) {
        // Returns null for any input, and the three interval-time methods below likewise return
        // fixed values without reading their arguments.
        return null;
    }

    @Override
    public boolean parseSetAntIntervalTimeReceiveData(byte[] mValue) {
        return false;
    }

    @Override
    public byte[] getAntIntervalTimeSendData(byte antNo) {
        return null;
    }

    @Override
    public int parseGetAntIntervalTimeReceiveData(byte[] mValue) {
        return 0;
    }
}
