package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds per-host and per-VM report SQL for disk and datastore metrics. Each method returns the
 * query text and its bind list through getQueryDetails. Table names are written as $tableName and
 * resolved through DynatableExtendedQueryObject against the TimeObject.
 */
public class VMMonitorQueryGenerator {
    // Whether the configured database is PostgreSQL; there the COLLECTIONTIME alias is double-quoted in ORDER BY.
    private static boolean isPgsql = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
    /**
     * colProps always holds exactly COL_NAME and COL_ALIAS. The SUM, AVG, MAX and MIN aliases are
     * derived from them, e.g. AVG_NUM_WRITE.
     */
    public Map getHostDiskNumWriteRequestPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal) {
        Map colProps = new HashMap(4);
        colProps.put("COL_NAME", "NUM_WRITE");
        colProps.put("COL_ALIAS", "NUM_WRITE");
        return this.getHostDiskMetricsPerVM(timeObj, hostId, getAggregateVal, colProps);
    }

    public Map getHostDiskNumBusResetPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal) {
        Map colProps = new HashMap(4);
        colProps.put("COL_NAME", "NUM_BUSRESET");
        colProps.put("COL_ALIAS", "NUM_BUSRESET");
        return this.getHostDiskMetricsPerVM(timeObj, hostId, getAggregateVal, colProps);
    }

    public Map getHostDiskMetricsPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps) {
        return getHostDiskMetricsPerVM(timeObj, hostId, getAggregateVal, colProps, true);
    }
    /**
     * Inner rows SUM the metric over all of a VM's disks for each group-by time slot. The outer
     * query then takes AVG, MAX and MIN of those per-VM sums. With getAggregateVal false, the
     * stacked-chart time bucket is added to GROUP BY, giving one row per bucket per VM. With true,
     * each VM collapses to a single row. A missing COL_NAME or COL_ALIAS key is concatenated as
     * the text "null".
     */
    public Map getHostDiskMetricsPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps, boolean topReport) {
        // Both values are pasted into the SQL as column names, so they must be real columns of the
        // stats table.
        String metricColName = colProps.get("COL_NAME");
        String metricColAlias = colProps.get("COL_ALIAS");
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMDiskStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String groupByPrefix = "";
        String grpByExpression = this.getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if (!getAggregateVal) {
            groupByPrefix = this.getGroupByExpForStackedChart("COLLECTIONTIME", timeObj) + ",";
        }
        String innerGroupExp = this.getGroupByExpression("COLLECTIONTIME", 12);
        String topQry = "";
        List param = new ArrayList();

        // The top-10 subquery ranks VMs by the average of their per-slot sums. It is then INNER
        // JOINed, so only those VMs stay in the result.
        if (topReport) {
            // getLimitPrefix and getLimitSuffix are paired around the query, so the row cap works
            // whether the database limits before or after the select list.
            String innerQry = "select " + this.getLimitPrefix(10) + " MAX(VM_ID) as VM_ID,MAX(" + metricColName + ") as " + metricColName + " from (select MAX(VMProperties.vm_id) as VM_ID,SUM(" + metricColName + ") as " + metricColName +
                    " from $tableName join VMLunMapping on VMLunMapping.VMDISK_ID = $tableName.VMDISK_ID join VMProperties on VMProperties.VM_ID = VMLunMapping.VM_ID where vhost_id = ? and collectiontime >= '" + startTime +
                    "' and collectiontime <= '" + endTime + "' group by " + innerGroupExp + ",VMProperties.VM_ID) as innerTempTable group by VM_ID order by AVG(" + metricColName + ") desc " + this.getLimitSuffix(10);

            // Each ? takes one "value~Type" entry in param. Both entries here carry the same
            // hostId. Positional order only matters if they ever differ, and then it must follow
            // the textual order of the placeholders in the final SQL.
            param.add(hostId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            // The inner query is rendered through getQuery before setQuery replaces the query text
            // on the same object. Swapping these steps would embed the outer query instead.
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN (" + innerunionQuery + ") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
        }
        // The outer COLLECTIONTIME is a stacked-chart bucket of MAX(COLLECTIONTIME), not a raw
        // sample time.
        String unionQueryTemplate = "select " + grpByExpression + " AS \"COLLECTIONTIME\",MAX(DISPLAYNAME) as VM_NAME,MAX(CANONICAL_NAME) as CANONICAL_NAME,MAX(tempTable.VM_ID) as VM_ID, CAST(AVG(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS AVG_" + metricColAlias + ",CAST(MAX(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS MAX_" + metricColAlias + "," +
                "CAST(MIN(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS MIN_" + metricColAlias + " from ( select MAX(VMProperties.vm_id) as VM_ID,MAX(COLLECTIONTIME) as COLLECTIONTIME,MAX(VM_NAME) as VM_NAME,MAX(CANONICAL_NAME) as CANONICAL_NAME,SUM(" + metricColName + ") as " + metricColName +
                " from $tableName  join VMLunMapping on VMLunMapping.VMDISK_ID = $tableName.VMDISK_ID join VMProperties on VMProperties.VM_ID = VMLunMapping.VM_ID where vhost_id = ? and collectiontime >= '" + startTime +
                "' and collectiontime <= '" + endTime + "' group by " + innerGroupExp + ",VMProperties.VM_ID) as tempTable " + topQry + " join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by " + groupByPrefix + "tempTable.VM_ID ";

        param.add(hostId + "~" + "Long");
        // The alias is quoted in ORDER BY on PostgreSQL so it matches the quoted "COLLECTIONTIME"
        // alias from the select list.
        if(isPgsql) {
            unionQueryTemplate += " order by tempTable.VM_ID,\"COLLECTIONTIME\"";
        }
        else {
            unionQueryTemplate += " order by tempTable.VM_ID,COLLECTIONTIME";
        }
        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();
        return this.getQueryDetails(query, param);
    }

    public Map getHostDatastoreMetricsPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps) {
        return getHostDatastoreMetricsPerVM(timeObj, hostId, getAggregateVal, colProps, true);
    }
    /**
     * Same shape as getHostDiskMetricsPerVM, but it reads VMDatastoreStats joined to
     * VDatastoreProps. VM_ID is taken from those tables without VMProperties or VMLunMapping.
     */
    public Map getHostDatastoreMetricsPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps, boolean topReport) {
        String metricColName = colProps.get("COL_NAME");
        String metricColAlias = colProps.get("COL_ALIAS");
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMDatastoreStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String groupByPrefix = "";
        String grpByExpression = this.getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if (!getAggregateVal) {
            groupByPrefix = this.getGroupByExpForStackedChart("COLLECTIONTIME", timeObj) + ",";
        }
        String innerGroupExp = this.getGroupByExpression("COLLECTIONTIME", 12);
        String topQry = "";
        List param = new ArrayList();

        if (topReport) {
            String innerQry = "select " + this.getLimitPrefix(10) + " MAX(VM_ID) as VM_ID,MAX(" + metricColName + ") as " + metricColName + " from (select MAX(VM_ID) as VM_ID,SUM(" + metricColName + ") as " + metricColName +
                    " from $tableName join VDatastoreProps on VDatastoreProps.VDATASTORE_ID = $tableName.VDATASTORE_ID where VHOST_ID = ? and collectiontime >= '" + startTime +
                    "' and collectiontime <= '" + endTime + "' group by " + innerGroupExp + ",VM_ID) as innerTempTable group by VM_ID order by AVG(" + metricColName + ") desc " + this.getLimitSuffix(10);

            // As in the disk variant, both bind entries are the same hostId.
            param.add(hostId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN (" + innerunionQuery + ") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
        }

        String unionQueryTemplate = "select " + grpByExpression + " AS \"COLLECTIONTIME\",MAX(DISPLAYNAME) as VM_NAME,MAX(tempTable.VM_ID) as VM_ID, CAST(AVG(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS AVG_" + metricColAlias + ",CAST(MAX(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS MAX_" + metricColAlias + "," +
                "CAST(MIN(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS MIN_" + metricColAlias + " from ( select MAX(VM_ID) as VM_ID,MAX(COLLECTIONTIME) as COLLECTIONTIME,SUM(" + metricColName + ") as " + metricColName +
                " from $tableName join VDatastoreProps on VDatastoreProps.VDATASTORE_ID = $tableName.VDATASTORE_ID  where VHOST_ID = ? and collectiontime >= '" + startTime +
                "' and collectiontime <= '" + endTime + "' group by " + innerGroupExp + ",VM_ID) as tempTable " + topQry + " join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by " + groupByPrefix + "tempTable.VM_ID ";

        param.add(hostId + "~" + "Long");
        if(isPgsql) {
            unionQueryTemplate += " order by tempTable.VM_ID,\"COLLECTIONTIME\"";
        }
        else {
            unionQueryTemplate += " order by tempTable.VM_ID,COLLECTIONTIME";
        }
        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();
        return this.getQueryDetails(query, param);
    }

    /**
     * Reports datastores of one host, not VMs. The inner rows average each datastore's capacity,
     * free, used and percentage per COLLECTIONTIME. The top-10 subquery ranks datastores by
     * average DISK_USAGEPERC.
     */
    public Map getHostDiskSpaceUtilization(TimeObject timeObj, String hostId, boolean getAggregateVal, boolean topReport) {
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VDatastoreStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String groupByPrefix = "";
        String grpByExpression = this.getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if (!getAggregateVal) {
            groupByPrefix = this.getGroupByExpForStackedChart("COLLECTIONTIME", timeObj) + ",";
        }
        List param = new ArrayList();
        String topQry = "";

        if (topReport) {
            String innerQry = "select " + this.getLimitPrefix(10) + " " +
                    " MAX(VDATASTORE_ID) as VDATASTORE_ID,AVG(DISK_USAGEPERC) as DISK_USAGE from (select VDatastoreProps.VDATASTORE_ID,DISK_USAGEPERC from VDatastoreProps join VHostProps on VHostProps.VHOST_ID=VDatastoreProps.VHOST_ID join $tableName on $tableName.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '" + startTime + "' and COLLECTIONTIME <= '" + endTime
                    + "') as innerTempTable group by VDATASTORE_ID order by DISK_USAGE desc " + this.getLimitSuffix(10);

            param.add(hostId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN (" + innerunionQuery + ") AS innerTable on innerTable.VDATASTORE_ID=tempTable.VDATASTORE_ID";
        }
        // TIME carries the stacked-chart bucket, and COLLECTIONTIME is the latest raw sample in
        // the group. The ORDER BY below sorts on the latter. Unlike the VM methods, topQry is
        // joined after ManagedObject here.
        String qry = "select MAX(VHOST_ID) as VHOST_ID," + grpByExpression + "AS \"TIME\", MAX(COLLECTIONTIME) AS \"COLLECTIONTIME\",MAX(DISPLAYNAME) as VHOST_NAME,MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(tempTable.VDATASTORE_ID) as VDATASTORE_ID,CAST(AVG(DISK_CAPACITYGB) AS DECIMAL(15,2)) as DISK_CAPACITYGB" +
                ",CAST(AVG(DISK_FREEGB) AS DECIMAL(15,2)) as DISK_FREEGB,CAST(AVG(DISK_USAGEGB) AS DECIMAL(15,2)) as DISK_USAGEGB,CAST(AVG(DISK_USAGEPERC) AS DECIMAL(15,2)) as DISK_USAGEPERC from (select MAX(COLLECTIONTIME) as COLLECTIONTIME,MAX(VHostProps.VHOST_ID) as VHOST_ID,MAX(VHOST_NAME) as VHOST_NAME,MAX(DATASTORE_NAME) as DATASTORE_NAME" +
                ",MAX(VDatastoreProps.VDATASTORE_ID) as VDATASTORE_ID,AVG(DISK_CAPACITYGB) as DISK_CAPACITYGB,AVG(DISK_FREEGB) as DISK_FREEGB,AVG(DISK_USAGEGB) as DISK_USAGEGB,AVG(DISK_USAGEPERC) as DISK_USAGEPERC from VDatastoreProps join VHostProps on VHostProps.VHOST_ID=VDatastoreProps.VHOST_ID" +
                " join $tableName on $tableName.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '" + startTime + "' and COLLECTIONTIME <= '" + endTime + "' group by COLLECTIONTIME," + "VDatastoreProps.VDATASTORE_ID" +
                " ) as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID " + topQry + " group by " + groupByPrefix + " tempTable.VDATASTORE_ID ";

        param.add(hostId + "~" + "Long");
        if(isPgsql) {
            qry += " order by tempTable.VDATASTORE_ID,\"COLLECTIONTIME\"";
        }
        else {
            qry += " order by tempTable.VDATASTORE_ID,COLLECTIONTIME";
        }
        queryObject.setQuery(qry);
        String unionQuery = queryObject.getQuery();
        return this.getQueryDetails(unionQuery, param);
    }

    /**
     * Four-argument forms default topReport to true.
     */
    public Map getVMDiskMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> colProps) {
        return getVMDiskMetrics(timeObj, vmId, getAggregateVal, colProps, true);
    }
    /**
     * Per-disk report for one VM. Raw samples are not pre-aggregated per time slot here, so AVG,
     * MAX and MIN run directly over individual samples of each disk. The top-10 subquery ranks
     * disks by the average of their samples.
     */
    public Map getVMDiskMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> colProps, boolean topReport) {
        String metricColName = colProps.get("COL_NAME");
        String metricColAlias = colProps.get("COL_ALIAS");
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMDiskStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String groupByPrefix = "";
        String grpByExpression = this.getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if (!getAggregateVal) {
            groupByPrefix = this.getGroupByExpForStackedChart("COLLECTIONTIME", timeObj) + ",";
        }
        List param = new ArrayList();
        String topQry = "";

        if (topReport) {
            String innerQry = "select " + this.getLimitPrefix(10) + " MAX(VMDISK_ID) as VMDISK_ID from (select VMLunMapping.VMDISK_ID," + metricColName + " from $tableName join VMLunMapping on VMLunMapping.VMDISK_ID = $tableName.VMDISK_ID" +
                    " where VM_ID = ? and collectiontime >= '" + startTime + "' and collectiontime <= '" + endTime + "') as innerTempTable group by VMDISK_ID order by AVG(" + metricColName + ") desc " + this.getLimitSuffix(10);

            // Both bind entries carry the same vmId.
            param.add(vmId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN (" + innerunionQuery + ") AS innerTable on innerTable.VMDISK_ID=tempTable.VMDISK_ID";
        }
        String unionQueryTemplate = "select " + grpByExpression + " AS \"COLLECTIONTIME\",MAX(DISPLAYNAME) as VM_NAME,MAX(CANONICAL_NAME) as CANONICAL_NAME,MAX(VM_ID) as VM_ID,CAST(AVG(" + metricColName + ") AS DECIMAL(15,2)) AS AVG_" + metricColAlias + ","
                + "CAST(MAX(" + metricColName + ") AS DECIMAL(15,2)) AS MAX_" + metricColAlias + ",CAST(MIN(" + metricColName + ") AS DECIMAL(15,2)) AS MIN_" + metricColAlias + ",MAX(tempTable.VMDISK_ID) as VMDISK_ID,"
                + "MAX(DATASTORE_NAME) as DATASTORE_NAME from ( select VMLunMapping.LUN_ID,VMProperties.vm_id as VM_ID,COLLECTIONTIME,VM_NAME,VMLunMapping.VMDISK_ID,CANONICAL_NAME,"
                + metricColName + " from $tableName join VMLunMapping on VMLunMapping.VMDISK_ID = $tableName.VMDISK_ID join VMProperties on VMProperties.VM_ID = VMLunMapping.VM_ID"
                + " where VMProperties.VM_ID = ? and collectiontime >= '" + startTime + "' and collectiontime <= '" + endTime + "'"
                + " ) as tempTable " + topQry + " join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID"
                + " left join VDatastoreExtents on VDatastoreExtents.LUN_ID=tempTable.LUN_ID left join VDatastoreProps on VDatastoreProps.VDATASTORE_ID= VDatastoreExtents.VDATASTORE_ID"
                + " group by " + groupByPrefix + " tempTable.VMDISK_ID ";

        param.add(vmId + "~" + "Long");
        if(isPgsql) {
            unionQueryTemplate += " order by VMDISK_ID,\"COLLECTIONTIME\"";
        }
        else {
            unionQueryTemplate += " order by VMDISK_ID,COLLECTIONTIME";
        }
        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();
        return this.getQueryDetails(query, param);
    }

    public Map getVMDatastoreMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> colProps) {
        return getVMDatastoreMetrics(timeObj, vmId, getAggregateVal, colProps, true);
    }

}
