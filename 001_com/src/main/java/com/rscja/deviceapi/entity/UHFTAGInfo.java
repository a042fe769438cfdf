/*
 * Mutable holder for one tag's memory banks and read details. Each field has a plain getter and
 * setter, and fields that are not set stay null.
 */
package com.rscja.deviceapi.entity;

/** One UHF tag as an inventory or read reports it; text fields are upper-case hex. */
public class UHFTAGInfo {
    /**
     * Contents of the EPC, TID, USER and Reserved memory banks, one string per bank.
     */
    private String epc;
    private String tid;
    private String user;
    private String reserved;
    /**
     * Protocol control word that precedes the EPC in a tag reply.
     */
    private String pc;
    /**
     * Signal strength and antenna, kept as strings rather than numbers.
     */
    private String rssi;
    private String ant;
    /**
     * Byte forms of the EPC and TID, set separately from the strings. The setters keep the array
     * reference they are given, and nothing keeps the two forms in step.
     */
    private byte[] epcBytes;
    private byte[] tidBytes;

    public String getEPC() { return epc; }
    public void setEPC(String epc) { this.epc = epc; }
    public String getTid() { return tid; }
    public void setTid(String tid) { this.tid = tid; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getReserved() { return reserved; }
    public void setReserved(String reserved) { this.reserved = reserved; }
    public String getPc() { return pc; }
    public void setPc(String pc) { this.pc = pc; }
    public String getRssi() { return rssi; }
    public void setRssi(String rssi) { this.rssi = rssi; }
    public String getAnt() { return ant; }
    public void setAnt(String ant) { this.ant = ant; }
    public byte[] getEpcBytes() { return epcBytes; }
    public void setEpcBytes(byte[] epcBytes) { this.epcBytes = epcBytes; }
    public byte[] getTidBytes() { return tidBytes; }
    public void setTidBytes(byte[] tidBytes) { this.tidBytes = tidBytes; }
}
