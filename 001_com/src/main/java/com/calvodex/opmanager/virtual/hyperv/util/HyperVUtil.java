/*
 * Reads and updates the Hyper-V inventory tables and turns their rows into maps, lists and
 * Properties for screens, polling, reports and audit entries. The tables cover hosts, VMs, CPUs,
 * NICs, disks, resource sharing and the entity-to-managed-object map. Most readers build a
 * SelectQuery that joins a host or VM table through the entity map to ManagedObject, and sometimes
 * on to TopoObject; they run it with DataAccess or RelationalAPI and walk the related rows. Others
 * send SQL text over pooled connections or NmsUtil.relapi. Readers treat a positive entity-map
 * MOID as a linked managed object, while -5 is written and -4 searched for as marks of a VM with
 * no linked object. Writes to the Hyper-V tables are repeated through MonitorNotifier when the
 * server role is 2.
 */
package com.calvodex.opmanager.virtual.hyperv.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.rba.task.VMTasks;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVHostObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.postgresql.util.PGobject;

/**
 * Holds no per-call state apart from the shared expression evaluator, so one instance from
 * getInstance can serve every caller; the static helpers need no instance at all.
 */
public class HyperVUtil {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * instance published by another thread.
     */
    private static volatile HyperVUtil util = null;
    /**
     * Used only by getVariables to ask whether a postfix token is an operator; it is public and
     * shared by all users of the singleton.
     */
    public ExpressionEvaluator expEvaluator = new ExpressionEvaluator();

