package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.util.NmsUtil;

/**
 * The polling data of device categories: the status-polling policy (polling object) of each category
 * and its interval.
 */
public class OIDDataUtil
{
    private static OIDDataUtil oidUtil = null;

    // Devices of a category without a policy of their own are polled as servers.
    private static final String DEFAULT_STATUS_POLICY = "OpManagerServerObjectStatusPoll";

    // The status polling interval, in seconds, of a policy that does not set one (3 minutes).
    private static final int DEFAULT_STATUS_INTERVAL = 180;

    // The devices (MOIDs) the running discovery found manageable over WMI / over CLI.
    public java.util.List wmiDevicesList = new java.util.ArrayList();
    public java.util.List cliDevicesList = new java.util.ArrayList();

    private OIDDataUtil()
    {
    }

    public static synchronized OIDDataUtil getInstance()
    {
        if (oidUtil == null)
        {
            oidUtil = new OIDDataUtil();
        }
        return oidUtil;
    }

    public String getStatusPollingPolicyName(String category, String type)
    {
        if (category == null)
        {
            return DEFAULT_STATUS_POLICY;
        }
        String cat = category.toLowerCase();
        if (cat.equals("domaincontroller"))
        {
            return "OpManagerDCObjectStatusPoll";
        }
        String[] known = {"Server", "Switch", "Printer", "Router", "Desktop", "UPS", "Firewall", "Wireless"};
        for (int i = 0; i < known.length; i++)
        {
            if (known[i].equalsIgnoreCase(cat))
            {
                return "OpManager" + known[i] + "ObjectStatusPoll";
            }
        }
        return DEFAULT_STATUS_POLICY;
    }

    /** The vendor name of the device, or null. */
    public String getVendorName(String deviceName)
    {
        return OpManagerUtil.getVendorName(deviceName);
    }

    /** The category of the device type's template; empty when the type has no template or category. */
    public String getCategoryName(String deviceType)
    {
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select CategoryDefinition.CATEGORYNAME from DevicePackage INNER JOIN DevicePackageToCategory ON DevicePackage.DEVICETYPEID=DevicePackageToCategory.DEVICETYPEID INNER JOIN CategoryDefinition ON DevicePackageToCategory.CATEGORYID=CategoryDefinition.CATEGORYID where DevicePackage.DEVICETYPE=?");
            ps.setString(1, deviceType);
            rs = ps.executeQuery();
            if (rs.next())
            {
                return rs.getString(1);
            }
        }
        catch (Exception e)
        {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "OIDDataUtil: cannot read the category of " + deviceType, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return "";
    }

    /** Device type against the icon of its template (DevicePackage). */
    public java.util.Hashtable getDeviceTypeVsIconMap()
    {
        java.util.Hashtable typeVsIcon = new java.util.Hashtable();
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select DEVICETYPE, ICONNAME from DevicePackage where ICONNAME is not null");
            rs = ps.executeQuery();
            while (rs.next())
            {
                typeVsIcon.put(rs.getString(1), rs.getString(2));
            }
        }
        catch (Exception e)
        {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "OIDDataUtil: cannot read the device type icons", e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return typeVsIcon;
    }

    /** The status polling interval (seconds) of the category's policy. */
    public int getStatusPollingInterval(String category)
    {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        PollingObject po = pollAPI == null ? null : pollAPI.getPollingObject(getStatusPollingPolicyName(category, null));
        if (po != null && po.getProperties() != null)
        {
            Properties props = po.getProperties();
            String interval = props.getProperty("period", props.getProperty("INTERVAL"));
            if (interval != null)
            {
                return Integer.parseInt(interval);
            }
        }
        return DEFAULT_STATUS_INTERVAL;
    }

