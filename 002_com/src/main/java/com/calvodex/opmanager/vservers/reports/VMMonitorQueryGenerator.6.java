package com.calvodex.opmanager.vservers.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Builds SQL query strings for VMware host, VM and network reports.
public class VMMonitorQueryGenerator {
    private static boolean isPgsql = com.adventnet.nms.util.PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
    
    /**
     * Returns a UNION ALL of hosts and VMs filtered by the named vCenter or host; returns null for
     * a null name or any other entity type.
     */
    public String getVirtualDevicesMonitoredUnderAgent(String agentMOName, String entityType) {
  
        if(agentMOName == null) {
            return null;
        }
        
        // Double single quotes so the name cannot end the SQL string literal
        String escapedMOName = agentMOName.replace("'", "''");
        String matchCondition = "";

        
        // For vCenter, rows are matched by the VCENTER_ID of the vCenter whose managed object has
        // the given name; the same condition is appended to both halves of the union.
        if("vCenter".equals(entityType)) {
            matchCondition= " WHERE VCENTER_ID IN (SELECT VCENTER_ID FROM VCenterProps WHERE MOID IN (SELECT MOID FROM ManagedObject WHERE NAME='"+ escapedMOName +"'))";
        }
        else if("HostSystem".equals(entityType)) {
            // For a host, the condition uses the vhp alias, which in the VM half refers to the
            // VM's parent host, so the host and its VMs are both returned.
            matchCondition = "WHERE vhp.VHOST_ID IN (SELECT VHOST_ID FROM VHostProps JOIN VIEntityMOMap ON VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID WHERE MO_ID IN ( SELECT MOID FROM ManagedObject WHERE NAME ='"+ escapedMOName +"'))";
        }
        else {
            return null;
        }
        
        String unionAll = " UNION ALL ";
        
        // Both halves must keep the same column count and order for the UNION ALL to be valid.
        String vhostQry = "SELECT mo.NAME AS \"MONAME\", Node.DNSNAME AS \"DNSNAME\", mo.MOID AS \"MOID\", vem.MO_ID AS \"MAPPED_MOID\", vie.ENTITY_ID, VHOST_ID, "+castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER", "MONITORED_FROM_MGMT_SERVER")+", ENTITY_TYPE, VHOST_VERSION, CATEGORY, ENTITY_NAME AS \"ENTITY_NAME\" FROM VIEntity vie LEFT JOIN VIEntityMOMap vem ON vie.ENTITY_ID=vem.ENTITY_ID LEFT JOIN VHostProps vhp ON vem.ENTITY_ID=vhp.VHOST_ID LEFT JOIN ManagedObject mo ON mo.MOID=vem.MO_ID LEFT JOIN OpManagerObject oo on mo.NAME=oo.NAME LEFT JOIN Node ON oo.NAME=Node.NAME " + matchCondition;
        String vmQry ="SELECT mo.NAME AS \"MONAME\", Node.DNSNAME AS \"DNSNAME\", mo.MOID AS \"MOID\", vem.MO_ID AS \"MAPPED_MOID\", vie.ENTITY_ID, vmp.VHOST_ID, "+castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER", "MONITORED_FROM_MGMT_SERVER")+", ENTITY_TYPE, VHOST_VERSION, CATEGORY, ENTITY_NAME AS \"ENTITY_NAME\" FROM VIEntity vie LEFT JOIN VIEntityMOMap vem ON vie.ENTITY_ID=vem.ENTITY_ID LEFT JOIN VMProperties vmp ON vem.ENTITY_ID=vmp.VM_ID LEFT JOIN VHostProps vhp ON vmp.VHOST_ID=vhp.VHOST_ID LEFT JOIN ManagedObject mo ON mo.MOID=vem.MO_ID LEFT JOIN OpManagerObject oo on mo.NAME=oo.NAME LEFT JOIN Node ON oo.NAME=Node.NAME " + matchCondition;
        String orderByClause = " ORDER BY ENTITY_TYPE";
        
        String returnQry = vhostQry+unionAll+vmQry+orderByClause;
        return returnQry;
    }
    
