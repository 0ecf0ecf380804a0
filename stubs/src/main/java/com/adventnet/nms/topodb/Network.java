// Stand-in for the host framework's Network: a subnet in the topology, with whether it is
// discovered.
package com.adventnet.nms.topodb;

import java.util.Properties;

public class Network extends TopoObject
{
    protected boolean discover = true;

    public Network()
    {
    }

    public Network(String ipAddress, String netmask)
    {
        this.name = ipAddress;
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.type = "Network";
    }

    public boolean getDiscover() { return discover; }
    public void setDiscover(boolean discover) { this.discover = discover; }

    @Override
    public Properties getProperties()
    {
        Properties p = super.getProperties();
        p.setProperty("discover", String.valueOf(discover));
        return p;
    }

    @Override
    protected boolean setField(String key, String value)
    {
        if (key.equals("discover")) {
            discover = Boolean.parseBoolean(value);
            return true;
        }
        return super.setField(key, value);
    }
}
