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
    /** Seconds a trap-based discovery waits before it discovers the device that sent the trap. */
    public static int trapDiscoveryWaitTime = Integer.parseInt(getDiscoverySetting("TRAP_DISCOVERY_WAIT_TIME", "60"));
    /** IP addresses of devices NCM manages that a discovery still has to sync. */
    public static java.util.List ncmDeviceList = new java.util.Vector();
    /** The rule sets a discovery applies to the devices it adds (set before the discovery starts). */
    public static java.util.List ruleSets = null;

    public boolean dnsLookup = false;
    public String discoveryTimeOut = getDiscoverySetting("DISCOVERY_PING_TIMEOUT", "1");
    public String discoveryMaxTimeOut = getDiscoverySetting("DISCOVERY_PING_MAX_TIMEOUT", "10");
    public String discoveryTimeOut_SNMP = getDiscoverySetting("DISCOVERY_SNMP_TIMEOUT", "5");
    public String discoveryRetries_SNMP = getDiscoverySetting("DISCOVERY_SNMP_RETRIES", "0");
    /** The most VLANs a VLAN discovery may keep; -1 for no limit. */
    public String maxVlansCount = getDiscoverySetting("MAX_VLANS_COUNT", "-1");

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

    /** External nodes known to the topology: name against IP address. */
    public static java.util.Map externalDevices = new java.util.concurrent.ConcurrentHashMap();

    // The LINUX prompt and the WINDOWS/LINUX user name rows of the credentials a discovery uses.
    private com.adventnet.persistence.DataObject linuxPromptDO = null;
    private com.adventnet.persistence.DataObject commonCredentialDO = null;
    private com.adventnet.persistence.DataObject nonSnmpCredDO = null;

    /** Whether the name or address is one of the external nodes. */
    public static boolean isExternalNode(String nameOrIP)
    {
        return nameOrIP != null && (externalDevices.containsKey(nameOrIP) || externalDevices.containsValue(nameOrIP));
    }

    /** Removes the external nodes among the devices (names or addresses) from the topology, so discovery adds them again. */
    public void deleteExternalObjectMO(java.util.List devices)
    {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (Object device : devices)
        {
            java.util.Iterator it = externalDevices.entrySet().iterator();
            while (it.hasNext())
            {
                java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
                if (entry.getKey().equals(device) || entry.getValue().equals(device))
                {
                    OpManagerLogger.printLog(1, "DiscoveryUtil: removing the external node " + entry.getKey());
                    topoAPI.deleteObjectAndSubElements((String) entry.getKey());
                    it.remove();
                }
            }
        }
    }

    /** The SNMP credentials of the names (CredentialManager with its v1/v2 or v3 details); null when no names are given. */
    public com.adventnet.persistence.DataObject getSnmpCredentials(String[] credentialNames)
    {
        if (credentialNames == null || credentialNames.length == 0)
        {
            return null;
        }
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("CredentialManager"));
        query.addSelectColumn(new com.adventnet.ds.query.Column("CredentialManager", "*"));
        query.addSelectColumn(new com.adventnet.ds.query.Column("SnmpCredentialDetails", "*"));
        query.addSelectColumn(new com.adventnet.ds.query.Column("SNMPV3CREDENTIALDETAILS", "*"));
        String[] credID = new String[]{"CREDENTIALID"};
        query.addJoin(new com.adventnet.ds.query.Join("CredentialManager", "SnmpCredentialDetails", credID, credID, com.adventnet.ds.query.Join.LEFT_JOIN));
        query.addJoin(new com.adventnet.ds.query.Join("CredentialManager", "SNMPV3CREDENTIALDETAILS", credID, credID, com.adventnet.ds.query.Join.LEFT_JOIN));
        query.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("CredentialManager", "CREDENTIALNAME"), credentialNames, com.adventnet.ds.query.QueryConstants.IN)
                .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("CredentialManager", "TYPE"), "SNMP*", com.adventnet.ds.query.QueryConstants.LIKE)));
        try
        {
            return com.adventnet.persistence.DataAccess.get(query);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "DiscoveryUtil: cannot read the SNMP credentials", e);
            return null;
        }
    }

    /** The other credentials of the names (WINDOWS, LINUX and the rest); null when no names are given. */
    public com.adventnet.persistence.DataObject getNonSnmpCredentials(String[] credentialNames) throws Exception
    {
        if (credentialNames == null || credentialNames.length == 0)
        {
            return null;
        }
        nonSnmpCredDO = com.adventnet.persistence.DataAccess.get("CredentialManager", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("CredentialManager", "CREDENTIALNAME"), credentialNames, com.adventnet.ds.query.QueryConstants.IN)
                .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("CredentialManager", "TYPE"), "SNMP*", com.adventnet.ds.query.QueryConstants.NOT_LIKE)));
        return nonSnmpCredDO;
    }

    public void setLinuxPromptDO() throws Exception
    {
        linuxPromptDO = com.adventnet.persistence.DataAccess.get("LinuxPromptDetails", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("LinuxPromptDetails", "CREDENTIALID"), getCredentialIDs(nonSnmpCredDO, "LINUX"), com.adventnet.ds.query.QueryConstants.IN));
    }

    public void setCommonCredentialDO() throws Exception
    {
        commonCredentialDO = com.adventnet.persistence.DataAccess.get("CommonCredential", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("CommonCredential", "CREDENTIALID"), getCredentialIDs(nonSnmpCredDO, null), com.adventnet.ds.query.QueryConstants.IN));
    }

    // The CREDENTIALIDs of the CredentialManager rows of the type (all rows when type is null).
    private static Long[] getCredentialIDs(com.adventnet.persistence.DataObject credDO, String type) throws Exception
    {
        java.util.List ids = new java.util.ArrayList();
        if (credDO != null)
        {
            java.util.Iterator rows = credDO.getRows("CredentialManager");
            while (rows.hasNext())
            {
                com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
                if (type == null || type.equalsIgnoreCase((String) row.get("TYPE")))
                {
                    ids.add(row.get("CREDENTIALID"));
                }
            }
        }
        if (ids.isEmpty())
        {
            ids.add(Long.valueOf(-1));
        }
        return (Long[]) ids.toArray(new Long[0]);
    }

    /**
     * Maps the device to the non-SNMP credentials chosen for the discovery that have user details: a WINDOWS
     * credential to WMICredentialMap (one a device), a LINUX one to CLICredentialMap.
     */
    public void addCredentialToMOMappings(String ipAddress, com.adventnet.persistence.DataObject credDO, com.adventnet.me.opmanager.topodb.OpManagerObject opmObj, long moID) throws Exception
    {
        java.util.Iterator rows = credDO.getRows("CredentialManager");
        boolean wmiMapped = false;
        while (rows.hasNext())
        {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            Long credID = (Long) row.get("CREDENTIALID");
            String type = (String) row.get("TYPE");
            boolean hasUser = commonCredentialDO != null && commonCredentialDO.getRow("CommonCredential", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("CommonCredential", "CREDENTIALID"), credID, com.adventnet.ds.query.QueryConstants.EQUAL)) != null;
            if (!hasUser)
            {
                continue;
            }
            if ("WINDOWS".equalsIgnoreCase(type) && !wmiMapped)
            {
                clearCredentialMap("WMICredentialMap", moID);
                executeUpdate("insert into WMICredentialMap (MOID, CREDENTIALID) values (?, ?)", new Object[]{Long.valueOf(moID), credID});
                wmiMapped = true;
            }
            else if ("LINUX".equalsIgnoreCase(type) && linuxPromptDO != null && linuxPromptDO.getRow("LinuxPromptDetails", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("LinuxPromptDetails", "CREDENTIALID"), credID, com.adventnet.ds.query.QueryConstants.EQUAL)) != null)
            {
                executeUpdate("delete from CLICredentialMap where MOID = ? and CREDENTIALID = ?", new Object[]{Long.valueOf(moID), credID});
                executeUpdate("insert into CLICredentialMap (MOID, CREDENTIALID) values (?, ?)", new Object[]{Long.valueOf(moID), credID});
            }
        }
        OpManagerLogger.printLog(4, "DiscoveryUtil: credentials mapped to " + ipAddress + " (" + moID + ")");
    }

    /** Removes the device's rows of a credential map table (SNMPCredentialMap, WMICredentialMap, ...). */
    public void clearCredentialMap(String mapTable, long moID)
    {
        executeUpdate("delete from " + mapTable + " where MOID = ?", new Object[]{Long.valueOf(moID)});
    }

    public void addToSNMPCredentialMap(long moID, Long credentialID)
    {
        executeUpdate("insert into SNMPCredentialMap (MOID, CREDENTIALID) values (?, ?)", new Object[]{Long.valueOf(moID), credentialID});
    }

    private static int executeUpdate(String query, Object[] values)
    {
        PreparedStatement ps = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            for (int i = 0; i < values.length; i++)
            {
                ps.setObject(i + 1, values[i]);
            }
            return ps.executeUpdate();
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "DiscoveryUtil: update failed: " + query, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
        return 0;
    }

    /** How long (ms) a discovery waits for the monitors of its devices (DISCOVERY_MONITORS_TIMEOUT, seconds). */
    public long getMonitorsTimeout()
    {
        return Long.parseLong(getDiscoverySetting("DISCOVERY_MONITORS_TIMEOUT", "300")) * 1000L;
    }

    /** Clears what one discovery run set. */
    public void resetValues()
    {
        dnsLookup = false;
        linuxPromptDO = null;
        commonCredentialDO = null;
        nonSnmpCredDO = null;
    }

    /**
     * The names of the device at the address: DeviceName (its DNS name when the discovery looks names up,
     * else the address), DisplayName (the SNMP sysName when the response has one, else DeviceName) and
     * ipAddress (the address the name resolves to).
     */
    public Properties getDeviceNameAndDisplayName(com.adventnet.snmp.snmp2.SnmpPDU pdu, String ipAddress)
    {
        Properties props = new Properties();
        String deviceName = ipAddress;
        try
        {
            java.net.InetAddress address = java.net.InetAddress.getByName(ipAddress);
            props.setProperty("ipAddress", address.getHostAddress());
            if (dnsLookup || !isIPAddress(ipAddress))
            {
                deviceName = isIPAddress(ipAddress) ? address.getCanonicalHostName() : ipAddress;
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(4, "DiscoveryUtil: cannot resolve " + ipAddress, e);
        }
        props.setProperty("DeviceName", deviceName);
        String displayName = deviceName;
        if (pdu != null && pdu.getVariableBindings().size() > 2 && pdu.getVariable(2) != null)
        {
            String sysName = pdu.getVariable(2).toString().trim();
            if (!sysName.equals(""))
            {
                displayName = sysName;
            }
        }
        props.setProperty("DisplayName", displayName);
        return props;
    }

    /** Whether NCM manages the device and this discovery still has to bring its details into OpManager. */
    public static boolean isNcmOpmSyncAllowed(String deviceName, String ipAddress)
    {
        return ncmDeviceList.contains(ipAddress) || ncmDeviceList.contains(deviceName);
    }

    /** Leaves the device unmanaged when NCM does not manage its address, and marks it synced. */
    public void syncNCMDevDetailsInOPM(com.adventnet.me.opmanager.topodb.OpManagerObject opmObj, String ipAddress)
    {
        if (!com.adventnet.ncm.api.RESTApiQueryUtil.getInstance().isIpManagedInNCM(ipAddress))
        {
            opmObj.setManaged(false);
        }
        ncmDeviceList.remove(ipAddress);
        ncmDeviceList.remove(opmObj.getName());
    }

    /** The name of the managed device with this name or address (or display name, when system names are unique); null when none. */
    public String getNameOfTheDevice(String deviceName, String ipAddress, String displayName)
    {
        String query = "select m.NAME from ManagedObject m inner join Node n on n.NAME = m.NAME inner join TopoObject t on t.NAME = m.NAME where (m.NAME = ? or t.IPADDRESS = ?";
        String[] values = new String[]{deviceName, ipAddress};
        if (uniqueSysName && displayName != null)
        {
            query = query + " or m.DISPLAYNAME = ?";
            values = new String[]{deviceName, ipAddress, displayName};
        }
        java.util.List rows = queryRows(query + ")", values);
        return rows.isEmpty() ? null : (String) ((Object[]) rows.get(0))[0];
    }

    /** The device type of the SNMP system OID (DeviceTypeToSysOID); Unknown when no template has it. */
    public String getDeviceType(String ipAddress, String sysOID, String sysDescr, int version, com.adventnet.persistence.Row credential)
    {
        String oid = sysOID == null ? "" : sysOID.trim();
        String other = oid.startsWith(".") ? oid.substring(1) : "." + oid;
        java.util.List rows = queryRows("select p.DEVICETYPE from DeviceTypeToSysOID s inner join DevicePackage p on p.DEVICETYPEID = s.DEVICETYPEID where s.SYSOID = ? or s.SYSOID = ?", new String[]{oid, other});
        String type = rows.isEmpty() ? "Unknown" : (String) ((Object[]) rows.get(0))[0];
        OpManagerLogger.printLog(4, "DiscoveryUtil: " + ipAddress + " (" + oid + ", SNMP version " + version + ") is of type " + type);
        return type;
    }

    /** Whether the text is an IPv4 or IPv6 address. */
    public boolean isIPAddress(String text)
    {
        if (text == null)
        {
            return false;
        }
        if (text.matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"))
        {
            return true;
        }
        return text.contains(":") && text.matches("^[0-9a-fA-F:.]+$");
    }

    /**
     * Adds the default interface ("IF-" and the device name) of a device with one address: an
     * IpAddress row under the device in the network of the address and mask.
     */
    public boolean addDefaultInterface(String deviceName, String ipAddress, String netMask)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into IpAddress (NAME, PARENTNODE, PARENTNET) values (?, ?, ?) on conflict (NAME) do nothing"))
        {
            ps.setString(1, "IF-" + deviceName);
            ps.setString(2, deviceName);
            ps.setString(3, new Discovery().getParentNetwork(ipAddress, netMask));
            ps.executeUpdate();
            return true;
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "DiscoveryUtil: cannot add the default interface of " + deviceName, e);
            return false;
        }
    }

    /**
     * The MOID each external node is known by (ExternalMoidMappings, else its managed object's
     * MOID) and its IP address, by name, for the devices (names) given; read before the nodes are
     * deleted so that insertIntoExternalMoidMappings keeps them known by it after they are added again.
     */
    public java.util.Map<String, java.util.Map> fetchExternalMoidMappings(java.util.List<String> devices) throws Exception
    {
        java.util.Map<String, java.util.Map> moidMap = new HashMap<String, java.util.Map>();
        for (String device : devices) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("select mo.NAME, coalesce(em.MOID, mo.MOID), t.IPADDRESS from ManagedObject mo left join ExternalMoidMappings em on em.NAME=mo.NAME left join TopoObject t on t.NAME=mo.NAME where mo.NAME=?");
                ps.setString(1, device);
                rs = ps.executeQuery();
                if (rs.next()) {
                    java.util.Map mapping = new HashMap();
                    mapping.put("moid", rs.getLong(2));
                    mapping.put("ipAddress", rs.getString(3));
                    moidMap.put(rs.getString(1), mapping);
                }
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        }
        return moidMap;
    }

    /** Stores the mappings read by fetchExternalMoidMappings (name to MOID and IP address). */
    public void insertIntoExternalMoidMappings(java.util.Map<String, java.util.Map> moidMap) throws Exception
    {
        if (moidMap == null) {
            return;
        }
        for (java.util.Map.Entry<String, java.util.Map> entry : moidMap.entrySet()) {
            PreparedStatement ps = null;
            try {
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into ExternalMoidMappings (NAME, MOID, IPADDRESS) values (?, ?, ?) on conflict (NAME) do update set MOID=excluded.MOID, IPADDRESS=excluded.IPADDRESS");
                ps.setString(1, entry.getKey());
                ps.setLong(2, (Long) entry.getValue().get("moid"));
                ps.setString(3, (String) entry.getValue().get("ipAddress"));
                ps.executeUpdate();
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
            }
        }
    }

    /**
     * Adds a deleted external node back to the topology with the credentials and MOID mappings it
     * had (read by CredentialsUtil.getAssociatedCredentialMap and fetchExternalMoidMappings).
     */
    public void addExternalObject(TopoAPI topoAPI, com.adventnet.nms.topodb.ManagedObject mo, java.util.Map<String, java.util.Map> credMap, java.util.Map<String, java.util.Map> moidMap) throws Exception
    {
        if (mo == null) {
            return;
        }
        if (topoAPI.addObject(mo, true, true) == null) {
            OpManagerLogger.printLog(1, "DiscoveryUtil: cannot add the external node " + mo.getName() + " again");
            return;
        }
        OpManagerLogger.printLog(1, "DiscoveryUtil: external node " + mo.getName() + " added again");
        Long moID = mo.getMoID();
        if (moID != null && credMap != null) {
            com.adventnet.me.opmanager.server.util.CredentialsUtil.getInstance().addAssociatedCredentialMap(moID, credMap);
        }
        insertIntoExternalMoidMappings(moidMap);
    }

    /** Drops the external MOID mappings of the deleted devices (their MOIDs). */
    public void deleteExternalObject(java.util.ArrayList moidList) throws Exception
    {
        for (Object moID : moidList)
        {
            PreparedStatement ps = null;
            try
            {
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from ExternalMoidMappings where MOID=?");
                ps.setLong(1, ((Number) moID).longValue());
                ps.executeUpdate();
            }
            finally
            {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
            }
        }
    }
}
