/*
 * Mutable pair of an antenna and its power. The no-argument constructor leaves the antenna null
 * and the power 0 until the setters fill them in.
 */
package com.rscja.deviceapi.entity;

/** Output power (dBm) of one antenna. */
public class AntennaPowerEntity {
    private AntennaNameEnum antennaNameEnum;
    private int power;

    public AntennaPowerEntity() {
    }

    public AntennaPowerEntity(AntennaNameEnum antennaNameEnum, int power) {
        this.antennaNameEnum = antennaNameEnum;
        this.power = power;
    }

    public AntennaNameEnum getAntennaNameEnum() { return antennaNameEnum; }
    public void setAntennaNameEnum(AntennaNameEnum antennaNameEnum) { this.antennaNameEnum = antennaNameEnum; }
    public int getPower() { return power; }
    public void setPower(int power) { this.power = power; }
}
