package com.rscja.deviceapi.interfaces;

/**
 * A reader with one antenna power.
 */
public interface ISingleAntenna {
    int getPower();

    boolean setPower(int power);
}
