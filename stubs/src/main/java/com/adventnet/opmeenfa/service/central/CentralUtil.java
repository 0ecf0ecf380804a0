// Stand-in for the flow-analysis product's central-server utility (com.adventnet.opmeenfa.service.central.CentralUtil):
// keeps the properties each probe (region) reports.
package com.adventnet.opmeenfa.service.central;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class CentralUtil
{
    private static CentralUtil instance = null;
    private final Map<String, Properties> regionalProperties = new ConcurrentHashMap<String, Properties>();

    public static synchronized CentralUtil getInstance()
    {
        if (instance == null)
        {
            instance = new CentralUtil();
        }
        return instance;
    }

    public void updateRegionalProperties(String regionID, String name, String value)
    {
        regionalProperties.computeIfAbsent(regionID, r -> new Properties()).setProperty(name, value == null ? "" : value);
    }

    public String getRegionalProperty(String regionID, String name)
    {
        Properties props = regionalProperties.get(regionID);
        return props == null ? null : props.getProperty(name);
    }
}
