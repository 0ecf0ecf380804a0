package com.calvodex.opmanager.vservers.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.vservers.poll.VIThresholdUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class VIEntityUtil {

    /**
     * Returns the time range for the VI dashboard: the last two hours when the
     * server role is 1, otherwise the last hour.
     */
    public static TimeObject getTimeObjectForVIDashboard() {
        TimeObject to = null;
        if (NmsUtil.getServerRole() == 1) {
            long currTimeMillis = System.currentTimeMillis();
            // 7200000 ms is two hours (2 × 60 × 60 × 1000), so the window ends now and starts two
            // hours earlier.
            long lastTwoHrMillis = currTimeMillis - 7200000L;
            to = IPSLAUtil.getTimeObject(lastTwoHrMillis, currTimeMillis);
        } else {
            to = IPSLAUtil.getLastOneHour();
        }
        return to;
    }

    public static boolean isNullOrBlank(String validateString) {
        // Whitespace-only strings count as blank.
        return validateString == null || validateString.trim().equals("");
    }

    public static String getNumberOfESXHostVMs() throws SQLException {
        int numberOfVMs = 0;
        ResultSet rs = null;
        // Counts managed VMs whose host is an ESXServer-type HostSystem entity.
        String qry = "SELECT count(*) FROM VMProperties JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID = VMProperties.VM_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID WHERE VHOST_ID IN (SELECT vie.ENTITY_ID FROM VIEntity ve JOIN VIEntityMOMap vie ON ve.ENTITY_ID = vie.ENTITY_ID AND ENTITY_TYPE ='HostSystem' JOIN ManagedObject mo1 ON MOID = MO_ID AND TYPE='ESXServer' )";
        try {
            rs = NmsUtil.relapi.query(qry);
            if (rs != null && rs.next()) {
                numberOfVMs = rs.getInt(1);
            }
            // Both exits return the count as text. If the query fails or returns no row, the
            // result is "0".
            return String.valueOf(numberOfVMs);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error on retreiving the count of the VMs : ", ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return String.valueOf(numberOfVMs);
    }

    public static String getNumberOfESXHost() throws SQLException {
        int numberOfESXHost = 0;
        ResultSet rs = null;
        // Counts ESX host entities that also have an OpManagerObject with the same name.
        String qry = "select count(*) from  VIEntityMOMap vem join VIEntity ve on ve.ENTITY_ID = vem.ENTITY_ID  join ManagedObject mo on mo.MOID = MO_ID and mo.TYPE='ESXServer' join OpManagerObject oo on oo.NAME = mo.NAME ";
        try {
            rs = NmsUtil.relapi.query(qry);
            if (rs != null && rs.next()) {
                numberOfESXHost = rs.getInt(1);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error on retreiving the count of the ESX Hosts", ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        // Returns "0" when the query fails or returns no row.
        return String.valueOf(numberOfESXHost);
    }

    /**
     * Returns the vCenter rows for this MO. The list is empty when the MO is not a vCenter or when
     * the query fails.
     */
    public static List isVcenter(long moID) {
        List resultList = new ArrayList<>();
        try {
            String qry = "SELECT  * FROM VCenterProps JOIN ManagedObject on ManagedObject.MOID=VCenterProps.MOID WHERE ManagedObject.MOID = ?";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            ps.setLong(1, moID);
            resultList = VMMonitorDBUtil.executeQuery(ps);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultList;
    }

    public static void removeVMwareApiMonitor(List<Map> monitorDeleteList) {
        // A null or empty list does nothing.
        if (monitorDeleteList != null && !monitorDeleteList.isEmpty()) {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (Map monitorDeletedProp : monitorDeleteList) {
                Long moID = (Long) monitorDeletedProp.get("MO_ID");
                Long entityID = (Long) monitorDeletedProp.get("ENTITY_ID");
                String entityType = (String) monitorDeletedProp.get("ENTITY_TYPE");
                String monitorAgentMoName = (String) monitorDeletedProp.get("AGENT_NAME");
                String monitorAgentType = (String) monitorDeletedProp.get("AGENT_TYPE");
                String parentObjName = null;
                // Thresholds are removed unless the map carries DELETE_THRESHOLD. An explicit
                // false or null skips threshold removal, but polled data is still removed.
                Boolean deleteThreshold = Boolean.TRUE;
                if (monitorDeletedProp.containsKey("DELETE_THRESHOLD")) {
                    deleteThreshold = (Boolean) monitorDeletedProp.get("DELETE_THRESHOLD");
                }
                Properties match = new Properties();
                match.setProperty("agent", monitorAgentMoName);
                match.setProperty("policyName", "VMMonitor");
                // Entities other than datastores and VMs are not matched by community or name.
                // Their threshold removal gets an entity ID of -1, so the threshold is found by
                // MO, agent and parent object instead.
                if (!"Datastore".equals(entityType) && !"VirtualMachine".equals(entityType)) {
                    // vCenter monitors are matched by their parent object instead of the agent
                    if ("vCenter".equals(monitorAgentType)) {
                        parentObjName = (String) monitorDeletedProp.get("NAME");
                        match.setProperty("parentObj", parentObjName);
                        match.remove("agent");
                    }
                    // This overwrites the ID read from the map. It must stay after the vCenter
                    // branch and before the threshold removal, which receives -1 here.
                    entityID = -1L;
                } else {
                    // Datastore and VM polls are identified by the community mapped for the entity
                    // type plus the entity ID as the poll name. Both must match what was set when
                    // the poll was created, or nothing is removed.
                    match.setProperty("community", VirtualizationUtil.vmcomprop.getProperty(entityType));
                    match.setProperty("name", entityID.toString());
                }
                // Threshold removal runs before the polled data is removed, for each entry in the
                // list.
                if (deleteThreshold != null && deleteThreshold == Boolean.TRUE) {
                    VIThresholdUtil.removeVIThreshold(moID, entityType, monitorAgentMoName, parentObjName, entityID);
                }
                removePolledDatas(match);
            }
            return;
        }
    }

    public static void removePolledDatas(Properties match) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        try {
            // Every PolledData matching all properties in the match set is removed. A failure on
            // one poll is logged and the loop goes on with the rest.
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
            if (pdKeys != null) {
                for (PolledData pd : pdKeys) {
                    try {
                        pollAPI.removePoll(pd.getKey());
                    } catch (Exception ex) {
                        OpManagerLogger.printErr(1,
                                "[vimonitor.exception] removeVMwareApiMonitor - couldn't d polleddata for "
                                + pd.getKey() + " : error : ", ex);
                    }
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,
                    "[vimonitor.exception] removeVMwareApiMonitor - couldn't get polleddata for " + match
                    + " : error : ", ex);
        }
    }

    /**
     * Returns the VMs of the hosts for the given vCenter, one map per VM.
     */
    public static List getHostVMsDetails(TimeObject timeObj,Long vCenterID){

        Statement statement=null;
        ResultSet rs=null;
        List listInfo=new ArrayList();
        String qry = VMMonitorQueryGenerator.getInstance().getHostVMsDetails(timeObj, vCenterID);
        try{
            statement=ConnectionPool.getInstance().getConnection().createStatement();
            rs=statement.executeQuery(qry);
            while (rs.next()) {
                HashMap hashMap=new HashMap();
                hashMap.put("VM_ID",rs.getString("VM_ID"));
                hashMap.put("VM_NAME",rs.getString("VM_NAME"));
                // When the VM has no display name, the VM name is shown and used for the tooltip.
                if(rs.getString("DISPLAYNAME")!=null){
                    hashMap.put("DISPLAYNAME",rs.getString("DISPLAYNAME"));
                }else{
                    hashMap.put("DISPLAYNAME",rs.getString("VM_NAME"));
                }
                String  displayName=(String)hashMap.get("DISPLAYNAME");
                hashMap.put("DISPLAYNAME_TOOLTIP",displayName);
                // Names over 17 characters are cut to their first 16 plus "...". For example, a
                // 20-character name becomes 19 characters. The tooltip keeps the full name.
                if(displayName.length()>17){
                    displayName=displayName.substring(0,16);
                    displayName=displayName+"...";
                    hashMap.put("DISPLAYNAME",displayName);
                }
                hashMap.put("VHOST_NAME",rs.getString("VHOST_NAME"));
                hashMap.put("VHOST_DNS_NAME",rs.getString("VHOST_DNS_NAME"));
                hashMap.put("VHOST_ID",rs.getString("VHOST_ID"));
                // The same address is stored under both keys, so callers may read either.
                hashMap.put("VM_IPADDRESS",rs.getString("TOBJ_IP"));
                hashMap.put("IPADDRESS",rs.getString("TOBJ_IP"));
                hashMap.put("VM_DNS_NAME",rs.getString("NAME"));
                hashMap.put("MO_STATUS",rs.getString("MOSTATUS"));
                hashMap.put("NAME",rs.getString("NAME"));
                hashMap.put("OS_IMAGE",getOSIcon(rs.getInt("OSTYPE")));
                // Power state keys are only present when the column is non-null.
                if(rs.getString("VM_POWERSTATE")!=null){
                    Properties p = getPowerStateProps(rs.getInt("VM_POWERSTATE"));
                    hashMap.put("POWER_STATE_STR",p.get("POWER_STATE_STR"));
                    hashMap.put("POWER_STATE_IMG",p.get("POWER_STATE_IMG"));
                }
                hashMap.put("CPU_USAGEMHZ",rs.getInt("CPU_USAGEMHZ"));
                hashMap.put("MEM_USAGEPERC",rs.getInt("MEM_USAGEPERC"));
                hashMap.put("HOSTMEM_MB",rs.getInt("HOSTMEM_MB"));
                // The key is absent when the column is null, unlike getVirtualMachinesDetails,
                // which always sets 0 or 1.
                if(rs.getString("MARKED_FOR_DELETE")!=null){
                    hashMap.put("MARKED_FOR_DELETE",rs.getInt("MARKED_FOR_DELETE"));
                }
                listInfo.add(hashMap);
            }
        }catch (Exception ex) {
            // On failure the rows read so far are still returned. The exception itself is not
            // logged.
            OpManagerLogger.printErr(4,"[vimonitor.exception] getHostVMsDetails - failed for vCenter :"+vCenterID,null);
        }finally{
            try{
                if(statement != null) {
                    statement.close();
                }
                if(rs != null) {
                    rs.close();
                }
            }catch(Exception e) {}
        }
        return listInfo;
    }

    /**
     * Returns the hosts for the given vCenter, one map per host.
     */
    public static List getHostDetails(TimeObject timeObj, Long vCenterID){
        Statement statement=null;
        ResultSet rs=null;
        List listInfo=new ArrayList();
        String qry = VMMonitorQueryGenerator.getInstance().getHostDetails(timeObj, vCenterID);
        try{
            statement=ConnectionPool.getInstance().getConnection().createStatement();
            rs=statement.executeQuery(qry);
            while (rs.next()) {
                HashMap hashMap=new HashMap();
                hashMap.put("HOST_IPADDRESS",rs.getString("HOST_IPADDRESS"));
                hashMap.put("NAME",rs.getString("NAME"));
                hashMap.put("TYPE",rs.getString("TYPE"));
                hashMap.put("MANAGED",rs.getString("MANAGED"));
                hashMap.put("MOID",rs.getString("MOID"));
                hashMap.put("DISPLAYNAME",rs.getString("DISPLAYNAME"));
                hashMap.put("STATUS",rs.getString("STATUS"));
                hashMap.put("NUM_LOGICAL_PROCESSORS",rs.getString("NUM_LOGICAL_PROCESSORS"));
                hashMap.put("VHOST_VERSION",rs.getString("VHOST_VERSION"));
                hashMap.put("HARDWARE_VENDOR",rs.getString("HARDWARE_VENDOR"));
                hashMap.put("TOTAL_NUM_VM",rs.getString("TOTAL_NUM_VM"));
                hashMap.put("COLLECTIONTIME",rs.getString("COLLECTIONTIME"));
                hashMap.put("VHOST_ID",rs.getString("VHOST_ID"));
                hashMap.put("VHOST_DNS_NAME",rs.getString("VHOST_DNS_NAME"));
                hashMap.put("VHOST_NAME",rs.getString("VHOST_NAME"));
                hashMap.put("CPU_MODEL",rs.getString("CPU_MODEL"));
                hashMap.put("NUM_PHYCPU_CORES",rs.getString("NUM_PHYCPU_CORES"));
                hashMap.put("CONNECTION_STATUS",rs.getString("CONNECTION_STATUS"));
                hashMap.put("POWER_STATE",rs.getString("POWER_STATE"));
                hashMap.put("VHOST_STATUS",rs.getString("VHOST_STATUS"));
                hashMap.put("AVG_CPUSPEED_MHZ",rs.getString("AVG_CPUSPEED_MHZ"));
                hashMap.put("AVG_CPUUSAGE_MHZ",rs.getString("AVG_CPUUSAGE_MHZ"));
                hashMap.put("NUM_HBA",rs.getString("NUM_HBA"));
                hashMap.put("NUM_NIC",rs.getString("NUM_NIC"));
                hashMap.put("VENDOR_NAME",rs.getString("VENDOR_NAME"));
                hashMap.put("MEM_USEDMB",rs.getString("MEM_USEDMB"));
                if(rs.getString("TOTAL_MEM_CAPACITYMB")!=null){
                    // The capacity is given in MB and rescaled to a larger unit. The value and its
                    // unit name come back as a pair.
                    String[] memValue=convertToBestUnit(rs.getString("TOTAL_MEM_CAPACITYMB"),"MB",2);
                    hashMap.put("TOTAL_MEM_CAPACITYMB",memValue[0]);
                    hashMap.put("TOTAL_MEM_CAPACITY_UNITS",memValue[1]);
                }
                hashMap.put("OFF_COUNT",rs.getString("OFF_COUNT"));
                hashMap.put("ON_COUNT",rs.getString("ON_COUNT"));
                hashMap.put("SUSPEND_COUNT",rs.getString("SUSPEND_COUNT"));
                hashMap.put("UNKNOWN_COUNT",rs.getString("UNKNOWN_COUNT"));
                // VCENTER_ID is only set alongside a vCenter MO name. Rows without one carry
                // neither key.
                if(rs.getString("VCENTER_MO_NAME")!=null){
                    hashMap.put("VCENTER_MO_NAME",rs.getString("VCENTER_MO_NAME"));
                    hashMap.put("VCENTER_ID",vCenterID+"");
                }
                listInfo.add(hashMap);
            }
        }catch (Exception ex) {
            OpManagerLogger.printErr(4,"[vimonitor.exception] getHostDetails - failed for vCenter "+vCenterID,null);
        }finally{
            try{
                if(statement != null) {
                    statement.close();
                }
                if(rs != null) {
                    rs.close();
                }
            }catch(Exception e) {}
        }
        return listInfo;
    }



    public static List<HashMap> getVirtualMachinesDetails(String vHostId,TimeObject timeObj){
        Statement st = null;
        ResultSet rs = null;
        List<HashMap> toRet = new ArrayList<HashMap>();
        // vHostId must be numeric. The parse runs outside the try, so a bad ID throws instead of
        // returning an empty list.
        String qry =VMMonitorQueryGenerator.getInstance().getVirtualMachinesDetails(timeObj, Long.parseLong(vHostId));
        try {
            st = ConnectionPool.getInstance().getConnection().createStatement();
            rs = st.executeQuery(qry);
            while(rs.next()) {
                HashMap prop = new HashMap();
                prop.put("VHOST_ID",vHostId);
                prop.put("VM_ID",rs.getString("VM_ID"));
                prop.put("VM_NAME",rs.getString("VM_NAME"));
                prop.put("NAME", rs.getString("NAME") );
                prop.put("VMPROP_IP", rs.getString("VMPROP_IP"));
                prop.put("DISPLAYNAME",rs.getString("DISPLAYNAME"));
                prop.put("IPADDRESS",rs.getString("TOBJ_IP"));
                prop.put("VHOST_NAME",rs.getString("VHOST_NAME"));
                prop.put("VHOST_DNS_NAME", rs.getString("VHOST_DNS_NAME"));
                String type=rs.getString("TYPE");
                // Hyper-V hosts use their own OS type to icon mapping. All other types, including
                // a null type, use getOSIcon.
                if(type!=null&&type.equals("HyperVServer")){
                    prop.put("OS_IMAGE",hyperVGetOsIcon(rs.getInt("OSTYPE")));

                }else{
                    prop.put("OS_IMAGE",getOSIcon(rs.getInt("OSTYPE")));
                }
                if(rs.getString("VM_POWERSTATE")!=null) {
                    Properties p = getPowerStateProps(rs.getInt("VM_POWERSTATE"));       
                    prop.put("POWER_STATE_STR",p.get("POWER_STATE_STR"));
                    prop.put("POWER_STATE_IMG",p.get("POWER_STATE_IMG"));
                }
                // getInt returns 0 for SQL null, so missing statuses and usages read as 0.
                prop.put("VMSTATUS",rs.getInt("VMSTATUS"));
                prop.put("MOSTATUS",rs.getInt("MOSTATUS")); //MANAGED VM STATUS!
                prop.put("LAST_UPDATED_TIME",ReportUtil.getInstance().formatDefaultTime(rs.getLong("STATUSCHANGETIME")));
                prop.put("CPU_USAGEMHZ", rs.getInt("CPU_USAGEMHZ"));
                if(rs.getString("VMTOOLS_VERSION") != null){
                    prop.put("VMTOOLS_VERSION", rs.getString("VMTOOLS_VERSION"));
                }
                if(rs.getTimestamp("COLLECTIONTIME") != null) {
                     prop.put("COLLECTIONTIME", rs.getTimestamp("COLLECTIONTIME"));
                }
                prop.put("MEM_USAGEPERC", rs.getInt("MEM_USAGEPERC"));
                prop.put("HOSTMEM_MB", rs.getInt("HOSTMEM_MB"));
                // getBoolean reads a SQL null as false, so MARKED_FOR_DELETE is always present
                // here as 0 or 1.
                boolean markedForDelete=rs.getBoolean("MARKED_FOR_DELETE");
                if(markedForDelete){
                    prop.put("MARKED_FOR_DELETE",new Integer(1));
                }else{
                  prop.put("MARKED_FOR_DELETE",new Integer(0));  
                }
                toRet.add(prop);
            }
        } catch(Exception ex) {
            OpManagerLogger.printErr(4,"[vimonitor.exception] getVirtualMachinesDetails - "
                    + "Failed : for vHostId "+vHostId,null);
        } finally {
            try {
                if(st != null) {
                    st.close();
                }
                if(rs != null) {
                    rs.close();
                }
            }catch(Exception e) { }
        }
        return toRet;
    }

    public static Properties getVMStatusSummaryDetails(Long vHostId) {
        Properties prop = new Properties();
        PreparedStatement ps = VMMonitorQueryGenerator.getInstance().getVMStatusSummaryQry(vHostId);
        // With no prepared query, an empty Properties is returned.
        if (ps == null) {
            return prop;
        }
        List totallist = IPSLADBUtil.executeVIQuery(ps);
        // Only the first row is used. An empty result leaves the empty Properties.
        if (totallist.size() > 0) {
            prop = (Properties) totallist.get(0);
        }
        return prop;
    }
}
