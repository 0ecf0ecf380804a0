package com.calvodex.opmanager.vservers.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Builds the SQL queries for virtual host and VM top-N reports, datastore latency reports,
 * dial (chart) data, the VM status summary and the virtual host details.
 */
public class VMMonitorQueryGenerator {

    /**
     * Read once when the class loads, so every query built here follows the database type in use
     * at startup. It decides only how the dial queries quote the ORDER BY column.
     */
    private static boolean isPgsql = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");

    public Map getVHostTopUsageQry(TimeObject timeObj,int i,Map<String, String> colProps,Long siteID){
        String metricColName=(String)colProps.get("COL_NAME");
        String metricColAlias=(String)colProps.get("COL_ALIAS");
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        String  siteIDwhereclause = "";
        // A null or zero site ID means no site filter, and the clause stays empty so every site is
        // included.
        if( (siteID != null ) && (siteID !=0l) )
        {
            siteIDwhereclause = "WHERE ManagedObject.SITEID="+ siteID;
        }
        // $tableName is left in the text as a placeholder, and the query object holds the table
        // name and time object set above. Rows are grouped per host. The MAX() around name and
        // status columns only turns those per-host values into aggregates, so each host gives one
        // row, ranked by its average for the metric.
        String unionQueryTemplate="select "+ getLimitPrefix(i)+" CAST(MAX("+metricColName+") AS DECIMAL(15,2)) as MAX_"+metricColAlias+",CAST(AVG("+metricColName+") AS DECIMAL(15,2)) as AVG_"+metricColAlias+",CAST(MIN("+metricColName+") AS DECIMAL(15,2)) as MIN_"+metricColAlias+",MAX(VHOST_ID) as VHOST_ID,MAX(NAME) as \"NAME\",MAX(DISPLAYNAME) as \"DISPLAYNAME\",MAX(TYPE) as TYPE, MAX(VHOST_NAME) as VHOST_NAME,MAX(VHOST_STATUS) as VHOST_STATUS from (select "+metricColName+",VHostProps.VHOST_ID,VHOST_NAME,$tableName.VHOST_STATUS from $tableName join VHostProps on VHostProps.VHOST_ID=$tableName.VHOST_ID where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"') as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "+siteIDwhereclause+" group by VHOST_ID order by AVG_"+metricColAlias+" desc "+getLimitSuffix(i);
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        return getQueryDetails(query, new ArrayList());
    }

    public Map getTopHostsByDiskUtilizationQry(TimeObject timeObj,int i,Long siteID) {
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VDatastoreStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        String  siteIDwhereclause = "";
        if( (siteID != null ) && (siteID !=0l) )
        {
            siteIDwhereclause = " WHERE ManagedObject.SITEID="+ siteID;
        }
        // Grouped per host and datastore name, so a datastore shared by two hosts appears once for
        // each host. Every value is the largest in the window, and the rows are ranked by peak
        // usage percentage.
        String unionQueryTemplate="select "+getLimitPrefix(i)+" MAX(VDATASTORE_ID) as VDATASTORE_ID,MAX(VHOST_NAME) as VHOST_NAME,MAX(NAME) as NAME,MAX(DISPLAYNAME) as \"DISPLAYNAME\",MAX(TYPE) as TYPE,MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(tempTable.VHOST_ID) as VHOST_ID,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME, CAST(MAX(DISK_CAPACITYGB) AS DECIMAL(15,2)) as CAPACITY_GB,CAST(MAX(DISK_FREEGB) AS DECIMAL(15,2)) as FREESPACE_GB,CAST(MAX(DISK_USAGEGB) AS DECIMAL(15,2)) as DISK_USAGEGB,CAST(MAX(DISK_USAGEPERC) AS DECIMAL(15,2)) as \"UTILIZATION_PERC\" from (select VDatastoreProps.VDATASTORE_ID,DISK_CAPACITYGB,DISK_FREEGB,DISK_USAGEGB,DISK_USAGEPERC,DATASTORE_NAME,VHOST_ID from VDatastoreProps join $tableName on $tableName.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"') as tempTable join VHostProps on tempTable.VHOST_ID=VHostProps.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "+siteIDwhereclause+" group by tempTable.VHOST_ID,DATASTORE_NAME order by \"UTILIZATION_PERC\" desc "+getLimitSuffix(i);
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        return getQueryDetails(query, new ArrayList());
    }