    /**
     * The polls (monitors) of the device's template (DeviceTemplateMonitors rows of its type), made
     * for the device; DiscoveryUtil.persistMonitorsInBulk adds them to the poll engine.
     */
    public java.util.List addMonitorsInBulk(com.adventnet.nms.topodb.ManagedObject mo)
    {
        java.util.List polls = new java.util.ArrayList();
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select GRAPHNAME, OID, PROTOCOL, POLICYNAME, TIMEINTERVAL from DeviceTemplateMonitors where DEVICETYPE=?");
            ps.setString(1, mo.getType());
            rs = ps.executeQuery();
            while (rs.next())
            {
                com.adventnet.nms.poll.PolledData pd = new com.adventnet.nms.poll.PolledData();
                pd.setName(rs.getString(1));
                pd.setOid(rs.getString(2));
                pd.setProtocol(rs.getString(3) == null ? "SNMP" : rs.getString(3));
                pd.setPolicyName(rs.getString(4) == null ? rs.getString(1) : rs.getString(4));
                pd.setAgent(mo.getName());
                pd.setDnsName(mo.getName());
                pd.setPeriod(rs.getInt(5) * 60);
                pd.setStatsEnabled(true);
                pd.setActive(true);
                polls.add(pd);
            }
        }
        catch (Exception e)
        {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "OIDDataUtil: cannot read the monitors of the device " + mo.getName(), e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return polls;
    }

    /**
     * (Re)adds the multiple-node graph (graphProp from GraphInfoDBUtil.getGraphDetails) on the device:
     * the device's poll of the graph is replaced by a fresh poll of several values (one per instance
     * the device reports when it is polled), so that instances added or renumbered on the device are
     * taken again; the instances deleted from the device for this graph (excluded, by graph id) stay
     * out, listed in the poll's "excludedInstances". The poll keeps the period and protocol of the one
     * it replaces (300 s and the graph's protocol for a new one).
     */
    public void addMultipleNodeGraph(java.util.Properties graphProp, com.adventnet.me.opmanager.topodb.OpManagerObject opmObj, java.util.Map<Long, java.util.List<String>> excluded, boolean isNewGraph)
    {
        com.adventnet.nms.poll.PollAPI pollAPI = (com.adventnet.nms.poll.PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
        String graphName = graphProp.getProperty("name");
        Long graphID = Long.valueOf(graphProp.getProperty("graphID"));
        com.adventnet.nms.poll.PolledData old = null;
        for (Object o : pollAPI.getPollsForAgent(opmObj.getName()))
        {
            com.adventnet.nms.poll.PolledData pd = (com.adventnet.nms.poll.PolledData) o;
            if (graphName.equals(pd.getName()) || graphName.equals(pd.getPolicyName()))
            {
                old = pd;
            }
        }
        com.adventnet.nms.poll.MultiplePolledData pd = new com.adventnet.nms.poll.MultiplePolledData();
        pd.setName(graphName);
        pd.setPolicyName(graphName);
        pd.setAgent(opmObj.getName());
        pd.setDnsName(opmObj.getName());
        pd.setGraphID(String.valueOf(graphID));
        pd.setOid(old == null ? graphName : old.getOid());
        pd.setProtocol(old == null ? getProtocolName(graphProp.getProperty("protocolid")) : old.getProtocol());
        pd.setPeriod(old == null ? 300 : old.getPeriod());
        pd.setStatsEnabled(true);
        pd.setActive(true);
        java.util.List<String> deleted = excluded == null ? null : excluded.get(graphID);
        pd.setUserProperty("excludedInstances", deleted == null ? "" : String.join(",", deleted));
        if (old != null)
        {
            pollAPI.removePoll(old.getKey());
        }
        pollAPI.addPoll(pd);
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("insert into GRAPHTOPOLLMAP (GRAPHID, POLLID) values (?, ?) on conflict do nothing"))
        {
            ps.setLong(1, graphID);
            ps.setLong(2, pd.getId());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "OIDDataUtil: cannot map the graph " + graphName + " to its poll", e);
        }
    }

    private String getProtocolName(String protocolID)
    {
        if (protocolID != null)
        {
            try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select PROTOCOLNAME from PROTOCOLDETAILS where PROTOCOLID=?"))
            {
                ps.setLong(1, Long.parseLong(protocolID));
                try (java.sql.ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        return rs.getString(1);
                    }
                }
            }
            catch (Exception e)
            {
                com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "OIDDataUtil: cannot read the protocol " + protocolID, e);
            }
        }
        return "SNMP";
    }
}
