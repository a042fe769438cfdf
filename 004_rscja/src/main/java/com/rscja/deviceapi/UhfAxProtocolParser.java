/*
 * Builds command frames for a UHF reader and its attached device, and turns the reader's reply
 * frames back into Java values. Each builder method fills a small payload array and hands it to
 * the inherited buildFrame with a command code. Each parser method takes the payload back out with
 * the inherited findFrame or findFrameFiltered. Most device and network settings go through
 * command 0xA1 with a sub-command byte first, and are answered by 0xA2 frames that echo that
 * sub-command and then usually a status byte, where 0x01 means success. Antenna and power commands
 * use their own command and reply codes. The builders and parsers share no state, so each request
 * and its reply can be handled in any order.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.ReaderInfo;
import com.rscja.deviceapi.entity.ResultEntity;
import com.rscja.deviceapi.entity.WifiConfig;
import com.rscja.deviceapi.interfaces.IUHFProtocolParseAx;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * UHF协议解析类，用于构建数据和解析返回数据
 */

public class UhfAxProtocolParser extends UHFProtocolParser implements IUHFProtocolParseAx {

    /**
     * Used only as the tag for the debug log of the Ethernet IPv6 JSON text.
     */
    private String logTag = "UHFProtocolParseAxFromJava";

    /**
     * Payload is the antenna byte followed by the work time as a 16-bit big-endian value, and bits
     * above 16 are dropped. For example, 1000 becomes 0x03 0xE8. The reply comes back as a 0x4B
     * frame, which parseSetAntWorkTimeReceiveData reads.
     */
    @Override
    public byte[] setAntWorkTimeSendData(byte ant, int antWorkTime) {
        final byte[] data = new byte[3];
        data[0] = (byte) (0x00 | ant);
        data[1] = (byte) (antWorkTime >> 8);
        data[2] = (byte) antWorkTime;

        return buildFrame(0x4A, data);
    }

    @Override
    public boolean parseSetAntWorkTimeReceiveData(byte[] data) {
        // Success is decided only by the first payload byte being 0x01; a missing or empty 0x4B
        // payload counts as failure.
        byte[] realData = findFrame(0x4B, data);
        if (realData == null || realData.length <= 0)
            return false;

        if (realData[0] == 0x01)
            return true;

        return false;
    }

    /**
     * Reads the 0x4D reply to getAntWorkTimeSendData. The first byte is a status that must be
     * 0x01, byte 1 is not read, and bytes 2 and 3 form the big-endian time; for example, 0x03 0xE8
     * gives 1000. The method returns -1 when there is no frame or the status differs.
     */
    @Override
    public int parseGetAntWorkTimeReceiveData(byte[] data) {
        byte[] realData = findFrame(0x4D, data);
        if (realData == null || realData.length < 2)
            return -1;

        if (realData[0] != 0x01)
            return -1;

        return ((realData[2] & 0xFF) << 8) | (realData[3] & 0xFF);
    }


    /**
     * Asks for the beeper state with sub-command 0x08. The value comes back through
     * parseGetReaderBeepStatusData.
     */
    @Override
    public byte[] getReaderBeepStatusSendData() {
        final byte[] data = new byte[1];
        data[0] = 0x08;
        return buildFrame(0xA1, data);
    }

    /**
     * This reply has no status byte: byte 0 echoes sub-command 0x08, and byte 1 is the state
     * itself, returned unsigned in the range 0 to 255. The method returns -1 when the frame is
     * missing, shorter than two bytes or for another sub-command.
     */
    @Override
    public int parseGetReaderBeepStatusData(byte[] data) {

        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length <= 1)
            return -1;

        if (realData[0] != 0x08)
            return -1;

