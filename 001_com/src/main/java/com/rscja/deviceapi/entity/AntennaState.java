/*
 * Immutable pair of an antenna and its enabled flag, both fixed at construction.
 */
package com.rscja.deviceapi.entity;

/** Whether one antenna is enabled. */
public class AntennaState {
    private final AntennaNameEnum antennaName;
    private final boolean enable;

    public AntennaState(AntennaNameEnum antennaName, boolean enable) {
        this.antennaName = antennaName;
        this.enable = enable;
    }

    public AntennaNameEnum getAntennaName() { return antennaName; }
    public boolean isEnable() { return enable; }
}
