package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds lists of vCenter, host, datastore and virtual machine data for display,
 * plus the helper that counts hosts per datastore.
 */
public class VMwareUtil {

    /**
     * Returns NAME and DISPLAYNAME for each monitored vCenter. The result is the shared immutable
     * empty list when there are none or when an error occurs.
     */
    public static List<Map<String, String>> getAllvCenterMODisplayMap() {

        try {
            DataObject vcDO = VMwareDBUtil.getInstance().getAllMonitoredVCentersProps();
            if (!vcDO.isEmpty()) {
                // Customer sessions see only the vCenters they are authorised for. This lookup
                // expects APIThreadLocal to hold Properties with an "isCustomer" flag, and a
                // missing flag fails the unboxing and ends in the empty list.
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
     * Lists every event the vCenter server reports, each with its severity and whether it is
     * already mapped to this vCenter. An empty answer from the server yields one entry that holds
     * only RESPONSE_ERROR.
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

                // A null id only changes the error text. The lookup below still runs with null,
                // and the message is returned only if the sizes differ further down.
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
                // Every key of defEvents adds exactly one entry, so the sizes differ only when
                // toRet already held something before the loop. When they match, no error entry is
                // appended.
                if(defEvents.size() != toRet.size()){
                    toRet.add(errorProp);
                }

            } else {
                errorProp.put("RESPONSE_ERROR", "Couldn't fetch information from webservice");
                toRet.add(errorProp);
            }
        } catch (Exception e) {
            // Any failure throws away partly built entries, so the caller gets just the single
            // error entry.
            toRet = new ArrayList<Properties>();
            toRet.add(errorProp);
            e.printStackTrace();
        }

        mappedEvtList.clear();
        mappedEvtList = null;
        return toRet;
    }

    public static List<Map> getVwHostList() {
        return getVwHostList(null);
    }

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
                    String cpuModel = hostRow.get("CPU_MODEL").toString();
                    // Keeps only the text after the last "@" in the CPU model, usually the clock
                    // speed. With no "@", lastIndexOf gives -1, so the whole model is kept. For
                    // "Xeon @ 2.40GHz" with 8 cores the value is "8 x  2.40GHz".
                    int len = cpuModel.lastIndexOf("@");
                    hostMap.put("CPU_CORES", ((Integer) hostRow.get("CPU_CORES")) + " x " + cpuModel.substring(len + 1));
                    hostMap.put("MEMORY_CAPACITY", (Long) hostRow.get("MEM_CAPACITY_MB"));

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
                    // Hosts that have no managed object are left out of the list entirely.
                    if (moRow == null) {
                        continue;
                    }
                    Row topoRow = hostDO.getRow("TopoObject", moRow);
                    hostMap.put("MOID", (Long) moRow.get("MOID"));
                    hostMap.put("deviceName", moRow.get("NAME").toString());
                    hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME").toString());
                    hostMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                    int status = (Integer) moRow.get("STATUS");
                    String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
                    hostMap.put("STATUS", statusStr);
                    hostMap.put("statusNum", status);
                    hostMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    Row vcenterRow = hostDO.getRow("VwVCENTERPROPS", hostRow);
                    long vcenterMOID = (Long) vcenterRow.get("MOID");
                    // Makes a second database read for each host just to get the vCenter display
                    // name.
                    DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterPropsDO(Long.valueOf(vcenterMOID));
                    Row vmoRow = vcenterDO.getRow("ManagedObject");
                    hostMap.put("VCENTERNAME", vmoRow.get("DISPLAYNAME"));

                    // Counts every VM placed on this host, monitored or not. The query returns one
                    // row, read through the alias "count".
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
                    // Converts MB to whole GB with rounding: 1536 MB becomes 2, and 1500 MB
                    // becomes 1. Zero or negative values are stored as 0.
                    capacity = (capacity > 0) ? Math.round(capacity / 1024.0) : 0;
                    long freeSpace = (Long) dataStoreRow.get("FREESPACE_MB");
                    freeSpace = (freeSpace > 0) ? Math.round(freeSpace / 1024.0) : 0;
                    dataStoreMap.put("CAPACITY", capacity);
                    dataStoreMap.put("FREESPACE", freeSpace);
                    dataStoreMap.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
                    // The check comes after the map has been filled, so a datastore without a
                    // managed object is still skipped and never added.
                    if (moRow == null) {
                        continue;
                    }
                    int status = (Integer) moRow.get("STATUS");
                    dataStoreMap.put("statusNum", status);
                    dataStoreMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    dataStoreMap.put("deviceName", moRow.get("NAME").toString());
                    // Issues one extra count query for every datastore.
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

    public List listVmDataStores() {
        return listVmDataStores(-1, -1);
    }

