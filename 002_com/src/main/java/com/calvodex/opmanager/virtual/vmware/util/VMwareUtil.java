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

public class VMwareUtil {

    private static VMwareUtil vmwareUtil = null;
    private static Map<String, String> entityPropsTables = new HashMap<String, String>(12);
    private static Map<String, String> entityPropsPKMap = new HashMap<String, String>(12);
    private static Map<String, Map<String, String>> parentChildLinksMap = new HashMap<String, Map<String, String>>(15);

    public Map<String, Long> vTaskMap = new HashMap<String, Long>();

    //PerfQuery can't be used for these polls
    public static Map<String, String> nonPerfPollsForEntity = new HashMap<String, String>(2);

    public static SimpleDateFormat viDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

    static Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * The unlocked null check lets most calls skip the lock, and the second check inside the lock
     * stops two threads that both saw null from each creating an instance. The field is not
     * volatile.
     */
    public static VMwareUtil getInstance() {
        if (vmwareUtil == null) {
            synchronized (VMwareUtil.class) {
                vmwareUtil = (vmwareUtil == null) ? new VMwareUtil() : vmwareUtil;
            }
        }
        return vmwareUtil;
    }

    private VMwareUtil() {
        // The lookup maps are static and are only filled when they are empty, so a second instance
        // does not fill them again. The non-perf poll entries below are put on every construction,
        // which leaves the same keys and values in place.
        if (entityPropsTables.isEmpty()) {
            initPropTablesNames();
        }

        nonPerfPollsForEntity.put("datastore.summary.freeSpace", "Datastore");
        nonPerfPollsForEntity.put("datastore.summary.freeSpace.percentage", "Datastore");
        nonPerfPollsForEntity.put("vm.disk.used.space", "VirtualMachine");
    }

    /**
     * ClusterComputeResource and ComputeResource both map to the cluster table and its CLUSTER_ID
     * key, so a standalone compute resource is stored like a cluster. The two maps must keep the
     * same set of entity types.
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

        // This runs only after both lookup maps have been filled.
        getParentsVsChildVsLinkMaps();

    }

    /**
     * Returns null for an entity type that is not in the map, and the same goes for the key-column
     * lookup below.
     */
    public String getEntityPropTable(String entityType) {
        return entityPropsTables.get(entityType);
    }

    public String getEntityPropsPKCol(String entityType) {
        return entityPropsPKMap.get(entityType);
    }

