package com.adventnet.me.opmanager.server.discovery;

import java.io.Serializable;

/**
 * A host found by a network scan: its IP address, its name and the operating system the scan
 * guessed.
 */
public class NmapObject implements Serializable
{
    private String ipAddress;
    private String deviceName;
    private String os;

    public NmapObject(String ipAddress, String deviceName, String os)
    {
        this.ipAddress = ipAddress;
        this.deviceName = deviceName;
        this.os = os;
    }

    public String getipAddress()
    {
        return ipAddress;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getOS()
    {
        return os;
    }
}
