package com.adventnet.me.opmanager.server.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.adventnet.nms.netwatch.DiscoveryAPI;

/**
 * Writes the progress of a network discovery to the discovery log: the entries queued in logQueue
 * (a "title" line per device, or a "discoveryStatus"), until each of the discovery's totalDevices
 * addresses is reported in discoveredDevIps.
 */
public class DiscoveryLogRunnable extends Thread
{
    public static final Queue logQueue = new ConcurrentLinkedQueue();
    public static final Set discoveredDevIps = ConcurrentHashMap.newKeySet();

    public int totalDevices = 0;
    private volatile boolean completed = false;

    public DiscoveryLogRunnable()
    {
        super("DiscoveryLogRunnable");
        setDaemon(true);
        discoveredDevIps.clear();
    }

    /** The discovery has ended with discoveredCount devices added: logs it and ends the thread. */
    public void doComplete(int discoveredCount)
    {
        HashMap logObj = new HashMap();
        logObj.put("discoveryStatus", "Completed, " + discoveredCount + " devices added");
        logQueue.add(logObj);
        completed = true;
    }

    public void run()
    {
        while (true)
        {
            Object entry;
            while ((entry = logQueue.poll()) != null)
            {
                Map logObj = (Map) entry;
                if (logObj.get("title") != null)
                {
                    DiscoveryAPI.println(1, (String) logObj.get("title"));
                }
                if (logObj.get("discoveryStatus") != null)
                {
                    DiscoveryAPI.println(1, "Discovery " + logObj.get("discoveryStatus") + " (" + totalDevices + " addresses)");
                }
            }
            if (completed && logQueue.isEmpty())
            {
                return;
            }
            if (totalDevices > 0 && discoveredDevIps.size() >= totalDevices)
            {
                DiscoveryAPI.println(1, "Discovery reported " + discoveredDevIps.size() + " of " + totalDevices + " addresses");
                return;
            }
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
