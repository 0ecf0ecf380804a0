package com.calvodex.opmanager.vservers.reports;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VMMonitorQueryGenerator {

	/**
	 * Read once when the class loads; it picks the Postgres form of ORDER BY, the boolean
	 * comparison and the name sort direction for every query built here.
	 */
	private static boolean isPgsql = (PureServerUtils.getDatabaseName()).equalsIgnoreCase("POSTGRESQL") ? true : false;
	
	public Map getHostMemoryMetricsByVM(TimeObject timeObj, String vHostId, boolean getAggregateVal, Map<String, String> columnData, boolean isForTopReport) {
		
		String colName = columnData.get("COL_NAME");
		String colAlias = columnData.get("COL_ALIAS");
		
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName("VMMemStats");
		queryObj.setTimeObject(timeObj);
		Timestamp fromTime = timeObj.startTime, toTime = timeObj.endTime;
		
		String grpByExp = "";
		String basegrpByExp = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
		// With getAggregateVal set, the time buckets are left out of GROUP BY, which gives one row
		// per VM over the whole range. Otherwise there is one row per VM per chart bucket. The
		// trailing comma joins this to the VM_ID grouping.
		if(!getAggregateVal){
			grpByExp = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj) + ",";
		}
		String innerGroupByExp = getGroupByExpression("COLLECTIONTIME", 12);
		
		List param = new ArrayList();
		String topVmQry = "";
		
		if(isForTopReport) {
			String defaultSortColumn = colName;
			// The inner query sums the column per VM for each 12-unit COLLECTIONTIME bucket, then
			// ranks VMs by the average of those sums and keeps the first 10. The limit comes from
			// getLimitPrefix and getLimitSuffix, so it works whether the database puts it before
			// or after the rest of the query.
			String qry = "select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID,MAX("+defaultSortColumn+") as "+defaultSortColumn+" from ( "
					+ "select MAX(VMProperties.VM_ID) as VM_ID,SUM("+defaultSortColumn+") as "+defaultSortColumn+" from $tableName  join VMProperties on VMProperties.VM_ID = $tableName.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID=? and COLLECTIONTIME >= '"+fromTime+"' and COLLECTIONTIME <= '"+toTime+"' "
					+ "group by "+innerGroupByExp+",VMProperties.VM_ID) as innerTempTable group by VM_ID order by AVG("+defaultSortColumn+") desc "+getLimitSuffix(10);

			// This binds the VHOST_ID placeholder in the top-VM subquery. It must be added before
			// the outer query's parameter, because the subquery's placeholder appears first in the
			// final text.
			param.add(vHostId +"~"+"Long");
			queryObj.setInnerQuery(qry);
			String innerquery = queryObj.getQuery();
			// This INNER JOIN limits the outer rows to the top 10 VMs. Without it, every VM on the
			// host is returned.
			topVmQry = "INNER JOIN ("+innerquery+") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}
		
		// The SUM_ column is the total of the per-bucket sums, and it is not cast like AVG, MAX
		// and MIN. The outer COLLECTIONTIME is the bucket of the latest sample in each group.
		String qry = "select "+basegrpByExp+" AS \"COLLECTIONTIME\",MAX(tempTable.VM_ID) AS VM_ID,MAX(VHOST_NAME) as VHOST_NAME,MAX(DISPLAYNAME) as VM_NAME,"+
					 "CAST(AVG(tempTable."+colName+") AS DECIMAL(15,2)) AS AVG_"+colAlias+",CAST(MAX(tempTable."+colName+") AS DECIMAL(15,2)) AS MAX_"+colAlias+","+
					 "CAST(MIN(tempTable."+colName+") AS DECIMAL(15,2)) AS MIN_"+colAlias+",SUM(tempTable."+colName+") AS SUM_"+colAlias+" from ( "+
					 "select MAX(VHOST_NAME) as VHOST_NAME,MAX(VM_NAME) as VM_NAME,MAX(VMProperties.VM_ID) as VM_ID,MAX(COLLECTIONTIME) as COLLECTIONTIME,SUM("+colName+") as "+colName+" "+
					 "from $tableName join VMProperties on VMProperties.VM_ID = $tableName.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID=? and COLLECTIONTIME >= '"+fromTime+"' and COLLECTIONTIME <= '"+toTime+"' "+
					 "group by "+innerGroupByExp+",VMProperties.VM_ID) as tempTable "+topVmQry+" join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+grpByExp+" tempTable.VM_ID ";
		
		// This binds the VHOST_ID placeholder in the outer FROM subquery. It is always the last
		// parameter.
		param.add(vHostId +"~"+"Long");
		// The ORDER BY uses the quoted alias "COLLECTIONTIME" on Postgres, because the quoted
		// alias is case-sensitive there and the SELECT names it that way.
		if(isPgsql) {
			qry += " order by tempTable.VM_ID,\"COLLECTIONTIME\"";
		}else {
			qry += " order by tempTable.VM_ID,COLLECTIONTIME";
		}
		queryObj.setQuery(qry);
		String fqry = queryObj.getQuery();
		
		return getQueryDetails(fqry,param);
	}
	
	public Map getVMMemoryMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> columnData) {
		
		String colName = columnData.get("COL_NAME");
		String colAlias = columnData.get("COL_ALIAS");
		
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName("VMMemStats");
		queryObj.setTimeObject(timeObj);
		Timestamp fromTime = timeObj.startTime, toTime = timeObj.endTime;
		
		String grpByExp = "";
		String basegrpByExp = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
		if(!getAggregateVal){
			grpByExp = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj) + ",";
		}
		
		String qry = "select "+basegrpByExp+" AS \"COLLECTIONTIME\",MAX(VM_ID) AS VM_ID,MAX(DISPLAYNAME) as VM_NAME,CAST(AVG("+colName+") AS DECIMAL(15,2)) AS AVG_"+colAlias+",CAST(MAX("+colName+") AS DECIMAL(15,2)) AS MAX_"+colAlias+","+
					 "CAST(MIN("+colName+") AS DECIMAL(15,2)) AS MIN_"+colAlias+" from ( "+
					 "select VM_NAME,VMProperties.VM_ID,COLLECTIONTIME,"+colName+" from $tableName join VMProperties on VMProperties.VM_ID = $tableName.VM_ID where VMProperties.VM_ID=? and COLLECTIONTIME >= '"+fromTime+"' and COLLECTIONTIME "
							+ "<= '"+toTime+"' ) as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+grpByExp+" VM_ID ";

		if(isPgsql) {
			qry += " order by VM_ID,\"COLLECTIONTIME\"";
		}else {
			qry += " order by VM_ID,COLLECTIONTIME";
		}
		queryObj.setQuery(qry);
		String fqry = queryObj.getQuery();
		List param = new ArrayList();
		
		// This is the only placeholder here. The VM id is sent as Long through the "value~Type"
		// parameter form that getQueryDetails reads.
		param.add(vmId +"~"+"Long");
		
		return getQueryDetails(fqry,param);
	}
	
	public String getDataStoreDetails(TimeObject timeObj,Long vHostId) {

		String vdsStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VDatastoreStats");
		
		// Status mapping: if no stats row is found in the window it gives 6, if accessible is '1'
		// it gives 5, and any other value gives 1. The lower bound on the time is exclusive here,
		// while the other queries use >=.
		String qry = " select case when MAX(latestData.CONNECTION_STATUS) IS NULL then 6 else case when MAX(latestData.CONNECTION_STATUS)='1' then 5 else  1 end end as CONNECTION_STATUS,MAX(CANONICAL_NAME) as CANONICAL_NAME,MAX(LUN_DISPLAYNAME) as LUN_DISPLAYNAME,MAX(VDatastoreProps.VHOST_ID) as VHOST_ID,MAX(LUN_MODEL) as LUN_MODEL,MAX(LUN_VENDOR) as LUN_VENDOR,MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(COLLECTIONTIME) as LAST_UPDATED_TIME,MAX(FILESYSTEM_TYPE) as FILESYSTEM_TYPE,CAST(AVG(CAPACITY_GB) AS DECIMAL(15,2)) as CAPACITY_GB,CAST(AVG(FREESPACE_GB) AS DECIMAL(15,2)) as FREESPACE_GB from VDatastoreProps left join "
						   +"VDatastoreExtents on VDatastoreExtents.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID left join (select MAX(VDatastoreProps.VDATASTORE_ID) as VDATASTORE_ID,MAX("+castBooleanColumnAsInteger("DISK_ACCESSIBLE",null)+") as CONNECTION_STATUS,AVG(DISK_CAPACITYGB) as CAPACITY_GB ,AVG(DISK_FREEGB) as FREESPACE_GB,"
						   +"MAX(COLLECTIONTIME) as  COLLECTIONTIME from "+vdsStatsTableName+" join VDatastoreProps on VDatastoreProps.VDATASTORE_ID="+vdsStatsTableName+".VDATASTORE_ID where COLLECTIONTIME>'"+timeObj.startTime+"' and COLLECTIONTIME<='"+timeObj.endTime+"' and "
						   +"VHOST_ID="+vHostId+" group by VDatastoreProps.VDATASTORE_ID) as latestData on latestData.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID left join LUNProps on VDatastoreExtents.LUN_ID=LUNProps.LUN_ID where VDatastoreProps.VHOST_ID="+vHostId+
						   " group by VDatastoreProps.VDATASTORE_ID";
		// Select query for DataStore
		return qry;
	}
	
	public String getNetworkAdapterDetails(TimeObject timeObj,Long vHostId) {

		String vHostNetStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VHostNetStats");
		String qry ="";
		if(isPgsql){
			// The two branches differ only in how FULL_DUPLEX is tested: the boolean true on
			// Postgres and 1 elsewhere. Any change to this query must be made to both branches.
			qry = "select VENDOR_DESC,UPLINK_SPEED,VSWITCH_NAME,statstable.VHOST_UPLINKID,COLLECTIONTIME,RX_TRAFFIC_KBPS,TX_TRAFFIC_KBPS,case when statstable.UPLINK_STATUS IS NULL then 6 else "
				   +"case when statstable.UPLINK_STATUS='1' then 5 else  1 end end as UPLINK_STATUS,case "
				   +"when FULL_DUPLEX=true then 'Full' else 'Half' end as FULL_DUPLEX,UPLINK_MAC,UPLINK_NAME from UplinkAdapterProps  left join (select MAX("+ vHostNetStatsTableName +".UPLINK_STATUS) as UPLINK_STATUS,MAX(COLLECTIONTIME) as COLLECTIONTIME,MAX(RX_TRAFFIC_KBPS) as RX_TRAFFIC_KBPS,"
				   +"MAX(TX_TRAFFIC_KBPS) as TX_TRAFFIC_KBPS,MAX(VHOST_UPLINKID) as VHOST_UPLINKID from "+vHostNetStatsTableName+" left join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID="+vHostNetStatsTableName+
				   ".VHOST_UPLINKID where UplinkAdapterProps.VHOST_ID="+vHostId+" and COLLECTIONTIME>='"+ timeObj.startTime +"' and COLLECTIONTIME<='"+timeObj.endTime+"' group by UplinkAdapterProps.UPLINK_ID) "
				   +"as statstable on statstable.VHOST_UPLINKID=UplinkAdapterProps.UPLINK_ID left join  VNICTeam on VNICTeam.UPLINK_ID=UplinkAdapterProps.UPLINK_ID left join VSwitch on "
				   +"VSwitch.VNICTEAM_ID=VNICTeam.VNICTEAM_ID where UplinkAdapterProps.VHOST_ID="+vHostId;
		}else{
			qry = "select VENDOR_DESC,UPLINK_SPEED,VSWITCH_NAME,statstable.VHOST_UPLINKID,COLLECTIONTIME,RX_TRAFFIC_KBPS,TX_TRAFFIC_KBPS,case when statstable.UPLINK_STATUS IS NULL then 6 else "
				   +"case when statstable.UPLINK_STATUS='1' then 5 else  1 end end as UPLINK_STATUS,case "
				   +"when FULL_DUPLEX=1 then 'Full' else 'Half' end as FULL_DUPLEX,UPLINK_MAC,UPLINK_NAME from UplinkAdapterProps  left join (select MAX("+vHostNetStatsTableName+".UPLINK_STATUS) as UPLINK_STATUS,MAX(COLLECTIONTIME) as COLLECTIONTIME,MAX(RX_TRAFFIC_KBPS) as RX_TRAFFIC_KBPS,"
				   +"MAX(TX_TRAFFIC_KBPS) as TX_TRAFFIC_KBPS,MAX(VHOST_UPLINKID) as VHOST_UPLINKID from "+vHostNetStatsTableName+" left join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID="+vHostNetStatsTableName+
				   ".VHOST_UPLINKID where UplinkAdapterProps.VHOST_ID="+vHostId+" and COLLECTIONTIME>='"+ timeObj.startTime +"' and COLLECTIONTIME<='"+timeObj.endTime+"' group by UplinkAdapterProps.UPLINK_ID) "
				   +"as statstable on statstable.VHOST_UPLINKID=UplinkAdapterProps.UPLINK_ID left join  VNICTeam on VNICTeam.UPLINK_ID=UplinkAdapterProps.UPLINK_ID left join VSwitch on "
				   +"VSwitch.VNICTEAM_ID=VNICTeam.VNICTEAM_ID where UplinkAdapterProps.VHOST_ID="+vHostId;	
		}
		
		
		// Select query for Network Adapters
		return qry;
	}
	
	public String getStorageAdapterDetails(TimeObject timeObj,Long vHostId) {
		
		// HBA status mapping: 0 gives clear, 2 gives trouble, 4 and 1 both give attention, and any
		// other value, including null, gives unknown. COUNT(LUN_ID) counts paths, because each
		// LUNMultiPath row is one path.
		String qry = "select SUBSTRING(MAX(VHOSTHBA_MODEL),1,10) as VHOSTHBA_MODEL_SUBSTR,MAX(VHostHBAdapterProps.LAST_UPDATED_TIME) as LAST_UPDATED_TIME,MAX(VHOSTHBA_PWWN) as VHOSTHBA_PWWN,MAX(VHOSTHBA_MODEL) as VHOSTHBA_MODEL,COUNT(LUN_ID) as "
						   +"TOTAL_PATHS,COUNT(DISTINCT LUN_ID) as NUM_LUNS,COUNT(DISTINCT SCSI_TARGETID) as NUM_TARGETS, MAX(VHOSTHBA_ID) as VHOSTHBA_ID,case when MAX(VHOSTHBA_STATUS)=0 then "+OpManagerUtil.getInstance().getClearSeverity()+" else case when "+
						   "MAX(VHOSTHBA_STATUS)="+ 2 +" then "+OpManagerUtil.getInstance().getTroubleSeverity()+" else case when MAX(VHOSTHBA_STATUS)="+ 4 +" then "+OpManagerUtil.getInstance().getAttentionSeverity()+
						   " else case when MAX(VHOSTHBA_STATUS)="+ 1 +" then "+OpManagerUtil.getInstance().getAttentionSeverity()+" else "+SeverityInfo.getInstance().getUnknown()+" end end end end as STATUS,MAX(VHOSTHBA_STATUS) as VHOSTHBA_STATUS,MAX(VHOSTHBA_NAME) "
						   +"as VHOSTHBA_NAME,MAX(VHOSTHBA_NWWN) as VHOSTHBA_NWWN,MAX(VHOSTHBA_TYPE) as VHOSTHBA_TYPE from VHostHBAdapterProps left join  LUNMultiPath on LUNMultiPath.HBA_ID=VHOSTHBA_ID where VHOST_ID="+ vHostId +" group by VHOSTHBA_ID";
		//Select query for storage Adapters Details
		return qry;
	}

	public String getVirtualMachinesDetails(TimeObject timeObj,Long vHostId) {
		
		String vmStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
		String vmMemStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VMMemStats");
		
	    // Memory and CPU values are averaged over the window, and HOSTMEM_MB is (overhead KB +
	    // consumed KB) / 1024. For example, 2048 KB + 100352 KB gives 100 MB. The sort direction
	    // on NAME depends on the database so that the order comes out the same on both.
	    String qry = "select VMProperties.VM_ID,"
	    			+"VM_NAME,VMProperties.IPADDRESS AS VMPROP_IP,DISPLAYNAME,ManagedObject.NAME AS NAME,TopoObject.IPADDRESS AS TOBJ_IP,STATUSCHANGETIME,STATUS as MOSTATUS,OSTYPE,VMSTATUS,VM_HEARTBEAT_STATUS,VMProperties.POWER_STATE as VM_POWERSTATE,CPU_USAGEMHZ,VMTOOLS_VERSION,"
	    			+"COLLECTIONTIME,MEM_USAGEPERC,HOSTMEM_MB,VHOST_NAME,VHOST_DNS_NAME, "+castBooleanColumnAsInteger("MARKED_FOR_DELETE","MARKED_FOR_DELETE")+",ManagedObject.TYPE as TYPE from VMProperties left join (select MAX(VM_ID) as VM_ID,MAX(COLLECTIONTIME) "
	    			+"as COLLECTIONTIME,AVG(MEM_USAGEPERC) as MEM_USAGEPERC,((AVG(MEM_OVERHEADKB)+AVG(MEM_CONSUMEDKB))/1024) as HOSTMEM_MB from "+vmMemStatsTableName+" where COLLECTIONTIME>='"+timeObj.startTime+"' and COLLECTIONTIME<='"+timeObj.endTime
	    			+"' group by VM_ID) as memStats on memStats.VM_ID=VMProperties.VM_ID left join (select MAX(VM_ID) as VM_ID,AVG(CPU_USAGEMHZ) as CPU_USAGEMHZ,MAX(VMSTATUS) as VMSTATUS,MAX(VM_HEARTBEAT_STATUS) "
	    			+"as VM_HEARTBEAT_STATUS,MAX(VM_POWERSTATE) as VM_POWERSTATE from "+vmStatsTableName+" where COLLECTIONTIME>='"+timeObj.startTime+"' and COLLECTIONTIME<='"+timeObj.endTime+"' "
	    			+"group by VM_ID) as stats on stats.VM_ID=VMProperties.VM_ID left join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID left join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "
	    			+"left JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME JOIN VHostProps ON VHostProps.VHOST_ID=VMProperties.VHOST_ID where VMProperties.VHOST_ID="+vHostId+" ORDER BY MARKED_FOR_DELETE, NAME"+(isPgsql ? "" : " DESC");
		return qry;
	}
	
	public String getResourceAllocationDetails() {
		// The single VHOST_ID placeholder must be bound by the caller. As in
		// getVirtualMachinesDetails, DESC is added only when the database is not Postgres.
		String qry = "select  VM_ID,DISPLAYNAME,NAME,OSTYPE,CPU_RESERVATIONMHZ,CPU_SHARE_VALUE,CPU_LIMITMHZ,MEM_RESERVATIONMB,MEM_SHARE_VALUE,MEM_LIMITMB,VM_NAME,POWER_STATE,"
				    +"ManagedObject.TYPE as TYPE from VResSharingRules join VMProperties on VResSharingRules.ENTITY_ID=VMProperties.VM_ID left join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID "
				    +"left join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where VHOST_ID=? ORDER BY NAME"+(isPgsql ? "" : " DESC");
		// Select query for Resource Allocation
		return qry;
	}	

	public String getNextPollTimeQry(String moName) {
		String qry ="SELECT TIMEVAL, NAME FROM PolledData WHERE NAME='stat' AND PARENTOBJ = '"+escapeSqlLiteral(moName) +"'";
		return qry;
	}
	
	public String getVMMemStatsInfoQuery(String startDate, String endDate) {
		String vmMemStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VMMemStats");
		// Returns null if the current VMMemStats table cannot be resolved, so callers must check
		// for null before running the query.
		if(vmMemStatsTableName==null) {
			return null;
		}
		// latest is each VM's row at its newest COLLECTIONTIME within the range, and lasthr is
		// each VM's average over the same range. Both divide MEM_USAGEPERC by 100, so 75 becomes
		// 0.75.
		String memStatsQry = "SELECT * FROM (SELECT VMProperties.VHOST_ID,VMProperties.VM_ID,vmms.COLLECTIONTIME,"
				+ "CAST((vmms.MEM_USAGEPERC/100) AS DECIMAL(15,2)) AS LATEST_MEM_USG FROM VMProperties "
				+ "LEFT JOIN "+vmMemStatsTableName+" AS vmms ON VMProperties.VM_ID=vmms.VM_ID, "
				+ "(SELECT MAX(COLLECTIONTIME) AS maxt,MAX(VM_ID) as VM_ID FROM "+vmMemStatsTableName+" AS memT "
					+ "WHERE memT.COLLECTIONTIME >= '"+escapeSqlLiteral(startDate)+"' AND memT.COLLECTIONTIME <= '"+escapeSqlLiteral(endDate)+"'  GROUP BY VM_ID) rslt "
				+ "WHERE vmms.VM_ID=rslt.VM_ID AND vmms.COLLECTIONTIME=rslt.maxt) AS latest "
				+ "LEFT JOIN (SELECT MAX(VMProperties.VM_ID) as VM_ID, CAST(AVG(vmms.MEM_USAGEPERC/100) AS DECIMAL(15,2)) AS LAST_HR_MEM_USG "
				+ "FROM VMProperties,"+vmMemStatsTableName+"  AS vmms WHERE VMProperties.VM_ID=vmms.VM_ID "
				+ "AND vmms.COLLECTIONTIME >= '"+escapeSqlLiteral(startDate)+"' AND vmms.COLLECTIONTIME <= '"+escapeSqlLiteral(endDate)+"' GROUP BY VM_ID) "
						+ "AS lasthr ON latest.VM_ID=lasthr.VM_ID;";
		//Select query to get vm mem info 
		return memStatsQry;
	}

	/**
	 * Doubles every single quote so the value stays one SQL string literal when put between
	 * quotes; a null input gives null back, which would end up in the query as the text null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
