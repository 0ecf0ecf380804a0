// Stand-in for the host framework's deep discovery engine (com.adventnet.nms.topodb.DeepDiscovery), which probes an
// address over SNMP/ICMP with the given credentials and adds what it finds to the topology. No discovery engine runs
// here: a request is recorded in the log and completes at once without adding a device, so the callers take their
// "not discovered" path.
package com.adventnet.nms.topodb;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class DeepDiscovery
{
    private static final Logger LOG = Logger.getLogger("nms.DISCOVERY");
    private volatile boolean completed = false;

    public void deepDiscovery(HashMap addresses, String[] credentials, long rangeID, Properties userProps)
    {
        request(String.valueOf(addresses), rangeID);
    }

    public void deepDiscovery(HashMap addresses, String[] credentials, long rangeID, String category)
    {
        request(String.valueOf(addresses), rangeID);
    }

    public void deepDiscovery(String ipAddress, String[] credentials, long rangeID, String deviceType, String category)
    {
        request(ipAddress, rangeID);
    }

    private void request(String what, long rangeID)
    {
        LOG.info("Deep discovery of " + what + " (range " + rangeID + "): no discovery engine, nothing discovered");
        completed = true;
    }

    public boolean getIsCompleted()
    {
        return completed;
    }

    /** Drops the working data of the discovery range (none is kept here). */
    public void cleanupNetworkTables(long rangeID)
    {
    }
}
