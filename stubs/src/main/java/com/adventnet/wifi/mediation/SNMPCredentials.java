// Stand-in for the mediation library's SNMP credentials of a device: port, read and write
// communities, timeout (ms).
package com.adventnet.wifi.mediation;

public class SNMPCredentials
{
    private final int port;
    private final String readCommunity;
    private final String writeCommunity;
    private int timeout = 5000;

    public SNMPCredentials(int port, String readCommunity, String writeCommunity)
    {
        this.port = port;
        this.readCommunity = readCommunity;
        this.writeCommunity = writeCommunity;
    }

    public int getPort() { return port; }
    public String getReadCommunity() { return readCommunity; }
    public String getWriteCommunity() { return writeCommunity; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
}
