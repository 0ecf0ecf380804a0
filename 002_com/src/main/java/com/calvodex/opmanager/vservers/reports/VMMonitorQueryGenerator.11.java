package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class VMMonitorQueryGenerator {
    private static boolean isPgsql = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");

    public String qryToGetPropsForEntityID(final String entityType, final String entityID) {
        String qry = null;
        if ("HostSystem".equals(entityType)) {
            qry = "select ENTITY_ID, VHOST_NAME AS ENTITY_NAME, MO_ID AS \"MOID\", vh.VHOST_ID, VHOST_NAME, UUID AS \"VHOST_UUID\", vhmo.NAME, vhmo.DISPLAYNAME as \"DISPLAYNAME\", VHOST_VERSION, vhmo.MANAGED, vhno.DNSNAME AS \"VHOST_DNSNAME\", vhmo.NAME AS \"VHOST_MONAME\", vcmo.NAME AS \"VCENTER_MONAME\", vcno.DNSNAME AS \"VCENTER_DNSNAME\" from VHostProps vh join VIEntityMOMap on vh.VHOST_ID = ENTITY_ID and vh.VHOST_ID = " + entityID + " join ManagedObject vhmo on vhmo.MOID = MO_ID join Node vhno on vhno.NAME = vhmo.NAME left join VCenterProps vcp on vcp.VCENTER_ID = vh.VCENTER_ID left join ManagedObject vcmo on vcp.MOID = vcmo.MOID left join Node vcno on vcno.NAME=vcmo.NAME";
        }
        else if ("VirtualMachine".equals(entityType)) {
            qry = "select vmMap.ENTITY_ID, VM_NAME AS ENTITY_NAME, vmMap.MO_ID AS \"MOID\", vh.VHOST_ID AS VHOST_ID, VHOST_NAME, vmmo.NAME, vmmo.DISPLAYNAME as \"DISPLAYNAME\", vmmo.MANAGED, VHOST_VERSION, vm.UUID AS \"VM_UUID\", vh.UUID AS \"VHOST_UUID\", vm.INSTANCE_UUID, vhno.DNSNAME AS \"VHOST_DNSNAME\", vhmo.NAME AS \"VHOST_MONAME\", vcmo.NAME AS \"VCENTER_MONAME\", vcno.DNSNAME AS \"VCENTER_DNSNAME\", " + this.castBooleanColumnAsInteger("MARKED_FOR_DELETE", "MARKED_FOR_DELETE") + " from VMProperties vm join VHostProps vh on vm.VHOST_ID = vh.VHOST_ID and vm.VM_ID = " + entityID + " join VIEntityMOMap vmMap on VM_ID = vmMap.ENTITY_ID join ManagedObject vmmo on vmmo.MOID = vmMap.MO_ID join VIEntityMOMap vhMap on vhMap.ENTITY_ID = vh.VHOST_ID join ManagedObject vhmo on vhmo.MOID = vhMap.MO_ID join Node vhno on vhno.NAME = vhmo.NAME left join VCenterProps vcp on vcp.VCENTER_ID = vh.VCENTER_ID left join ManagedObject vcmo on vcp.MOID = vcmo.MOID left join Node vcno on vcno.NAME=vcmo.NAME";
        }
        else if ("Datastore".equals(entityType)) {
            qry = "select VDATASTORE_ID AS ENTITY_ID, DATASTORE_NAME AS ENTITY_NAME, MO_ID AS \"MOID\", vh.VHOST_ID AS VHOST_ID, VHOST_NAME, VHOST_VERSION, vhmo.NAME, vhmo.DISPLAYNAME as \"DISPLAYNAME\", vhmo.MANAGED, vh.UUID AS \"VHOST_UUID\", vhno.DNSNAME AS \"VHOST_DNSNAME\", vhmo.NAME AS \"VHOST_MONAME\", vcmo.NAME AS \"VCENTER_MONAME\", vcno.DNSNAME AS \"VCENTER_DNSNAME\" from VDatastoreProps vd join VHostProps vh on vd.VHOST_ID = vh.VHOST_ID and vd.VDATASTORE_ID = " + entityID + " join VIEntityMOMap on vh.VHOST_ID = ENTITY_ID join ManagedObject vhmo on vhmo.MOID = MO_ID join Node vhno on vhno.NAME = vhmo.NAME left join VCenterProps vcp on vcp.VCENTER_ID = vh.VCENTER_ID left join ManagedObject vcmo on vcp.MOID = vcmo.MOID left join Node vcno on vcno.NAME=vcmo.NAME";
        }
        return qry;
    }

    public String concatSqlSyntax(final List<String> concatList, final String columAlias) {
        String concatString = "";
        if (concatList == null) {
            return concatString;
        }
        String concatPre = " CONCAT(";
        String concatPost = ") ";
        String concatOperator = ", ";
        // MSSQL concatenates with the + operator instead of CONCAT()
        if (this instanceof VMMonitorMSSQLQueryGenerator) {
            concatPre = " (";
            concatOperator = " + ";
        }
        for (int length = concatList.size(), i = 0; i < length; ++i) {
            final String temp = concatList.get(i) + "";
            if (!temp.equals("")) {
                if (!concatString.equals("")) {
                    concatString = concatString + concatOperator + temp;
                }
                else {
                    concatString = temp;
                }
            }
        }
        if (!concatString.equals("")) {
            concatString = concatPre + concatString + concatPost;
        }
        if (columAlias != null && !"".equals(columAlias) && !concatString.equals("")) {
            concatString = concatString + " AS " + columAlias;
        }
        return concatString;
    }

    public String getHostVMsDetails(final TimeObject timeObj, final Long vCenterID) {
        final String vmStats = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
        final String vmMemStats = VMMonitorDataArchiverUtil.getCurrentTable("VMMemStats");
        String orderBy = " ORDER BY ";
        if (isPgsql) {
            orderBy = orderBy + "\"MOSTATUS\" NULLS LAST,\"MOSTATUS\",DISPLAYNAME";
        }
        else {
            orderBy = orderBy + "MOSTATUS DESC,DISPLAYNAME ASC";
        }
        final String qry = "select VMProperties.VM_ID,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,VHostProps.VHOST_ID AS VHOST_ID,VMProperties.IPADDRESS AS \"VMPROP_IP\",DISPLAYNAME,ManagedObject.NAME AS NAME,ManagedObject.PARENTKEY AS PARENTKEY,TopoObject.IPADDRESS AS \"TOBJ_IP\",STATUSCHANGETIME,STATUS as \"MOSTATUS\",OSTYPE,VMSTATUS,VMProperties.POWER_STATE as VM_POWERSTATE,CPU_USAGEMHZ,VMTOOLS_VERSION,COLLECTIONTIME,MEM_USAGEPERC,HOSTMEM_MB AS \"HOSTMEM_MB\"," + this.castBooleanColumnAsInteger("MARKED_FOR_DELETE", "MARKED_FOR_DELETE") + ",ManagedObject.TYPE as TYPE from VCenterProps JOIN VHostProps ON VCenterProps.VCENTER_ID = VHostProps.VCENTER_ID LEFT JOIN VMProperties ON VHostProps.VHOST_ID=VMProperties.VHOST_ID LEFT JOIN (select MAX(VM_ID) as VM_ID,MAX(COLLECTIONTIME) as COLLECTIONTIME,AVG(MEM_USAGEPERC) as MEM_USAGEPERC,((AVG(MEM_OVERHEADKB)+AVG(MEM_CONSUMEDKB))/1024) as HOSTMEM_MB from " + vmMemStats + " where COLLECTIONTIME>='" + timeObj.startTime + "' and COLLECTIONTIME<='" + timeObj.endTime + "' group by VM_ID) as memStats on memStats.VM_ID=VMProperties.VM_ID left join (select MAX(VM_ID) as VM_ID,AVG(CPU_USAGEMHZ) as CPU_USAGEMHZ,MAX(VMSTATUS) as VMSTATUS,MAX(VM_POWERSTATE) as VM_POWERSTATE from " + vmStats + " where COLLECTIONTIME>='" + timeObj.startTime + "' and COLLECTIONTIME<='" + timeObj.endTime + "' group by VM_ID) as stats on stats.VM_ID=VMProperties.VM_ID LEFT JOIN VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID LEFT JOIN ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID and ManagedObject.TYPE!='" + "HyperVServer" + "' LEFT JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME WHERE VCenterProps.VCENTER_ID = " + vCenterID + orderBy;
        return qry;
    }

    public String getHostDetails(final TimeObject timeObj, final Long vCenterID) {
        final String vHostStats = VMMonitorDataArchiverUtil.getCurrentTable("VHostStats");
        String orderBy = " ORDER BY ";
        if (PureServerUtils.getDatabaseName().equals("MSSQL")) {
            orderBy += "ISNULL(ManagedObject.MOID,1) DESC,DISPLAYNAME ASC";
        }
        else if (isPgsql) {
            orderBy += "ManagedObject.MOID NULLS LAST,DISPLAYNAME ASC";
        }
        else {
            orderBy += "ISNULL(ManagedObject.MOID) DESC,DISPLAYNAME ASC";
        }
        final String qry = "select TopoObject.IPADDRESS AS \"HOST_IPADDRESS\",ManagedObject.NAME AS NAME,ManagedObject.TYPE AS TYPE,ManagedObject.MANAGED AS MANAGED,ManagedObject.MOID AS \"MOID\",DISPLAYNAME,STATUS,NUM_LOGICAL_PROCESSORS,VHOST_VERSION,HARDWARE_VENDOR,TOTAL_NUM_VM,COLLECTIONTIME,VHostProps.VHOST_ID AS VHOST_ID,DNSNAME as VHOST_DNS_NAME,VHOST_NAME,CPU_MODEL,NUM_PHYCPU_CORES,statstable.CONNECTION_STATUS AS CONNECTION_STATUS,statstable.POWER_STATE AS POWER_STATE,statstable.VHOST_STATUS AS VHOST_STATUS,VHostProps.LAST_SYSUPTIME AS LAST_SYSUPTIME,AVG_CPUSPEED_MHZ,TOTAL_MEM_CAPACITYMB,NUM_HBA,NUM_NIC,VENDOR_NAME,AVG_CPUUSAGE_MHZ,MEM_USEDMB,(SELECT NAME FROM ManagedObject WHERE MOID = VCenterProps.MOID) AS \"VCENTER_MO_NAME\",(SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE='0' and VHostProps.VHOST_ID=VMProperties.VHOST_ID) AS OFF_COUNT,(SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE='1' and VHostProps.VHOST_ID=VMProperties.VHOST_ID) AS ON_COUNT,(SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE='2' and VHostProps.VHOST_ID=VMProperties.VHOST_ID)AS SUSPEND_COUNT,(SELECT COUNT(*) FROM VMProperties WHERE ((POWER_STATE!='0' and POWER_STATE!='1' and POWER_STATE!='2')  or POWER_STATE is NULL) and VHostProps.VHOST_ID=VMProperties.VHOST_ID) AS UNKNOWN_COUNT from VHostProps left join (select VHOST_ID,AVG(AVG_CPUUSAGE_MHZ) as AVG_CPUUSAGE_MHZ,MAX(TOTAL_NUM_VM) as TOTAL_NUM_VM,MAX(COLLECTIONTIME) as COLLECTIONTIME,case when MAX(CONNECTION_STATUS)=0 then 'connected' else case when MAX(CONNECTION_STATUS)=1 then 'disconnected' else case when MAX(CONNECTION_STATUS)=2 then 'Not Responding' end end end as CONNECTION_STATUS,case when MAX(POWER_STATE)=0 then 'ON' else case when MAX(POWER_STATE)=1 then 'OFF' else case when MAX(POWER_STATE)=2 then 'standby' else 'unknown' end end end as POWER_STATE,case when MAX(VHOST_STATUS)=0 then 'clear' else case when MAX(VHOST_STATUS)=1 then 'warning' else case when MAX(VHOST_STATUS)=2 then 'critical' else 'unknown' end end end as VHOST_STATUS,ROUND(AVG(MEM_USEDKB)/1024,0) as MEM_USEDMB from  " + vHostStats + "  where COLLECTIONTIME<='" + timeObj.endTime + "' and COLLECTIONTIME>'" + timeObj.startTime + "' group by VHOST_ID ) as statstable on statstable.VHOST_ID=VHostProps.VHOST_ID LEFT JOIN VMProperties on VMProperties.VHOST_ID = VHostProps.VHOST_ID left join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID left join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID left join TopoObject on TopoObject.NAME=ManagedObject.NAME left join Node on Node.NAME=ManagedObject.NAME JOIN VCenterProps ON  VCenterProps.VCENTER_ID = VHostProps.VCENTER_ID where VHostProps.VENDOR_NAME='VMware, Inc.' AND VCenterProps.VCENTER_ID =" + vCenterID + " group by TopoObject.IPADDRESS,ManagedObject.NAME,ManagedObject.TYPE,ManagedObject.MANAGED,ManagedObject.MOID,DISPLAYNAME,STATUS,NUM_LOGICAL_PROCESSORS,VHOST_VERSION,HARDWARE_VENDOR,TOTAL_NUM_VM,COLLECTIONTIME,VHostProps.VHOST_ID,DNSNAME,VHOST_NAME,CPU_MODEL,NUM_PHYCPU_CORES,statstable.CONNECTION_STATUS,statstable.POWER_STATE,statstable.VHOST_STATUS,VHostProps.LAST_SYSUPTIME,AVG_CPUSPEED_MHZ,TOTAL_MEM_CAPACITYMB,NUM_HBA,NUM_NIC,VENDOR_NAME,AVG_CPUUSAGE_MHZ,MEM_USEDMB,VCenterProps.MOID" + orderBy;
        return qry;
    }

    public String getVHostTopUsageQry(final TimeObject timeObj, final int i, final Map<String, String> colProps, final Long siteID, final boolean userSpecificQuery) {
        final String metricColName = colProps.get("COL_NAME");
        final String metricColAlias = colProps.get("COL_ALIAS");
        final DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostStats");
        queryObject.setTimeObject(timeObj);
        final Timestamp startTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
        if (siteID != null && siteID != 0L) {
            siteIDwhereclause = "WHERE ManagedObject.SITEID=" + siteID;
        }
        // $tableName is resolved by the query object for the tables covering the time range
        final String unionQueryTemplate = "select " + this.getLimitPrefix(i) + " CAST(MAX(" + metricColName + ") AS DECIMAL(15,2)) as MAX_" + metricColAlias + ",CAST(AVG(" + metricColName + ") AS DECIMAL(15,2)) as AVG_" + metricColAlias + ",CAST(MIN(" + metricColName + ") AS DECIMAL(15,2)) as MIN_" + metricColAlias + ",MAX(VHOST_ID) as VHOST_ID,MAX(ManagedObject.NAME) as \"NAME\",MAX(DISPLAYNAME) as \"DISPLAYNAME\",MAX(TYPE) as TYPE, MAX(VHOST_NAME) as VHOST_NAME,MAX(VHOST_STATUS) as VHOST_STATUS from (select " + metricColName + ",VHostProps.VHOST_ID,VHOST_NAME,$tableName.VHOST_STATUS from $tableName join VHostProps on VHostProps.VHOST_ID=$tableName.VHOST_ID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "') as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID  " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()) + "  " + siteIDwhereclause + " group by VHOST_ID order by AVG_" + metricColAlias + " desc " + this.getLimitSuffix(i);
        queryObject.setQuery(unionQueryTemplate);
        final String query = queryObject.getQuery();
        return query;
    }

    public String getTopHostsByDiskUtilizationQry(final TimeObject timeObj, final int i, final Long siteID, final boolean userSpecificQuery) {
        final DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VDatastoreStats");
        queryObject.setTimeObject(timeObj);
        final Timestamp startTime = timeObj.startTime;
        final Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
        if (siteID != null && siteID != 0L) {
            siteIDwhereclause = " WHERE ManagedObject.SITEID=" + siteID;
        }
        final String unionQueryTemplate = "select " + this.getLimitPrefix(i) + " MAX(VDATASTORE_ID) as VDATASTORE_ID,MAX(VHOST_NAME) as VHOST_NAME,MAX(ManagedObject.NAME) as NAME,MAX(DISPLAYNAME) as \"DISPLAYNAME\",MAX(TYPE) as TYPE,MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(tempTable.VHOST_ID) as VHOST_ID,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME, CAST(MAX(DISK_CAPACITYGB) AS DECIMAL(15,2)) as CAPACITY_GB,CAST(MAX(DISK_FREEGB) AS DECIMAL(15,2)) as FREESPACE_GB,CAST(MAX(DISK_USAGEGB) AS DECIMAL(15,2)) as DISK_USAGEGB,CAST(MAX(DISK_USAGEPERC) AS DECIMAL(15,2)) as \"UTILIZATION_PERC\" from (select VDatastoreProps.VDATASTORE_ID,DISK_CAPACITYGB,DISK_FREEGB,DISK_USAGEGB,DISK_USAGEPERC,DATASTORE_NAME,VHOST_ID from VDatastoreProps join $tableName on $tableName.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "') as tempTable join VHostProps on tempTable.VHOST_ID=VHostProps.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()) + "  " + siteIDwhereclause + " group by tempTable.VHOST_ID,DATASTORE_NAME order by \"UTILIZATION_PERC\" desc " + this.getLimitSuffix(i);
        queryObject.setQuery(unionQueryTemplate);
        final String query = queryObject.getQuery();
        return query;
    }
}
