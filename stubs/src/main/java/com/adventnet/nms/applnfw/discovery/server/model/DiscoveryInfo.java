// Stand-in for the host application-discovery framework's DiscoveryInfo: the target and port a service
// check runs against, with free user properties (credentials, found port).
package com.adventnet.nms.applnfw.discovery.server.model;

import java.util.Properties;

public class DiscoveryInfo
{
    private String targetAddress;
    private int portNo = -1;
    private final Properties userProperties = new Properties();

    public String getTargetAddress() { return targetAddress; }
    public void setTargetAddress(String targetAddress) { this.targetAddress = targetAddress; }
    public int getPortNo() { return portNo; }
    public void setPortNo(int portNo) { this.portNo = portNo; }
    public String getUserProperty(String key) { return userProperties.getProperty(key); }
    public void setUserProperty(String key, String value) { userProperties.setProperty(key, value); }

    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(userProperties);
        if (targetAddress != null) {
            p.setProperty("targetAddress", targetAddress);
        }
        p.setProperty("portNo", String.valueOf(portNo));
        return p;
    }
}
