package com.calvodex.opmanager.server.info;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * The instant alerts (banners) shown to the web client users: each under its name, with its data,
 * whether only administrators see it and how often (seconds) it is shown again.
 */
public class OpManagerInfoFetcher
{
    private static OpManagerInfoFetcher fetcher = null;

    private final Map<String, Map> instantAlerts = new ConcurrentHashMap<String, Map>();

    private OpManagerInfoFetcher()
    {
    }

    public static synchronized OpManagerInfoFetcher getInstance()
    {
        if (fetcher == null)
        {
            fetcher = new OpManagerInfoFetcher();
        }
        return fetcher;
    }

    public void addInstantAlert(String name, Map alertProps)
    {
        instantAlerts.put(name, alertProps);
        OpManagerLogger.printLog(3, "OpManagerInfoFetcher: instant alert " + name + " added");
    }

    public void removeInstantAlert(String name)
    {
        if (instantAlerts.remove(name) != null)
        {
            OpManagerLogger.printLog(3, "OpManagerInfoFetcher: instant alert " + name + " removed");
        }
    }
}