    /**
     * Runs one query for datastore entities and returns one Properties per row with keys
     * dataStore, dataStoreMo, vCenter and isEsx, plus probeName on a server of role 1. A probeID
     * or customerID of -1 leaves that filter out.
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

        // With a probe filter, or on a server of role 1, the query is rebuilt with the probe join
        // so that column 6 becomes the probe display name in place of the site id.
        if(!"".equals(probeCriteria) || NmsUtil.getServerRole() == 1){
            query = "Select ENTITY_NAME,ManagedObject.NAME,Mobject.DISPLAYNAME,VCENTER_APITYPE,PRODUCT_TYPE,ProbeDetails.PROBEDISPLAYNAME from VwENTITYMOMAPPING inner join "
                + "Managedobject on VwENTITYMOMAPPING.MOID = ManagedObject.MOID inner join VwVCENTERPROPS on "
                + "VwVCENTERPROPS.VCENTER_ID = VwENTITYMOMAPPING.VCENTER_ID inner join ManagedObject as Mobject on "
                + "VwVCENTERPROPS.MOID = Mobject.MOID  " + probeCriteria + " " + appendQuery + OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID", true)+" where ENTITY_TYPE = 'DataStore'"+mspCustomerCriteria;
        }
        PreparedStatement preparedStatment = null;
        try {
            preparedStatment = ConnectionPool.getInstance().getPreparedStatement(query);
            // Parameter positions must follow the order of the placeholders in the query: probe
            // first, then the user filter from getQueryFilterIfBVUser, then the site. Each is
            // bound only when its clause was added, so key counts only the ones present.
            int key = 1;
            if(!"".equals(probeCriteria)){
                preparedStatment.setLong(key, probeID);
                key++;
            }
            // The user name is bound once here on the assumption that the appended user filter
            // holds exactly one placeholder. If that filter ever needs more values, the ones
            // collected in stmtValues would have to be bound as well.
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
                // Reset on each row, because the flag is only ever set to true inside the loop.
                isESXMonitoring = "false";
                vcApiType = rs.getString(4);
                vcProdType = rs.getString(5);
                // A datastore counts as monitored through ESX unless its vCenter row has both
                // product type "vpx" and API type "VirtualCenter". A null in either column
                // therefore gives "true".
                if (!"vpx".equals(vcProdType) || !"VirtualCenter".equals(vcApiType)) {
                    isESXMonitoring = "true";
                }
                props.put("isEsx", isESXMonitoring);
                if(NmsUtil.getServerRole() == 1 && (rs.getString(6) != null) ){
                    props.put("probeName", rs.getString(6));
                }
                toRet.add(props);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return toRet;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, preparedStatment);
        }

        return toRet;
    }

    public static List<Map> getVmList() {
        return getVmList(null);
    }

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
                    // No null check is made here, unlike the host and datastore lists. A VM
                    // without a managed object therefore stops the whole loop, and the list
                    // collected so far is returned.
                    Row topoRow = vmDO.getRow("TopoObject", moRow);

                    DataObject hostDO = VMwareDBUtil.getHostSystemDO(hostID);
                    Row hostRow = hostDO.getRow("ManagedObject");
                    vmMap.put("deviceName", moRow.get("NAME"));
                    vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                    vmMap.put("MOID", moRow.get("MOID"));
                    // Falls back to the host's entity name when its managed object has no display
                    // name.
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

    public static List<Map> getVCenterList(HttpServletRequest request) {
        List<Map> vcenterList = new ArrayList<Map>();
        try {
            DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterListDO(request);
            if (!vcenterDO.isEmpty()) {
                Iterator vcenterItr = null;
                // The "VMware-Parent" request shows every vCenter row. Any other request keeps
                // only true vCenter servers, where product type is vpx and the API type is
                // VirtualCenter, which leaves standalone ESX hosts out.
                if(request != null && request.getParameter("virtualDeviceType") !=null && request.getParameter("virtualDeviceType").equalsIgnoreCase("VMware-Parent")){
                       vcenterItr = vcenterDO.getRows("VwVCENTERPROPS");
                 }else{
                     // The 0 is the equality comparator.
                     Criteria cr = new Criteria(new Column("VwVCENTERPROPS", "PRODUCT_TYPE"), "vpx", 0).
                        and(new Criteria(new Column("VwVCENTERPROPS", "VCENTER_APITYPE"), "VirtualCenter", 0));
                        vcenterItr = vcenterDO.getRows("VwVCENTERPROPS", cr);
                }
                while (vcenterItr.hasNext()) {
                    Row vcenterRow = (Row) vcenterItr.next();
                    Row moRow = vcenterDO.getRow("ManagedObject", vcenterRow);
                    boolean proceed = Boolean.TRUE;
                    // Filtering applies only when a user is logged in. A vCenter without a managed
                    // object passes this check and then fails on moRow below.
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

                        // Each count query returns one row keyed by "count". Four queries run for
                        // every vCenter shown.
                        List hostList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\""
                                + " from VwHOSTPROPS where VCENTER_ID=" + vcenterID);
                        HashMap countMap = (HashMap) hostList.get(0);
                        vcenterMap.put("NoOfHost", countMap.get("count"));

                        List vmList = MODBUtil.getInstance().executeQuery("select count(*) AS \"count\""
                                + " from VwVMProps where VCENTER_ID=" + vcenterID);
                        countMap = (HashMap) vmList.get(0);
                        vcenterMap.put("NoOfVm", countMap.get("count"));

                        // Only VMs whose entity mapping has a positive MOID count as monitored.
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
     * Counts how many hosts map to the datastore. Any error gives 0, and the result set is closed
     * whenever it was opened.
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
}