    /**
     * Double-checked lazy creation: the outer null test skips the lock once the instance exists,
     * and the test repeated inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static HyperVUtil getInstance() {
        if (util == null) {
            synchronized (HyperVUtil.class) {
                util = (util == null ? new HyperVUtil() : util);
            }
        }

        return util;
    }

    /**
     * Sets MOID on every entity-map row whose ENTITYNAME equals entityName, so two entities
     * sharing a name both receive the same moId. The id-keyed overload further down targets one
     * row by ENTITYID instead.
     */
    public void updateHyperVEntityMOMap(String entityName, Long moId) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(HyperVTables.HYPERVENTITYMOMAP.NAME());
        updateQuery.setCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYNAME"), entityName, 0));
        updateQuery.setUpdateColumn("MOID", moId);
        DataAccess.update(updateQuery);
        // On a server whose role is 2 the same update query is also handed to MonitorNotifier with
        // code 318, so the change reaches the other side as well as the local database.
        if(NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQuery, 318);
        }
    }

    /**
     * Inner-joins VM rows to their host on HOSTID and keeps those whose host HOSTNAME equals
     * hostName. Only VMNAME is collected, and any query error is printed and yields whatever list
     * was built, normally empty.
     */
    public static List<String> getVMsForHyperVHost(String hostName) {
        List<String> vmsList = new ArrayList<String>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
            sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVHOSTPROPS.NAME(), new String[]{"HOSTID"}, new String[]{"HOSTID"}, 2));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "HOSTNAME"), hostName, 0));
            DataObject dObj = DataAccess.get(sq);

            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMPROPS.NAME());
            while (itr.hasNext()) {
                Row vmRow = itr.next();
                String vmName = (String) vmRow.get("VMNAME");
                vmsList.add(vmName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return vmsList;
    }

    /**
     * Returns null both when no host matches and when any step throws, so callers cannot tell a
     * missing host from a failure. When several host rows come back only the first is turned into
     * the object.
     */
    public HyperVHostObject getHyperVHostObject(String hostName) {
        try {
            HyperVHostObject hostObj = new HyperVHostObject();
            DataObject dObj = getHyperVHostObjectDO(hostName);
            // The DataObject is empty only when no host row matched, because every other table is
            // joined with type 1 in getHyperVHostObjectDO.
            if(dObj.isEmpty()) {
                return null;
            }
            
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTPROPS.NAME());

            // getRow and getRows with hostRow as the second argument return only child rows linked
            // to that host through the joins of the query, not every row of the table.
            if (itr.hasNext()) {
                Row hostRow = itr.next();

                Long hostId = (Long) hostRow.get("HOSTID");
                hostObj.setHostName((String) hostRow.get("HOSTNAME"));
                hostObj.setHostId(hostId);
                hostObj.setDnsName((String) hostRow.get("DNSNAME"));
                hostObj.setHostType((String) hostRow.get("HOSTTYPE"));
                hostObj.setBuildNumber((String) hostRow.get("BUILDNUMBER"));
                hostObj.setCPUModel((String) hostRow.get("CPUMODEL"));
                hostObj.setUUID((String) hostRow.get("UUID"));
                hostObj.setVendorName((String) hostRow.get("VENDORNAME"));
                hostObj.setHardwareVendor((String) hostRow.get("HARDWAREVENDOR"));
                hostObj.setVersion((String) hostRow.get("VERSION"));
                hostObj.setLastSysUpTime((Timestamp) hostRow.get("LASTSYSUPTIME"));
                hostObj.setLastUpdatedTime((Timestamp) hostRow.get("LASTUPDATEDTIME"));
                hostObj.setPowerState((Integer) hostRow.get("POWERSTATE"));
                hostObj.setCPUSpeed((Integer) hostRow.get("AVGCPUSPEEDMHZ"));
                hostObj.setNumOfCPU((Integer) hostRow.get("NUMOFCPUCORES"));
                hostObj.setNumOfNICs((Integer) hostRow.get("NUMOFNICS"));
                hostObj.setNumOfLogicalProcessor((Integer) hostRow.get("NUMOFLOGICALPROCESSORS"));
                hostObj.setMemCapacity((Long) hostRow.get("MEMCAPACITYMB"));

                // This Criteria and the one built before the CPU loop are assigned but not passed
                // to the getRow or getRows calls; the lookups are keyed by hostRow instead.
                Criteria c = new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"), hostId, 0);
                Row entityRow = dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), hostRow);
                hostObj.setMOId((Long) entityRow.get("MOID"));

                c = new Criteria(new Column(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), "HOSTID"), hostId, 0);
                Iterator<Row> cpuItr = dObj.getRows(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), hostRow);
                while (cpuItr.hasNext()) {
                    Row cpuRow = cpuItr.next();
                    hostObj.addCPUProp((String) cpuRow.get("CPUNAME"));
                }

                // Each disk becomes a small map with keys diskName, capacityInMB and
                // freeSpaceInMB, registered on the host object under its DISKNAME.
                Iterator<Row> diskItr = dObj.getRows(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), hostRow);
                while (diskItr.hasNext()) {
                    Row diskRow = diskItr.next();
                    Map<String, Object> diskMap = new HashMap<String, Object>();
                    String name = (String) diskRow.get("DISKNAME");
                    diskMap.put("diskName", name);
                    diskMap.put("capacityInMB", diskRow.get("CAPACITYINMB"));
                    diskMap.put("freeSpaceInMB", diskRow.get("FREESPACEINMB"));
                    hostObj.addDiskProps(name, diskMap);
                }

                // NIC maps carry nicName, macAddress, vendorDesc (read from DESCRIPTION) and
                // driverName, registered under NICNAME.
                Iterator<Row> nicItr = dObj.getRows(HyperVTables.HYPERVHOSTNICPROPS.NAME(), hostRow);
                while (nicItr.hasNext()) {
                    Row nicRow = nicItr.next();
                    Map<String, Object> nicMap = new HashMap<String, Object>();
                    String name = (String) nicRow.get("NICNAME");
                    nicMap.put("nicName", name);
                    nicMap.put("macAddress", nicRow.get("MACADDRESS"));
                    nicMap.put("vendorDesc", nicRow.get("DESCRIPTION"));
                    nicMap.put("driverName", nicRow.get("DRIVERNAME"));
                    hostObj.addNicProp(name, nicMap);
                }
            }
            return hostObj;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Loads one host by HOSTNAME together with its entity-map, CPU, NIC and disk rows. Every join
     * here is type 1, so a host lacking CPU, NIC or disk rows still comes back;
     * getHyperVHostObject relies on that when it reads child rows through getRows.
     */
    public DataObject getHyperVHostObjectDO(String hostName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTNICPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 1));
        sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), new String[]{"HOSTID"}, new String[]{"HOSTID"}, 1));
        sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVHOSTNICPROPS.NAME(), new String[]{"HOSTID"}, new String[]{"HOSTID"}, 1));
        sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVHOSTDISKPROPS.NAME(), new String[]{"HOSTID"}, new String[]{"HOSTID"}, 1));

        // The four-argument Criteria passes false as its extra flag, unlike the plain equality
        // filters elsewhere in this class.
        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "HOSTNAME"), hostName, 0, false));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }

    /**
     * Loads one VM by UUID with its CPU, NIC, disk-share, resource-sharing and entity-map rows.
     * The entity map and resource sharing are type-2 joins while the rest are type 1, so a VM
     * lacking either of the first two rows is not returned at all.
     */
    public DataObject getHyperVVMObjectDO(String uuid) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMCPUINSTANCE.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMNICPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMDISKSHARE.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMRESSHARING.NAME(), "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVVMRESSHARING.NAME(), new String[]{"VMID"}, new String[]{"VMID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVVMCPUINSTANCE.NAME(), new String[]{"VMID"}, new String[]{"VMID"}, 1));
        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVVMNICPROPS.NAME(), new String[]{"VMID"}, new String[]{"VMID"}, 1));
        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVVMDISKSHARE.NAME(), new String[]{"VMID"}, new String[]{"VMID"}, 1));

        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"), uuid, 0, false));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }

    /**
     * Returns every host that has an entity-map row, with no name filter; getHyperVHostNames reads
     * only HOSTNAME from it.
     */
    public DataObject getHyperVHosts() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }

    /**
     * Resolves a Hyper-V host name to the NAME of its linked managed object. The result holds at
     * most one entry, keyed by the hostName argument, whose Properties carry the object name under
     * "name". The map is empty when there is no match and partly built if the query fails.
     */
    public Map<String, Properties> getHostMoProps(String hostName) {
        Map<String, Properties> moPropsMap = null;
        try {
            moPropsMap = new HashMap<String, Properties>(1);
            SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
            sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "HOSTNAME"), hostName, 0));
            DataObject dObj = DataAccess.get(sq);
            Iterator<Row> itr = dObj.getRows("ManagedObject");

            if (itr.hasNext()) {
                Row moRow = itr.next();
                String moName = (String) moRow.get("NAME");
                Properties moProps = new Properties();
                moProps.put("name", moName);
                moPropsMap.put(hostName, moProps);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moPropsMap;
    }

    /**
     * Reverse of getHostMoProps: starts from a managed-object name and returns the HOSTNAME of the
     * Hyper-V host behind it, keyed by the hostMoName argument.
     */
    public Map<String, Properties> getMoHostprops(String hostMoName) {
        Map<String, Properties> moPropsMap = null;
        try {
            moPropsMap = new HashMap<String, Properties>(1);
            SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
            sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
            // Comparator 2 is used with hostMoName followed by '*' rather than an equality test,
            // so a MO name is matched as a pattern and only the first host row found is used.
            sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), hostMoName + "*", 2, true));
            DataObject dObj = DataAccess.get(sq);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTPROPS.NAME());
            if (itr.hasNext()) {
                Row moRow = itr.next();
                String moName = (String) moRow.get("HOSTNAME");
                Properties moProps = new Properties();
                moProps.put("name", moName);
                moPropsMap.put(hostMoName, moProps);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moPropsMap;
    }

    /**
     * Flattens getHyperVHosts to its HOSTNAME values. The list keeps the order in which the
     * DataObject yields host rows and is empty on error.
     */
    public List<String> getHyperVHostNames() {

        List<String> hyperVHostList = new ArrayList<String>();

        try {
            DataObject dObj = getHyperVHosts();
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTPROPS.NAME());
            while (itr.hasNext()) {
                Row hostRow = itr.next();
                hyperVHostList.add((String) hostRow.get("HOSTNAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hyperVHostList;
    }

    /**
     * Maps each host's managed-object NAME to the IPADDRESS of the TopoObject with the same name.
     * It walks host row to entity row to MO row to topology row, using the joins from
     * getHyperVHostListDO.
     */
    public Map<String, String> getAllHyperVHostMOMap() {

        Map<String, String> hyperVHostList = new HashMap<String, String>();

        try {
            DataObject hostDO = getHyperVHostListDO();
            Iterator hostItr = hostDO.getRows(HyperVTables.HYPERVHOSTPROPS.NAME());
            while (hostItr.hasNext()) {
                // hostMap is created for each host but never filled; only hyperVHostList receives
                // entries.
                Map hostMap = new HashMap();
                Row hostRow = (Row) hostItr.next();
                Row entityRow = hostDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), hostRow);
                Row moRow = hostDO.getRow("ManagedObject", entityRow);
                Row ipRow = hostDO.getRow("TopoObject", moRow);

                hyperVHostList.put((String) moRow.get("NAME"), (String) ipRow.get("IPADDRESS"));
            }

        } catch (Exception eee) {
            eee.printStackTrace();
        }

        return hyperVHostList;

    }

    /**
     * Marks VMs for deletion by VMNAME using comparator 8 with the name array, across every host.
     * The overload taking a host id narrows the same update by UUID and HOSTID.
     */
    public void updateMarkForDelete(List<String> vmNames) throws Exception {

        String[] vms = vmNames.toArray(new String[vmNames.size()]);

        UpdateQuery updateQuery = new UpdateQueryImpl(HyperVTables.HYPERVVMPROPS.NAME());
        updateQuery.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "VMNAME"), vms, 8));
        updateQuery.setUpdateColumn("MARKFORDELETE", true);
        DataAccess.update(updateQuery);
        if(NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQuery, 318);
        }
    }

    /**
     * Finds the credential linked to a managed object through WMICredentialMap and returns its
     * CREDENTIALNAME. It returns "" when DataAccess hands back null; with several matches, only
     * the first CredentialManager row is read.
     */
    public static String getAssociatedCredentials(String hostMoName) throws Exception {
        String credentialName = "";
        SelectQuery selQ = new SelectQueryImpl(new Table("CredentialManager"));
        selQ.addSelectColumn(new Column("CredentialManager", "*"));
        selQ.addJoin(new Join("CredentialManager", "WMICredentialMap", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, 2));
        selQ.addJoin(new Join("WMICredentialMap", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        selQ.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), hostMoName, 0));
        DataObject dO = DataAccess.get(selQ);
        if (dO == null) {
            return credentialName;
        }

        Row credRow = dO.getRow("CredentialManager");
        credentialName = (String) credRow.get("CREDENTIALNAME");

        return credentialName;
    }

    /**
     * Loads entity-map, VM and ManagedObject rows for VMs on one host, matching ENTITYNAME against
     * the array of names and HOSTID against hostId. Both joins are type 2, so a VM without a
     * linked managed object is left out.
     */
    public DataObject getVmManagedObjectDO(List<String> vmList, long hostId) throws Exception {
        String[] vms = vmList.toArray(new String[vmList.size()]);
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), HyperVTables.HYPERVVMPROPS.NAME(), new String[]{"ENTITYID"}, new String[]{"VMID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));

        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYNAME"), vms, 0)
            .and(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostId, 0)));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }

    /**
     * Loads a host by the NAME of its managed object, together with its entity-map and
     * ManagedObject rows. getHostToVmRelationShip uses it as the starting point of the
     * relationship map.
     */
    public DataObject getHostManagedObjectDO(String moName) throws Exception {

        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), moName, 0));

        selQ.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
        selQ.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));

        return DataAccess.get(selQ);
    }

    /**
     * Loads all VMs of one host. ManagedObject is joined with type 1, so VMs that have an
     * entity-map row but no managed object are still returned; getHostToVmRelationShip checks MOID
     * > 0 before reading the MO row.
     */
    public DataObject getVmManagedObjectDO(Long hostId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostId, 0));

        selQ.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        selQ.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));

        return DataAccess.get(selQ);
    }

    /**
     * Finds the entity-map row, host or VM, behind a managed-object name; getHyperVMapRelation
     * reads ENTITYTYPE from it to decide which direction to build.
     */
    public DataObject getEntityManagedObjectDO(String moName) throws Exception {

        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), moName, 0));

        selQ.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));

        return DataAccess.get(selQ);
    }

    /**
     * Loads a VM by the NAME of its managed object with its entity-map and ManagedObject rows. It
     * is the first query of getVmToHostRelationShip, and executeTask uses it to find the VM UUID.
     */
    public DataObject getVMManagedObjectDO(String moName) throws Exception {

        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), moName, 0));

        selQ.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        selQ.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));

        return DataAccess.get(selQ);
    }

    /**
     * Loads a host by HOSTID. As in the VM-list query, ManagedObject is a type-1 join, so a host
     * without a managed object still yields its host and entity-map rows.
     */
    public DataObject getHostManagedObjectDO(Long hostId) throws Exception {

        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.setCriteria(new Criteria(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "HOSTID"), hostId, 0));

        selQ.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
        selQ.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));

        return DataAccess.get(selQ);
    }

    /**
     * Builds the host–VM relationship model for a managed object. The result holds ENTITY_DETAILS,
     * mapping entity id to Properties, and LINKS, mapping "HOST_VM" to a list of START_ID/END_ID
     * maps. An unknown name or any exception returns the empty map without either key.
     */
    public Map getHyperVMapRelation(String moName) {

        Map toRet = new HashMap(2);
        Row entityRow;
        Map<Long, Properties> entProps = new HashMap<Long, Properties>();
        Map mapLinks = new HashMap(1);
        List<Map<String, Long>> allLinks = new ArrayList<Map<String, Long>>();

        try {
            DataObject entityDO = getEntityManagedObjectDO(moName);

            if (entityDO.isEmpty()) {
                return toRet;
            }

            // Only the first entity-map row is examined, so a name linked to more than one entity
            // is treated as its first match.
            entityRow = entityDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME());
            String entityType = (String) entityRow.get("ENTITYTYPE");
            
            // For a host, the VMs are gathered first and coordinates are then worked out by
            // VirtualizationUtil from the collected properties and links. For a VM, the two
            // positions are fixed inside getVmToHostRelationShip, so no coordinate pass runs. Any
            // other entity type leaves both collections empty.
            if ("HyperV-Host".equals(entityType)) {
                getHostToVmRelationShip(moName, entProps, mapLinks, allLinks);
                VirtualizationUtil.getResponseWithCoordinates(entProps, allLinks);
            } else if ("HyperV-VM".equals(entityType)) {
                getVmToHostRelationShip(moName, entProps, mapLinks, allLinks);
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return toRet;
        }

        toRet.put("ENTITY_DETAILS", entProps);
        toRet.put("LINKS", mapLinks);
        return toRet;
    }

    /**
     * Fills entProps with the host and each of its VMs, and adds one host-to-VM link per VM both
     * to allLinks and to the "HOST_VM" list in mapLinks. Entity ids key entProps, so the host and
     * VM ids must not collide for both to be kept.
     */
    private void getHostToVmRelationShip(final String moName, Map<Long, Properties> entProps, Map mapLinks, List<Map<String, Long>> allLinks) throws Exception {
        Iterator iter;
        DataObject serverDO = getHostManagedObjectDO(moName);
        if (serverDO.isEmpty()) {
            return;
        }

        Long hostId = null;

        iter = serverDO.getRows(HyperVTables.HYPERVHOSTPROPS.NAME());
        if (iter.hasNext()) {
            Row serverRow = (Row) iter.next();
            Properties prop = new Properties();
            prop.setProperty("UUID", (String) serverRow.get("UUID"));
            hostId = (Long) serverRow.get("HOSTID");
            prop.put("ENTITY_ID", hostId);
            Row moMapRow = serverDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), serverRow);
            prop.setProperty("ENTITY_TYPE", (String) moMapRow.get("ENTITYTYPE"));
            Long moId = (Long) moMapRow.get("MOID");
            // A positive MOID means the entity is linked to a managed object whose NAME and
            // DISPLAYNAME can be shown. Otherwise NAME is not set and DISPLAY_NAME falls back to
            // the inventory HOSTNAME.
            if (moId > 0) {
                Row moRow = serverDO.getRow("ManagedObject", moMapRow);
                prop.setProperty("NAME", (String) moRow.get("NAME"));
                prop.setProperty("DISPLAY_NAME", (String) moRow.get("DISPLAYNAME"));
            } else {
                prop.setProperty("DISPLAY_NAME", (String) serverRow.get("HOSTNAME"));
            }

            entProps.put(hostId, prop);
        }

        // The VM lookup runs with the hostId taken from the first host row. When the host has no
        // VMs, the method returns before "HOST_VM" is put into mapLinks.
        DataObject vmsDO = getVmManagedObjectDO(hostId);
        if (vmsDO.isEmpty()) {
            return;
        }

        List<Map<String, Long>> hostVMLinks = new ArrayList<Map<String, Long>>();
        iter = vmsDO.getRows(HyperVTables.HYPERVVMPROPS.NAME());
        while (iter.hasNext()) {
            Row vmRow = (Row) iter.next();
            Long vmId = (Long) vmRow.get("VMID");
            Row eRow = vmsDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), vmRow);

            Properties prop = new Properties();
            prop.setProperty("UUID", (String) vmRow.get("UUID"));
            prop.setProperty("ENTITY_TYPE", (String) eRow.get("ENTITYTYPE"));
            Long moId = (Long) eRow.get("MOID");
            // Same linked-or-not rule as for the host; an unlinked VM shows its ENTITYNAME from
            // the entity map.
            if (moId > 0) {
                Row moRow = vmsDO.getRow("ManagedObject", eRow);
                prop.setProperty("NAME", (String) moRow.get("NAME"));
                prop.setProperty("DISPLAY_NAME", (String) moRow.get("DISPLAYNAME"));
            } else {
                prop.setProperty("DISPLAY_NAME", (String) eRow.get("ENTITYNAME"));
            }

            prop.put("ENTITY_ID", vmId);
            entProps.put(vmId, prop);

            // The same link map object goes into both lists, so a later change to one link is seen
            // through both.
            Map<String, Long> link = new HashMap<String, Long>(2);
            link.put("START_ID", hostId);
            link.put("END_ID", vmId);
            hostVMLinks.add(link);

            allLinks.add(link);
        }

        mapLinks.put("HOST_VM", hostVMLinks);
    }

    /**
     * Mirror of getHostToVmRelationShip for a VM: it records the VM, then its single host, and one
     * link from host to VM. The link still runs START_ID = host and END_ID = VM, the same
     * direction the host view uses.
     */
    private void getVmToHostRelationShip(final String moName, Map<Long, Properties> entProps, Map mapLinks, List<Map<String, Long>> allLinks) throws Exception {
        Iterator iter;
        DataObject vmDO = getVMManagedObjectDO(moName);
        if (vmDO.isEmpty()) {
            return;
        }

        Long vmId = null;
        Long hostId = null;

        iter = vmDO.getRows(HyperVTables.HYPERVVMPROPS.NAME());
        if (iter.hasNext()) {
            Row vmRow = (Row) iter.next();
            Properties prop = new Properties();
            prop.setProperty("UUID", (String) vmRow.get("UUID"));
            hostId = (Long) vmRow.get("HOSTID");
            vmId = (Long) vmRow.get("VMID");
            prop.put("ENTITY_ID", vmId);
            Row moMapRow = vmDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), vmRow);
            prop.setProperty("ENTITY_TYPE", (String) moMapRow.get("ENTITYTYPE"));

            // Fixed layout for the two-node view: the VM is drawn at (325, 200) and the host at
            // (225, 100), one step up and to the left.
            prop.put("xVal", "325.0");
            prop.put("yVal", "200.0");

            Long moId = (Long) moMapRow.get("MOID");
            if (moId > 0) {
                Row moRow = vmDO.getRow("ManagedObject", moMapRow);
                prop.setProperty("NAME", (String) moRow.get("NAME"));
                prop.setProperty("DISPLAY_NAME", (String) moRow.get("DISPLAYNAME"));
            } else {
                prop.setProperty("DISPLAY_NAME", (String) vmRow.get("VMNAME"));
            }

            entProps.put(vmId, prop);
        }

        // hostId comes from the VM row's HOSTID. If no VM row was read it stays null and is passed
        // on as the lookup key.
        DataObject hostDO = getHostManagedObjectDO(hostId);
        if (hostDO.isEmpty()) {
            return;
        }

        List<Map<String, Long>> hostVMLinks = new ArrayList<Map<String, Long>>();
        iter = hostDO.getRows(HyperVTables.HYPERVHOSTPROPS.NAME());
        if (iter.hasNext()) {
            Row hostRow = (Row) iter.next();
            hostId = (Long) hostRow.get("HOSTID");
            Row eRow = hostDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), hostRow);

            Properties prop = new Properties();
            prop.setProperty("UUID", (String) hostRow.get("UUID"));
            prop.setProperty("ENTITY_TYPE", (String) eRow.get("ENTITYTYPE"));
            prop.put("xVal", "225.0");
            prop.put("yVal", "100.0");
            Long moId = (Long) eRow.get("MOID");
            if (moId > 0) {
                Row moRow = hostDO.getRow("ManagedObject", eRow);
                prop.setProperty("NAME", (String) moRow.get("NAME"));
                prop.setProperty("DISPLAY_NAME", (String) moRow.get("DISPLAYNAME"));
            } else {
                prop.setProperty("DISPLAY_NAME", (String) eRow.get("ENTITYNAME"));
            }
            prop.put("ENTITY_ID", hostId);
            entProps.put(hostId, prop);

            Map<String, Long> link = new HashMap<String, Long>(2);
            link.put("START_ID", hostId);
            link.put("END_ID", vmId);
            hostVMLinks.add(link);
            allLinks.add(link);
        }

        mapLinks.put("HOST_VM", hostVMLinks);
    }

    /**
     * Looks up one VM by VMNAME and host HOSTNAME with a prepared statement and returns Properties
     * holding only "vmId". It returns null when no row matches or on error; the result set and
     * statement are closed in finally.
     */
    public Properties getVmProps(String vmName, String hostMOName) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String query = "SELECT * FROM " + HyperVTables.HYPERVVMPROPS.NAME() + " VM JOIN " + HyperVTables.HYPERVHOSTPROPS.NAME() + " HOST ON HOST.HOSTID=VM.HOSTID WHERE VM.VMNAME=? AND HOST.HOSTNAME=?";
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setString(1, vmName);
            stmt.setString(2, hostMOName);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            Properties vmProps = new Properties();
            vmProps.put("vmId", rs.getLong("VMID"));

            return vmProps;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return null;
    }

    /**
     * Returns the NICNAME values of one VM. vmId is a Long, so appending it into the SQL text
     * produces a plain number. On an exception the list built so far is returned.
     */
    public List<String> getVMNICProps(Long vmId) {
        List<String> nics = new ArrayList<String>();
        ResultSet rs = null;
        Statement stmt = null;
        try {
            String query = "SELECT NICNAME FROM " + HyperVTables.HYPERVVMNICPROPS.NAME() + " NIC JOIN " + HyperVTables.HYPERVVMPROPS.NAME() + " VM ON NIC.VMID = VM.VMID WHERE VM.VMID = " + vmId;
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);

            while (rs.next()) {
                nics.add(rs.getString(1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return nics;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }

        return nics;
    }

    /**
     * Returns VHD_FILEPATH of the VM named vmName on the host named hostName, or null when there
     * is no row or the query fails; with several matches only the first row is read.
     */
    public String getDiskPath(String vmName, String hostName) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String query = "SELECT VHD_FILEPATH FROM " + HyperVTables.HYPERVVMPROPS.NAME() + " VM JOIN " + HyperVTables.HYPERVHOSTPROPS.NAME() + " HOST ON VM.HOSTID = HOST.HOSTID WHERE VM.VMNAME = ? AND HOST.HOSTNAME=?";
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setString(1, vmName);
            stmt.setString(2, hostName);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            return rs.getString(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }

        return null;
    }

    /**
     * Collects managed-object NAMEs through getVmMgdObjectDO, which matches the list against VM
     * UUIDs rather than names, limited to hostId.
     */
    public List<String> getVmManagedObjectNames(List<String> vmList, long hostId) throws Exception {
        List<String> moMapList = new ArrayList<String>();
        DataObject dObj = getVmMgdObjectDO(vmList, hostId);
        Iterator<Row> itr = dObj.getRows("ManagedObject");

        while (itr.hasNext()) {
            // moMap is created for each row but is not used; only moMapList is returned.
            Map moMap = new HashMap();
            Row moRow = itr.next();
            String moName = (String) moRow.get("NAME");
            moMapList.add(moName);
        }

        return moMapList;
    }

    /**
     * Detaches every matching PolledData from polling: it clears the owner, blanks the reporting
     * server, sets it inactive and saves it with modifyPoll. Failures for one item, and failure of
     * the lookup itself, are swallowed without logging.
     */
    public static void clearReportingServerForPD(Properties match) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        Vector<PolledData> pdKeys;
        try {
            pdKeys = pollAPI.getObjects("PolledData", match);

            if (pdKeys != null) {
                for (PolledData pd : pdKeys) {
                    try {
                        pd.setOwnerName(null);
                        pd.setReportingServer("");
                        pd.setActive(Boolean.FALSE);
                        pollAPI.modifyPoll(pd);
                    } catch (Exception exx) {
                    }

                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * For each agent name, it resets that managed object's defaults through VirtualizationUtil and
     * then detaches the VIWMI polled data whose parentObj is that name. The match Properties are
     * reused, and each pass overwrites parentObj with the next agent name.
     */
    public void updatePolledDataParamsAndVirtualType(List<String> agentNames) {
        try {
            Properties match = new Properties();
            match.setProperty("protocol", "VIWMI");
            String agentName = "";
            for (int i = 0; i < agentNames.size(); i++) {
                agentName = agentNames.get(i);
                VirtualizationUtil.updateEntityMODefParams(agentName);
                match.setProperty("parentObj", agentName);
                clearReportingServerForPD(match);
                match.remove(agentName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same loop as updatePolledDataParamsAndVirtualType, but the VIWMI polled data of each agent
     * is removed outright instead of being detached.
     */
    public void removePolledData(List<String> agentNames) {
        try {
            Properties match = new Properties();
            match.setProperty("protocol", "VIWMI");
            for (int i = 0; i < agentNames.size(); i++) {
                match.setProperty("parentObj", agentNames.get(i));
                removeHyperVPolledDatas(match);
                match.remove(agentNames.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes each PolledData that matches. A failure on one key is logged with its key and
     * reporting server, and the loop carries on with the rest.
     */
    public static void removeHyperVPolledDatas(Properties match) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        try {
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
            if (pdKeys != null) {
                for (PolledData pd : pdKeys) {
                    try {
                        pollAPI.removePoll(pd.getKey());
                    } catch (Exception ex) {
                        VirtualLogger.printErr(1, "removeHyperVPolledDatas - couldn't d polleddata for " + pd.getKey() + "::" + pd.getReportingServer() + " : error : ", ex);
                    }
                }
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "removeHyperVPolledDatas - couldn't get polleddata for " + match + " : error : ", ex);
        }
    }

    /**
     * Returns the host row behind a managed-object name as a map keyed by HOSTNAME, whose value
     * holds HOSTNAME, HOSTTYPE, MOID and MANAGED under upper-case keys (see executeQuery).
     */
    public Map<String, Map<String, Object>> getHyperVHostPropsForPoll(String moName) {

        Map<String, Map<String, Object>> hostProps = new HashMap<String, Map<String, Object>>();

        try {
            // quotes are doubled so the name stays inside the SQL literal
            String query = "SELECT HOST.HOSTNAME, HOSTTYPE, MO.MOID, MO.MANAGED FROM " + HyperVTables.HYPERVHOSTPROPS.NAME() + " HOST "
                    + "JOIN " + HyperVTables.HYPERVENTITYMOMAP.NAME() + " ENTITY ON HOST.HOSTID=ENTITY.ENTITYID "
                    + "JOIN ManagedObject AS MO ON MO.MOID=ENTITY.MOID WHERE MO.NAME='" + String.valueOf(moName).replace("'", "''") + "'";

            // Example: for moName a'b the filter text becomes MO.NAME='a''b'. A null moName
            // becomes the text "null" through String.valueOf.
            hostProps = executeQuery(query);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hostProps;
    }

    /**
     * VM counterpart of getHyperVHostPropsForPoll; entries are keyed by VMNAME, the first selected
     * column, and hold VMNAME, VMID, UUID, MOID and MANAGED.
     */
    public Map<String, Map<String, Object>> getHyperVVMPropsForPoll(String moName) {

        Map<String, Map<String, Object>> vmProps = new HashMap<String, Map<String, Object>>();

        try {
            // quotes are doubled so the name stays inside the SQL literal
            String query = "SELECT VM.VMNAME, VMID, UUID, MO.MOID, MO.MANAGED FROM " + HyperVTables.HYPERVVMPROPS.NAME() + " VM "
                    + "JOIN " + HyperVTables.HYPERVENTITYMOMAP.NAME() + " ENTITY ON VM.VMID=ENTITY.ENTITYID "
                    + "JOIN ManagedObject AS MO ON MO.MOID=ENTITY.MOID WHERE MO.NAME='"
                    + String.valueOf(moName).replace("'", "''") + "'";

            vmProps = executeQuery(query);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return vmProps;
    }

    /**
     * Runs a SQL update text and reports true unless it threw; the affected row count is not
     * checked, so an update that changes no rows still returns true.
     */
    public boolean executeUpdate(String query) {

        Statement stmt = null;
        boolean update = true;

        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            stmt.executeUpdate(query);
        } catch (Exception ex) {
            ex.printStackTrace();
            update = false;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, stmt);
        }

        return update;

    }

    /**
     * Turns a result set into a map keyed by the string value of the first column, each value
     * mapping every column name in upper case to its value. Rows that share a first-column value
     * overwrite one another, so only the last survives. On error the map built so far is returned.
     */
    public Map<String, Map<String, Object>> executeQuery(String query) {
        ResultSet rs = null;
        Statement stmt = null;

        Map<String, Map<String, Object>> dataMap = new HashMap<String, Map<String, Object>>();

        try {

            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            ResultSetMetaData rsmd = rs.getMetaData();

            while (rs.next()) {

                int colCount = rsmd.getColumnCount();
                String name = rs.getString(1);
                Map<String, Object> map = new HashMap<String, Object>();

                for (int i = 1; i <= colCount; i++) {
                    String columnName = rsmd.getColumnName(i);
                    // Driver-specific PGobject values, which PostgreSQL returns for some column
                    // types, are stored as their string form; everything else keeps the type JDBC
                    // returned.
                    Object columnValue = (rs.getObject(i) instanceof PGobject)
                            ? rs.getObject(i).toString() : rs.getObject(i);
                    map.put(columnName.toUpperCase(), columnValue);

                }

                dataMap.put(name, map);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }

        return dataMap;

    }
    
    
    /**
     * Quotes and joins the items for an SQL IN list: ["a","b"] gives 'a','b', and an empty list
     * gives "". Items are wrapped as they are; no character inside them is changed.
     */
    public String getCommaSeperatedString(List<String> stringList) throws Exception {
        StringBuilder sb=new StringBuilder();
        int size=stringList.size();
        for(int i=0;i<size;i++){
            sb.append("'"+stringList.get(i)+"'");
            if(i<size-1){
                sb.append(",");
            }
        }
        
        return sb.toString();
        
    }
    
    /**
     * Keeps the tokens of a postfix vector that are variable names: not a number per isNumber, not
     * an operator per expEvaluator.oper, and not starting with '$'. For ["cpu", "2", "$x"] only
     * "cpu" remains. Elements must be Strings or the cast fails.
     */
    public ArrayList<String> getVariables(Vector postFixVect){
        ArrayList<String> varList = new ArrayList<>();
        for (Enumeration enu = postFixVect.elements(); enu.hasMoreElements();) {
            String ele = (String) enu.nextElement();
            if (!isNumber(ele) && !expEvaluator.oper(ele) && !ele.startsWith("$")) {
                varList.add(ele);
            }
        }
        return varList;
    }
    

    /**
     * Full-string match against OpManagerUtil.NUMBERPATTERN, so a number with extra text around it
     * does not count.
     */
    public boolean isNumber(String varElem) {
        return OpManagerUtil.NUMBERPATTERN.matcher(varElem).matches();
    }

    /**
     * Splits on '+' with StringTokenizer, which drops empty pieces and keeps spaces: "a + $b"
     * gives ["a ", " $b"], and "a++b" gives ["a", "b"].
     */
    public List<String> parseStringExpression(String strExpr) {
        List<String> expList = new ArrayList<String>();
        StringTokenizer varToks = new StringTokenizer(strExpr, "+");
        while (varToks.hasMoreTokens()) {
            String varTok = varToks.nextToken();
            expList.add(varTok);
        }
        return expList;
    }

    /**
     * Appends to src the names of tokens that begin with '$', trimmed and without the '$': from
     * ["a ", " $b"] it adds "b". A null element becomes the text "null" and is skipped. A token
     * that is empty after trimming makes charAt(0) throw.
     */
    public void mergeVariablesAlone(List<String> src, List<String> toBeMerged) {
        Iterator<String> ite = toBeMerged.iterator();
        while (ite.hasNext()) {
            String varTok = (ite.next() + "").trim();
            if (varTok.charAt(0) == '$') {
                src.add(varTok.substring(1, varTok.length()));
            }
        }
    }
    
    /**
     * Same as the request overload with no customer filter applied.
     */
    public Map<Long, String> getHostNameMap(){
        return getHostNameMap(null);
    }
    
    /**
     * Maps HOSTID to the DISPLAYNAME of each host's managed object; getHyperVVMList and
     * getHyperVDiskList use it to show host names.
     */
    public Map<Long, String> getHostNameMap(HttpServletRequest request){
        Map<Long, String> moPropsMap = new HashMap<Long, String>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
            sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
            // Only on an MSP central server, and only when the request carries a selCustomerID
            // other than "-1", the query is narrowed to managed objects whose SITEID equals that
            // customer id.
            if(NmsUtil.isMSPCentral){//MSP
                if(request!=null){
                    if(!(request.getParameter("selCustomerID")==null || ((String)request.getParameter("selCustomerID")).equals("-1"))){
                        sq.addSelectColumn(new Column("CustomerInfo","*"));
                        sq.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
                        Criteria crit1 = new Criteria(new Column("CustomerInfo","CUSTOMERID"), (String)request.getParameter("selCustomerID"), 0); 
                        sq.setCriteria(crit1);
                    }
                }
            }
            DataObject dObj = DataAccess.get(sq);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTPROPS.NAME());

            while (itr.hasNext()) {
                Row hostRow = itr.next();
                Row entityRow = dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), hostRow);
                Row moRow = dObj.getRow("ManagedObject", entityRow);
                
                String moDispName = (String) moRow.get("DISPLAYNAME");
                long hostID = (Long) hostRow.get("HOSTID");
                moPropsMap.put(hostID, moDispName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moPropsMap;
    }
    
    /**
     * Same as the request overload, without the MSP customer filter.
     */
    public DataObject getHyperVHostListDO() throws Exception{
        return getHyperVHostListDO(null);
    }
    
    /**
     * Loads hosts with entity-map, ManagedObject and TopoObject rows. TopoObject is matched on
     * NAME, and all joins are type 2, so a host lacking any of them is left out. The MSP customer
     * filter works as in getHostNameMap.
     */
    public DataObject getHyperVHostListDO(HttpServletRequest request) throws Exception{

        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addSelectColumn(new Column("TopoObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        sq.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            if(NmsUtil.isMSPCentral){//MSP
                if(request!=null){
                    if(!(request.getParameter("selCustomerID")==null || ((String)request.getParameter("selCustomerID")).equals("-1"))){
                        sq.addSelectColumn(new Column("CustomerInfo","*"));
                        sq.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
                        Criteria crit1 = new Criteria(new Column("CustomerInfo","CUSTOMERID"), (String)request.getParameter("selCustomerID"), 0); 
                        sq.setCriteria(crit1);
                    }
                }
            }
        DataObject dObj = DataAccess.get(sq);
        return dObj;

    }
    
    /**
     * VM counterpart of getHyperVHostListDO(), without a request.
     */
    public DataObject getHyperVVMListDO() throws Exception{
        return getHyperVVMListDO(null);
    }
    
    /**
     * Loads VMs with entity-map, ManagedObject and TopoObject rows, all through type-2 joins, so
     * only VMs linked to a managed object with a topology entry appear. The MSP filter matches the
     * host version.
     */
    public DataObject getHyperVVMListDO(HttpServletRequest request) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addSelectColumn(new Column("TopoObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        sq.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            if(NmsUtil.isMSPCentral){//MSP
                if(request!=null){
                    if(!(request.getParameter("selCustomerID")==null || ((String)request.getParameter("selCustomerID")).equals("-1"))){
                        sq.addSelectColumn(new Column("CustomerInfo","*"));
                        sq.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
                        Criteria crit1 = new Criteria(new Column("CustomerInfo","CUSTOMERID"), (String)request.getParameter("selCustomerID"), 0); 
                        sq.setCriteria(crit1);
                    }
                }
            }
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    /**
     * Same as the request overload, with no customer filter.
     */
    public List<Map> getHyperVHostList() {
        return getHyperVHostList(null);
    }
    /**
     * Builds one display map per host visible to the current user, with status markup, IP address
     * and VM count. Any exception ends the walk, and the hosts added so far are returned.
     */
    public List<Map> getHyperVHostList(HttpServletRequest request) {

        List<Map> hostList = new ArrayList();
       

        try {
            DataObject hostDO = getHyperVHostListDO(request);
            Iterator hostItr = hostDO.getRows(HyperVTables.HYPERVHOSTPROPS.NAME());
            while (hostItr.hasNext()) {
                Row hostRow = (Row) hostItr.next();
                Row entityRow = hostDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), hostRow);
                Row moRow = hostDO.getRow("ManagedObject", entityRow);
                boolean proceed = Boolean.TRUE;
                // The authorization check runs only when there is a MO row and APIUtil reports a
                // user name; otherwise the host is included.
                if(moRow!= null && APIUtil.getInstance().getUserName()!=null){
                    if(!APIDBUtil.getInstance().isAuthorised((String)moRow.get("NAME"))){
                        proceed=Boolean.FALSE;
                    }
                }
                
                if(proceed){
                    Map hostMap = new HashMap();
                    Row topoRow = hostDO.getRow("TopoObject", moRow);

                    long hostID = (Long) hostRow.get("HOSTID");
                    String cpuModel = hostRow.get("CPUMODEL").toString();
                    // CPUCORES joins the core count with the text after the last '@' in CPUMODEL.
                    // For 8 cores and "Xeon @ 2.40GHz" it reads "8 x  2.40GHz", keeping the space
                    // after '@'. A model with no '@' gives lastIndexOf = -1, so substring(0) keeps
                    // the whole model.
                    int len = cpuModel.lastIndexOf("@");

                    hostMap.put("CPUCORES", (Integer)hostRow.get("NUMOFCPUCORES") + " x " + cpuModel.substring(len+1));
                    hostMap.put("POWERSTATE", hostRow.get("POWERSTATE"));
                    hostMap.put("MEMCAPACITYMB", hostRow.get("MEMCAPACITYMB"));
                    hostMap.put("NUMOFNICS", hostRow.get("NUMOFNICS"));
                    hostMap.put("LASTSYSUPTIME", hostRow.get("LASTSYSUPTIME"));
                    hostMap.put("deviceName", moRow.get("NAME"));
                    hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                     int status = (Integer) moRow.get("STATUS");
                    hostMap.put("statusNum", status);
                    // STATUS is ready-made HTML: an img tag for /images/devices/status<n>.gif
                    // followed by the localized severity name. statusStr holds the name alone and
                    // statusNum the raw number.
                    String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
                    hostMap.put("STATUS", statusStr);
                    hostMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    hostMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                    // One count query per host; hostID is a long, so it goes into the SQL as a
                    // plain number. TotalVms stays 0 when the query yields no row.
                    String qry = "select count(*) from HyperVVMProps where HOSTID="+hostID; 

                    ResultSet rs = null;
                    int count = 0;
                    try{
                        rs= NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));

                        if (rs.next()) {
                                count = rs.getInt(1);
                            }
                    }
                    finally{
                        if(rs!=null){
                            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
                        }
                    }
                    hostMap.put("TotalVms",count);
                    hostList.add(hostMap);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostList;
    }

    /**
     * Same as the request overload, with no customer filter.
     */
    public List<Map> getHyperVVMList() {
        return getHyperVVMList(null);
    }
    
    /**
     * Builds one display map per VM from getHyperVVMListDO, skipping VMs marked for deletion, and
     * names each VM's host through getHostNameMap with the same request filter.
     */
    public List<Map> getHyperVVMList(HttpServletRequest request) {

        List<Map> vmList = new ArrayList();
        

        try {
            DataObject vmDO = getHyperVVMListDO(request);
            Iterator vmItr = vmDO.getRows(HyperVTables.HYPERVVMPROPS.NAME());
            Map<Long, String> hostMap = getHostNameMap(request);

            while (vmItr.hasNext()) {
                Row vmRow = (Row) vmItr.next();
                Map vmMap = new HashMap();

                long vmID = (Long) vmRow.get("VMID");
                long hostID = (Long) vmRow.get("HOSTID");
                Boolean isOrphaned = (Boolean) vmRow.get("MARKFORDELETE");
                // Rows with MARKFORDELETE set are dropped, so every map added below carries
                // MARKFORDELETE = false.
                if(isOrphaned){
                    continue;
                }
                vmMap.put("VM_ID", vmID);
                vmMap.put("POWERSTATE", vmRow.get("POWERSTATE"));
                vmMap.put("MAXCPUALLOCATIONMHZ", vmRow.get("MAXCPUALLOCATIONMHZ"));
                vmMap.put("MEMCAPACITYMB", vmRow.get("MEMCAPACITYMB"));
                vmMap.put("MARKFORDELETE", isOrphaned);
                Row entityRow = vmDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), vmRow);
                Row moRow = vmDO.getRow("ManagedObject", entityRow);
                Row topoRow = vmDO.getRow("TopoObject", moRow);

                vmMap.put("deviceName", moRow.get("NAME"));
                vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
                vmMap.put("OS", moRow.get("TYPE"));
                vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                int status = (Integer) moRow.get("STATUS");
                vmMap.put("statusNum", status);
                String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
                vmMap.put("STATUS", statusStr);
                vmMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                // HOSTNAME is the host's managed-object display name from getHostNameMap; it is
                // null when that map has no entry for the HOSTID, for example when the customer
                // filter left the host out.
                vmMap.put("HOSTNAME", hostMap.get(hostID));
                
                vmList.add(vmMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }

    /**
     * Returns every host disk row with no host filter.
     */
    public DataObject getHyperVDiskListDO() throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTDISKPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), "*"));
        DataObject dObj = DataAccess.get(sq);
        return dObj;

    }
    
    /**
     * Lists all host disks with sizes in whole GB and the host display name. Sizes use integer
     * division: 1536 MB gives 1 GB, 1000 MB gives 0, and values of 0 or below are reported as 0.
     */
    public List<Map> getHyperVDiskList() {

        List<Map> diskList = new ArrayList();
        

        try {
            DataObject diskDO = getHyperVDiskListDO();
            Iterator<Row> diskItr = diskDO.getRows(HyperVTables.HYPERVHOSTDISKPROPS.NAME());
            Map<Long, String> hostMap = getHostNameMap();
            while (diskItr.hasNext()) {
                Row diskRow = diskItr.next();
                Map diskMap = new HashMap();

                long hostID = (Long) diskRow.get("HOSTID");
                diskMap.put("DISKNAME", diskRow.get("DISKNAME"));
                long capacity = (Long) diskRow.get("CAPACITYINMB");
                diskMap.put("CAPACITYINGB", (capacity>0?(capacity/1024):0));
                long freeSpace = (Long) diskRow.get("FREESPACEINMB");
                diskMap.put("FREESPACEINGB", (freeSpace>0?(freeSpace/1024):0));
                diskMap.put("HOSTDISPLAYNAME", hostMap.get(hostID));
                
                diskList.add(diskMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return diskList;
    }

    
    /**
     * Loads one host by managed-object NAME with its entity-map and ManagedObject rows;
     * getHyperVHostDetails, getHyperVHostID and getHyperVHostProps all read from it.
     */
    public DataObject getHyperVHostDetailsDO(String moName) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), moName, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    /**
     * Returns the detail map for one host, or an empty map when no host matches or the lookup
     * fails.
     */
    public Map getHyperVHostDetails(String moName) {
        Map hostMap = new HashMap();

        try {

            DataObject hostDO = getHyperVHostDetailsDO(moName);
            
            Row hostRow = hostDO.getRow(HyperVTables.HYPERVHOSTPROPS.NAME());
            if(hostRow !=null){
                long hostID = (Long) hostRow.get("HOSTID");
                hostMap.put("UUID", hostRow.get("UUID"));
                hostMap.put("HOSTTYPE", hostRow.get("HOSTTYPE"));
                hostMap.put("VENDORNAME", hostRow.get("VENDORNAME"));
                hostMap.put("VERSION", hostRow.get("VERSION"));
                hostMap.put("BUILDNUMBER", hostRow.get("BUILDNUMBER"));
                hostMap.put("HARDWAREVENDOR", hostRow.get("HARDWAREVENDOR"));
                hostMap.put("POWERSTATE", hostRow.get("POWERSTATE"));
                
                hostMap.put("CPUMODEL",hostRow.get("CPUMODEL"));
                String cpuModel = hostRow.get("CPUMODEL").toString();
                int len = cpuModel.lastIndexOf("@");
                hostMap.put("CPUCORES", (Integer)hostRow.get("NUMOFCPUCORES") + " x " + cpuModel.substring(len+1));
                hostMap.put("NUMOFLOGICALPROCESSORS",hostRow.get("NUMOFLOGICALPROCESSORS"));
                hostMap.put("AVGCPUSPEEDMHZ", hostRow.get("AVGCPUSPEEDMHZ"));
                long memory = (Long)hostRow.get("MEMCAPACITYMB");
                // Memory over 1023 MB is shown as whole GB by integer division, otherwise in MB:
                // 65536 gives "64 GB", 1536 gives "1 GB", 1023 gives "1023 MB".
                hostMap.put("MEMCAPACITY", (memory>1023?(memory/1024)+" GB":memory+" MB"));
                hostMap.put("NUMOFNICS", hostRow.get("NUMOFNICS"));
                hostMap.put("LASTSYSUPTIME", hostRow.get("LASTSYSUPTIME"));
                hostMap.put("LASTUPDATEDTIME", hostRow.get("LASTUPDATEDTIME"));
                Row entityRow = hostDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), hostRow);
                hostMap.put("ENTITYNAME", entityRow.get("ENTITYNAME"));
            }

            
        } catch (Exception e) {
                e.printStackTrace();
        }
        return hostMap;
    }

    /**
     * Loads one VM by managed-object NAME with entity-map, resource-sharing and ManagedObject
     * rows. All joins are type 2, so a VM with no resource-sharing row is not found.
     */
    public DataObject getHyperVVMDetailsDO(String moName) throws Exception{
    
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMRESSHARING.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVVMRESSHARING.NAME(), new String[]{"VMID"}, new String[]{"VMID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), moName, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    
    /**
     * Returns the detail map of one VM, or an empty map. Optional columns that are null are
     * replaced by "" so the view can print them directly; the host's NAME and DISPLAYNAME come
     * from a second query.
     */
    public Map getHyperVVMDetails(String moName) {
        Map vmMap = new HashMap();

        try {
            DataObject vmDO = getHyperVVMDetailsDO(moName);
            
            Row vmRow = vmDO.getRow(HyperVTables.HYPERVVMPROPS.NAME());
            if(vmRow !=null){
                long hostID = (Long) vmRow.get("HOSTID");
                vmMap.put("UUID", vmRow.get("UUID"));
                vmMap.put("OSNAME", vmRow.get("OSNAME"));
                vmMap.put("POWERSTATE", vmRow.get("POWERSTATE"));
                vmMap.put("MAXCPUALLOCATIONMHZ", vmRow.get("MAXCPUALLOCATIONMHZ"));
                vmMap.put("MAXMEMALLOCATIONMB", vmRow.get("MAXMEMALLOCATIONMB"));
                if(vmRow.get("MEMCAPACITYMB")!=null){
                    Long memory = (Long)vmRow.get("MEMCAPACITYMB");
                    // Same MB/GB rule as in getHyperVHostDetails; the key is left out entirely
                    // when MEMCAPACITYMB is null.
                    vmMap.put("MEMCAPACITY", (memory>1023?(memory/1024)+" GB":memory+" MB" ));
                }
                vmMap.put("NUMOFVCPUS", (vmRow.get("NUMOFVCPUS")==null?"":vmRow.get("NUMOFVCPUS")));
                vmMap.put("NUMOFVDISKS", (vmRow.get("NUMOFVDISKS")==null?"":vmRow.get("NUMOFVDISKS")));
                vmMap.put("NUMOFNICS", (vmRow.get("NUMOFNICS")==null?"":vmRow.get("NUMOFNICS")));
                vmMap.put("VHD_FILEPATH", (vmRow.get("VHD_FILEPATH")==null?"":vmRow.get("VHD_FILEPATH")));
                vmMap.put("LASTSYSUPTIME", (vmRow.get("LASTSYSUPTIME")==null?"":vmRow.get("LASTSYSUPTIME")));
                vmMap.put("LASTUPDATEDTIME", (vmRow.get("LASTUPDATEDTIME")==null?"":vmRow.get("LASTUPDATEDTIME")));
                Row entityRow = vmDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), vmRow);
                vmMap.put("ENTITYNAME", entityRow.get("ENTITYNAME"));
                Row resourceRow = vmDO.getRow(HyperVTables.HYPERVVMRESSHARING.NAME(), vmRow);
                vmMap.put("CPURESERVATIONMHZ", resourceRow.get("CPURESERVATIONMHZ"));
                vmMap.put("CPULIMITMHZ", resourceRow.get("CPULIMITMHZ"));
                vmMap.put("MEMRESERVATIONMB", resourceRow.get("MEMRESERVATIONMB"));
                vmMap.put("MEMLIMITMB", resourceRow.get("MEMLIMITMB"));

                // Finds the managed object linked to the VM's host through the entity map. If none
                // is linked, HOSTNAME and HOSTDISPLAYNAME are not set.
                String qry = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME from ManagedObject JOIN HyperVEntityMOMap ON ManagedObject.MOID=HyperVEntityMOMap.MOID WHERE HyperVEntityMOMap.ENTITYID="+hostID; 
                ResultSet rs = null;
                try{
                    rs= NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
                        if (rs.next()) {
                                vmMap.put("HOSTNAME",rs.getString(1));
                                vmMap.put("HOSTDISPLAYNAME",rs.getString(2));
                            }
                }
                finally{
                    if(rs!=null){
                        OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
                    }
                }
            }

            
        } catch (Exception e) {
                e.printStackTrace();
        }
        return vmMap;
    }
    
    /**
     * Returns the HOSTID behind a managed-object name, or -1 when there is no such host or the
     * lookup fails.
     */
    public long getHyperVHostID(String moName) {
        long hostID = -1;
        try {

            DataObject hostDO = getHyperVHostDetailsDO(moName);
            
            Row hostRow = hostDO.getRow(HyperVTables.HYPERVHOSTPROPS.NAME());
            if(hostRow !=null){
                hostID = (Long) hostRow.get("HOSTID");
            }

        } catch (Exception e) {
                e.printStackTrace();
        }
        return hostID;
    }
    
    /**
     * Returns the VMID behind a managed-object name, or -1. It depends on getHyperVVMDetailsDO, so
     * a VM without a resource-sharing row also gives -1.
     */
    public long getHyperVVMID(String moName){
        long vmID = -1;
        try {
            DataObject vmDO = getHyperVVMDetailsDO(moName);

            Row vmRow = vmDO.getRow(HyperVTables.HYPERVVMPROPS.NAME());

            if(vmRow !=null){
                vmID = (Long) vmRow.get("VMID");
            }


        } catch (Exception e) {
                e.printStackTrace();
        }
        return vmID;
    }
    
    /**
     * Loads the NIC rows of one VM by VMID.
     */
    public DataObject getVNICForVMDO(long vmID) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMNICPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMNICPROPS.NAME(), "*"));
        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMNICPROPS.NAME(), "VMID"), vmID, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    /**
     * Reduces the VM's NIC rows to maps holding only NICNAME; the list is empty on error.
     */
    public List<Map> getHyperVNICForVM(long vmID) {
        List<Map> vnicList = new ArrayList();

        try {
            DataObject vnicDO = getVNICForVMDO(vmID);
            Iterator<Row> vnicItr = vnicDO.getRows(HyperVTables.HYPERVVMNICPROPS.NAME());

            while (vnicItr.hasNext()) {
                Row vnicRow = vnicItr.next();
                Map vnicMap = new HashMap();
                vnicMap.put("NICNAME",vnicRow.get("NICNAME"));
                vnicList.add(vnicMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vnicList;
    }
    /**
     * Loads the disk-share rows of one VM by VMID.
     */
    public DataObject getHyperVDiskShareForVMDO(long vmID) throws Exception{
        
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMDISKSHARE.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMDISKSHARE.NAME(), "*"));

        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMDISKSHARE.NAME(), "VMID"), vmID, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    /**
     * One map per VM disk with DISKNAME and DISKPATH.
     */
    public List<Map> getHyperVDiskShareForVM(long vmID) {
        List<Map> diskList = new ArrayList();

        try {
            DataObject diskDO = getHyperVDiskShareForVMDO(vmID);

            Iterator<Row> diskItr = diskDO.getRows(HyperVTables.HYPERVVMDISKSHARE.NAME());

            while (diskItr.hasNext()) {
                Row diskRow = diskItr.next();
                Map diskMap = new HashMap();
                diskMap.put("DISKNAME",diskRow.get("DISKNAME"));
                diskMap.put("DISKPATH",diskRow.get("DISKPATH"));
                diskList.add(diskMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diskList;
    }
    /**
     * Loads the resource-sharing rows of one VM by VMID.
     */
    public DataObject getHyperVResourceSharingForVMDO(long vmID) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMRESSHARING.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMRESSHARING.NAME(), "*"));
        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMRESSHARING.NAME(), "VMID"), vmID, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    
    /**
     * One map per resource-sharing row with CPU and memory reservation and limit values, copied as
     * stored.
     */
    public List<Map> getHyperVResourceSharingForVM(long vmID) {
        List<Map> resourceList = new ArrayList();

        try {
            DataObject resourceDO = getHyperVResourceSharingForVMDO(vmID);

            Iterator<Row> resourceItr = resourceDO.getRows(HyperVTables.HYPERVVMRESSHARING.NAME());

            while (resourceItr.hasNext()) {
                Row resourceRow = resourceItr.next();
                Map resourceMap = new HashMap();
                resourceMap.put("CPURESERVATIONMHZ",resourceRow.get("CPURESERVATIONMHZ"));
                resourceMap.put("CPULIMITMHZ",resourceRow.get("CPULIMITMHZ"));
                resourceMap.put("MEMRESERVATIONMB",resourceRow.get("MEMRESERVATIONMB"));
                resourceMap.put("MEMLIMITMB",resourceRow.get("MEMLIMITMB"));
                resourceList.add(resourceMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceList;
    }
    
    /**
     * Loads all VMs of a host. ManagedObject and TopoObject are type-1 joins, so VMs that are not
     * linked to a managed object are listed too.
     */
    public DataObject getHyperVVMListForHostDO(long hostID) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addSelectColumn(new Column("TopoObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        sq.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));
        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostID, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    /**
     * Builds the per-host VM table. Nullable inventory columns become "" and VIRTUAL_TYPE is fixed
     * to "HyperV-VM". Linked VMs get MO name, status icon markup and IP address; unlinked ones
     * fall back to ENTITYNAME for DISPLAYNAME.
     */
    public List<Map> getHyperVVMListForHost(long hostID) {
        List<Map> vmList = new ArrayList();

        try {
            DataObject vmDO = getHyperVVMListForHostDO(hostID);
            
            Iterator<Row> vmItr = vmDO.getRows(HyperVTables.HYPERVVMPROPS.NAME());

            while (vmItr.hasNext()) {
                Row vmRow = vmItr.next();
                Map vmMap = new HashMap();
                vmMap.put("VM_ID",vmRow.get("VMID"));
                vmMap.put("POWERSTATE",vmRow.get("POWERSTATE"));
                vmMap.put("OSNAME",vmRow.get("OSNAME"));
                vmMap.put("MAXCPUALLOCATIONMHZ",vmRow.get("MAXCPUALLOCATIONMHZ"));
                vmMap.put("MAXMEMALLOCATIONMB",vmRow.get("MAXMEMALLOCATIONMB"));
                vmMap.put("MEMCAPACITYMB",vmRow.get("MEMCAPACITYMB"));
                vmMap.put("NUMOFVCPUS",(vmRow.get("NUMOFVCPUS")==null?"":vmRow.get("NUMOFVCPUS")));
                vmMap.put("NUMOFVDISKS", (vmRow.get("NUMOFVDISKS")==null?"":vmRow.get("NUMOFVDISKS")));
                vmMap.put("NUMOFNICS", (vmRow.get("NUMOFNICS")==null?"":vmRow.get("NUMOFNICS")));
                vmMap.put("VHD_FILEPATH", (vmRow.get("VHD_FILEPATH")==null?"":vmRow.get("VHD_FILEPATH")));
                vmMap.put("LASTSYSUPTIME", (vmRow.get("LASTSYSUPTIME")==null?"":vmRow.get("LASTSYSUPTIME")));
                vmMap.put("LASTUPDATEDTIME", (vmRow.get("LASTUPDATEDTIME")==null?"":vmRow.get("LASTUPDATEDTIME")));
                vmMap.put("VIRTUAL_TYPE", "HyperV-VM");

                Row entityRow = vmDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), vmRow);
                Row moRow = vmDO.getRow("ManagedObject", entityRow);
                if(moRow != null){
                    vmMap.put("NAME",moRow.get("NAME"));
                    vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));

                    int status = (Integer) moRow.get("STATUS");
                    // STATUS here is an icon element whose class is icon-status<n>, followed by
                    // OpManagerObject's colour value, rather than the image tag used in
                    // getHyperVHostList.
                    String statusStr = "<i class='icon-status"+status+"'></i>&nbsp;" + OpManagerObject.getStatusColor(status);
                    vmMap.put("STATUS",statusStr);

                    Row topoRow = vmDO.getRow(("TopoObject"), moRow);
                    vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                    String type = (String)moRow.get("TYPE");
                    // The managed object's TYPE replaces the inventory OSNAME when it is neither
                    // null nor empty.
                    if(!(type==null || type.equals("")))
                    {
                        vmMap.put("OSNAME",type);
                    }
                }else{
                    vmMap.put("DISPLAYNAME",entityRow.get("ENTITYNAME"));
                }
                vmMap.put("MARKFORDELETE",vmRow.get("MARKFORDELETE"));
                vmList.add(vmMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }
    
    /**
     * Loads the NIC rows of one host by HOSTID.
     */
    public DataObject getHyperVHostNICDO(long hostID) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTNICPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTNICPROPS.NAME(), "*"));
        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVHOSTNICPROPS.NAME(), "HOSTID"), hostID, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    /**
     * One map per host NIC with name, description, MAC address and driver.
     */
    public List<Map> getHyperVHostNICDetails(long hostID) {
        List<Map> hostNicList = new ArrayList();

        try {
            DataObject hostNicDO = getHyperVHostNICDO(hostID);

            Iterator<Row> hostNicItr = hostNicDO.getRows(HyperVTables.HYPERVHOSTNICPROPS.NAME());
           

            while (hostNicItr.hasNext()) {
                Row hostNicRow = hostNicItr.next();
                Map hostNicMap = new HashMap();
                hostNicMap.put("NICNAME",hostNicRow.get("NICNAME"));
                hostNicMap.put("DESCRIPTION",hostNicRow.get("DESCRIPTION"));
                hostNicMap.put("MACADDRESS",hostNicRow.get("MACADDRESS"));
                hostNicMap.put("DRIVERNAME",hostNicRow.get("DRIVERNAME"));
                hostNicList.add(hostNicMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostNicList;
    }
    
    /**
     * Loads the disk rows of one host by HOSTID.
     */
    public DataObject getHyperVHostDiskDO(long hostID) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTDISKPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), "*"));

        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), "HOSTID"), hostID, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    /**
     * Host-specific version of getHyperVDiskList, with the same MB-to-GB integer division and
     * clamping of non-positive values to 0.
     */
    public List<Map> getHyperVHostDiskDetails(long hostID) {
        List<Map> hostDiskList = new ArrayList();

        try {
            DataObject hostDiskDO = getHyperVHostDiskDO(hostID);

            Iterator<Row> hostDiskItr = hostDiskDO.getRows(HyperVTables.HYPERVHOSTDISKPROPS.NAME());
            

            while (hostDiskItr.hasNext()) {
                Row hostDiskRow = hostDiskItr.next();
                Map hostDiskMap = new HashMap();

                hostDiskMap.put("DISKNAME",hostDiskRow.get("DISKNAME"));
                long capacity = (Long) hostDiskRow.get("CAPACITYINMB");
                hostDiskMap.put("CAPACITYINGB", (capacity>0?(capacity/1024):0));
                long freeSpace = (Long) hostDiskRow.get("FREESPACEINMB");
                hostDiskMap.put("FREESPACEINGB", (freeSpace>0?(freeSpace/1024):0));
                
                hostDiskList.add(hostDiskMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostDiskList;
    }
    
    /**
     * Loads the resource-sharing rows of every VM on a host. The VM and entity-map joins are type
     * 2 and ManagedObject is type 1, so VMs without a managed object are kept.
     */
    public DataObject getHyperVResourceSharingForHostDO(long hostID) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMRESSHARING.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMRESSHARING.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVVMRESSHARING.NAME(), HyperVTables.HYPERVVMPROPS.NAME(), new String[]{"VMID"}, new String[]{"VMID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostID, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    /**
     * One map per VM's resource sharing, labelled with the MO NAME and DISPLAYNAME when linked, or
     * with ENTITYNAME as DISPLAYNAME when not.
     */
    public List<Map> getHyperVResourceSharingForHost(long hostID) {
        List<Map> resourceList = new ArrayList();

        try {
            DataObject resourceDO = getHyperVResourceSharingForHostDO(hostID);

            Iterator<Row> resourceItr = resourceDO.getRows(HyperVTables.HYPERVVMRESSHARING.NAME());

            while (resourceItr.hasNext()) {
                Row resourceRow = resourceItr.next();
                Map resourceMap = new HashMap();
                resourceMap.put("CPURESERVATIONMHZ",resourceRow.get("CPURESERVATIONMHZ"));
                resourceMap.put("CPULIMITMHZ",resourceRow.get("CPULIMITMHZ"));
                resourceMap.put("MEMRESERVATIONMB",resourceRow.get("MEMRESERVATIONMB"));
                resourceMap.put("MEMLIMITMB",resourceRow.get("MEMLIMITMB"));

                Row vmRow = resourceDO.getRow(HyperVTables.HYPERVVMPROPS.NAME(), resourceRow);
                Row entityRow = resourceDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME(), vmRow);
                Row moRow = resourceDO.getRow("ManagedObject", entityRow);
                if(moRow != null){
                    resourceMap.put("NAME",moRow.get("NAME"));
                    resourceMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
                }else{
                    resourceMap.put("DISPLAYNAME",entityRow.get("ENTITYNAME"));
                }
                resourceList.add(resourceMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceList;
    }
    
    /**
     * Returns the HOSTID of the VM behind a managed-object name, or -1 when it is not found.
     */
    private long getHyperVVMHostID(String moName){
        long hostId = -1;
        try {
            DataObject vmDO = getHyperVVMDetailsDO(moName);

            Row vmRow = vmDO.getRow(HyperVTables.HYPERVVMPROPS.NAME());

            if(vmRow !=null){
                hostId = (Long) vmRow.get("HOSTID");
            }

        } catch (Exception e) {
                e.printStackTrace();
        }
        return hostId;
    }
    /**
     * Returns the managed-object NAME of the host running the VM named moName, or null when no
     * linked host row is found or the query fails.
     */
    public String getHyperVVMHostMOName(String moName){
        long hostId = getHyperVVMHostID(moName);
        String qry = "SELECT ManagedObject.NAME from ManagedObject JOIN HyperVEntityMOMap ON ManagedObject.MOID=HyperVEntityMOMap.MOID WHERE HyperVEntityMOMap.ENTITYID="+hostId; 
        ResultSet rs = null;
        try{
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));

            if (rs.next()) {
                return rs.getString(1);
            }
            else{
                return null;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            if(rs!=null){
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
            }
        }
        return null;
        
    }
    
    /**
     * Reads MAXMEMALLOCATIONMB for one VM; -1 means no row or a failure. A SQL NULL reads as 0
     * through getLong.
     */
    public static long getVMAllocatedMemory(long vmID) {
        long maxMem = -1L;
        String sql = "SELECT MAXMEMALLOCATIONMB from HyperVVMProps where VMID = " + vmID;
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(sql);
            if (rs.next()) {
                maxMem = rs.getLong(1);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e1) {
            }
        }
        return maxMem;
    }
    
    /**
     * Reads MEMLIMITMB from the VM's resource-sharing row; -1 means no row or a failure, and a SQL
     * NULL reads as 0.
     */
    public static long getVMRAMSize(long vmID) {
        long ramSize = -1L;
        String sql = "SELECT MEMLIMITMB FROM HyperVVMResSharing WHERE VMID=" + vmID;
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(sql);
            if (rs.next()) {
                ramSize = rs.getLong(1);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e1) {
            }
        }

        return ramSize;
    }
    
    /**
     * Links an inventory VM to a managed object discovered at the given address. The result map
     * holds "result" ("true" or "false") and a localized "status" message. It fails early when the
     * address cannot be resolved or the VM row is gone, and refuses when the VM already has a
     * managed object.
     */
    public Map<String, String> mapVMWithMO(String ipAddress, Long entityId, String[] selCredentials,String netmask) throws Exception {

        String displayName = null;
        Map<String, String> rsltMap = new HashMap<String, String>();
        String resolvedIP = ipAddress;
        // A host name is resolved to an IP through WatchUtil. If the address still fails
        // validation, the "not reachable" message is built with the original ipAddress.
        if (!VirtualizationUtil.isValidIPAddress(ipAddress)) {
            resolvedIP = WatchUtil.getIP(ipAddress);
            if (!VirtualizationUtil.isValidIPAddress(resolvedIP)) {
                rsltMap.put("result", "false");
                rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), ipAddress));
                return rsltMap;
            }
        }

        DataObject vmDO = getVMEntityPropsDataObject(entityId);

        if (vmDO.isEmpty()) {
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
            return rsltMap;
        }

        Iterator iter = vmDO.getRows(HyperVTables.HYPERVENTITYMOMAP.NAME());
       
        // -4 marks "no managed object found"; it stays at -4 when the type-1 join returned no
        // ManagedObject row, and the check below then lets discovery run.
        Long existMoid = -4L;
        String existMOName = null;
        Row eR = null;
        String osType = null;
        if (iter.hasNext()) {
            eR = (Row) iter.next();

            displayName = (String) eR.get("ENTITYNAME");

            Row moRow = vmDO.getRow("ManagedObject", eR);

            if (moRow != null) {
                existMoid = (Long) moRow.get("MOID");
                existMOName = (String) moRow.get("NAME");
            }
            Row vmRow = vmDO.getRow(HyperVTables.HYPERVVMPROPS.NAME(),eR);
            if(vmRow!=null){
                osType=(String)vmRow.get("OSNAME");
            }
        } else {
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
            return rsltMap;
        }
        

        Map updateProps = new HashMap();
        updateProps.put("updtObject", Boolean.FALSE);
        boolean moUpdated = Boolean.FALSE;
        // Only an unlinked VM goes on to discovery; a VM that already has a managed object falls
        // through to the "exists" message naming that object.
        if (existMoid < 0) {
            // First discovery pass, with updtObject set to FALSE; the result is expected to carry
            // moID, name, result and alreadyExist.
            Map discoveryResult = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
            Long newMoid = (Long) discoveryResult.get("moID");
            String newMOName = (String) discoveryResult.get("name");
            boolean discRes = (Boolean) discoveryResult.get("result");

            if (newMOName != null && discRes) {
                // A device already tied to another virtual server is rejected as a duplicate
                // before the entity map is changed.
                if (VirtualizationUtil.isDeviceMappedToAnyVirtualServer(newMoid)) {
                    rsltMap.put("result", "false");
                    rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.ip.duplicate"));
                    return rsltMap;
                }
                try {
                    updateHyperVEntityMOMap(entityId, newMoid);
                    moUpdated = Boolean.TRUE;

                    updateProps.put("devCategory", "Server");
                    updateProps.put("virtualType", "HyperV-VM");
                    updateProps.put("isVIDiscovery", Boolean.FALSE);
                    updateProps.remove("updtObject");
                    updateProps.put("justUpdt", Boolean.TRUE);
                    // The VM's entity name is passed on as displayName only when discovery
                    // reported the device as not already existing, so a known device keeps its own
                    // name.
                    if(discoveryResult.get("alreadyExist")==Boolean.FALSE && displayName!=null){
                        updateProps.put("displayName", displayName);
                    }
                    if(osType!=null){
                        updateProps.put("osType",osType);
                    }

                    rsltMap.put("result", "true");
                    rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.success"), displayName, ipAddress));
                    // The audit entry is written against the managed object of the VM's host, not
                    // the VM's own new object.
                    String nameOfMO = getParentNameForVMID(entityId);
                    auditForHyperVDevice(nameOfMO, "webclient.audit.hyperv.map.success",null," " + ipAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Second discovery pass, now with justUpdt and the category, type and OS values
                // instead of updtObject. It runs whether or not the mapping step succeeded, and
                // only a successful mapping is followed by applyMOType.
                VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
                if (moUpdated) {
                    VirtualizationUtil.applyMOType(newMOName, "HyperV-VM");
                } else {
                    rsltMap.put("result", "false");
                    rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.failed"), displayName, ipAddress));
                }

                return rsltMap;
            }
            rsltMap.put("result", "false");
            rsltMap.put("status", (String) discoveryResult.get("message"));
            return rsltMap;
        }
        rsltMap.put("result", "false");
        rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.exists"), existMOName));
        return rsltMap;
    }

    /**
     * Stops monitoring a VM entity. A VM marked for deletion has its entity-map row deleted, and
     * one with no managed object ends there. Otherwise the MOID is reset to -5 unless the row was
     * deleted, the MO's defaults are reset, and its VIWMI polled data is removed. Only a HyperV-VM
     * entity is accepted.
     */
    public Map<String, String> unMapEntity(Long entityId) throws Exception {
        
        Map<String, String> rsltMap = new HashMap<String, String>();
        // The host's MO name is read before any change, so the audit at the end can still name the
        // host after the mapping is removed.
        String nameOfMO = getParentNameForVMID(entityId);
        DataObject vmDO = getVMEntityPropsDataObject(entityId);
        if (vmDO.isEmpty()) {
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
            rsltMap.put("result", "false");
            return rsltMap;
        }
        String entityMO = null;
        Iterator entIter = vmDO.getRows(HyperVTables.HYPERVENTITYMOMAP.NAME());
        boolean markedDelete = Boolean.FALSE;
        String displayNameOfVM="";
        if (entIter.hasNext()) {
            Row r = (Row) entIter.next();
            String eType = (String) r.get("ENTITYTYPE");
            if (!eType.equals("HyperV-VM")) {
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
                rsltMap.put("result", "false");
                return rsltMap;
            }
            Row moRow = vmDO.getRow("ManagedObject", r);
            if(moRow!=null){
                entityMO = (String) moRow.get("NAME");
                displayNameOfVM =  (String) moRow.get("DISPLAYNAME");
            }
            
            Row vmRow = vmDO.getRow(HyperVTables.HYPERVVMPROPS.NAME(), r);
            if(vmRow!=null){
                markedDelete=(Boolean) vmRow.get("MARKFORDELETE");
            }
            
        }
            

        // A VM marked for deletion loses its entity-map row entirely, and the delete is forwarded
        // when the server role is 2. If it had no managed object, that finishes the unmapping.
        if(markedDelete){
            DataAccess.delete(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"), entityId, 0));
            if(NmsUtil.getServerRole() == 2) {
                    MonitorNotifier.sendDeleteCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"), entityId, 0), 318);                
            }
            if(entityMO==null){
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
                rsltMap.put("result", "true");
                return rsltMap;
            }
        }

        // An unmarked VM with no linked managed object has nothing to stop, so the call fails with
        // the "no IP" message.
        if (entityMO == null) {
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.noip"));
            rsltMap.put("result", "false");
            return rsltMap;
        }

            // -5 is the MOID written for a VM that was linked and has been unmapped; it is skipped
            // when the row was already deleted above.
            if(!markedDelete){
         updateHyperVEntityMOMap(entityId, -5L);
            }
        VirtualizationUtil.updateEntityMODefParams(entityMO);

        Properties match = new Properties();
        match.setProperty("parentObj", entityMO);
        match.setProperty("protocol", "VIWMI");
        // Polled data is matched on parentObj equal to the VM's MO name with protocol VIWMI;
        // failures to remove one entry are printed and the loop goes on.
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");

        Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
        if (pdKeys != null) {
            for (PolledData pd : pdKeys) {
                try {
                    pollAPI.removePoll(pd.getKey());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        rsltMap.put("result", "true");
        rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
        auditForHyperVDevice(nameOfMO, "webclient.audit.hyperv.unmap.success",null," " +displayNameOfVM);

        return rsltMap;
    }
    
    /**
     * Loads a VM by VMID with its entity-map row and, through a type-1 join, its ManagedObject row
     * if there is one; mapVMWithMO and unMapEntity both rely on getting rows for unlinked VMs.
     */
    public DataObject getVMEntityPropsDataObject(Long vmId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "VMID"), vmId, 0));

        selQ.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        selQ.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));

        return DataAccess.get(selQ);
    }
    
    /**
     * Sets MOID on the entity-map row with this ENTITYID and forwards the update when the server
     * role is 2; used to link a VM after discovery and to write -5 on unmap.
     */
    public void updateHyperVEntityMOMap(Long entityId, Long moId) throws Exception {

        UpdateQuery updateQuery = new UpdateQueryImpl(HyperVTables.HYPERVENTITYMOMAP.NAME());
        updateQuery.setCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"), entityId, 0));
        updateQuery.setUpdateColumn("MOID", moId);

        DataAccess.update(updateQuery);
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQuery, 318);
        }
    }

    /**
     * Same as the request overload, without customer filtering.
     */
    public Map getHyperVLeftTabDetails() throws Exception {
        return getHyperVLeftTabDetails(null);
    }
    
    /**
     * Builds summary data for three groups: "Hyper-V Servers", "Virtual Machines" and "Storage
     * Devices". Each group is an array of small maps with Status, Count "1" and Label, one map per
     * row, so the totals come from the array lengths.
     */
    public Map getHyperVLeftTabDetails(HttpServletRequest request) throws Exception {
        Map toReturn = new HashMap();
        boolean noHyperVs = Boolean.TRUE;

        DataObject hyperVDO = getHyperVManagedHosts(request);
        ArrayList<Map> hvList = new ArrayList<Map>();
        ArrayList<Map> vmsList = new ArrayList<Map>();
        ArrayList<Map> entDtList = new ArrayList<Map>();
        if (hyperVDO != null && !hyperVDO.isEmpty()) {
            int totalHyperVs = hyperVDO.size("ManagedObject");
            Iterator<Row> hvIter = hyperVDO.getRows("ManagedObject");
            while (hvIter.hasNext()) {
                Row r = hvIter.next();
                Map im = new HashMap();
                im.put("Status",((Integer)r.get("STATUS")).toString());
                im.put("Count","1");
                im.put("Label", SeverityInfo.getInstance().getName((Integer)r.get("STATUS")));
                hvList.add(im);
            }
            if(totalHyperVs>0){
                noHyperVs = Boolean.FALSE;
            }
        }

        // When no managed host is found, all three groups are returned empty without querying VMs
        // or disks.
        if (noHyperVs) {
            toReturn.put("Hyper-V Servers", hvList.toArray());
            toReturn.put("Virtual Machines", vmsList.toArray());
            toReturn.put("Storage Devices", entDtList.toArray());
            return toReturn;
        }
        
        DataObject moEntities = getHyperVVMListDO(request);
        if (moEntities != null && !moEntities.isEmpty()) {
            Iterator<Row> moIter = moEntities.getRows("ManagedObject");
            while(moIter.hasNext()) {
                Row eMoRow = moIter.next();
                Map im = new HashMap();
                im.put("Status",((Integer)eMoRow.get("STATUS")).toString());
                im.put("Count","1");
                im.put("Label", SeverityInfo.getInstance().getName((Integer)eMoRow.get("STATUS")));
                vmsList.add(im);
            }
            
        }
        
        // With an MSP customer selected, storage entries are left empty; only getHyperVDiskListDO
        // supplies them, and it takes no customer filter.
        if(NmsUtil.isMSPCentral){//MSP       
                    if(!(request==null || request.getParameter("selCustomerID")==null || ((String)request.getParameter("selCustomerID")).equals("-1"))){
                        toReturn.put("Hyper-V Servers", hvList.toArray());
                        toReturn.put("Virtual Machines", vmsList.toArray());
                        toReturn.put("Storage Devices", entDtList.toArray());
                        return toReturn; 
                    }
        }
        
        DataObject nonMOEntities = getHyperVDiskListDO();
        if (nonMOEntities != null && !nonMOEntities.isEmpty()) {
            // dataStoreCount is computed but not used; each disk row adds one entry.
            int dataStoreCount = nonMOEntities.size(HyperVTables.HYPERVHOSTDISKPROPS.NAME());
            Iterator<Row> entIter = nonMOEntities.getRows(HyperVTables.HYPERVHOSTDISKPROPS.NAME());
            while (entIter.hasNext()) {
                Row dtRow = entIter.next();
                Map im = new HashMap();
                im.put("Status","5"); // declared as always accessible
                im.put("Label","Accessible");
                im.put("Count","1");
                entDtList.add(im);
            }
        }
        toReturn.put("Hyper-V Servers", hvList.toArray());
        toReturn.put("Virtual Machines", vmsList.toArray());
        toReturn.put("Storage Devices", entDtList.toArray());
        return toReturn;
    }
    
    /**
     * Same as the request overload, without customer filtering.
     */
    public DataObject getHyperVManagedHosts() throws Exception {
        return getHyperVManagedHosts(null);
    }
    
    /**
     * Loads hosts linked to a managed object through type-2 joins, with the same optional MSP
     * customer filter as the list queries.
     */
    public DataObject getHyperVManagedHosts(HttpServletRequest request) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVHOSTPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "*"));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
            if(NmsUtil.isMSPCentral){//MSP
                if(request!=null){
                    if(!(request.getParameter("selCustomerID")==null || ((String)request.getParameter("selCustomerID")).equals("-1"))){
                        sq.addSelectColumn(new Column("CustomerInfo","*"));
                        sq.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, 2));
                        Criteria crit1 = new Criteria(new Column("CustomerInfo","CUSTOMERID"), (String)request.getParameter("selCustomerID"), 0); 
                        sq.setCriteria(crit1);
                    }
                }
            }
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    /**
     * True only for an object whose virtual type is exactly "HyperV-Host"; a null object, a null
     * type or a VM type gives false.
     */
    public static boolean isHyperV(OpManagerObject obj) {
        if (obj == null) {
            return Boolean.FALSE;
        }
        if (obj.getVirtualType() != null && (obj.getVirtualType()).equals("HyperV-Host")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the VMNAME of every VM row with this HOSTID, marked-for-deletion rows included, or
     * an empty list on error.
     */
    public List<String> getVMNameByHostID(Long hostId) {
        List<String> vmNames = new ArrayList<String>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostId, 0));
            DataObject dObj = DataAccess.get(sq);

            Iterator<Row> vmItr = dObj.getRows(HyperVTables.HYPERVVMPROPS.NAME());
            while (vmItr.hasNext()) {
                Row vmRow = vmItr.next();
                vmNames.add((String) vmRow.get("VMNAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return vmNames;
    }
        
    /**
     * Marks VMs for deletion by UUID (comparator 8 over the array), restricted to one host, so the
     * same UUID under another host is not touched.
     */
    public void updateMarkForDelete(List<String> uuid, long hostID) throws Exception {
        
        String[] uuidArray = uuid.toArray(new String[uuid.size()]);
        
        UpdateQuery updateQuery = new UpdateQueryImpl(HyperVTables.HYPERVVMPROPS.NAME());
        updateQuery.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"), uuidArray, 8).and(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostID, 0)));
        updateQuery.setUpdateColumn("MARKFORDELETE", true);
        DataAccess.update(updateQuery);
        if(NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQuery, 318);
        }
    }
    
    /**
     * Same as the site-filtered overload, without a site filter.
     */
    public List getAllHostsDiskMapping(){
        return getAllHostsDiskMapping(null);
    }
    
    /**
     * Builds a report with one map per host: DISPLAYNAME, NAME, MEM_CAPACITY_MB as text, and
     * "ChildLists" holding that host's disk maps. It returns an empty list when no host is found,
     * and null when hosts exist but no disk rows do, or when an outer failure happens before the
     * list is created.
     */
    public List getAllHostsDiskMapping(Long customerSiteId) {

        List reptData = null;
        try {
        
            String siteAppendClause = "";
            if(customerSiteId != null){
                // customerSiteId is a Long, so it enters the SQL as a number. The clause is
                // appended after any filter OpManagerDBUtil adds for the user.
                siteAppendClause = " WHERE ManagedObject.SITEID="+customerSiteId;
            }
			
            String hostQuery = "SELECT ENTITYNAME, HyperVEntityMOMap.MOID, ManagedObject.NAME, DISPLAYNAME, ENTITYID, MEMCAPACITYMB FROM HyperVEntityMOMap JOIN HyperVHostProps ON HyperVEntityMOMap.ENTITYID=HyperVHostProps.HOSTID JOIN ManagedObject ON HyperVEntityMOMap.MOID=ManagedObject.MOID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName())+siteAppendClause+" ORDER BY ENTITYNAME ";
            ResultSet rs = null;
            
            // Keyed by ENTITYID, the host id. Because it is a HashMap, the report does not keep
            // the ORDER BY ENTITYNAME order of the query.
            Map<Long, Map<String, Object>> hostData = null;
            
            try{
                rs = NmsUtil.relapi.query(hostQuery);
                while(rs.next()){
                    if(hostData==null){
                        hostData = new HashMap<>();
                    }
                    Map<String, Object> hData = new HashMap<>();
                    hData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                    hData.put("NAME", rs.getString("NAME"));
                    hData.put("MEM_CAPACITY_MB", rs.getString("MEMCAPACITYMB"));
                    hostData.put(rs.getLong("ENTITYID"), hData);
                    
                }
                
            }catch(Exception e1){
                    VirtualLogger.printErr(1, "API exception -> getAllDisksHostMapping -> Problem in getting All Monitored Host Details ", e1); 
            }finally{
                        if(rs!=null){
                            try{
                                rs.close();
                                rs = null;
                            }catch(Exception se){
                                se.printStackTrace();
                            }
                        }
            }
            
            if(hostData==null){
                return new ArrayList<>();
            }
            
            DataObject hostDSObj=null;
            try{
                hostDSObj = getAllHostsDiskMappingDO();
            }
            catch(DataAccessException e){
                VirtualLogger.printErr(1, "API exception -> getAllDisksHostMapping -> Problem in getting All Disk's DataObject ", e);
            }
                    
            if(hostDSObj == null || hostDSObj.isEmpty()){
                return reptData;
            }
            reptData = new ArrayList();
            for(Long hostId : hostData.keySet()){
                try{
                    Map<String, Object> hostDetails = hostData.get(hostId);
                
                    List<Map<String, Object>> diskDetails = new ArrayList<>();
                    // Disk rows are filtered in memory from the single DataObject for each host,
                    // instead of one query per host; a failure for one host is logged and the
                    // others continue.
                    Criteria cri = new Criteria(new Column("HyperVHostDiskProps", "HOSTID"), hostId,0);
                    Iterator<Row> iter = hostDSObj.getRows("HyperVHostDiskProps",cri);
                    while(iter.hasNext()){
                        Row dRow = iter.next();
                        Map<String, Object> diskData = new HashMap<>();
                        diskData.put("CAPACITY_MB", (Long)dRow.get("CAPACITYINMB"));
                        diskData.put("FREESPACE_MB", (Long)dRow.get("FREESPACEINMB"));
                        diskData.put("DISKNAME", (String)dRow.get("DISKNAME"));
                        diskDetails.add(diskData);
                   
                    }
                    hostDetails.put("ChildLists",diskDetails);
                    reptData.add(hostDetails);
                }catch(Exception eee){
                    VirtualLogger.printErr(1, "API exception -> getAllDisksHostMapping -> Problem in collecting mapping details for collected Disk's for Host "+ hostData.get(hostId), eee);
                }
            }
    
                        
            }
            catch(Exception e2){
                VirtualLogger.printErr(1, "API exception -> getAllDisksHostMapping -> Problem in getting Data for HyperV-Host vs Disk Mappings ", e2);
            }
        return reptData;
    }
    
    /**
     * Loads every host disk row joined to its entity-map row on HOSTID = ENTITYID, with no host
     * filter; getAllHostsDiskMapping slices it per host.
     */
    public DataObject getAllHostsDiskMappingDO() throws DataAccessException{
        SelectQuery selQ = new SelectQueryImpl(new Table("HyperVHostDiskProps"));
        selQ.addSelectColumn(new Column("HyperVHostDiskProps","*"));
        selQ.addSelectColumn(new Column("HyperVEntityMOMap","*"));
        selQ.addJoin(new Join("HyperVHostDiskProps","HyperVEntityMOMap",new String[]{"HOSTID"},new String[]{"ENTITYID"},2));
        return DataAccess.get(selQ);
    }
    
    /**
     * Returns counts for a host's managed object, keyed "VirtualMachine" and "Datastore". The MOID
     * comes from the device cache; if the cache misses, the object is loaded through TopoAPI and
     * added to the cache. An unknown name gives an empty map.
     */
    public Map getEntitiesCountOfHost(String moName){
        Map toRet = new HashMap();
        ResultSet rs = null;
        try{
            DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moName);
            if(device == null){
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                OpManagerObject obj = (OpManagerObject) topoAPI.getByName(moName);
                if (obj == null) {
                    VirtualLogger.logHyperVError(1, "unable to get the moid of " + moName + " from DB");
                    return toRet;
                }
                device = DeviceCacheHandler.getInstance().addDevice(obj);
            }
            Long moid = device.getMoID();
            // The two halves of the UNION differ in their NAME literal, so both rows survive even
            // when the counts are equal; each subselect maps the MOID to the host's ENTITYID.
            String query = "select 'VirtualMachine' as NAME,count(*) as COUNT from HyperVVMProps where HOSTID=(select ENTITYID from HyperVEntityMOMap where MOID=("+moid+")) UNION select 'Datastore' as NAME,count(*) as COUNT from HyperVHostDiskProps where HOSTID=(select ENTITYID from HyperVEntityMOMap where MOID=("+moid+"))";
            
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while(rs.next()){
                toRet.put(rs.getString(1), rs.getInt(2));
            }
        }
        catch(Exception ex){
            VirtualLogger.logHyperVError(1, "Exception in getting VM and Disk count for HyperV Host "+moName, ex);
        }finally{
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }
    
    /**
     * Returns HOSTID, SCAN_INTERVAL and AUTOVM_DISCOVERY for a host's managed object. When no host
     * matches, the defaults -1, -1 and TRUE are returned.
     */
    public Properties getHyperVHostProps(String moName) {
        Properties hostProps = new Properties();
        long hostID = -1;
        Integer scanInterval = -1;
        Boolean autoVMDiscovery = Boolean.TRUE;
        try {

            DataObject hostDO = getHyperVHostDetailsDO(moName);

            Row hostRow = hostDO.getRow(HyperVTables.HYPERVHOSTPROPS.NAME());
            if(hostRow !=null){
                hostID = (Long) hostRow.get("HOSTID");
                scanInterval = (Integer) hostRow.get("SCAN_INTERVAL");
                autoVMDiscovery = (Boolean) hostRow.get("AUTOVM_DISCOVERY");
            }
            hostProps.put("HOSTID", hostID);
            hostProps.put("SCAN_INTERVAL", scanInterval);
            hostProps.put("AUTOVM_DISCOVERY", autoVMDiscovery);

        } catch (Exception e) {
                e.printStackTrace();
        }
        return hostProps;
    }
    
    /**
     * Copies the user name and password of the host-resource details stored for the managed
     * object; the Properties stay empty when HostResourceAPI has none.
     */
    public Properties getAssociatedHyperVHostCredential(String moName) {
        Properties credentialProps = new Properties();
        
        HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails(moName);
        
        if(hrDetails != null) {
            credentialProps.setProperty("userName", hrDetails.getUserName());
            credentialProps.setProperty("password", hrDetails.getPassWord());
        }        
        
        return credentialProps;
    }
    
    /**
     * Collects VM UUIDs from rows whose entity-map MOID equals -4. A connection is opened here and
     * closed with the DataSet in finally.
     */
    public List getNetworkDiscoverFailedDevices(Long hostID){
        List<String> vmUUIDs = new ArrayList<String>();
        DataSet dataset = null;
        Connection con = null;
        try{            
            SelectQuery sq = new SelectQueryImpl(new Table((HyperVTables.HYPERVVMPROPS.NAME())));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostID, 0));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), -4L, 0));
            sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(),new String[]{"VMID"},new String[]{"ENTITYID"},2));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(sq, con);
            if(dataset != null){
                while(dataset.next()){
                    vmUUIDs.add((String) dataset.getValue("UUID"));
                }
            }
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while fetching selected vm list for host "+hostID, ex);
        }finally{
            try{
                if(dataset!= null){
                    dataset.close();
                }
                if(con != null){
                    con.close();
                }
            }catch(Exception ex){
                VirtualLogger.logHyperVError(1, "exception while closing dataset and connection object "+hostID, ex);
            }
        }
        return vmUUIDs;
    }
    
    /**
     * Collects UUIDs of VMs that are joined through the entity map to an existing ManagedObject
     * row, which by the type-2 joins excludes unlinked VMs; a MARKFORDELETE = false criterion is
     * also set.
     */
    public List getAlreadyDiscoveredVMUUIDForHost(Long hostID){
        List<String> vmUUIDs = new ArrayList<String>();
        DataSet dataset = null;
        Connection con = null;
        try{            
            SelectQuery sq = new SelectQueryImpl(new Table((HyperVTables.HYPERVVMPROPS.NAME())));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostID, 0));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "MARKFORDELETE"),Boolean.FALSE,0));
            sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(),new String[]{"VMID"},new String[]{"ENTITYID"},2));
            sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject",new String[]{"MOID"},new String[]{"MOID"},2));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(sq, con);
            if(dataset != null){
                while(dataset.next()){
                    vmUUIDs.add((String) dataset.getValue("UUID"));
                }
            }
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while fetching selected vm list for host "+hostID, ex);
        }finally{
            try{
                if(dataset!= null){
                    dataset.close();
                }
                if(con != null){
                    con.close();
                }
            }catch(Exception ex){
                VirtualLogger.logHyperVError(1, "exception while closing dataset and connection object "+hostID, ex);
            }
        }
        return vmUUIDs;
    }
    
    /**
     * Maps each VM UUID on the host to its entity-map MOID, unlinked values included. A UUID seen
     * twice keeps the last MOID read.
     */
    public Map getAllVMsForHost(Long hostID){
        Map<String,Long> vmUUIDsVsMOID = new HashMap();
        DataSet dataset = null;
        Connection con = null;
        try{            
            SelectQuery sq = new SelectQueryImpl(new Table((HyperVTables.HYPERVVMPROPS.NAME())));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostID, 0));
            sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(),new String[]{"VMID"},new String[]{"ENTITYID"},2));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(sq, con);
            if(dataset != null){
                while(dataset.next()){
                    vmUUIDsVsMOID.put((String) dataset.getValue("UUID"), (Long) dataset.getValue("MOID"));
                }
            }
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while fetching all vm list for host "+hostID, ex);
        }finally{
            try{
                if(dataset!= null){
                    dataset.close();
                }
                if(con != null){
                    con.close();
                }
            }catch(Exception ex){
                VirtualLogger.logHyperVError(1, "exception while closing dataset and connection object "+hostID, ex);
            }
        }
        return vmUUIDsVsMOID;
    }
    /**
     * Maps each host's managed-object NAME to its SCAN_INTERVAL; hosts without a linked managed
     * object are not included.
     */
    public Map getAllHyperVHostProps(){
        Map<String,Integer> hostVsScanInterval = new HashMap();
        DataSet dataset = null;
        Connection con = null;
        try{            
            SelectQuery sq = new SelectQueryImpl(new Table((HyperVTables.HYPERVHOSTPROPS.NAME())));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(),"SCAN_INTERVAL"));
            sq.addSelectColumn(new Column("ManagedObject", "NAME"));
            sq.addJoin(new Join(HyperVTables.HYPERVHOSTPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"HOSTID"}, new String[]{"ENTITYID"}, 2));
            sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(sq, con);
            if(dataset != null){
                while(dataset.next()){
                    hostVsScanInterval.put((String) dataset.getValue("NAME"),(Integer)dataset.getValue("SCAN_INTERVAL"));
                }
            }
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while fetching hostmonames vs scan intervals for all hyperV servers", ex);
        }finally{
            try{
                if(dataset!= null){
                    dataset.close();
                }
                if(con != null){
                    con.close();
                }
            }catch(Exception ex){
                VirtualLogger.logHyperVError(1, "exception while closing connections from DB while fetching hostmonames vs scan intervals for all hyperV servers", ex);
            }
        }
        return hostVsScanInterval;
    }
    
    /**
     * Returns the managed-object NAME of the host that owns the VM, joining the entity map's
     * ENTITYID to the VM's HOSTID. If several rows come back the last wins, and "" means none.
     */
    public String getParentNameForVMID(Long vmID){
        String moName = "";
        DataSet dataset = null;
        Connection con = null;
        try{            
            SelectQuery sq = new SelectQueryImpl(new Table(("ManagedObject")));
            sq.addSelectColumn(new Column("ManagedObject", "NAME"));
            sq.addJoin(new Join("ManagedObject", HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"MOID"}, new String[]{"MOID"}, 2));
            sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), HyperVTables.HYPERVVMPROPS.NAME(), new String[]{"ENTITYID"}, new String[]{"HOSTID"}, 2));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "VMID"), vmID, 0));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(sq, con);
            if(dataset != null){
                while(dataset.next()){
                    moName = (String) dataset.getValue("NAME") != null ? (String)dataset.getValue("NAME") : "";
                }
            }
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while fetching moname for entityID "+vmID, ex);
        }finally{
            try{
                if(dataset!= null){
                    dataset.close();
                }
                if(con != null){
                    con.close();
                }
            }catch(Exception ex){
                VirtualLogger.logHyperVError(1, "exception while closing connections from DB fetching moname for entityID "+vmID, ex);
            }
        }
        return moName;
    }
    /**
     * Two queries on one connection: the first finds the VM's HOSTID and UUID from its
     * managed-object name, the second the host's MO NAME and MANAGED flag. The result has keys
     * vmUUID, hostmoname and ishostmanaged, each present only if its query returned a row.
     */
    public Map getVMDetails(String moName){
        Map vmDetails = new HashMap();
        String hostMOName = "";
        String managed = "";
        String vmUUID = "";
        Long hostID = 0L;
        DataSet dataset = null;
        Connection con = null;
        try{
            SelectQuery subQuery = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
            subQuery.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"));
            subQuery.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"));

            subQuery.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
            subQuery.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));

            subQuery.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), moName, 0));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(subQuery, con);
            if(dataset != null){
                while(dataset.next()){
                    // hostID stays 0 when no VM row is found, and the second query then searches
                    // for HOSTID 0.
                    hostID = (Long) dataset.getValue("HOSTID") != null ? (Long)dataset.getValue("HOSTID") : 0L;
                    vmUUID = (String) dataset.getValue("UUID") != null ? (String)dataset.getValue("UUID") : "";
                    vmDetails.put("vmUUID", vmUUID);
                }
            }
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
            sq.addSelectColumn(new Column("ManagedObject", "NAME"));
            sq.addSelectColumn(new Column("ManagedObject", "MANAGED"));
            sq.addJoin(new Join("ManagedObject", HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"MOID"}, new String[]{"MOID"}, 2));
            sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), HyperVTables.HYPERVHOSTPROPS.NAME(), new String[]{"ENTITYID"}, new String[]{"HOSTID"}, 2));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "HOSTID"), hostID, 0));
            dataset = RelationalAPI.getInstance().executeQuery(sq, con);
            if(dataset != null){
                while(dataset.next()){
                    hostMOName = (String) dataset.getValue("NAME") != null ? (String)dataset.getValue("NAME") : "";
                    managed = (String) dataset.getValue("MANAGED") != null ? (String)dataset.getValue("MANAGED") : "";
                    vmDetails.put("hostmoname", hostMOName);
                    vmDetails.put("ishostmanaged", managed);
                }
            }
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while getting the parent name for "+moName, ex);
        }finally{
            try{
                if(dataset!= null){
                    dataset.close();
                }
                if(con != null){
                    con.close();
                }
            }catch(Exception ex){
                VirtualLogger.logHyperVError(1, "exception while closing connections from DB while getting moname of parent for "+moName, ex);
            }
        }
        return vmDetails;
    }
    /**
     * Same as the five-argument form with an empty optional message, so the device display name is
     * appended.
     */
    public void auditForHyperVDevice(String moName, String operation,Properties auditMap){
    
        auditForHyperVDevice(moName, operation, auditMap,"");
    }
    /**
     * Writes one audit entry for a managed object. The operation key picks both the localized text
     * and the operation id. When auditMap is null, the request properties are taken from
     * APIThreadLocal; if that is also null, the entry is written as "System" from the local host
     * name.
     */
    public void auditForHyperVDevice(String moName, String operation,Properties auditMap,String optionalMessage){
        Map auditOperations = OpManagerServerUtil.auditOperations;        
        if(auditMap == null){
            auditMap = (Properties)APIThreadLocal.get();
        }
        try{
            DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moName);
            if(device == null){
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                OpManagerObject obj = (OpManagerObject) topoAPI.getByName(moName);
                if (obj == null) {
                    VirtualLogger.logHyperVError(1, "Unable to audit since no entry in DB for "+moName);
                    return;
                }
                device = DeviceCacheHandler.getInstance().addDevice(obj);
            }
            String auditMessage = "";
            // If auditOperations has no entry for the key, the id becomes the text "null".
            String operationID = auditOperations.get(operation) + "";
            // Task results use the localized text as a MessageFormat pattern with optionalMessage
            // as argument {0}. Every other operation appends optionalMessage to the text,
            // replacing an empty message with a space plus the device display name.
            if(operation.equals("webclient.audit.hyperv.task.success") || operation.equals("webclient.audit.hyperv.task.failure")){
                auditMessage = MessageFormat.format(NmsUtil.GetString(operation),optionalMessage);
            }
            else{
                if(optionalMessage!= null && (optionalMessage.equals(""))){
                    optionalMessage = " "+device.getDisplayName();
                }
                auditMessage = NmsUtil.GetString(operation)+optionalMessage;
            }
            
            Properties auditProps = new Properties();
            auditProps.put("OPERATIONID", operationID);
            auditProps.put("TIME", System.currentTimeMillis()+"");
            auditProps.put("MOID", String.valueOf(device.getMoID()));
            auditProps.put("DESCRIPTION", auditMessage);
            if(auditMap==null){
                auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                auditProps.put("USERNAME", "System");
            }else{
                auditProps.put("USERNAME", auditMap.getProperty("USERNAME"));
                 // A client address written as the full IPv6 loopback "0:0:0:0:0:0:0:1" is
                 // replaced by this server's canonical host name; any other form, including "::1",
                 // is recorded as given.
                 if(Pattern.matches("0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:1{1}", (String)auditMap.getProperty("clientAddress"))){
                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                }
                else{
                    auditProps.put("CLIENTADDRESS", auditMap.getProperty("clientAddress"));
                }
            }
            // Operation keys containing ".success" or ".initiate" are audited at level 3,
            // everything else at level 1.
            if (operation.contains(".success") || operation.contains(".initiate")) {
                auditProps.put("LEVEL", 3);
            } else{
                auditProps.put("LEVEL", 1);
            }
            AuditUtil.getInstance().auditEntry(auditProps);
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "Exception while auditing entry for moName "+moName, ex);
        }
    }
    /**
     * Updates one column of any table, selecting the rows by its UUID column and writing the value
     * as a String. executeTask supplies the table and column from the task parameters. Errors are
     * logged, not thrown.
     */
    public void updateVMProperties(String uuid, String tableName, String columnName, String value){
        try{
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(new Criteria(new Column(tableName, "UUID"), uuid, 0));
            updateQuery.setUpdateColumn(columnName, value);
            DataAccess.update(updateQuery);
            if(NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendUpdateQuery(updateQuery, 318);
            }
            VirtualLogger.logHyperVOut(1,"Successfully updated the VM power status in DB");
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "Exception while updating vm properties using workflow/task ", ex);
        }
    }
    
    /**
     * Loads entity-map and ManagedObject rows for VMs whose UUID is in vmList (comparator 8) on
     * one host; the type-2 joins leave out unlinked VMs.
     */
    public DataObject getVmMgdObjectDO(List<String> vmList, long hostId) throws Exception {
        String[] vms = vmList.toArray(new String[vmList.size()]);
        SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
        sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));

        sq.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[]{"VMID"}, new String[]{"ENTITYID"}, 2));
        sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));

        sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"), vms, 8)
            .and(new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostId, 0)));
        DataObject dObj = DataAccess.get(sq);
        return dObj;

    }
    /**
     * Returns the MOID column of entity-map rows selected by comparator 5 against 0L; host and VM
     * rows are not told apart.
     */
    public List getAllHypervMOID(){
        
        List<Long> allHypervMOID = new ArrayList<Long>();
        DataSet dataset = null;
        Connection con = null;
        try{
            SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
            sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"));
            sq.setCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), 0L, 5));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(sq,con);
            if(dataset != null){
                while(dataset.next()){
                    allHypervMOID.add((Long)dataset.getValue("MOID"));
                }
            }
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while fetching all the MOIDs from hyperventitymomap ", ex);
        }finally{
            try{
                if(dataset != null){
                    dataset.close();
                }
                if(con != null){
                    con.close();
                }
            }catch(Exception ex){
                VirtualLogger.logHyperVError(1, "exception while closing dataset and connection object while fetching all MOIDs", ex);
            }
        }
        
        return allHypervMOID;
    }
    /**
     * Looks for VM rows whose UUID is in uuids, with HOSTID compared to hostID by comparator 1. It
     * returns their entity ids ("toDeleteEntityIDs"), UUIDs ("toDeleteUUIDs") and, for positive
     * MOIDs only, a UUID-to-MOID map ("uuidVsMOID"). On failure the map may lack these keys.
     */
    public Map checkIfUUIDsAlreadyExist(List uuids, Long hostID){
        List<Long> toDeleteEntityIDs = new ArrayList<Long>();
        List<String> toDeleteUUIDs = new ArrayList<String>();
        Map<String, Long> uuidVsMOID = new HashMap<String, Long>();
        Map toRet = new HashMap();
        DataSet dataset = null;
        Connection con = null;
        try{
            SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVVMPROPS.NAME()));
            selQ.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"));
            selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"));
            selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"));
            Criteria hostIDCri = new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostID,1);
            Criteria uuidCri = new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"), uuids.toArray(),8);
            selQ.setCriteria(hostIDCri.and(uuidCri));
            selQ.addJoin(new Join(HyperVTables.HYPERVVMPROPS.NAME(), HyperVTables.HYPERVENTITYMOMAP.NAME(), new String[] {"VMID"}, new String[] {"ENTITYID"}, 2));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
            if(dataset != null){
                while(dataset.next()){
                    Long entityID = (Long) dataset.getValue("ENTITYID");
                    toDeleteEntityIDs.add(entityID);
                    Long moid = (Long)dataset.getValue("MOID");
                    String uuid = (String)dataset.getValue("UUID");
                    toDeleteUUIDs.add(uuid);
                    if(moid > 0){
                        uuidVsMOID.put(uuid, moid);
                    }
                }
            }

            toRet.put("toDeleteEntityIDs", toDeleteEntityIDs);
            toRet.put("uuidVsMOID", uuidVsMOID);
            toRet.put("toDeleteUUIDs", toDeleteUUIDs);
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while fetching checking vmotion cases condition ", ex);
        }finally{
            try{
                if(dataset!= null){
                    dataset.close();
                }
                if(con != null){
                    con.close();
                }
            } catch (Exception ex) {
                VirtualLogger.logHyperVError(1, "exception while closing dataset and connection object while checking vmotion condition", ex);
            }
        }
        return toRet;
    }
    
    /**
     * Deletes the entity-map rows whose ENTITYID is in the list and forwards the delete when the
     * server role is 2. Despite the throws clause, failures are only logged.
     */
    public void deleteFromEntityMOMap(List entityIDs) throws Exception{
        try{
            Criteria deleteCriteria = new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"), entityIDs.toArray(), 8);
            DataAccess.delete(deleteCriteria);
            if(NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendDeleteCriteria(deleteCriteria, 318);
            }
            VirtualLogger.logHyperVOut(1, "Successfully deleted the migrated VMs that are present in old host "+entityIDs);
        }catch(Exception ex){
            VirtualLogger.logHyperVError(1, "exception while deleting the following entityIDs "+entityIDs, ex);
        }
    }
    /**
     * Runs a VM power task through VMTasks and audits it; task id 12 is labelled with the power-on
     * text, any other id with the power-off text. A result without a "success" key, or any
     * exception, is audited as a failure, and the result map is returned either way.
     */
    public Map executeTask(final int taskID, final String deviceName, final long moID) {
       Map result = new HashMap();
       Map vTaskIDVsDetailMap = VirtualizationUtil.getTaskIdVsDetailMap(Long.valueOf(taskID));
       OpManagerObject opObj = APIUtil.getInstance().getMO(deviceName);
       String taskName = (taskID == 12)? NmsUtil.GetString("webclient.wf.task.hypervpoweronvm"): NmsUtil.GetString("webclient.wf.task.hypervpoweroffvm");
       try{
           result = new VMTasks().executeVMTask(opObj, taskID);
           if(result.containsKey("success")){
               VirtualLogger.logHyperVOut(1, "HyperV Task executed successfully");
               HyperVUtil.getInstance().auditForHyperVDevice(deviceName, "webclient.audit.hyperv.task.success",null, taskName);
               DataObject moDO = this.getVMManagedObjectDO(deviceName);
               if(moDO != null && !moDO.isEmpty()){
                   Row vmPropsRow = moDO.getRow("HyperVVMProps");
                   String uuid = (String)vmPropsRow.get("UUID");
                   // ACTIONPARAMS must hold three ';'-separated parts in this order.
                   // "TableName=T;ColumnName=C;ColumnVal=V" yields table T, column C and value V,
                   // which updateVMProperties writes to the VM's row by UUID. Fewer parts make the
                   // array index fail, which lands in the failure audit.
                   String actionParams = (String) vTaskIDVsDetailMap.get("ACTIONPARAMS");
                   String[] actionProps = actionParams.split(";");
                   String tableName = actionProps[0].replace("TableName=", "");
                   String columnName = actionProps[1].replace("ColumnName=", "");
                   String columnVal = actionProps[2].replace("ColumnVal=", "");
                   updateVMProperties(uuid, tableName, columnName, columnVal);
               }
           }
           else{
               HyperVUtil.getInstance().auditForHyperVDevice(deviceName, "webclient.audit.hyperv.task.failure",null, taskName);
           }
       }catch(Exception ex){
           HyperVUtil.getInstance().auditForHyperVDevice(deviceName, "webclient.audit.hyperv.task.failure",null, taskName);
           VirtualLogger.logHyperVError(1, "exception while fetching/updating virtualizationtasks details or performing task ", ex);
       }
       return result;
    }
    
    /**
     * Returns the host MO name for a VM id through a parameterized query run by
     * VirtualizationUtil, with vmId as the bound value.
     */
    public String gethostNameForVM(Long vmId) {
        String hostNameQuery ="select mo.NAME from ManagedObject mo inner join HyperVEntityMOMap hve on mo.MOID=hve.MOID inner join HyperVVMProps hvm on hve.ENTITYID=hvm.HOSTID where hvm.VMID=?";
        return VirtualizationUtil.getMoNameForViQuery(hostNameQuery,vmId);
    }
}