    public PreparedStatement getVMDetails(String vmId)
    {
        PreparedStatement stmt = null;
        try {
            String vmStats = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
            
            // The same vmId fills both placeholders: the first inside the hostProps subquery, the
            // second in the outer WHERE clause.
            String qry = "SELECT "+getLimitPrefix(1)+" hostProps.NAME as HOSTMONAME, hostProps.DISPLAYNAME as HOSTMODISPNAME,hostProps.TYPE as HOSTTYPE, vm.VM_ID,vm.VHOST_ID,VHOST_DNS_NAME,VIEntityMOMap.ENTITY_NAME as ENTITY_NAME,VM_NAME,vm.UUID,VM_DNSNAME,IPADDRESS as \"IPADDRESS\", vm.LAST_SYSUPTIME,OSTYPE as \"OSTYPE\",OSNAME as \"osName\",VMTOOLS_VERSION,MAXCPU_ALLOCATIONMHZ,MAXMEM_ALLOCATIONMB,NUM_VCPU,NUM_VDISK,MEM_CAPACITYMB,COLLECTIONTIME as \"COLLECTIONTIME\",VMSTATUS,CPU_USAGEMHZ,MEM_OVERHEADMB, CASE WHEN vms.CONNECTION_STATE=0 THEN 'Connected' ELSE CASE WHEN vms.CONNECTION_STATE=1 THEN 'Disconnected' ELSE CASE WHEN vms.CONNECTION_STATE=2 THEN 'In Accessible' ELSE CASE WHEN vms.CONNECTION_STATE=3 THEN 'Invalid' ELSE CASE WHEN vms.CONNECTION_STATE=4 THEN 'Orphaned' END END END END END AS CONNECTION_STATE,CASE WHEN vm.POWER_STATE=0 THEN 'Powered Off' ELSE CASE WHEN vm.POWER_STATE=1 THEN 'Powered On' ELSE  CASE WHEN vm.POWER_STATE=2 THEN 'Suspended' ELSE 'Unknown' END END END AS VM_POWERSTATE, CASE WHEN vms.VM_RUNNINGSTATE=0 THEN 'Running' ELSE CASE WHEN vms.VM_RUNNINGSTATE=1 THEN 'Shutting Down' ELSE CASE WHEN vms.VM_RUNNINGSTATE=2 THEN 'Resetting' ELSE CASE WHEN vms.VM_RUNNINGSTATE=3 THEN 'Standby' ELSE CASE WHEN vms.VM_RUNNINGSTATE=4 THEN 'Not Running' ELSE CASE WHEN vms.VM_RUNNINGSTATE=5 THEN 'Unknown' END END END END END END AS VM_RUNNINGSTATE,VHOST_NAME FROM VMProperties AS vm JOIN VHostProps ON vm.VHOST_ID=VHostProps.VHOST_ID join (select VM_ID,NAME,DISPLAYNAME, TYPE from ManagedObject join VIEntityMOMap on VIEntityMOMap.MO_ID=ManagedObject.MOID join VHostProps on VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID join VMProperties AS vm ON vm.VHOST_ID=VHostProps.VHOST_ID WHERE vm.VM_ID=?) as hostProps on hostProps.VM_ID=vm.VM_ID LEFT JOIN VIEntityMOMap ON vm.VM_ID=VIEntityMOMap.ENTITY_ID LEFT JOIN "+vmStats+" AS vms ON vms.VM_ID=vm.VM_ID WHERE vm.VM_ID=?";
            
            // PostgreSQL needs the quoted alias to match the case-sensitive "COLLECTIONTIME"
            // column label used in the select list.
            if(isPgsql) {
                qry += " ORDER BY \"COLLECTIONTIME\" "+getLimitSuffix(1);
            }
            else {
                qry += " ORDER BY COLLECTIONTIME "+getLimitSuffix(1);
            }
            
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            // A non-numeric vmId throws NumberFormatException, which is caught below; the caller
            // then gets null, or a statement with unbound parameters if preparation already
            // succeeded.
            stmt.setLong(1, Long.parseLong(vmId));
            stmt.setLong(2, Long.parseLong(vmId));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return stmt;
    }
    
    public Map getHostNetworkMetrics(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps)
    {
        return getHostNetworkMetrics(timeObj, hostId, getAggregateVal, colProps, true);
    }
    
      public Map getHostNetworkMetrics(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps, boolean topReport)
    {
        String metricColName = colProps.get("COL_NAME");
        String metricColAlias = colProps.get("COL_ALIAS");
        
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostNetStats");
        queryObject.setTimeObject(timeObj);
        
        
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String groupByPrefix="";
        // The selected COLLECTIONTIME is built from MAX(COLLECTIONTIME) so it stays valid as an
        // aggregate in either grouping mode.
        String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if(!getAggregateVal)
        {
            // When per-interval values are wanted, rows are also grouped by the time bucket
            // expression, giving one row per uplink per bucket instead of one per uplink.
            groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+","; // No I18N
        }
        

        List param = new ArrayList();
        
        String topQry=""; // No I18N
        if(topReport){
            // Selects up to ten uplinks of the host, ranked by descending average of the metric
            // column over the time window; the outer query inner-joins on these so only those
            // uplinks appear.
            String innerQry="select "+getLimitPrefix(10)+" MAX(UPLINK_ID) as UPLINK_ID from (select UplinkAdapterProps.UPLINK_ID,"+metricColName+" from $tableName join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID = $tableName.VHOST_UPLINKID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"') as innerTempTable group by UPLINK_ID order by AVG("+metricColName+") desc "+getLimitSuffix(10); // No I18N
            // Each param entry is "value~Type"; this one binds the vhost_id placeholder of the
            // inner query, which comes before the outer query's placeholder in the final text, so
            // it must be added first.
            param.add(hostId+"~"+"Long"); //No I18N
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.UPLINK_ID=tempTable.UPLINK_ID"; //No i18n
        }
        
        // The metric column name and alias come from colProps and are concatenated into the SQL,
        // as are the start and end timestamps; only the host id is bound as a parameter.
        String qry="select MAX(VHOST_ID) as VHOST_ID,MAX(tempTable.UPLINK_ID) as UPLINK_ID,"+grpByExpression+" AS \"COLLECTIONTIME\",MAX(VHOST_NAME),MAX(UPLINK_NAME) as UPLINK_NAME,CAST(AVG("+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+",CAST(MAX("+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+",CAST(MIN("+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+",CAST(SUM("+metricColName+") AS DECIMAL(15,2)) AS SUM_"+metricColAlias+" from ( select VHostProps.VHOST_ID,UPLINK_ID,VHOST_NAME,UPLINK_NAME,COLLECTIONTIME,"+metricColName+" from $tableName join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID = $tableName.VHOST_UPLINKID JOIN VHostProps on VHostProps.VHOST_ID = UplinkAdapterProps.VHOST_ID where VHostProps.VHOST_ID = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"' ) as tempTable "+topQry+" group by  "+groupByPrefix+" tempTable.UPLINK_ID "; //No i18n
        // Binds the outer query's VHOST_ID placeholder; with topReport false this is the only
        // parameter.
        param.add(hostId+"~"+"Long"); //No i18n

        if(isPgsql)
        {
            qry += " order by UPLINK_ID,\"COLLECTIONTIME\""; // No I18N
        }
        else
        {
            qry += " order by UPLINK_ID,COLLECTIONTIME"; // No I18N
        }
    
        queryObject.setQuery(qry);
        
       
        
        String unionQuery = queryObject.getQuery();
        
        
        
        return getQueryDetails(unionQuery,param);
    }
    
    public String getCUPUtilGraphData(com.adventnet.me.opmanager.server.availability.TimeObject timeobject) {
        
        Timestamp startTime=timeobject.startTime;
        Timestamp endTime=timeobject.endTime;
        
        String cpuStatsTable= VMMonitorDataArchiverUtil.getCurrentTable("VMCPUStats");
        // Bounds are exclusive on both ends, unlike the network queries, which include them.
        String query ="select  VMProperties.VM_ID,VM_NAME,VHOST_NAME,VMCPUInstance.CPU_ID,AVG_CPUUSAGE_MHZ,COLLECTIONTIME from "+cpuStatsTable+" join VMCPUInstance on VMCPUInstance.CPU_ID="+cpuStatsTable+".CPU_ID join VMProperties on VMProperties.VM_ID=VMCPUInstance.VM_ID join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<'" + endTime + "'  order by VMProperties.VM_ID,COLLECTIONTIME";
        return query;
    }
    
    public String getMemUtilGraphData(com.adventnet.me.opmanager.server.availability.TimeObject timeobject) {
        
        Timestamp startTime=timeobject.startTime;
        Timestamp endTime=timeobject.endTime;
        
        // Reads the same CPU statistics table and columns as getCUPUtilGraphData, so both methods
        // return the same query text.
        String cpuStatsTable= com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil.getCurrentTable("VMCPUStats");
        String query ="select  VMProperties.VM_ID,VM_NAME,VHOST_NAME,VMCPUInstance.CPU_ID,AVG_CPUUSAGE_MHZ,COLLECTIONTIME from "+cpuStatsTable+" join VMCPUInstance on VMCPUInstance.CPU_ID="+cpuStatsTable+".CPU_ID join VMProperties on VMProperties.VM_ID=VMCPUInstance.VM_ID join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<'" + endTime + "'  order by VMProperties.VM_ID,COLLECTIONTIME";
        return query;
    }
    
      public String getLimitPrefix(int count)
    {
        // Both branches return an empty string, so row limiting is done only by the suffix
        // methods.
        if(isPgsql)
        {
            return "";    // No I18N
        }
        else
        {
            return "";   // No I18N
        }
    }
    
    public String getLimitSuffix(int count)
    {
        // A negative count means no row limit.
        if(count < 0)
        {
            return "";   // No I18N
        }
        
          return "LIMIT "+count; // No I18N 
        
    }
    
     public String getLimitSuffixForPrepareStmt(int count)
    {
        if(count < 0)
        {
            return "";   // No I18N
        }
        
        // The caller must bind the row count to this placeholder after all other parameters that
        // precede it in the query text.
        return "LIMIT ?"; // No I18N 
        
    }
     
    public String getLimitPrefix(String limit)
    {
        if(isPgsql)
        {
            return "";    // No I18N
        }
        else
        {
            return "";    // No I18N
        }

    }

    public String getLimitSuffix(String limit)
     {
         return "LIMIT "+limit; // No I18N
     }
    

    public String getLimitSuffix(int pageNumber,int pageLength)
    {
        // -1 marks an absent page value; an empty suffix then returns all rows.
        if(pageNumber == -1 || pageLength == -1)
        {
            OpManagerLogger.printLog(1, "[vimonitor.error]  Could not show vmware report page. pageNumber / pageLength is null  ("+pageNumber+","+pageLength+")");
            return "";
        }
        // Pages are 1-based; for example page 3 with length 20 gives "LIMIT 40,20", skipping 40
        // rows.
        int startIndex = (pageNumber-1) * pageLength;
        int noOfRecords = pageLength;
        return "LIMIT "+startIndex +","+ noOfRecords; // No I18N
        
    }
       
    public Map getHostNetworkUsage(TimeObject timeObj, String hostId, boolean getAggregateVal)
    {
        return getHostNetworkUsage(timeObj, hostId, getAggregateVal, true);
    }
    
    public Map getHostNetworkUsage(TimeObject timeObj, String hostId, boolean getAggregateVal, boolean topReport)
    {
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostNetStats");
        queryObject.setTimeObject(timeObj);
        
        
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String groupByPrefix="";
        String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if(!getAggregateVal)
        {
            groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+","; // No I18N
        }
        
        String topQry=""; // No I18N
        List param = new ArrayList();
        
        if(topReport){
            // Ranks uplinks by average combined receive and transmit traffic, keeping the ten
            // highest.
            String innerQry="select "+getLimitPrefix(10)+" MAX(UPLINK_ID) as UPLINK_ID from (select UplinkAdapterProps.UPLINK_ID,(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) as NETWORK_USAGE from $tableName join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID = $tableName.VHOST_UPLINKID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"') as innerTempTable group by UPLINK_ID order by AVG(NETWORK_USAGE) desc "+getLimitSuffix(10); // No I18N
            // Must precede the outer parameter added below, matching placeholder order in the
            // final query.
            param.add(hostId+"~"+"Long"); //No I18N
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.UPLINK_ID=tempTable.UPLINK_ID"; //No i18n
        }
        
        // Network usage is the sum of receive and transmit rates per sample; for example 120 RX
        // plus 30 TX gives 150 before averaging.
        String qry = "select MAX(VHOST_ID) as VHOST_ID,MAX(tempTable.UPLINK_ID) as UPLINK_ID,"+grpByExpression+" AS \"COLLECTIONTIME\",MAX(VHOST_NAME),MAX(UPLINK_NAME) as UPLINK_NAME,CAST(AVG(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS AVG_NETWORK_USAGE,CAST(MAX(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS MAX_NETWORK_USAGE,CAST(MIN(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS MIN_NETWORK_USAGE from ( select VHostProps.VHOST_ID,UPLINK_ID,VHOST_NAME,UPLINK_NAME,COLLECTIONTIME,RX_TRAFFIC_KBPS,TX_TRAFFIC_KBPS from $tableName join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID = $tableName.VHOST_UPLINKID JOIN VHostProps on VHostProps.VHOST_ID = UplinkAdapterProps.VHOST_ID where VHostProps.VHOST_ID = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"' ) as tempTable "+topQry+" group by  "+groupByPrefix+" tempTable.UPLINK_ID "; //No i18n
        param.add(hostId+"~"+"Long"); //No i18n

        if(isPgsql)
        {
            qry += " order by UPLINK_ID,\"COLLECTIONTIME\""; // No I18N
        }
        else
        {
            qry += " order by UPLINK_ID,COLLECTIONTIME"; // No I18N
        }
        
        queryObject.setQuery(qry);
        
        
        String unionQuery = queryObject.getQuery();
        
        return getQueryDetails(unionQuery, param);
    }
    
    public Map getHostNetworkMetricsByVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps)
    {
        return getHostNetworkMetricsByVM(timeObj, hostId, getAggregateVal, colProps, true);
    }
    
}
