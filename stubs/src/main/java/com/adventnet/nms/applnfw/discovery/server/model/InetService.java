// Stand-in for the host framework's application-discovery service object
// (com.adventnet.nms.applnfw.discovery.server.model.InetService): a TCP service found on a device,
// kept in the topology as a managed object named device_service_port (table InetService).
package com.adventnet.nms.applnfw.discovery.server.model;

import java.util.Properties;

import com.adventnet.nms.topodb.ManagedObject;

public class InetService extends ManagedObject
{
    protected String interfaceName;
    protected String targetName;
    protected String targetAddress;
    protected int portNo;

    public String getInterfaceName() { return interfaceName; }
    public void setInterfaceName(String interfaceName) { this.interfaceName = interfaceName; }
    public String getTargetName() { return targetName; }
    public void setTargetName(String targetName) { this.targetName = targetName; }
    public String getTargetAddress() { return targetAddress; }
    public void setTargetAddress(String targetAddress) { this.targetAddress = targetAddress; }
    public int getPortNo() { return portNo; }
    public void setPortNo(int portNo) { this.portNo = portNo; }

    @Override
    public Properties getProperties()
    {
        Properties p = super.getProperties();
        put(p, "interfaceName", interfaceName);
        put(p, "targetName", targetName);
        put(p, "targetAddress", targetAddress);
        p.setProperty("portNo", String.valueOf(portNo));
        return p;
    }

    @Override
    protected boolean setField(String key, String value)
    {
        switch (key) {
            case "interfaceName": interfaceName = value; return true;
            case "targetName": targetName = value; return true;
            case "targetAddress": targetAddress = value; return true;
            case "portNo": portNo = Integer.parseInt(value.trim()); return true;
            default: return super.setField(key, value);
        }
    }
}
