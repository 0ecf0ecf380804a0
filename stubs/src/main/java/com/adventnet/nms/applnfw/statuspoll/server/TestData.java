// Stand-in for the host status-poll framework's TestData: an availability test of a target, configured
// through properties (targetAddress, timeout in seconds, the rest as user properties).
package com.adventnet.nms.applnfw.statuspoll.server;

import com.adventnet.nms.poll.PollingInfo;

import java.util.Enumeration;
import java.util.Properties;

public abstract class TestData
{
    private String targetAddress;
    private int timeout = 5;
    private final Properties userProperties = new Properties();

    public abstract TestResult test();

    public abstract TestResult test(PollingInfo pInfo);

    public String getTargetAddress() { return targetAddress; }
    public void setTargetAddress(String targetAddress) { this.targetAddress = targetAddress; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public String getUserProperty(String key) { return userProperties.getProperty(key); }
    public void setUserProperty(String key, String value) { userProperties.setProperty(key, value); }

    public void setProperties(Properties prop)
    {
        for (Enumeration e = prop.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = prop.getProperty(key);
            if (key.equals("targetAddress")) {
                targetAddress = value;
            } else if (key.equals("timeout")) {
                timeout = Integer.parseInt(value);
            } else if (value != null) {
                userProperties.setProperty(key, value);
            }
        }
    }
}
