/*
 * Extends IUHF with the settings of a networked fixed reader: beeper, reader and destination IP,
 * soft reset, antenna states and work time, work mode, trigger parameters, input status, relay and
 * an error code.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UhfIpConfig;

/**
 * 固定式URx读写器接口
 */
public interface IUHFURx extends IUHF {
    boolean enableBeep();

    boolean disableBeep();

    boolean isEnableBeep();

    boolean setUhfReaderIP(UhfIpConfig uhfIpConfig);

    UhfIpConfig getUhfReaderIP();

    boolean setDestIP(UhfIpConfig uhfIpConfig);

    UhfIpConfig getDestIP();

    boolean softwareReset();

    /**
     * The interface does not fix the byte layout of antenna states; that is left to the
     * implementing reader.
     */
    boolean setAnt(byte[] ant);

    byte[] getAnt();

    boolean setAntWorkTime(byte antName, int workTime);

    int getAntWorkTime(byte antName);

    boolean setWorkMode(int mode);

    int getWorkMode();

    boolean setTriggerWorkModePara(int input, int workTime, int waitTime, int receiveMode);

    int[] getTriggerWorkModePara();

    byte[] getInputStatus();

    boolean setRelayStatus(byte status);

    int getErrCode();
}
