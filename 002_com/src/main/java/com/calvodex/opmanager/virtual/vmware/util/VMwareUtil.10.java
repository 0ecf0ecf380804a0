package com.calvodex.opmanager.virtual.vmware.util;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.rba.task.VMTasks;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VMwareUtil
{

    public static Map<String, String> nonPerfPollsForEntity = new HashMap<String, String>(2);

    static Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Get the entities which have a mapping with MOs managed through a particular vCenter<br/>
     * The returned MOs returns the basic details of mapped MO along with the mapped entity type
     *
     * @param vcId vCenter whose entities need to be retrieved
     * @return Map containing Map(Information about entity) against mapped MO IDs
     */
    public static Map<String, Map> getvCenterMappedEntities(Long vcId, ArrayList<String> entityLists) throws Exception
    {
        // Returns null instead of an empty map when nothing is mapped, so callers must check for
        // null.
        DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntitiesMODetail(vcId, entityLists);
        if (entitiesDO != null && !entitiesDO.isEmpty()) {
            Map<String, Map> toRet = new HashMap<String, Map>();
            Iterator<Row> entIter = entitiesDO.getRows("VwENTITYMOMAPPING");
            while (entIter.hasNext()) {
                Row eR = entIter.next();
                // Keys the result by ENTITY_REFID. A later row with the same ref id overwrites the
                // earlier one.
                String morId = (String) eR.get("ENTITY_REFID");

                Row moRow = entitiesDO.getRow("ManagedObject", eR);
                Map eDetail = new HashMap();
                // ENTITY_TYPE is always set, but MOID, NAME, IPADDRESS and DNSNAME appear only
                // when their joined rows exist. Callers must allow for those keys being absent.
                if (moRow != null) {
                    eDetail.put("MOID", (Long) moRow.get("MOID"));
                    eDetail.put("NAME", (String) moRow.get("NAME"));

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
        // These defaults are returned whenever no props row exists or a lookup fails. VCENTER_ID
        // -1 marks "no vCenter found".
        Map toRet = new HashMap();
        toRet.put("VCENTER_ID", -1L);
        // The default is an Integer, but the stored value on the next path is cast to Long.
        // Callers reading SCAN_INTERVAL must handle both numeric types.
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

            // Only the first VwVCENTERPROPS row is used. Any further rows are ignored.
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

    public static List getAllDatastoreHostMapping(Long customerSiteId) {
        List reptData = null;
        try {
            String siteAppendClause = "";
            if(customerSiteId != null) {
                // The site id is a Long concatenated into the SQL, so only digits can enter the
                // query. The clause starts with WHERE, so it assumes the filter returned by
                // getQueryFilterIfBVUser does not already add one.
                siteAppendClause = " WHERE ManagedObject.SITEID="+customerSiteId;
            }
            String hostQuery = "SELECT ENTITY_NAME, VwENTITYMOMAPPING.MOID, ManagedObject.NAME, DISPLAYNAME, ENTITY_ID, MEM_CAPACITY_MB FROM VwENTITYMOMAPPING JOIN VwHOSTPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwHOSTPROPS.VHOST_ID JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName())+ siteAppendClause +" ORDER BY ENTITY_ID ";
            ResultSet rs = null;
            Map<Long, Map<String, Object>> hostData = null;
            try {
                rs = NmsUtil.relapi.query(hostQuery);
                // The map is created lazily and stays null when no host rows come back. The checks
                // for null further down depend on this.
                while (rs.next()) {
                    if (hostData == null) {
                        hostData = new HashMap<Long, Map<String, Object>>();
                    }
                    Map<String, Object> hData = new HashMap<String, Object>();
                    hData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                    hData.put("NAME", rs.getString("NAME"));
                    hData.put("MEM_CAPACITY_MB", rs.getString("MEM_CAPACITY_MB"));
                    // Keyed by ENTITY_ID, so one entry per host. A query failure leaves hostData
                    // null or partly filled, and processing still continues.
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
            // Returns null when the datastore DataObject is missing or empty. It returns an empty
            // list only when datastores exist but none map to a host visible to this user or site.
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
                            if(hostData != null && hostData.containsKey(mappedHostid)) {
                                hostDetails.add(hostData.get(mappedHostid));
                            }
                        }
                        // Datastores with no visible mapped host are left out of the report. This
                        // is how the user and site filters carry over to datastores.
                        if(!hostDetails.isEmpty()) {
                            Long dEid = (Long) dRow.get("VDATASTORE_ID");
                            Map<String, Object> dsDetails = new HashMap();
                            dsDetails.put("FILESYSTEM_TYPE", (String) dRow.get("FILESYSTEM_TYPE"));
                            dsDetails.put("CAPACITY_MB", (Long) dRow.get("CAPACITY_MB"));
                            dsDetails.put("FREESPACE_MB", (Long) dRow.get("FREESPACE_MB"));
                            Row eRow = hostDSObj.getRow("VwENTITYMOMAPPING", dRow);
                            if (eRow != null) {
                                String datastoreName = (String) eRow.get("ENTITY_NAME");
                                // dsDetails is new for each datastore and never holds ENTITY_NAME
                                // at this point, so the name is always set whenever the mapping
                                // row exists.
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
                    // getLong returns 0 for SQL NULL, so missing memory shows as 0 rather than
                    // null.
                    vData.put("MEMORY_MB", rs.getLong("MEMORY_MB"));
                    // A null VM_POWERSTATE throws here and ends the whole loop, leaving vmData
                    // holding only the rows read before it. Unknown states pass through as raw
                    // text, while the three known ones are shown as localized labels.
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
                        // Same filtering as for hosts: only datastores with at least one VM in
                        // vmData are reported.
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

    // device name -> id of the task currently running on it
    public Map<String, Long> vTaskMap = new HashMap<String, Long>();
    
    /**
     * Rejects a task when vTaskMap already holds an entry for deviceName, so each device runs one
     * task at a time. The map is a plain HashMap on the instance with no locking, so the check and
     * the put are not atomic across threads. Exactly one audit entry is written per call: through
     * the early-return branch, or through the finally block.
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
            Map vTaskIDVsDetailMap = VirtualizationUtil.getTaskIdVsDetailMap(Long.valueOf(taskID));
            taskName = (String)vTaskIDVsDetailMap.get("TASKNAME");
            // A stored entry is the task id cast to long. Calling with taskID -1 would store -1,
            // and that entry would then read as "no task running".
            if (!vTaskMap.isEmpty() && vTaskMap.get(deviceName) != null) {
                taskCheck = vTaskMap.get(deviceName).longValue();
            }

            if (taskCheck != -1) {
                // A busy device yields "infoerror" holding the task name. Callers tell this case
                // apart from a task that ran and failed, which comes back as "error".
                result.put("infoerror", vTaskIDVsDetailMap.get("TASKNAME"));
                auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.task.failure")+"");
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"),taskName));
                AuditUtil.getInstance().auditEntry(auditProps);
                return result;
            }
            else {
                // The device is claimed before the MO lookup and the task run. The entry is
                // removed only on success or when an exception is thrown, so a result without
                // "success" leaves the device marked busy and later tasks on it are rejected.
                vTaskMap.put(deviceName, (long)taskID);
            }
            OpManagerObject opObj = APIUtil.getInstance().getMO(deviceName);
            
            // This replaces the local result map, so what executeTask returns is whatever
            // executeVMTask produced, plus nothing added here.
            result = new VMTasks().executeVMTask(opObj, taskID);
            if(result.get("success")!=null){
                vTaskMap.remove(deviceName);
                String sucAction = (String)vTaskIDVsDetailMap.get("SUCCESSACTIONS");               
                // The property update runs only for tasks whose SUCCESSACTIONS is exactly
                // "PropertyUpdate" and only for VMware-VM devices. A null virtualType throws here
                // and lands in the catch, which audits a failure even though the task itself
                // succeeded.
                if(sucAction != null && sucAction.equals("PropertyUpdate") && virtualType.equalsIgnoreCase("VMware-VM")) {
                    DataObject moDO = VMwareDBUtil.getVirtualMachineMODO(moID);
                    Row entityRow = moDO.getRow("VwENTITYMOMAPPING");
                    String entityType = (String) entityRow.get("ENTITY_TYPE");
                    Row vmRow = moDO.getRow("VwVMProps",entityRow);
                    long vmID = (Long)vmRow.get("VM_ID");
                    String actionParams = (String)vTaskIDVsDetailMap.get("ACTIONPARAMS");
                    // ACTIONPARAMS must hold at least three ';'-separated parts in the order
                    // TableName=..;ColumnName=..;ColumnVal=... For example
                    // "TableName=T;ColumnName=C;ColumnVal=V" updates column C to "V". Fewer parts
                    // throw ArrayIndexOutOfBoundsException, which is handled as a task failure.
                    String[] actionProps = actionParams.split(";");
                    // The table name is not used. The entity type from VwENTITYMOMAPPING decides
                    // what gets updated.
                    actionProps[0].replace("TableName=","");
                    String columnName = actionProps[1].replace("ColumnName=","");
                    String columnVal = actionProps[2].replace("ColumnVal=","");
                    Map propertyMap = new HashMap();
                    propertyMap.put(columnName,columnVal);
                    updateEntityProperties(vmID, entityType, propertyMap);
                }
            }
            // The audit outcome is taken from the "error" key alone. A result with neither
            // "success" nor "error" is audited as a success.
            if(result.get("error")!=null){
                auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.task.failure")+"");
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"),taskName));
            }else{
                auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.task.success")+"");
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.success.msg"),taskName));
            }
        }
        catch(Exception e){
            // Releases the device so a later task is not blocked forever after an exception.
            vTaskMap.remove(deviceName);
            e.printStackTrace();
            auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.task.failure")+"");
            auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"),taskName));
        }finally{
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        
        return result;
    }   

    public static List<Map<String, Object>> getGraphNamesForVMwareEntity(String entityType)
    {
        List<Map<String, Object>> graphLists = null;
        if(entityType == null) {
            return graphLists;
        }

        DataObject vEntityGraphsDO = null;
        try {
            // Only "Datastore" has graphs. Any other non-null type leaves the DataObject null, and
            // the method returns null.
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
                    // A missing GRAPHDETAILS or POLLDATATEMPLATE row throws NullPointerException.
                    // The catch then returns the list built up to that point.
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
     * Returns true only for OIDs registered as keys in nonPerfPollsForEntity. A null OID is never
     * treated as non-perf.
     */
    public static boolean isNonPerfPolling(String oid)
    {
        if (oid == null) {
            return Boolean.FALSE;
        }
        return nonPerfPollsForEntity.containsKey(oid);
    }

    public static Properties getEntityDetailsMODO(String moName)
    {
        try {
            VMwareDBUtil.getInstance();
            DataObject entityDO = VMwareDBUtil.getEntityDetailsMODO(moName);
            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }

            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            // Only the first mapping row for the MO is returned.
            if (!entityIter.hasNext()) {
                return null;
            }

            Row r = entityIter.next();
            // Properties cannot hold null values. A null column causes an exception, and the
            // method then returns null.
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

}
