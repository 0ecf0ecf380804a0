package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Turns VMware rows from the database into plain maps for display, and maps a datastore to a new
 * managed object with its polls.
 */
public class VMwareUtil {    
    /**
     * Shared date format with day-month-year order and millisecond precision, also handed out by
     * getVIDateFormat.
     */
    public static SimpleDateFormat viDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
    /**
     * Audit operation ids keyed by the same message keys that are used for the audit descriptions.
     */
    static Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * One map per VM mapped to the datastore. Returns an empty list when nothing is mapped, and
     * also when any row throws, since the exception is only printed.
     */
    public List<Map> getVMDetailsForDataStore(long vdID) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            DataObject vmDO = VMwareDBUtil.getInstance().getDatastoreMappedVirtualMachineDO(vdID);
            if(!vmDO.isEmpty()) {
                // Each mapping row leads to its VM properties row and, if the VM is monitored, its
                // managed object row.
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
                    // Known power states become short labels. Any other value is passed on
                    // unchanged.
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
                    
                    // Only a VM with a managed object gets NAME, STATUS, STATUS_STR and IPADDRESS.
                    // Otherwise the display name falls back to the entity name.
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
                    // The orphan flag is passed on as the string "true" or "false", not as a
                    // Boolean.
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
     * One map per host on the vCenter. Both branches carry the same host fields, but only hosts
     * with a managed object add status, names and OS. The others take their display name from the
     * entity mapping.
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
                        // Host power states also include standBy and unknown. Other values pass
                        // through unchanged.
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
     * Returns an empty map when no datastore row is found.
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
                // With a managed object, statusNum is an int. Without one it is the string "7"
                // with the Unknown label, so readers must accept both types.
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

                // isESXi starts as false and is replaced only when the vCenter details are found.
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
     * Like getDataStoreSummary, but only the fields needed to show the datastore as an entity,
     * with its type prefixed by "VMware-".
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
                    // Unlike the summary, this status name is not passed through
                    // NmsUtil.GetString.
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
    
    public static SimpleDateFormat getVIDateFormat() {
        return viDateFormat;
    }
    
    /**
     * Order matters here: the audit properties are filled with the failure operation first, so
     * every early return audits a failure. Only the path that reaches the end overwrites them with
     * the success operation.
     */
    public Map<String,String> mapDataStoreEntity(Long entityId,String vType) throws Exception {
        Map<String,String> rsltMap = new HashMap();
        Properties auditProps = new Properties();
        
        DataObject datastoreDO = VMwareDBUtil.getDataStoreSummaryDO(entityId);
        Row dataStoreRow = datastoreDO.getRow("VwDATASTOREPROPS");
        Row entityRow = datastoreDO.getRow("VwENTITYMOMAPPING", dataStoreRow);
        
        // A datastore row without an entity mapping counts as stale, so nothing is audited or
        // created.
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
        String targetDevType = "VMware-Host";
        // Only a "vpx" product that reports the VirtualCenter API counts as a vCenter. Every other
        // target is treated as a standalone host, which limits the graphs added below.
        if (vcProdType.equals("vpx") && vcApiType.equals("VirtualCenter")) {
            targetDevType = "VMware-vCenter";
        }
        String targetDnsName = (String) nodeRow.get("DNSNAME");
        Properties propsForAdd = new Properties();
        // The new object's name is the target's DNS name plus the entity reference id, e.g.
        // "hostA" and "ds-12" give "hostA_ds-12". On server role 2 the probe key is appended,
        // which keeps the names apart across probes.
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
            
            // Storing the new moID on the entity makes later calls for it fail the MOID check
            // above. If adding the object or storing its id throws, the failure is audited and no
            // polls are added.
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
                // On a standalone host only the two free-space graphs pass. A vCenter gets every
                // datastore graph.
                if(targetDevType.equals("VMware-Host") && (!esxBasedDefPDList.contains(graphName))){
                    continue;
                }
                PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                PolledData pd = new PolledData();
                // Parent, agent and DNS name all point at the new datastore object, while the
                // reporting server is the vCenter's or host's managed object name.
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
                // The graph's TIMEINTERVAL is used directly as the poll period, narrowed from Long
                // to int.
                Long timeInterval = (Long) graphDetails.get("TIMEINTERVAL");
                int period = timeInterval.intValue();
                pd.setPeriod(period);
                pd.setCommunity("Datastore"); //no i18n            
                // Each poll is added separately, so one failing graph is logged and the loop goes
                // on with the rest.
                try {
                    pollAPI.addPoll(pd);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, pd.getOid() + "Error occured on adding polleddata : " + pd.getKey() + " : error : " + ex.getMessage(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Success is audited even if some polls could not be added, because their errors were only
        // logged.
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.datastore.map.success") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.datastore.map.success") + " " + entNameForAudit);
        AuditUtil.getInstance().auditEntry(auditProps);
        
        rsltMap.put("result", "true");
        rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.success"));
        return rsltMap;
    }
    
    /**
     * Adds the hardware poll only if the host has no poll yet with this protocol, parent and name,
     * so repeated calls do not duplicate it.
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
     * The period comes from the global hardware POLLING_INTERVAL. Returns null if those properties
     * cannot be read or parsed.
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
     * Each poll is added on its own, so one failure does not stop the others.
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
     * For each host, first the component entry is written, then its hardware details, using the
     * global hardware settings for suppression, monitoring and sensor deletion.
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
                // Removing ENTITY_NAME changes the caller's map, so that the map passed to
                // addOrUpdateHardwareInfo holds only hardware entries.
                String hostName = (String) hardwareInfo.remove("ENTITY_NAME");
                HashMap<String, Object> componentMap = new HashMap<String, Object>();
                componentMap.put("componentMOID", hostMoid);            //No I18N
                componentMap.put("ComponentType", "ESXServer");         //No I18N
                componentMap.put("ComponentName", hostName);            //No I18N
                componentMap.put("IsAlarmSuppressed", isAlarmSuppressed); //No I18N
                componentMap.put("IsMonitored", isMonitored);           //No I18N
                // When deleted-sensor cleanup is enabled, the interval defaults to 30 if
                // DELETED_SENSOR_DAYS is unset. When it is disabled the interval stays 0.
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
}
