/*
 * Holds the antenna count a reader reports. toString prints it, so a count of 4 gives
 * ReaderInfo{antennaNumber=4}.
 */
package com.rscja.deviceapi.entity;

/** What a fixed reader reports about itself. */
public class ReaderInfo {
    private int antennaNumber;

    public void setAntennaNumber(int antennaNumber) { this.antennaNumber = antennaNumber; }
    public int getAntennaNumber() { return antennaNumber; }

    @Override
    public String toString() {
        return "ReaderInfo{antennaNumber=" + antennaNumber + "}";
    }
}