        return realData[1] & 0xFF;
    }

    /**
     * Two-byte payload: sub-command 0x14, and a second byte left at its default of zero.
     */
    @Override
    public byte[] getAxGPIOInputStatusSendData() {
        final byte[] data = new byte[2];
        data[0] = 0x14;
        return buildFrame(0xA1, data);
    }

    /**
     * Payload is the antenna number and a zero byte under command 0x4C. The 0x4D reply is decoded
     * by parseGetAntWorkTimeReceiveData.
     */
    @Override
    public byte[] getAntWorkTimeSendData(byte antenna) {
        final byte[] data = new byte[2];
        data[0] = antenna;
        data[1] = 0;
        return buildFrame(0x4C, data);
    }


    /**
     * Sub-command 0x07 with a flag byte, where 0x01 means on and 0x00 means off.
     */
    @Override
    public byte[] getBeepSendData(boolean onoff) {
        final byte[] data = new byte[2];
        data[0] = 0x07;
        data[1] = (byte) (onoff ? 0x01 : 0x00);
        return buildFrame(0xA1, data);
    }

    /**
     * The same success test applies whether on or off was requested: echo 0x07 followed by status
     * 0x01.
     */
    @Override
    public boolean parseBeepData(byte[] data) {

        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] != 0x07 || realData[1] != 0x01)
            return false;

        return true;
    }

    /**
     * The char is narrowed to its low 8 bits. workAnt must hold at least two bytes, and only the
     * first two are sent, under command 0x28, whose reply is 0x29.
     */
    @Override
    public byte[] setAntSendData(char ant, byte[] workAnt) {
        final byte[] data = new byte[3];
        data[0] = (byte) ant;
        data[1] = workAnt[0];
        data[2] = workAnt[1];
        return buildFrame(0x28, data);
    }

    @Override
    public boolean parseSetAntData(byte[] data) {

        byte[] realData = findFrame(0x29, data);
        if (realData == null || realData.length <= 0)
            return false;

        if (realData[0] != 0x01)
            return false;

        return true;
    }

    /**
     * Command 0x2a with an empty payload; the 0x2b reply is read by parseGetAntData.
     */
    @Override
    public byte[] getAntSendData() {
        final byte[] data = new byte[0];
        return buildFrame(0x2a, data);
    }


    /**
     * Returns the whole 0x2b payload as it is, leading bytes included, so the caller must
     * interpret the layout. It returns null when the frame is missing or has fewer than two bytes.
     */
    @Override
    public byte[] parseGetAntData(byte[] data) {

        byte[] realData = findFrame(0x2b, data);
        if (realData == null || realData.length <= 1)
            return null;

        return realData;
    }

    /**
     * Sub-command 0x0D with flag 0x01, followed by outTimer as 16-bit big-endian. For example, 500
     * becomes 0x01 0xF4.
     */
    @Override
    public byte[] setBuzzerOnOfAndroidSendData(int outTimer) {
        byte[] data = new byte[4];
        data[0] = 0x0D;
        data[1] = 0x01;
        data[2] = (byte) (outTimer >> 8);
        data[3] = (byte) (outTimer);
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseSetBuzzerOnOfAndroidData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;
        if (realData[0] == 0x0D && realData[1] == 0x01)
            return true;
        return false;
    }

    /**
     * Same sub-command 0x0D as the switch-on request, but with flag 0x00 and no timer bytes.
     */
    @Override
    public byte[] setBuzzerOffOfAndroidSendData() {
        byte[] data = new byte[2];
        data[0] = 0x0D;
        data[1] = 0x00;
        return buildFrame(0xA1, data);
    }

    /**
     * Returns true only for a payload starting with 0x0D followed by 0x01.
     */
    @Override
    public boolean parseSetBuzzeroffOfAndroidData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x0D && realData[1] == 0x01)
            return true;

        return false;
    }

    /**
     * Payload layout: sub-command 0x15, then fileSize as 8 big-endian bytes, then the whole
     * readBuff, for a total of 9 plus readBuff.length bytes. For example, a fileSize of 70000
     * (0x11170) gives 00 00 00 00 00 01 11 70.
     */
    @Override
    public byte[] startUpgradeTcpServiceSendData(long fileSize, byte[] readBuff) {
        byte[] data = new byte[8 + 1 + readBuff.length];

        data[0] = 0x15;

        data[1] = (byte) ((fileSize >> (8 * 7)) & 0xFF);
        data[2] = (byte) ((fileSize >> (8 * 6)) & 0xFF);
        data[3] = (byte) ((fileSize >> (8 * 5)) & 0xFF);
        data[4] = (byte) ((fileSize >> (8 * 4)) & 0xFF);

        data[5] = (byte) ((fileSize >> (8 * 3)) & 0xFF);
        data[6] = (byte) ((fileSize >> (8 * 2)) & 0xFF);
        data[7] = (byte) ((fileSize >> (8 * 1)) & 0xFF);
        data[8] = (byte) ((fileSize >> (8 * 0)) & 0xFF);

        // Copies readBuff[0..n-1] into data[9..8+n]. count drives both indexes, while i only
        // bounds the loop.
        int count = 1;
        for (int i = 1; i <= readBuff.length; i++) {
            data[8 + count] = readBuff[count - 1];
            count++;
        }

        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseStartUpgradeTcpServiceData(byte[] data) {
        // Success means echo 0x15 and status 0x01; any other reply counts as failure.
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x15 && realData[1] == 0x01)
            return true;

        return false;
    }

    /**
     * Single-byte request with sub-command 0x16; the reply is decoded by
     * parseGetUpgradeTcpServiceVersionData.
     */
    @Override
    public byte[] getUpgradeTcpServiceVersionSendData() {
        byte[] data = new byte[1];
        data[0] = (byte) 0x16;

        return buildFrame(0xA1, data);
    }

    @Override
    public String parseGetUpgradeTcpServiceVersionData(byte[] data) {
        // The version is exactly the five bytes after the sub-command, decoded with the platform
        // default charset. Any further bytes are ignored, and a payload shorter than six bytes
        // gives null.
        byte[] realData = findFrameFiltered(0xA2, 0x16, data);
        if (realData == null || realData.length < 6)
            return null;

        if (realData[0] != 0x16)
            return null;

        String versionStr = new String(realData, 1, 5);
        return versionStr;
    }

    /**
     * Sub-command 0x17 followed by the first six bytes of data. The caller must supply at least
     * six bytes, and extra bytes are not sent.
     */
    @Override
    public byte[] outputOnAndOffSendData(byte[] data) {
        byte[] sendData = new byte[7];
        sendData[0] = 0x17;
        sendData[1] = data[0];
        sendData[2] = data[1];
        sendData[3] = data[2];
        sendData[4] = data[3];
        sendData[5] = data[4];
        sendData[6] = data[5];
        return buildFrame(0xA1, sendData);
    }

    @Override
    public boolean parseOutputOnAndOffData(byte[] data) {
        // A payload of at least four bytes is required, although only the echo and status bytes
        // are checked.
        byte[] realData = findFrameFiltered(0xA2, 0x17, data);
        if (realData == null || realData.length < 4)
            return false;

        if (realData[0] == 0x17 && realData[1] == 0x01)
            return true;

        return false;
    }


    //key 0x18
    @Override
    public byte[] setEthernetConfigInfoSendData(ReaderIPEntity readerIPEntity) {
        // Fixed 25-byte payload: [0]=0x18, 1-4 IP, 5-8 gateway, 9-12 subnet mask, 13-16 DNS1,
        // 17-20 DNS2, and 21-24 port. An optional field that is null or empty stays as four zero
        // bytes. The IP is required.
        byte[] data = new byte[25];

        data[0] = 0x18;


        String ip = readerIPEntity.getIp();
        String[] ipArray = ip.split("\\.");
        data[1] = (byte) Integer.parseInt(ipArray[0]);
        data[2] = (byte) Integer.parseInt(ipArray[1]);
        data[3] = (byte) Integer.parseInt(ipArray[2]);
        data[4] = (byte) Integer.parseInt(ipArray[3]);


        if (readerIPEntity.getGateway() != null && !readerIPEntity.getGateway().isEmpty()) {
            String gateway = readerIPEntity.getGateway();
            String[] gatewayArray = gateway.split("\\.");
            data[5] = (byte) Integer.parseInt(gatewayArray[0]);
            data[6] = (byte) Integer.parseInt(gatewayArray[1]);
            data[7] = (byte) Integer.parseInt(gatewayArray[2]);
            data[8] = (byte) Integer.parseInt(gatewayArray[3]);
        }


        if (readerIPEntity.getSubnetMask() != null && !readerIPEntity.getSubnetMask().isEmpty()) {
            String subnetMask = readerIPEntity.getSubnetMask();
            String[] subnetMaskArray = subnetMask.split("\\.");
            data[9] = (byte) Integer.parseInt(subnetMaskArray[0]);
            data[10] = (byte) Integer.parseInt(subnetMaskArray[1]);
            data[11] = (byte) Integer.parseInt(subnetMaskArray[2]);
            data[12] = (byte) Integer.parseInt(subnetMaskArray[3]);
        }

        if (readerIPEntity.getDns1() != null && !readerIPEntity.getDns1().isEmpty()) {
            String dns1 = readerIPEntity.getDns1();
            String[] dns1Array = dns1.split("\\.");


            data[13] = (byte) Integer.parseInt(dns1Array[0]);
            data[14] = (byte) Integer.parseInt(dns1Array[1]);
            data[15] = (byte) Integer.parseInt(dns1Array[2]);
            data[16] = (byte) Integer.parseInt(dns1Array[3]);
        }

        if (readerIPEntity.getDns2() != null && !readerIPEntity.getDns2().isEmpty()) {
            String dns2 = readerIPEntity.getDns2();
            String[] dns2Array = dns2.split("\\.");

            data[17] = (byte) Integer.parseInt(dns2Array[0]);
            data[18] = (byte) Integer.parseInt(dns2Array[1]);
            data[19] = (byte) Integer.parseInt(dns2Array[2]);
            data[20] = (byte) Integer.parseInt(dns2Array[3]);
        }


        // The port goes out as 32-bit big-endian; >>> and >> give the same byte once it is cast.
        // For example, 8888 becomes 00 00 22 B8.
        data[21] = (byte) (readerIPEntity.getPort() >>> 24);
        data[22] = (byte) (readerIPEntity.getPort() >> 16);
        data[23] = (byte) (readerIPEntity.getPort() >> 8);
        data[24] = (byte) (readerIPEntity.getPort());


        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseEthernetConfigInfoData(byte[] data) {
        // The reply payload must be exactly two bytes: echo 0x18 and status 0x01.
        byte[] realData = findFrameFiltered(0xA2, 0x18, data);
        if (realData == null || realData.length != 2)
            return false;

        if (realData[0] == 0x18 && realData[1] == 0x01)
            return true;

        return false;
    }

    @Override
    public byte[] setWifiConfigInfoSendData(WifiConfig wifiConfig) {
        // The payload length depends on the SSID, the password and the IP mode, so bytes are
        // collected in a list first. Layout: 0x19, SSID length, SSID, password length, password,
        // security type, proxy, mode, then an optional static block.
        List<Byte> bytes = new ArrayList<>();

        bytes.add((byte) (0x19));

        // 将ssid转成byte数组
        String ssid = wifiConfig.getSsid();
        // Both the length and each char keep only their low 8 bits. As a result, only characters
        // up to U+00FF arrive unchanged, and a length above 255 wraps.
        bytes.add((byte) ssid.length());
        char[] ssidChars = ssid.toCharArray();
        for (int i = 0; i < ssidChars.length; i++) {
            bytes.add((byte) ssidChars[i]);
        }

        // 密码
        String pwd = wifiConfig.getPassword();

        bytes.add((byte) pwd.length());
        char[] wifiPwdChars = pwd.toCharArray();
        for (int i = 0; i < wifiPwdChars.length; i++) {
            bytes.add((byte) wifiPwdChars[i]);
        }
        // The security type and proxy are each cut to one byte. The byte after them is the mode, 0
        // for DHCP and 1 for static.
        bytes.add((byte) wifiConfig.getSecurityType());

        bytes.add((byte) wifiConfig.getProxy());

        // 0: DHCP, 1: static
        bytes.add((byte) (wifiConfig.isStaticIp() ? 1 : 0));
        // In static mode the block is always 24 bytes: IP, gateway, mask, DNS1 and DNS2 at four
        // bytes each, zero-filled when missing, then four port bytes. In DHCP mode the payload
        // ends at the mode byte.
        if (wifiConfig.isStaticIp()) {
            ReaderIPEntity readerIPEntity = wifiConfig.getStaticIpConfig();

            String ip = readerIPEntity.getIp();
            String[] ipArray = ip.split("\\.");

            bytes.add((byte) Integer.parseInt(ipArray[0]));
            bytes.add((byte) Integer.parseInt(ipArray[1]));
            bytes.add((byte) Integer.parseInt(ipArray[2]));
            bytes.add((byte) Integer.parseInt(ipArray[3]));


            if (readerIPEntity.getGateway() != null && !readerIPEntity.getGateway().isEmpty()) {
                String gateway = readerIPEntity.getGateway();
                String[] gatewayArray = gateway.split("\\.");
                bytes.add((byte) Integer.parseInt(gatewayArray[0]));
                bytes.add((byte) Integer.parseInt(gatewayArray[1]));
                bytes.add((byte) Integer.parseInt(gatewayArray[2]));
                bytes.add((byte) Integer.parseInt(gatewayArray[3]));
            } else {
                for (int i = 0; i < 4; i++) {
                    bytes.add((byte) 0x00);
                }

            }

            if (readerIPEntity.getSubnetMask() != null && !readerIPEntity.getSubnetMask().isEmpty()) {
                String subnetMask = readerIPEntity.getSubnetMask();
                String[] subnetMaskArray = subnetMask.split("\\.");
                bytes.add((byte) Integer.parseInt(subnetMaskArray[0]));
                bytes.add((byte) Integer.parseInt(subnetMaskArray[1]));
                bytes.add((byte) Integer.parseInt(subnetMaskArray[2]));
                bytes.add((byte) Integer.parseInt(subnetMaskArray[3]));
            } else {
                for (int i = 0; i < 4; i++) {
                    bytes.add((byte) 0x00);
                }
            }

            if (readerIPEntity.getDns1() != null && !readerIPEntity.getDns1().isEmpty()) {
                String dns1 = readerIPEntity.getDns1();
                String[] dns1Array = dns1.split("\\.");

                bytes.add((byte) Integer.parseInt(dns1Array[0]));
                bytes.add((byte) Integer.parseInt(dns1Array[1]));
                bytes.add((byte) Integer.parseInt(dns1Array[2]));
                bytes.add((byte) Integer.parseInt(dns1Array[3]));
            } else {
                for (int i = 0; i < 4; i++) {
                    bytes.add((byte) 0x00);
                }
            }

            if (readerIPEntity.getDns2() != null && !readerIPEntity.getDns2().isEmpty()) {
                String dns2 = readerIPEntity.getDns2();
                String[] dns2Array = dns2.split("\\.");

                bytes.add((byte) Integer.parseInt(dns2Array[0]));
                bytes.add((byte) Integer.parseInt(dns2Array[1]));
                bytes.add((byte) Integer.parseInt(dns2Array[2]));
                bytes.add((byte) Integer.parseInt(dns2Array[3]));
            } else {
                for (int i = 0; i < 4; i++) {
                    bytes.add((byte) 0x00);
                }
            }
            // Sets the port of the caller's static IP entity to 0 before encoding. The four port
            // bytes are therefore always zero, and the caller's object keeps port 0 afterwards.
            readerIPEntity.setPort(0);

            bytes.add((byte) (readerIPEntity.getPort() >>> 24));
            bytes.add((byte) (readerIPEntity.getPort() >> 16));
            bytes.add((byte) (readerIPEntity.getPort() >> 8));
            bytes.add((byte) (readerIPEntity.getPort()));
        }

        // Unboxes the list into the array that buildFrame needs.
        byte[] data = new byte[bytes.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = bytes.get(i);
        }


        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseWifiConfigInfoData(byte[] data) {

        // Passes sub-command 0x19 to findFrameFiltered. Success needs a payload of exactly two
        // bytes, 0x19 followed by 0x01.
        byte[] realData = findFrameFiltered(0xA2, 0x19, data);
        if (realData == null || realData.length != 2)
            return false;

        if (realData[0] == 0x19 && realData[1] == 0x01)
            return true;

        return false;
    }

    /**
     * Sub-command 0x20 followed by the port as 32-bit big-endian, the same encoding as the
     * Ethernet config uses.
     */
    @Override
    public byte[] setPortSendData(int port) {
        byte[] data = new byte[5];


        data[0] = 0x20;


        data[1] = (byte) (port >>> 24);
        data[2] = (byte) (port >> 16);
        data[3] = (byte) (port >> 8);
        data[4] = (byte) (port);



        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parsePortData(byte[] data) {
        // Passes sub-command 0x20 to findFrameFiltered. Success needs a payload of exactly two
        // bytes, 0x20 followed by 0x01.
        byte[] realData = findFrameFiltered(0xA2, 0x20, data);
        if (realData == null || realData.length != 2)
            return false;

        if (realData[0] == 0x20 && realData[1] == 0x01)
            return true;

        return false;
    }

    /**
     * Same layout as startUpgradeTcpServiceSendData, a 9-byte header and then readBuff, but with
     * sub-command 0x21.
     */
    @Override
    public byte[] startUpgradeUhfSendData(long fileSize, byte[] readBuff) {
        byte[] data = new byte[8 + 1 + readBuff.length];

        data[0] = 0x21;

        data[1] = (byte) ((fileSize >> (8 * 7)) & 0xFF);
        data[2] = (byte) ((fileSize >> (8 * 6)) & 0xFF);
        data[3] = (byte) ((fileSize >> (8 * 5)) & 0xFF);
        data[4] = (byte) ((fileSize >> (8 * 4)) & 0xFF);

        data[5] = (byte) ((fileSize >> (8 * 3)) & 0xFF);
        data[6] = (byte) ((fileSize >> (8 * 2)) & 0xFF);
        data[7] = (byte) ((fileSize >> (8 * 1)) & 0xFF);
        data[8] = (byte) ((fileSize >> (8 * 0)) & 0xFF);

        int count = 1;
        for (int i = 1; i <= readBuff.length; i++) {
            data[8 + count] = readBuff[count - 1];
            count++;
        }


        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseStartUpgradeUhfData(byte[] data) {
        // Uses the unfiltered findFrame, then checks for echo 0x21 and status 0x01.
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x21 && realData[1] == 0x01)
            return true;

        return false;
    }

    @Override
    public byte[] getWifiInfoSendData() {
        byte[] data = new byte[1];
        data[0] = 0x22;

        return buildFrame(0xA1, data);
    }

    /**
     * Returns the raw bytes after the echo and status bytes. The result is an empty array when the
     * payload is exactly two bytes, and null for any other sub-command or status.
     */
    @Override
    public byte[] parseWifiInfoData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return null;

        if (realData[0] == 0x22 && realData[1] == 0x01)
            return Arrays.copyOfRange(realData, 2, realData.length);

        return null;
    }

    /**
     * Sub-command 0x23 with flag 0x01 to switch on or 0x00 to switch off.
     */
    @Override
    public byte[] openWifiSendData(boolean bln) {
        byte[] data = new byte[2];
        data[0] = 0x23;
        data[1] = (byte) (bln ? 0x01 : 0x00);

        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseOpenWifiData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x23 && realData[1] == 0x01)
            return true;

        return false;
    }

    @Override
    public byte[] getAndroidDeviceHardwareVersionSendData() {
        byte[] data = new byte[1];
        data[0] = 0x24;

        return buildFrame(0xA1, data);
    }

    /**
     * The hardware version is the bytes after the status, decoded with the platform default
     * charset.
     */
    @Override
    public String parseAndroidDeviceHardwareVersionData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return null;

        if (realData[0] == 0x24 && realData[1] == 0x01) {
            byte[] ver = Arrays.copyOfRange(realData, 2, realData.length);
            return new String(ver);
        }

        return null;
    }

    @Override
    public byte[] getEthernetIpConfigSendData() {
        byte[] data = new byte[1];
        data[0] = 0x25;

        return buildFrame(0xA1, data);
    }

    /**
     * Returns the configuration as raw text from the bytes after the 0x25 echo and status; it does
     * no parsing.
     */
    @Override
    public String parseGetEthernetIpConfigData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return null;

        if (realData[0] == 0x25 && realData[1] == 0x01) {
            byte[] ver = Arrays.copyOfRange(realData, 2, realData.length);
            return new String(ver);
        }

        return null;
    }

    @Override
    public byte[] getWifiIpConfigSendData() {
        byte[] data = new byte[1];
        data[0] = 0x26;

        return buildFrame(0xA1, data);
    }

    /**
     * Same as the Ethernet variant, but for sub-command 0x26.
     */
    @Override
    public String parseGetWifiIpConfigData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return null;

        if (realData[0] == 0x26 && realData[1] == 0x01) {
            byte[] ver = Arrays.copyOfRange(realData, 2, realData.length);
            return new String(ver);
        }

        return null;
    }

    /**
     * Sub-command 0x27 followed by the first two bytes of ants; ants must hold at least two bytes.
     */
    @Override
    public byte[] setAntBlinkSendData(byte[] ants) {
        byte[] data = new byte[3];
        data[0] = 0x27;
        data[1] = ants[0];
        data[2] = ants[1];

        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseSetAntBlinkData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x27 && realData[1] == 0x01)
            return true;

        return false;
    }

    /**
     * Returns byte 2 as an unsigned value when the payload starts with 0x28 and 0x01. It returns
     * 0xFF when the frame is missing, has fewer than three bytes or has another sub-command or
     * status.
     */
    @Override
    public int parseErrorCodeData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 3)
            return 0xFF;

        if (realData[0] == 0x28 && realData[1] == 0x01) {
            return realData[2] & 0xFF;
        }

        return 0xFF;
    }

    /**
     * Single-byte request with sub-command 0x29; the outcome is read by
     * parseAndroidDeviceRebootData.
     */
    @Override
    public byte[] getAndroidDeviceRebootSendData() {
        byte[] data = new byte[1];
        data[0] = 0x29;

        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseAndroidDeviceRebootData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x29 && realData[1] == 0x01)
            return true;

        return false;
    }

    /**
     * Command 0x10 with the mode byte, then power times 100 written twice as 16-bit big-endian.
     * For example, power 30 gives 3000 = 0x0BB8, so the payload is 02, mode, 0B B8, 0B B8.
     */
    @Override
    public byte[] setPowerSendData(int mode, int power) {

        final byte[] data = new byte[6];
        int powerInt = power * 100;
        data[0] = 0x02;
        data[1] = (byte) mode;
        data[2] = (byte) (powerInt >> 8);
        data[3] = (byte) powerInt;
        data[4] = (byte) (powerInt >> 8);
        data[5] = (byte) powerInt;
        return buildFrame(0x10, data);
    }

    /**
     * Sub-command 0x30 followed by the first six bytes of data, so the caller must pass at least
     * six.
     */
    @Override
    public byte[] writeMacSendData(byte[] data) {
        final byte[] macByte = new byte[7];
        macByte[0] = 0x30;
        macByte[1] = data[0];
        macByte[2] = data[1];
        macByte[3] = data[2];
        macByte[4] = data[3];
        macByte[5] = data[4];
        macByte[6] = data[5];

        return buildFrame(0xA1, macByte);
    }

    /**
     * The code is 0 only for echo 0x30 with status 0x01, and 1 otherwise. When the status is 0x00
     * and a third byte exists, that byte is returned as extraData.
     */
    @Override
    public ResultEntity parseWriteMacData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        ResultEntity resultEntity = new ResultEntity();

        if (realData == null || realData.length < 2) {
            resultEntity.setCode(1);
            return resultEntity;
        }

        if (realData[0] == 0x30 && realData[1] == 0x01) {
            resultEntity.setCode(0);
            return resultEntity;
        } else if (realData[0] == (byte) 0x30 && realData[1] == (byte) 0x00 && realData.length >= 3) {
            resultEntity.setCode(1);
            resultEntity.setExtraData(realData[2]);
            return resultEntity;
        }

        resultEntity.setCode(1);

        return resultEntity;
    }


    @Override
    public byte[] readMacSendData() {
        final byte[] data = new byte[1];
        data[0] = 0x31;
        return buildFrame(0xA1, data);
    }

    @Override
    public ResultEntity<byte[]> readWriteMacData(byte[] data) {
        // The reply must be exactly 8 bytes: echo 0x31, status 0x01 and a 6-byte MAC, which
        // becomes data with code 0. A 0x00 status with a third byte puts that byte in extraData
        // with code 1.
        ResultEntity resultEntity = new ResultEntity();
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2) {
            resultEntity.setCode(1);
            return resultEntity;
        }
        System.out.println("data=" + StringUtility.bytes2HexString(realData));
        if (realData[0] == 0x31 && realData[1] == 0x01 && realData.length == 8) {
            byte[] mac = Arrays.copyOfRange(realData, 2, realData.length);
            resultEntity.setData(mac);
            resultEntity.setCode(0);
            return resultEntity;
        } else if (realData[0] == (byte) 0x31 && realData[1] == (byte) 0x00 && realData.length >= 3) {
            resultEntity.setCode(1);
            resultEntity.setExtraData(realData[2]);
            return resultEntity;
        }

        resultEntity.setCode(1);

        return resultEntity;
    }

    /**
     * Single-byte request with sub-command 0x32; the outcome is read by
     * parseSetEthernetDynamicResultData.
     */
    @Override
    public byte[] setEthernetDynamicSendData() {
        final byte[] data = new byte[1];
        data[0] = 0x32;
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseSetEthernetDynamicResultData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x32 && realData[1] == 0x01)
            return true;

        return false;
    }

    @Override
    public byte[] getEthernetIpAssignModeSendData() {
        final byte[] data = new byte[1];
        data[0] = 0x33;
        return buildFrame(0xA1, data);
    }

    /**
     * The code starts at 1, so every early return reports failure. On success, data is byte 2
     * widened with its sign kept, which means values 0x80 to 0xFF come out negative.
     */
    @Override
    public ResultEntity<Integer> parseEthernetIpAssignModeResultData(byte[] data) {
        ResultEntity<Integer> resultEntity = new ResultEntity<>();
        resultEntity.setCode(1);
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2) {
            return resultEntity;
        }

        if (realData[0] == 0x33 && realData[1] == 0x01) {
            resultEntity.setData((int) realData[2]);
            resultEntity.setCode(0);
            return resultEntity;
        }

        return resultEntity;
    }

    @Override
    public byte[] getEthernetIpv6ConfigSendData() {
        final byte[] data = new byte[1];
        data[0] = 0x34;
        return buildFrame(0xA1, data);
    }

    /**
     * The bytes after the status are JSON text. Its ip, subnetMask, gateway, dns1 and dns2 string
     * values are copied into a new ReaderIPEntity, and the port is left unset.
     */
    @Override
    public ReaderIPEntity parseGetEthernetIpv6ConfigResultData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return null;
        if (realData[0] == 0x34 && realData[1] == 0x01) {
            byte[] ipData = Arrays.copyOfRange(realData, 2, realData.length);
            String jsonStr = new String(ipData);
            LogUtility.myLogDebug(logTag, "EthernetIpv6=" + jsonStr);
            String ip, subnetMask, gateway, dns1, dns2;


            JSONObject jobj = JSONObject.fromObject(jsonStr);


            if (jobj == null) {
                return null;
            }
            ip = (String) jobj.get("ip");
            jobj.get("ip2");
            jobj.get("ip3");
            subnetMask = (String) jobj.get("subnetMask");
            gateway = (String) jobj.get("gateway");
            dns1 = (String) jobj.get("dns1");
            dns2 = (String) jobj.get("dns2");
            ReaderIPEntity readerIPEntity = new ReaderIPEntity();
            readerIPEntity.setIp(ip);
            readerIPEntity.setDns1(dns1);
            readerIPEntity.setDns2(dns2);
            readerIPEntity.setGateway(gateway);
            readerIPEntity.setSubnetMask(subnetMask);
            return readerIPEntity;
        }

        return null;
    }

    @Override
    public byte[] getWifiIpv6ConfigSendData() {
        final byte[] data = new byte[1];
        data[0] = 0x35;
        return buildFrame(0xA1, data);
    }


    /**
     * Reads the JSON after the status. The SSID is set on a new WifiConfig, and ip, subnetMask,
     * gateway, dns1 and dns2 go into its nested static IP entity.
     */
    @Override
    public WifiConfig parseGetWifiIpv6ConfigResultData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return null;
        byte[] ipData;
        if (realData[0] == 0x35 && realData[1] == 0x01) {
            ipData = Arrays.copyOfRange(realData, 2, realData.length);
            // key=ip,ip2,ip3,subnetMask,gateway,dns1,dns2,ssid,rssi
            String ip, subnetMask, gateway, dns1, dns2;
            String ssid;
            JSONObject jobj = JSONObject.fromObject(new String(ipData));
            if (jobj == null) {
                return null;
            }
            ssid = (String) jobj.get("ssid");
            jobj.get("rssi");
            ip = (String) jobj.get("ip");
            jobj.get("ip2");
            jobj.get("ip3");
            subnetMask = (String) jobj.get("subnetMask");
            gateway = (String) jobj.get("gateway");
            dns1 = (String) jobj.get("dns1");
            dns2 = (String) jobj.get("dns2");
            ReaderIPEntity readerIPEntity = new ReaderIPEntity();
            readerIPEntity.setIp(ip);
            readerIPEntity.setDns1(dns1);
            readerIPEntity.setDns2(dns2);
            readerIPEntity.setGateway(gateway);
            readerIPEntity.setSubnetMask(subnetMask);
            WifiConfig wifiConfig = new WifiConfig();
            wifiConfig.setSsid(ssid);
            wifiConfig.setStaticIpConfig(readerIPEntity);
            return wifiConfig;
        }
        return null;
    }

    @Override
    public byte[] getUHFCurrentIpConfigSendData() {
        final byte[] data = new byte[1];
        data[0] = 0x36;
        return buildFrame(0xA1, data);
    }

    /**
     * The JSON after the status carries IPv4 and IPv6 addresses, DNS entries, the SSID and
     * networkType, all copied into one ReaderIPEntity. The IPv6 keys are spelled ipV61 to ipV63,
     * while the DNS keys use ipv4dns and ipv6dns prefixes.
     */
    @Override
    public ReaderIPEntity parseUHFCurrentIpConfigResultData(byte[] data) {
        byte[] realData = findFrame(0xA2, data);
        if (realData == null || realData.length < 2)
            return null;

        byte[] ipData;
        if (realData[0] == 0x36 && realData[1] == 0x01) {
            ipData = Arrays.copyOfRange(realData, 2, realData.length);
            String ipv4, ipv6Ip1, ipv6Ip2, ipv6Ip3, ssid, subnetMask, gateway, ipv4dns1, ipv4dns2, ipv6dns1, ipv6dns2;
            int networkType;
            JSONObject jobj = JSONObject.fromObject(new String(ipData));

            if (jobj == null) {
                return null;
            }
            ssid = (String) jobj.get("ssid");
            jobj.get("rssi");
            ipv4 = (String) jobj.get("ipv4");
            ipv6Ip1 = (String) jobj.get("ipV61");
            ipv6Ip2 = (String) jobj.get("ipV62");
            ipv6Ip3 = (String) jobj.get("ipV63");
            subnetMask = (String) jobj.get("subnetMask");
            gateway = (String) jobj.get("gateway");
            ipv4dns1 = (String) jobj.get("ipv4dns1");
            ipv4dns2 = (String) jobj.get("ipv4dns2");
            ipv6dns1 = (String) jobj.get("ipv6dns1");
            ipv6dns2 = (String) jobj.get("ipv6dns2");
            // networkType is cast to Integer and then unboxed into an int.
            networkType = (Integer) jobj.get("networkType");

            ReaderIPEntity readerIPEntity = new ReaderIPEntity();
            readerIPEntity.setGateway(gateway);
            readerIPEntity.setIp(ipv4);
            readerIPEntity.setDns1(ipv4dns1);
            readerIPEntity.setDns2(ipv4dns2);
            readerIPEntity.setIpv6Ip1(ipv6Ip1);
            readerIPEntity.setIpv6Ip2(ipv6Ip2);
            readerIPEntity.setIpv6Ip3(ipv6Ip3);
            readerIPEntity.setIpv6Dns1(ipv6dns1);
            readerIPEntity.setIpv6Dns2(ipv6dns2);
            readerIPEntity.setNetworkType(networkType);
            readerIPEntity.setSsid(ssid);
            readerIPEntity.setSubnetMask(subnetMask);

            return readerIPEntity;


        }

        return null;
    }

    /**
     * Single-byte request with sub-command 0x40; parseActivateRS232ResultData reads the answer
     * using the same sub-command.
     */
    @Override
    public byte[] activateRS232SendData() {
        final byte[] data = new byte[1];
        data[0] = 0x40;
        return buildFrame(0xA1, data);

    }

    @Override
    public boolean parseActivateRS232ResultData(byte[] data) {
        byte[] realData = findFrameFiltered(0xA2, 0x40, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x40 && realData[1] == 0x01)
            return true;

        return false;
    }

    /**
     * Single-byte request with sub-command 0x41, answered through parseDisableRS232ResultData.
     */
    @Override
    public byte[] disableRS232SendData() {
        final byte[] data = new byte[1];
        data[0] = 0x41;
        return buildFrame(0xA1, data);
    }

    @Override
    public boolean parseDisableRS232ResultData(byte[] data) {

        byte[] realData = findFrameFiltered(0xA2, 0x41, data);
        if (realData == null || realData.length < 2)
            return false;

        if (realData[0] == 0x41 && realData[1] == 0x01)
            return true;

        return false;
    }


    @Override
    public byte[] getReaderInfoSendData() {
        final byte[] data = new byte[1];
        data[0] = 0x42;
        return buildFrame(0xA1, data);
    }

    /**
     * The reply holds echo 0x42, status 0x01, a model-name length at byte 2, and then the model
     * name. If the length claims more bytes than remain, Arrays.copyOfRange pads with zero bytes.
     */
    @Override
    public ReaderInfo parseGetReaderInfoResultData(byte[] data) {

        byte[] realData = findFrameFiltered(0xA2, 0x42, data);
        if (realData == null || realData.length < 2)
            return null;

        if (realData[0] == 0x42 && realData[1] == 0x01) {
            int infoLen = realData[2] & 0xff;
            byte[] modelData = Arrays.copyOfRange(realData, 3, 3 + infoLen);
            int len = modelData.length;
            String model = new String(modelData, 0, len);

            ReaderInfo readerInfo = new ReaderInfo();
            // The match is exact and case-sensitive: only these two model strings give 4 antennas,
            // and every other string gives 8.
            if ("A4_RK_3568_110".equals(model)) {
                readerInfo.setAntennaNumber(4);
            } else if ("A4_8953_90".equals(model)) {
                readerInfo.setAntennaNumber(4);
            } else {
                // 其他型号（如 A4C8_RK_3568_110、A8_8909、A8_8953_90）均按8天线处理
                readerInfo.setAntennaNumber(8);
            }
            return readerInfo;
        }
        return null;
    }
}
