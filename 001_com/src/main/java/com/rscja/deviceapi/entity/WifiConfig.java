package com.rscja.deviceapi.entity;

/** Wi-Fi settings of a fixed reader. */
public class WifiConfig {
    private String ssid;
    private String password;
    private int securityType;
    private int proxy;
    private boolean staticIp;
    private ReaderIPEntity staticIpConfig;

    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    public String getPassword() { return password; }
    public int getSecurityType() { return securityType; }
    public int getProxy() { return proxy; }
    public boolean isStaticIp() { return staticIp; }
    public ReaderIPEntity getStaticIpConfig() { return staticIpConfig; }
    public void setStaticIpConfig(ReaderIPEntity staticIpConfig) { this.staticIpConfig = staticIpConfig; }
}
