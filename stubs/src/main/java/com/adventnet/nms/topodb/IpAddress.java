// Stand-in for the host framework's IpAddress: an address of a node (its interface), named after the
// address and pointing at its parent node.
package com.adventnet.nms.topodb;

import java.util.Properties;

public class IpAddress extends TopoObject
{
    protected String parentNode;
    protected String parentNet;

    public String getParentNode() { return parentNode; }
    public void setParentNode(String parentNode) { this.parentNode = parentNode; }
    public String getParentNet() { return parentNet; }
    public void setParentNet(String parentNet) { this.parentNet = parentNet; }

    @Override
    public Properties getProperties()
    {
        Properties p = super.getProperties();
        put(p, "parentNode", parentNode);
        put(p, "parentNet", parentNet);
        return p;
    }

    @Override
    protected boolean setField(String key, String value)
    {
        switch (key) {
            case "parentNode": parentNode = value; return true;
            case "parentNet": parentNet = value; return true;
            default: return super.setField(key, value);
        }
    }
}
