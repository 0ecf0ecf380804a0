// Stand-in for the address-management add-on's plug-in helper (a sibling product, not installed
// here): what the server hands to the add-on (discovered subnets, switch parameters, mail settings
// changes) is kept here, where the add-on would pick it up.
package com.adventnet.netutils.fw.plugin;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginUtil
{
    private static final List<String[]> discoveredSubnets = new ArrayList<>();
    private static final Map<String, Map> switchParams = new HashMap<>();
    private static long smtpSettingsChanged = 0;

    public void addSubnetAsDiscovered(String networkAddress, String netmask, HttpServletRequest request)
    {
        synchronized (discoveredSubnets) {
            discoveredSubnets.add(new String[] {networkAddress, netmask});
        }
    }

    public static List<String[]> getDiscoveredSubnets()
    {
        synchronized (discoveredSubnets) {
            return new ArrayList<>(discoveredSubnets);
        }
    }

    public static void addSwitchParams(String ipAddress, Map params)
    {
        synchronized (switchParams) {
            switchParams.put(ipAddress, params);
        }
    }

    public void updateSMTPSettings()
    {
        smtpSettingsChanged = System.currentTimeMillis();
    }
}
