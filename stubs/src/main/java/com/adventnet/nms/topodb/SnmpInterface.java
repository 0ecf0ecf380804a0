// Stand-in for the host framework's SnmpInterface: an interface of a node as its ifTable row gives it
// (index, descriptions, speed and its in/out speeds, admin and oper status, media).
package com.adventnet.nms.topodb;

import java.util.Properties;

public class SnmpInterface extends IpAddress
{
    protected int ifIndex;
    protected String ifDescr;
    protected String ifName;
    protected String ifAlias;
    protected long ifSpeed;
    protected long ifSpeedIn;
    protected long ifSpeedOut;
    protected int ifAdminStatus = 1;
    protected int ifOperStatus = 1;
    protected int physMedia;
    protected String physAddr;
    protected boolean isSubInterface;
    protected String ifCircuitID;

    public int getIfIndex() { return ifIndex; }
    public void setIfIndex(int ifIndex) { this.ifIndex = ifIndex; }
    public String getIfDescr() { return ifDescr; }
    public void setIfDescr(String ifDescr) { this.ifDescr = ifDescr; }
    public String getIfName() { return ifName; }
    public void setIfName(String ifName) { this.ifName = ifName; }
    public String getIfAlias() { return ifAlias; }
    public void setIfAlias(String ifAlias) { this.ifAlias = ifAlias; }
    public long getIfSpeed() { return ifSpeed; }
    public void setIfSpeed(long ifSpeed) { this.ifSpeed = ifSpeed; }
    public long getIfSpeedIn() { return ifSpeedIn; }
    public void setIfSpeedIn(long ifSpeedIn) { this.ifSpeedIn = ifSpeedIn; }
    public long getIfSpeedOut() { return ifSpeedOut; }
    public void setIfSpeedOut(long ifSpeedOut) { this.ifSpeedOut = ifSpeedOut; }
    public int getIfAdminStatus() { return ifAdminStatus; }
    public void setIfAdminStatus(int ifAdminStatus) { this.ifAdminStatus = ifAdminStatus; }
    public int getIfOperStatus() { return ifOperStatus; }
    public void setIfOperStatus(int ifOperStatus) { this.ifOperStatus = ifOperStatus; }
    public int getPhysMedia() { return physMedia; }
    public void setPhysMedia(int physMedia) { this.physMedia = physMedia; }
    public String getPhysAddr() { return physAddr; }
    public void setPhysAddr(String physAddr) { this.physAddr = physAddr; }
    public String getIfCircuitID() { return ifCircuitID; }
    public void setIfCircuitID(String ifCircuitID) { this.ifCircuitID = ifCircuitID; }
    public boolean getIsSubInterface() { return isSubInterface; }
    public void setIsSubInterface(boolean isSubInterface) { this.isSubInterface = isSubInterface; }

    @Override
    public Properties getProperties()
    {
        Properties p = super.getProperties();
        p.setProperty("ifIndex", String.valueOf(ifIndex));
        put(p, "ifDescr", ifDescr);
        put(p, "ifName", ifName);
        put(p, "ifAlias", ifAlias);
        p.setProperty("ifSpeed", String.valueOf(ifSpeed));
        p.setProperty("ifSpeedIn", String.valueOf(ifSpeedIn));
        p.setProperty("ifSpeedOut", String.valueOf(ifSpeedOut));
        p.setProperty("ifAdminStatus", String.valueOf(ifAdminStatus));
        p.setProperty("ifOperStatus", String.valueOf(ifOperStatus));
        p.setProperty("physMedia", String.valueOf(physMedia));
        put(p, "physAddr", physAddr);
        p.setProperty("isSubInterface", String.valueOf(isSubInterface));
        return p;
    }

    @Override
    protected boolean setField(String key, String value)
    {
        switch (key) {
            case "ifIndex": ifIndex = Integer.parseInt(value); return true;
            case "ifDescr": ifDescr = value; return true;
            case "ifName": ifName = value; return true;
            case "ifAlias": ifAlias = value; return true;
            case "ifSpeed": ifSpeed = Long.parseLong(value); return true;
            case "ifSpeedIn": ifSpeedIn = Long.parseLong(value); return true;
            case "ifSpeedOut": ifSpeedOut = Long.parseLong(value); return true;
            case "ifAdminStatus": ifAdminStatus = Integer.parseInt(value); return true;
            case "ifOperStatus": ifOperStatus = Integer.parseInt(value); return true;
            case "physMedia": physMedia = Integer.parseInt(value); return true;
            case "physAddr": physAddr = value; return true;
            case "isSubInterface": isSubInterface = Boolean.parseBoolean(value); return true;
            default: return super.setField(key, value);
        }
    }
}
