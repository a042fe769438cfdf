/*
 * Address and port are fixed at construction; subnet mask and gateway are mutable and stay null
 * until set.
 */
package com.rscja.deviceapi.entity;

/** Network settings of a URx reader. */
public class UhfIpConfig {
    private final String ip;
    private final int port;
    private String subnetMask;
    private String gateway;

    public UhfIpConfig(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() { return ip; }
    public int getPort() { return port; }
    public String getSubnetMask() { return subnetMask; }
    public void setSubnetMask(String subnetMask) { this.subnetMask = subnetMask; }
    public String getGateway() { return gateway; }
    public void setGateway(String gateway) { this.gateway = gateway; }
}
