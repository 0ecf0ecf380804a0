/*
 * Reads and changes the records of discovered virtual infrastructure (the VwENTITYMOMAPPING rows,
 * the Vw*PROPS tables and their host/VM map tables), mostly through DataObjects from VMwareDBUtil,
 * and turns them into maps and Properties for list views, detail pages, reports and API calls. It
 * also changes state: it maps and unmaps hosts, VMs and datastores to managed objects, adds, moves
 * or removes their VIWebService polls through PollAPI, keeps event templates and per-server event
 * mappings, and writes audit entries. The static maps from entity type to props table, primary-key
 * column and parent-child link name are filled only by the private constructor, so getInstance
 * must have run before the relationship methods read them. Those relationship methods build a
 * graph of entities and links, lay it out with the prefuse radial tree layout and write x/y values
 * back into each entity's Properties. The instance field vTaskMap carries the
 * device-to-running-task state between executeTask calls.
 */
package com.calvodex.opmanager.virtual.vmware.util;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;
import java.util.Arrays;
import org.json.JSONObject;
import java.io.ByteArrayInputStream;
import org.apache.commons.lang3.StringEscapeUtils;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.RadialTreeLayout;
import prefuse.data.Graph;
import prefuse.data.io.GraphMLReader;
import prefuse.visual.VisualItem;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.LinkedHashMap;
import com.adventnet.me.opmanager.server.rba.task.VMTasks;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import java.util.concurrent.TimeUnit;

public class VMwareUtil {

    /**
     * Lazily created single instance; getInstance creates it the first time it is asked for and
     * hands the same object back afterwards.
     */
    private static VMwareUtil vmwareUtil = null;
    /**
     * Entity type to props table name, e.g. "HostSystem" → "VwHOSTPROPS"; "ClusterComputeResource"
     * and "ComputeResource" share VwCLUSTERPROPS. The relationship methods use the table name of a
     * related type to pick the map table to read links from.
     */
    private static Map<String, String> entityPropsTables = new HashMap<String, String>(12);
    /**
     * Entity type to the primary-key column of its props table; the relationship methods read this
     * column from a map-table row to get the id at the far end of a link, e.g. "Datastore" →
     * VDATASTORE_ID.
     */
    private static Map<String, String> entityPropsPKMap = new HashMap<String, String>(12);
    /**
     * Parent entity type → (child entity type → link name). Filled by getParentsVsChildVsLinkMaps
     * and read only through getLinkTypeForEntity, whose result becomes a key of the LINKS map in
     * the relationship results.
     */
    private static Map<String, Map<String, String>> parentChildLinksMap = new HashMap<String, Map<String, String>>(15);

    /**
     * Device name → id of the task currently running on it. executeTask refuses to start a second
     * task on a device that still has an entry here, and removes the entry when the task reports
     * success or throws.
     */
    public Map<String, Long> vTaskMap = new HashMap<String, Long>();

    //PerfQuery can't be used for these polls
    public static Map<String, String> nonPerfPollsForEntity = new HashMap<String, String>(2);

    /**
     * Shared formatter for day-month-year time stamps with milliseconds, handed out as the same
     * object by getVIDateFormat.
     */
    public static SimpleDateFormat viDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

    /**
     * Same map object as OpManagerServerUtil.auditOperations; audit keys such as
     * "webclient.audit.vmware.unmap.failure" are looked up in it to get the OPERATIONID written
     * with each audit entry.
     */
    static Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test, done under the class lock, keeps two racing first callers from both
     * constructing.
     */
    public static VMwareUtil getInstance() {
        if (vmwareUtil == null) {
            synchronized (VMwareUtil.class) {
                vmwareUtil = (vmwareUtil == null) ? new VMwareUtil() : vmwareUtil;
            }
        }
        return vmwareUtil;
    }

    /**
     * The type tables are filled only while entityPropsTables is still empty, so a repeated
     * construction does not rebuild them; the three non-perf poll entries are put every time,
     * which only overwrites the same keys with the same values.
     */
    private VMwareUtil() {
        if (entityPropsTables.isEmpty()) {
            initPropTablesNames();
        }

        nonPerfPollsForEntity.put("datastore.summary.freeSpace", "Datastore");
        nonPerfPollsForEntity.put("datastore.summary.freeSpace.percentage", "Datastore");
        nonPerfPollsForEntity.put("vm.disk.used.space", "VirtualMachine");
    }

    /**
     * Registers thirteen entity types in both the props-table map and the primary-key map, with
     * identical key sets, then builds the parent-child link map; all three are read later by the
     * relationship methods.
     */
    private void initPropTablesNames() {
        entityPropsTables.put("vCenter", "VwVCENTERPROPS");
        entityPropsTables.put("Datacenter", "VwDATACENTERPROPS");
        entityPropsTables.put("Folder", "VwFOLDERPROPS");
        entityPropsTables.put("ClusterComputeResource", "VwCLUSTERPROPS");
        entityPropsTables.put("ComputeResource", "VwCLUSTERPROPS");
        entityPropsTables.put("HostSystem", "VwHOSTPROPS");
        entityPropsTables.put("VirtualMachine", "VwVMProps");
        entityPropsTables.put("ResourcePool", "VwRESOURCEPOOLPROPS");
        entityPropsTables.put("VirtualApp", "VwVirtualAppProps");
        entityPropsTables.put("Datastore", "VwDATASTOREPROPS");
        entityPropsTables.put("Network", "VwNETWORKPROPS");
        entityPropsTables.put("VmwareDistributedVirtualSwitch", "VwDVSWITCHPROPS");
        entityPropsTables.put("DistributedVirtualPortgroup", "VwDVPORTGROUPPROPS");

        entityPropsPKMap.put("vCenter", "VCENTER_ID");
        entityPropsPKMap.put("Datacenter", "DATACENTER_ID");
        entityPropsPKMap.put("Folder", "FOLDER_ID");
        entityPropsPKMap.put("ClusterComputeResource", "CLUSTER_ID");
        entityPropsPKMap.put("ComputeResource", "CLUSTER_ID");
        entityPropsPKMap.put("HostSystem", "VHOST_ID");
        entityPropsPKMap.put("VirtualMachine", "VM_ID");
        entityPropsPKMap.put("ResourcePool", "POOL_ID");
        entityPropsPKMap.put("VirtualApp", "VAPP_ID");
        entityPropsPKMap.put("Datastore", "VDATASTORE_ID");
        entityPropsPKMap.put("Network", "NETWORK_ID");
        entityPropsPKMap.put("VmwareDistributedVirtualSwitch", "DVSWITCH_ID");
        entityPropsPKMap.put("DistributedVirtualPortgroup", "DVPORTGROUP_ID");

        // Link names are built here so they exist whenever the props maps do; nothing else fills
        // parentChildLinksMap.
        getParentsVsChildVsLinkMaps();

    }

    /**
     * Null for a type not registered in initPropTablesNames; both cluster type names give
     * VwCLUSTERPROPS.
     */
    public String getEntityPropTable(String entityType) {
        return entityPropsTables.get(entityType);
    }

    /**
     * Null for unregistered types; both "ClusterComputeResource" and "ComputeResource" give
     * CLUSTER_ID.
     */
    public String getEntityPropsPKCol(String entityType) {
        return entityPropsPKMap.get(entityType);
    }

