package com.adventnet.me.opmanager.server.discovery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

/**
 * Discovery helpers: whether system names are unique across devices (UNIQUE_SYSNAME), which managed
 * device a name, address or agent stands for, and the clean-up of stray topology entries.
 */
public class DiscoveryUtil
{
    private static DiscoveryUtil discUtil = null;

    public static boolean uniqueSysName = true;

    /**
     * The rediscovery settings (which device details a rediscovery may change: IPADDRESS,
     * DISPLAYNAME, DEVICETYPE, RAMSIZE, HARDDISKSIZE, "true" or "false"): the topology's discovery
     * parameters themselves, so that what DiscoverySettingsApi.setRediscovery sets is seen here.
     */
    public static Properties rediscProps = getRediscoveryProps();

    // The discovery settings: SystemSettings rows (PROPNAME, PROPVAL) read when the class loads,
    // the defaults below when a row is absent. Timeouts are in seconds.
    public static boolean discoverExternalNode = "true".equalsIgnoreCase(getDiscoverySetting("DISCOVER_EXTERNAL_NODE", "false"));
    public static boolean uniqueElementIPAddress = "true".equalsIgnoreCase(getDiscoverySetting("UNIQUE_ELEMENT_IPADDRESS", "false"));
    public static boolean addToNCM = "true".equalsIgnoreCase(getDiscoverySetting("ADD_TO_NCM", "false"));
    public static boolean addToIPAM = "true".equalsIgnoreCase(getDiscoverySetting("ADD_TO_IPAM", "false"));
    /** IP addresses of devices NCM manages that a discovery still has to sync. */
    public static java.util.List ncmDeviceList = new java.util.Vector();
    /** The rule sets a discovery applies to the devices it adds (set before the discovery starts). */
    public static java.util.List ruleSets = null;

    public boolean dnsLookup = false;
    public String discoveryTimeOut = getDiscoverySetting("DISCOVERY_PING_TIMEOUT", "1");
    public String discoveryMaxTimeOut = getDiscoverySetting("DISCOVERY_PING_MAX_TIMEOUT", "10");
    public String discoveryTimeOut_SNMP = getDiscoverySetting("DISCOVERY_SNMP_TIMEOUT", "5");
    public String discoveryRetries_SNMP = getDiscoverySetting("DISCOVERY_SNMP_RETRIES", "0");

