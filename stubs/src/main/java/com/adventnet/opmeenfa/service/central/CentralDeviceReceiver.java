// Stand-in for the flow-analysis product's receiver of probe devices on the central server
// (com.adventnet.opmeenfa.service.central.CentralDeviceReceiver): keeps the flow devices each probe reports and their
// latest runtime configuration.
package com.adventnet.opmeenfa.service.central;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CentralDeviceReceiver
{
    private static CentralDeviceReceiver instance = null;
    private final Map<String, Map<String, Object>> devicesByRegion = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Map<String, Object> runtimeConfig = new ConcurrentHashMap<String, Object>();

    public static synchronized CentralDeviceReceiver getInstance()
    {
        if (instance == null)
        {
            instance = new CentralDeviceReceiver();
        }
        return instance;
    }

    public void updateDeviceDetails(String regionID, LinkedHashMap<String, Object> deviceDetails, HashMap<String, Object> additionalParams)
    {
        devicesByRegion.computeIfAbsent(regionID, r -> new ConcurrentHashMap<String, Object>()).putAll(deviceDetails);
    }

    public void updateRuntimeConfigDetails(LinkedHashMap<String, Object> deviceDetails, HashMap<String, Object> additionalParams)
    {
        runtimeConfig.putAll(deviceDetails);
    }

    public Map<String, Object> getDevices(String regionID)
    {
        Map<String, Object> devices = devicesByRegion.get(regionID);
        return devices == null ? new HashMap<String, Object>() : new HashMap<String, Object>(devices);
    }
}