    public Map getTopDataStoreReadLatency(TimeObject timeObj,int i,Long siteID)
    {
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostDatastoreStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        String siteIDwhereclause = "";
        if( (siteID != null ) && (siteID !=0l) )
        {
            // The clause ends in a space because the query text after it begins directly with
            // GROUP BY.
            siteIDwhereclause = " WHERE ManagedObject.SITEID="+ siteID +" ";
        }
        // The extra ORDER BY keys break ties on average latency by peak latency, then by host name
        // and datastore name, so equal rows keep a fixed order.
        String unionQueryTemplate= "SELECT "+getLimitPrefix(i)+" MAX(VDATASTORE_ID) AS VDATASTORE_ID,MAX(VHOST_NAME) AS VHOST_NAME,MAX(NAME) AS NAME,MAX(DISPLAYNAME) AS \"DISPLAYNAME\",MAX(TYPE) AS TYPE,MAX(DATASTORE_NAME) AS DATASTORE_NAME,MAX(tempTable.VHOST_ID) AS VHOST_ID,MAX(VHOST_DNS_NAME) AS VHOST_DNS_NAME,CAST(MIN(READ_LATENCY) AS DECIMAL(15,2)) AS MIN_READ_LATENCY,CAST(MAX(READ_LATENCY) AS DECIMAL(15,2)) AS MAX_READ_LATENCY,CAST(AVG(READ_LATENCY) AS DECIMAL(15,2)) AS AVG_READ_LATENCY FROM (( SELECT VDatastoreProps.VDATASTORE_ID,READ_LATENCY,DATASTORE_NAME,VHOST_ID FROM VDatastoreProps JOIN $tableName VDS on VDS.VDATASTORE_ID = VDatastoreProps.VDATASTORE_ID WHERE COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"' ))  as tempTable JOIN VHostProps ON tempTable.VHOST_ID = VHostProps.VHOST_ID JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID = VHostProps.VHOST_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID "+siteIDwhereclause+"GROUP BY tempTable.VHOST_ID,DATASTORE_NAME ORDER BY AVG_READ_LATENCY DESC,MAX_READ_LATENCY DESC,VHOST_NAME DESC,DATASTORE_NAME DESC";
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        return getQueryDetails(query, new ArrayList());
    }

    public Map getTopDataStoreWriteLatency(TimeObject timeObj,int i,Long siteID) {
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostDatastoreStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        String siteIDwhereclause = "";
        if( (siteID != null ) && (siteID !=0l) )
        {
            siteIDwhereclause = " WHERE ManagedObject.SITEID="+ siteID +" ";
        }
        // Same shape as the read-latency query, with WRITE_LATENCY in place of READ_LATENCY, and
        // the tie-breaking order is the same.
        String unionQueryTemplate= "SELECT "+getLimitPrefix(i)+" MAX(VDATASTORE_ID) AS VDATASTORE_ID,MAX(VHOST_NAME) AS VHOST_NAME,MAX(NAME) AS NAME,MAX(DISPLAYNAME) AS \"DISPLAYNAME\",MAX(TYPE) AS TYPE,MAX(DATASTORE_NAME) AS DATASTORE_NAME,MAX(tempTable.VHOST_ID) AS VHOST_ID,MAX(VHOST_DNS_NAME) AS VHOST_DNS_NAME,CAST(MIN(WRITE_LATENCY) AS DECIMAL(15,2)) AS MIN_WRITE_LATENCY,CAST(MAX(WRITE_LATENCY) AS DECIMAL(15,2)) AS MAX_WRITE_LATENCY,CAST(AVG(WRITE_LATENCY) AS DECIMAL(15,2)) AS AVG_WRITE_LATENCY FROM (( SELECT VDatastoreProps.VDATASTORE_ID,WRITE_LATENCY,DATASTORE_NAME,VHOST_ID FROM VDatastoreProps JOIN $tableName VDS on VDS.VDATASTORE_ID = VDatastoreProps.VDATASTORE_ID WHERE COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"' ))  as tempTable JOIN VHostProps ON tempTable.VHOST_ID = VHostProps.VHOST_ID JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID = VHostProps.VHOST_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID "+siteIDwhereclause+"GROUP BY tempTable.VHOST_ID,DATASTORE_NAME ORDER BY AVG_WRITE_LATENCY DESC,MAX_WRITE_LATENCY DESC,VHOST_NAME DESC,DATASTORE_NAME DESC";
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        return getQueryDetails(query, new ArrayList());
    }

