/*
 * Antenna ports ANT1 to ANT8, each carrying its port number.
 */
package com.rscja.deviceapi.entity;

/** Antenna ports of a multi-antenna reader, numbered from 1. */
public enum AntennaNameEnum {
    ANT1(1), ANT2(2), ANT3(3), ANT4(4), ANT5(5), ANT6(6), ANT7(7), ANT8(8);

    private final int value;

    AntennaNameEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over values(). A number outside 1 to 8, such as 0 or 9, returns null.
     */
    public static AntennaNameEnum getValue(int value) {
        for (AntennaNameEnum ant : values()) {
            if (ant.value == value) {
                return ant;
            }
        }
        return null;
    }
}
