/*
 * Runs report lookups for virtual machines and hosts and reshapes the rows into Properties maps
 * for display. The top-N methods get SQL text from VMMonitorQueryGenerator and run it through
 * executeQry. executeQry copies a fixed set of columns from each row and adds trimmed names and an
 * OS icon. The detail methods run prepared statements through IPSLADBUtil and post-process the
 * first row. The other lookups map names or IDs to report IDs and managed-object names with
 * parameterized queries, and return an empty string when nothing is found.
 */
package com.calvodex.opmanager.vservers.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class VMMonitorReportsUtil {

    /**
     * Report names as stored in ReportDefinition.NAME; getReportIdForGraph chooses one of the
     * eight per-resource chart reports from these and looks up its ID.
     */
    public static final String VM_CPU_RPT = "Virtual Machine CPU reports";
    public static final String VM_DISK_RPT = "Virtual Machine Disk reports";
    public static final String VM_DATASTORE_RPT = "Virtual Machine Datastore reports";
    public static final String VM_MEM_RPT = "Virtual Machine Memory reports";
    public static final String VM_NW_RPT = "Virtual Machine Network reports";
    public static final String VM_TOP_CPUUSAGE_RPT = "Top Virtual Machines by CPU Usage";
    public static final String VM_TOP_CPUREADY_RPT = "Top Virtual Machines by CPU Ready";
    public static final String VM_TOP_DISKUSAGE_RPT = "Top Virtual Machines by Disk I/O Usage";
    public static final String VM_TOP_MEMUSAGE_RPT = "Top Virtual Machines by Memory Usage";
    public static final String VM_TOP_NWUSAGE_RPT = "Top Virtual Machines by Network Usage";
    public static final String VM_TOP_SWAPUSAGE_RPT = "Top Virtual Machines by Swap Usage";
    public static final String VHOST_CPU_RPT = "Host CPU reports";
    public static final String VHOST_DISK_RPT = "Host Disk reports";
    public static final String VHOST_DATASTORE_RPT = "Host Datastore reports";
    public static final String VHOST_MEMORY_RPT = "Host Memory reports";
    public static final String VHOST_NETWORK_RPT = "Host Network reports";
    public static final String VHOST_TOP_CPUUSAGE_RPT = "Top Hosts by CPU Usage";
    public static final String VHOST_TOP_DISKUSAGE_RPT = "Top Hosts by Disk I/O Usage";
    public static final String VHOST_TOP_MEMUSAGE_RPT = "Top Hosts by Memory Usage";
    public static final String VHOST_TOP_NWUSAGE_RPT = "Top Hosts by Network Usage";
    public static final String VHOST_TOP_DISKUTIL_RPT = "Top Disk Space Consumers";
    public static final String VHOST_TOP_SWAPUSAGE_RPT = "Top Hosts by Swap Usage";
    public static final String VHOST_REPORTS = "vHostReports";
    public static final String VM_REPORTS = "vmReports";
    public static final String VMWARE_TOP_REPORTS = "VMwareTopReports";
    public static final String VMWARE = "VMware";

    /**
     * Each result row becomes one Properties entry, so the query must select every column read
     * below, including VM_ID, VHOST_ID, AVG_USAGEVALUE, HOST_TYPE and OSTYPE. All six getVMsbyTop
     * methods depend on this column set.
     */
    private static List executeQry(String qry) {
        List toRet = new ArrayList();
        Statement statement = null;
        ResultSet rs = null;
        try{
            statement = ConnectionPool.getInstance().getConnection().createStatement();
            rs = statement.executeQuery(qry);
            while(rs.next()){
                Properties prop = new Properties();
                prop.put("VM_ID",rs.getString("VM_ID"));
                prop.put("VHOST_ID",rs.getString("VHOST_ID"));
                String vmname = rs.getString("DISPLAYNAME");
                String vhostname = rs.getString("HOST_DISPNAME");
                // Names are passed to the formatter with a length of 16 and stored under the
                // *_TRIM keys; the full names stay under their own keys for other uses.
                prop.put("VM_DISPNAME_TRIM",VIEntityUtil.getFormattedDisplayName(vmname,16));
                prop.put("VHOST_DISPNAME_TRIM",VIEntityUtil.getFormattedDisplayName(vhostname,16));
                prop.put("VM_NAME",rs.getString("VM_NAME"));
                prop.put("NAME",rs.getString("NAME"));
                prop.put("HOST_DISPNAME",rs.getString("HOST_DISPNAME"));
                prop.put("HOSTNAME",rs.getString("HOSTNAME"));
                prop.put("DISPLAYNAME",rs.getString("DISPLAYNAME"));
                prop.put("VHOST_NAME",rs.getString("VHOST_NAME"));
                prop.put("AVG_USAGEVALUE",rs.getDouble("AVG_USAGEVALUE"));
                prop.put("VHOST_DNS_NAME", rs.getString("VHOST_DNS_NAME"));
                String hostType = rs.getString("HOST_TYPE");
                // A HOST_TYPE equal to HyperVServer, in any letter case, takes the OS icon from
                // the Hyper-V mapping; a null or any other type uses the general mapping.
                if (hostType!=null && (hostType.equalsIgnoreCase("HyperVServer"))) {
                    prop.put("OS_IMAGE",VIEntityUtil.hyperVGetOsIcon(rs.getInt("OSTYPE")));
                } else {
                    prop.put("OS_IMAGE",VIEntityUtil.getOSIcon(rs.getInt("OSTYPE")));
                }
                toRet.add(prop);
            }
        }catch(Exception e){
        }finally{
            try {
                if(statement!=null){
                    statement.close();
                }
                if(rs!=null){
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return toRet;
    }
    
    /**
     * Adds to each Properties in the list, in place: DISPNAME_TRIM (the display name formatted
     * with length 16, only when present) and a HOST_IMAGE path. Hyper-V hosts get the hyperv
     * image; a null or any other TYPE gets vhost.png.
     */
    private static void getHostTrimDispName(List list) {
        for(int i=0;i<list.size();i++){
            Properties prop = (Properties)list.get(i);
            String dispName = (String)prop.get("DISPLAYNAME");
            if(dispName!=null){
                prop.put("DISPNAME_TRIM",VIEntityUtil.getFormattedDisplayName(dispName,16));
            }
            
            String type = (String)prop.get("TYPE");
            if(type!=null && type.equalsIgnoreCase("HyperVServer")){
                prop.put("HOST_IMAGE","/webclient/common/images/hyperv/hypervhost.png");
            }else{
                prop.put("HOST_IMAGE","/webclient/common/images/vmware/vhost.png");
            }

        }
    }

    /**
     * Returns null when the VM has no row. Otherwise it returns the first row, with the full OS
     * name kept under OSNAMETP and OSNAME replaced by its value formatted with length 35. An empty
     * OS name is left as is.
     */
    public static Properties getVMDetails(String vmId){
        Properties prop = null;
        PreparedStatement stmt = VMMonitorQueryGenerator.getInstance().getVMDetails(vmId);
        List list = IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
        if(list.size()>0){
            prop = (Properties)list.get(0);
            if(prop.get("LAST_SYSUPTIME")!=null){
                prop.put("LAST_SYSUPTIME",prop.get("LAST_SYSUPTIME"));
            }
            String osName = (String) prop.get("OSNAME");
            if (osName!=null && !osName.isEmpty()) {
                prop.put("OSNAMETP", osName);
                prop.put("OSNAME", VIEntityUtil.getFormattedDisplayName(osName, 35));
            }
        }
        return prop;
    }

    /**
     * Returns null when nothing matches. Otherwise it returns the first row, with CPU (MHz) and
     * used memory (MB) each split by convertToBestUnit. Element 0 of the result is stored under
     * the *_VALUE key and element 1 under the *_UNIT key.
     */
    public static Properties getVHostDetails(TimeObject timeObj,String vHostId){
        Properties prop = null;
        PreparedStatement stmt = VMMonitorQueryGenerator.getInstance().getVHostDetails(timeObj,vHostId);
        List list = IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
        if(list.size()>0){
            prop = (Properties)list.get(0);
            prop.put("LAST_SYSUPTIME",prop.get("LAST_SYSUPTIME"));
            if(prop.get("AVG_CPUUSAGE_MHZ")!=null){
                String[] cpuStr = VIEntityUtil.convertToBestUnit(prop.get("AVG_CPUUSAGE_MHZ").toString(),"MHz",2);
                prop.put("AVG_CPUUSAGE_VALUE",cpuStr[0]);
                prop.put("AVG_CPUUSAGE_UNIT",cpuStr[1]);
            }
            if(prop.get("MEM_USEDMB")!=null){
                String[] memStr = VIEntityUtil.convertToBestUnit(prop.get("MEM_USEDMB").toString(),"MB",2);
                prop.put("MEM_USED_VALUE",memStr[0]);
                prop.put("MEM_USED_UNIT",memStr[1]);
            }
        }
        return prop;
    }

    /**
     * Returns the ID as text, or an empty string when no report has that name or the lookup
     * throws.
     */
    public static String getReportIdforReportName(String name) {
        String toRet = "";
        PreparedStatement stmt = null;
        try {
            String qry = "select ID from ReportDefinition where NAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            stmt.setString(1,name);
            List list = IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
            if (list.size()>0) {
                Properties properties = (Properties) list.get(0);
                toRet = properties.get("ID").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * The id must parse as a long; a non-numeric id throws NumberFormatException, which is caught
     * and leaves the result as the empty string.
     */
    public static String getMODisplayNameforID(String id) {
        String deviceName = "";
        String qry = "select DISPLAYNAME as \"DISPLAYNAME\" from VIEntityMOMap join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID where ENTITY_ID=?";
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            stmt.setLong(1,Long.parseLong(id));
            List list = IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
            if (list.size()>0) {
                Properties prop = (Properties) list.get(0);
                deviceName = (String) prop.get("DISPLAYNAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceName;
    }

    /**
     * Same join and id rule as getMODisplayNameforID, but returns the NAME column.
     */
    public static String getMONameforID(String id) {
        String deviceName = "";
        String qry = "select NAME from VIEntityMOMap join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID where ENTITY_ID=?";
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            stmt.setLong(1,Long.parseLong(id));
            List list = IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
            if (list.size()>0) {
                Properties prop = (Properties) list.get(0);
                deviceName = (String) prop.get("NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceName;
    }

    /**
     * Prefixes are tested in order, so "hostDiskIO" maps to Host Disk reports and an unmatched
     * name falls back to Host CPU reports. The result is the ReportDefinition ID, or "" if that
     * name has no row. "1" is returned only when an exception escapes here, such as for a null
     * graphName.
     */
    public static String getReportIdForGraph(String graphName) {
        String reportID = "1";
        try {
            String reportName = VHOST_CPU_RPT;
            if (graphName.startsWith("hostCPU")) {
                reportName = VHOST_CPU_RPT;
            } else if (graphName.startsWith("hostMemory")) {
                reportName = VHOST_MEMORY_RPT;
            } else if (graphName.startsWith("hostDisk")) {
                reportName = VHOST_DISK_RPT;
            } else if (graphName.startsWith("hostNetwork")) {
                reportName = VHOST_NETWORK_RPT;
            } else if (graphName.startsWith("vmCPU")) {
                reportName = VM_CPU_RPT;
            } else if (graphName.startsWith("vmMem")) {
                reportName = VM_MEM_RPT;
            } else if (graphName.startsWith("vmDisk")) {
                reportName = VM_DISK_RPT;
            } else if (graphName.startsWith("vmNetwork")) {
                reportName = VM_NW_RPT;
            }
            reportID = getReportIdforReportName(reportName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportID;
    }

    /**
     * For a Hyper-V server, returns a new list without the entries whose "key" is in the list of
     * report types not related to Hyper-V. For any other id it returns the given list object
     * itself, so callers may receive either a new list or the original.
     */
    public static List manipulateReportTypesForHyperVServer(String id,List repTypeList){
        List toReturn= new ArrayList();
        if(VIEntityUtil.isHyperVServer(id)){
            List typeList = VMReportProps.getInstance().getReportTypesNotRelatedToHyperVServer();
            Iterator iterator =repTypeList.iterator();
            while(iterator.hasNext()){
                Properties prop = (Properties)iterator.next();
                String reportType = (String)prop.get("key");
                if(!typeList.contains(reportType)){
                    toReturn.add(prop);
                }
            }
            return toReturn;
        }
        return repTypeList;
    }
    
    /**
     * Builds the SQL through the generator, passing timeobject, i, siteID and userSpecificQuery
     * unchanged, then maps the rows with executeQry. The five methods below follow the same path,
     * each with its own generator query.
     */
    public static List getVMsbyTopCPUUsage(TimeObject timeobject,int i,Long siteID, boolean userSpecificQuery) {
        String qry = VMMonitorQueryGenerator.getInstance().getVMsbyTopCPUUtilization(timeobject,i,siteID,userSpecificQuery);
        List toRet = executeQry(qry);
        return toRet;
    }
    
    public static List getVMsbyTopCPUReady(TimeObject timeobject,int i,Long siteID, boolean userSpecificQuery) {
        String qry = VMMonitorQueryGenerator.getInstance().getVMsbyTopCPUReady(timeobject,i,siteID,userSpecificQuery);
        List toRet = executeQry(qry);
        return toRet;
    }

    public static List getVMsbyTopMemUsage(TimeObject timeobject,int i,Long siteID, boolean userSpecificQuery) {
        String qry = VMMonitorQueryGenerator.getInstance().getVMsbyTopMemUsage(timeobject,i,siteID,userSpecificQuery);
        List toRet = executeQry(qry);
        return toRet;
    }
    
    public static List getVMsbyTopDiskUsage(TimeObject timeobject,int i,Long siteID, boolean userSpecificQuery) {
        String qry = VMMonitorQueryGenerator.getInstance().getVMsbyTopDiskUsage(timeobject,i,siteID,userSpecificQuery);
        List toRet = executeQry(qry);
        return toRet;
    }

    public static List getVMsbyTopNetworkUsage(TimeObject timeobject,int i,Long siteID, boolean userSpecificQuery) {
        String qry = VMMonitorQueryGenerator.getInstance().getVMsbyTopNetworkUsage(timeobject,i,siteID,userSpecificQuery);
        List toRet = executeQry(qry);
        return toRet;
    }

    public static List getVMsbyTopSwapUsage(TimeObject timeobject,int i,Long siteID, boolean userSpecificQuery) {
        String qry = VMMonitorQueryGenerator.getInstance().getVMsbyTopSwapUsage(timeobject,i,siteID,userSpecificQuery);
        List toRet = executeQry(qry);
        return toRet;
    }
    
}