    /**
     * Schedules a rediscovery of every server listed by getVCenterMONamesInfo three minutes from
     * now (current time + 180,000 ms). Each server is handled in its own try block, so one failing
     * entry does not stop the rest, and nothing is thrown to the caller.
     */
    public void scheduleVMwareRediscovery() {
        try {
            VMwareDBUtil dbUtil = VMwareDBUtil.getInstance();
            // MOID → MO name for each monitored server; only the names are used for scheduling.
            Map<Long, String> vcInfo = dbUtil.getVCenterMONamesInfo();
            for (Long moid : vcInfo.keySet()) {
                try {
                    String vcenterMO = vcInfo.get(moid);
                    VMwareServerObject serverObj = VMwareServerObject.getInstance(vcenterMO);
                    scheduleVMwareRediscovery(vcenterMO, System.currentTimeMillis() + (3 * 60 * 1000));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Schedules the rediscovery almost at once, 50 ms after the current time.
     */
    public void scheduleVMwareRediscovery(String vcMO) {
        scheduleVMwareRediscovery(vcMO, System.currentTimeMillis() + 50L);
    }

    /**
     * Resolves the server object for the MO name and hands it to the scheduler as the Runnable, so
     * the server object itself is the task that runs. Failures are printed, not thrown.
     */
    public void scheduleVMwareRediscovery(final String vcMO, long timeToSchedule) {
        try {
            final VMwareServerObject serverObj = VMwareServerObject.getInstance(vcMO);
            scheduleVMwareRediscovery(serverObj, timeToSchedule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the shared scheduler named "VMWARE_REDISCOVERY", creating and starting it on first use;
     * timeToSchedule is an absolute time in epoch milliseconds, not a delay.
     */
    public void scheduleVMwareRediscovery(Runnable task, long timeToSchedule) throws Exception {
        String schName = "VMWARE_REDISCOVERY";
        Scheduler sch = Scheduler.getScheduler(schName);
        if (sch == null) {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified(schName);
            // -1 means no thread count is configured for this scheduler name, so ten threads are
            // used.
            if (maxThreadNo == -1) {
                maxThreadNo = 10;
            }
            sch = Scheduler.createScheduler(schName, maxThreadNo);
            sch.start();
        }

        sch.scheduleTask(task, timeToSchedule);
    }

    /**
     * Doubles every single quote so the value can sit inside a single-quoted SQL literal, e.g.
     * it's → it''s. A null argument throws NullPointerException.
     */
    public static String escapeSpecialCharacters(String valueStr) {
        valueStr = valueStr.replaceAll("\'", "\'\'");
        return valueStr;
    }

    // Missing or malformed versions map to a value above any parsed version
    public static long getVersionAsLong(String version) {
        // A null version gives 4,000,000,000 without parsing.
        if (version == null) {
            return 4000000000L;
        }
        // Splits on literal dots; only the first three parts are read and any further parts are
        // ignored.
        String[] str = version.split("\\.");
        long result = 0;
        int length = str.length;
        int valToMul = 1000;
        try {
            // Each step adds the part and then multiplies by 1000, so "6.5.2" gives
            // ((6*1000+5)*1000+2)*1000 = 6,005,002,000. A part that is not a number, or fewer than
            // three parts such as "6.5", ends in the catch and returns 4,000,000,000.
            for (int i = 0; i < 3; i++) {
                result = (result + Long.parseLong(str[i])) * valToMul;
            }
        } catch (Exception ex) {
            return 4000000000L;
        }
        return result;
    }

    /**
     * Stops monitoring a host or VM entity ("VMware-Host", anything else is treated as a VM) and
     * returns result "true"/"false" with a localized status. Orphaned VMs lose their entity
     * mapping rows; other entities get MOID -5 and lose their VIWebService polls. An audit entry
     * is written on every exit after the empty-DataObject check.
     */
    public Map<String, String> unMapEntity(Long entityId, String vType) throws Exception {
        Map<String, String> rsltMap = new HashMap<String, String>();
        Properties auditProps = new Properties();
        String entNameForAudit = "";

        // The parent server's MOID goes into the audit entry so it is filed under that server, and
        // the entity's name is added to the description; without a server row the entry has no
        // MOID and an empty name.
        DataObject vcenterDO = (VMwareDBUtil.getInstance()).getEntityvCenterDO(entityId);
        if (vcenterDO != null && !vcenterDO.isEmpty()) {
            Row vcenterMORow = vcenterDO.getRow("ManagedObject");
            String parentMoid = ((Long) vcenterMORow.get("MOID")).toString();
            Row vmEntMORow = vcenterDO.getRow("VwENTITYMOMAPPING");
            entNameForAudit = (String) vmEntMORow.get("ENTITY_NAME");
            auditProps.put("MOID", parentMoid);
        }

        // TIME, LEVEL 3 and the failure operation are set up front so every early return can audit
        // as it is; success paths overwrite OPERATIONID and DESCRIPTION before auditing.
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.failure") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.failure") + " " + entNameForAudit);

        DataObject vmDO = null;
        if (vType.equals("VMware-Host")) {
            vmDO = (VMwareDBUtil.getInstance()).getHostSystemDO(entityId);
        } else {
            vmDO = (VMwareDBUtil.getInstance()).getVirtualMachineDO(entityId);
        }

        // Unknown id: fails with the stop-failed message and, unlike the later exits, writes no
        // audit entry.
        if (vmDO.isEmpty()) {
            rsltMap.put("status", NmsUtil.GetString(("webclient.virtual.vm.monitor.stop.failed")));
            rsltMap.put("result", "false");
            return rsltMap;
        }

        String entityMO = null;
        // The orphan flag is read only for VMs; hosts keep false and never take the orphan
        // branches.
        boolean isOrph = Boolean.FALSE;
        if (vType.equals("VMware-VM")) {
            Iterator vmchkIter = vmDO.getRows("VwVMProps");
            if (vmchkIter.hasNext()) {
                Row chRow = (Row) vmchkIter.next();
                isOrph = (Boolean) (chRow.get("IS_ORPHANED"));
            }
        }
        Iterator entIter = vmDO.getRows("VwENTITYMOMAPPING");
        if (entIter.hasNext()) {
            Row r = (Row) entIter.next();
            String eType = (String) r.get("ENTITY_TYPE");
            // Rejects ids whose mapping row has another entity type than vType asks for, e.g. a
            // host id passed with "VMware-VM", and audits the failure.
            if (!eType.equals("VirtualMachine") && vType.equals("VMware-VM")) {
                rsltMap.put("status", NmsUtil.GetString(("webclient.virtual.vm.monitor.stop.failed")));
                rsltMap.put("result", "false");
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }

            if (!eType.equals("HostSystem") && vType.equals("VMware-Host")) {
                rsltMap.put("status", NmsUtil.GetString(("webclient.virtual.vm.monitor.stop.failed")));
                rsltMap.put("result", "false");
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }

            // The ManagedObject row joined to the mapping row gives the MO name; entityMO stays
            // null when the entity was never mapped to an MO.
            Row moRow = vmDO.getRow("ManagedObject", r);
            if (moRow != null) {
                entityMO = (String) moRow.get("NAME");
            }
        }

        // For an orphan the mapping rows are deleted before the MO check, so they are gone on both
        // orphan branches below.
        if (isOrph) {
            VirtualizationUtil.deleteEntityIdDetails("VwENTITYMOMAPPING", "ENTITY_ID", entityId);
        }

        // No MO: an orphan counts as a success because only its mapping rows needed removal; any
        // other entity fails with the no-IP message.
        if (entityMO == null) {
            if (isOrph) {
                rsltMap.put("result", "true");
                rsltMap.put("status", NmsUtil.GetString(("webclient.virtual.vm.monitor.stop.success")));
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
            } else {
                rsltMap.put("result", "false");
                rsltMap.put("status", NmsUtil.GetString(("webclient.virtual.vm.noip")));
            }
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }

        // Orphan with an MO: clearMOMappings keeps the stored MOID (updtMoid false) and, with
        // modifyReportServer true, deactivates the polls and clears their reporting server instead
        // of deleting them.
        if (isOrph) {
            VMwareUtil.clearMOMappings(entityId, Boolean.FALSE, Boolean.TRUE);
            rsltMap.put("result", "true");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }

        // Non-orphan with an MO: the entity is detached by writing MOID -5 (the same value
        // clearMOMappings writes), the MO's default params are reset, and then every VIWebService
        // poll whose parent is this MO is deleted.
        VMwareDBUtil.getInstance().updateEntityMOID(entityId, -5L);
        VirtualizationUtil.updateEntityMODefParams(entityMO);
        Properties match = new Properties();
        match.setProperty("parentObj", entityMO);
        match.setProperty("protocol", "VIWebService");

        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        java.util.Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
        if (pdKeys != null) {
            for (PolledData pd : pdKeys) {
                // Each poll is removed in its own try so one failure does not stop the rest; the
                // unmap still reports success.
                try {
                    pollAPI.removePoll(pd.getKey());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        rsltMap.put("result", "true");
        rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
        AuditUtil.getInstance().auditEntry(auditProps);
        return rsltMap;
    }

    /**
     * Maps a host or VM entity to a managed object by discovering the given IP or host name, then
     * sets up or moves its polls. Returns result "true"/"false" with a localized status. The audit
     * entry starts as a map failure and becomes a success only after the entity's MOID has been
     * updated; every exit audits.
     */
    public Map<String, String> mapVMWithMO(String ipAddress, Long entityId, String[] selCredentials, String netmask, String vType) throws Exception {
        Map<String, String> rsltMap = new HashMap<String, String>();
        Properties auditProps = new Properties();
        String entNameForAudit = ipAddress;

        // The parent server's MOID is stored so the audit entry is filed under that server; the
        // description uses the address the caller passed.
        DataObject vcenterDO = (VMwareDBUtil.getInstance()).getEntityvCenterDO(entityId);
        if (vcenterDO != null && !vcenterDO.isEmpty()) {
            Row vcenterMORow = vcenterDO.getRow("ManagedObject");
            String parentMoid = ((Long) vcenterMORow.get("MOID")).toString();
            auditProps.put("MOID", parentMoid);
        }

        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.map.failure") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.map.failure") + " " + entNameForAudit);

        // A value that is not an IP is resolved through WatchUtil.getIP; if the result is still
        // not a valid IP the call fails as not reachable, quoting the caller's original input.
        String resolvedIP = ipAddress;
        if (!VirtualizationUtil.isValidIPAddress(ipAddress)) {
            resolvedIP = WatchUtil.getIP(ipAddress);
            if (!VirtualizationUtil.isValidIPAddress(resolvedIP)) {
                rsltMap.put("result", "false");
                rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), ipAddress));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
        }

        if (VirtualizationUtil.isNullOrBlank(netmask)) {
            netmask = "255.255.255.0";
        }

        String propsTable = "";
        String deviceType = "";
        DataObject vmDO = null;
        // Host entities use VwHOSTPROPS and OS type "ESXServer"; every other vType is treated as a
        // VM with VwVMProps.
        if (vType.equals("VMware-Host")) {
            propsTable = "VwHOSTPROPS";
            deviceType = "ESXServer";
            vmDO = (VMwareDBUtil.getInstance()).getHostSystemDO(entityId);
        } else {
            propsTable = "VwVMProps";
            deviceType = "VMwareVirtualMachine";
            vmDO = (VMwareDBUtil.getInstance()).getVirtualMachineDO(entityId);
        }

        if (vmDO.isEmpty()) {
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }

        String displayName = null;
        Iterator iter = vmDO.getRows("VwENTITYMOMAPPING");
        // -4 means no MO row was found; the check below treats any value under 1 as unmapped.
        Long existMoid = -4L;
        String existMOName = null;
        Row eR = null;
        String osType = null;
        boolean isOrph = Boolean.FALSE;
        if (iter.hasNext()) {
            eR = (Row) iter.next();
            displayName = (String) eR.get("ENTITY_NAME");
            // A mapping row without its props row is reported as stale.
            Row vmrow = vmDO.getRow(propsTable, eR);
            if (vmrow == null) {
                rsltMap.put("result", "false");
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }

            if (vType.equals("VMware-VM")) {
                isOrph = (Boolean) vmrow.get("IS_ORPHANED");
            }

            Row moRow = vmDO.getRow("ManagedObject", eR);
            if (moRow != null) {
                existMoid = (Long) moRow.get("MOID");
                existMOName = (String) moRow.get("NAME");
            }

            // Host OS type is fixed; a VM takes OS_NAME from its props row, which may be null and
            // is then not passed on.
            if (vType.equals("VMware-Host")) {
                osType = "ESXServer";
            } else {
                osType = (String) vmrow.get("OS_NAME");
            }

            // updtObject false on the first discoverDevice call; the same map is later changed and
            // reused for the second call.
            Map updateProps = new HashMap();
            updateProps.put("updtObject", Boolean.FALSE);
            boolean moUpdated = Boolean.FALSE;
            // Only unmapped, non-orphaned entities are discovered. An entity that already has an
            // MO, and also an orphan, fails with the "exists" message, which names the existing MO
            // (null for an orphan without one).
            if (existMoid < 1 && !isOrph) {
                Map discoveryResult = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
                Long newMoid = (Long) discoveryResult.get("moID");
                String newMOName = (String) discoveryResult.get("name");
                boolean discRes = (Boolean) discoveryResult.get("result");
                // Discovery must return both an MO name and result true; otherwise the discovery's
                // own message is returned as the status.
                if (newMOName != null && discRes) {
                    // Refuses an MO already tied to another virtual entity unless that MO belongs
                    // to an orphaned VM, whose MO may be taken over.
                    if (VirtualizationUtil.isDeviceMappedToAnyVirtualServer(newMoid) && !isOrphanedVMMO(newMoid)) {
                        rsltMap.put("result", "false");
                        rsltMap.put("status", NmsUtil.GetString(("webclient.virtual.vm.ip.duplicate")));
                        AuditUtil.getInstance().auditEntry(auditProps);
                        return rsltMap;
                    }

                    // Once the MOID update succeeds, the props for the second discoverDevice call
                    // are rewritten: updtObject is dropped and justUpdt set, with device category,
                    // virtual type and OS type. The display name is passed only when discovery
                    // created the MO (alreadyExist FALSE), so an existing MO keeps its name.
                    try {
                        VMwareDBUtil.getInstance().updateEntityMOID(entityId, newMoid);
                        moUpdated = Boolean.TRUE;
                        updateProps.put("devCategory", "Server");
                        updateProps.put("virtualType", vType);
                        updateProps.put("isVIDiscovery", Boolean.FALSE);
                        updateProps.remove("updtObject");
                        updateProps.put("justUpdt", Boolean.TRUE);
                        if (discoveryResult.get("alreadyExist") == Boolean.FALSE && displayName != null) {
                            updateProps.put("displayName", displayName);
                        }
                        if (osType != null) {
                            updateProps.put("osType", osType);
                        }

                        rsltMap.put("result", "true");
                        rsltMap.put("status", MessageFormat.format(NmsUtil.GetString(("webclient.virtual.vm.monitor.success")), displayName, ipAddress));
                        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.map.success") + "");
                        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.map.success") + " " + entNameForAudit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Second discovery pass applies updateProps to the MO; its "dnsname" is used
                    // for the hardware poll of a host further down.
                    Map updtdRslt = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
                    String dnsName = (String) updtdRslt.get("dnsname");

                    // moUpdated stays false when updateEntityMOID threw; the call then fails with
                    // the monitor-failed message and no polls are touched.
                    if (moUpdated) {
                        // VMMonitor polls on the MO are removed first; whether any VIWebService
                        // polls remain decides between moving them and creating new ones.
                        Properties match = new Properties();
                        match.setProperty("protocol", "VIWebService");
                        match.setProperty("parentObj", newMOName);
                        match.setProperty("policyName", "VMMonitor");
                        VIEntityUtil.removePolledDatas(match);
                        match.remove("policyName");
                        Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
                        String vCenterMO = VMwareUtil.getvCenterMONameForEntity(newMoid);
                        if (existPDs != null && existPDs.size() != 0) {
                            PolledData testPD = existPDs.get(0);
                            String checkRServer = testPD.getReportingServer();
                            // Existing polls are moved to this entity's server only when the first
                            // poll's reporting server is empty or different; the first poll stands
                            // for all of them, and each move clears the owner name.
                            if (vCenterMO != null && (checkRServer == null || "".equals(checkRServer) || !vCenterMO.equals(checkRServer))) {
                                PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                                for (PolledData pd : existPDs) {
                                    pd.setOwnerName(null);
                                    pd.setReportingServer(vCenterMO);
                                    try {
                                        pollAPI.modifyPoll(pd);
                                    } catch (Exception ex) {
                                        VirtualLogger.printErr(4, "VMware mapEntity modifyPoll - couldn't modify polleddata for " + pd.getKey() + " : error : ", ex);
                                    }
                                }
                            }
                        } else {
                            // No polls yet: the host or VM MO type is applied, which creates its
                            // polls, and the new polls are registered for adaptive thresholds.
                            if (vType.equals("VMware-Host")) {
                                VirtualizationUtil.applyMOType(newMOName, "ESXServer", null, null, true);
                                AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(newMOName);
                            } else {
                                VirtualizationUtil.applyMOType(newMOName, "VMwareVirtualMachine", null, null, true);
                                AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(newMOName);
                            }
                        }

                        // Hosts also get hardware data fetched through the server's DNS name,
                        // stored keyed by the new MOID, and a hardware poll if none exists yet.
                        if (vType.equals("VMware-Host")) {
                            String vCDNSName = (VMwareDBUtil.getInstance()).getServerDNSName(vCenterMO);
                            HashMap<String, Object> hardwareProp = VMwareAPIUtil.getHostHardwareData(vCDNSName, displayName);
                            if (hardwareProp != null) {
                                hardwareProp.put("MOID", newMoid);
                                hardwareProp.put("ENTITY_NAME", displayName);
                                hardwareProp.put("LAST_UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
                                HashMap<Long, HashMap<String, Object>> hostHardwareInfoMap = new HashMap<Long, HashMap<String, Object>>();
                                hostHardwareInfoMap.put(newMoid, hardwareProp);
                                updateHardwareMonitoringData(hostHardwareInfoMap);
                            }
                            checkAndAddHardwarePolldata(newMOName, dnsName, vCenterMO);
                        }
                    } else {
                        rsltMap.put("result", "false");
                        rsltMap.put("status", MessageFormat.format(NmsUtil.GetString(("webclient.virtual.vm.monitor.failed")), displayName, ipAddress));
                    }
                    AuditUtil.getInstance().auditEntry(auditProps);
                    return rsltMap;
                } else {
                    rsltMap.put("result", "false");
                    rsltMap.put("status", (String) discoveryResult.get("message"));
                    AuditUtil.getInstance().auditEntry(auditProps);
                    return rsltMap;
                }
            } else {
                rsltMap.put("result", "false");
                rsltMap.put("status", MessageFormat.format(NmsUtil.GetString(("webclient.virtual.vm.monitor.exists")), existMOName));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
        } else {
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }
    }

    /**
     * True only when the MO belongs to a VM whose IS_ORPHANED is set; an empty DataObject, no VM
     * row or any exception gives false.
     */
    private boolean isOrphanedVMMO(Long moid) {
        try {
            DataObject dObj = (VMwareDBUtil.getInstance()).getVirtualMachineMODO(moid);
            if (dObj.isEmpty()) {
                return Boolean.FALSE;
            }

            Iterator iter = dObj.getRows("VwVMProps");
            if (iter.hasNext()) {
                Row r = (Row) iter.next();
                return (Boolean) r.get("IS_ORPHANED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }


        /**
         * Builds a key that identifies an entity across rediscoveries from its property map; "-1"
         * stands in for any missing part. Examples: host with UUID "u1" → "u1"; VM with UUID "u1"
         * and no INSTANCE_UUID → "u1:-1"; VM with neither → "-1:-1"; datastore with UUID "d1" and
         * ENTITY_REFID "ds-9" → "d1:ds-9", without UUID → "-1". Other types, and null or empty
         * maps, give null.
         */
        public static String getEntityUniqueKey(String entityType,Map<String,Object> deviceProp) {

        String key = null;
        if(deviceProp==null || deviceProp.isEmpty()){
            return key;
        }
        // placeholder used for any part of the key that is not known
        String noKey = "-1";
        if("HostSystem".equals(entityType)) {
            if(deviceProp.containsKey("UUID")) {
                key = (String)deviceProp.get("UUID");
            }else{
                key=noKey;
            }
        }else if("VirtualMachine".equals(entityType)) {
            if(deviceProp.containsKey("UUID")) {
                key = (String)deviceProp.get("UUID");
            }else{
                key=noKey;
            }

            if(deviceProp.containsKey("INSTANCE_UUID")) {
                key = key+":"+(String)deviceProp.get("INSTANCE_UUID");
            }else{
                key = key+":"+noKey;
            }

        }else if("Datastore".equals(entityType)) {
            if(deviceProp.containsKey("UUID")) {
                key = (String)deviceProp.get("UUID");
                key = key+":"+(String)deviceProp.get("ENTITY_REFID");
            }else{
                key=noKey;
            }
        }

        return key;

    }

    /**
     * Builds event name → {SEVERITY, USER_BASED} for the events mapped to one server; severity
     * comes from the mapping row, name and user flag from the matching template row. Mappings
     * without a template row are skipped. An empty DataObject or any error gives an immutable
     * empty map.
     */
    public static Map<String,Map> getvCenterDesiredEvents(Long vcId){
        try{
            DataObject vcEventsDO= VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
            if (!vcEventsDO.isEmpty()) {
                Map<String,Map> eventDetails=new HashMap<>(vcEventsDO.size("VwEventMapping"));
                Iterator eventsIterator =vcEventsDO.getRows("VwEventMapping");

                while(eventsIterator.hasNext()){
                    Map detail=new HashMap<>(2);
                    Row r=(Row)eventsIterator.next();

                    String sev=(String)r.get("SEVERITY");
                    Long eveId=(Long)r.get("EVENT_ID");
                    detail.put("SEVERITY",sev);
                    // The template row with the same EVENT_ID is searched inside the same
                    // DataObject, so the lookup needs no further query.
                    Criteria eveCrit=new Criteria(new Column("VwEventTemplate", "EVENT_ID"), eveId, 0);
                    Iterator iter=vcEventsDO.getRows("VwEventTemplate", eveCrit);
                    if(iter.hasNext()){
                        Row eR=(Row)iter.next();
                        String eveName=(String)eR.get("EVENT_NAME");
                        boolean isUserDefined=(Boolean)eR.get("USER_BASED");
                        detail.put("USER_BASED",isUserDefined);
                        eventDetails.put(eveName,detail);
                    }
                }
                return eventDetails;
            }
        }catch(Exception e){e.printStackTrace();}
        return Collections.EMPTY_MAP;
    }

    /**
     * VCENTER_ID of the server registered under this MO name; null when there is no row or the
     * lookup fails.
     */
    public static Long getvCenterId(String moName){
        try{
            DataObject vcDO=VMwareDBUtil.getInstance().getVCenterPropsDO(moName);

            if(vcDO==null || vcDO.isEmpty()){return null;}

            Iterator vcIter=vcDO.getRows("VwVCENTERPROPS");
            if(!vcIter.hasNext()){return null;}
            Row vcR=(Row)vcIter.next();
           return (Long)vcR.get("VCENTER_ID");

        }catch(Exception e){e.printStackTrace();return null;}

    }
    /**
     * Gathers DNSNAME from Node, four VwVCENTERPROPS columns and DISPLAYNAME from ManagedObject
     * into one map; keys whose table has no row are simply absent. An empty DataObject or any
     * error gives an immutable empty map.
     */
    public static Map getvCenterProps(String moName){

        try{
            DataObject vcDO=VMwareDBUtil.getInstance().getVCenterPropsDO(moName);
            if(vcDO==null ||  vcDO.isEmpty()){return Collections.EMPTY_MAP;}

            Map toRet=new HashMap(2);


            Iterator vcDOIter=vcDO.getRows("Node");
            if(vcDOIter.hasNext())
            {
                Row nodeR=(Row)vcDOIter.next();
                toRet.put("DNSNAME",(String)nodeR.get("DNSNAME"));
            }

            Iterator vcIter=vcDO.getRows("VwVCENTERPROPS");
            if(vcIter.hasNext())
            {
                Row vcR=(Row)vcIter.next();
                toRet.put("VCENTER_ID",(Long)vcR.get("VCENTER_ID"));
                toRet.put("SCAN_INTERVAL",(Long)vcR.get("SCAN_INTERVAL"));
                toRet.put("DISPLAYNAME_AS_ENTITYNAME",(Boolean)vcR.get("DISPLAYNAME_AS_ENTITYNAME"));
                toRet.put("RAISE_ENTITY_ALERTS",(Boolean)vcR.get("RAISE_ENTITY_ALERTS"));
            }

            Iterator moIter=vcDO.getRows("ManagedObject");
            if(moIter.hasNext())
            {
                Row moR=(Row)moIter.next();
                toRet.put("DISPLAYNAME",(String)moR.get("DISPLAYNAME"));
            }

            return toRet;

        }catch(Exception e){e.printStackTrace();}

        return Collections.EMPTY_MAP;
    }

   /**
    * Each rename runs in its own try so one failing id does not stop the others; an empty map
    * returns at once.
    */
   public static void updateEntityNames(Map<Long,String> entityNameMap){
        if(entityNameMap.isEmpty()){return;}

       for (Long entityId : entityNameMap.keySet()) {
           try{
                VMwareDBUtil.getInstance().updateEntityName(entityId, entityNameMap.get(entityId));
           }catch(Exception e){e.printStackTrace();}
       }

    }
    /**
     * Pass-through to VMwareDBUtil; unlike most methods here, exceptions reach the caller.
     */
    public static void updateEntityProperties(Long entityId,String entType, Map newProps) throws Exception{

        VMwareDBUtil.getInstance().updateEntityProperties(entityId, entType, newProps);



    }
    /**
     * Config props of a VM by MO name; null when there is no VM row or on error.
     */
    public static HashMap getVirtualMachineConfigProps(String moName){
        try{
             DataObject vmDO = VMwareDBUtil.getVirtualMachineMODO(moName);
            if (vmDO == null || vmDO.isEmpty()) {
                return null;
            }
            Iterator vmIter = vmDO.getRows("VwVMProps");
            if (!vmIter.hasNext()) {
                return null;
            }
            Row vmRow = (Row) vmIter.next();
            return getVMRowConfigProps(vmRow);

        }catch(Exception e){e.printStackTrace();}
        return null;
    }


    /**
     * One map per VM on the host: config props from getVMRowConfigProps plus ENTITY_NAME, and
     * MO_NAME, IPADDRESS and DISPLAYNAME when the VM has an MO. Errors give an immutable empty
     * list.
     */
    public static List<HashMap> getHostVirtualMachinesDetails(Long vhId) {
        try {
            DataObject vmDO = VMwareDBUtil.getVHostMappedVirtualMachineDO(vhId);
            if (vmDO == null || vmDO.isEmpty()) {
                return Collections.EMPTY_LIST;
            }
            Iterator vmIter = vmDO.getRows("VwVMProps");
            List<HashMap> toRet = new ArrayList<>(10);
            while (vmIter.hasNext()) {
                Row vmRow = (Row) vmIter.next();
                HashMap prop = getVMRowConfigProps(vmRow);
                // Rows that getVMRowConfigProps rejects or fails on are skipped, not added empty.
                if (prop == null || prop.isEmpty()) {
                    continue;
                }
                Long vmId = (Long) prop.get("VM_ID");

                Criteria vmCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), vmId, 0);
                Iterator entityIter = vmDO.getRows("VwENTITYMOMAPPING", vmCrit);
                if (entityIter.hasNext()) {
                    Row eRow = (Row) entityIter.next();

                    Long moid = (Long) eRow.get("MOID");

                    String entName = (String) eRow.get("ENTITY_NAME");
                    prop.put("ENTITY_NAME", entName);

                    // A null MOID or one at or below 0 means unmapped, so no MO details are added.
                    if (moid != null && moid > 0) {

                        Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moid, 0);
                        Iterator moIter = vmDO.getRows("ManagedObject", moCrit);
                        if (moIter.hasNext()) {
                            Row r = (Row) moIter.next();
                            String moName = (String) r.get("NAME");
                            prop.put("MO_NAME", moName);

                            // IP address and display name come from the in-memory device cache
                            // rather than from the DataObject.
                            HashMap moProp=getMOProps(moName);
                            if(!moProp.isEmpty()){
                                prop.putAll(moProp);
                            }
                        }
                    }
                }

                toRet.add(prop);

            }

            return toRet;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Collections.EMPTY_LIST;
    }
    /**
     * IPADDRESS and DISPLAYNAME from the device cache; an empty map when the device is not cached
     * or the lookup fails, so callers test isEmpty before merging.
     */
    private static HashMap getMOProps(String moName){

        HashMap toRet=new HashMap(2);
        try{

            DeviceCache opmObj = DeviceCacheHandler.getInstance().getDevice(moName);
            if (opmObj != null) {
                toRet.put("IPADDRESS", opmObj.getIpAddress());
                toRet.put("DISPLAYNAME", opmObj.getDisplayName());
            }

        }catch(Exception e){e.printStackTrace();}

        return toRet;
    }
    /**
     * Same per-VM shape as getHostVirtualMachinesDetails, for every VM under one server id.
     */
    public static List<HashMap> getVcenterVirtualMachinesDetails(Long vCenterId){
        try{
            DataObject vmDO=VMwareDBUtil.getVCenterMappedVirtualMachineDO(vCenterId);
            if(vmDO == null || vmDO.isEmpty()){return Collections.EMPTY_LIST;}

            Iterator vmIter = vmDO.getRows("VwVMProps");
            List <HashMap>  toRet = new ArrayList<>(10);
            while(vmIter.hasNext()){
                Row vmRow=(Row)vmIter.next();
                HashMap prop = getVMRowConfigProps(vmRow);
                if(prop==null || prop.isEmpty()){continue;}
                Long vmId=(Long)prop.get("VM_ID");

                Criteria vmCrit=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"), vmId, 0);
                Iterator entityIter =vmDO.getRows("VwENTITYMOMAPPING", vmCrit);
                if(entityIter.hasNext()){
                    Row eRow=(Row)entityIter.next();

                    Long moid=(Long)eRow.get("MOID");

                    String entName =(String)eRow.get("ENTITY_NAME");
                    prop.put("ENTITY_NAME",entName);

                    if(moid!=null && moid>0){

                        Criteria moCrit=new Criteria(new Column("ManagedObject","MOID"), moid, 0);
                        Iterator moIter=vmDO.getRows("ManagedObject",moCrit);
                        if(moIter.hasNext()){
                            Row r= (Row) moIter.next();
                            String moName=(String)r.get("NAME");
                            prop.put("MO_NAME",moName);

                            HashMap moProp=getMOProps(moName);
                            if(!moProp.isEmpty()){
                                prop.putAll(moProp);
                            }
                        }
                    }
                }

                toRet.add(prop);

            }

            return toRet;
        }catch(Exception ex){ex.printStackTrace();}

        return Collections.EMPTY_LIST;

    }


    /**
     * Accepts only rows whose original table is VwVMProps, otherwise null. Memory and CPU values
     * get unit suffixes, e.g. MEMORY_MB 4096 → "4096MB", MAX_CPU_MHZ 2400 → "2400MHz"; counts and
     * times stay as stored.
     */
    private static HashMap getVMRowConfigProps(Row vmRow){
        if(vmRow==null){return null;}
        try{
            String table=vmRow.getOriginalTableName();
            if(table==null || !table.equals("VwVMProps")){return null;}

            HashMap toRet=new HashMap(15);
            toRet.put("VM_POWERSTATE",(String)vmRow.get("VM_POWERSTATE"));
            toRet.put("VM_CONNECTIONSTATE",(String)vmRow.get("VM_CONNECTIONSTATE"));
            toRet.put("UUID",(String)vmRow.get("UUID"));
            toRet.put("INSTANCE_UUID",(String)vmRow.get("INSTANCE_UUID"));
            toRet.put("OS_NAME",(String)vmRow.get("OS_NAME"));
            toRet.put("VM_ID",(Long) vmRow.get("VM_ID"));
            toRet.put("VHOST_ID",(Long) vmRow.get("VHOST_ID"));
            toRet.put("PATH_NAME",(String) vmRow.get("PATH_NAME"));
            toRet.put("TOOLS_VERSION",(String) vmRow.get("TOOLS_VERSION"));
            toRet.put("MEMORY_MB",(Integer)vmRow.get("MEMORY_MB")+"MB");
            toRet.put("MEM_OVERHEAD_MB",(Long)vmRow.get("MEM_OVERHEAD_MB")+"MB");
            toRet.put("MAX_CPU_MHZ",(Integer)vmRow.get("MAX_CPU_MHZ")+"MHz");
            toRet.put("MAX_MEMORY_MB",(Integer) vmRow.get("MAX_MEMORY_MB")+"MB");
            toRet.put("NUM_VCPU",(Integer) vmRow.get("NUM_VCPU"));
            toRet.put("NUM_VDISK",(Integer) vmRow.get("NUM_VDISK"));
            toRet.put("NUM_ETHERNET",(Integer) vmRow.get("NUM_ETHERNET"));
            toRet.put("VM_BOOTUPTIME",(Timestamp) vmRow.get("VM_BOOTUPTIME"));
            

            return toRet;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Host config props by host MO name; null when there is no host row or on error.
     */
    public static HashMap getVMwareHostDetails (String moName){
        try{

            DataObject hostDO=VMwareDBUtil.getHostSystemMODO(moName);
            if(hostDO == null || hostDO.isEmpty()){return null;}

            Iterator hostIter=hostDO.getRows("VwHOSTPROPS");
            if(!hostIter.hasNext()){return null;}

            Row hostRow=(Row)hostIter.next();

            return getVHostRowConfigProps(hostRow);

        }catch(Exception e){e.printStackTrace();}
        return null;
    }
    /**
     * One map per host under the server: row props from getVHostRowConfigProps plus ENTITY_NAME,
     * and MO_NAME, IPADDRESS and DISPLAYNAME for hosts mapped to an MO.
     */
    public static List<HashMap> getVcenterHostDetails (Long vCenterId){
        try{
           DataObject hostDO=VMwareDBUtil.getVCenterMappedVHostDO(vCenterId);
            if(hostDO == null || hostDO.isEmpty()){return Collections.EMPTY_LIST;}

            Iterator hostIter = hostDO.getRows("VwHOSTPROPS");
            List<HashMap> toRet=new ArrayList<>(10);
            while (hostIter.hasNext()) {
                Row hostRow = (Row) hostIter.next();
                HashMap prop=getVHostRowConfigProps(hostRow);
                if(prop==null || prop.isEmpty()){continue;}
                Long hostId=(Long)prop.get("VHOST_ID");
                Criteria hostCrit=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"), hostId, 0);
                Iterator  entityIter =hostDO.getRows("VwENTITYMOMAPPING", hostCrit);
                if(entityIter.hasNext()){
                    Row eRow=(Row)entityIter.next();

                    Long moid=(Long)eRow.get("MOID");

                    String entName =(String)eRow.get("ENTITY_NAME");
                    prop.put("ENTITY_NAME",entName);

                    if(moid!=null && moid>0){

                        Criteria moCrit=new Criteria(new Column("ManagedObject","MOID"), moid, 0);
                        Iterator moIter=hostDO.getRows("ManagedObject",moCrit);
                        if(moIter.hasNext()){
                            Row r= (Row) moIter.next();
                            String moName=(String)r.get("NAME");
                            prop.put("MO_NAME",moName);

                            HashMap moProp=getMOProps(moName);
                            if(!moProp.isEmpty()){
                                prop.putAll(moProp);
                            }
                        }
                    }
                }

                toRet.add(prop);

            }

            return  toRet;

        }catch(Exception ex){ex.printStackTrace();}
        return Collections.EMPTY_LIST;
    }
    /**
     * Accepts only VwHOSTPROPS rows. CPU speed gets "Mhz" and memory "MB" appended, e.g. 2600 →
     * "2600Mhz", and the MAINTENANCE_MODE boolean becomes "ON" or "OFF".
     */
    private static HashMap getVHostRowConfigProps(Row hostRow){
        if(hostRow==null){return null;}

        try{
            String table=hostRow.getOriginalTableName();
            if(table==null || !table.equals("VwHOSTPROPS")){return null;}

            HashMap toRet =new HashMap(20);
            toRet.put("VHOST_ID",(Long) hostRow.get("VHOST_ID"));
            toRet.put("VCENTER_ID",(Long) hostRow.get("VCENTER_ID"));
            toRet.put("VENDOR_NAME",(String) hostRow.get("VENDOR_NAME"));
            toRet.put("UUID",(String) hostRow.get("UUID"));
            toRet.put("BUILD_INFO",(String) hostRow.get("BUILD_INFO"));
            toRet.put("OS_TYPE",(String) hostRow.get("OS_TYPE"));
            toRet.put("HARDWARE_VENDOR",(String) hostRow.get("HARDWARE_VENDOR"));
            toRet.put("HARDWARE_MODEL",(String) hostRow.get("HARDWARE_MODEL"));
            toRet.put("CPU_MODEL",(String) hostRow.get("CPU_MODEL"));
            Integer   cpuSpeed=(Integer) hostRow.get("CPU_SPEED_MHZ");
            toRet.put("CPU_SPEED_MHZ",cpuSpeed+"Mhz");
            toRet.put("CPU_CORES",(Integer) hostRow.get("CPU_CORES"));
            toRet.put("CPU_PACKAGES",(Integer) hostRow.get("CPU_PACKAGES"));
            toRet.put("CPU_THREADS",(Integer) hostRow.get("CPU_THREADS"));
            Long memCapacity=(Long) hostRow.get("MEM_CAPACITY_MB");
            toRet.put("MEM_CAPACITY_MB",memCapacity+"MB");
            toRet.put("NUM_PNIC",(Integer) hostRow.get("NUM_PNIC"));
            toRet.put("NUM_HBA",(Integer) hostRow.get("NUM_HBA"));
            toRet.put("CONNECTION_STATUS",(String) hostRow.get("CONNECTION_STATUS"));
            // A null MAINTENANCE_MODE makes the unboxing throw, and the catch then returns null
            // for the whole row.
            boolean isInMaintenance=(Boolean)hostRow.get("MAINTENANCE_MODE");
            if(isInMaintenance){
                toRet.put("MAINTENANCE_MODE","ON");
            }
            else{
                toRet.put("MAINTENANCE_MODE","OFF");
            }
            toRet.put("SYSUPTIME",(Timestamp) hostRow.get("SYSUPTIME"));

        return toRet;
    }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Lists every template event with its severity passed through getSeverityType;
     * DEFAULT_SUPPORTED carries the USER_BASED column. Returns what was built so far on error.
     */
    public static List<HashMap> getVMwareDefaultEvents(){
       List toRet=new ArrayList<>(15);
        try{
            DataObject defEventsDO= VMwareDBUtil.getInstance().getDefaultEventsDO();
            if(defEventsDO.isEmpty()){return toRet;}
            Iterator defEventsIter =defEventsDO.getRows("VwEventTemplate");
            while(defEventsIter.hasNext()){

                Row defRow=(Row)defEventsIter.next();
                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID",(Long)defRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY",VMwareEventUtil.getSeverityType((String) defRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME",(String)defRow.get("EVENT_NAME"));
                eventDetail.put("DEFAULT_SUPPORTED",(Boolean)defRow.get("USER_BASED"));
                toRet.add(eventDetail);

            }

            return toRet;

        }catch(Exception e){e.printStackTrace();}
        return toRet;
    }
    /**
     * Same entries as getVMwareDefaultEvents plus ALREADY_MAPPED, true for names already mapped to
     * this server. An unknown server name gives an immutable empty list.
     */
    public static List<HashMap> getDefaultEventsForvCenterMapping(String vcMOName){

        Long vcId=getvCenterId(vcMOName);
        if(vcId==null){return Collections.EMPTY_LIST;}

        List toRet=new ArrayList<>(15);
        List <String> mappedEvtList=new ArrayList<>();

        try{
             DataObject alreadyMappedDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
             if(alreadyMappedDO != null && !alreadyMappedDO.isEmpty()){
                 Iterator iter=alreadyMappedDO.getRows("VwEventTemplate");
                 while(iter.hasNext()){
                     Row r=(Row)iter.next();
                     mappedEvtList.add((String)r.get("EVENT_NAME"));
                 }
             }
            DataObject defEventsDO= VMwareDBUtil.getInstance().getDefaultEventsDO();
            if(defEventsDO.isEmpty()){return toRet;}

            Iterator defEventsIter =defEventsDO.getRows("VwEventTemplate");
            while(defEventsIter.hasNext()){

                Row defRow=(Row)defEventsIter.next();
                String evName=(String)defRow.get("EVENT_NAME");

                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID",(Long)defRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY",VMwareEventUtil.getSeverityType((String) defRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME",evName);
                eventDetail.put("DEFAULT_SUPPORTED",(Boolean)defRow.get("USER_BASED"));
                if(mappedEvtList.contains(evName)){
                    eventDetail.put("ALREADY_MAPPED",Boolean.TRUE);
                }else{
                    eventDetail.put("ALREADY_MAPPED",Boolean.FALSE);
                }
                toRet.add(eventDetail);

            }
            mappedEvtList.clear();
            mappedEvtList=null;
            return toRet;

        }catch(Exception e){e.printStackTrace();}
        mappedEvtList.clear();
        mappedEvtList=null;
        return toRet;
    }
    /**
     * Lists only the events mapped to the server; SEVERITY comes from the mapping row, not the
     * template, so a per-server severity shows here.
     */
    public static List<HashMap> getvCenterAssociatedEvents(String vcMOName){
        List toRet=new ArrayList<>(15);
        try{
            Long vCenterId=getvCenterId(vcMOName);
            if(vcMOName==null){return toRet;}

            DataObject vcEventsDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vCenterId);
            if(vcEventsDO == null ||  vcEventsDO.isEmpty()){return toRet;}

            Iterator vcEventsIter=vcEventsDO.getRows("VwEventTemplate");

            while(vcEventsIter.hasNext()){
                Row eveRow=(Row)vcEventsIter.next();
                Row vmRowEntitymapRow  = vcEventsDO.getRow("VwEventMapping", eveRow);


                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID",(Long)eveRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY",VMwareEventUtil.getSeverityType((String) vmRowEntitymapRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME",(String)eveRow.get("EVENT_NAME"));
                eventDetail.put("DEFAULT_SUPPORTED",(Boolean)eveRow.get("USER_BASED"));
                toRet.add(eventDetail);
            }

            return toRet;

        }catch(Exception e){e.printStackTrace();   }
        return toRet;
    }


    /**
     * NAME and DISPLAYNAME of every monitored server. When the thread-local API properties mark
     * the caller as a customer, servers the caller is not authorised for are left out.
     */
    public static List<Map<String, String>> getAllvCenterMODisplayMap() {

        try {
            DataObject vcDO = VMwareDBUtil.getInstance().getAllMonitoredVCentersProps();
            if (!vcDO.isEmpty()) {
                // isCustomer comes from properties put in APIThreadLocal earlier on this thread; a
                // missing value makes the unboxing throw and the catch returns an empty list.
                boolean isCustomer = (Boolean) ((Properties) APIThreadLocal.get()).get("isCustomer");
                List<Map<String, String>> toRet = new ArrayList<Map<String, String>>(5);
                Iterator vcDOIter = vcDO.getRows("ManagedObject");
                while (vcDOIter.hasNext()) {
                    Row moRow = (Row) vcDOIter.next();
                    String vcMoName = (String) moRow.get("NAME");
                    if (isCustomer && !APIDBUtil.getInstance().isAuthorised(vcMoName)) {
                        continue;
                    }
                    Map<String, String> vcMap = new HashMap<String, String>(2);
                    vcMap.put("NAME", vcMoName);
                    vcMap.put("DISPLAYNAME", (String) moRow.get("DISPLAYNAME"));
                    toRet.add(vcMap);
                }
                return toRet;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Asks the server itself for its available events (name → severity) and marks those already
     * mapped in the DB with ALREADY_MAPPED. When the server returns nothing, or on an exception,
     * the list holds one Properties with a RESPONSE_ERROR message.
     */
    public static ArrayList<Properties> getLatestSupportedvCenterEvents(String vcMOName) {
        ArrayList<Properties> toRet = new ArrayList<Properties>();
        Properties errorProp = new Properties();
        errorProp.put("RESPONSE_ERROR", "Problem in Fetching vCenter supported Events");
        List<String> mappedEvtList = new ArrayList<String>();
        try {
            Map<String, String> defEvents = VMwareAPIUtil.getServerAvailableEvents(vcMOName);
            if (!defEvents.isEmpty()) {

                Long vcId = getvCenterId(vcMOName);

                if (vcId == null) {
                    errorProp.put("RESPONSE_ERROR", "Problem in Fetching vCenter Details for " + vcMOName);
                }

                DataObject alreadyMappedDO = VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
                if (alreadyMappedDO != null && !alreadyMappedDO.isEmpty()) {
                    Iterator iter = alreadyMappedDO.getRows("VwEventTemplate");
                    while (iter.hasNext()) {
                        Row r = (Row) iter.next();
                        mappedEvtList.add((String) r.get("EVENT_NAME"));
                    }

                }

                for (String eveName : defEvents.keySet()) {
                    Properties props = new Properties();
                    props.put("EVENT_NAME", eveName);
                    props.put("SEVERITY", VMwareEventUtil.getSeverityType(defEvents.get(eveName)));
                    if (mappedEvtList.contains(eveName)) {
                        props.put("ALREADY_MAPPED", Boolean.TRUE);
                    } else {
                        props.put("ALREADY_MAPPED", Boolean.FALSE);
                    }
                    toRet.add(props);
                }
                if(defEvents.size() != toRet.size()){
                    toRet.add(errorProp);
                }

            } else {
                errorProp.put("RESPONSE_ERROR", "Couldn't fetch information from webservice");
                toRet.add(errorProp);
            }
        } catch (Exception e) {
            // Entries built before the exception are dropped so the caller sees only the error
            // entry.
            toRet = new ArrayList<Properties>();
            toRet.add(errorProp);
            e.printStackTrace();
        }

        mappedEvtList.clear();
        mappedEvtList = null;
        return toRet;
    }

    /**
     * Same as the request variant with no request, passed on as null to the DB lookup.
     */
    public static List<Map> getVwHostList() {
        return getVwHostList(null);
    }

    /**
     * One map per host for the host list view; hosts without an MO row are skipped. Each map holds
     * power state, CPU text, memory, status as HTML, number and text, IP, the server's display
     * name, and VM and physical NIC counts. An exception ends the loop and the hosts built so far
     * are returned.
     */
    public static List<Map> getVwHostList(HttpServletRequest request) {
        List<Map> hostList = new ArrayList<Map>();
        try {
            DataObject hostDO = VMwareDBUtil.getInstance().getVmHostListDO(request);
            if (!hostDO.isEmpty()) {
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                while (hostItr.hasNext()) {
                    Map hostMap = new HashMap();
                    Row hostRow = (Row) hostItr.next();
                    long hostID = (Long) hostRow.get("VHOST_ID");
                    hostMap.put("VHOST_ID", hostID);
                    long vcenterID = (Long) hostRow.get("VCENTER_ID");
                    // CPU_CORES text is the core count plus the model text after the last '@',
                    // e.g. 8 cores and "ModelX @ 2.60GHz" → "8 x  2.60GHz" (the space after '@' is
                    // kept); a model without '@' is used whole since lastIndexOf gives -1.
                    String cpuModel = hostRow.get("CPU_MODEL").toString();
                    int len = cpuModel.lastIndexOf("@");
                    hostMap.put("CPU_CORES", ((Integer) hostRow.get("CPU_CORES")) + " x " + cpuModel.substring(len + 1));
                    hostMap.put("MEMORY_CAPACITY", (Long) hostRow.get("MEM_CAPACITY_MB"));

                    // Known power states are shortened, e.g. poweredOn → On; any other value
                    // passes through unchanged.
                    String powerState = hostRow.get("POWER_STATE").toString();
                    if (powerState.equalsIgnoreCase("poweredOn")) {
                        powerState = "On";
                    } else if (powerState.equalsIgnoreCase("poweredOff")) {
                        powerState = "Off";
                    } else if (powerState.equalsIgnoreCase("standBy")) {
                        powerState = "StandBy";
                    } else if (powerState.equalsIgnoreCase("unknown")) {
                        powerState = "Unknown";
                    }
                    hostMap.put("POWER_STATE", powerState);
                    Row entityRow = hostDO.getRow("VwENTITYMOMAPPING", hostRow);
                    Row moRow = hostDO.getRow("ManagedObject", entityRow);
                    if (moRow == null) {
                        continue;
                    }
                    Row topoRow = hostDO.getRow("TopoObject", moRow);
                    hostMap.put("MOID", (Long) moRow.get("MOID"));
                    hostMap.put("deviceName", moRow.get("NAME").toString());
                    hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME").toString());
                    hostMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                    int status = (Integer) moRow.get("STATUS");
                    // STATUS is an HTML fragment: the status<number>.gif image followed by the
                    // localized severity name; statusNum and statusStr carry the same status
                    // unformatted.
                    String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
                    hostMap.put("STATUS", statusStr);
                    hostMap.put("statusNum", status);
                    hostMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    // The server's display name needs a second DataObject, fetched per host by the
                    // server's MOID.
                    Row vcenterRow = hostDO.getRow("VwVCENTERPROPS", hostRow);
                    long vcenterMOID = (Long) vcenterRow.get("MOID");
                    DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterPropsDO(Long.valueOf(vcenterMOID));
                    Row vmoRow = vcenterDO.getRow("ManagedObject");
                    hostMap.put("VCENTERNAME", vmoRow.get("DISPLAYNAME"));

                    // VM count per host is a separate COUNT query; hostID is a long, so it is
                    // joined into the SQL as a number.
                    List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\""
                            + " from VwVMProps where VHOST_ID=" + hostID);
                    Map map = (HashMap) vmList.get(0);
                    hostMap.put("TotalVms", map.get("count"));
                    hostMap.put("TotalNics", hostRow.get("NUM_PNIC"));

                    hostList.add(hostMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostList;
    }

    /**
     * One map per datastore for the list view. CAPACITY and FREESPACE are GB rounded to nearest,
     * e.g. 1536 MB → 2 and 1024 MB → 1; zero or negative values become 0. Datastores without an MO
     * row are skipped after their map has been partly filled.
     */
    public static List<Map> getVwDataStoreList(HttpServletRequest request) {
        List<Map> dataStoreList = new ArrayList<Map>();
        try {
            DataObject dataStoreDO = VMwareDBUtil.getInstance().getDataStoreListDO(request);
            if (!dataStoreDO.isEmpty()) {
                Iterator dataStoreItr = dataStoreDO.getRows("VwDATASTOREPROPS");
                while (dataStoreItr.hasNext()) {
                    Map dataStoreMap = new HashMap();
                    Row dataStoreRow = (Row) dataStoreItr.next();
                    Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING", dataStoreRow);
                    Row moRow = dataStoreDO.getRow("ManagedObject", entityRow);
                    long dsID = (Long) dataStoreRow.get("VDATASTORE_ID");
                    dataStoreMap.put("VDATASTORE_ID", dsID);
                    dataStoreMap.put("FILESYSTEM_TYPE", dataStoreRow.get("FILESYSTEM_TYPE").toString());
                    boolean access = (Boolean) dataStoreRow.get("IS_ACCESSIBLE");
                    dataStoreMap.put("isAccessible", access);
                    long capacity = (Long) dataStoreRow.get("CAPACITY_MB");
                    capacity = (capacity > 0) ? Math.round(capacity / 1024.0) : 0;
                    long freeSpace = (Long) dataStoreRow.get("FREESPACE_MB");
                    freeSpace = (freeSpace > 0) ? Math.round(freeSpace / 1024.0) : 0;
                    dataStoreMap.put("CAPACITY", capacity);
                    dataStoreMap.put("FREESPACE", freeSpace);
                    dataStoreMap.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
                    if (moRow == null) {
                        continue;
                    }
                    int status = (Integer) moRow.get("STATUS");
                    dataStoreMap.put("statusNum", status);
                    dataStoreMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    dataStoreMap.put("deviceName", moRow.get("NAME").toString());
                    // HostCount runs one COUNT query per datastore against VwHostDatastoreMap.
                    int hostCount = hostCount(dsID);
                    dataStoreMap.put("HostCount", hostCount);

                    dataStoreList.add(dataStoreMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataStoreList;
    }

    /**
     * No probe and no customer filter.
     */
    public List listVmDataStores() {
        return listVmDataStores(-1, -1);
    }

    /**
     * Lists datastore entities that have an MO, with the datastore MO name, the owning server's
     * display name and "isEsx". -1 for probeID or customerID means no filter on that value.
     */
    public List listVmDataStores(long probeID, long customerID) {
        ResultSet rs = null;
        List<Properties> toRet = new ArrayList<Properties>();
        String isESXMonitoring = "false";
        String vcApiType = "";
        String vcProdType = "";
        String probeCriteria = "";
        String mspCustomerCriteria = "";
        if (probeID != -1) {
            probeCriteria = " AND ManagedObject.PROBEID=?";
        }
        // The site filter applies only on the MSP central server and only with a real customer id.
        if(NmsUtil.isMSPCentral && customerID!=-1){
            mspCustomerCriteria =" AND ManagedObject.SITEID=?";
        }
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        String appendQuery = "";
        String userName = APIUtil.getInstance().getUserName();
        if (userName != null) {
            appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("Mobject.Name", userName, stmtValues, stmtTypes);
        }
        String query = "Select ENTITY_NAME,ManagedObject.NAME,Mobject.DISPLAYNAME,VCENTER_APITYPE,PRODUCT_TYPE,ManagedObject.SITEID from VwENTITYMOMAPPING inner join "
                + "Managedobject on VwENTITYMOMAPPING.MOID = ManagedObject.MOID inner join VwVCENTERPROPS on "
                + "VwVCENTERPROPS.VCENTER_ID = VwENTITYMOMAPPING.VCENTER_ID inner join ManagedObject as Mobject on "
                + "VwVCENTERPROPS.MOID = Mobject.MOID  " + probeCriteria + " " + appendQuery + " where ENTITY_TYPE = 'DataStore'"+mspCustomerCriteria;

        // With a probe filter, or when the server role is 1, the query also joins probe details
        // and returns PROBEDISPLAYNAME as the sixth column.
        if(!"".equals(probeCriteria) || NmsUtil.getServerRole() == 1){
            query = "Select ENTITY_NAME,ManagedObject.NAME,Mobject.DISPLAYNAME,VCENTER_APITYPE,PRODUCT_TYPE,ProbeDetails.PROBEDISPLAYNAME from VwENTITYMOMAPPING inner join "
                + "Managedobject on VwENTITYMOMAPPING.MOID = ManagedObject.MOID inner join VwVCENTERPROPS on "
                + "VwVCENTERPROPS.VCENTER_ID = VwENTITYMOMAPPING.VCENTER_ID inner join ManagedObject as Mobject on "
                + "VwVCENTERPROPS.MOID = Mobject.MOID  " + probeCriteria + " " + appendQuery + OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID", true)+" where ENTITY_TYPE = 'DataStore'"+mspCustomerCriteria;
        }
        PreparedStatement preparedStatment = null;
        try {
            preparedStatment = ConnectionPool.getInstance().getPreparedStatement(query);
            // Parameters are bound in the order their placeholders appear in the SQL: probe id,
            // then user name, then customer id; key holds the next index and must stay in step
            // with the query text.
            int key = 1;
            if(!"".equals(probeCriteria)){
                preparedStatment.setLong(key, probeID);
                key++;
            }
            if(userName != null){
                preparedStatment.setString(key, userName);
                key++;
            }
            if(NmsUtil.isMSPCentral && customerID != -1){
                preparedStatment.setLong(key, customerID);
                key++;
            }
            rs = APIDBUtil.getInstance().getResultSet(preparedStatment);
            while (rs.next()) {
                Properties props = new Properties();
                props.put("dataStore", rs.getString(1));
                props.put("dataStoreMo", rs.getString(2));
                props.put("vCenter", rs.getString(3));
                isESXMonitoring = "false";
                vcApiType = rs.getString(4);
                vcProdType = rs.getString(5);
                // isEsx is "true" unless the row is both PRODUCT_TYPE "vpx" and VCENTER_APITYPE
                // "VirtualCenter".
                if (!"vpx".equals(vcProdType) || !"VirtualCenter".equals(vcApiType)) {
                    isESXMonitoring = "true";
                }
                props.put("isEsx", isESXMonitoring);
                // Column 6 is read as the probe name only under server role 1; in the plain query
                // it holds SITEID and is ignored.
                if(NmsUtil.getServerRole() == 1 && (rs.getString(6) != null) ){
                    props.put("probeName", rs.getString(6));
                }
                toRet.add(props);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return toRet;
        } finally {
            // Result set and statement are closed on every path, including the early return in the
            // catch.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, preparedStatment);
        }

        return toRet;
    }

    public static List<Map> getVmList() {
        return getVmList(null);
    }

    /**
     * One map per VM for the VM list view, with power state shortened, the host's display name and
     * status as HTML, number and text. The map keys match the host list so one view can render
     * both.
     */
    public static List<Map> getVmList(HttpServletRequest request) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            DataObject vmDO = VMwareDBUtil.getInstance().getVmListDO(request);
            if (!vmDO.isEmpty()) {
                Iterator vmItr = vmDO.getRows("VwVMProps");
                while (vmItr.hasNext()) {
                    Map vmMap = new HashMap();
                    Row vmRow = (Row) vmItr.next();
                    vmMap.put("VM_ID", vmRow.get("VM_ID"));
                    vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                    String powerState = vmRow.get("VM_POWERSTATE").toString();
                    if (powerState.equalsIgnoreCase("poweredOn")) {
                        powerState = "On";
                    } else if (powerState.equalsIgnoreCase("poweredOff")) {
                        powerState = "Off";
                    } else if (powerState.equalsIgnoreCase("suspended")) {
                        powerState = "Suspended";
                    }
                    vmMap.put("VM_POWERSTATE", powerState);
                    vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                    vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                    long hostID = (Long) vmRow.get("VHOST_ID");

                    Row entityRow = vmDO.getRow("VwENTITYMOMAPPING", vmRow);
                    Row moRow = vmDO.getRow("ManagedObject", entityRow);
                    Row topoRow = vmDO.getRow("TopoObject", moRow);

                    // The host MO row gives HOSTNAME; when that row is missing or has no display
                    // name, the host's ENTITY_NAME is used.
                    DataObject hostDO = VMwareDBUtil.getHostSystemDO(hostID);
                    Row hostRow = hostDO.getRow("ManagedObject");
                    vmMap.put("deviceName", moRow.get("NAME"));
                    vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                    vmMap.put("MOID", moRow.get("MOID"));
                    if (hostRow != null && hostRow.get("DISPLAYNAME") != null) {
                        vmMap.put("HOSTNAME", hostRow.get("DISPLAYNAME"));
                    } else {
                        // no display name for the host, fall back to its entity name
                        Row hostEntRow = hostDO.getRow("VwENTITYMOMAPPING");
                        vmMap.put("HOSTNAME", hostEntRow.get("ENTITY_NAME"));
                    }
                    vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                    int status = (Integer) moRow.get("STATUS");
                    String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
                    vmMap.put("STATUS", statusStr);
                    vmMap.put("statusNum", status);
                    vmMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    vmList.add(vmMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }

    public static List<Map> getVCenterList() {
        return getVCenterList(null);
    }

    /**
     * Lists servers with host, VM, monitored-VM and datastore counts. With request parameter
     * virtualDeviceType "VMware-Parent" every server row is listed, otherwise only rows of product
     * "vpx" and API "VirtualCenter". Servers the API user is not authorised for are skipped.
     */
    public static List<Map> getVCenterList(HttpServletRequest request) {
        List<Map> vcenterList = new ArrayList<Map>();
        try {
            DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterListDO(request);
            if (!vcenterDO.isEmpty()) {
                Iterator vcenterItr = null;
                if(request != null && request.getParameter("virtualDeviceType") !=null && request.getParameter("virtualDeviceType").equalsIgnoreCase("VMware-Parent")){
                       vcenterItr = vcenterDO.getRows("VwVCENTERPROPS");
                 }else{
                     Criteria cr = new Criteria(new Column("VwVCENTERPROPS", "PRODUCT_TYPE"), "vpx", 0).
                        and(new Criteria(new Column("VwVCENTERPROPS", "VCENTER_APITYPE"), "VirtualCenter", 0));
                        vcenterItr = vcenterDO.getRows("VwVCENTERPROPS", cr);
                }
                while (vcenterItr.hasNext()) {
                    Row vcenterRow = (Row) vcenterItr.next();
                    Row moRow = vcenterDO.getRow("ManagedObject", vcenterRow);
                    boolean proceed = Boolean.TRUE;
                    // Authorisation is checked only when an API user name is set; without one
                    // every server passes.
                    if (moRow != null && APIUtil.getInstance().getUserName() != null && !APIDBUtil.getInstance().isAuthorised((String) moRow.get("NAME"))) {
                        proceed = Boolean.FALSE;
                    }
                    if (proceed) {
                        Map vcenterMap = new HashMap();
                        long vcenterID = (Long) vcenterRow.get("VCENTER_ID");
                        vcenterMap.put("VCENTER_ID", vcenterID);
                        vcenterMap.put("VCENTER_VERSION", vcenterRow.get("VCENTER_VERSION"));

                        Row topoRow = vcenterDO.getRow("TopoObject", moRow);
                        vcenterMap.put("deviceName", moRow.get("NAME"));
                        vcenterMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                        vcenterMap.put("VCENTER_OS", moRow.get("TYPE"));
                        int status = (Integer) moRow.get("STATUS");
                        vcenterMap.put("statusNum", status);
                        String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
                        vcenterMap.put("STATUS", statusStr);
                        vcenterMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                        vcenterMap.put("IPADDRESS", topoRow.get("IPADDRESS"));

                        List hostList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\""
                                + " from VwHOSTPROPS where VCENTER_ID=" + vcenterID);
                        HashMap countMap = (HashMap) hostList.get(0);
                        vcenterMap.put("NoOfHost", countMap.get("count"));

                        List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\""
                                + " from VwVMProps where VCENTER_ID=" + vcenterID);
                        countMap = (HashMap) vmList.get(0);
                        vcenterMap.put("NoOfVm", countMap.get("count"));

                        // A VM counts as monitored when its mapping row has MOID > 0, i.e. it is
                        // mapped to an MO.
                        List monitorVmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\""
                                + " from VwVMProps join VwENTITYMOMAPPING on VwVMProps.VM_ID=VwENTITYMOMAPPING.ENTITY_ID where "
                                + "VwVMProps.VCENTER_ID=" + vcenterID +" and VwENTITYMOMAPPING.MOID>0");
                        countMap = (HashMap) monitorVmList.get(0);
                        vcenterMap.put("MonitoringVm", countMap.get("count"));

                        List dsList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\""
                                + " from VwDATASTOREPROPS where VCENTER_ID=" + vcenterID);
                        countMap = (HashMap) dsList.get(0);
                        vcenterMap.put("NoOfDataStore", countMap.get("count"));

                        vcenterList.add(vcenterMap);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcenterList;
    }
    
    /**
     * Number of hosts mapped to the datastore; 0 when the query fails.
     */
    private static int hostCount(long dsID) {
        String qry = "select count(*) AS \"count\" from VwHostDatastoreMap where VDATASTORE_ID=" + dsID;
        ResultSet rs = null;
        int count = 0;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        } finally {
            if (rs != null) {
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
            }
        }
        return count;

    }

	
	/**
	 * Maps each parent type to its child types, and each child type to the name of the topo link table
	 * between that parent and child.
	 * Parent Map containing children as keys - eg., FolderChildrenMap
	 * Each children should map to the TopoLinkTable name.
	 **/
	private static void getParentsVsChildVsLinkMaps(){
		//Folder to children link table map.
		Map<String, String> folderChildMaps=new HashMap<String, String>(7);
		// Folder children; the link name is what appears as a LINKS key in the relationship
		// results.
		folderChildMaps.put("HostSystem", "FolderToHost");
		folderChildMaps.put("Folder", "FolderToFolder");
		folderChildMaps.put("Datacenter", "FolderToDC");
		folderChildMaps.put("Datastore", "FolderToDatastore");
		folderChildMaps.put("Network", "FolderToNetwork");
		folderChildMaps.put("DistributedVirtualPortgroup", "FolderToDVPort");
		folderChildMaps.put("VmwareDistributedVirtualSwitch", "FolderToDVSwitch");
		parentChildLinksMap.put("Folder", folderChildMaps);
		
		//Datacenter
		Map<String, String> dcChildMaps=new HashMap<String, String>(7);
		dcChildMaps.put("Folder", "DCToFolder");
		// Only "ComputeResource" is used as a cluster key in this table, here and as a parent
		// below.
		dcChildMaps.put("ComputeResource", "DCToCluster");
		dcChildMaps.put("HostSystem", "DCToHost");
		dcChildMaps.put("Datastore", "DCToDatastore");
		dcChildMaps.put("VirtualMachine", "DCToVM");
		dcChildMaps.put("Network", "DCToNetwork");
		dcChildMaps.put("VmwareDistributedVirtualSwitch", "DCToDVSwitch");
		parentChildLinksMap.put("Datacenter", dcChildMaps);

		//Cluster
		Map<String, String> clusterChildMaps=new HashMap<String, String>(3);
		clusterChildMaps.put("HostSystem", "ClusterToHost");
		clusterChildMaps.put("Datastore", "ClusterToDatastore");
		clusterChildMaps.put("ResourcePool", "ClusterToRPool");
		// A start type of "ClusterComputeResource" finds no map here, so getLinkTypeForEntity
		// returns null for it.
		parentChildLinksMap.put("ComputeResource", clusterChildMaps);
		
		//Resource Pool
		Map<String, String> rpoolChildMaps=new HashMap<String, String>(3);
		rpoolChildMaps.put("ResourcePool", "RPoolToRPool");
		rpoolChildMaps.put("VirtualApp", "RPoolToVApp");
		rpoolChildMaps.put("VirtualMachine", "RpoolToVM");
		parentChildLinksMap.put("ResourcePool", rpoolChildMaps);
		
		//Virtual App
		Map<String, String> vappChildMaps=new HashMap<String, String>(3);
		vappChildMaps.put("ResourcePool", "VAppToRPool");
		vappChildMaps.put("VirtualApp", "VAppToVApp");
		vappChildMaps.put("VirtualMachine", "VAppToVM");
		parentChildLinksMap.put("VirtualApp", vappChildMaps);
		
		//Host
		Map<String, String> hostChildMaps=new HashMap<String, String>(3);
		// The host and VM maps are the ones the relationship views read, e.g.
		// getLinkTypeForEntity("HostSystem", "Datastore") → "HostToDatastore".
		hostChildMaps.put("Datastore", "HostToDatastore");
		hostChildMaps.put("VirtualMachine", "HostToVM");
		hostChildMaps.put("Network", "HostToNetwork");
		hostChildMaps.put("DistributedVirtualPortgroup", "HostToDVP");
		parentChildLinksMap.put("HostSystem", hostChildMaps);
		
		//VM
		Map<String, String> vmChildMaps=new HashMap<String, String>(3);
		// VMs have no VM child here; getVMRelationshipMappings reaches host-to-VM through the host
		// map instead.
		vmChildMaps.put("Datastore", "VMToDatastore");
		vmChildMaps.put("Network", "VMToNetwork");
		vmChildMaps.put("DistributedVirtualPortgroup", "VMToDVP");
		parentChildLinksMap.put("VirtualMachine", vmChildMaps);
		
		//Virtual Distributed switch
		Map<String, String> dvsChildMaps=new HashMap<String, String>(1);
		dvsChildMaps.put("DistributedVirtualPortgroup", "DvsToDVPort");
		parentChildLinksMap.put("VmwareDistributedVirtualSwitch", dvsChildMaps);
	}

    /**
     * Datastores of one server. Sizes are truncated to whole GB, e.g. 1536 MB → 1, unlike the
     * rounding in getVwDataStoreList; IS_ACCESSIBLE becomes "5" or "1", the same numbers
     * getClusterDetails uses for green and red.
     */
    public static List<Map> getDataStoreDetailsForVcenter(long vcenterID) {
        List<Map> dsList = new ArrayList<Map>();
        try {
        	DataObject dataStoreDO = VMwareDBUtil.getInstance().getVCenterDatastorePropsDO(vcenterID);
            if(!dataStoreDO.isEmpty()) {
                Iterator dsItr = dataStoreDO.getRows("VwDATASTOREPROPS");
                while(dsItr.hasNext()) {
                    Row dsRow = (Row) dsItr.next();
                    Map dsMap = new HashMap();
                    long dsID = (Long)dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE", dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL", dsRow.get("DATASTORE_URL"));
                    boolean access = (boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access) {
                        isAccessible = "5";
                    } else {
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE", isAccessible);
                    
                    long capacity = (Long)dsRow.get("CAPACITY_MB");
                    capacity = capacity > 0 ? (capacity / 1024) : 0;
                    dsMap.put("CAPACITY_MB", capacity); 
                    
                    long freeSpace = (Long)dsRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? (freeSpace / 1024) : 0;
                    dsMap.put("FREESPACE_MB", freeSpace);
                    
                    Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING",dsRow);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));

                    Row moRow = dataStoreDO.getRow("ManagedObject", entityRow);
                    if(moRow != null) {
                        dsMap.put("deviceName", moRow.get("NAME").toString());
                    }
                    int hostCount = hostCount(dsID);
                    dsMap.put("HostCount", hostCount);
                    dsList.add(dsMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dsList;
    }

    /**
     * Hosts with an MO row get MO name, display name, OS and a status number with its color; hosts
     * without one use ENTITY_NAME as DISPLAYNAME and carry no status.
     */
    public static List<Map> getHostDetailsForVcenter(long vcenterID) {
        List<Map> hostList = new ArrayList<Map>();
        try {
        	DataObject hostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO(vcenterID);
            if(!hostDO.isEmpty()) {
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                while(hostItr.hasNext()) {
                    Map hostMap = new HashMap();
                    Row hostRow = (Row) hostItr.next();
                    Row entityRow = hostDO.getRow("VwENTITYMOMAPPING",hostRow);
                    Row moRow = hostDO.getRow("ManagedObject", entityRow);
                    if(moRow != null) {
                        hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                        hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                        hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                        hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                        hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                        hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                        String powerState = hostRow.get("POWER_STATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if(powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if(powerState.equalsIgnoreCase("standBy")) {
                            powerState = "StandBy";
                        } else if(powerState.equalsIgnoreCase("unknown")) {
                            powerState = "Unknown";
                        }
                        hostMap.put("POWER_STATE", powerState);
                        hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                        int status = (Integer) moRow.get("STATUS");
                        hostMap.put("STATUS", status + "");
                        hostMap.put("STATUS_STR",OpManagerObject.getStatusColor(status));
                        hostMap.put("NAME", moRow.get("NAME"));
                        hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                        hostMap.put("OS", moRow.get("TYPE"));
                        hostList.add(hostMap);
                    } else {
                        hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                        hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                        hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                        hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                        hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                        hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                        String powerState = hostRow.get("POWER_STATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if(powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if(powerState.equalsIgnoreCase("standBy")) {
                            powerState = "StandBy";
                        } else if(powerState.equalsIgnoreCase("unknown")) {
                            powerState = "Unknown";
                        }
                        hostMap.put("POWER_STATE", powerState);
                        hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                        hostMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        hostList.add(hostMap);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostList;
    }

    /**
     * isAllVM true lists every VM, with unmapped ones showing ENTITY_NAME as DISPLAYNAME and no
     * status; false lists only VMs with an MO row and gives STATUS as an HTML image fragment
     * instead of a number string.
     */
    public static List<Map> getVMDetailsForVcenter(long vcenterID, boolean isAllVM) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            DataObject vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO(vcenterID);
            if(!vmDO.isEmpty()) {
                Iterator vmItr = vmDO.getRows("VwVMProps");
                if(isAllVM) {
                    while(vmItr.hasNext()) {
                        Map vmMap = new HashMap();
                        Row vmRow = (Row) vmItr.next();
                        Row entityRow = vmDO.getRow("VwENTITYMOMAPPING",vmRow);
                        Row moRow = vmDO.getRow("ManagedObject",entityRow);
                        vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                        vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                        vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                        vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                        vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                        vmMap.put("VIRTUAL_TYPE", "VMware-VM");
                        vmMap.put("MOID", entityRow.get("MOID"));
                        String powerState = vmRow.get("VM_POWERSTATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if(powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if(powerState.equalsIgnoreCase("suspended")) {
                            powerState = "Suspended";
                        }
                        vmMap.put("VM_POWERSTATE", powerState);
                        vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                        vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                        vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                        vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                        vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                        if(moRow != null) {
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer) moRow.get("STATUS");
                            vmMap.put("STATUS", status + "");
                            vmMap.put("STATUS_STR",OpManagerObject.getStatusColor(status));
                            Row topoRow = vmDO.getRow("TopoObject",moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                        } else {
                            vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        }
                        vmMap.put("VM_ID", vmRow.get("VM_ID"));
                        boolean isOrph = (boolean) vmRow.get("IS_ORPHANED");
                        if(isOrph) {
                            vmMap.put("IS_ORPHANED", "true");
                        } else {
                            vmMap.put("IS_ORPHANED", "false");
                        }
                        vmList.add(vmMap);
                    }
                } else {
                    while(vmItr.hasNext()) {
                        Map vmMap = new HashMap();
                        Row vmRow = (Row) vmItr.next();
                        Row entityRow = vmDO.getRow("VwENTITYMOMAPPING",vmRow);
                        Row moRow = vmDO.getRow("ManagedObject",entityRow);
                        if(moRow != null) {
                            vmMap.put("VM_ID", vmRow.get("VM_ID"));
                            vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                            vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                            vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                            vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                            vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                            vmMap.put("MOID", entityRow.get("MOID"));
                            String powerState = vmRow.get("VM_POWERSTATE").toString();
                            if(powerState.equalsIgnoreCase("poweredOn")) {
                                powerState = "On";
                            } else if(powerState.equalsIgnoreCase("poweredOff")) {
                                powerState = "Off";
                            } else if(powerState.equalsIgnoreCase("suspended")) {
                                powerState = "Suspended";
                            }
                            vmMap.put("VM_POWERSTATE", powerState);
                            vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                            vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                            vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                            vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                            vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer) moRow.get("STATUS");
                            String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+OpManagerObject.getStatusColor(status);
                            vmMap.put("STATUS",statusStr);
                            Row topoRow = vmDO.getRow("TopoObject",moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                            boolean isOrph = (boolean) vmRow.get("IS_ORPHANED");
                            if(isOrph) {
                                vmMap.put("IS_ORPHANED", "true");
                            } else {
                                vmMap.put("IS_ORPHANED", "false");
                            }
                            vmList.add(vmMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }

    /**
     * Same two modes as getVMDetailsForVcenter, iterating the host's mapping rows; in the all-VM
     * mode STATUS is an Integer, in the mapped-only mode an HTML fragment.
     */
    public static List<Map> getVMDetailsForHost(long hostID, boolean isAllVM) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            DataObject vmDO = VMwareDBUtil.getVHostMappedVirtualMachineDO(hostID);
            if(!vmDO.isEmpty()) {
                Iterator entityItr = vmDO.getRows("VwENTITYMOMAPPING");
                if(isAllVM) {
                    while(entityItr.hasNext()) {
                        Map vmMap = new HashMap();
                        Row entityRow = (Row) entityItr.next();
                        Row vmRow = vmDO.getRow("VwVMProps",entityRow);
                        Row moRow = vmDO.getRow("ManagedObject",entityRow);
                        vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                        vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                        vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                        vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                        vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                        vmMap.put("VIRTUAL_TYPE", "VMware-VM");
                        vmMap.put("MOID", entityRow.get("MOID"));
                        String powerState = vmRow.get("VM_POWERSTATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if(powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if(powerState.equalsIgnoreCase("suspended")) {
                            powerState = "Suspended";
                        }
                        vmMap.put("VM_POWERSTATE", powerState);
                        vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                        vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                        vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                        vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                        vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                        if(moRow != null) {
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer) moRow.get("STATUS");
                            vmMap.put("STATUS", status);
                            vmMap.put("STATUS_STR",OpManagerObject.getStatusColor(status));
                            Row topoRow = vmDO.getRow("TopoObject",moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                        } else {
                            vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        }
                        vmMap.put("VM_ID", vmRow.get("VM_ID"));
                        boolean isOrph = (boolean) vmRow.get("IS_ORPHANED");
                        if(isOrph) {
                            vmMap.put("IS_ORPHANED", "true");
                        } else {
                            vmMap.put("IS_ORPHANED", "false");
                        }
                        vmList.add(vmMap);
                    }
                } else {
                    while(entityItr.hasNext()) {
                        Map vmMap = new HashMap();
                        Row entityRow = (Row) entityItr.next();
                        Row vmRow = vmDO.getRow("VwVMProps",entityRow);
                        Row moRow = vmDO.getRow("ManagedObject",entityRow);
                        if(moRow != null) {
                            vmMap.put("VM_ID", vmRow.get("VM_ID"));
                            vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                            vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                            vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                            vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                            vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                            vmMap.put("MOID", entityRow.get("MOID"));
                            String powerState = vmRow.get("VM_POWERSTATE").toString();
                            if(powerState.equalsIgnoreCase("poweredOn")) {
                                powerState = "On";
                            } else if(powerState.equalsIgnoreCase("poweredOff")) {
                                powerState = "Off";
                            } else if(powerState.equalsIgnoreCase("suspended")) {
                                powerState = "Suspended";
                            }
                            vmMap.put("VM_POWERSTATE", powerState);
                            vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                            vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                            vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                            vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                            vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer) moRow.get("STATUS");
                            String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+OpManagerObject.getStatusColor(status);
                            vmMap.put("STATUS",statusStr);
                            Row topoRow = vmDO.getRow("TopoObject",moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                            boolean isOrph = (boolean) vmRow.get("IS_ORPHANED");
                            if(isOrph) {
                                vmMap.put("IS_ORPHANED", "true");
                            } else {
                                vmMap.put("IS_ORPHANED", "false");
                            }
                            vmList.add(vmMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }


    /**
     * Datastores mapped to a host, with sizes truncated to whole GB and IS_ACCESSIBLE as "5" or
     * "1" as in getDataStoreDetailsForVcenter.
     */
    public static List<Map> getDataStoreDetailsForHost(long hostID){
        List<Map> dsList = new ArrayList<>();
        try{
            DataObject dsDO = VMwareDBUtil.getInstance().getDataStoreDOForHost(hostID);
            if(!dsDO.isEmpty()){
                Iterator dsItr = dsDO.getRows("VwDATASTOREPROPS");
                while(dsItr.hasNext()){
                    Map dsMap = new HashMap();
                    Row dsRow = (Row) dsItr.next();
                    Row entityRow = dsDO.getRow("VwENTITYMOMAPPING",dsRow);
                    long dsID = (Long)dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE",  dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL",  dsRow.get("DATASTORE_URL"));
                    boolean access = (Boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access){
                        isAccessible = "5";
                    }else{
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE",  isAccessible);
                    long capacity = (Long) dsRow.get("CAPACITY_MB");
                    capacity = capacity > 0 ? (capacity/1024): 0 ;
                    dsMap.put("CAPACITY_MB", capacity);
                    long freeSpace = (Long) dsRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? freeSpace/1024 : 0;
                    dsMap.put("FREESPACE_MB", freeSpace);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
                    Row moRow = dsDO.getRow("ManagedObject",entityRow);
                    if(moRow != null){
                        dsMap.put("deviceName",moRow.get("NAME").toString());
                    }
                    int hostCount = hostCount(dsID);
                    dsMap.put("HostCount",hostCount);
                    dsList.add(dsMap);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return dsList;
    }

    /**
     * ENTITY_ID of the host mapped to this MO name; null when none or on error.
     */
    public static Long getHostID(String moName){
        Long hostID = null;
        try{
            DataObject hostDO = VMwareDBUtil.getHostSystemMODO(moName);
            if(!hostDO.isEmpty()){
                Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
                hostID = (Long) entityRow.get("ENTITY_ID");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return hostID;
    }

    /**
     * Datastores used by one VM, in the same shape as getDataStoreDetailsForHost.
     */
    public static List<Map> getDataStoreDetailsForVM(long vmID){
        List<Map> dsList = new ArrayList<>();
        try{
            DataObject dsDO = VMwareDBUtil.getInstance().getDataStoreDOForVM(vmID);
            if(!dsDO.isEmpty()){
                Iterator dsItr = dsDO.getRows("VwDATASTOREPROPS");
                while(dsItr.hasNext()){
                    Map dsMap = new HashMap();
                    Row dsRow = (Row) dsItr.next();
                    Row entityRow = dsDO.getRow("VwENTITYMOMAPPING",dsRow);
                    long dsID = (Long)dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE",  dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL",  dsRow.get("DATASTORE_URL"));
                    boolean access = (Boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access){
                        isAccessible = "5";
                    }else{
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE",  isAccessible);
                    long capacity = (Long) dsRow.get("CAPACITY_MB");
                    capacity = capacity > 0 ? (capacity/1024): 0 ;
                    dsMap.put("CAPACITY_MB", capacity);
                    long freeSpace = (Long) dsRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? freeSpace/1024 : 0;
                    dsMap.put("FREESPACE_MB", freeSpace);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
                    int hostCount = hostCount(dsID);
                    dsMap.put("HostCount",hostCount);
                    Row moRow = dsDO.getRow("ManagedObject",entityRow);
                    if(moRow != null){
                        dsMap.put("deviceName",moRow.get("NAME").toString());
                    }
                    dsList.add(dsMap);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return dsList;
    }

    /**
     * ENTITY_ID of the VM mapped to this MO name; null when none or on error.
     */
    public static Long getVMID(String moName){
        Long vmID = null;
        try{
            DataObject vmDO = VMwareDBUtil.getVirtualMachineMODO(moName);
            if(!vmDO.isEmpty()){
                Row entityRow = vmDO.getRow("VwENTITYMOMAPPING");
                vmID = (Long) entityRow.get("ENTITY_ID");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return vmID;
    }

    /**
     * Adds to the global event template each name in the JSON object (event name → severity
     * string) that is not there yet; names already present are skipped, not updated. Returns
     * "message" when anything was added, otherwise "error".
     */
    public static Map updateEventsToTemplate(JSONObject eventObjects) throws Exception {

        Map toRet = new HashMap();
        if(eventObjects == null){
            toRet.put("error", "Failed adding the events to Template");
            return toRet;
        }
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        List<String> existList = new ArrayList<>();
        if (!defEventsDO.isEmpty()) {
            Iterator<Row> tempIter = defEventsDO.getRows("VwEventTemplate");
            while (tempIter.hasNext()) {
                Row r = tempIter.next();
                existList.add((String) r.get("EVENT_NAME"));
            }
        }
        DataObject addDO = null;
        // Each key is an event name; its value is the severity text, normalized through
        // getSeverityType before storing.
        Iterator jsonIter = eventObjects.keys();
        while (jsonIter.hasNext()) {
            boolean add = Boolean.TRUE;
            Object eventNameObj = jsonIter.next();
            String sev = (String) eventObjects.get(eventNameObj.toString());
            if (existList.contains(eventNameObj.toString())) {
                add = Boolean.FALSE;
            }
            if (add) {
                if(addDO==null){
                        addDO = new WritableDataObject();
                }
                Row aR = new Row("VwEventTemplate");
                aR.set("EVENT_NAME", eventNameObj.toString());
                aR.set("SEVERITY", VMwareEventUtil.getSeverityType(sev));
                addDO.addRow(aR);
            }
        }
        if (addDO != null) {
            DataAccess.add(addDO);
            toRet.put("message", NmsUtil.GetString("webclient.vmware.events.template.added"));
            try{
                // One audit entry per added event, filed with MOID "-1" since template rows belong
                // to no device; audit failures are printed and do not undo the add.
                Long opId = (Long) auditOperations.get("webclient.audit.addvmeventtemplate");
                String desc = "-"+NmsUtil.GetString("webclient.audit.eventtemplate.add.success");
                int level = 3;
                String moID = "-1";
                Iterator<Row> iter = addDO.getRows("VwEventTemplate");
                while (iter.hasNext()){
                    Row row = iter.next();
                    String tempdesc = row.get("EVENT_NAME")+desc;
                    AuditUtil.getInstance().doAudit(opId,tempdesc,level,moID);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            toRet.put("error", NmsUtil.GetString("webclient.vmware.events.template.exists"));
        }
        return toRet;
    }

    /**
     * Adds unknown names to the template as updateEventsToTemplate does, then associates every
     * name in the JSON with the server through addEventsForvCenter. Returns "message" when
     * association succeeded, otherwise "error".
     */
    public static Map updateEventsToVcenter(JSONObject eventObjects, String vCenterMO) throws Exception {

        Map toRet = new HashMap();
        if(eventObjects == null){
            toRet.put("error", NmsUtil.GetString("webclient.vmware.events.template.failed"));
            return toRet;
        }
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        List<String> existList = new ArrayList<>();
        if (!defEventsDO.isEmpty()) {
            Iterator<Row> tempIter = defEventsDO.getRows("VwEventTemplate");
            while (tempIter.hasNext()) {
                Row r = tempIter.next();
                existList.add((String) r.get("EVENT_NAME"));
            }
        }
        DataObject addDO = null;
        List<String> eventsList = new ArrayList<>();
        Iterator jsonIter = eventObjects.keys();
        while (jsonIter.hasNext()) {
            boolean add = Boolean.TRUE;
            Object eventNameObj = jsonIter.next();
            String sev = (String) eventObjects.get(eventNameObj.toString());
            if (existList.contains(eventNameObj.toString())) {
                add = Boolean.FALSE;
            }
            // Every name is collected for association, including those already in the template.
            eventsList.add(eventNameObj.toString());
            if (add) {
                if(addDO==null){
                    addDO = new WritableDataObject();
                }
                Row aR = new Row("VwEventTemplate");
                aR.set("EVENT_NAME", eventNameObj.toString());
                aR.set("SEVERITY", VMwareEventUtil.getSeverityType(sev));
                addDO.addRow(aR);
            }
        }
        if (addDO != null) {
            DataAccess.add(addDO);
        }
        boolean added = addEventsForvCenter(eventsList, vCenterMO);
        if (added) {
            toRet.put("message", NmsUtil.GetString("webclient.vmware.events.associate.success"));
        } else {
            toRet.put("error", NmsUtil.GetString("webclient.vmware.events.associate.failed"));
        }
        return toRet;
    }

    /**
     * Associates the same events with several servers. The result always ends with the success
     * "message", since nothing puts that key earlier; an "error" key is added as well when any
     * server returns false or throws. Empty input lists give only the error.
     */
    public static Map addEventsForMonitoring(List<String> eventsList, List<String> vCenterMOList){
        Map toReturn = new HashMap();
        if(eventsList.isEmpty() || vCenterMOList.isEmpty()){
            toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
            return toReturn;
        }
        for(String vcMO : vCenterMOList){
            try {
                boolean added = addEventsForvCenter(eventsList, vcMO);
                if(!added){
                    toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
                }
            }catch (Exception e){
                toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
                e.printStackTrace();
            }
        }
        if(!toReturn.containsKey("message")){
            toReturn.put("message",NmsUtil.GetString("webclient.vmware.events.associate.success"));
        }
        return toReturn;
    }

    /**
     * Maps each named template event to the server, adding mapping rows or updating changed ones,
     * audits each changed name and refreshes the server's in-memory desired events. Returns false
     * only when the server name or the template is missing.
     */
    public static boolean addEventsForvCenter(List<String> eventsList,String vcMOName) throws Exception {
        Long vcId  = getvCenterId(vcMOName);
        if(vcId == null){
            return Boolean.FALSE;
        }
        DataObject eventsDO = VMwareDBUtil.getInstance().getEventsvCenterMappings(vcId);
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        if(defEventsDO == null || defEventsDO.isEmpty()){
            return Boolean.FALSE;
        }
        if(eventsDO == null || eventsDO.isEmpty()){
            eventsDO = new WritableDataObject();
        }
        // Audit entries are filed under the server's MOID with level 3.
        Long opId = (Long) auditOperations.get("webclient.audit.associatevmevent");
        String desc="";
        int level = 3;
        String moID = Long.toString(MODBUtil.getInstance().getMoID(vcMOName));
        List<String> toAudit = new ArrayList<>();
        boolean isChanged = Boolean.FALSE;
        for(String eventName : eventsList){
            boolean newOrUpdated = false;
            Criteria eveCrit = new Criteria(new Column("VwEventTemplate","EVENT_NAME"),eventName,0);
            Iterator<Row> eventsIterator = defEventsDO.getRows("VwEventTemplate",eveCrit);
            // Names not found in the template are skipped without notice.
            if(eventsIterator.hasNext()){
                Row eveTRow = eventsIterator.next();
                Long eveId = (Long) eveTRow.get("EVENT_ID");
                String severity = (String) eveTRow.get("SEVERITY");
                Criteria cri = new Criteria(new Column("VwEventMapping","EVENT_ID"),eveId,0);
                Iterator<Row> associatedIter = eventsDO.getRows("VwEventMapping",cri);
                // For an existing mapping, when its stored severity differs from the template's,
                // the row is rewritten with getSeverityType applied to the mapping's own value and
                // counted as changed; a new mapping takes the template severity.
                if(associatedIter.hasNext()){
                    Row updtRow = associatedIter.next();
                    String sev = (String) updtRow.get("SEVERITY");
                    if(!sev.equals(severity)){
                        updtRow.set("SEVERITY",VMwareEventUtil.getSeverityType(sev));
                        eventsDO.updateRow(updtRow);
                        isChanged = Boolean.TRUE;
                        newOrUpdated = true;
                    }
                }else{
                    Row addRow = new Row("VwEventMapping");
                    addRow.set("EVENT_ID",eveId);
                    addRow.set("VCENTER_ID",vcId);
                    addRow.set("SEVERITY",VMwareEventUtil.getSeverityType(severity));
                    eventsDO.addRow(addRow);
                    isChanged = Boolean.TRUE;
                    newOrUpdated = true;
                }
            }
            if(newOrUpdated){
                toAudit.add(eventName);
            }
        }
        // Nothing is written or audited when no row changed; the in-memory desired-events map for
        // the server is rebuilt only after a write.
        if(isChanged){
            DataAccess.update(eventsDO);
            try{
                for (String eventName:toAudit) {
                    desc = eventName +"-"+NmsUtil.GetString("webclient.audit.event.associate.success");
                    AuditUtil.getInstance().doAudit(opId,desc,level,moID);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            VMwareEventUtil.setDesiredEventsForvCenter(vcMOName, getvCenterDesiredEvents(vcId));
        }
        // True whenever the server and template exist, even if no name matched.
        return Boolean.TRUE;
    }

    /**
     * Changes the template severity for every server at once; false on any exception.
     */
    public static boolean updateEventSeverity(String eveName,String severity){
        try {
            VMwareDBUtil.getInstance().updateEventSeverity(eveName,VMwareEventUtil.getSeverityType(severity));
            return Boolean.TRUE;
        }catch (Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Audits each name only after the DB delete reports success, filing the entries with MOID
     * "-1".
     */
    public static boolean deleteVMwareEvents(List<String> eventslist){
        try{
            Long opId = (Long) auditOperations.get("webclient.audit.deletevmeventtemplate");
            String desc = "-"+NmsUtil.GetString("webclient.audit.eventtemplate.delete.success");
            int level = 3;
            String moID = "-1";
            if(VMwareDBUtil.getInstance().deleteTemplateEvents(eventslist)){
                for(String eveName : eventslist){
                    AuditUtil.getInstance().doAudit(opId,eveName+desc,level,moID);
                }
                return Boolean.TRUE;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Removes the server's mappings for the named events, audits each name under the server's MOID
     * and refreshes its in-memory desired events; false when the server is unknown or the delete
     * fails.
     */
    public static boolean dissociateEventsFromDevice(List<String> eventslist, String vcMOName){
        try {
            Long opId = (Long) auditOperations.get("webclient.audit.dissociatevmevent");
            String desc = "-"+NmsUtil.GetString("webclient.audit.event.dissociate.success");
            int level = 3;
            String moID = Long.toString(MODBUtil.getInstance().getMoID(vcMOName));
            Long vCenterId = getvCenterId(vcMOName);
            if(vCenterId==null){
                return Boolean.FALSE;
            }
            if(VMwareDBUtil.getInstance().dissociateEventsFromDevice(eventslist,vCenterId)){
                try{
                    for(String eveName : eventslist){
                        AuditUtil.getInstance().doAudit(opId,eveName+desc,level,moID);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                VMwareEventUtil.setDesiredEventsForvCenter(vcMOName,getvCenterDesiredEvents(vCenterId));
                return Boolean.TRUE;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * After the DB change the server's desired-events map is rebuilt so the new severity takes
     * effect.
     */
    public static boolean updateDeviceEventSeverity(String vcMOName, String eveName,String severity){
        try{
            Long vCenterId = getvCenterId(vcMOName);
            if(vCenterId==null){
                return Boolean.FALSE;
            }
            VMwareDBUtil.getInstance().updateDeviceEventSeverity(vCenterId,eveName,VMwareEventUtil.getSeverityType(severity));
            VMwareEventUtil.setDesiredEventsForvCenter(vcMOName,getvCenterDesiredEvents(vCenterId));
            return Boolean.TRUE;
        }catch (Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Turns requested link names into entity and link lists; an empty list means every link via
     * the one-argument overload. Example: ["VMToDatastore"] → entities VirtualMachine and
     * Datastore, no host links, VM links to Datastore. Names not listed here are ignored.
     */
    public static Map getvCenterRelationshipMappings(String vcMOName,List<String> linksType){
        if(linksType.isEmpty()){
            return getvCenterRelationshipMappings(vcMOName);
        }else{
            List<String> entList = new ArrayList<>();
            List<String> hostMaps = new ArrayList<>();
            List<String> vmMaps = new ArrayList<>();
            entList.add("HostSystem");
            entList.add("VirtualMachine");
            for(String type : linksType){
                if(type.equals("HostToVM")){
                    hostMaps.add("VirtualMachine");
                }else if(type.equals("HostToDatastore")){
                    entList.add("Datastore");
                    hostMaps.add("Datastore");
                }else if(type.equals("HostToNetwork")){
                    entList.add("Network");
                    hostMaps.add("Network");
                }else if(type.equals("VMToNetwork")){
                    entList.add("Network");
                    vmMaps.add("Network");
                }else if(type.equals("VMToDatastore")){
                    entList.add("Datastore");
                    vmMaps.add("Datastore");
                }
            }
            // HostSystem stays only when some host link was asked for; VirtualMachine stays when a
            // VM link exists or HostToVM needs VMs as targets.
            if(hostMaps.isEmpty()){
                entList.remove("HostSystem");
            }
            if(vmMaps.isEmpty() && !hostMaps.contains("VirtualMachine")){
                entList.remove("VirtualMachine");
            }
            return getvCenterRelationshipMappings(vcMOName,entList,hostMaps,vmMaps);
        }
    }

    /**
     * Default view: every entity type and every host and VM link type.
     */
    public static Map getvCenterRelationshipMappings(String vcMOName){
        List<String> entList = new ArrayList<String>(Arrays.asList("HostSystem","VirtualMachine", "Network","Datastore","DistributedVirtualPortgroup"));
        List<String> hostMaps = new ArrayList<String>(Arrays.asList("VirtualMachine","Network","Datastore","DistributedVirtualPortgroup"));
        List<String> vmMaps = new ArrayList<String>(Arrays.asList("Network","Datastore","DistributedVirtualPortgroup"));
        return getvCenterRelationshipMappings(vcMOName,entList, hostMaps, vmMaps);
    }


	/**
	 * Builds graph data for one server: ENTITY_DETAILS maps entity id → Properties (type, names,
	 * status, then xVal/yVal from the layout), LINKS maps link name → list of {START_ID, END_ID},
	 * VMLINKS maps host id → its VM ids. An empty entity DataObject, or an error before the end,
	 * gives an empty map.
	 */
	public static Map getvCenterRelationshipMappings(String vcMOName,List<String> entityLists,List<String> hostMapsList,List<String> vmMapsList) {
		Map toRet = new HashMap();
		Long vCenterId = getvCenterId(vcMOName);
		try {

			DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId,entityLists);
			DataObject hostMapsDO = VMwareDBUtil.getInstance().getvCenterHostRelationsDO(vCenterId);
			DataObject vmMapsDO = VMwareDBUtil.getInstance().getvCenterVMRelationsDO(vCenterId);
			//Host-VM, Host-DS and Host-NW maps to show the VM counts and related mappings
			if(entitiesDO.isEmpty()) {
				return toRet;
			}

			// Id 0 stands for the server node so it can be linked and laid out with the entities;
			// it is removed again before returning.
			Long vcDummyId = new Long(0l);
			Map<Long,Properties> entityDetails = new HashMap<Long,Properties>(); //key-entityID, Properties of 'Entity'.(Properties -> refid, entity others like name, id etc)
			DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
			if(vcDO != null && !vcDO.isEmpty()) {
				Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
				if(vcRow.hasNext()){
					Row vcR = vcRow.next();
					Properties detail = new Properties();
					detail.put("VCENTER_ID",vCenterId);
					detail.setProperty("isvCenter","true");
					detail.put("ENTITY_ID",vcDummyId);
					detail.setProperty("ENTITY_TYPE","vCenter");
					Long vcMOID = (Long)vcR.get("MOID");
					Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS","MOID"),vcMOID,0);
					Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
					if(vcMORow.hasNext()) {

						detail.setProperty("DISPLAY_NAME", (String)vcMORow.next().get("DISPLAYNAME"));
					}
					entityDetails.put(vcDummyId, detail);
				}
			}

			Map tempMap = new HashMap<Long,List<Long>>();

			Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");
			Map<String,List<Map<String, Long>>> parentToChildLinks = new HashMap<String,List<Map<String, Long>>>(); 

			List<Map<String, Long>> vcTypeLinks = new ArrayList<Map<String, Long>>();
			String chkVCLinkType = null;
			// Only one entity type is linked straight to the server node: hosts when they are in
			// the list, otherwise VMs, otherwise none.
			if(entityLists.contains("HostSystem")) {

				chkVCLinkType = "HostSystem";
			}
			else if(entityLists.contains("VirtualMachine")) {
				chkVCLinkType = "VirtualMachine";
			}
			while(entityRows.hasNext()) {

				Row entRow = entityRows.next();
				Long entId = (Long)entRow.get("ENTITY_ID");
				String entType = (String) entRow.get("ENTITY_TYPE");
				Long moId = (Long) entRow.get("MOID");
				Properties detail = new Properties();
				detail.put("ENTITY_ID",entId);
				detail.setProperty("ENTITY_REFID", (String)entRow.get("ENTITY_REFID"));
				detail.setProperty("DISPLAY_NAME", (String)entRow.get("ENTITY_NAME"));

				detail.setProperty("ENTITY_TYPE", entType);

				Criteria moCrit = new Criteria(new Column("ManagedObject","MOID"),moId,0);
				Iterator<Row> moRows = entitiesDO.getRows("ManagedObject",moCrit);
				// The MO's display name replaces ENTITY_NAME when the entity is mapped; unmapped
				// entities get status "9".
				if(moRows.hasNext()) {
					Row mR = moRows.next();
					detail.setProperty("NAME", (String) mR.get("NAME"));
					detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
					detail.setProperty("STATUS", (mR.get("STATUS"))+"");
				}				
				else {
					detail.setProperty("STATUS", "9");


				}
				if(chkVCLinkType != null && chkVCLinkType.equals(entType)) {

					Map link = new HashMap(2);
					link.put("START_ID",vcDummyId);
					link.put("END_ID",entId);
					vcTypeLinks.add(link);
				}
				entityDetails.put(entId, detail);
			}
			// Server links take part in the layout but are removed from LINKS before returning.
			parentToChildLinks.put("vCenterLinks", vcTypeLinks);
			//Check for Host's relationship
			if(hostMapsDO != null && !hostMapsDO.isEmpty()) {
				for (String rType : hostMapsList) {

					// Link name comes from parentChildLinksMap, e.g. HostSystem → Network gives
					// "HostToNetwork"; "HostLinks" is used when there is none.
					String linkType = getLinkTypeForEntity("HostSystem",rType);
					if(linkType == null) {

						linkType = "HostLinks";
					}
					// The props table of the related type picks the map table; a type that is not
					// in entityLists gets no links and is skipped.
					String tbl = entityPropsTables.get(rType);
					String mapTbl = null;
					if(tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
						mapTbl="VwHostNetworkMap";
					}
					else if(tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
						mapTbl="VwHostDatastoreMap";
					}
					else if(tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
						mapTbl="VwHostDVPortGroupMap";
					}
					else if(tbl.equals("VwVMProps") && entityLists.contains("VirtualMachine")) {
						// Host-to-VM links come from VwVMProps rows, whose VHOST_ID points at the
						// host and VM_ID at the VM.
						mapTbl="VwVMProps";
					}
					if(mapTbl == null) { //Conditions don't match
						continue;
					}

					String rCol = entityPropsPKMap.get(rType);
					List<Map<String,Long>> hostTypeLinks = new ArrayList<Map<String,Long>>();
					Iterator<Row> rTypeMaps = hostMapsDO.getRows(mapTbl);
					while(rTypeMaps.hasNext()) {
						Row rRow = rTypeMaps.next();
						Long hId = (Long)rRow.get("VHOST_ID");
						List<Long> hChilds = Collections.EMPTY_LIST;

						Map link = new HashMap(2);
						Long entId = (Long)rRow.get(rCol);
						link.put("START_ID",hId);
						link.put("END_ID",entId);
						hostTypeLinks.add(link);

						// Host-to-VM pairs are also grouped by host id for VMLINKS, e.g. host 7
						// with VMs 21 and 22 → {7: [21, 22]}.
						if(mapTbl.equals("VwVMProps")) {

							List childs = Collections.EMPTY_LIST;
							if(tempMap.containsKey(hId)) {
								childs = (List)tempMap.get(hId);
							}
							else {
								childs = new ArrayList();
							}
							childs.add(entId);
							tempMap.put(hId, childs);
						}
					}
					parentToChildLinks.put(linkType, hostTypeLinks);
				}
			}

			// VM links: each map table row gives VM_ID as start and the related type's key column
			// as end.
			if(vmMapsDO != null && !vmMapsDO.isEmpty()) {
				for (String rType : vmMapsList) {

					String linkType = getLinkTypeForEntity("VirtualMachine",rType);
					if(linkType == null) {

						linkType = "VMLinks";
					}
					String tbl = entityPropsTables.get(rType);
					String mapTbl = null;
					if(tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
						mapTbl="VwVMNetworkMap";
					}
					else if(tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
						mapTbl="VwVMDatastoreMap";
					}
					else if(tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
						mapTbl="VwVMDVPortGroupMap";
					}
					
					if(mapTbl == null) { //Conditions don't match
						continue;
					}

					String rCol = entityPropsPKMap.get(rType);
					List<Map<String,Long>> vmTypeLinks = new ArrayList<Map<String,Long>>();
					Iterator<Row> rTypeMaps = vmMapsDO.getRows(mapTbl);
					while(rTypeMaps.hasNext()) {
						Row rRow = rTypeMaps.next();
						Long vId = (Long)rRow.get("VM_ID");	
						Map link = new HashMap(2);
						link.put("START_ID",vId);
						link.put("END_ID",(Long)rRow.get(rCol));
						vmTypeLinks.add(link);
					}

					parentToChildLinks.put(linkType, vmTypeLinks);

				}
			}

			// All link lists are flattened for the layout; the server dummy is still in
			// entityDetails here so its edges have a node.
			List<Map<String, Long>> linksCO = new ArrayList<Map<String, Long>>();
			for(String linkType : parentToChildLinks.keySet()) {

				List<Map<String, Long>> linksMap=parentToChildLinks.get(linkType);
				linksCO.addAll(linksMap);
			}

			// The layout writes xVal and yVal into the same Properties objects held in
			// entityDetails, so the returned list is not needed.
			getResponseWithCoordinates(entityDetails, linksCO);
			entityDetails.remove(vcDummyId);
			parentToChildLinks.remove("vCenterLinks");
			toRet.put("ENTITY_DETAILS", entityDetails);
			toRet.put("LINKS", parentToChildLinks);
			toRet.put("VMLINKS", tempMap);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
	

	
	/**
	 * Null when either type is not registered; an unknown start type raises NullPointerException
	 * inside the try, which is printed before returning null.
	 */
	private static String getLinkTypeForEntity(String startType,String endType) {

		try {

			return parentChildLinksMap.get(startType).get(endType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Writes entities and links as an undirected GraphML document and lays it out. Node ids are
	 * 1..n in the map's iteration order, and each link's entity ids are translated to node ids
	 * through entityIdToMapSrcMaps, e.g. entities 0, 15 and 21 seen in that order become nodes 1,
	 * 2 and 3.
	 */
	public static List<Properties> getResponseWithCoordinates(Map<Long, Properties> entityDetails, List<Map<String,Long>> linksForCoordinates) 
	{

		StringBuilder layoutXML=new StringBuilder();
		layoutXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n\r");
		layoutXML.append("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"> \n\r");
		layoutXML.append("<graph edgedefault=\"undirected\"> \n\r");
		layoutXML.append(" <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/> \n\r");
		layoutXML.append(" <key id=\"type\" for=\"node\" attr.name=\"type\" attr.type=\"string\"/> \n\r");
		layoutXML.append(" <key id=\"size\" for=\"node\" attr.name=\"size\" attr.type=\"int\"/> \n\r");
		layoutXML.append(" <key id=\"entityid\" for=\"node\" attr.name=\"entityid\" attr.type=\"long\"/> \n\r");

		int i=1;
		Map entityIdToMapSrcMaps = new HashMap(entityDetails.size());
		for(Long entId : entityDetails.keySet()) {

			Properties eDetail = entityDetails.get(entId);
			
			// Names are HTML-escaped so characters such as & and < keep the XML well-formed.
			String entName = StringEscapeUtils.escapeHtml4(eDetail.getProperty("DISPLAY_NAME"));
			layoutXML.append("<node id=\"").append(i).append("\"> \n\r");
			layoutXML.append("<data key=\"name\">").append(entName).append("</data>\n\r");
			layoutXML.append("<data key=\"type\">").append(eDetail.getProperty("ENTITY_TYPE")).append("</data>\n\r");
			// Every node gets size 100, so DataSizeAction draws all nodes alike.
			layoutXML.append("<data key=\"size\">").append("100").append("</data>\n\r");
			layoutXML.append("<data key=\"entityid\">").append(entId).append("</data>\n\r");
			layoutXML.append("</node>\n\r");
			entityIdToMapSrcMaps.put(entId, i);
			i++;
		}

		for(Map<String,Long> startEndMap: linksForCoordinates){

			Long pId = startEndMap.get("START_ID");
			Long cId = startEndMap.get("END_ID");
			layoutXML.append("<edge source=\"").append(entityIdToMapSrcMaps.get(pId)).append("\" target=\"").append(entityIdToMapSrcMaps.get(cId)).append("\"> </edge>\n\r");
		}
		
		layoutXML.append("</graph> \n\r </graphml>\n\r");

		return getCoordinates(layoutXML.toString(), entityDetails);
	}

	/**
	 * Reads the GraphML into a prefuse graph, runs a radial tree layout and stores each node's
	 * shifted position as xVal/yVal strings in the Properties of its entity id. Returns all
	 * Properties of the map, or null on any exception.
	 */
	public static List<Properties> getCoordinates(String xmlString, Map<Long, Properties> entIdToPropsMap) {

		try {

			ByteArrayInputStream stream = new ByteArrayInputStream(xmlString.getBytes());
			Graph graph = new GraphMLReader().readGraph(stream);
			Visualization vis = new Visualization();
			vis.add("graph", graph);
			vis.setInteractive("graph.edges", null, false);
			ActionList draw = new ActionList();
			DataSizeAction dsa = new DataSizeAction("graph.nodes", "size");
			draw.add(dsa);
			vis.putAction("draw", draw);
			// The layout action list runs with a 15 ms duration; RadialTreeLayout is given 200 as
			// its radius argument.
			ActionList layout = new ActionList(15L);
			RadialTreeLayout radialLayOut = new RadialTreeLayout("graph", 200);
			layout.add(radialLayOut);
			layout.add(new RepaintAction());
			Display display = new Display(vis);
			vis.putAction("layout", layout);
			vis.run("draw");
			vis.run("layout");

			// Positions are waited for before they are read, since they may still be zero right
			// after run.
			waitTillFindCellPosition(vis);
			Iterator it = vis.getGroup("graph.nodes").tuples();
			// Minimum x and y start at 0, so only negative coordinates shift the picture; each
			// node is then moved by -min + 25. Example: minimum x -180 puts that node at x 25 and
			// a node at x 20 at 225.
			double addX = 0.0d;
			double addY = 0.0d;
			while (it.hasNext()) {
				VisualItem item = (VisualItem) it.next();
				double x = item.getX();
				double y = item.getY();
				if (x < addX) {
					addX = x;
				}
				if (y < addY) {
					addY = y;
				}
			}

			it = vis.getGroup("graph.nodes").tuples();
			while (it.hasNext()) {

				VisualItem item = (VisualItem) it.next();
				Long entId = item.getLong("entityid");
				String entName = item.getString("name");
				// The entity id stored in the graph node finds the matching Properties;
				// coordinates are saved as strings.
				Properties prop = entIdToPropsMap.get(item.getLong("entityid"));
				prop.setProperty("xVal", item.getX()-addX+25+"");
				prop.setProperty("yVal", item.getY()-addY+25+"");
			}
			List respList = new ArrayList();
			respList.addAll(entIdToPropsMap.values());
			return respList;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Polls up to 60 times with a one-second sleep until the first or second node has both x and y
	 * non-zero, and returns at once when there are no nodes. It therefore waits at most about a
	 * minute and then lets the caller read whatever positions exist.
	 */
	public static void waitTillFindCellPosition(Visualization vis) {
		try {
			for (int i = 0; i < 60; i++) {
				Iterator it = vis.getGroup("graph.nodes").tuples();
				if (it.hasNext()) {
					VisualItem item = (VisualItem) it.next();
					double x;
					double y;
					
					x = item.getX();
					y = item.getY();
					if (x != 0.0d && y != 0.0d) {
						break;
					}

					if(it.hasNext()) {//Also check a second node before treating the layout as not yet placed
						VisualItem secItem = (VisualItem) it.next();
						double x1;
						double y1;
						
						x1 = secItem.getX();
						y1 = secItem.getY();
						if (x1 != 0.0d && y1 != 0.0d) {
							break;
						}
					}
				}
				else { //No nodes

					break;
				}
				Thread.sleep(1000*1);
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}
	
	/**
	 * Graph data for one host: the host, its server node unless the server is itself a standalone
	 * host, and the VMs, networks, datastores and port groups linked to that host. Only ids that
	 * appear in a link, plus the server dummy, are kept in ENTITY_DETAILS.
	 */
	public static Map getHostRelationshipMappings(Long vHostId) {

		List<String> entityLists = new ArrayList<String>(Arrays.asList("HostSystem","VirtualMachine", "Network","Datastore", "DistributedVirtualPortgroup"));
		List<String> hostMaps = new ArrayList<String>(Arrays.asList("VirtualMachine", "Network","Datastore", "DistributedVirtualPortgroup"));
		Map toRet = new HashMap();
		try {
			DataObject hostMapsDO = VMwareDBUtil.getInstance().getHostRelationsDO(vHostId);
			if (hostMapsDO == null || hostMapsDO.isEmpty()) {
				return toRet;
			}

			// The host's own row supplies the server id used to fetch all candidate entities.
			Long vCenterId = null;
			Iterator<Row> hR = hostMapsDO.getRows("VwHOSTPROPS");
			if(hR.hasNext()) {

				vCenterId = (Long)hR.next().get("VCENTER_ID");
			}

			DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);

			if (entitiesDO == null || entitiesDO.isEmpty()) {

				return toRet;
			}

			Long vcDummyId = new Long(0l);
			Map<Long, Properties> entityDetails = new HashMap<Long, Properties>(); // key-entityID, Properties of 'Entity'.(Properties -> refid, entity others like name, id etc)
			boolean isESXMonitoring = Boolean.FALSE;
			DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
			if (vcDO != null && !vcDO.isEmpty()) {
				Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
				if (vcRow.hasNext()) {
					Row vcR = vcRow.next();
					String vcProdType = (String)vcR.get("PRODUCT_TYPE");
					String vcApiType = (String)vcR.get("VCENTER_APITYPE");
					if(!vcProdType.equals("vpx") || !vcApiType.equals("VirtualCenter")) {//Condition check is choosed based on vCenter and ESXHost Production types differences
						isESXMonitoring = Boolean.TRUE;
					}
					// A standalone host gets no server node and no server link.
					if(!isESXMonitoring) {			
						Properties detail = new Properties();
						detail.put("VCENTER_ID", vCenterId);
						detail.setProperty("isvCenter", "true");
						detail.put("ENTITY_ID", vcDummyId);
						detail.setProperty("ENTITY_TYPE", "vCenter");
						Long vcMOID = (Long) vcR.get("MOID");
						Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMOID, 0);
						Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
						if (vcMORow.hasNext()) {
							detail.setProperty("DISPLAY_NAME", (String) vcMORow.next().get("DISPLAYNAME"));
						}
						entityDetails.put(vcDummyId, detail);
					}
	
				}
			}

			List<Map<String, Long>> vctypeVsLinks = new ArrayList<Map<String, Long>>();
			Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");

			while (entityRows.hasNext()) {

				Row entRow = entityRows.next();
				Long entId = (Long) entRow.get("ENTITY_ID");
				String entType = (String) entRow.get("ENTITY_TYPE");
				Long moId = (Long) entRow.get("MOID");
				Properties detail = new Properties();
				detail.put("ENTITY_ID", entId);
				detail.setProperty("ENTITY_REFID", (String) entRow.get("ENTITY_REFID"));
				detail.setProperty("DISPLAY_NAME", (String) entRow.get("ENTITY_NAME"));

				detail.setProperty("ENTITY_TYPE", entType);

				Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moId, 0);
				Iterator<Row> moRows = entitiesDO.getRows("ManagedObject", moCrit);
				if (moRows.hasNext()) {
					Row mR = moRows.next();
					detail.setProperty("NAME", (String) mR.get("NAME"));
					detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
				}
				// Only this host is linked to the server node.
				if (entType.equals("HostSystem") && entId.equals(vHostId)) {
					if(!isESXMonitoring) {
						Map link = new HashMap(2);
						link.put("START_ID", vcDummyId);
						link.put("END_ID", entId);
						vctypeVsLinks.add(link);
					}
				}
				entityDetails.put(entId, detail);
			}

			Map<String, List<Map<String, Long>>> parentToChildLinks = new HashMap<String, List<Map<String, Long>>>();
			if(!isESXMonitoring) {
				parentToChildLinks.put("vCenterToHost", vctypeVsLinks);
			}
			// Ids seen in links; the dummy id is always included, and ids may repeat since only
			// the host id is checked before adding.
			List<Long> neededDetails = new ArrayList<Long>();
			neededDetails.add(vcDummyId);
			// Check for Host's relationship
			if (hostMapsDO != null && !hostMapsDO.isEmpty()) {
				for (String rType : hostMaps) {

					String linkType = getLinkTypeForEntity("HostSystem", rType);
					if (linkType == null) {

						linkType = "HostLinks";
					}
					String tbl = entityPropsTables.get(rType);
					String mapTbl = null;
					if (tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
						mapTbl = "VwHostNetworkMap";
					} else if (tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
						mapTbl = "VwHostDatastoreMap";
					} else if (tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
						mapTbl = "VwHostDVPortGroupMap";
					}else if(tbl.equals("VwVMProps") && entityLists.contains("VirtualMachine")) {
						mapTbl="VwVMProps";
					}
					
					if (mapTbl == null) { // Conditions don't match
						continue;
					}

					String rCol = entityPropsPKMap.get(rType);
					List<Map<String, Long>> hostTypeLinks = new ArrayList<Map<String, Long>>();
					Iterator<Row> rTypeMaps = hostMapsDO.getRows(mapTbl);
					while (rTypeMaps.hasNext()) {
						Row rRow = rTypeMaps.next();
						Long hId = (Long) rRow.get("VHOST_ID");
						if(!neededDetails.contains(hId)) {
							neededDetails.add(hId);
						}
						neededDetails.add((Long)rRow.get(rCol));
						Map link = new HashMap(2);
						link.put("START_ID", hId);
						link.put("END_ID", (Long) rRow.get(rCol));
						hostTypeLinks.add(link);
					}
					parentToChildLinks.put(linkType, hostTypeLinks);
				}
			}

			//filter out unneeded entity details
			Map<Long, Properties> entDetails = new HashMap<Long, Properties>();
			for(Long id: entityDetails.keySet()) {
				if(neededDetails.contains(id)) {
					entDetails.put(id, entityDetails.get(id));
				}
			}
			
			List<Map<String, Long>> linksCO = new ArrayList<Map<String, Long>>();
			for (String linkType : parentToChildLinks.keySet()) {

				List<Map<String, Long>> linksMap = parentToChildLinks.get(linkType);
				linksCO.addAll(linksMap);
			}

			getResponseWithCoordinates(entDetails, linksCO);
			toRet.put("ENTITY_DETAILS", entDetails);
			toRet.put("LINKS", parentToChildLinks);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}




    
    /**
     * Graph data for one VM: its host, the networks, datastores and port groups it uses, and the
     * server node unless the server is a standalone host. ENTITY_DETAILS keeps only ids that
     * appear in a link plus the VM itself and the dummy.
     */
    public static Map getVMRelationshipMappings(Long vmId) {
        List<String> entityLists = new ArrayList<>(Arrays.asList("HostSystem", "VirtualMachine", "Network", "Datastore", "DistributedVirtualPortgroup"));
        List<String> vmMapsList = new ArrayList<>(Arrays.asList("HostSystem", "Network", "Datastore", "DistributedVirtualPortgroup"));
        
        Map toRet = new HashMap();
        try {
            DataObject vmMapsDO = VMwareDBUtil.getInstance().getVMRelationsDO(vmId);
            if (vmMapsDO == null || vmMapsDO.isEmpty()) {
                return toRet;
            }
            
            Long vCenterId = null;
            Long vHostId = null;
            Iterator<Row> vR = vmMapsDO.getRows("VwVMProps");
            if (vR.hasNext()) {
                Row r = vR.next();
                vCenterId = (Long) r.get("VCENTER_ID");
                vHostId = (Long) r.get("VHOST_ID");
            }
            
            DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);
            if (entitiesDO == null || entitiesDO.isEmpty()) {
                return toRet;
            }
            
            
            Long vcDummyId = new Long(0); //Dummy ID used for the vCenter node
            
            Map<Long,Properties> entityDetails = new HashMap<>();
            Map<String, List> parentToChildLinks = new HashMap<>();
            
            //Adding vResources and vCenter link Maps - Start
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            boolean isESXMonitoring  = Boolean.FALSE;
            if (vcDO != null && !vcDO.isEmpty()) {
                Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
                if (vcRow.hasNext()) {
                    Row vcR = vcRow.next();
                    String vcProdType = (String) vcR.get("PRODUCT_TYPE");
                    String vcApiType = (String) vcR.get("VCENTER_APITYPE");
                    if (!vcProdType.equals("vpx") || !vcApiType.equals("VirtualCenter")) { //Avoiding ESX case
                        isESXMonitoring = Boolean.TRUE;
                    }
                    if (!isESXMonitoring) {
                        Properties detail = new Properties();
                        detail.put("VCENTER_ID", vCenterId);
                        detail.setProperty("isvCenter", "true");

                        detail.put("ENTITY_ID", vcDummyId);
                        detail.setProperty("ENTITY_TYPE", "vCenter");

                        //Need VC MO Name
                        Long vcMOID = (Long) vcR.get("MOID");
                        Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMOID, 0);
                        Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
                        if (vcMORow.hasNext()) {
                            detail.setProperty("DISPLAY_NAME", (String) vcMORow.next().get("DISPLAYNAME"));
                        }
                        entityDetails.put(vcDummyId, detail);
                    }
                }
            }
            
            
            
            //vCenter link host used for VM mDetails
            String chkVCLinkType = null;
            // entityLists always contains HostSystem here, so the server node is linked to this
            // VM's host.
            if(entityLists.contains("HostSystem")){
                chkVCLinkType = "HostSystem";}
            else{
                chkVCLinkType = "VirtualMachine";}
            
            
            List<Map<String, Long>> vctypeVsLinks = new ArrayList<>();
            Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");
            while (entityRows.hasNext()) {
                Row entRow = entityRows.next();
                Long entId = (Long) entRow.get("ENTITY_ID");
                String entType = (String) entRow.get("ENTITY_TYPE");
                Long moId = (Long) entRow.get("MOID");
                
                Properties detail = new Properties();
                detail.put("ENTITY_ID", entId);
                detail.setProperty("ENTITY_REFID", (String) entRow.get("ENTITY_REFID"));
                detail.setProperty("DISPLAY_NAME", (String) entRow.get("ENTITY_NAME"));
                detail.setProperty("ENTITY_TYPE", entType);
                
                Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moId, 0);
                Iterator<Row> moRows = entitiesDO.getRows("ManagedObject", moCrit);
                if (moRows.hasNext()) {
                    Row mR = moRows.next();
                    detail.setProperty("NAME", (String) mR.get("NAME"));
                    detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
                }
                // The server link targets the VM's host or the VM itself, and is skipped for a
                // standalone host.
                if (chkVCLinkType.equals(entType) && (entId.equals(vHostId) || entId.equals(vmId)) && !isESXMonitoring) { //for ESX VM no vcenter child links
                    Map<String, Long> link = new HashMap<>(2);
                    link.put("START_ID", vcDummyId);
                    link.put("END_ID", entId);
                    vctypeVsLinks.add(link);
                }
                entityDetails.put(entId, detail);
            }
            if (!isESXMonitoring) { //-For ESX VM no vcenter child links
                parentToChildLinks.put("vCenterLinks", vctypeVsLinks);
            }
            
            //for skipping unwanted entityDetails
            List<Long> neededDetails = new ArrayList<>();
            // The VM is kept even when it has no links.
            neededDetails.add(vcDummyId);
            neededDetails.add(vmId);
            
            //VM Mappings
            if (vmMapsDO != null && !vmMapsDO.isEmpty()) {
                List<Map<String, Long>> vmLinks = new ArrayList<>();
                
                for (String rType : vmMapsList) {
                    String linkType = null;
                    if (rType.equals("HostSystem")) { //Host to VM link
                        linkType = getLinkTypeForEntity(rType, "VirtualMachine");
                    } else { //VM to other entities
                        linkType = getLinkTypeForEntity("VirtualMachine", rType);
                    }
                    if (linkType == null) {
                        linkType = "VMLinks";
                    }
                    String tbl = (String) entityPropsTables.get(rType);
                    
                    String mapTbl = null;
                    if (tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
                        mapTbl = "VwVMNetworkMap";
                    } else if (tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
                        mapTbl = "VwVMDatastoreMap";
                    } else if (tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
                        mapTbl = "VwVMDVPortGroupMap";
                    } else if(tbl.equals("VwHOSTPROPS") && entityLists.contains("HostSystem")){
                        mapTbl = "VwVMProps";
                    }
                    if (mapTbl == null) {
                        continue;
                    }
                    String rCol = (String) entityPropsPKMap.get(rType);
                    List<Map<String, Long>> vmTypeLinks = new ArrayList<>();
                    Iterator<Row> rTypeMaps = vmMapsDO.getRows(mapTbl);
                    while (rTypeMaps.hasNext()) {
                        Row rRow = (Row) rTypeMaps.next();
                        Map link = new HashMap(2);
                        Long eId = (Long) rRow.get(rCol);
                        
                        // HostSystem rows come from VwVMProps, whose VHOST_ID gives the host, so
                        // that link runs host → this VM; other types run VM → entity.
                        if (rType.equals("HostSystem")) { //Host to VM link
                            neededDetails.add(eId);
                            link.put("START_ID", eId);
                            link.put("END_ID", vmId);
                            vmTypeLinks.add(link);
                        } else { //VM to other entities link
                            neededDetails.add((Long) rRow.get(rCol));
                            link.put("START_ID", vmId);
                            link.put("END_ID", (Long) rRow.get(rCol));
                            vmTypeLinks.add(link);
                        }
                    }
                    parentToChildLinks.put(linkType, vmTypeLinks);
                }
            }
            
            Map<Long, Properties> entDetails = new HashMap<>();
            for(Long id: entityDetails.keySet()){
                if(neededDetails.contains(id)){
                    entDetails.put(id, entityDetails.get(id));}
            }
            
            List<Map<String, Long>> linksCO = new ArrayList<>();
            for (String linkType : parentToChildLinks.keySet()) {
                List<Map<String, Long>> linksMap = parentToChildLinks.get(linkType);
                linksCO.addAll(linksMap);
            }
            getResponseWithCoordinates(entDetails, linksCO);

            toRet.put("ENTITY_DETAILS", entDetails);
            toRet.put("LINKS", parentToChildLinks);
            

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * ENTITY_TYPE, ENTITY_ID and ENTITY_NAME of the first mapping row for the MO name; null when
     * absent or on error.
     */
    public static Properties getEntityDetails(String moName) {
        try {
            DataObject entityDO = VMwareDBUtil.getInstance().getVirtualDeviceMODO(moName);
            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if (!entityIter.hasNext()) {
                return null;
            }
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            toRet.put("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
            return toRet;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Type and id only, looked up by MOID; null when absent or on error.
     */
    public static Properties getEntityDetailsMODO(Long eMoid) {
        try {
            DataObject entityDO = VMwareDBUtil.getInstance().getEntityDetailsMODO(eMoid);
            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if (!entityIter.hasNext()) {
                return null;
            }
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            return toRet;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Five counts for a server MO id, returned in order datacenters, clusters, hosts, VMs,
     * datastores. Each entry holds a localized name, the count and a url keyword naming the list
     * to open. On an exception the list is empty, since entries are added only at the end.
     */
    public static List getvCenterPropsCount(long moID) {
        List<Map> vcenterPropsList = new ArrayList<>();
        try {
            List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwVMProps join VwVCENTERPROPS on VwVMProps.VCENTER_ID=VwVCENTERPROPS.VCENTER_ID where VwVCENTERPROPS.MOID=" + moID);
            Map map = (HashMap) vmList.get(0);
            Map vmMap = new HashMap();
            vmMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalvms"));
            vmMap.put("value", map.get("count"));
            vmMap.put("url", "VirtualMachine");

            //Fetching the hosts count
            List hostList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwHOSTPROPS where VCENTER_ID= (select VCENTER_ID from VwVCENTERPROPS where MOID=" + moID + ")");
            map = (HashMap) hostList.get(0);
            Map hostMap = new HashMap();
            hostMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalhosts"));
            hostMap.put("value", map.get("count"));
            hostMap.put("url", "Host");

            //Fetching the datastore count
            List dsList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwDATASTOREPROPS where VCENTER_ID= (select VCENTER_ID from VwVCENTERPROPS where MOID=" + moID + ")");
            map = (HashMap) dsList.get(0);
            Map dsMap = new HashMap();
            dsMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totaldatastores"));
            dsMap.put("value", map.get("count"));
            dsMap.put("url", "DataStores");

            //Fetching no of Datacenter
            List dcList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwENTITYMOMAPPING INNER JOIN VwDATACENTERPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwDATACENTERPROPS.DATACENTER_ID where VwENTITYMOMAPPING.VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS WHERE MOID=" + moID + ")");
            map = (HashMap) dcList.get(0);
            Map dcMap = new HashMap();
            dcMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totaldatacenters"));
            dcMap.put("value", map.get("count"));
            dcMap.put("url", "Datacenter");

            //Fetching no of Cluster
            List clusterList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\"  from VwENTITYMOMAPPING INNER JOIN VwCLUSTERPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwCLUSTERPROPS.CLUSTER_ID  INNER JOIN VwVCENTERPROPS ON VwENTITYMOMAPPING.VCENTER_ID = VwVCENTERPROPS.VCENTER_ID WHERE VwVCENTERPROPS.MOID = " + moID);
            map = (HashMap) clusterList.get(0);
            Map clusterMap = new HashMap();
            clusterMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalclusters"));
            clusterMap.put("value", map.get("count"));
            clusterMap.put("url", "Cluster");

            vcenterPropsList.add(dcMap);
            vcenterPropsList.add(clusterMap);
            vcenterPropsList.add(hostMap);
            vcenterPropsList.add(vmMap);
            vcenterPropsList.add(dsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcenterPropsList;
    }

    /**
     * Four counts by server MO name with fixed English labels, in order datacenters, VMs, hosts,
     * datastores; there is no cluster count. VMs are counted through their mapping rows rather
     * than VwVMProps.VCENTER_ID.
     */
    public static List getvCenterPropsCount(String moName) {
        List<Map> vcenterPropsList = new ArrayList<>();
        try {
            // Escape single quotes so the name stays inside its SQL literal
            String safeName = moName == null ? null : moName.replace("'", "''");
            List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwVMProps join VwENTITYMOMAPPING on VwVMProps.VM_ID=VwENTITYMOMAPPING.ENTITY_ID INNER JOIN VwVCENTERPROPS on VwENTITYMOMAPPING.VCENTER_ID=VwVCENTERPROPS.VCENTER_ID JOIN ManagedObject ON VwVCENTERPROPS.MOID=ManagedObject.MOID where ManagedObject.NAME='" + safeName + "'");
            Map map = (HashMap) vmList.get(0);
            Map vmMap = new HashMap();
            vmMap.put("name", "Total VMs");
            vmMap.put("value", map.get("count"));
            vmMap.put("url", "VirtualMachine");

            //Fetching the hosts count
            List hostList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwHOSTPROPS where VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS INNER JOIN ManagedObject on VwVCENTERPROPS.MOID=ManagedObject.MOID where ManagedObject.NAME='" + safeName + "')");
            map = (HashMap) hostList.get(0);
            Map hostMap = new HashMap();
            hostMap.put("name", "Total Hosts");
            hostMap.put("value", map.get("count"));
            hostMap.put("url", "Host");

            //Fetching the datastore count
            List dsList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwDATASTOREPROPS where VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS INNER JOIN ManagedObject on VwVCENTERPROPS.MOID=ManagedObject.MOID where ManagedObject.NAME='" + safeName + "')");
            map = (HashMap) dsList.get(0);
            Map dsMap = new HashMap();
            dsMap.put("name", "Total Datastores");
            dsMap.put("value", map.get("count"));
            dsMap.put("url", "DataStores");

            //Fetching no of Datacenter.
            List dcList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwENTITYMOMAPPING INNER JOIN VwDATACENTERPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwDATACENTERPROPS.DATACENTER_ID where VwENTITYMOMAPPING.VCENTER_ID=(select VCENTER_ID from VwVCENTERPROPS INNER JOIN ManagedObject on VwVCENTERPROPS.MOID=ManagedObject.MOID where ManagedObject.NAME='" + safeName + "')");
            map = (HashMap) dcList.get(0);
            Map dcMap = new HashMap();
            dcMap.put("name", "Total Datacenters");
            dcMap.put("value", map.get("count"));
            dcMap.put("url", "Datacenter");

            vcenterPropsList.add(dcMap);
            vcenterPropsList.add(vmMap);
            vcenterPropsList.add(hostMap);
            vcenterPropsList.add(dsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcenterPropsList;
    }
    
    /**
     * Host details by MO name: hardware, CPU text, memory, power state, VM and datastore counts,
     * and the server's name and display name.
     */
    public static Map getHostDetails(String moName) {
        Map hostMap = new HashMap();
        try {
            DataObject hostDO = VMwareDBUtil.getHostSystemMODO(moName);
            if (!hostDO.isEmpty()) {
                Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
                Row hostRow = hostDO.getRow("VwHOSTPROPS", entityRow);
                if (hostRow != null) {
                    long hostID = (long) hostRow.get("VHOST_ID");
                    hostMap.put("UUID", hostRow.get("UUID"));
                    hostMap.put("VENDOR_NAME", hostRow.get("VENDOR_NAME"));
                    hostMap.put("BUILD_INFO", hostRow.get("BUILD_INFO"));
                    hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                    hostMap.put("HARDWARE_VENDOR", hostRow.get("HARDWARE_VENDOR"));
                    
                    String cpuModel = hostRow.get("CPU_MODEL").toString();
                    hostMap.put("CPU_MODEL", cpuModel);
                    int len = cpuModel.lastIndexOf("@");
                    // Same "cores x speed" text as getVwHostList: the model part after the last
                    // '@'.
                    hostMap.put("CPU_CORES",(int)hostRow.get("CPU_CORES")+" x "+cpuModel.substring(len+1));
                    hostMap.put("HARDWARE_MODEL", hostRow.get("HARDWARE_MODEL"));
                    hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                    hostMap.put("CPU_PACKAGES", hostRow.get("CPU_PACKAGES"));
                    hostMap.put("CPU_THREADS", hostRow.get("CPU_THREADS"));
                    long memCapacity = (long) hostRow.get("MEM_CAPACITY_MB");
                    // Memory above 1023 MB is shown in whole GB, e.g. 1536 → "1 GB " and 65536 →
                    // "64 GB "; smaller values stay in MB, e.g. 512 → "512 MB".
                    hostMap.put("MEM_CAPACITY_MB", (memCapacity > 1023 ? ((memCapacity/1024)+" GB ") : memCapacity +" MB")); 
                    hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                    hostMap.put("NUM_HBA", hostRow.get("NUM_HBA"));
                    hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                    hostMap.put("LASTUPDATEDTIME", hostRow.get("LASTUPDATEDTIME"));
                    hostMap.put("ENTITYNAME",entityRow.get("ENTITY_NAME"));
                    
                    String powerState = hostRow.get("POWER_STATE").toString();
                    if(powerState.equalsIgnoreCase("poweredOn")){
                        powerState = "On";}
                    else if(powerState.equalsIgnoreCase("poweredOff")){
                        powerState = "Off";}
                    else if(powerState.equalsIgnoreCase("standBy")){
                        powerState = "StandBy";}
                    else if(powerState.equalsIgnoreCase("unknown")){
                        powerState = "Unknown";}
                    hostMap.put("POWER_STATE", powerState);
                    hostMap.put("MAINTENANCE_MODE", hostRow.get("MAINTENANCE_MODE"));
                    hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                            
                    //Fetching no of VMs
                    List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwVMProps where VHOST_ID=" + hostID);
                    Map map = (HashMap) vmList.get(0);
                    hostMap.put("TotalVms", map.get("count"));

                    //Fetching the Datastore count
                    List nicList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwHostDatastoreMap where VHOST_ID=" + hostID);
                    map = (HashMap) nicList.get(0);
                    hostMap.put("TotalDataStores", map.get("count"));
                    
                    long vcenterID = (long)hostRow.get("VCENTER_ID");
                    DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcenterID);
                    if(!vcenterDO.isEmpty()){
                        Row vcenterRow = vcenterDO.getRow("VwVCENTERPROPS");
                        Row moRow = vcenterDO.getRow("ManagedObject",vcenterRow);
                        hostMap.put("VCENTERNAME", moRow.get("NAME"));
                        hostMap.put("VCENTERDISPLAYNAME", moRow.get("DISPLAYNAME"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostMap;
    }


  /**
   * Same details as the name-based getHostDetails, looked up by MO id; the server name is added
   * only when the server is a different MO.
   */
  public static Map getHostDetails(long moID){
    Map hostMap=new HashMap();
    
    try{
    DataObject hostDO=VMwareDBUtil.getHostSystemDetails(moID);
    
     if(!hostDO.isEmpty()){
      Row er=hostDO.getRow("VwENTITYMOMAPPING");
      Row hp=hostDO.getRow("VwHOSTPROPS",er);
      
      if(hp!=null){
        long hostID=(Long)hp.get("VHOST_ID");
        long vcid=(Long)hp.get("VCENTER_ID"); 
        hostMap.put("UUID",hp.get("UUID"));
        hostMap.put("VENDOR_NAME",hp.get("VENDOR_NAME"));
        hostMap.put("BUILD_INFO",hp.get("BUILD_INFO"));
        hostMap.put("OS_TYPE",hp.get("OS_TYPE"));
        hostMap.put("HARDWARE_VENDOR",hp.get("HARDWARE_VENDOR"));
        String cpumodel=hp.get("CPU_MODEL").toString();
        hostMap.put("CPU_MODEL",cpumodel);
        int len=cpumodel.lastIndexOf("@");
        hostMap.put("CPU_CORES",(Integer)hp.get("CPU_CORES")+" x "+cpumodel.substring(len+1));
        hostMap.put("HARDWARE_MODEL",hp.get("HARDWARE_MODEL"));
        hostMap.put("CPU_SPEED_MHZ",hp.get("CPU_SPEED_MHZ"));
        hostMap.put("CPU_PACKAGES",hp.get("CPU_PACKAGES"));
        hostMap.put("CPU_THREADS",hp.get("CPU_THREADS"));
        long memcapacity=(Long)hp.get("MEM_CAPACITY_MB");
        hostMap.put("MEM_CAPACITY_MB",memcapacity>1023?memcapacity/1024+ " GB ":memcapacity+" MB");
        hostMap.put("NUM_PNIC",hp.get("NUM_PNIC"));
        hostMap.put("NUM_HBA",hp.get("NUM_HBA"));
        hostMap.put("CONNECTION_STATUS",hp.get("CONNECTION_STATUS"));
        hostMap.put("LASTUPDATEDTIME",hp.get("LASTUPDATEDTIME"));
        hostMap.put("ENTITYNAME",er.get("ENTITY_NAME"));
        String state=hp.get("POWER_STATE").toString();
        if(state.equalsIgnoreCase("poweredOn")){
        state="On";
        }
        else if(state.equalsIgnoreCase("poweredOff")){
        state="Off";
        }
        else if(state.equalsIgnoreCase("standBy")){
          state="StandBy";
        }
        else if(state.equalsIgnoreCase("unknown")){
          state="Unknown";
        }
        hostMap.put("POWER_STATE",state);
        hostMap.put("MAINTENANCE_MODE",hp.get("MAINTENANCE_MODE"));
        hostMap.put("SYSUPTIME",hp.get("SYSUPTIME"));
        
        List l=MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwVMProps where VHOST_ID="+hostID);
        Map map=(HashMap)l.get(0);
        hostMap.put("TotalVms",map.get("count"));
        
         l=MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwHostDatastoreMap where VHOST_ID="+hostID);
        map=(HashMap)l.get(0);
        hostMap.put("TotalDataStores",map.get("count"));
       
        DataObject vcdo=VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcid);

            if(!vcdo.isEmpty()){
              Row vr=vcdo.getRow("VwVCENTERPROPS");
              Row mr=vcdo.getRow("ManagedObject",vr);
              long v=(Long)mr.get("MOID");
             
              // Server names are left out when the server's own MOID equals the passed moID, i.e.
              // when this MO is the registered server itself.
              if(v!=moID ){
                hostMap.put("VCENTERNAME", mr.get("NAME"));
                hostMap.put("VCENTERDISPLAYNAME", mr.get("DISPLAYNAME"));
              }
            }
      }
    }
    
    }
  catch(Exception e){
  
    e.printStackTrace();
  }
  return hostMap;
} 
  /**
   * VM details by MO name, with host and server names. When the host has no MO name, its
   * ENTITY_NAME fills both HOSTNAME and HOSTDISPLAYNAME.
   */
  public static Map getVMDetails(String moName){
   
    Map map=new HashMap();
    
    try{
    DataObject  vmdo=VMwareDBUtil.getVirtualMachineMODO(moName);
    if(!vmdo.isEmpty()){
      Row er=vmdo.getRow("VwENTITYMOMAPPING");
      Row ve=vmdo.getRow("VwVMProps", er);
 
      if(ve!=null){ 
        long vvid=(Long)ve.get("VM_ID");       
        long hostID=(Long)ve.get("VHOST_ID");
        map.put("UUID",ve.get("UUID"));
        map.put("INSTANCE_UUID",ve.get("INSTANCE_UUID"));
        map.put("OS_NAME",ve.get("OS_NAME"));
        map.put("TOOLS_VERSION",ve.get("TOOLS_VERSION"));
        map.put("NUM_VCPU",ve.get("NUM_VCPU"));
        map.put("NUM_VDISK",ve.get("NUM_VDISK")); 
        map.put("NUM_ETHERNET",ve.get("NUM_ETHERNET"));
        String state=ve.get("VM_POWERSTATE").toString();
        if(state.equalsIgnoreCase("poweredOn")){
        state="On";
        }
        else if(state.equalsIgnoreCase("poweredOff")){
        state="Off";
        }
        else if(state.equalsIgnoreCase("suspended")){
        state="Suspended";
        }
        map.put("VM_POWERSTATE",state);
        map.put("VM_CONNECTIONSTATE",ve.get("VM_CONNECTIONSTATE"));
        map.put("MAX_CPU_MHZ",ve.get("MAX_CPU_MHZ"));
        map.put("MAX_MEMORY_MB",ve.get("MAX_MEMORY_MB"));
        map.put("MEM_OVERHEAD_MB",ve.get("MEM_OVERHEAD_MB"));
        // Same GB rule as host memory: 2048 MB → "2 GB ", 1000 MB → "1000 MB".
        int memorysize=(Integer)ve.get("MEMORY_MB");
        map.put("MEMORY_MB",memorysize>1023?memorysize/1024 + " GB ":memorysize+" MB");
        map.put("VM_BOOTUPTIME",ve.get("VM_BOOTUPTIME"));
        map.put("LASTUPDATEDTIME",ve.get("LASTUPDATEDTIME"));
        map.put("ENTITYNAME",er.get("ENTITY_NAME"));
              
        DataObject hdo=VMwareDBUtil.getHostSystemDO(hostID);
        Row hr=hdo.getRow("ManagedObject");
        
        if(hr!=null && hr.get("NAME")!=null){
          map.put("HOSTNAME", hr.get("NAME"));
          map.put("HOSTDISPLAYNAME", hr.get("DISPLAYNAME"));
        }
        else{
          Row br=hdo.getRow("VwENTITYMOMAPPING");
          map.put("HOSTNAME",br.get("ENTITY_NAME"));
          map.put("HOSTDISPLAYNAME",br.get("ENTITY_NAME"));
        }
        
        DataObject vcdo=VMwareDBUtil.getInstance().getEntityvCenterDO(vvid);
        Row vr=vcdo.getRow("VwVCENTERPROPS");
        Row mr=vcdo.getRow("ManagedObject",vr);
        map.put("VCENTERNAME",mr.get("NAME"));
        map.put("VCENTERDISPLAYNAME",mr.get("DISPLAYNAME"));
        
      }
    }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return map;
  }

  /**
   * Same as the name-based getVMDetails plus PATH_NAME; the server names are left out when the
   * server's MO name equals HOSTNAME, i.e. when the VM's host is itself the registered server.
   */
  public static Map getVMDetails(long moID){
    Map map=new HashMap();
    try{
    DataObject vmdo=VMwareDBUtil.getVirtualMachineMODO(moID);
      if(!vmdo.isEmpty()){
           Row er=vmdo.getRow("VwENTITYMOMAPPING");
           Row ve=vmdo.getRow("VwVMProps", er);
           if(ve!=null){
               long vmId=(Long)ve.get("VM_ID");
               long hostId=(Long)ve.get("VHOST_ID");
               map.put("UUID",ve.get("UUID"));
               map.put("INSTANCE_UUID",ve.get("INSTANCE_UUID"));
               map.put("PATH_NAME",ve.get("PATH_NAME"));
               map.put("OS_NAME",ve.get("OS_NAME"));
               map.put("TOOLS_VERSION",ve.get("TOOLS_VERSION"));
               map.put("NUM_VCPU",ve.get("NUM_VCPU"));
               map.put("NUM_VDISK",ve.get("NUM_VDISK")); 
               map.put("NUM_ETHERNET",ve.get("NUM_ETHERNET"));
               String state=ve.get("VM_POWERSTATE").toString();
               
               if(state.equalsIgnoreCase("poweredOn")){
                   state="On";
               }
               else if(state.equalsIgnoreCase("poweredOff")){
                   state="Off";
               }
               else if(state.equalsIgnoreCase("suspended")){
                   state="Suspended";
               }
               map.put("VM_POWERSTATE",state);
               map.put("VM_CONNECTIONSTATE",ve.get("VM_CONNECTIONSTATE"));
               map.put("MAX_CPU_MHZ",ve.get("MAX_CPU_MHZ"));
               map.put("MAX_MEMORY_MB",ve.get("MAX_MEMORY_MB"));
               map.put("MEM_OVERHEAD_MB",ve.get("MEM_OVERHEAD_MB"));
               int memorysize=(Integer)ve.get("MEMORY_MB");
               map.put("MEMORY_MB",memorysize>1023?memorysize/1024 + " GB ":memorysize+" MB");
               map.put("VM_BOOTUPTIME",ve.get("VM_BOOTUPTIME"));
               map.put("LASTUPDATEDTIME",ve.get("LASTUPDATEDTIME"));
               map.put("ENTITYNAME",er.get("ENTITY_NAME"));
               
               DataObject hdo=VMwareDBUtil.getHostSystemDO(hostId);
               Row hr=hdo.getRow("ManagedObject");
               if(hr!=null && hr.get("NAME")!=null){
                   map.put("HOSTNAME",hr.get("NAME"));
                   map.put("HOSTDISPLAYNAME", hr.get("DISPLAYNAME"));
               }
               else{
                   Row br=hdo.getRow("VwENTITYMOMAPPING");
                   map.put("HOSTNAME",br.get("ENTITY_NAME"));
                   map.put("HOSTDISPLAYNAME",br.get("ENTITY_NAME"));
               }
               DataObject vcdo=VMwareDBUtil.getInstance().getEntityvCenterDO(vmId);
               Row vr=vcdo.getRow("VwVCENTERPROPS");
               
               Row mr=vcdo.getRow("ManagedObject",vr);
               if(!map.get("HOSTNAME").equals(mr.get("NAME"))){
                 map.put("VCENTERNAME",mr.get("NAME"));
                 map.put("VCENTERDISPLAYNAME",mr.get("DISPLAYNAME"));
               }
          }
      }
    }
    catch(Exception e){
        e.printStackTrace();
    }
    return map;
  } 
   /**
    * One map per cluster entity in the DataObject for moID, with counts, capacity, effective
    * resources and the DRS and DAS flags.
    */
   public static List<Map> getClusterDetails(long moID){
    List<Map> cluster_list=new ArrayList<Map>();
    try
    {
       DataObject ddo=VMwareDBUtil.getClusterDO(moID);
       
       Iterator ci=ddo.getRows("VwENTITYMOMAPPING");
       
       while(ci.hasNext())
       {
         Map map=new HashMap();
         Row er= (Row)ci.next();
         
         Row dr=ddo.getRow("VwCLUSTERPROPS",er);
         map.put("ENTITY_NAME",er.get("ENTITY_NAME") );
         map.put("NO_OF_HOSTS",dr.get("NO_OF_HOSTS") );
         map.put("NO_OF_DATASTORES",dr.get("NO_OF_DATASTORES") );
         map.put("NO_OF_NETWORKS",dr.get("NO_OF_NETWORKS") );
         map.put("TOTAL_CPU_GHZ",dr.get("TOTAL_CPU_GHZ") );
         map.put("TOTAL_MEMORY_GB",dr.get("TOTAL_MEMORY_GB") );
         map.put("EFFECTIVE_CPU",dr.get("EFFECTIVE_CPU") );
         map.put("EFFECTIVE_MEMORY",dr.get("EFFECTIVE_MEMORY") );
         map.put("DRS_ENABLED",dr.get("DRS_ENABLED") );
         map.put("DAS_ENABLED",dr.get("DAS_ENABLED") );
         // The stored color word becomes a number and its color: green 5, yellow 3, red 1, gray 7,
         // case-insensitive; any other word gives empty strings.
         String s=dr.get("STATUS").toString();
         String status_str="";
         String status="";
         if(s.equalsIgnoreCase("green")){
           status_str=OpManagerObject.getStatusColor(5);
           status="5";
         }
         else if(s.equalsIgnoreCase("yellow")){
           status_str=OpManagerObject.getStatusColor(3);
           status="3";
         }
         else if(s.equalsIgnoreCase("red")){
           status_str=OpManagerObject.getStatusColor(1);
           status="1";
         }
         else if(s.equalsIgnoreCase("gray")){
            status_str=OpManagerObject.getStatusColor(7);
            status="7";
         }
         map.put("STATUS",status );
         map.put("STATUS_STR", status_str);
        cluster_list.add(map);
       }
    }
    catch(Exception e){
         e.printStackTrace();
    } 
    return cluster_list;
  }
   
   /**
    * One map per datacenter entity with datastore and network counts; status words map to numbers
    * as in getClusterDetails.
    */
   public static List<Map> getDataCenterDetails(long mid){
    List<Map> dc_list=new ArrayList<Map>();
    
    try{
            DataObject dcdo=VMwareDBUtil.getDataCenterDO(mid);
            Iterator di=dcdo.getRows("VwENTITYMOMAPPING");
            while(di.hasNext()){
               Row er=(Row)di.next();
               Row dr=dcdo.getRow("VwDATACENTERPROPS", er);
               Map map=new HashMap();
               map.put("ENTITY_NAME",er.get("ENTITY_NAME"));
               map.put("NO_OF_DATASTORES",dr.get("NO_OF_DATASTORES"));
               map.put("NO_OF_NETWORKS",dr.get("NO_OF_NETWORKS"));
               String s=dr.get("STATUS").toString();
               String status_str="";
               String status="";
               if(s.equalsIgnoreCase("green")){
                 status="5";
                 status_str=OpManagerObject.getStatusColor(5);
               }
               else if(s.equalsIgnoreCase("yellow")){
                 status="3";
                 status_str=OpManagerObject.getStatusColor(3);
               }
               else if(s.equalsIgnoreCase("red")){
                 status="1";
                 status_str=OpManagerObject.getStatusColor(1);
               }
               else if(s.equalsIgnoreCase("gray")){
                 status="7";
                 status_str=OpManagerObject.getStatusColor(7);
               }
               map.put("STATUS",status);
               map.put("STATUS_STR",status_str);
               dc_list.add(map);
            }
    }
    catch(Exception e){
        e.printStackTrace();
    }
    return dc_list;
  }
 
 /**
  * One map per virtual NIC of the VM: name, MAC, network, the IP list as text, and connect state
  * as 5 when connected or 1 when not, with its color.
  */
 public static List<Map> getVNicDetailsForVMware(String vmName){
    List<Map> vList=new ArrayList<Map>();
    try{
      DataObject vdo=VMwareDBUtil.getInstance().getVMNicPropsDO(vmName);
       if(!vdo.isEmpty()){
        Iterator dr=vdo.getRows("VwVMNicProps");
          while(dr.hasNext()){
            Row r=(Row)dr.next();
            Map map=new HashMap();
            long vmnic_id=(Long)r.get("VMNIC_ID");
            map.put("VMNIC_NAME", r.get("VMNIC_ENTITYNAME"));
            map.put("VMNIC_MAC", r.get("VMNIC_MAC"));
            boolean s=(Boolean)r.get("CONNECT_STATUS");
            String status_str="";
            String status="";
            if(s){
              status_str=OpManagerObject.getStatusColor(5);
              status="5";
            }
            else{
               status_str=OpManagerObject.getStatusColor(1);
               status="1";
            }
            map.put("CONNECT_STATUS", status);
            map.put("CONNECT_STATUS_STR", status_str);
            map.put("NETWORK_NAME", r.get("NETWORK_NAME"));
            String ips=r.get("IPADDRESSES").toString();
            map.put("IPADDRESSES", ips);
            vList.add(map);
          }
       }
    }
    catch(Exception e){
        e.printStackTrace();
    }
    return vList;
  }
  /**
   * One map per physical NIC of the host with driver, IP, subnet, speed and duplex; connect state
   * becomes 5 or 1 as for virtual NICs.
   */
  public static List<Map> getHostNicDetails(String hostname){
     List<Map> vList=new ArrayList<Map>();
       
       try{
          DataObject hdo=VMwareDBUtil.getInstance().getHostNicDO(hostname);
          
          if(!hdo.isEmpty()){
            Iterator dr=hdo.getRows("VwPhysicalNicProps");
             while(dr.hasNext()){
               Row r=(Row)dr.next();
               Map map=new HashMap();
               map.put("NICNAME", r.get("UPLINK_NAME"));
               map.put("MAC_ADDRESS", r.get("MAC_ADDRESS"));
               map.put("UPLINK_DRIVER", r.get("UPLINK_DRIVER"));
               map.put("NIC_IPADDRESS", r.get("NIC_IPADDRESS"));
               map.put("NIC_SUBNET",r.get("NIC_SUBNET"));
               map.put("LINK_SPEED", r.get("LINK_SPEED"));
               map.put("FULL_DUPLEX", r.get("FULL_DUPLEX"));
               boolean s=(Boolean)r.get("CONNECT_STATUS");
               String status_str="";
               String status="";
              if(s){
                status="5";
                status_str=OpManagerObject.getStatusColor(5);
              }
              else{
                status="1";
                status_str=OpManagerObject.getStatusColor(1);
              }
              
              map.put("CONNECT_STATUS", status);
              map.put("CONNECT_STATUS_STRING",status_str);
              vList.add(map);
                  
             }
          }
       }
       catch(Exception e){
          e.printStackTrace();
       }
       return vList;
  }

    /**
     * One map per host bus adapter of the host named moName. Targets and LUNs are counted DISTINCT
     * over LEFT JOINs, so an adapter without targets still appears with zeros; TOTAL_PATHS is a
     * separate count of all multipath rows of the adapter.
     */
    public static List<Map> getHostStorageAdapterDetails(String moName){
        List<Map> storageList = new ArrayList<Map>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String qry = "Select VwHostBusAdapters.VHOSTHBA_ID,HBA_DEVICE,HBA_MODEL,HBA_TYPE,HBA_DRIVER,HBA_STATUS,BUS_NUMBER, count(DISTINCT VwSCSITargetProps.SCSI_TARGETID) as TOTAL_TARGETS, count(DISTINCT VwLUNMultiPath.LUN_ID) as TOTAL_LUNS from VwHostBusAdapters LEFT JOIN VwSCSITargetProps ON VwHostBusAdapters.VHOSTHBA_ID=VwSCSITargetProps.VHOSTHBA_ID LEFT JOIN VwLUNMultiPath ON VwHostBusAdapters.VHOSTHBA_ID=VwLUNMultiPath.VHOSTHBA_ID INNER JOIN VwHOSTPROPS ON VwHostBusAdapters.VHOST_ID=VwHOSTPROPS.VHOST_ID INNER JOIN VwENTITYMOMAPPING ON  VwHOSTPROPS.VHOST_ID=VwENTITYMOMAPPING.ENTITY_ID INNER JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID WHERE ManagedObject.NAME=?  group by VwHostBusAdapters.VHOSTHBA_ID,HBA_DEVICE,HBA_MODEL,HBA_TYPE,HBA_DRIVER,HBA_STATUS,BUS_NUMBER";
            ps = NmsUtil.relapi.getPreparedStatement(qry);
            ps.setString(1, moName);
            rs = NmsUtil.relapi.executeQuery(ps);
            while(rs.next()){
                Map storageMap = new HashMap();
                long busID = Long.valueOf(rs.getLong(1));
                storageMap.put("HBA_DEVICE", rs.getString("HBA_DEVICE"));
                storageMap.put("HBA_MODEL", rs.getString("HBA_MODEL"));
                storageMap.put("HBA_TYPE",rs.getString("HBA_TYPE"));
                storageMap.put("HBA_DRIVER",rs.getString("HBA_DRIVER"));
                String status= rs.getString("HBA_STATUS");
                String statusStr = "";
                String statusNum = "";
                // Online → 5, Unbound or Offline → 3, Fault → 2, UnKnown → 7, case-insensitive;
                // any other status leaves both fields empty.
                if(status.equalsIgnoreCase("Online")){
                    statusStr = OpManagerObject.getStatusColor(5);
                    statusNum = "5";
                }else if(status.equalsIgnoreCase("Unbound")||status.equalsIgnoreCase("Offline")){
                    statusNum = "3";
                    statusStr = OpManagerObject.getStatusColor(3);
                }else if(status.equalsIgnoreCase("Fault")){
                    statusNum = "2";
                    statusStr = OpManagerObject.getStatusColor(2);
                }else if(status.equalsIgnoreCase("UnKnown")){
                    statusNum = "7";
                    statusStr = OpManagerObject.getStatusColor(7);
                }
                storageMap.put("HBA_STATUS", statusNum);
                storageMap.put("HBA_STATUS_STRING", statusStr);
                storageMap.put("BUS_NUMBER",rs.getInt("BUS_NUMBER"));
                storageMap.put("TOTAL_TARGETS", rs.getInt("TOTAL_TARGETS"));
                storageMap.put("TOTAL_PATHS", getTotalPath(busID));
                storageMap.put("TOTAL_LUNS", rs.getInt("TOTAL_LUNS"));
                storageList.add(storageMap);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return storageList;
    }

    /**
     * Number of multipath rows for one adapter; 0 on failure.
     */
    private static int getTotalPath(long busID){
        int count = 0;
        ResultSet rs = null;
        try{
            String pathQry = "select count(*) from VwLUNMultiPath where VHOSTHBA_ID="+busID;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(pathQry));
            if(rs.next()){
                count = rs.getInt(1);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return count;
    }

    /**
     * MO name of the entity's managed object; null when the entity has none or on error.
     */
    public static String getEntityMOName(Long entId){
        try {
            VMwareDBUtil db = VMwareDBUtil.getInstance();
            DataObject entDO = db.getVMwareMOEntityDO(entId);
            if(entDO == null || entDO.isEmpty()){
                return null;
            }
            Iterator rs = entDO.getRows("ManagedObject");
            if(!rs.hasNext()){
                return null;
            }
            Row r = (Row)rs.next();
            return (String)r.get("NAME");
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * ENTITY_REFID of the mapping row for this MO name; null when there is none. The MOID is a
     * long, so it is joined into the SQL as a number.
     */
    public static String getEntityRefMorId(String entMOName){
        ResultSet rs = null;
        try{
            long entMoid = MODBUtil.getInstance().getMoID(entMOName);
            String entRefIdQry = "SELECT ENTITY_REFID FROM VwENTITYMOMAPPING WHERE MOID="+entMoid;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(entRefIdQry));
            if(!rs.next()){
                return null;
            }
            return rs.getString(1);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if(rs != null)
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
    }

    /**
     * Deletes the polls rather than deactivating them.
     */
    public static void clearMOMappings(Long entId, boolean updtMoid){
        VMwareUtil.clearMOMappings(entId,updtMoid,Boolean.FALSE);
    }

    /**
     * Detaches an entity's MO from polling and does nothing when the entity has no MO. Without
     * modifyReportServer every VIWebService poll of the MO is deleted; with it each poll is kept
     * but deactivated, its owner cleared and its reporting server set to "". updtMoid true also
     * writes -5 as the entity's MOID. Finally the MO's default params are reset.
     */
    public static void clearMOMappings(Long entId, boolean updtMoid, boolean modifyReportServer){
        try{
            String moName = getEntityMOName(entId);
            if(moName == null){
                return;
            }
            PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("parentObj",moName);
            match.setProperty("protocol","VIWebService");
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData",match);
            if(pdKeys != null){
                for (PolledData pd : pdKeys) {
                    try{
                        if (!modifyReportServer) {
                            pollAPI.removePoll(pd.getKey());
                        } else {
                            pd.setOwnerName(null);
                            pd.setReportingServer("");
                            pd.setActive(false);
                            pollAPI.modifyPoll(pd, Boolean.TRUE);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }

            if (updtMoid) {
                VMwareDBUtil.getInstance().updateEntityMoid(entId, -5L);
            }
            VirtualizationUtil.updateEntityMODefParams(moName);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Goes from the entity's VCENTER_ID through getvCenterDetails to the server's MO name; null
     * when any row is missing or on error.
     */
    public static String getVcenterMONameForEntity(String entMoName){
        try{
            DataObject entityDO = VMwareDBUtil.getInstance().getVirtualDeviceMODO(entMoName);
            if(entityDO == null || entityDO.isEmpty()){
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if(!entityIter.hasNext()){
                return null;
            }
            Row r = entityIter.next();
            Long vcId = (Long)r.get("VCENTER_ID");
            Properties vcProps = VMwareUtil.getvCenterDetails(vcId);
            if(vcProps == null){
                return null;
            }
            return vcProps.getProperty("NAME");
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * DNSNAME, NAME and DISPLAYNAME of the server, plus isESXi, which is false only for product
     * "vpx" with API "VirtualCenter". Null when the id has no row or on error.
     */
    public static Properties getvCenterDetails(Long vCenterId){
        try{
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            if(vcDO == null || vcDO.isEmpty()){
                return null;
            }
            Iterator<Row> iter = vcDO.getRows("VwVCENTERPROPS");
            if(!iter.hasNext()){
                return null;
            }
            Properties toRet = new Properties();
            Row vcRow = iter.next();
            Row moRow = vcDO.getRow("ManagedObject",vcRow);
            Row nodeRow = vcDO.getRow("Node",moRow);
            String dnsName = (String)nodeRow.get("DNSNAME");
            toRet.setProperty("DNSNAME",dnsName);
            toRet.setProperty("NAME",(String)moRow.get("NAME"));
            toRet.setProperty("DISPLAYNAME",(String)moRow.get("DISPLAYNAME"));

            String vcProdType = (String)vcRow.get("PRODUCT_TYPE");
            String vcApiType = (String)vcRow.get("VCENTER_APITYPE");
            if (vcProdType.equals("vpx") && vcApiType.equals("VirtualCenter")) {
                toRet.put("isESXi", false);
            } else {
                toRet.put("isESXi", true);
            }

            return toRet;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

/**
 * ENTITY_REFID and ENTITY_NAME of each datastore linked to a host ("HostSystem") or a VM
 * ("VirtualMachine") through its datastore map table. A null type gives an immutable empty list,
 * and any other type runs no query and ends with an empty list.
 */
public static List getEntityAssociatedDatastores(long entId, String entType) {
    if (entType == null) {
        return Collections.EMPTY_LIST;
    }
    DataObject dObj = null;
    List<Map> dataStoreList = new ArrayList<Map>();
    try {
        if (entType.equals("HostSystem")) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_NAME"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_ID"));
            sq.addJoin(new Join("VwENTITYMOMAPPING", "VwHostDatastoreMap", new String[]{"ENTITY_ID"}, new String[]{"VDATASTORE_ID"}, 2));
            Criteria crit = new Criteria(new Column("VwHostDatastoreMap", "VHOST_ID"), Long.valueOf(entId), 0);
            sq.setCriteria(crit);
            dObj = DataAccess.get(sq);
        } else if (entType.equals("VirtualMachine")) {
            SelectQuery sq = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_NAME"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_ID"));
            sq.addJoin(new Join("VwENTITYMOMAPPING", "VwVMDatastoreMap", new String[]{"ENTITY_ID"}, new String[]{"VDATASTORE_ID"}, 2));
            Criteria crit = new Criteria(new Column("VwVMDatastoreMap", "VM_ID"), Long.valueOf(entId), 0);
            sq.setCriteria(crit);
            dObj = DataAccess.get(sq);
        }
        if (!dObj.isEmpty()) {
            Iterator ite = dObj.getRows("VwENTITYMOMAPPING");
            while (ite.hasNext()) {
                Row vmRow = (Row) ite.next();
                // LinkedHashMap keeps ENTITY_REFID before ENTITY_NAME in iteration and
                // serialization.
                Map<String, String> vmMap = new LinkedHashMap<String, String>();
                vmMap.put("ENTITY_REFID", (String) vmRow.get("ENTITY_REFID"));
                vmMap.put("ENTITY_NAME", (String) vmRow.get("ENTITY_NAME"));
                dataStoreList.add(vmMap);
            }
        }
    } catch (Exception ex) {
        ex.printStackTrace();

    }
    return dataStoreList;
}

    /**
     * Same three fields as the name-based getEntityDetails, looked up by MOID.
     */
    public static Properties getEntityDetails(Long moid){
        try{
            VMwareDBUtil db = VMwareDBUtil.getInstance();
            DataObject entityDO = db.getVirtualDeviceMODO(moid);
            if(entityDO == null || entityDO.isEmpty()){
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if(!entityIter.hasNext()){
                return null;
            }
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE",(String)r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID",(Long)r.get("ENTITY_ID"));
            toRet.setProperty("ENTITY_NAME",(String)r.get("ENTITY_NAME"));
            return toRet;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MO name of the server that owns the entity with this MOID; null when there is none. Errors
     * are logged through VirtualLogger, not printed.
     */
    public static String getvCenterMONameForEntity(Long eMoid){
        try{
            DataObject entityDO = VMwareDBUtil.getInstance().getEntityMOvCenterDO(eMoid);
            Row vcenterRow = entityDO.getRow("VwVCENTERPROPS");
            Row vcenterMORow = entityDO.getRow("ManagedObject",vcenterRow);
            if(vcenterMORow == null){
                return null;
            }
            return (String)vcenterMORow.get("NAME");
        }
        catch(Exception e){
            VirtualLogger.printErr(1, "API exception -> getvCenterMONameForEntity for Moid "+eMoid,e);
            return null;
        }
    }

    /**
     * All types, no filter.
     */
    public static String getAllMonitoredVMwareServersQuery(){
        return VMwareUtil.getAllMonitoredVMwareServersQuery(null);
    }

    /**
     * Returns SQL text, not results: MOID and DISPLAYNAME of mapped entities from both
     * VwENTITYMOMAPPING and VIEntityMOMap, joined with UNION ALL so duplicates are kept. With a
     * type, both halves filter on it.
     */
    public static String getAllMonitoredVMwareServersQuery(String vserverType){
        if(vserverType!=null){
            // quotes are doubled so the type stays inside the SQL string literal
            String safeType = vserverType.replace("'", "''");
            return "SELECT vie.MOID, DISPLAYNAME FROM VwENTITYMOMAPPING vie JOIN ManagedObject mObj ON vie." +
                    "MOID = mObj.MOID WHERE ENTITY_TYPE = '"+safeType+"' UNION ALL SELECT mObjj.MOID, DISPLAYNAME " +
                    "FROM VIEntityMOMap viee JOIN VIEntity ON VIEntity.ENTITY_ID = viee.ENTITY_ID JOIN ManagedObject " +
                    "mObjj on viee.MO_ID=mObjj.MOID WHERE VIEntity.ENTITY_TYPE='"+safeType+"'";
        }
        return "SELECT vie.MOID, DISPLAYNAME FROM VwENTITYMOMAPPING vie JOIN ManagedObject mObj ON vie.MOID = mObj.MOID UNION ALL SELECT mObjj.MOID, DISPLAYNAME FROM VIEntityMOMap viee JOIN VIEntity on VIEntity.ENTITY_ID=viee.ENTITY_ID JOIN ManagedObject mObjj ON viee.MO_ID = mObjj.MOID ";
    }

    /**
     * Summarises the registered server kinds: "vCenter" when some row is API "VirtualCenter" and
     * product "vpx", "HostSystem" when some row is neither, "Both" when both occur, and "none" for
     * an empty DataObject or when no row fits either test. A row matching only one of the two
     * values counts as neither. Null on error.
     */
    public static String getTypeOfVMwareAgentBasedMonitoring(){
        try{
            String toRet = "none";
            DataObject vCenterDO = VMwareDBUtil.getInstance().getAllvCenterEntitiesDO();
            if(vCenterDO.isEmpty()){
                return toRet;
            }
            Iterator<Row> vcIter = vCenterDO.getRows("VwVCENTERPROPS");
            boolean isVC = Boolean.FALSE;
            boolean isHS = Boolean.FALSE;
            while(vcIter.hasNext()){
                Row r = vcIter.next();
                String apiType = (String)r.get("VCENTER_APITYPE");
                String prodType = (String)r.get("PRODUCT_TYPE");
                if(!isVC && apiType.equals("VirtualCenter") && prodType.equals("vpx")){
                    isVC = Boolean.TRUE;
                }
                if(!isHS && (!apiType.equals("VirtualCenter") && !prodType.equals("vpx"))){
                    isHS = Boolean.TRUE;
                }
            }
            if(isVC && isHS){
                toRet = "Both";
            }else if(isVC && !isHS){
                toRet = "vCenter";
            }else if(!isVC && isHS){
                toRet = "HostSystem";
            }
            return toRet;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the four status lists for the left tab: servers whose API type is not "HostAgent",
     * hosts and VMs mapped to MOs, and datastores with MOs. Each item is a map with Status, Count
     * "1" and a Label or isAccessible. When there are no server rows the four keys are returned
     * with empty arrays.
     */
    public Map getVMwareLeftTabDetails(HttpServletRequest request) throws Exception {
        Map toReturn = new HashMap();
        boolean noVCenter = Boolean.TRUE;
        DataObject vCenterDO = VMwareDBUtil.getInstance().getAllvCenterEntitiesDO(request);
        ArrayList<Map> vcList = new ArrayList<Map>();
        ArrayList<Map> esxList = new ArrayList<Map>();
        ArrayList<Map> vmsList = new ArrayList<Map>();
        ArrayList<Map> entDtList = new ArrayList<Map>();
        List<String> vcMOList = new ArrayList<String>();
        if(vCenterDO != null && !vCenterDO.isEmpty()){
            int totalvcs = vCenterDO.size("VwVCENTERPROPS");
            Iterator<Row> vcIter = vCenterDO.getRows("ManagedObject");
            while(vcIter.hasNext()){
                Row r = vcIter.next();
                Row vRow = vCenterDO.getRow("VwVCENTERPROPS",r);
                String apitype = (String)vRow.get("VCENTER_APITYPE");
                if(apitype != null && !apitype.equals("HostAgent")){
                    vcMOList.add((String)r.get("NAME"));
                    Map im = new HashMap();
                    im.put("Status", ((Integer) r.get("STATUS")).toString());
                    im.put("Count", "1");
                    im.put("Label", SeverityInfo.getInstance().getName((Integer) r.get("STATUS")));
                    vcList.add(im);
                }
            }
            // noVCenter depends on all server rows, including "HostAgent" ones that were not
            // listed.
            if(totalvcs>0){
                noVCenter = Boolean.FALSE;
            }
        }
        if(noVCenter){
            toReturn.put("vCenter", vcList.toArray());
            toReturn.put("ESX Servers", esxList.toArray());
            toReturn.put("Virtual Machines", vmsList.toArray());
            toReturn.put("Datastores", entDtList.toArray());
            return toReturn;
        }
        DataObject moEntities = VMwareDBUtil.getInstance().getAllVMwareMOEntitiesDO(request);
        if(moEntities != null && !moEntities.isEmpty()){
            Iterator<Row> moIter = moEntities.getRows("VwENTITYMOMAPPING");
            while(moIter.hasNext()){
                Row eRow = moIter.next();
                Row eMoRow = moEntities.getRow("ManagedObject", eRow);
                String eMOName = (String)eMoRow.get("NAME");
                Map im = new HashMap();
                im.put("Status", ((Integer) eMoRow.get("STATUS")).toString());
                im.put("Count", "1");
                im.put("Label", SeverityInfo.getInstance().getName((Integer) eMoRow.get("STATUS")));
                String entityType = (String)eRow.get("ENTITY_TYPE");
                // Only hosts and VMs are counted here; other mapped types are passed over.
                if(entityType.equals("HostSystem")){
                    if(vcMOList.contains(eMOName)){
                        vcMOList.remove(eMOName);
                    }
                    esxList.add(im);
                }
                else if(entityType.equals("VirtualMachine")){
                    vmsList.add(im);
                }
            }
        }
        DataObject nonMOEntities = VMwareDBUtil.getInstance().getAllVMwareNonMOEntitiesDO(request);
        if(nonMOEntities != null && !nonMOEntities.isEmpty()){
            nonMOEntities.size("VwENTITYMOMAPPING");
            Iterator<Row> entIter = nonMOEntities.getRows("VwENTITYMOMAPPING");
            while(entIter.hasNext()){
                Row eR = entIter.next();
                Row dtRow = nonMOEntities.getRow("VwDATASTOREPROPS", eR);
                Row moRow = nonMOEntities.getRow("ManagedObject", eR);
                Map im = new HashMap();
                boolean isAccessible = (Boolean) dtRow.get("IS_ACCESSIBLE");
                // Datastores without an MO row are skipped.
                if(moRow == null){
                    continue;
                }
                im.put("Status", ""+moRow.get("STATUS"));
                im.put("Count", "1");
                im.put("isAccessible", isAccessible);
                entDtList.add(im);
            }
        }
        toReturn.put("vCenter", vcList.toArray());
        toReturn.put("ESX Servers", esxList.toArray());
        toReturn.put("Virtual Machines", vmsList.toArray());
        toReturn.put("Datastores", entDtList.toArray());
        return toReturn;
    }

    /**
     * True when the MOID itself has a server props row, i.e. the device was added as a server;
     * false otherwise or on error.
     */
    public static Boolean isESXAddedAsSelfMonitoring(Long moid){
        try{
            DataObject vcESXDO = VMwareDBUtil.getInstance().getVCenterPropsDO(moid);
            if(vcESXDO == null || vcESXDO.isEmpty()){
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }catch(Exception e){
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    /**
     * UUID of every host row; exceptions are swallowed and give an immutable empty list.
     */
    public static List<String> getAllHostUuidLists() {
        try {
            DataObject hostDO = VMwareDBUtil.getInstance().getVmHostListDO();
            if (!hostDO.isEmpty()) {
                List<String> toRet = new ArrayList<String>();
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                while(hostItr.hasNext()) {
                    toRet.add((String)((Row)hostItr.next()).get("UUID"));
                }
                return toRet;
            }
        } catch (Exception e) {
        }

        return Collections.EMPTY_LIST;
    }


    /**
     * Get the entities which have a mapping with MOs managed through a particular vCenter<br/>
     * The returned MOs returns the basic details of mapped MO along with the mapped entity type
     *
     * @param vcId vCenter whose entities need to be retrieved
     * @return Map containing Map(Information about entity) against mapped MO IDs
     */
    public static Map<String, Map> getvCenterMappedEntities(Long vcId, ArrayList<String> entityLists) throws Exception
    {
        // Only entity types in entityLists are fetched for the server; null when none are mapped.
        DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntitiesMODetail(vcId, entityLists);
        if (entitiesDO != null && !entitiesDO.isEmpty()) {
            Map<String, Map> toRet = new HashMap<String, Map>();
            Iterator<Row> entIter = entitiesDO.getRows("VwENTITYMOMAPPING");
            while (entIter.hasNext()) {
                Row eR = entIter.next();
                // Results are keyed by ENTITY_REFID, so a repeated ref id keeps only the last row.
                String morId = (String) eR.get("ENTITY_REFID");

                Row moRow = entitiesDO.getRow("ManagedObject", eR);
                Map eDetail = new HashMap();
                if (moRow != null) {
                    eDetail.put("MOID", (Long) moRow.get("MOID"));
                    eDetail.put("NAME", (String) moRow.get("NAME"));

                    // IPADDRESS and DNSNAME are added only when a TopoObject row exists for the
                    // MO, DNSNAME only with a Node row as well.
                    Row topoRow = entitiesDO.getRow("TopoObject", moRow);
                    if (topoRow != null) {
                        eDetail.put("IPADDRESS", (String) topoRow.get("IPADDRESS"));
                        Row nodeRow = entitiesDO.getRow("Node", moRow);
                        if (nodeRow != null) {
                            eDetail.put("DNSNAME", (String) nodeRow.get("DNSNAME"));
                        }
                    }
                }

                eDetail.put("ENTITY_TYPE", (String) eR.get("ENTITY_TYPE"));
                toRet.put(morId, eDetail);
            }
            return toRet;
        }
        return null;
    }

    /**
     * Get Details about vCenter based on which it was infered by some other vCenter<br/>
     *
     * @param moName name of the MO which is being used to discover vCenter
     */
    public static Map getvCenterPropsForVC(String moName)
    {
        // Defaults returned when the MO is not a registered server: VCENTER_ID -1, SCAN_INTERVAL 2
        // (an Integer, while a stored value is a Long) and both flags false.
        Map toRet = new HashMap();
        toRet.put("VCENTER_ID", -1L);
        toRet.put("SCAN_INTERVAL", 2);
        toRet.put("DISPLAYNAME_AS_ENTITYNAME", Boolean.FALSE);
        toRet.put("RAISE_ENTITY_ALERTS", Boolean.FALSE);
        try {
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterPropsDO(moName);
            if (vcDO == null || vcDO.isEmpty()) {
                return toRet;
            }

            Iterator vcIter = vcDO.getRows("VwVCENTERPROPS");
            if (!vcIter.hasNext()) {
                return toRet;
            }

            Row vcR = (Row) vcIter.next();

            toRet.put("VCENTER_ID", (Long) vcR.get("VCENTER_ID"));
            toRet.put("SCAN_INTERVAL", (Long) vcR.get("SCAN_INTERVAL"));
            toRet.put("DISPLAYNAME_AS_ENTITYNAME", (Boolean) vcR.get("DISPLAYNAME_AS_ENTITYNAME"));
            toRet.put("RAISE_ENTITY_ALERTS", (Boolean) vcR.get("RAISE_ENTITY_ALERTS"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    public static List getAllDatastoreHostMapping() {
        return getAllDatastoreHostMapping(null);
    }

    /**
     * Report data: each datastore with the monitored hosts mapped to it under "ChildLists". Host
     * details are read first into a map keyed by entity id; a datastore whose hosts are all
     * missing from that map is left out. Null when there are no datastores, the lookup fails or an
     * outer error occurs.
     */
    public static List getAllDatastoreHostMapping(Long customerSiteId) {
        List reptData = null;
        try {
            String siteAppendClause = "";
            // The site id is joined into an appended WHERE clause as a number.
            if(customerSiteId != null) {
                siteAppendClause = " WHERE ManagedObject.SITEID="+customerSiteId;
            }
            String hostQuery = "SELECT ENTITY_NAME, VwENTITYMOMAPPING.MOID, ManagedObject.NAME, DISPLAYNAME, ENTITY_ID, MEM_CAPACITY_MB FROM VwENTITYMOMAPPING JOIN VwHOSTPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwHOSTPROPS.VHOST_ID JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName())+ siteAppendClause +" ORDER BY ENTITY_ID ";
            ResultSet rs = null;
            Map<Long, Map<String, Object>> hostData = null;
            try {
                rs = NmsUtil.relapi.query(hostQuery);
                while (rs.next()) {
                    if (hostData == null) {
                        hostData = new HashMap<Long, Map<String, Object>>();
                    }
                    Map<String, Object> hData = new HashMap<String, Object>();
                    hData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                    hData.put("NAME", rs.getString("NAME"));
                    hData.put("MEM_CAPACITY_MB", rs.getString("MEM_CAPACITY_MB"));
                    hostData.put(rs.getLong("ENTITY_ID"), hData);
                }
            }
            catch (Exception e1) {
                VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting All Monitored Host Details ", e1);
            }
            finally {
                if(rs != null) {
                    try {
                        rs.close();
                        rs = null;
                    }
                    catch (Exception se){se.printStackTrace();}
                }
            }
            DataObject hostDSObj = null;
            try {
                hostDSObj = VMwareDBUtil.getInstance().getAllDatastoreHostMapping();
            }
            catch (DataAccessException e) {
                VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting All Datastore's DataObject ", e);
            }
            if (hostDSObj != null && !hostDSObj.isEmpty()) {
                reptData = new ArrayList();
                try {
                    Iterator<Row> iter = hostDSObj.getRows("VwDATASTOREPROPS");
                    while (iter.hasNext()) {
                        Row dRow = iter.next();
                        List<Map<String, Object>> hostDetails = new ArrayList();
                        Iterator<Row> innerIter = hostDSObj.getRows("VwHostDatastoreMap", dRow);
                        while(innerIter.hasNext()) {
                            Row dHostMapRow = innerIter.next();
                            Long mappedHostid = (Long) dHostMapRow.get("VHOST_ID");
                            // Only hosts returned by the first query count, so its user and site
                            // filters also limit which datastores appear.
                            if(hostData != null && hostData.containsKey(mappedHostid)) {
                                hostDetails.add(hostData.get(mappedHostid));
                            }
                        }
                        if(!hostDetails.isEmpty()) {
                            Long dEid = (Long) dRow.get("VDATASTORE_ID");
                            Map<String, Object> dsDetails = new HashMap();
                            dsDetails.put("FILESYSTEM_TYPE", (String) dRow.get("FILESYSTEM_TYPE"));
                            dsDetails.put("CAPACITY_MB", (Long) dRow.get("CAPACITY_MB"));
                            dsDetails.put("FREESPACE_MB", (Long) dRow.get("FREESPACE_MB"));
                            Row eRow = hostDSObj.getRow("VwENTITYMOMAPPING", dRow);
                            if (eRow != null) {
                                String datastoreName = (String) eRow.get("ENTITY_NAME");
                                if (!dsDetails.containsKey("ENTITY_NAME")) {
                                    dsDetails.put("ENTITY_NAME", datastoreName);
                                }
                            }
                            dsDetails.put("ChildLists", hostDetails);
                            reptData.add(dsDetails);
                        }
                    }
                }
                catch (Exception eee) {
                    VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in collecting mapping details for collected datastore's & Host's ", eee);
                }
            }
            return reptData;
        }
        catch (Exception e2) {
            VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting Data for Datastore vs VMware-Host Mappings ", e2);
        }
        return reptData;
    }

    public static List getAllDatastoreVMMapping() {
        return getAllDatastoreVMMapping(null);
    }

    /**
     * Same as getAllDatastoreHostMapping for VMs; power states poweredOff, poweredOn and suspended
     * are localized and any other value is kept as stored.
     */
    public static List getAllDatastoreVMMapping(Long customerSiteId) {
        List reptData = null;
        try {
            String siteAppendClause = "";
            if(customerSiteId != null) {
                siteAppendClause = " WHERE ManagedObject.SITEID="+customerSiteId;
            }
            String vmQuery = "SELECT ENTITY_NAME, ManagedObject.NAME, DISPLAYNAME, ENTITY_ID, VM_POWERSTATE, MEMORY_MB FROM VwENTITYMOMAPPING JOIN VwVMPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwVMPROPS.VM_ID JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName())+ siteAppendClause+" ORDER BY ENTITY_ID ";
            ResultSet rs = null;
            Map<Long, Map<String, Object>> vmData = null;
            try {
                rs = NmsUtil.relapi.query(vmQuery);
                while (rs.next()) {
                    if (vmData == null) {
                        vmData = new HashMap<Long, Map<String, Object>>();
                    }
                    Map<String, Object> vData = new HashMap<String, Object>();
                    vData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                    vData.put("NAME", rs.getString("NAME"));
                    vData.put("MEMORY_MB", rs.getLong("MEMORY_MB"));
                    if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOff")) {
                        vData.put("POWER STATE", NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));
                    }
                    else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOn")) {
                        vData.put("POWER STATE", NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));
                    }
                    else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("suspended")) {
                        vData.put("POWER STATE", NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));
                    }
                    else {
                        vData.put("POWER STATE", rs.getString("VM_POWERSTATE"));
                    }
                    vmData.put(rs.getLong("ENTITY_ID"), vData);
                }
            }
            catch (Exception e1) {
                VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting All Monitored VM Details ", e1);
            }
            finally {
                if(rs != null) {
                    try {
                        rs.close();
                        rs = null;
                    }
                    catch (Exception se){se.printStackTrace();}
                }
            }
            DataObject vmDSObj = null;
            try {
                vmDSObj = VMwareDBUtil.getInstance().getAllDatastoreVMMapping();
            }
            catch (DataAccessException e) {
                VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting All Datastore's DataObject ", e);
            }
            if (vmDSObj != null && !vmDSObj.isEmpty()) {
                reptData = new ArrayList();
                try {
                    Iterator<Row> iter = vmDSObj.getRows("VwDATASTOREPROPS");
                    while (iter.hasNext()) {
                        Row dRow = iter.next();
                        List<Map<String, Object>> vmDetails = new ArrayList();
                        Iterator<Row> innerIter = vmDSObj.getRows("VwVMDatastoreMap", dRow);
                        while(innerIter.hasNext()) {
                            Row dVMMapRow = innerIter.next();
                            Long mappedVMid = (Long) dVMMapRow.get("VM_ID");
                            if(vmData != null && vmData.containsKey(mappedVMid)) {
                                vmDetails.add(vmData.get(mappedVMid));
                            }
                        }
                        if(!vmDetails.isEmpty()) {
                            Long dEid = (Long) dRow.get("VDATASTORE_ID");
                            Map<String, Object> dsDetails = new HashMap();
                            dsDetails.put("FILESYSTEM_TYPE", (String) dRow.get("FILESYSTEM_TYPE"));
                            dsDetails.put("CAPACITY_MB", (Long) dRow.get("CAPACITY_MB"));
                            dsDetails.put("FREESPACE_MB", (Long) dRow.get("FREESPACE_MB"));
                            Row eRow = vmDSObj.getRow("VwENTITYMOMAPPING", dRow);
                            if (eRow != null) {
                                String datastoreName = (String) eRow.get("ENTITY_NAME");
                                if (!dsDetails.containsKey("ENTITY_NAME")) {
                                    dsDetails.put("ENTITY_NAME", datastoreName);
                                }
                            }
                            dsDetails.put("ChildLists", vmDetails);
                            reptData.add(dsDetails);
                        }
                    }
                }
                catch (Exception eee) {
                    VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in collecting mapping details for collected datastore's & VM's ", eee);
                }
            }
            return reptData;
        }
        catch (Exception e2) {
            VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting Data for Datastore vs VMware-VM Mappings ", e2);
        }
        return reptData;
    }
    
    /**
     * Runs a predefined task on one device through VMTasks and audits the outcome in finally. A
     * device still present in vTaskMap gets an "infoerror" result naming the task and nothing
     * runs. The entry is put before the task starts and removed when the result carries "success"
     * or an exception is thrown.
     */
    public Map executeTask(int taskID, String deviceName, long moID, String virtualType)  {
        Map result = new HashMap();
        long taskCheck = -1;
        Properties auditProps = new Properties();
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID",String.valueOf(moID));
        auditProps.put("LEVEL",3);
        String taskName = "";
        try{
            // Task details by id: name, SUCCESSACTIONS and ACTIONPARAMS.
            Map vTaskIDVsDetailMap = VirtualizationUtil.getTaskIdVsDetailMap(Long.valueOf(taskID));
            taskName = (String)vTaskIDVsDetailMap.get("TASKNAME");
            if (!vTaskMap.isEmpty() && vTaskMap.get(deviceName) != null) {
                taskCheck = vTaskMap.get(deviceName).longValue();
            }

            if (taskCheck != -1) {
                result.put("infoerror", vTaskIDVsDetailMap.get("TASKNAME"));
                auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.task.failure")+"");
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"),taskName));
                AuditUtil.getInstance().auditEntry(auditProps);
                return result;
            }
            else {
                vTaskMap.put(deviceName, (long)taskID);
            }
            OpManagerObject opObj = APIUtil.getInstance().getMO(deviceName);
            
            result = new VMTasks().executeVMTask(opObj, taskID);
            if(result.get("success")!=null){
                vTaskMap.remove(deviceName);
                String sucAction = (String)vTaskIDVsDetailMap.get("SUCCESSACTIONS");               
                // For VM tasks whose SUCCESSACTIONS is "PropertyUpdate", ACTIONPARAMS is split on
                // ';' and the second and third parts give column and value, e.g.
                // "TableName=VwVMProps;ColumnName=VM_POWERSTATE;ColumnVal=poweredOff" →
                // {VM_POWERSTATE=poweredOff}, written through updateEntityProperties.
                if(sucAction != null && sucAction.equals("PropertyUpdate") && virtualType.equalsIgnoreCase("VMware-VM")) {
                    DataObject moDO = VMwareDBUtil.getVirtualMachineMODO(moID);
                    Row entityRow = moDO.getRow("VwENTITYMOMAPPING");
                    String entityType = (String) entityRow.get("ENTITY_TYPE");
                    Row vmRow = moDO.getRow("VwVMProps",entityRow);
                    long vmID = (Long)vmRow.get("VM_ID");
                    String actionParams = (String)vTaskIDVsDetailMap.get("ACTIONPARAMS");
                    String[] actionProps = actionParams.split(";");
                    actionProps[0].replace("TableName=","");
                    String columnName = actionProps[1].replace("ColumnName=","");
                    String columnVal = actionProps[2].replace("ColumnVal=","");
                    Map propertyMap = new HashMap();
                    propertyMap.put(columnName,columnVal);
                    updateEntityProperties(vmID, entityType, propertyMap);
                }
            }
            // An "error" key in the result marks the audit as failed; any other result counts as a
            // success.
            if(result.get("error")!=null){
                auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.task.failure")+"");
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"),taskName));
            }else{
                auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.task.success")+"");
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.success.msg"),taskName));
            }
        }
        catch(Exception e){
            // On an exception the device is freed for the next task and the audit records a
            // failure.
            vTaskMap.remove(deviceName);
            e.printStackTrace();
            auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.task.failure")+"");
            auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"),taskName));
        }finally{
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        
        return result;
    }   

    /**
     * Graph templates for an entity type; only "Datastore" is looked up (category
     * "VMware-Datastore Monitors"), so other types and null give null. Each entry has GRAPHNAME,
     * GRAPHID, OID and TIMEINTERVAL from the joined graph and poll templates.
     */
    public static List<Map<String, Object>> getGraphNamesForVMwareEntity(String entityType)
    {
        List<Map<String, Object>> graphLists = null;
        if(entityType == null) {
            return graphLists;
        }

        DataObject vEntityGraphsDO = null;
        try {
            if(entityType.equals("Datastore")) {
                vEntityGraphsDO = VMwareDBUtil.getInstance().getVMwareEntityGraphsDO("VMware-Datastore Monitors");
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }

        if(vEntityGraphsDO != null && !vEntityGraphsDO.isEmpty()) {
            try {
                graphLists = new ArrayList();
                Iterator<Row> iter = vEntityGraphsDO.getRows("VENDORSUBCATEGORYDETAILS");
                while(iter.hasNext()) {
                    Map<String, Object> graphDetail = new HashMap<String, Object>();
                    Row row = iter.next();
                    Row graphRow = vEntityGraphsDO.getRow("GRAPHDETAILS", row);
                    Row pollRow = vEntityGraphsDO.getRow("POLLDATATEMPLATE", row);
                    graphDetail.put("GRAPHNAME", (String)graphRow.get("GRAPHNAME"));
                    graphDetail.put("GRAPHID", (Long)graphRow.get("GRAPHID"));
                    graphDetail.put("OID", (String)pollRow.get("OID"));
                    graphDetail.put("TIMEINTERVAL", (Long)pollRow.get("TIMEINTERVAL"));
                    graphLists.add(graphDetail);
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
            return graphLists;
        }
        return graphLists;
    }

    /**
     * True for the three OIDs the constructor puts, e.g. "vm.disk.used.space"; null gives false.
     * The map is empty until getInstance has run.
     */
    public static boolean isNonPerfPolling(String oid)
    {
        if (oid == null) {
            return Boolean.FALSE;
        }
        return nonPerfPollsForEntity.containsKey(oid);
    }

    /**
     * ENTITY_TYPE, ENTITY_ID, ENTITY_NAME and ENTITY_REFID for the MO name; null when absent or on
     * error.
     */
    public static Properties getEntityDetailsMODO(String moName)
    {
        try {
            VMwareDBUtil.getInstance();
            DataObject entityDO = VMwareDBUtil.getEntityDetailsMODO(moName);
            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }

            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if (!entityIter.hasNext()) {
                return null;
            }

            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            toRet.put("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
            toRet.put("ENTITY_REFID", (String) r.get("ENTITY_REFID"));
            return toRet;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * VMs stored on one datastore; mapped VMs get MO name, display name, status number and color
     * and IP, unmapped ones show ENTITY_NAME as DISPLAYNAME.
     */
    public List<Map> getVMDetailsForDataStore(long vdID) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            DataObject vmDO = VMwareDBUtil.getInstance().getDatastoreMappedVirtualMachineDO(vdID);
            if(!vmDO.isEmpty()) {
                Iterator entityItr = vmDO.getRows("VwENTITYMOMAPPING");
                while(entityItr.hasNext()) {
                    Map vmMap = new HashMap();
                    Row entityRow = (Row) entityItr.next();
                    Row vmRow = vmDO.getRow("VwVMProps", entityRow);
                    Row moRow = vmDO.getRow("ManagedObject", entityRow);
                    
                    vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                    vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                    vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                    vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                    vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                    String powerState = vmRow.get("VM_POWERSTATE").toString();
                    if (powerState.equalsIgnoreCase("poweredOn")) {
                        powerState = "On";
                    } else if (powerState.equalsIgnoreCase("poweredOff")) {
                        powerState = "Off";
                    } else if (powerState.equalsIgnoreCase("suspended")) {
                        powerState = "Suspended";
                    }
                    vmMap.put("VM_POWERSTATE", powerState);
                    vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                    vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                    vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                    vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                    vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                    
                    if(moRow != null) {
                        vmMap.put("NAME", moRow.get("NAME"));
                        vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                        int status = (Integer)moRow.get("STATUS");
                        vmMap.put("STATUS", status);
                        vmMap.put("STATUS_STR", com.adventnet.me.opmanager.topodb.OpManagerObject.getStatusColor(status));
                        
                        Row topoRow = vmDO.getRow("TopoObject",moRow);
                        vmMap.put("IPADDRESS",topoRow.get("IPADDRESS"));
                    } else {
                        vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                    }
                    vmMap.put("VM_ID",vmRow.get("VM_ID"));
                    boolean isOrph = ((Boolean)vmRow.get("IS_ORPHANED")).booleanValue();
                    if (isOrph){
                        vmMap.put("IS_ORPHANED","true");
                    } else{
                        vmMap.put("IS_ORPHANED","false");    
                    }
                    vmList.add(vmMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vmList;
    }

    /**
     * Hosts from getDataStoreHostPropsDO for the given id, in the same shape as
     * getHostDetailsForVcenter but with STATUS as an Integer.
     */
    public static List<Map> getHostDetailsForDataStore(long vcenterID) {
        List<Map> hostList = new ArrayList<Map>();
        try {
            DataObject hostDO = VMwareDBUtil.getInstance().getDataStoreHostPropsDO(vcenterID);
            if(!hostDO.isEmpty()) {
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");

                while(hostItr.hasNext()) {
                    Map hostMap = new HashMap();
                    Row hostRow = (Row) hostItr.next();
                    Row entityRow = hostDO.getRow("VwENTITYMOMAPPING", hostRow);
                    Row moRow = hostDO.getRow("ManagedObject", entityRow);
                    if(moRow != null) {
                        hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                        hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                        hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                        hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                        hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                        hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                        String powerState = hostRow.get("POWER_STATE").toString();
                        if (powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if (powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if (powerState.equalsIgnoreCase("standBy")) {
                            powerState = "StandBy";
                        } else if (powerState.equalsIgnoreCase("unknown")) {
                            powerState = "Unknown";
                        }
                        hostMap.put("POWER_STATE", powerState);
                        hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));

                        int status = (Integer) moRow.get("STATUS");
                        hostMap.put("STATUS", status);
                        hostMap.put("STATUS_STR", com.adventnet.me.opmanager.topodb.OpManagerObject.getStatusColor(status));
                        hostMap.put("NAME", moRow.get("NAME"));
                        hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                        hostMap.put("OS", moRow.get("TYPE"));
                        hostList.add(hostMap);
                    } else {
                        hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                        hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                        hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                        hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                        hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                        hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                        String powerState = hostRow.get("POWER_STATE").toString();
                        if (powerState.equalsIgnoreCase("poweredOn")) {
                            powerState = "On";
                        } else if (powerState.equalsIgnoreCase("poweredOff")) {
                            powerState = "Off";
                        } else if (powerState.equalsIgnoreCase("standBy")) {
                            powerState = "StandBy";
                        } else if (powerState.equalsIgnoreCase("unknown")) {
                            powerState = "Unknown";
                        }
                        hostMap.put("POWER_STATE", powerState);
                        hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                        hostMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        hostList.add(hostMap);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostList;
    }

    /**
     * Summary of one datastore. Without an MO the status falls back to "Unknown" with image
     * status7.gif and statusNum "7" (a string, while a real status is an int). Server names and
     * isESXi come from getvCenterDetails; isESXi stays false when that returns null.
     */
    public Map getDataStoreSummary(Long vdID) throws Exception {
        Map dataStoreMap = new HashMap();
        DataObject dataStoreDO = VMwareDBUtil.getDataStoreSummaryDO(vdID);
        if (dataStoreDO != null && !dataStoreDO.isEmpty()) {
            Row dataStoreRow = dataStoreDO.getRow("VwDATASTOREPROPS");
            if (dataStoreRow != null) {
                Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING", dataStoreRow);
                Row moRow = dataStoreDO.getRow("ManagedObject", entityRow);
                dataStoreMap.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
                dataStoreMap.put("IS_ACCESSIBLE", dataStoreRow.get("IS_ACCESSIBLE"));
                dataStoreMap.put("TYPE", dataStoreRow.get("FILESYSTEM_TYPE"));
                dataStoreMap.put("DATASTORE_URL", dataStoreRow.get("DATASTORE_URL"));
                dataStoreMap.put("LASTUPDATEDTIME", dataStoreRow.get("LASTUPDATEDTIME"));
                dataStoreMap.put("NAS_REMOTE_HOST", dataStoreRow.get("NAS_REMOTE_HOST"));
                dataStoreMap.put("NAS_REMOTE_PATH", dataStoreRow.get("NAS_REMOTE_PATH"));
                dataStoreMap.put("FREESPACE_MB", dataStoreRow.get("FREESPACE_MB"));
                dataStoreMap.put("CAPACITY_MB", dataStoreRow.get("CAPACITY_MB"));
                if (moRow != null) {
                    int status = (int) moRow.get("STATUS");
                    dataStoreMap.put("status", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    dataStoreMap.put("statusImg", "/images/devices/status" + status + ".gif");
                    dataStoreMap.put("statusNum", status);
                } else {
                    dataStoreMap.put("status", NmsUtil.GetString("Unknown"));
                    dataStoreMap.put("statusImg", "/images/devices/status7.gif");
                    dataStoreMap.put("statusNum", "7");
                }

                Properties vcenterProps = getvCenterDetails((Long) entityRow.get("VCENTER_ID"));
                dataStoreMap.put("isESXi", false);
                if(vcenterProps != null){
                    dataStoreMap.put("VCENTERNAME", vcenterProps.get("NAME"));
                    dataStoreMap.put("VCENTERDISPLAYNAME", vcenterProps.get("DISPLAYNAME"));
                    dataStoreMap.put("isESXi", vcenterProps.get("isESXi"));
                }
            }
            return dataStoreMap;
        }
        return dataStoreMap;
    }

    /**
     * Shorter datastore summary: ENTITY_TYPE gets a prefix, e.g. "Datastore" → "VMware-Datastore",
     * and the status name is passed without localizing, unlike getDataStoreSummary.
     */
    public Map getVMDataStoreDetails(long vdID) throws Exception{
        Map dataStoreMap = new HashMap();
        DataObject dataStoreDO = VMwareDBUtil.getDataStoreSummaryDO(vdID);
        if (dataStoreDO != null && !dataStoreDO.isEmpty()) {
            Row dataStoreRow = dataStoreDO.getRow("VwDATASTOREPROPS");
            if (dataStoreRow != null) {
                Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING", dataStoreRow);
                Row moRow = dataStoreDO.getRow("ManagedObject", entityRow);
                dataStoreMap.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
                dataStoreMap.put("TYPE", dataStoreRow.get("FILESYSTEM_TYPE"));
                dataStoreMap.put("ENTITY_TYPE", "VMware-" + entityRow.get("ENTITY_TYPE"));
                dataStoreMap.put("isDatastore", true);
                if (moRow != null) {
                    int status = (int) moRow.get("STATUS");
                    dataStoreMap.put("status", SeverityInfo.getInstance().getName(status));
                    dataStoreMap.put("statusImg", "/images/devices/status" + status + ".gif");
                    dataStoreMap.put("statusNum", status);
                } else {
                    dataStoreMap.put("status", NmsUtil.GetString("Unknown"));
                    dataStoreMap.put("statusImg", "/images/devices/status7.gif");
                    dataStoreMap.put("statusNum", "7");
                }
            }
            return dataStoreMap;
        }
        return dataStoreMap;
    }
    
    public static void performShallowDiscovery(String servername, String userName, String password, String port) {
    }
    
    /**
     * Returns the shared field itself.
     */
    public static SimpleDateFormat getVIDateFormat() {
        return viDateFormat;
    }
    
    /**
     * Starts monitoring a datastore entity: creates a "VMware-Datastore" managed object, stores
     * its MOID on the entity and adds one VIWebService poll per datastore graph, reported by the
     * owning server's MO. Fails when the entity is unknown, already mapped, or adding the MO
     * throws.
     */
    public Map<String,String> mapDataStoreEntity(Long entityId,String vType) throws Exception {
        Map<String,String> rsltMap = new HashMap();
        Properties auditProps = new Properties();
        
        DataObject datastoreDO = VMwareDBUtil.getDataStoreSummaryDO(entityId);
        Row dataStoreRow = datastoreDO.getRow("VwDATASTOREPROPS");
        Row entityRow = datastoreDO.getRow("VwENTITYMOMAPPING", dataStoreRow);
        
        // An unknown entity fails without an audit entry; later failures are audited.
        if(entityRow == null) {
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.stale"));
            return rsltMap;
        }
        String entNameForAudit = (String) entityRow.get("ENTITY_NAME");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        
        Long vcID = (Long)entityRow.get("VCENTER_ID");
        DataObject vcObjectDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcID);
        Row vcProps = vcObjectDO.getRow("VwVCENTERPROPS");
        Long vcMOID = (Long)vcProps.get("MOID");
        auditProps.put("MOID", String.valueOf(vcMOID));
        
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.datastore.map.failure") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.datastore.map.failure") + " " + entNameForAudit);
        
        Long moid = (Long) entityRow.get("MOID");
        // an entity already mapped to a managed object cannot be mapped again
        if(moid > 0) {
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.fail"));
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }
        
        Row moRow = vcObjectDO.getRow("ManagedObject", vcProps);
        Row nodeRow = vcObjectDO.getRow("Node", moRow);
        
        String targetMO = (String) moRow.get("NAME");
        
        String vcProdType = (String) vcProps.get("PRODUCT_TYPE");
        String vcApiType = (String) vcProps.get("VCENTER_APITYPE");
        // A server that is not product "vpx" with API "VirtualCenter" is a standalone host; then
        // only the two free-space graphs listed below are polled.
        String targetDevType = "VMware-Host";
        if (vcProdType.equals("vpx") && vcApiType.equals("VirtualCenter")) {
            targetDevType = "VMware-vCenter";
        }
        String targetDnsName = (String) nodeRow.get("DNSNAME");
        Properties propsForAdd = new Properties();
        // MO name is the server's DNS name, an underscore and the entity's ref id, e.g. "host1"
        // and "datastore-12" → "host1_datastore-12"; under server role 2 the probe key is appended
        // the same way.
        String moName = targetDnsName + "_" + entityRow.get("ENTITY_REFID");
        if (NmsUtil.getServerRole() == 2) {
            moName = moName + "_" + NmsUtil.getProbeKey();
        }
        propsForAdd.put("entityName", (String)entityRow.get("ENTITY_NAME"));
        propsForAdd.put("name", moName);
        propsForAdd.put("entityMOType", "VMware-Datastore");
        try {
            ManagedObject moObj=VirtualizationUtil.addVirtualManagedObject(propsForAdd, "VMware");
            Properties moProps=moObj.getProperties();
            
            VMwareDBUtil.getInstance().updateEntityMoid(entityId,Long.parseLong((String)moProps.get("moID")));
        } catch (Exception e) {
            e.printStackTrace();
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.fail"));
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }

        VMwareUtil vwUtil = VMwareUtil.getInstance();
        List<Map<String, Object>> graphLists = vwUtil.getGraphNamesForVMwareEntity("Datastore");

        // Without graph templates the method returns null rather than a result map, after the MO
        // was already added.
        if(graphLists == null) {
            return null;
        }
        // a standalone host only polls the free space graphs
        List<String> esxBasedDefPDList=new ArrayList<String>();
        esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpace");//No I18N
        esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpacePercentage");//No I18N
        for(Map<String, Object> graphDetails : graphLists) {
            try {
                String graphName = (String) graphDetails.get("GRAPHNAME");
                if(targetDevType.equals("VMware-Host") && (!esxBasedDefPDList.contains(graphName))){
                    continue;
                }
                PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                PolledData pd = new PolledData();
                pd.setParentObj(moName);
                pd.setName((String) graphDetails.get("GRAPHNAME"));
                pd.setGraphID(((graphDetails.get("GRAPHID")).toString()));
                pd.setPolicyName((String) graphDetails.get("GRAPHNAME"));
                pd.setAgent(moName);
                pd.setDnsName(moName);
                pd.setReportingServer(targetMO);
                pd.setOid((String) graphDetails.get("OID"));
                pd.setActive(true);
                pd.setProtocol("VIWebService");             //No I18N
                // Poll period comes from the template's TIMEINTERVAL, narrowed to int.
                Long timeInterval = (Long) graphDetails.get("TIMEINTERVAL");
                int period = timeInterval.intValue();
                pd.setPeriod(period);
                // Community is set to the entity type "Datastore", the same way getHardwarePoll
                // sets "HostSystem".
                pd.setCommunity("Datastore"); //no i18n            
                try {
                    // A failed addPoll is logged and the loop moves on; the mapping is still
                    // reported as a success.
                    pollAPI.addPoll(pd);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, pd.getOid() + "Error occured on adding polleddata : " + pd.getKey() + " : error : " + ex.getMessage(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.datastore.map.success") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.datastore.map.success") + " " + entNameForAudit);
        AuditUtil.getInstance().auditEntry(auditProps);
        
        rsltMap.put("result", "true");
        rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.success"));
        return rsltMap;
    }
    
    /**
     * Adds the hardware poll only when the host has no VIWebService poll named
     * "VMware_HardwareMonitoring", so repeat calls do not add a second one.
     */
    public void checkAndAddHardwarePolldata(String hostMO, String hostdns, String vCenterMO) {
        List<PolledData> hostHardwarePDs = new ArrayList<PolledData>();
        Properties match = new Properties();
        match.setProperty("protocol", "VIWebService");
        match.setProperty("parentObj", hostMO);
        match.setProperty("name", "VMware_HardwareMonitoring");
        Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
        if(existPDs == null || existPDs.size() == 0) {
            try {
                hostHardwarePDs.add(getHardwarePoll(hostMO, hostdns, vCenterMO));
                VirtualLogger.printLog(1,"[VMwareUtil::] Trying to Add HardwarePds for Host: "+hostMO);
                addHardwarePolls(hostHardwarePDs);
            } catch (Exception e) {
                VirtualLogger.printErr(1, "Error occured on adding HardwarePDs for Host: "+hostMO, e);
            }
        }
    }
    
    /**
     * Builds, without adding, the single hardware poll for a host: name
     * "VMware_HardwareMonitoring", OID "virtual.vmware.hardware", reported by the server MO and
     * marked as multiple polled data. The interval comes from the global POLLING_INTERVAL; if
     * reading it throws, null is returned rather than a poll with the 900 default.
     */
    public PolledData getHardwarePoll(String hostMO, String hostdns, String vCenterMO) {
        Integer hwPollInterval = 900;
        try {
            hwPollInterval = Integer.valueOf(com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil.getGlobalHardwareProps().get("POLLING_INTERVAL").toString());
            PolledData pd = new PolledData();
            pd.setParentObj(hostMO);
            pd.setName("VMware_HardwareMonitoring");        //no i18n
            pd.setAgent(hostMO);
            pd.setDnsName(hostdns);
            pd.setReportingServer(vCenterMO);
            pd.setOid("virtual.vmware.hardware");           //No I18N
            pd.setActive(true);
            pd.setIsMultiplePolledData(Boolean.TRUE);
            pd.setProtocol("VIWebService");                 //No I18N
            pd.setPeriod(hwPollInterval);
            pd.setCommunity("HostSystem");                  //No i18n
            return pd;
        } catch (Exception e) {
            VirtualLogger.printErr(4, "Error occured on getting HardwarePDs for Host: "+hostMO, e);
        }
        return null;
    }
    
    /**
     * Adds each poll separately so one failure is logged and the rest still go in.
     */
    public void addHardwarePolls(List<PolledData> esxHardwarePDs) {
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (PolledData pdToAdd : esxHardwarePDs) {
                try {
                    pollAPI.addPoll(pdToAdd);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, "[vmware.hardware.addpoll] Error occured on adding polleddata : " + pdToAdd.getKey() + " : error : " + ex.getMessage(), null);
                }
            }
        } catch (Exception e) {
            VirtualLogger.printErr(4, "Error occured on adding Host HardwarePDs", e);
        }
    }
    
    /**
     * For each host MOID, registers an "ESXServer" hardware component with the global suppress,
     * monitor and deleted-sensor settings, then stores the remaining hardware info. ENTITY_NAME is
     * removed from each info map, changing the caller's map, and used as the component name.
     */
    public void updateHardwareMonitoringData(HashMap<Long, HashMap<String, Object>> allHardwareInfoMap) {
        try {
            String isAlarmSuppressed    = "false";//No I18N
            String isMonitored          = "false";//No I18N            
            Properties hardwareProp = com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil.getGlobalHardwareProps();
            isAlarmSuppressed   = (String) hardwareProp.get("IS_SUPPRESSED"); //No I18N
            isMonitored         = (String) hardwareProp.get("IS_MONITORED");  //No I18N
            int delSensorInterval = 0;
            String isDeleteSensor = (String) hardwareProp.get("IS_DELETED_SENSOR"); //No I18N
            Iterator hostMoIter = allHardwareInfoMap.keySet().iterator();
            while(hostMoIter.hasNext()) {
                Long hostMoid = (Long) hostMoIter.next();
                HashMap<String, Object> hardwareInfo = allHardwareInfoMap.get(hostMoid);
                String hostName = (String) hardwareInfo.remove("ENTITY_NAME");
                HashMap<String, Object> componentMap = new HashMap<String, Object>();
                componentMap.put("componentMOID", hostMoid);            //No I18N
                componentMap.put("ComponentType", "ESXServer");         //No I18N
                componentMap.put("ComponentName", hostName);            //No I18N
                componentMap.put("IsAlarmSuppressed", isAlarmSuppressed); //No I18N
                componentMap.put("IsMonitored", isMonitored);           //No I18N
                // The deleted-sensor interval is 0 unless IS_DELETED_SENSOR is "true"; then it is
                // DELETED_SENSOR_DAYS, or 30 when that is absent. The inputs are global, so every
                // host gets the same value.
                if("true".equalsIgnoreCase(isDeleteSensor)) {
                    String delInterval = (String) hardwareProp.get("DELETED_SENSOR_DAYS"); //No I18N
                    delSensorInterval = delInterval != null ? Integer.parseInt(delInterval) : 30;
                }
                componentMap.put("DelteInterval", delSensorInterval); //No I18N
                com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil.addOrUpdateHardwareComponent(componentMap);
                com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfo);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Error Occured on Updating Hardware details:", e);
        }
    }


	/**
	 * Empty string, not null, when no MO row is found or the lookup fails.
	 */
	public String getMONameFromMOID(Long moid) {
		String moName = "";
		try {
			VMwareDBUtil.getInstance();
			DataObject dObj = VMwareDBUtil.getMONameDOFromMOID(moid);
			if (dObj.isEmpty() == false) {
				Row r = dObj.getRow("ManagedObject");
				if (r != null) {
					moName = (String) r.get("NAME");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			VirtualLogger.printErr(1, "Exception in getting moname DO for moid = " + moid, ex);
		}
		return moName;
	}

	/**
	 * Version, build, OS, UUID, last update time and scan interval of the server, plus NoOfVm and
	 * MonitoringVm taken from positions 0 and 1 of getEntitiesCountOfVM. The counts are added only
	 * for a non-empty server DataObject; errors are logged and the partial map returned.
	 */
	public static Map getvCenterInfo (long moID) {
		Map vCenterMap = new HashMap();
		try {
			List vmCountsList = VMwareDBUtil.getInstance().getEntitiesCountOfVM(moID);
			DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMappedEntityOpmDO(moID);
			if(vcDO != null && !vcDO.isEmpty()) {
				Row vcenterRow = vcDO.getRow("VwVCENTERPROPS");				
				if (vcenterRow != null) {
					vCenterMap.put("VCENTER_OS", (String) vcenterRow.get("VCENTER_OS"));
					vCenterMap.put("VCENTER_BUILD_NUMBER", (String) vcenterRow.get("VCENTER_BUILD_NUMBER"));
					vCenterMap.put("VCENTER_VERSION", (String) vcenterRow.get("VCENTER_VERSION"));
					vCenterMap.put("INSTANCE_UUID", (String) vcenterRow.get("INSTANCE_UUID"));
					// Time stamp and interval are stored as their string forms.
					vCenterMap.put("LASTUPDATEDTIME", vcenterRow.get("LAST_UPDATED_TIME")+"");
					vCenterMap.put("UPDATE_INTERVAL", vcenterRow.get("SCAN_INTERVAL")+"");
					vCenterMap.put("PRODUCT_TYPE", (String) vcenterRow.get("PRODUCT_TYPE"));
				}
				vCenterMap.put("NoOfVm", vmCountsList.get(0));
				vCenterMap.put("MonitoringVm", vmCountsList.get(1));
			}			
		} catch (Exception ex) {
			VirtualLogger.printErr(1,"exception in getting vCenter details for moid " + moID, ex);
		}
		return vCenterMap;
	}

	/**
	 * ENTITY_ID of every mapping row matching the given UUID lists under one server; null, not an
	 * empty list, when nothing matches or the lookup fails.
	 */
	public List getExistingEntityIdsForUUIDs(List uuids, List instance_uuids, Long vCenterID) {
		List<Long> entityIdsToDelete = null;
		try {
			VMwareDBUtil.getInstance();
			DataObject dObj = VMwareDBUtil.getEntityIdsDOForUUIDs(uuids, instance_uuids, vCenterID);
			if (dObj.isEmpty() == false && dObj != null) {
				entityIdsToDelete = new ArrayList<>();
				final Iterator<Row> entityRowIter = dObj.getRows("VwENTITYMOMAPPING");
				while (entityRowIter.hasNext()) {
					final Row entityRow = entityRowIter.next();
					if (entityRow != null) {
						entityIdsToDelete.add((Long) entityRow.get("ENTITY_ID"));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			VirtualLogger.printErr(1, "Exception in getting entityIdsToDelete DO for uuid = " + uuids + " instance_uuid = " + instance_uuids, ex);
		}
		return entityIdsToDelete;
	}


	/**
	 * MO name of the server owning the entity whose MOID is given, through one parameterized
	 * query.
	 */
	public String getVcNameForDsMoid(Long dsMoid){
		String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.MOID=?";
		return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, dsMoid);
	}

	/**
	 * Same lookup starting from a "VMware-Datastore" MO name; the inner select finds its MOID.
	 */
	public String getVcNameForDsMoName(String dsMoName) {
		String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.MOID=(select MOID from ManagedObject where TYPE='VMware-Datastore' and NAME=?)";
		return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, dsMoName);
	}

	/**
	 * Same lookup by entity id.
	 */
	public String getVcNameForEntity(Long entityId) {
		String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.ENTITY_ID=?";
		return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, entityId);
	}

	/**
	 * MO name of the VM's host, found through the VM's VHOST_ID.
	 */
	public String gethostNameForVM(Long vmId) {
		String hostNameQuery = "select mo.NAME from ManagedObject mo inner join VwENTITYMOMAPPING ve on mo.MOID=ve.MOID inner join VwVMProps vwvm on ve.ENTITY_ID=vwvm.VHOST_ID where vwvm.VM_ID=?";
		return VirtualizationUtil.getMoNameForViQuery(hostNameQuery, vmId);
	}
   
	/**
	 * Makes the server's stored child credentials equal the given names: ids present only in the
	 * new list are added, ids present only in the stored list are removed. Example: stored [1, 2],
	 * new [2, 3] → add [3], remove [1]. The in-memory cache is set to the new names before the DB
	 * changes.
	 */
	public void updatevCenterChildCredentials(final Long vCenterID, List credNames) {
		List<Long> currentChildCredentials = new ArrayList<>();
		List<Long> existingChildCredentials = new ArrayList<>();
		List<String> currentChildCredentialsNames = new ArrayList<>();
		Map<String,List> credentialMap = null;
		try {
			existingChildCredentials = VMwareDBUtil.getInstance().getvCenterChildCredentials(vCenterID);
			credentialMap = VMwareDBUtil.getInstance().getCredentialIDsForCredNames(credNames);
			if(credentialMap != null && credentialMap.containsKey("credentialIDs")) {
				currentChildCredentials = credentialMap.get("credentialIDs");
			}
			if(credentialMap != null && credentialMap.containsKey("credentialNames")) {
				currentChildCredentialsNames = credentialMap.get("credentialNames");
			}
			// populate the childCredentialsMap cache
			VMwareConstants.childCredentialsMap.put(vCenterID, currentChildCredentialsNames);

			List toAddList = new ArrayList();
			toAddList.addAll(currentChildCredentials);
			toAddList.removeAll(existingChildCredentials);
			if (toAddList != null && toAddList.size() > 0) {
				VMwareDBUtil.getInstance().addvCenterChildCredentials(vCenterID, toAddList);
			}
			List toRemoveList = new ArrayList();
			toRemoveList.addAll(existingChildCredentials);
			toRemoveList.removeAll(currentChildCredentials);
			if (toRemoveList != null && toRemoveList.size() > 0) {
				VMwareDBUtil.getInstance().removevCenterChildCredentials(vCenterID, toRemoveList);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(1, "Exception in iterating/fetching/updating childCredentialsID Dataset", ex);
		}
	}

	/**
	 * Loads the child-credential cache from the DB; errors are logged only.
	 */
	public void populateCache() {
		try {
			VMwareDBUtil.getInstance().populatechildCredentialsCache();
		} catch (Exception ex) {
			VirtualLogger.printErr(1, "Exception in populating cache during startup", ex);
		}
	}

	/**
	 * Drops one server's entry from the child-credential cache; a missing id is only logged.
	 */
	public void removeFromCache(Long vcenterID) {
		try {
			if(VMwareConstants.childCredentialsMap.containsKey(vcenterID)) {
				VMwareConstants.childCredentialsMap.remove(vcenterID);
				VirtualLogger.printLog(1,"Successfully removed "+vcenterID+" vcenterID from cache ");
			} else{
				VirtualLogger.printLog(1,"No such vcenterID is present in cache to be removed... "+vcenterID);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(1, "Exception in removing " +vcenterID+ " from cache during parentDeletion ", ex);
		}
	}

	/**
	 * Removes the deleted credential names from every server's cached list; each list is changed
	 * in place and put back under the same key.
	 */
	public void removeFromCache(String[] credArray) {
		try {
			List<String> credList = Arrays.asList(credArray);
			for (Map.Entry<Long, List> childCredmap : VMwareConstants.childCredentialsMap.entrySet()) {
				Long vcenterID = childCredmap.getKey();
				List<String> chilCredList = childCredmap.getValue();
				chilCredList.removeAll(credList);
				VMwareConstants.childCredentialsMap.put(vcenterID, chilCredList);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(1, "Exception in removing credentialList from cache during credential deletion ", ex);
		}
	}

	/**
	 * Names of all SNMP, Windows and Linux credentials, in that order; whatever was gathered
	 * before an error is still returned.
	 */
	public String[] get_WMI_SNMP_CLI_Credentials() {
		Vector<String> credVector=new Vector<String>();
		try {
			final FillCredentialDetails obj = new FillCredentialDetails();
			final Map credMap = obj.getCredentialsByType();
			credVector.addAll((Vector)credMap.get("snmp"));
			credVector.addAll((Vector)credMap.get("windows"));
			credVector.addAll((Vector)credMap.get("linux"));
		} catch(Exception ex) {
			VirtualLogger.printErr(1, "Exception in fetching the wmi,snmp,cli credentials from DB", ex);
		}
		return (String[])credVector.toArray(new String[0]);
	}

    /**
     * Looks for a server of product "vpx" and API "VirtualCenter", reached at mgmtServerIP, that
     * already has a host with this UUID. Returns that server's NAME and DISPLAYNAME, or null when
     * there is none or the query fails.
     */
    public static Map<String, String> checkIfESXParentPresent(String uuid, String mgmtServerIP) {
        DataObject dObj=null;
        Map<String,String> parentInfo=null;
        try{
            SelectQueryImpl selQ=new SelectQueryImpl(new Table("VwHOSTPROPS"));
            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));
            Criteria crit=new Criteria(new Column("VwHOSTPROPS", "UUID"), (Object)uuid, 0);
            Criteria vcCrit=new Criteria(new Column("VwVCENTERPROPS", "PRODUCT_TYPE"),(Object)"vpx",0).and(new Criteria(new Column("VwVCENTERPROPS", "VCENTER_APITYPE"),(Object)"VirtualCenter",0)); //No I18N
            Criteria ipCrit=new Criteria(new Column("TopoObject", "IPADDRESS"),(Object)mgmtServerIP,0);
            selQ.setCriteria(crit.and(vcCrit.and(ipCrit)));
            selQ.addJoin(new Join("VwHOSTPROPS", "VwVCENTERPROPS",new String[] {"VCENTER_ID"},new String[] {"VCENTER_ID"}, 2));
            selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject",new String[] {"MOID"},new String[] {"MOID"},2));
			selQ.addJoin(new Join("ManagedObject", "TopoObject",new String[] {"NAME"},new String[] {"NAME"},2));
            dObj = DataAccess.get(selQ);
            if(dObj != null && dObj.isEmpty() == false) {
                	parentInfo=new HashMap<>();
                	Iterator<Row> iter = dObj.getRows("ManagedObject");
                	if(iter.hasNext()) {
                    	Row moRow = (Row)iter.next();
                    	parentInfo.put("DISPLAYNAME", (String)moRow.get("DISPLAYNAME")); // No I18N
                    	parentInfo.put("NAME", (String)moRow.get("NAME")); // No I18N                    
					}
            }
        }
        catch(Exception e){
            VirtualLogger.printErr(1,"checkIfESXParentPresent:: Exception while checking if parent present for ESX Discovery ", e);
        }
        return parentInfo;
    }
    
    //Add vmware vm details for the report
    public static List getAllVMList(Long customerSiteId) {
		        // Report rows, one list per VM in this order: display name, MO name, IP, localized
		        // power state, vCPU count, memory, host entity name. Memory is whole GB from 1024
		        // MB up, e.g. 4096 → "4" and 1536 → "1", otherwise MB with a localized unit label,
		        // e.g. 512 → "512 [label]".
		        PreparedStatement ps=null;
                ResultSet rs=null;
                List<List> reptData = new ArrayList<>();
                String siteAppendClause = "";
                if(customerSiteId!=null){
                    siteAppendClause = " WHERE ManagedObject.SITEID=?";
                   }
                String vmQuery = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS, VwVMProps.VM_POWERSTATE,VwVMProps.NUM_VCPU, VwVMProps.MEMORY_MB, VEM.ENTITY_NAME as VHOST_NAME "
                                        + "FROM VwENTITYMOMAPPING JOIN VwVMPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwVMPROPS.VM_ID "
                                        + "JOIN VwENTITYMOMAPPING VEM ON VEM.ENTITY_ID=VwVMProps.VHOST_ID "
                                        + "JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID "
                                        + "JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()) + siteAppendClause;
                try {                      
                    List<String> vmData = new ArrayList<>();
                    ps = ConnectionPool.getInstance().getPreparedStatement(vmQuery);
                    if(customerSiteId!=null){
                        // The site id is the only parameter this method binds.
                        ps.setLong(1,customerSiteId);
                        }
                    rs = ps.executeQuery();
                    while(rs.next()){
                        vmData = new ArrayList<>();
                        vmData.add(rs.getString("DISPLAYNAME"));
                        vmData.add(rs.getString("NAME"));             
                        vmData.add(rs.getString("IPADDRESS"));
                        if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOff")){
                            vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));
                            }
                        else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOn")){
                            vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));
                            }
                        else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("suspended")){
                            vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));
                            }
                        else{
                            vmData.add(rs.getString("VM_POWERSTATE"));
                            }
                        int no_of_VCPU =rs.getInt("NUM_VCPU");
                        vmData.add(Integer.toString(no_of_VCPU));
                        int mem_mb =Integer.valueOf(rs.getInt("MEMORY_MB"));
                        int mem_gb=(mem_mb)/(1024);
                        if(mem_gb!=0){
                            vmData.add(Integer.toString(mem_gb));
                            }
                        else{
                            vmData.add(Integer.toString(mem_mb)+" ["+NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte")+"]");
                            }
                        vmData.add(rs.getString("VHOST_NAME"));
                        reptData.add(vmData);
                    }
                } catch (Exception e) {
                    VirtualLogger.printErr(1, "API exception -> getAllVMList -> Problem in getting All Monitored VM Details ", e);
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                            rs = null;
                        } catch (Exception se) {
                            se.printStackTrace();
                        }
                    }
                }
                return reptData;
    }
    
    /**
     * Decides, per parent MO of the target device, whether VM disk partitions need syncing, using
     * a 48-hour cycle kept in VMwareConstants.parentLastUpdateMap. The first time a parent is seen
     * it syncs at once unless the discovery type is 1, then starts the cycle. From 24 hours on a
     * change check runs until one finds a change; that flag makes the sync run at hour 48, or on
     * the first call after it.
     */
    public void checkForDiskPartitionChanges(String targetDev) {
        String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
        Map<String, Object> lastUpdatedDiskMap = VMwareConstants.parentLastUpdateMap.get(parentMOName);
        if(lastUpdatedDiskMap == null) {
	        if(VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) != 1) {
	        	syncVMwareVMDiskDetails(parentMOName);
	        }
            lastUpdatedDiskMap = new HashMap<>();
            resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            VMwareConstants.parentLastUpdateMap.put(parentMOName, lastUpdatedDiskMap);
        }
        else {
            long previousScheduleTime = (long) lastUpdatedDiskMap.get("previousScheduleTime");
            long hoursElapsed = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - previousScheduleTime);
            // hoursElapsed is whole hours, so 48 matches any call during the 48th hour. Example: a
            // check at 30 h finds a change and sets the flag; calls from 31 to 47 h do nothing; a
            // call at 48 h syncs and restarts the cycle. A check that finds nothing restarts the
            // cycle at once.
            if(hoursElapsed >= 0 && hoursElapsed <= 48) {
                if(hoursElapsed == 48 && (boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged")) {
                    syncVMwareVMDiskDetails(parentMOName);
                    resetLastUpdatedDiskMap(lastUpdatedDiskMap);
                }
                else if(hoursElapsed >= 24 && !((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged"))) {
                    boolean isVMwareVMDiskChanged = checkForVMwareVMDiskChanges(parentMOName);
                    if(isVMwareVMDiskChanged) {
                        lastUpdatedDiskMap.put("isAnyVMDiskChanged", true);
                    }
                    else {
                        resetLastUpdatedDiskMap(lastUpdatedDiskMap);
                    }
                }
            }
            else {
                // Past 48 hours, or with a negative difference, the cycle restarts, syncing first
                // if a change was flagged.
                if(((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged"))) {
                    syncVMwareVMDiskDetails(parentMOName);
                }
                resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            }
        }
    }

    /**
     * Starts a new cycle: now as the reference time and no change flagged.
     */
    private void resetLastUpdatedDiskMap(Map<String, Object> lastUpdatedDiskMap) {
        lastUpdatedDiskMap.put("previousScheduleTime", System.currentTimeMillis());
        lastUpdatedDiskMap.put("isAnyVMDiskChanged", false);
    }

    /**
     * Reports a sync as needed when either the DB disk map or the environment's disk map for the
     * parent is non-empty; false on error.
     */
    private boolean checkForVMwareVMDiskChanges(String parentMOName) {
        boolean isSyncRequired = false;
        try {
            Map<String, Map<String, Object>> existingDiskDetails = VMwareDBUtil.getInstance().getDiskDetailsFromDBForParent(parentMOName);
            Map<String, Object> vmwareVMDiskDetailsFromDB = existingDiskDetails.get("diskDetails");
            Map<String, Object> uuidVsEntityName = existingDiskDetails.get("uuidVsEntityName");
            Map<String, Vector<Vector<String>>> environmentDiskDetails = VMwareAPIUtil.getDiskDetailsFromEnvironmentForParent(parentMOName, vmwareVMDiskDetailsFromDB, uuidVsEntityName);
            if((vmwareVMDiskDetailsFromDB != null && !vmwareVMDiskDetailsFromDB.isEmpty()) || (environmentDiskDetails != null && !environmentDiskDetails.isEmpty())) {
                isSyncRequired = true;
            }
            else {
                isSyncRequired = false;
            }
        }
        catch(Exception e) {
            VirtualLogger.printErr(1, "Issue with fetching Disk details from DB ", e);
        }
        return isSyncRequired;
    }

    /**
     * Reads the parent's disk details from the DB, fetches the environment's disk details compared
     * against them, and adds polls for whatever the environment returns; errors are logged only.
     */
    private void syncVMwareVMDiskDetails(String parentMOName) {
        try {
            Map<String, Map<String, Object>> existingDiskDetails = VMwareDBUtil.getInstance().getDiskDetailsFromDBForParent(parentMOName);
            Map<String, Object> vmwareVMDiskDetailsFromDB = existingDiskDetails.get("diskDetails");
            Map<String, Object> uuidVsEntityName = existingDiskDetails.get("uuidVsEntityName");
            Map<String, Object> vmToPDKeys = existingDiskDetails.get("vmToPDKeys");
            Map<String, Object> uuidVsMOName = existingDiskDetails.get("uuidVsMOName");
            Map<String, Vector<Vector<String>>> environmentDiskDetails = VMwareAPIUtil.getDiskDetailsFromEnvironmentForParent(parentMOName, vmwareVMDiskDetailsFromDB, uuidVsEntityName);
            if(environmentDiskDetails != null && !environmentDiskDetails.isEmpty()) {
                addPDForVMwareDisk(environmentDiskDetails, parentMOName, uuidVsMOName);
            }
        }
        catch(Exception e) {
            VirtualLogger.printErr(1, "Issue with syncing Disk details between DB and environment ", e);
        }
    }

    /**
     * Uses the "VMware-vmPartitionDetails" graph template with parentObj set to the parent MO, and
     * adds one set of instances per VM UUID under the MO name found in uuidVsMOName.
     */
    private void addPDForVMwareDisk(Map<String, Vector<Vector<String>>> environmentDiskDetails, String parentMOName, Map<String, Object> uuidVsMOName) {
        try {
            String[] graphArr = {"VMware-vmPartitionDetails"};//No I18N
            List graphDetails = GraphInfoDBUtil.getInstance().getGraphDetails(graphArr);
            Properties graphProp = (Properties)graphDetails.get(0);
            graphProp.setProperty("parentObj", parentMOName);
            APIUtil apiUtil = APIUtil.getInstance();
            for (String uuid : environmentDiskDetails.keySet()) {
                Vector<Vector<String>> diskDetails = environmentDiskDetails.get(uuid);
                String moName = (String)uuidVsMOName.get(uuid);
                apiUtil.addMultipleInstances(diskDetails, moName, graphProp);
            }
        }
        catch(Exception e){
            VirtualLogger.printErr(1, "Exception while adding new Disks PD in DB ", e);
        }
    }
}
