// Stand-in for the storage add-on's SANUtil: the device categories (lower case) that the storage add-on monitors, and the
// SNMP request bean of a device.
package com.me.opstor.utils;

import java.util.Arrays;
import java.util.List;

public class SANUtil
{
    public static final List<String> storageTypes = Arrays.asList("storage", "fcswitch", "raid", "tapelibrary");

    /** Hands the storage devices (name to object) to the add-on's device data: it is not installed, so it keeps none. */
    public static void addIntoUMDStorageData(java.util.Map<String, com.adventnet.me.opmanager.topodb.OpManagerObject> storageDevices) { }

    /**
     * The SNMP request bean for a device: its address (ipAddress) and the settings of its SNMP credential
     * (READCOMMUNITY, VERSION v1/v2/v3, PORT, TIMEOUT, RETRIES, USERNAME, CONTEXTNAME), the library's defaults for those missing.
     */
    public com.adventnet.snmp.beans.SnmpTarget buildSNMPTarget(java.util.Properties deviceProps)
    {
        com.adventnet.snmp.beans.SnmpTarget target = new com.adventnet.snmp.beans.SnmpTarget();
        target.setTargetHost(deviceProps.getProperty("ipAddress"));
        String version = deviceProps.getProperty("VERSION", "v1");
        target.setSnmpVersion(version.equalsIgnoreCase("v2") || version.equalsIgnoreCase("v2c") ? 1 : version.equalsIgnoreCase("v3") ? 3 : 0);
        if (deviceProps.getProperty("READCOMMUNITY") != null) {
            target.setCommunity(deviceProps.getProperty("READCOMMUNITY"));
        }
        if (deviceProps.getProperty("PORT") != null) {
            target.setTargetPort(Integer.parseInt(deviceProps.getProperty("PORT")));
        }
        if (deviceProps.getProperty("TIMEOUT") != null) {
            target.setTimeout(Integer.parseInt(deviceProps.getProperty("TIMEOUT")));
        }
        if (deviceProps.getProperty("RETRIES") != null) {
            target.setRetries(Integer.parseInt(deviceProps.getProperty("RETRIES")));
        }
        target.setPrincipal(deviceProps.getProperty("USERNAME"));
        target.setContextName(deviceProps.getProperty("CONTEXTNAME"));
        return target;
    }
}
