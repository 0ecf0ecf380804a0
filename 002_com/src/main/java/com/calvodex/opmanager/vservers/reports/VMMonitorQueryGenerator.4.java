package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VMMonitorQueryGenerator {

    /**
     * Evaluated once when the class loads. Every query built afterwards uses the same dialect
     * choice, even if the database name changes later.
     */
    private static boolean isPgsql = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");

    /**
     * Builds the per-datastore series of one metric for one VM. colProps must supply COL_NAME, the
     * stats column, and COL_ALIAS, the suffix of the AVG_/MAX_/MIN_ result columns. Results are
     * ordered by datastore and then by time.
     */
    public Map getVMDatastoreMetrics(TimeObject timeObj,String vmId,boolean getAggregateVal, Map<String, String> colProps,boolean topReport) {
        String metricColName = colProps.get("COL_NAME");
        String metricColAlias = colProps.get("COL_ALIAS");
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMDatastoreStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        //Unless aggregate values are wanted, the rows are also grouped on the time interval
        String groupByPrefix="";
        // COLLECTIONTIME is not a group-by key when aggregate values are wanted, so the selected
        // time column must be built from MAX(COLLECTIONTIME). With aggregation each datastore then
        // yields a single row stamped with its latest bucket.
        String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if(!getAggregateVal){
            // The trailing comma is needed because this prefix is placed directly before
            // tempTable.VDATASTORE_ID in the group by clause. Without aggregation, rows are
            // grouped per datastore per time interval.
            groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+",";
        }
        List param = new ArrayList();
        String topQry = "";
        if(topReport){
            // This picks the 10 datastores of this VM with the highest average metric over the
            // window. The outer query is later inner-joined to it, so only those datastores are
            // charted. Both window bounds are inclusive here and in the outer query.
            String innerQry = "select "+getLimitPrefix(10)+" MAX(VDATASTORE_ID) as VDATASTORE_ID from (select VDATASTORE_ID ," + metricColName + " from $tableName where VM_ID = ? and collectiontime >= '" + startTime + "' and collectiontime <= '" + endTime + "') as innerTempTable group by VDATASTORE_ID order by AVG(" + metricColName + ") desc "+getLimitSuffix(10);
            // Parameters are written as "value~Type". The count must match the '?' placeholders:
            // two when topReport is set, one otherwise. Both placeholders take the same vmId, so
            // their order in the list does not change the result.
            param.add(vmId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            // The inner query is expanded through the same query object before the outer query is
            // set, so its $tableName is replaced using the same table and time object as the outer
            // query.
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.VDATASTORE_ID=tempTable.VDATASTORE_ID";
        }
        String unionQueryTemplate = "select "+ grpByExpression +" AS \"COLLECTIONTIME\"," +
                "MAX(DISPLAYNAME) as VM_NAME,MAX(VM_ID) as VM_ID," +
                "CAST(AVG(" + metricColName + ") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+"," +
                "CAST(MAX(" + metricColName + ") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+","+
                "CAST(MIN(" + metricColName + ") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+","+
                "MAX(tempTable.VDATASTORE_ID) as VDATASTORE_ID,MAX(DATASTORE_NAME) as DATASTORE_NAME"+
                " from ( select VDATASTORE_ID,VM_ID as VM_ID,COLLECTIONTIME," + metricColName +" from $tableName where VM_ID = ? and collectiontime >= '" + startTime + "' and collectiontime <= '" + endTime + "' ) as tempTable " + topQry + "" +
                " join VDatastoreProps on VDatastoreProps.VDATASTORE_ID=tempTable.VDATASTORE_ID" +
                " join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID" +
                " join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID" +
                " group by "+groupByPrefix+" tempTable.VDATASTORE_ID ";
        param.add(vmId + "~" + "Long");
        // The select aliases COLLECTIONTIME in double quotes. On PostgreSQL the order by must
        // quote it the same way to match that exact name.
        if (isPgsql) {//POSTGRESQL needs double quotes for CAMELCASE name to be exact
            unionQueryTemplate = unionQueryTemplate + " order by VDATASTORE_ID,\"COLLECTIONTIME\"";
        } else {
            unionQueryTemplate = unionQueryTemplate + " order by VDATASTORE_ID,COLLECTIONTIME";
        }
        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        // Returns the query text together with the parameters, which are bound later in list
        // order.
        return getQueryDetails(query, param);
    }


    /**
     * Returns the query and an empty parameter list for the topCount VMs ranked by average CPU
     * usage within the time window.
     */
    public Map getVMsbyTopCPUUtilization(TimeObject timeObj, int topCount, Long siteID) {

        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause ="";
        // A null or zero siteID means no site filter, so VMs from every site are ranked.
        if(siteID!=null && siteID!=0)
        {
            siteIDwhereclause = "AND ManagedObject.SITEID="+siteID;
        }
        // The inner subquery joins ManagedObject through the VM's own entity mapping, so the site
        // filter applies to the VM's managed object. The outer joins map tempTable.VHOST_ID
        // instead, so the ManagedObject.* columns (HOST_DISPNAME, HOST_TYPE, HOSTNAME, TYPE)
        // describe the host. VMs are ranked by average CPU usage, not peak usage. The start bound
        // is exclusive and the end bound inclusive. The limit prefix and suffix together cap the
        // result at topCount rows.
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(OSTYPE) as \"OSTYPE\",MAX(VHOST_ID) as VHOST_ID,MAX(VM_NAME) as VM_NAME,MAX(VHOST_NAME) as VHOST_NAME, MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,CAST(MAX(CPU_USAGEPERC) AS DECIMAL(6,2)) as MAX_USAGEVALUE, CAST(AVG(CPU_USAGEPERC) AS DECIMAL(6,2)) as AVG_USAGEVALUE,CAST(MIN(CPU_USAGEPERC) AS DECIMAL(6,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(ManagedObject.TYPE) as TYPE from (select VMProperties.VM_ID,NAME,DISPLAYNAME, TYPE, VMProperties.VHOST_ID,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,OSTYPE,CPU_USAGEPERC,COLLECTIONTIME from $tableName join VMProperties on VMProperties.VM_ID=$tableName.VM_ID join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);

        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Same shape as the CPU usage ranking, but it ranks by CPU_READYPERC. MAX(COLLECTIONTIME) is
     * aliased here without quotes.
     */
    public Map getVMsbyTopCPUReady(TimeObject timeObj, int topCount, Long siteID) {

        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause ="";
        if(siteID!=null && siteID!=0)
        {
            siteIDwhereclause = "AND ManagedObject.SITEID="+siteID;
        }
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(OSTYPE) as \"OSTYPE\",MAX(VHOST_ID) as VHOST_ID,MAX(VM_NAME) as VM_NAME,MAX(VHOST_NAME) as VHOST_NAME,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,CAST(MAX(CPU_READYPERC) AS DECIMAL(6,2)) as MAX_USAGEVALUE, CAST(AVG(CPU_READYPERC) AS DECIMAL(6,2)) as AVG_USAGEVALUE,CAST(MIN(CPU_READYPERC) AS DECIMAL(6,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as COLLECTIONTIME,MAX(ManagedObject.TYPE) as TYPE from (select VMProperties.VM_ID,NAME,TYPE,VMProperties.VHOST_ID,VM_NAME,DISPLAYNAME,VHOST_NAME,VHOST_DNS_NAME,OSTYPE,CPU_READYPERC,COLLECTIONTIME from $tableName join VMProperties on VMProperties.VM_ID=$tableName.VM_ID join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);

        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Ranks VMs by average memory usage percentage, reading from VMMemStats instead of VMStats.
     */
    public Map getVMsbyTopMemUsage(TimeObject timeObj, int topCount, Long siteID) {

        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMMemStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause ="";
        if(siteID!=null && siteID!=0)
        {
            siteIDwhereclause = "AND ManagedObject.SITEID="+siteID;
        }
        // VHOST_NAME gets its alias without the AS keyword, and SQL accepts this.
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(VHOST_ID) as VHOST_ID,MAX(OSTYPE) as \"OSTYPE\",MAX(VM_NAME) as VM_NAME,MAX(VHOST_NAME) VHOST_NAME,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME, CAST(MAX(MEM_USAGEPERC) AS DECIMAL(6,2)) as MAX_USAGEVALUE, CAST(AVG(MEM_USAGEPERC) AS DECIMAL(6,2)) as AVG_USAGEVALUE, CAST(MIN(MEM_USAGEPERC) AS DECIMAL(6,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(ManagedObject.TYPE) as TYPE from (select  VMProperties.VM_ID,DISPLAYNAME,NAME,TYPE,VMProperties.VHOST_ID,VM_NAME,OSTYPE,VHOST_NAME,VHOST_DNS_NAME,MEM_USAGEPERC,COLLECTIONTIME from VMProperties join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join $tableName on  VMProperties.VM_ID=$tableName.VM_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);

        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Ranks by disk throughput. DECIMAL(15,2) is used rather than the DECIMAL(6,2) of the
     * percentage reports because KBps values can exceed four integer digits.
     */
    public Map getVMsbyTopDiskUsage(TimeObject timeObj, int topCount, Long siteID) {

        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause ="";
        if(siteID!=null && siteID!=0)
        {
            siteIDwhereclause = "AND ManagedObject.SITEID="+siteID;
        }
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(VHOST_ID) as VHOST_ID,MAX(OSTYPE) as \"OSTYPE\",MAX(VM_NAME) as VM_NAME,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(VHOST_NAME) as VHOST_NAME,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,CAST(MAX(DISK_USAGE_KBPS) AS DECIMAL(15,2)) as MAX_USAGEVALUE,CAST(AVG(DISK_USAGE_KBPS) AS DECIMAL(15,2)) as AVG_USAGEVALUE,CAST(MIN(DISK_USAGE_KBPS) AS DECIMAL(15,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(ManagedObject.TYPE) as TYPE from (select  VMProperties.VM_ID,NAME,DISPLAYNAME,TYPE,VMProperties.VHOST_ID,VM_NAME,OSTYPE,VHOST_NAME,VHOST_DNS_NAME,DISK_USAGE_KBPS,COLLECTIONTIME from  VMProperties join $tableName on VMProperties.VM_ID=$tableName.VM_ID  join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);

        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Ranks by network throughput and uses the same DECIMAL(15,2) casting as the disk report.
     */
    public Map getVMsbyTopNetworkUsage(TimeObject timeObj, int topCount, Long siteID) {

        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause ="";
        if(siteID!=null && siteID!=0)
        {
            siteIDwhereclause = "AND ManagedObject.SITEID="+siteID;
        }
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(VHOST_ID) as VHOST_ID,MAX(OSTYPE) as \"OSTYPE\",MAX(VM_NAME) as VM_NAME,MAX(VHOST_NAME) as VHOST_NAME,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,CAST(MAX(NETWORK_USAGE_KBPS) AS DECIMAL(15,2)) as MAX_USAGEVALUE,CAST(AVG(NETWORK_USAGE_KBPS) AS DECIMAL(15,2)) as AVG_USAGEVALUE,CAST(MIN(NETWORK_USAGE_KBPS) AS DECIMAL(15,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(ManagedObject.TYPE) as TYPE from (select VMProperties.VM_ID,NAME,DISPLAYNAME,TYPE,VMProperties.VHOST_ID,OSTYPE,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,NETWORK_USAGE_KBPS,COLLECTIONTIME from  VMProperties join $tableName on VMProperties.VM_ID=$tableName.VM_ID  join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);


        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Ranks by swapped memory reported in MB. Unlike the other rankings, TYPE here comes from
     * tempTable, which is the VM's own managed object, while HOST_TYPE still comes from the host.
     */
    public Map getVMsbyTopSwapUsage(TimeObject timeObj, int topCount, Long siteID) {

        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMMemStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause ="";
        if(siteID!=null && siteID!=0)
        {
            siteIDwhereclause = "AND ManagedObject.SITEID="+siteID;
        }
        // Swap is converted from KB by dividing by 1024 and rounding to whole MB inside the
        // subquery. AVG, MAX and MIN therefore work on the rounded values.
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(VHOST_ID) as VHOST_ID,MAX(VM_NAME) as VM_NAME,MAX(OSTYPE) as OSTYPE,MAX(VHOST_NAME) as VHOST_NAME,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,CAST(MAX(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as MAX_USAGEVALUE,CAST(AVG(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as AVG_USAGEVALUE,CAST(MIN(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as COLLECTIONTIME, MAX(tempTable.TYPE) as TYPE from (select  VMProperties.VM_ID,NAME,DISPLAYNAME,TYPE,VMProperties.VHOST_ID,OSTYPE,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,ROUND(MEM_SWAPPEDKB/1024,0) as MEM_SWAPPEDMB,COLLECTIONTIME from VMProperties join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join $tableName on  VMProperties.VM_ID=$tableName.VM_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);


        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }
}
