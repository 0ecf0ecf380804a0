// Stand-in for the configuration-manager add-on's discovery report (com.adventnet.ncm.devicemgmt.NCMDiscoveryReportManager):
// the status each address reached in a discovery profile, kept in memory.
package com.adventnet.ncm.devicemgmt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NCMDiscoveryReportManager
{
    private static final NCMDiscoveryReportManager INSTANCE = new NCMDiscoveryReportManager();
    private final Map<String, String> statuses = new ConcurrentHashMap<>();

    public static NCMDiscoveryReportManager getInstance()
    {
        return INSTANCE;
    }

    /** The addresses a discovery profile is to discover, not yet reached. */
    public void addDevicesToDiscoveryReport(java.util.List devices, String profileId)
    {
        addDevicesToDiscoveryReport(devices, profileId, false);
    }

    /** The same, for devices imported from a configuration database or not. */
    public void addDevicesToDiscoveryReport(java.util.List devices, String profileId, boolean isImported)
    {
        for (Object ip : devices) {
            statuses.putIfAbsent(profileId + "\t" + ip, "0_NOT_STARTED");
        }
    }

    public void addRecordForStatusChange(String ipAddress, String profileId, String status)
    {
        addRecordForStatusChange(ipAddress, profileId, status, false);
    }

    public void addRecordForStatusChange(String ipAddress, String profileId, String status, boolean isOpmDiscovery)
    {
        if (ipAddress != null) {
            statuses.put(profileId + "\t" + ipAddress, status);
        }
    }
}
