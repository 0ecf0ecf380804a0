package com.calvodex.opmanager.vservers.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.events.VIEventUtil;
import com.calvodex.opmanager.vservers.poll.VIThresholdUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.reports.VMMonitorReportsUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Builds view data for virtual hosts and VMs. Each method returns rows as maps or Properties keyed
 * by column name. Most query failures are logged and give an empty or partial result instead of
 * throwing.
 */
public class VIEntityUtil
{
    /**
     * Returns one map per VM on the host, with its reservations, limits, power state and OS icon.
     * For non-Hyper-V hosts each row also carries its share as a percentage of the host total. An
     * empty list means the totals query failed, returned nothing, or the detail query failed.
     */
    public static List getResourceAllocationDetails(TimeObject timeObj, Long vHostId, boolean isHyperVServer)
    {
        List toRet = new ArrayList();

        // -1 marks "no share totals". The loop below then leaves out CPU_PERC_SHARES and
        // MEM_PERC_SHARES, which is what happens for Hyper-V hosts.
        double totalCPUShares = -1,totalMEMShares = -1;
        if(!isHyperVServer)
        {

            List totallist = null;
            try
            {
                String totalqry = "select SUM(CPU_SHARE_VALUE) as TOTAL_CPU_SHARE,SUM(MEM_SHARE_VALUE) as TOTAL_MEM_SHARE "
                    + " from VResSharingRules join VMProperties on VResSharingRules.ENTITY_ID=VMProperties.VM_ID where VHOST_ID=?";
                PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(totalqry);
                ps.setLong(1,vHostId.longValue());
                totallist = IPSLADBUtil.executeVIQuery(ps);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // If the totals cannot be read, no rows are returned at all, rather than rows without
            // share percentages.
            if (totallist == null || totallist.size() <= 0)
            {
                return toRet;
            }
            Properties prop = (Properties) totallist.get(0);
            // The SUM columns must come back as a Number. A null SUM, when no rules match, makes
            // this throw outside any catch.
            totalCPUShares = Number.class.cast(prop.get("TOTAL_CPU_SHARE")).doubleValue();
            totalMEMShares = Number.class.cast(prop.get("TOTAL_MEM_SHARE")).doubleValue(); 
        }
        String qry = VMMonitorQueryGenerator.getInstance().getResourceAllocationDetails();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try
        {
            statement = ConnectionPool.getInstance().getPreparedStatement(qry);
            statement.setLong(1, vHostId.longValue());
            rs = statement.executeQuery();
            while (rs.next())
            {
                HashMap prop = new HashMap();
                prop.put("VM_ID", rs.getString("VM_ID"));
                prop.put("VM_NAME", rs.getString("VM_NAME"));
                prop.put("NAME", rs.getString("NAME"));
                prop.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                prop.put("CPU_RESERVATIONMHZ", rs.getInt("CPU_RESERVATIONMHZ"));

                String type = rs.getString("TYPE");

                // A limit of -1 is shown as the text "Unlimited", so this key holds either a
                // String or an Integer.
                if(rs.getInt("CPU_LIMITMHZ") == -1)
                {
                    prop.put("CPU_LIMITMHZ", "Unlimited");
                }
                else
                {
                    prop.put("CPU_LIMITMHZ", rs.getInt("CPU_LIMITMHZ"));
                }
                prop.put("MEM_RESERVATIONMB", rs.getInt("MEM_RESERVATIONMB"));
                if(rs.getInt("MEM_LIMITMB") == -1)
                {
                    prop.put("MEM_LIMITMB", "Unlimited");
                }
                else
                {
                    prop.put("MEM_LIMITMB", rs.getInt("MEM_LIMITMB"));

                }
                Properties p = getPowerStateProps(rs.getInt("POWER_STATE"));
                prop.put("POWER_STATE_STR", p.get("POWER_STATE_STR"));
                prop.put("POWER_STATE_IMG", p.get("POWER_STATE_IMG"));
                
                // Hyper-V and other hosts number their OS types differently, so each uses its own
                // icon lookup.
                if(type!=null && type.equals("HyperVServer")){
                    prop.put("OS_IMAGE",hyperVGetOsIcon(rs.getInt("OSTYPE")));
                }else{
                prop.put("OS_IMAGE", getOSIcon(rs.getInt("OSTYPE")));
                }
                if(totalCPUShares!=-1){
                // The result is truncated, not rounded. For example, a share of 1000 out of a
                // total of 3000 gives 33. A zero total gives Infinity or NaN before intValue.
                prop.put("CPU_PERC_SHARES", new Double((rs.getDouble("CPU_SHARE_VALUE") / totalCPUShares) * 100).intValue());
                }
                if(totalMEMShares!= -1){
                prop.put("MEM_PERC_SHARES", new Double((rs.getDouble("MEM_SHARE_VALUE") / totalMEMShares) * 100).intValue());
                }
                toRet.add(prop);
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(4, "[vimonitor.exception] getResourceAllocationDetails - Failed : for vHostId " + vHostId, null);
        }
        finally
        {
            try
            {
            if(statement != null)
            {
                    statement.close();
            }
            if(rs != null)
            {
                    rs.close();
            }
            }
            catch(Exception eoe){}
        }
        return toRet;
    }

    /**
     * Long uplink names are cut to 20 characters plus "...". The full name is kept in
     * UPLINK_NAME_TOOLTIP. A null UPLINK_NAME throws here.
     */
    public static List getNetworkAdapterDetails(Long vHostId, TimeObject timeObj)
    {
        String qry = VMMonitorQueryGenerator.getInstance().getNetworkAdapterDetails(timeObj, vHostId);
        List list = IPSLADBUtil.executeVIQuery(qry);
        int len = list.size();
        for(int i=0; i<len; i++)
        {
            Properties prop = (Properties) list.get(i);

            String uplinkName = prop.getProperty("UPLINK_NAME");
            prop.setProperty("UPLINK_NAME_TOOLTIP", uplinkName);
            int uplinkNameLength = uplinkName.length();
            if(uplinkNameLength > 20)
            {
                uplinkName = uplinkName.substring(0, 20);
                uplinkName = uplinkName + "...";
                prop.setProperty("UPLINK_NAME", uplinkName);
            }
        }
        return list;
    }

    public static List getStorageAdapterDetails(Long vHostId, TimeObject timeObj)
    {
        String qry = VMMonitorQueryGenerator.getInstance().getStorageAdapterDetails(timeObj, vHostId);
        List list = IPSLADBUtil.executeVIQuery(qry);
        List toRet = new ArrayList();
        for(int i=0;i<list.size();i++)
        {
            Properties prop = (Properties)list.get(i);
            // Concatenating with "" turns a missing value into the text "null", not null.
            String hbatype =  prop.get("VHOSTHBA_TYPE")+"";
            String hbastatus = prop.get("VHOSTHBA_STATUS")+"";
            // An empty or missing status falls back to code "3" before being mapped to its display
            // name.
            if(VMMonitorDBUtil.isEmptyOrNull(hbastatus)){
                hbastatus = "3";
            }
            prop.put("VHOSTHBA_STATUS",VMWareConstantsUtil.getValue("hostbusadapter.status.dispnames",hbastatus));
            // Appending "" makes an unmapped type the text "null". The check below only clears
            // empty or null values.
            hbatype = VMWareConstantsUtil.getValue("hostbusadapter.types",hbatype) + "";
            if(VMMonitorDBUtil.isEmptyOrNull(hbatype)){
                hbatype = "";
            }
            prop.put("VHOSTHBA_TYPE",hbatype);
            toRet.add(prop);
        }
        return toRet;
    }

    public static List getDataStoreDetails(Long vHostId, TimeObject timeObj)
    {
        String qry = VMMonitorQueryGenerator.getInstance().getDataStoreDetails(timeObj, vHostId);
        List list = IPSLADBUtil.executeVIQuery(qry);
        return list;
    }
    
    /**
     * Sums up the threshold monitors of an entity. The result holds the monitor list, the most
     * severe status and a localized summary message.
     */
    public static Map getThresholdObjects(Long moId, String entityType){
        Map result = new HashMap(8);
        List<Properties> thresholdMonitorsList = VIThresholdUtil.getThresholdObjects(moId, entityType);
        OpManagerUtil opmSeverityInfo = OpManagerUtil.getInstance();
        // currentStatus starts at clear and keeps the smallest severity value seen, so lower
        // numbers are treated as more severe.
        int noOfViolation = 0, clearSeverity = opmSeverityInfo.getClearSeverity(), currentStatus = clearSeverity;
        boolean allMonitorsDisabled = true;
        for(Properties thresholdMonitorProp : thresholdMonitorsList){
            Integer severity = (Integer)thresholdMonitorProp.get("PREVIOUSSEVERITY");
            Integer thresholdEnabled = (Integer)thresholdMonitorProp.get("THRESHOLDENABLED");
                
            // This compares an Integer with an int, so it unboxes. A monitor with a null
            // PREVIOUSSEVERITY or THRESHOLDENABLED throws.
            if(severity != clearSeverity){
                noOfViolation++;
            }
            if(thresholdEnabled == 1){
                allMonitorsDisabled = false;
            }
                
            if(currentStatus > severity){
                currentStatus = severity;
            }
        }
        result.put("VM_THRESHOLDMONITORS", thresholdMonitorsList);
        result.put("VM_THRESHOLDMONITORS_STATUS", currentStatus);
        String vithresholdMonitorStatusMsg = "";
        int monitorSize = thresholdMonitorsList.size();
        // With no monitors, allMonitorsDisabled stays true, so the "not available" message is used
        // rather than "no error".
        if(allMonitorsDisabled){
            vithresholdMonitorStatusMsg = NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.notavailable");
        } else if(noOfViolation == monitorSize){
            vithresholdMonitorStatusMsg = NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.statusMsgAllError");
        } else if(noOfViolation > 0){
            vithresholdMonitorStatusMsg = NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.statusMsg");
        } else if(noOfViolation == 0){
            vithresholdMonitorStatusMsg = NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.statusMsgNoError");
        }
        // {0} is the monitor count and {1} is the violation count. For example, 4 monitors with 1
        // violation gives "4" and "1".
        vithresholdMonitorStatusMsg = MessageFormat.format(vithresholdMonitorStatusMsg, (monitorSize +""), (noOfViolation +""));
        result.put("VM_THRESHOLDMONITORS_STATUSMSG", vithresholdMonitorStatusMsg);
        return result;
    }
    
    /**
     * Returns null when the MO has no VM entry or no VM details. On an exception it returns
     * whatever was collected so far.
     */
    public static Map getVMSnapshotInfo(String moName, long moId)
    {
        Map vmSSInfo = new HashMap();
        
        try{
        Long vmIdTemp = getEntityIDFromMOID(moId+"");
        if(vmIdTemp == null){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Fetching VM snapshot - No VM entry associated for the moID : "+moId + " : moName : "+moName, null);
            return null;
        }
        String vmId = vmIdTemp.toString();
        //VM props
        String vmName = null;

        Properties prop = VMMonitorReportsUtil.getVMDetails(vmId);
        if(prop != null && !prop.isEmpty()){
                        vmName = (String)prop.get("VM_NAME");    
            prop.put("ENTITYNAME", vmName);
            vmSSInfo.put("DEVProps", prop);
                }else{
                    return null;
                }
        
        //Resource Allocation info
        Properties resProp = getVMResourceAllocationInfo(vmId);
        if(resProp != null && !resProp.isEmpty()){
            vmSSInfo.put("RAProps", resProp);
        }
        
        //5 latest alarms
        if(vmName != null){
            // Alarms are looked up by MO name and limited to the 5 latest.
            List<HashMap<String,String>> latestAlarms =  VIEventUtil.getVirtualInfrastructureAlarms(moName, 5);
                    if(latestAlarms != null){
                        vmSSInfo.put("latestAlarms", latestAlarms);
                    }
        }    
        }catch(Exception ex){
            OpManagerLogger.printErr(4, "[vimonitor.exception] Error occured on fetching VM info for snapshot page.",null);
        }
        return vmSSInfo;
    }
    
    /**
     * Formats "start to end" for a window of intervalInMins minutes ending at endTime, or at now
     * when endTime is null. For example, an end of 10:00 with 60 minutes gives 09:00 to 10:00.
     */
    public static String getTimePeriodToShow(Long endTime, int intervalInMins){
        Calendar calendar = Calendar.getInstance();
        Long toTime = endTime;
        if(toTime == null){
            toTime = calendar.getTimeInMillis();
        } 
        // the period ends at toTime
        calendar.setTimeInMillis(toTime);
        calendar.add(Calendar.MINUTE, (-intervalInMins));
        long startTime = calendar.getTimeInMillis();
        String timePeriod = ReportUtil.getInstance().formatDefaultTime(startTime)+ " "+ NmsUtil.GetString("to")+" "+ReportUtil.getInstance().formatDefaultTime(toTime);
        return timePeriod;
    }

    public static List getVMNWAdapterDetails(TimeObject timeObj, Long vmId){
        String qry = VMMonitorQueryGenerator.getInstance().getVMNWAdapterDetails(timeObj, vmId);
        List<HashMap> list = VMMonitorDBUtil.executeQuery(qry);
        // Replaces the collection Timestamp with its formatted display string. Rows without a time
        // are left as they are.
        for(HashMap map : list){
            if(map.get("COLLECTIONTIME") != null){
                Timestamp colTime = (Timestamp) map.get("COLLECTIONTIME");
                map.put("COLLECTIONTIME", ReportUtil.getInstance().formatDefaultTime(colTime.getTime()));
            }
        }
        return list;
    }
    public static List getVMDataStoreDetails(TimeObject timeObj, Long vmId){
        String qry = VMMonitorQueryGenerator.getInstance().getVMDataStoreDetails(timeObj, vmId);
        List<HashMap> list = VMMonitorDBUtil.executeQuery(qry);
        for(HashMap map : list){
            if(map.get("LAST_UPDATED_TIME") != null){
                Timestamp colTime = (Timestamp) map.get("LAST_UPDATED_TIME");
                map.put("LAST_UPDATED_TIME", ReportUtil.getInstance().formatDefaultTime(colTime.getTime()));
            }
        }
        return list;
    }

    /**
     * Maps time period keys to the period codes given as strings. The same codes must be used
     * wherever these keys are read back.
     */
    public static Map getTimePeriodMap(){
        Map toReturn = new HashMap();
        try{
            toReturn.put("twfourhours", "3");
            toReturn.put("twelvehours", "16");
            toReturn.put("Today", "6");
            toReturn.put("Yesterday", "7");
            toReturn.put("thismonth", "10");
            toReturn.put("thisweek", "8");
            toReturn.put("lastweek", "9");
            toReturn.put("Last_7_Days", "4");
            toReturn.put("Last_30_Days", "5");
            toReturn.put("Last_Month", "11");
        }catch(Exception e){
            e.printStackTrace();
        }
        return toReturn;
    }
    /**
     * Counts VI entities that are mapped to an MO. Returns 0 on any error.
     */
    public static int getVICount(){
        String qry = "SELECT count(*) AS \"count\" FROM VIEntity INNER JOIN VIEntityMOMap ON VIEntity.ENTITY_ID=VIEntityMOMap.ENTITY_ID";
        ResultSet rs = null;
        int count = 0;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if(rs.next()){
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(rs != null){
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
            }
        }
        return count;
    }
}
