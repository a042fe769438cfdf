package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.AntennaNameEnum;
import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.GPIStateEntity;
import com.rscja.deviceapi.entity.ReaderIPEntity;

import java.util.List;

/**
 * UR4 serial-port reader: four antennas, GPIO and network settings.
 */
public interface IUR4 extends IUHFDesktop {
    boolean setGPO(byte port, byte value, byte count);

    List<GPIStateEntity> getGPI();

    boolean setAntennaWorkTime(AntennaNameEnum antenna, int time);

    int getAntennaWorkTime(AntennaNameEnum antenna);

    boolean setAntenna(List<AntennaState> list);

    List<AntennaState> getAntenna();

    boolean resetUHFSoft();

    boolean setIPAndPort(ReaderIPEntity entity);

    ReaderIPEntity getIPAndPort();

    boolean setWorkMode(int workMode);

    int getWorkMode();

    boolean setDestinationIPAndPort(ReaderIPEntity entity);

    ReaderIPEntity getDestinationIPAndPort();

    boolean setPower(AntennaNameEnum antenna, int power);

    int getPower(AntennaNameEnum antenna);

    List<AntennaPowerEntity> getPowerAll();
}
