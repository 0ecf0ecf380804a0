package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMMonitorQueryGenerator {

    /**
     * Lists VMs ranked by average CPU usage over the window in timeObj. The siteID argument
     * filters only when it is neither null nor 0. The VM's own names and type come from the inner
     * subquery, and the host's come from the outer join.
     */
    public String getVMsbyTopCPUUtilization(TimeObject timeObj, int limit,Long siteID,boolean userSpecificQuery){
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
        // A null or 0 siteID leaves the clause empty, so VMs from every site are included.
        if(siteID!=null && siteID!=0L){
            siteIDwhereclause = "AND ManagedObject.SITEID=" + siteID;
        }

        String unionQueryTemplate =     "select "+getLimitPrefix(limit)
                +" MAX(VM_ID) as VM_ID,"
                +"MAX(tempTable.NAME) as NAME,"
                +"MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\","
                +"MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,"
                +"MAX(ManagedObject.TYPE) as HOST_TYPE,"
                +"MAX(ManagedObject.NAME) as HOSTNAME,"
                +"MAX(OSTYPE) as \"OSTYPE\","
                +"MAX(VHOST_ID) as VHOST_ID,"
                +"MAX(VM_NAME) as VM_NAME,"
                +"MAX(VHOST_NAME) as VHOST_NAME, "
                +"MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,"
                +"CAST(MAX(CPU_USAGEPERC) AS DECIMAL(6,2)) as MAX_USAGEVALUE, "
                +"CAST(AVG(CPU_USAGEPERC) AS DECIMAL(6,2)) as AVG_USAGEVALUE,"
                +"CAST(MIN(CPU_USAGEPERC) AS DECIMAL(6,2)) as MIN_USAGEVALUE,"
                +"MAX(COLLECTIONTIME) as \"COLLECTIONTIME\","
                +"MAX(ManagedObject.TYPE) as TYPE "
                +"from (select VMProperties.VM_ID,NAME,DISPLAYNAME, TYPE, VMProperties.VHOST_ID,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,OSTYPE,CPU_USAGEPERC,COLLECTIONTIME from $tableName "
                +"join VMProperties on VMProperties.VM_ID=$tableName.VM_ID "
                +"join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID "
                +"join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "
                +"where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"'"+siteIDwhereclause+") as tempTable "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())
                +" group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(limit);
        // The string keeps $tableName as a token rather than a table name. The text returned below
        // comes from getQuery, not from this string directly, so the table name and time object
        // must be set on queryObject first.
        queryObject.setQuery(unionQueryTemplate);

        String query = queryObject.getQuery();
        return query;
    }

    /**
     * Same shape as the CPU usage query, ranked by average CPU_READYPERC from VMStats.
     */
    public String getVMsbyTopCPUReady(TimeObject timeObj, int limit,Long siteID,boolean userSpecificQuery){
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
        if(siteID!=null && siteID!=0L){
            siteIDwhereclause = "AND ManagedObject.SITEID=" + siteID;
        }
        // Same two-level join as the CPU usage query: the VM's columns come from tempTable and the
        // host's columns come from the outer ManagedObject. The half-open window and the
        // DECIMAL(6,2) percent columns also match.
        String unionQueryTemplate = "select "+getLimitPrefix(limit)
                +" MAX(VM_ID) as VM_ID,"
                +"MAX(tempTable.NAME) as NAME,"
                +"MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\","
                +"MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,"
                +"MAX(ManagedObject.TYPE) as HOST_TYPE,"
                +"MAX(ManagedObject.NAME) as HOSTNAME,"
                +"MAX(OSTYPE) as \"OSTYPE\","
                +"MAX(VHOST_ID) as VHOST_ID,"
                +"MAX(VM_NAME) as VM_NAME,"
                +"MAX(VHOST_NAME) as VHOST_NAME,"
                +"MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,"
                +"CAST(MAX(CPU_READYPERC) AS DECIMAL(6,2)) as MAX_USAGEVALUE, "
                +"CAST(AVG(CPU_READYPERC) AS DECIMAL(6,2)) as AVG_USAGEVALUE,"
                +"CAST(MIN(CPU_READYPERC) AS DECIMAL(6,2)) as MIN_USAGEVALUE,"
                +"MAX(COLLECTIONTIME) as COLLECTIONTIME,"
                +"MAX(ManagedObject.TYPE) as TYPE "
                +"from (select VMProperties.VM_ID,NAME,TYPE,VMProperties.VHOST_ID,VM_NAME,DISPLAYNAME,VHOST_NAME,VHOST_DNS_NAME,OSTYPE,CPU_READYPERC,COLLECTIONTIME from $tableName "
                +"join VMProperties on VMProperties.VM_ID=$tableName.VM_ID "
                +"join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID "
                +"join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "
                +"where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"'"+siteIDwhereclause+") as tempTable "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())
                +"group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(limit);
        queryObject.setQuery(unionQueryTemplate);

        String query = queryObject.getQuery();
        return query;
    }

    /**
     * Same shape as the CPU queries, but it reads MEM_USAGEPERC from VMMemStats rather than
     * VMStats.
     */
    public String getVMsbyTopMemUsage(TimeObject timeObj, int limit,Long siteID,boolean userSpecificQuery){
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMMemStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
        if(siteID!=null && siteID!=0L){
            siteIDwhereclause = "AND ManagedObject.SITEID=" + siteID;
        }

        // Here VMProperties is the driving table and $tableName is joined to it. As in the other
        // queries, the inner ManagedObject row is the VM's and the outer one is the host's.
        String unionQueryTemplate = "select "+getLimitPrefix(limit)
                +" MAX(VM_ID) as VM_ID,"
                +"MAX(tempTable.NAME) as NAME,"
                +"MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\","
                +"MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,"
                +"MAX(ManagedObject.TYPE) as HOST_TYPE,"
                +"MAX(ManagedObject.NAME) as HOSTNAME,"
                +"MAX(VHOST_ID) as VHOST_ID,"
                +"MAX(OSTYPE) as \"OSTYPE\","
                +"MAX(VM_NAME) as VM_NAME,"
                +"MAX(VHOST_NAME) VHOST_NAME,"
                +"MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME, "
                +"CAST(MAX(MEM_USAGEPERC) AS DECIMAL(6,2)) as MAX_USAGEVALUE, "
                +"CAST(AVG(MEM_USAGEPERC) AS DECIMAL(6,2)) as AVG_USAGEVALUE, "
                +"CAST(MIN(MEM_USAGEPERC) AS DECIMAL(6,2)) as MIN_USAGEVALUE,"
                +"MAX(COLLECTIONTIME) as \"COLLECTIONTIME\","
                +"MAX(ManagedObject.TYPE) as TYPE "
                +"from (select  VMProperties.VM_ID,DISPLAYNAME,NAME,TYPE,VMProperties.VHOST_ID,VM_NAME,OSTYPE,VHOST_NAME,VHOST_DNS_NAME,MEM_USAGEPERC,COLLECTIONTIME from VMProperties "
                +"join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID "
                +"join $tableName on  VMProperties.VM_ID=$tableName.VM_ID "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID "
                +"join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "
                +"where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"'"+siteIDwhereclause+") as tempTable "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())
                +" group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(limit);
        queryObject.setQuery(unionQueryTemplate);

        String query = queryObject.getQuery();
        return query;
    }

    /**
     * Ranks VMs by average DISK_USAGE_KBPS from VMStats.
     */
    public String getVMsbyTopDiskUsage(TimeObject timeObj, int limit,Long siteID,boolean userSpecificQuery){
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
        if(siteID!=null && siteID!=0L){
            siteIDwhereclause = "AND ManagedObject.SITEID=" + siteID;
        }
        // DECIMAL(15,2) is wider than the percent columns because rates in KBps are not bounded by
        // 100.
        String unionQueryTemplate = "select "+getLimitPrefix(limit)
                +" MAX(VM_ID) as VM_ID,"
                +"MAX(VHOST_ID) as VHOST_ID,"
                +"MAX(OSTYPE) as \"OSTYPE\","
                +"MAX(VM_NAME) as VM_NAME,"
                +"MAX(tempTable.NAME) as NAME,"
                +"MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\","
                +"MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,"
                +"MAX(ManagedObject.TYPE) as HOST_TYPE,"
                +"MAX(ManagedObject.NAME) as HOSTNAME,"
                +"MAX(VHOST_NAME) as VHOST_NAME,"
                +"MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,"
                +"CAST(MAX(DISK_USAGE_KBPS) AS DECIMAL(15,2)) as MAX_USAGEVALUE,"
                +"CAST(AVG(DISK_USAGE_KBPS) AS DECIMAL(15,2)) as AVG_USAGEVALUE,"
                +"CAST(MIN(DISK_USAGE_KBPS) AS DECIMAL(15,2)) as MIN_USAGEVALUE,"
                +"MAX(COLLECTIONTIME) as \"COLLECTIONTIME\","
                +"MAX(ManagedObject.TYPE) as TYPE "
                +"from (select  VMProperties.VM_ID,NAME,DISPLAYNAME,TYPE,VMProperties.VHOST_ID,VM_NAME,OSTYPE,VHOST_NAME,VHOST_DNS_NAME,DISK_USAGE_KBPS,COLLECTIONTIME from "
                +" VMProperties join $tableName on VMProperties.VM_ID=$tableName.VM_ID "
                +" join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID "
                +"join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "
                +"where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"'"+siteIDwhereclause+") as tempTable "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())
                +" group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(limit);
        queryObject.setQuery(unionQueryTemplate);

        String query = queryObject.getQuery();
        return query;
    }

    /**
     * Ranks VMs by average NETWORK_USAGE_KBPS from VMStats.
     */
    public String getVMsbyTopNetworkUsage(TimeObject timeObj, int limit,Long siteID,boolean userSpecificQuery){
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
        if(siteID!=null && siteID!=0L){
            siteIDwhereclause = "AND ManagedObject.SITEID=" + siteID;
        }
        // Uses the same DECIMAL(15,2) width as the disk query, for the same reason.
        String unionQueryTemplate = "select "+getLimitPrefix(limit)
                +" MAX(VM_ID) as VM_ID,"
                +"MAX(tempTable.NAME) as NAME,"
                +"MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\","
                +"MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,"
                +"MAX(ManagedObject.TYPE) as HOST_TYPE,"
                +"MAX(ManagedObject.NAME) as HOSTNAME,"
                +"MAX(VHOST_ID) as VHOST_ID,"
                +"MAX(OSTYPE) as \"OSTYPE\","
                +"MAX(VM_NAME) as VM_NAME,"
                +"MAX(VHOST_NAME) as VHOST_NAME,"
                +"MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,"
                +"CAST(MAX(NETWORK_USAGE_KBPS) AS DECIMAL(15,2)) as MAX_USAGEVALUE,"
                +"CAST(AVG(NETWORK_USAGE_KBPS) AS DECIMAL(15,2)) as AVG_USAGEVALUE,"
                +"CAST(MIN(NETWORK_USAGE_KBPS) AS DECIMAL(15,2)) as MIN_USAGEVALUE,"
                +"MAX(COLLECTIONTIME) as \"COLLECTIONTIME\","
                +"MAX(ManagedObject.TYPE) as TYPE "
                +"from (select VMProperties.VM_ID,NAME,DISPLAYNAME,TYPE,VMProperties.VHOST_ID,OSTYPE,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,NETWORK_USAGE_KBPS,COLLECTIONTIME from "
                +" VMProperties join $tableName on VMProperties.VM_ID=$tableName.VM_ID "
                +" join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID "
                +"join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "
                +"where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"'"+siteIDwhereclause+") as tempTable "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())
                +" group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(limit);
        queryObject.setQuery(unionQueryTemplate);

        String query = queryObject.getQuery();
        return query;
    }

    /**
     * Ranks VMs by average swapped memory from VMMemStats, reported in MB.
     */
    public String getVMsbyTopSwapUsage(TimeObject timeObj, int limit,Long siteID,boolean userSpecificQuery){
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMMemStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
        if(siteID!=null && siteID!=0L){
            siteIDwhereclause = "AND ManagedObject.SITEID=" + siteID;
        }

        // The subquery converts MEM_SWAPPEDKB to MB with no decimals before aggregating; for
        // example, 2048 KB becomes 2 MB. Because the rounding happens per sample, MIN, MAX and AVG
        // are taken over whole-MB values. Unlike the other queries, TYPE here is read from
        // tempTable, which is the VM's object rather than the host's.
        String unionQueryTemplate = "select "+getLimitPrefix(limit)
                +" MAX(VM_ID) as VM_ID,"
                +"MAX(tempTable.NAME) as NAME,"
                +"MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\","
                +"MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,"
                +"MAX(ManagedObject.TYPE) as HOST_TYPE,"
                +"MAX(ManagedObject.NAME) as HOSTNAME,"
                +"MAX(VHOST_ID) as VHOST_ID,"
                +"MAX(VM_NAME) as VM_NAME,"
                +"MAX(OSTYPE) as OSTYPE,"
                +"MAX(VHOST_NAME) as VHOST_NAME,"
                +"MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,"
                +"CAST(MAX(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as MAX_USAGEVALUE,"
                +"CAST(AVG(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as AVG_USAGEVALUE,"
                +"CAST(MIN(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as MIN_USAGEVALUE,"
                +"MAX(COLLECTIONTIME) as COLLECTIONTIME, "
                +"MAX(tempTable.TYPE) as TYPE "
                +"from (select  VMProperties.VM_ID,NAME,DISPLAYNAME,TYPE,VMProperties.VHOST_ID,OSTYPE,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,ROUND(MEM_SWAPPEDKB/1024,0) as MEM_SWAPPEDMB,COLLECTIONTIME from "
                +"VMProperties join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join $tableName on  VMProperties.VM_ID=$tableName.VM_ID "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID "
                +"join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "
                +"where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"'"+siteIDwhereclause+") as tempTable "
                +"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName())
                +"  group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(limit);
        queryObject.setQuery(unionQueryTemplate);

        String query = queryObject.getQuery();
        return query;
    }

    // Bundles a query with its bind parameters under the keys "query" and "param".
    public Map getQueryDetails(String query, List param){
        // The keys "query" and "param" are the names callers read back, so renaming either one
        // changes what callers find.
        Map toRet = new HashMap<>();
        toRet.put("query", query);
        toRet.put("param", param);
        return toRet;
    }

}
