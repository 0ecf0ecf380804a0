// Stand-in for the host framework's TopoObject: a topology object with an address and the
// settings used to reach it (SNMP community, version, v3 user and context, port, timeout, retries).
package com.adventnet.nms.topodb;

import java.util.Properties;

/**
 * Holds a topology object's address and SNMP reach settings (port 161, timeout 5, retries 0 unless
 * set) and maps them to and from text properties. getProperties adds these fields to the parent's
 * set, plus isNode and isInterface taken from the object's class. setField parses a key back into
 * its field and passes unknown keys to the parent. It accepts isNode and isInterface without
 * storing them. A non-numeric port, timeout or retry count throws NumberFormatException.
 */
public class TopoObject extends ManagedObject
{
    protected String ipAddress;
    protected String netmask;
    protected boolean isSNMP;
    protected String community;
    protected String writeCommunity;
    protected String version;
    protected String userName;
    protected String contextName;
    protected int snmpport = 161;
    protected int snmpTimeout = 5;
    protected int snmpRetries = 0;

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getNetmask() { return netmask; }
    public void setNetmask(String netmask) { this.netmask = netmask; }
    public boolean getIsSNMP() { return isSNMP; }
    public void setIsSNMP(boolean isSNMP) { this.isSNMP = isSNMP; }
    public String getCommunity() { return community; }
    public void setCommunity(String community) { this.community = community; }
    public String getWriteCommunity() { return writeCommunity; }
    public void setWriteCommunity(String writeCommunity) { this.writeCommunity = writeCommunity; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getContextName() { return contextName; }
    public void setContextName(String contextName) { this.contextName = contextName; }
    public int getSnmpport() { return snmpport; }
    public void setSnmpport(int snmpport) { this.snmpport = snmpport; }
    public int getSnmpTimeout() { return snmpTimeout; }
    public void setSnmpTimeout(int snmpTimeout) { this.snmpTimeout = snmpTimeout; }
    public int getSnmpRetries() { return snmpRetries; }
    public void setSnmpRetries(int snmpRetries) { this.snmpRetries = snmpRetries; }

    @Override
    public Properties getProperties()
    {
        Properties p = super.getProperties();
        put(p, "ipAddress", ipAddress);
        put(p, "netmask", netmask);
        p.setProperty("isSNMP", String.valueOf(isSNMP));
        put(p, "community", community);
        put(p, "writeCommunity", writeCommunity);
        put(p, "version", version);
        put(p, "userName", userName);
        put(p, "contextName", contextName);
        p.setProperty("snmpport", String.valueOf(snmpport));
        p.setProperty("snmpTimeout", String.valueOf(snmpTimeout));
        p.setProperty("snmpRetries", String.valueOf(snmpRetries));
        // The host's node and interface flags (ISNODE / ISINTERFACE columns), from the object's kind.
        p.setProperty("isNode", String.valueOf(this instanceof Node));
        p.setProperty("isInterface", String.valueOf(this instanceof IpAddress));
        return p;
    }

    @Override
    protected boolean setField(String key, String value)
    {
        switch (key) {
            case "ipAddress": ipAddress = value; return true;
            case "netmask": netmask = value; return true;
            case "isSNMP": isSNMP = Boolean.parseBoolean(value); return true;
            case "community": community = value; return true;
            case "writeCommunity": writeCommunity = value; return true;
            case "version": version = value; return true;
            case "userName": userName = value; return true;
            case "contextName": contextName = value; return true;
            case "snmpport": snmpport = Integer.parseInt(value); return true;
            case "snmpTimeout": snmpTimeout = Integer.parseInt(value); return true;
            case "snmpRetries": snmpRetries = Integer.parseInt(value); return true;
            case "isNode": case "isInterface": return true;
            default: return super.setField(key, value);
        }
    }
}