    public Map getHostDialData(TimeObject timeObj,String vHostId){
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        // Picks the single newest sample of the host inside the window. The window is open at the
        // start and closed at the end, so a sample stamped exactly at startTime is left out. The
        // host ID is bound through the '?' and is not concatenated.
        String unionQueryTemplate="select "+getLimitPrefix(1)+" COLLECTIONTIME as \"COLLECTIONTIME\",AVG_CPUUSAGE_PERC,MEM_UTILPERC,DISK_USAGE_KBPS,NET_USAGE_KBPS from (select COLLECTIONTIME,AVG_CPUUSAGE_PERC,MEM_UTILPERC,DISK_USAGE_KBPS,NET_USAGE_KBPS from $tableName where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"' and $tableName.VHOST_ID=?) as tempTable ";
        // The outer select aliases COLLECTIONTIME in quotes. On PostgreSQL the ORDER BY repeats
        // the quoted form so it refers to that alias with the same case.
        if(isPgsql){
            unionQueryTemplate+=" order by \"COLLECTIONTIME\" DESC "+getLimitSuffix(1);
        }
        else {
            unionQueryTemplate+=" order by COLLECTIONTIME DESC "+getLimitSuffix(1);
        }
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        List param=new ArrayList();
        // parameter value and its SQL type, separated by '~'
        param.add(vHostId+"~"+"Long");
        return getQueryDetails(query, param);
    }

    public Map getVMDialData(TimeObject timeObj,String vmId){
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        // Newest VM sample in the window, bound by VM ID through the placeholder.
        String unionQueryTemplate="select "+getLimitPrefix(1)+" COLLECTIONTIME as \"COLLECTIONTIME\",CPU_USAGEPERC,DISK_USAGE_KBPS,NETWORK_USAGE_KBPS from (select COLLECTIONTIME,CPU_USAGEPERC,DISK_USAGE_KBPS,NETWORK_USAGE_KBPS from $tableName where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"' and $tableName.VM_ID=?) as tempTable ";
        if(isPgsql){
            unionQueryTemplate+=" order by \"COLLECTIONTIME\" DESC "+getLimitSuffix(1);
        }
        else {
            unionQueryTemplate+=" order by COLLECTIONTIME DESC "+getLimitSuffix(1);
        }
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        List param=new ArrayList();
        param.add(vmId+"~"+"Long");
        return getQueryDetails(query, param);
    }

    public Map getVMMemoryDialData(TimeObject timeObj,String vmId){
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VMMemStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        // Memory usage comes from a separate stats table, so it is read here and not with the CPU,
        // disk and network figures.
        String unionQueryTemplate="select "+getLimitPrefix(1)+" COLLECTIONTIME as \"COLLECTIONTIME\",MEM_USAGEPERC from (select COLLECTIONTIME,MEM_USAGEPERC from $tableName where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"' and $tableName.VM_ID=?) as tempTable ";
        if(isPgsql){
            unionQueryTemplate+=" order by \"COLLECTIONTIME\" DESC "+getLimitSuffix(1);
        }
        else {
            unionQueryTemplate+=" order by COLLECTIONTIME DESC "+getLimitSuffix(1);
        }
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        List param=new ArrayList();
        param.add(vmId+"~"+"Long");
        return getQueryDetails(query, param);
    }

    public PreparedStatement getVMStatusSummaryQry(Long vHostID){
        PreparedStatement ps=null;

        try {
            // All four placeholders take the same host ID, so the bind loop below must run exactly
            // as many times as there are '?' marks. UNKNOWN_COUNT takes every row that is not 0, 1
            // or 2, including null, so the four counts add up to all VMs of the host.
            String qry="SELECT (SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE=0 and VHOST_ID=?) AS OFF_COUNT, (SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE=1 and VHOST_ID=?) as ON_COUNT, (SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE='2' and VHOST_ID=?) as SUSPEND_COUNT,(SELECT COUNT(*) FROM VMProperties WHERE ((POWER_STATE!=0 and POWER_STATE!=1 and POWER_STATE!=2)  or POWER_STATE is NULL) and VHOST_ID=?) as UNKNOWN_COUNT";
            ps=ConnectionPool.getInstance().getPreparedStatement(qry);
            for(int paramItr=1;paramItr<=4;paramItr++){
                ps.setLong(paramItr,vHostID);
            }
        } catch (Exception ex) {
            // On failure the method returns null, or a statement that may be only partly bound, so
            // callers must check it before executing.
            ex.printStackTrace();
        }

        return ps;
    }

