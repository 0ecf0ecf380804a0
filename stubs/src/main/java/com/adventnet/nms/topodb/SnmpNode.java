// Stand-in for the host framework's SnmpNode: a node reached over SNMP, with its system OID and
// description (the port, timeout and retries are those of TopoObject).
package com.adventnet.nms.topodb;

import java.util.Properties;

public class SnmpNode extends Node
{
    protected String sysOID;
    protected String sysDescr;

    public String getSysOID() { return sysOID; }
    public void setSysOID(String sysOID) { this.sysOID = sysOID; }
    public String getSysDescr() { return sysDescr; }
    public void setSysDescr(String sysDescr) { this.sysDescr = sysDescr; }

    @Override
    public Properties getProperties()
    {
        Properties p = super.getProperties();
        put(p, "sysOID", sysOID);
        put(p, "sysDescr", sysDescr);
        return p;
    }

    @Override
    protected boolean setField(String key, String value)
    {
        switch (key) {
            case "sysOID": sysOID = value; return true;
            case "sysDescr": sysDescr = value; return true;
            default: return super.setField(key, value);
        }
    }
}
