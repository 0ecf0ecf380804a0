// Stand-in for the host framework's Node: a device in the topology, with its DNS name.
package com.adventnet.nms.topodb;

import java.util.Properties;

public class Node extends TopoObject
{
    protected String dnsName;
    protected boolean isRouter;

    public Node()
    {
    }

    public Node(String name, String ipAddress, String netmask, String type)
    {
        this.name = name;
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.type = type;
    }

    public String getDnsName() { return dnsName; }
    public void setDnsName(String dnsName) { this.dnsName = dnsName; }
    public boolean getIsRouter() { return isRouter; }
    public void setIsRouter(boolean isRouter) { this.isRouter = isRouter; }

    @Override
    public Properties getProperties()
    {
        Properties p = super.getProperties();
        put(p, "dnsName", dnsName);
        p.setProperty("isRouter", String.valueOf(isRouter));
        return p;
    }

    @Override
    protected boolean setField(String key, String value)
    {
        switch (key) {
            case "dnsName": dnsName = value; return true;
            case "isRouter": isRouter = Boolean.parseBoolean(value); return true;
            default: return super.setField(key, value);
        }
    }
}
