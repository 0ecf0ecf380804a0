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

    /**
     * Keeps the output of each category's command (catIdVsCmd: category id to command) in resultProps under
     * the category id; a category whose command gave no output is left out.
     */
    public void processOutput(Hashtable outputs, ResultProperties resultProps, Hashtable catIdVsCmd, String type)
    {
        if (outputs == null || catIdVsCmd == null)
        {
            return;
        }
        for (Object catId : catIdVsCmd.keySet())
        {
            Object output = outputs.get(catIdVsCmd.get(catId));
            if (output != null)
            {
                resultProps.put(catId, output);
            }
        }
    }

    /**
     * Stores the result of each category as the value of its polls (catVsPDs: category id to a Vector of
     * PolledData), collected from agent at dcTime; the first line of a command's output is the value.
     */
    public void saveData(String agent, long dcTime, Hashtable catVsPDs, ResultProperties resultProps)
    {
        com.adventnet.nms.poll.CollectedInfo info = new com.adventnet.nms.poll.CollectedInfo();
        info.setAgent(agent);
        info.setTime(dcTime);
        for (Object catId : catVsPDs.keySet())
        {
            Object result = resultProps.get(catId);
            if (result == null)
            {
                continue;
            }
            String value = (result instanceof java.util.Vector) ? (((java.util.Vector) result).isEmpty() ? "" : String.valueOf(((java.util.Vector) result).firstElement())) : String.valueOf(result);
            for (Object pd : (java.util.Vector) catVsPDs.get(catId))
            {
                info.setValue((com.adventnet.nms.poll.PolledData) pd, value.trim(), null);
            }
        }
        info.setStoreTime(System.currentTimeMillis());
        new com.adventnet.nms.poll.StoreData(info);
    }
}