    /**
     * Each vCenter is scheduled three minutes from now, which spreads the startup rediscovery
     * load. A failure for one vCenter is caught inside the loop, so the remaining vCenters are
     * still scheduled.
     */
    public void scheduleVMwareRediscovery() {
        try {
            VMwareDBUtil dbUtil = VMwareDBUtil.getInstance();
            Map<Long, String> vcInfo = dbUtil.getVCenterMONamesInfo();
            for (Long moid : vcInfo.keySet()) {
                try {
                    String vcenterMO = vcInfo.get(moid);
                    // The server object fetched here is not used. The overload taking the MO name
                    // looks it up again.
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

    public void scheduleVMwareRediscovery(String vcMO) {
        // Scheduling 50 ms ahead makes the rediscovery run almost at once on the scheduler's
        // thread rather than on the caller's.
        scheduleVMwareRediscovery(vcMO, System.currentTimeMillis() + 50L);
    }

    public void scheduleVMwareRediscovery(final String vcMO, long timeToSchedule) {
        try {
            final VMwareServerObject serverObj = VMwareServerObject.getInstance(vcMO);
            scheduleVMwareRediscovery(serverObj, timeToSchedule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scheduler is created lazily on first use. It uses the configured thread count, or 10
     * when the count is not set (-1). Two threads calling this at the same time can both see null.
     */
    public void scheduleVMwareRediscovery(Runnable task, long timeToSchedule) throws Exception {
        String schName = "VMWARE_REDISCOVERY";
        Scheduler sch = Scheduler.getScheduler(schName);
        if (sch == null) {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified(schName);
            if (maxThreadNo == -1) {
                maxThreadNo = 10;
            }
            sch = Scheduler.createScheduler(schName, maxThreadNo);
            sch.start();
        }

        sch.scheduleTask(task, timeToSchedule);
    }

    /**
     * Only single quotes are escaped, by doubling them as in SQL string literals. A null argument
     * throws a NullPointerException.
     */
    public static String escapeSpecialCharacters(String valueStr) {
        valueStr = valueStr.replaceAll("\'", "\'\'");
        return valueStr;
    }

    // Missing or malformed versions map to a value above any parsed version
    public static long getVersionAsLong(String version) {
        if (version == null) {
            // A null version is given the same fallback value as a malformed one.
            return 4000000000L;
        }
        String[] str = version.split("\\.");
        long result = 0;
        int length = str.length;
        int valToMul = 1000;
        try {
            // Each of the first three dot-separated parts is added and then the running total is
            // multiplied by 1000, so "6.7.0" gives ((6*1000 + 7)*1000 + 0)*1000 = 6007000000. A
            // version with fewer than three parts, or a part that is not a number, is caught below
            // and gets the fallback value.
            for (int i = 0; i < 3; i++) {
                result = (result + Long.parseLong(str[i])) * valToMul;
            }
        } catch (Exception ex) {
            return 4000000000L;
        }
        return result;
    }

    /**
     * Unmaps a host or VM from its managed object. The audit entry starts out as a failure and is
     * switched to success only on the paths that succeed. Every return after the empty-DataObject
     * check writes an audit entry, but that check itself returns without one.
     */
    public Map<String, String> unMapEntity(Long entityId, String vType) throws Exception {
        Map<String, String> rsltMap = new HashMap<String, String>();
        Properties auditProps = new Properties();
        String entNameForAudit = "";

        DataObject vcenterDO = (VMwareDBUtil.getInstance()).getEntityvCenterDO(entityId);
        if (vcenterDO != null && !vcenterDO.isEmpty()) {
            Row vcenterMORow = vcenterDO.getRow("ManagedObject");
            String parentMoid = ((Long) vcenterMORow.get("MOID")).toString();
            Row vmEntMORow = vcenterDO.getRow("VwENTITYMOMAPPING");
            entNameForAudit = (String) vmEntMORow.get("ENTITY_NAME");
            auditProps.put("MOID", parentMoid);
        }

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

        // No host or VM row was found for this entity, so nothing is unmapped.
        if (vmDO.isEmpty()) {
            rsltMap.put("status", NmsUtil.GetString(("webclient.virtual.vm.monitor.stop.failed")));
            rsltMap.put("result", "false");
            return rsltMap;
        }

        String entityMO = null;
        // Only VMs can be orphaned, so for a host this stays false.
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
            // The type stored for the entity must match the requested vType. Otherwise the caller
            // gave an ID of the wrong kind, and the operation fails before anything is changed.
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

            Row moRow = vmDO.getRow("ManagedObject", r);
            if (moRow != null) {
                entityMO = (String) moRow.get("NAME");
            }
        }

        // For an orphaned VM the entity mapping row is deleted first. The returns below still
        // report success for it, whether or not a managed object was linked.
        if (isOrph) {
            VirtualizationUtil.deleteEntityIdDetails("VwENTITYMOMAPPING", "ENTITY_ID", entityId);
        }

        // With no managed object, a non-orphaned entity was never mapped to a device, so this
        // reports failure with the no-IP message.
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

        if (isOrph) {
            VMwareUtil.clearMOMappings(entityId, Boolean.FALSE, Boolean.TRUE);
            rsltMap.put("result", "true");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }

        // -5 marks the entity as explicitly unmapped. This sentinel is below 1, so the mapping
        // code treats the entity as unmapped again. The device's VIWebService polls are removed
        // afterwards, one at a time, so that a single failure does not stop the rest.
        VMwareDBUtil.getInstance().updateEntityMOID(entityId, -5L);
        VirtualizationUtil.updateEntityMODefParams(entityMO);
        Properties match = new Properties();
        match.setProperty("parentObj", entityMO);
        match.setProperty("protocol", "VIWebService");

        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        java.util.Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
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
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
        AuditUtil.getInstance().auditEntry(auditProps);
        return rsltMap;
    }

    /**
     * Maps a host or VM to a discovered device. The IP is resolved if a hostname was given, and
     * the netmask defaults to a /24. The device is discovered once to get its MOID; then the
     * entity is linked to that MOID and the device is rediscovered with the update properties.
     */
    public Map<String, String> mapVMWithMO(String ipAddress, Long entityId, String[] selCredentials, String netmask, String vType) throws Exception {
        Map<String, String> rsltMap = new HashMap<String, String>();
        Properties auditProps = new Properties();
        String entNameForAudit = ipAddress;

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
        // -4 is the default for an entity with no managed object. Any value below 1 counts as
        // unmapped in the check below.
        Long existMoid = -4L;
        String existMOName = null;
        Row eR = null;
        String osType = null;
        boolean isOrph = Boolean.FALSE;
        if (iter.hasNext()) {
            eR = (Row) iter.next();
            displayName = (String) eR.get("ENTITY_NAME");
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

            if (vType.equals("VMware-Host")) {
                osType = "ESXServer";
            } else {
                osType = (String) vmrow.get("OS_NAME");
            }

            Map updateProps = new HashMap();
            updateProps.put("updtObject", Boolean.FALSE);
            boolean moUpdated = Boolean.FALSE;
            // An entity that already has a valid MOID, or a VM that is orphaned, is not remapped,
            // and the "already monitored" message is returned.
            if (existMoid < 1 && !isOrph) {
                Map discoveryResult = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
                Long newMoid = (Long) discoveryResult.get("moID");
                String newMOName = (String) discoveryResult.get("name");
                boolean discRes = (Boolean) discoveryResult.get("result");
                if (newMOName != null && discRes) {
                    // A device that is already mapped to a virtual server is refused as a
                    // duplicate IP, unless the VM it is mapped to is orphaned, in which case it
                    // can be taken over.
                    if (VirtualizationUtil.isDeviceMappedToAnyVirtualServer(newMoid) && !isOrphanedVMMO(newMoid)) {
                        rsltMap.put("result", "false");
                        rsltMap.put("status", NmsUtil.GetString(("webclient.virtual.vm.ip.duplicate")));
                        AuditUtil.getInstance().auditEntry(auditProps);
                        return rsltMap;
                    }

                    try {
                        VMwareDBUtil.getInstance().updateEntityMOID(entityId, newMoid);
                        moUpdated = Boolean.TRUE;
                        updateProps.put("devCategory", "Server");
                        updateProps.put("virtualType", vType);
                        updateProps.put("isVIDiscovery", Boolean.FALSE);
                        updateProps.remove("updtObject");
                        updateProps.put("justUpdt", Boolean.TRUE);
                        // The display name is only overridden for a device created by this
                        // discovery, not for one that already existed.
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

                    // This second discovery call runs even when the MOID update above failed. In
                    // that case moUpdated stays false and the result is reported as failed.
                    Map updtdRslt = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
                    String dnsName = (String) updtdRslt.get("dnsname");

                    if (moUpdated) {
                        Properties match = new Properties();
                        match.setProperty("protocol", "VIWebService");
                        match.setProperty("parentObj", newMOName);
                        match.setProperty("policyName", "VMMonitor");
                        // Any VMMonitor-policy polls already on the device are removed before its
                        // other VIWebService polls are checked.
                        VIEntityUtil.removePolledDatas(match);
                        match.remove("policyName");
                        Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
                        String vCenterMO = VMwareUtil.getvCenterMONameForEntity(newMoid);
                        if (existPDs != null && existPDs.size() != 0) {
                            PolledData testPD = existPDs.get(0);
                            String checkRServer = testPD.getReportingServer();
                            // If existing polls report to a different vCenter, or to none, they
                            // are moved to this entity's vCenter. Their owner is cleared so they
                            // are re-assigned. Only the first poll is checked to decide this for
                            // the whole set.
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
                            // A device with no VIWebService polls gets the monitors for its device
                            // type applied, and its new polls are registered for adaptive
                            // thresholds.
                            if (vType.equals("VMware-Host")) {
                                VirtualizationUtil.applyMOType(newMOName, "ESXServer", null, null, true);
                                AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(newMOName);
                            } else {
                                VirtualizationUtil.applyMOType(newMOName, "VMwareVirtualMachine", null, null, true);
                                AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(newMOName);
                            }
                        }

                        // Only hosts get their hardware data fetched, stored under the new MOID
                        // with the current time, and have hardware polls added.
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
     * Returns false when the MOID has no VM row, when the VM row lacks an orphan flag row, or when
     * the lookup fails.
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

}
