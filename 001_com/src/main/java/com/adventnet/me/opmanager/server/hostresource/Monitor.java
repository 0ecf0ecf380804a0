package com.adventnet.me.opmanager.server.hostresource;

import java.util.Hashtable;

/**
 * Host-resource monitoring of Windows devices: keeps each device's three processes that use the most
 * of a resource, as last reported by a WMI poll or an agent.
 */
public class Monitor
{
    private static Monitor monitor = null;

    private Hashtable top3Processes = new Hashtable();

    private Monitor()
    {
    }

    public static synchronized Monitor getInstance()
    {
        if (monitor == null)
        {
            monitor = new Monitor();
        }
        return monitor;
    }

    public void setTop3ProcessInMemory(String deviceName, String top3Process)
    {
        if (deviceName == null || top3Process == null)
        {
            return;
        }
        top3Processes.put(deviceName, top3Process);
    }
}
