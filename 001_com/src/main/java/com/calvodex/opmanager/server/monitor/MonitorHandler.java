/*
 * A lazily created, shared handler that attaches a firewall's VPN tunnel monitors to the poller
 * and reads a device's deleted multiple-node graph instances. associateVPNMonitors turns the
 * device's vendor into an index into four parallel lists of monitor names. For each list it builds
 * a polled data entry owned by the device and adds it only when the poller has none with that key.
 * getDeletedGraphsForThisDevice groups database rows by graph id and returns what it read even
 * when the query fails.
 */
package com.calvodex.opmanager.server.monitor;

import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.List;

import test.VPNConstants;

/**
 * Associates monitors with a device.
 */
public class MonitorHandler
{
    private static MonitorHandler handler = null;

    private MonitorHandler()
    {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized MonitorHandler getInstance()
    {
        if (handler == null)
        {
            handler = new MonitorHandler();
        }
        return handler;
    }

    /**
     * Associates the VPN tunnel monitors of the device's vendor (tunnel status, uptime, sent and
     * received bytes) with the firewall; monitors it already has are kept as they are.
     */
    public void associateVPNMonitors(ManagedObject obj)
    {
        String vendorName = OIDDataUtil.getInstance().getVendorName(obj.getName());
        // The index selects the same position in every name list, so a Fortinet device takes
        // element 1 of each list. Each list needs an element at index 2 for WatchGuard. Any other
        // vendor gives -1 and the method adds nothing.
        int vendorIndex = VPNConstants.WATCHGUARD.equals(vendorName) ? 2 : VPNConstants.FORTINET.equals(vendorName) ? 1 : VPNConstants.CISCO.equals(vendorName) ? 0 : -1;
        if (vendorIndex < 0)
        {
            return;
        }
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        List[] graphNames = {VPNConstants.TUNNEL_STATUS_GRAPHNAMES, VPNConstants.TUNNEL_UPTIME_GRAPHNAMES, VPNConstants.TUNNEL_TXBYTES_GRAPHNAMES, VPNConstants.TUNNEL_RXBYTES_GRAPHNAMES};
        for (List names : graphNames)
        {
            PolledData pd = new PolledData();
            pd.setName((String) names.get(vendorIndex));
            pd.setAgent(obj.getName());
            pd.setOwnerName(obj.getName());
            pd.setActive(true);
            // Existing monitors are left untouched because addPoll runs only when the key is
            // absent; a false result from addPoll is logged, not thrown.
            if (pollAPI.getPolledData(pd.getKey()) == null && !pollAPI.addPoll(pd))
            {
                OpManagerLogger.printLog(2, "MonitorHandler: VPN monitor " + pd.getName() + " not associated with " + obj.getName());
            }
        }
    }

    /** The instances of multiple-node graphs the user deleted from the device (DeletedMultipleNodeGraphs): instance names by graph id. */
    public java.util.Map<Long, List<String>> getDeletedGraphsForThisDevice(long moID)
    {
        java.util.Map<Long, List<String>> deleted = new java.util.HashMap<Long, List<String>>();
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select GRAPHID, NAME from DeletedMultipleNodeGraphs where MOID=?"))
        {
            ps.setLong(1, moID);
            try (java.sql.ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // Rows sharing a GRAPHID append to one list, so a graph with two deleted
                    // instances maps to two names.
                    List<String> names = deleted.get(rs.getLong(1));
                    if (names == null)
                    {
                        names = new java.util.ArrayList<String>();
                        deleted.put(rs.getLong(1), names);
                    }
                    names.add(rs.getString(2));
                }
            }
        }
        catch (Exception e)
        {
            // A failed query is only logged; the caller receives the rows gathered so far,
            // possibly an empty map.
            OpManagerLogger.printErr(2, "MonitorHandler: cannot read the deleted graphs of " + moID, e);
        }
        return deleted;
    }
}