    public PreparedStatement getVHostDetails(TimeObject timeObj,  String vHostID)
    {
        // The current table name is looked up on each call, so the query reads whichever table is
        // current at that moment.
        String vHostStats = VMMonitorDataArchiverUtil.getCurrentTable("VHostStats");
        // The statement has two placeholders, both bound to the host ID. The first filters the
        // stats subquery and the second filters the outer VHostProps row, so their order must
        // match the bind calls below. The LEFT JOIN keeps a host that has no samples in the
        // window, with its stats columns null. The CASE ladders map codes 0/1/2 to text.
        // CONNECTION_STATUS has no ELSE, so any other code gives null, while POWER_STATE and
        // VHOST_STATUS fall back to 'unknown'. Because the ladders use MAX over the window, a host
        // with samples 0 and 2 reports the state for 2.
        String qry = "select IPADDRESS as \"IPADDRESS\",ManagedObject.NAME,ManagedObject.TYPE,ManagedObject.MANAGED,ManagedObject.MOID as \"moID\",DISPLAYNAME as \"DISPLAYNAME\",STATUS,NUM_LOGICAL_PROCESSORS,VHOST_VERSION,HARDWARE_VENDOR,TOTAL_NUM_VM,COLLECTIONTIME as \"COLLECTIONTIME\",VHostProps.VHOST_ID,DNSNAME as VHOST_DNS_NAME,VHOST_NAME,CPU_MODEL,NUM_PHYCPU_CORES,statstable.CONNECTION_STATUS,statstable.POWER_STATE,statstable.VHOST_STATUS,LAST_SYSUPTIME,AVG_CPUSPEED_MHZ,TOTAL_MEM_CAPACITYMB,NUM_HBA,NUM_NIC,VENDOR_NAME,AVG_CPUUSAGE_MHZ,MEM_USEDMB,MANAGEMENT_SERVER AS \"VCENTER_IPADDRESS\",(SELECT NAME FROM ManagedObject WHERE MOID = VCenterProps.MOID) AS \"VCENTER_MO_NAME\",(SELECT DISPLAYNAME FROM ManagedObject WHERE MOID = VCenterProps.MOID) AS \"VCENTER_DISPLAY_NAME\", "+castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER", "MONITORED_FROM_MGMT_SERVER")+" from VHostProps left join (select VHOST_ID,AVG(AVG_CPUUSAGE_MHZ) as AVG_CPUUSAGE_MHZ,MAX(TOTAL_NUM_VM) as TOTAL_NUM_VM,MAX(COLLECTIONTIME) as COLLECTIONTIME,case when MAX(CONNECTION_STATUS)="+0+" then 'connected' else case when MAX(CONNECTION_STATUS)="+1+" then 'disconnected' else case when MAX(CONNECTION_STATUS)="+2+" then 'Not Responding' end end end as CONNECTION_STATUS,case when MAX(POWER_STATE)="+0+" then 'ON' else case when MAX(POWER_STATE)="+1+" then 'OFF' else case when MAX(POWER_STATE)="+2+" then 'standby' else 'unknown' end end end as POWER_STATE,case when MAX(VHOST_STATUS)="+0+" then 'clear' else case when MAX(VHOST_STATUS)="+1+" then 'warning' else case when MAX(VHOST_STATUS)="+2+" then 'critical' else 'unknown' end end end as VHOST_STATUS,ROUND(AVG(MEM_USEDKB)/1024,0) as MEM_USEDMB from  "+ vHostStats +"  where VHOST_ID=? and COLLECTIONTIME<='" +timeObj.endTime+ "' and COLLECTIONTIME>'"+timeObj.startTime+ "' group by VHOST_ID ) as statstable on statstable.VHOST_ID=VHostProps.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID join TopoObject on TopoObject.NAME=ManagedObject.NAME join Node on Node.NAME=ManagedObject.NAME LEFT JOIN VCenterProps ON  VCenterProps.VCENTER_ID = VHostProps.VCENTER_ID where VHostProps.VHOST_ID=?";
        PreparedStatement stmt = null;
        try
        {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            // A null or non-numeric ID throws here. The exception is caught and the statement is
            // returned with its parameters unbound.
            stmt.setLong(1,Long.parseLong(vHostID));
            stmt.setLong(2,Long.parseLong(vHostID));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return stmt;
    }

}
