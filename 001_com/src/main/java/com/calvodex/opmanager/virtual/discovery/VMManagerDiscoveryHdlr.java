package com.calvodex.opmanager.virtual.discovery;

import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds the hosts and virtual machines found in a vCenter/ESX inventory as devices of their own,
 * through network discovery with the credentials the server's discovery was given.
 */
public class VMManagerDiscoveryHdlr {

    private static VMManagerDiscoveryHdlr discoveryHdlr = null;

    private VMManagerDiscoveryHdlr() {
    }

    public static synchronized VMManagerDiscoveryHdlr getInstance() {
        if (discoveryHdlr == null) {
            discoveryHdlr = new VMManagerDiscoveryHdlr();
        }
        return discoveryHdlr;
    }

    /**
     * discoverDevices holds one map per entity (dnsname, entityname, entitytype and, for a VM,
     * ipaddress); a VM's IP address is used when it has no DNS name.
     */
    public void discoverHostAndVms(List<Map> discoverDevices, String targetDev) {
        if (discoverDevices == null || discoverDevices.isEmpty()) {
            return;
        }
        List<String> devices = new ArrayList<String>(discoverDevices.size());
        for (Map device : discoverDevices) {
            String name = (String) device.get("dnsname");
            if (VirtualizationUtil.isNullOrBlank(name)) {
                name = (String) device.get("ipaddress");
            }
            if (!VirtualizationUtil.isNullOrBlank(name) && !devices.contains(name)) {
                devices.add(name);
            }
        }
        if (devices.isEmpty()) {
            return;
        }
        VirtualLogger.printLog(1, "Devices of " + targetDev + " sent to network discovery : " + devices);
        String[] credentials = VMDiscoveryStatus.getInstance().getCredentialArray(targetDev);
        NetworkDiscovery.getInstance().startDevicesDiscovery(devices, credentials, "255.255.255.0", true);
    }
}
