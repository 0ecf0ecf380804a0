/*
 * Runs as a Runnable and renames devices in the topology through TopoAPI, logging how many renames
 * succeeded. In "csv" mode each map key is turned into a managed-object name with
 * DiscoveryUtil.getMOName and given the mapped display name. In the other modes each listed device
 * must resolve to a TopoObject with an IP address. Its new display name is then that address
 * ("ipAddress") or the address's canonical host name ("dnsName"). Every rename goes through
 * rename(), which looks the object up again and saves it with updateObject.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.util.Map;

/**
 * Renames devices (their display names), on a thread of its own: from a CSV file's IP address to display name
 * pairs (type "csv"), or each selected device after its IP address (type "ipAddress") or its DNS name (type
 * "dnsName").
 */
public class DisplayNameUpdater implements Runnable {

    private final String[] devices;
    private final Map<String, String> csvDevices;
    private final String type;

    /**
     * Only one input is read per type: csvDevices for "csv", devices for the others.
     */
    public DisplayNameUpdater(String[] devices, Map<String, String> csvDevices, String type) {
        this.devices = devices;
        this.csvDevices = csvDevices;
        this.type = type;
    }

    public void run() {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        int updated = 0;
        try {
            if ("csv".equalsIgnoreCase(type)) {
                for (Map.Entry<String, String> entry : csvDevices.entrySet()) {
                    // The key is passed through getMOName; a null result makes rename() return
                    // false, so that row is not counted.
                    String moName = com.adventnet.me.opmanager.server.discovery.DiscoveryUtil.getMOName(entry.getKey());
                    updated += rename(topoAPI, moName, entry.getValue()) ? 1 : 0;
                }
            } else {
                for (String device : devices) {
                    ManagedObject mo = topoAPI.getByName(device.trim());
                    // Names that resolve to no TopoObject, or to one without an address, are
                    // logged and skipped.
                    if (!(mo instanceof TopoObject) || ((TopoObject) mo).getIpAddress() == null) {
                        OpManagerLogger.printLog(1, "UpdateDeviceDisplayName:: no device with an address named " + device);
                        continue;
                    }
                    String ipAddress = ((TopoObject) mo).getIpAddress();
                    String displayName = null;
                    if ("ipAddress".equalsIgnoreCase(type)) {
                        displayName = ipAddress;
                    } else if ("dnsName".equalsIgnoreCase(type)) {
                        // getCanonicalHostName returns the address text itself when no host name
                        // can be found, so the display name then equals the IP.
                        displayName = InetAddress.getByName(ipAddress).getCanonicalHostName();
                    }
                    // With a type other than "ipAddress" or "dnsName", displayName stays null and
                    // rename() returns false without changing anything.
                    updated += rename(topoAPI, mo.getName(), displayName) ? 1 : 0;
                }
            }
        } catch (Exception e) {
            // An exception ends the whole loop, so devices after the failing one are not renamed;
            // the count of renames made before it is still logged.
            OpManagerLogger.printErr(1, "UpdateDeviceDisplayName:: display names not updated", e);
        }
        OpManagerLogger.printLog(1, "UpdateDeviceDisplayName:: display names of " + updated + " devices updated");
    }

    /**
     * Returns false, without a lookup, when either name is null or no object has that name;
     * otherwise it returns what updateObject reports.
     */
    private boolean rename(TopoAPI topoAPI, String moName, String displayName) throws Exception {
        ManagedObject mo = moName == null || displayName == null ? null : topoAPI.getByName(moName);
        if (mo == null) {
            return false;
        }
        mo.setDisplayName(displayName);
        return topoAPI.updateObject(mo);
    }
}
