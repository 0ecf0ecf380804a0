// Stand-in for the host framework's SnmpNode: a node reached over SNMP (port, timeout, retries,
// system OID).
package com.adventnet.nms.topodb;

import java.util.Properties;

public class SnmpNode extends Node
{
    protected int snmpport = 161;
    protected int snmpTimeout = 5;
    protected int snmpRetries = 0;
    protected String sysOID;
    protected String sysDescr;

    public int getSnmpport() { return snmpport; }
    public void setSnmpport(int snmpport) { this.snmpport = snmpport; }
    public int getSnmpTimeout() { return snmpTimeout; }
    public void setSnmpTimeout(int snmpTimeout) { this.snmpTimeout = snmpTimeout; }
    public int getSnmpRetries() { return snmpRetries; }
    public void setSnmpRetries(int snmpRetries) { this.snmpRetries = snmpRetries; }
    public String getSysOID() { return sysOID; }
    public void setSysOID(String sysOID) { this.sysOID = sysOID; }
    public String getSysDescr() { return sysDescr; }
    public void setSysDescr(String sysDescr) { this.sysDescr = sysDescr; }

    @Override
    public Properties getProperties()
    {
        Properties p = super.getProperties();
        p.setProperty("snmpport", String.valueOf(snmpport));
        p.setProperty("snmpTimeout", String.valueOf(snmpTimeout));
        p.setProperty("snmpRetries", String.valueOf(snmpRetries));
        put(p, "sysOID", sysOID);
        put(p, "sysDescr", sysDescr);
        return p;
    }

    @Override
    protected boolean setField(String key, String value)
    {
        switch (key) {
            case "snmpport": snmpport = Integer.parseInt(value); return true;
            case "snmpTimeout": snmpTimeout = Integer.parseInt(value); return true;
            case "snmpRetries": snmpRetries = Integer.parseInt(value); return true;
            case "sysOID": sysOID = value; return true;
            case "sysDescr": sysDescr = value; return true;
            default: return super.setField(key, value);
        }
    }
}