    private static String getDiscoverySetting(String name, String defaultValue)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select PROPVAL from SystemSettings where PROPNAME=?");
            ps.setString(1, name);
            rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null)
            {
                return rs.getString(1).trim();
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(4, "DiscoveryUtil: cannot read the setting " + name, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return defaultValue;
    }

    private static Properties getRediscoveryProps()
    {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        return topoAPI == null ? new Properties() : topoAPI.getDiscoveryParameters();
    }

    private DiscoveryUtil()
    {
    }

    public static synchronized DiscoveryUtil getInstance()
    {
        if (discUtil == null)
        {
            discUtil = new DiscoveryUtil();
        }
        return discUtil;
    }

    /**
     * The device name (DeviceName) and display name (DisplayName) of the managed device that an
     * agent reporting deviceName/displayName stands for; empty when no such device is managed.
     */
    public Properties getDeviceNameAndDisplayNameVIAAgent(String displayName, String deviceName)
    {
        Properties props = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String query = "select NAME, DISPLAYNAME from ManagedObject where NAME = ?";
            if (uniqueSysName && displayName != null && !displayName.equals(""))
            {
                query = query + " or DISPLAYNAME = ?";
            }
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            ps.setString(1, deviceName == null ? "" : deviceName.toLowerCase());
            if (uniqueSysName && displayName != null && !displayName.equals(""))
            {
                ps.setString(2, displayName);
            }
            rs = ps.executeQuery();
            if (rs.next())
            {
                props.setProperty("DeviceName", rs.getString(1));
                if (rs.getString(2) != null)
                {
                    props.setProperty("DisplayName", rs.getString(2));
                }
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "DiscoveryUtil: cannot look up the device " + deviceName, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return props;
    }

    /** Whether a managed object has displayName as its display name. */
    public boolean isDisplayNamePresent(String displayName)
    {
        return !queryRows("select NAME from ManagedObject where DISPLAYNAME = ?", new String[]{displayName}).isEmpty();
    }

    /** The name of the managed device whose name, IP address or display name is nameOrIP, or null. */
    public static String getMOName(String nameOrIP)
    {
        if (nameOrIP == null)
        {
            return null;
        }
        java.util.List rows = queryRows("select m.NAME from ManagedObject m inner join Node n on n.NAME = m.NAME left join TopoObject t on t.NAME = m.NAME where m.NAME = ? or t.IPADDRESS = ? or m.DISPLAYNAME = ?", new String[]{nameOrIP.toLowerCase(), nameOrIP, nameOrIP});
        return rows.isEmpty() ? null : (String) ((Object[]) rows.get(0))[0];
    }

    /**
     * The managed device with the IP address or the DNS name: its name (moname), IP address (ipaddress)
     * and DNS name (dnsname); empty when there is none.
     */
    public HashMap getDeviceNameFromIP(String ipAddress, String dnsName)
    {
        HashMap device = new HashMap();
        java.util.List rows = queryRows("select n.NAME, t.IPADDRESS, n.DNSNAME from Node n inner join TopoObject t on t.NAME = n.NAME where t.IPADDRESS = ? or lower(n.DNSNAME) = ?", new String[]{ipAddress, dnsName == null ? null : dnsName.toLowerCase()});
        if (!rows.isEmpty())
        {
            Object[] row = (Object[]) rows.get(0);
            device.put("moname", row[0]);
            device.put("ipaddress", row[1] == null ? "" : row[1]);
            device.put("dnsname", row[2] == null ? "" : row[2]);
        }
        return device;
    }

    /**
     * Stray entries of a device about to be added: interface (IpAddress) objects of its address whose
     * parent device is no longer managed. They are removed from the topology; true when there were any.
     */
    public boolean isDeviceStrayEntriesFound(String deviceName, String ipAddress)
    {
        java.util.List rows = queryRows("select i.NAME from IpAddress i left join ManagedObject p on p.NAME = i.PARENTNODE where (i.NAME = ? or i.NAME = ?) and p.NAME is null", new String[]{ipAddress, deviceName == null ? null : deviceName.toLowerCase()});
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (int i = 0; i < rows.size(); i++)
        {
            String stray = (String) ((Object[]) rows.get(i))[0];
            OpManagerLogger.printLog(1, "DiscoveryUtil: removing the stray entry " + stray + " of " + deviceName);
            topoAPI.deleteObjectAndSubElements(stray);
        }
        return !rows.isEmpty();
    }

    /** The display names of the managed devices (a list discovery adds the names it gives to). */
    public java.util.List getAllExistingDisplayNameList()
    {
        java.util.List names = new java.util.concurrent.CopyOnWriteArrayList();
        java.util.List rows = queryRows("select m.DISPLAYNAME from ManagedObject m inner join Node n on n.NAME = m.NAME where m.DISPLAYNAME is not null", new String[0]);
        for (int i = 0; i < rows.size(); i++)
        {
            names.add(((Object[]) rows.get(i))[0]);
        }
        return names;
    }

    private static java.util.List queryRows(String query, String[] values)
    {
        java.util.List rows = new java.util.ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            for (int i = 0; i < values.length; i++)
            {
                ps.setString(i + 1, values[i]);
            }
            rs = ps.executeQuery();
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                Object[] row = new Object[cols];
                for (int c = 0; c < cols; c++)
                {
                    row[c] = rs.getString(c + 1);
                }
                rows.add(row);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "DiscoveryUtil: query failed: " + query, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return rows;
    }

    /** The threads for the objects: one per objectsPerThread objects, at least one, at most maxThreads. */
    public int getThreadCount(int objectCount, int objectsPerThread, int maxThreads) {
        int threads = (objectCount + objectsPerThread - 1) / objectsPerThread;
        return Math.max(1, Math.min(threads, maxThreads));
    }

    public void persistMonitorsInBulk(java.util.Vector discoveredMonitors) {
        persistMonitorsInBulk(discoveredMonitors, false);
    }

    /**
     * Adds the discovered polls (a vector per device, or the polls themselves) to the poll engine; with
     * updateExisting a poll whose key exists already replaces it, otherwise it is left as it is.
     */
    public void persistMonitorsInBulk(java.util.Vector discoveredMonitors, boolean updateExisting) {
        com.adventnet.nms.poll.PollAPI pollAPI = (com.adventnet.nms.poll.PollAPI) NmsUtil.getAPI("PollAPI");
        int added = 0;
        for (Object entry : discoveredMonitors) {
            java.util.List polls = entry instanceof java.util.List ? (java.util.List) entry : java.util.Collections.singletonList(entry);
            for (Object o : polls) {
                com.adventnet.nms.poll.PolledData pd = (com.adventnet.nms.poll.PolledData) o;
                com.adventnet.nms.poll.PolledData existing = pollAPI.getPolledData(pd.getKey());
                if (existing == null) {
                    added += pollAPI.addPoll(pd) ? 1 : 0;
                } else if (updateExisting) {
                    pd.setId(existing.getId());
                    pollAPI.modifyPoll(pd, false);
                }
            }
        }
        OpManagerLogger.printLog(4, "DiscoveryUtil: " + added + " discovered polls added");
    }
}
