package com.calvodex.opmanager.vservers.reports;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class VMMonitorQueryGenerator {
	private static boolean isPgsql = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
	public String getVMStatsInfoQuery(String  startTime,String endTime,final Long siteID){
		String vmStatsTable = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
		if(vmStatsTable==null){ return null;}
		String vmStatsQry = "SELECT * FROM "+
				"(SELECT VMProperties.VHOST_ID,VMProperties.VM_ID,vms.COLLECTIONTIME,vms.VMSTATUS,vms.VM_RUNNINGSTATE,vms.VM_HEARTBEAT_STATUS,vms.VM_POWERSTATE,"+
				"CAST(vms.CPU_USAGEPERC/100 AS DECIMAL(6,2)) AS LATEST_CPU_USG,CAST(vms.NETWORK_USAGE_KBPS AS DECIMAL(15,2)) AS LATEST_NW_USG,CAST(vms.DISK_USAGE_KBPS AS DECIMAL(15,2)) AS LATEST_DISK_USG"+
				" FROM VMProperties LEFT JOIN " +vmStatsTable+" AS vms ON VMProperties.VM_ID=vms.VM_ID, "+
				"(SELECT MAX(COLLECTIONTIME) AS maxt,MAX(VM_ID) as VM_ID FROM "+vmStatsTable+" AS vmTabl WHERE vmTabl.COLLECTIONTIME >= '"+startTime+"' AND vmTabl.COLLECTIONTIME <= '"+endTime+"'"+
				" GROUP BY VM_ID) rslt WHERE VMProperties.VM_ID=rslt.VM_ID AND vms.COLLECTIONTIME=rslt.maxt) "+
				"AS latest LEFT JOIN "+
				"(SELECT MAX(VMProperties.VM_ID) as VM_ID,CAST(AVG(vms.CPU_USAGEPERC)/100 AS DECIMAL(6,2)) AS LAST_HR_CPU_USG, CAST(AVG(vms.NETWORK_USAGE_KBPS) AS DECIMAL(15,2)) AS LAST_HR_NW_USG, CAST(AVG(vms.DISK_USAGE_KBPS) AS DECIMAL(15,2)) AS LAST_HR_DISK_USG"+
				" FROM VMProperties,"+vmStatsTable+" AS vms WHERE VMProperties.VM_ID=vms.VM_ID AND vms.COLLECTIONTIME >= '"+startTime+"' AND vms.COLLECTIONTIME <= '"+endTime+"'"+
				" GROUP BY VM_ID) AS lasthr ON latest.VM_ID=lasthr.VM_ID;";
		return vmStatsQry;
	}
	
	public String getVMStatsInfoQuery(TimeObject timeObj, int startVInd, int viewLen, int totVMs,final Long siteID, String sortOrder, String orderByColumn){
		String vmStatsTable = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
		if(vmStatsTable==null){ return null;}
		String siteIDwhereclause = "";
		if(siteID!=null && siteID!=0l){ siteIDwhereclause = " where mo.SITEID="+siteID; }
		String moNameCol_forUniqueSort = "MODISNAME";
		List<String> orderByColumnLst = new ArrayList<String>();
		orderByColumnLst.add(orderByColumn);
		if(!moNameCol_forUniqueSort.equalsIgnoreCase(orderByColumn)){
			orderByColumnLst.add(moNameCol_forUniqueSort);
		}
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String qry = getPrefixForPagination(viewLen, totVMs, startVInd)
				+ " VM_ID,VHOST_ID,VM_NAME,VM_DNSNAME,IPADDRESS,OSNAME,OSTYPE,VHOST_NAME," +
				"vmProps.STATUS,MONAME,MODISNAME,vmProps.MOID,vmProps.STATUSCHANGETIME,vmProps.STATUSUPDATETIME,CONNECTION_STATE,VM_POWERSTATE," +
				"VM_ID_STATE,STATE_COL_TIME,VMSTATUS,VM_RUNNINGSTATE,VM_HEARTBEAT_STATUS,VM_ID_STATS," +
				"LAST_HR_CPU_USG,LAST_HR_MEM_USG,LAST_HR_NW_USG,LAST_HR_DISK_USG,mo.DISPLAYNAME as HOSTDISPNAME,TOBJ_IP, MARKED_FOR_DELETE,mo.NAME as HOSTMONAME,mo.TYPE as TYPE "+
				"FROM (SELECT vmp.VM_ID,vmp.VHOST_ID,vmp.VM_NAME,vmp.VM_DNSNAME,vmp.IPADDRESS,vmp.OSNAME,vmp.OSTYPE,VHostProps.VHOST_NAME,mo.STATUS," +
				"mo.NAME AS MONAME,mo.DISPLAYNAME AS MODISNAME,mo.MOID,mo.STATUSCHANGETIME,mo.STATUSUPDATETIME," +
				"CASE WHEN vmp.CONNECTION_STATE=0 THEN 'Connected' "+
				"ELSE CASE WHEN vmp.CONNECTION_STATE=1 THEN 'Disconnected' " +
				"ELSE CASE WHEN vmp.CONNECTION_STATE=2 THEN 'In Accessible' " +
				"ELSE CASE WHEN vmp.CONNECTION_STATE=3 THEN 'Invalid' " +
				"ELSE CASE WHEN vmp.CONNECTION_STATE=4 THEN 'Orphaned' " +
				"END END END END END AS CONNECTION_STATE," +
				"CASE WHEN vmp.POWER_STATE=0 THEN 'Powered Off' "+
				"ELSE CASE WHEN vmp.POWER_STATE=1 THEN 'Powered On' " +
				"ELSE CASE WHEN vmp.POWER_STATE=2 THEN 'Suspended' "+
				"ELSE 'Unknown' END END END AS VM_POWERSTATE,"+
				"TopoObject.IPADDRESS AS TOBJ_IP, "+castBooleanColumnAsInteger("MARKED_FOR_DELETE","MARKED_FOR_DELETE")+
				" FROM VMProperties AS vmp INNER JOIN VHostProps ON VHostProps.VHOST_ID=vmp.VHOST_ID "+
				"LEFT JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=vmp.VM_ID "+
				"JOIN ManagedObject AS mo ON mo.MOID=VIEntityMOMap.MO_ID "+
				"LEFT JOIN TopoObject ON mo.NAME=TopoObject.NAME " + siteIDwhereclause +" ) AS vmProps"+
				" INNER JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=vmProps.VHOST_ID "+
				"LEFT JOIN ManagedObject AS mo ON mo.MOID=VIEntityMOMap.MO_ID "+
				"LEFT JOIN "+
				"(SELECT VMProperties.VM_ID AS VM_ID_STATE,vms.COLLECTIONTIME AS STATE_COL_TIME,vms.VMSTATUS," +
				"CASE WHEN vms.VM_RUNNINGSTATE=0 THEN 'Running' " +
				"ELSE CASE WHEN vms.VM_RUNNINGSTATE=1 THEN 'Shutting Down' " +
				"ELSE CASE WHEN vms.VM_RUNNINGSTATE=2 THEN 'Resetting' " +
				"ELSE CASE WHEN vms.VM_RUNNINGSTATE=3 THEN 'Standby' " +
				"ELSE CASE WHEN vms.VM_RUNNINGSTATE=4 THEN 'Not Running' " +
				"ELSE 'Unknown' END END END END END AS VM_RUNNINGSTATE,vms.VM_HEARTBEAT_STATUS"+
				" FROM VMProperties LEFT JOIN " +vmStatsTable+" AS vms ON VMProperties.VM_ID=vms.VM_ID, "+
				"(SELECT MAX(COLLECTIONTIME) AS maxt,MAX(VM_ID) as VM_ID FROM "+vmStatsTable+" AS vmTabl WHERE vmTabl.COLLECTIONTIME >= '"+startTime+"' AND vmTabl.COLLECTIONTIME <= '"+endTime+"'"+
				" GROUP BY VM_ID) rslt WHERE VMProperties.VM_ID=rslt.VM_ID AND vms.COLLECTIONTIME=rslt.maxt) "+
				"AS latest ON vmProps.VM_ID=latest.VM_ID_STATE "+
				"LEFT JOIN "+
				"(SELECT MAX(VMProperties.VM_ID) AS VM_ID_STATS,CAST(AVG(vms.CPU_USAGEPERC) AS DECIMAL(6,2)) AS LAST_HR_CPU_USG,CAST(AVG(vms.MEM_USAGEPERC) AS DECIMAL(6,2)) AS LAST_HR_MEM_USG, "+
				"CAST(AVG(vms.NETWORK_USAGE_KBPS) AS DECIMAL(15,2)) AS LAST_HR_NW_USG, CAST(AVG(vms.DISK_USAGE_KBPS) AS DECIMAL(15,2)) AS LAST_HR_DISK_USG"+
				" FROM VMProperties,"+vmStatsTable+" AS vms WHERE VMProperties.VM_ID=vms.VM_ID AND vms.COLLECTIONTIME >= '"+startTime+"' AND vms.COLLECTIONTIME <= '"+endTime+"'"+
				" GROUP BY vms.VM_ID) AS lasthr ON latest.VM_ID_STATE=lasthr.VM_ID_STATS "+
				getSuffixForPagination(orderByColumnLst,sortOrder,startVInd,viewLen);
		return qry;
	}
	public String getVHostStatsInfoQuery(TimeObject timeObj, int startHInd, int viewLen, int totVHs, Long siteID, String sortOrder, String orderByColumn){
		String vhStatsTable = VMMonitorDataArchiverUtil.getCurrentTable("VHostStats");
		if(vhStatsTable == null) {return null;}
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String siteIDwhereclause = "";
		if(siteID != null && siteID != 0L){ siteIDwhereclause = " where mo.SITEID="+siteID; }
		String moNameCol_forUniqueSort = "MODISNAME";
		List<String> orderByColumnLst = new ArrayList<>();
		orderByColumnLst.add(orderByColumn);
		if(!moNameCol_forUniqueSort.equalsIgnoreCase(orderByColumn)){
			orderByColumnLst.add(moNameCol_forUniqueSort);
		}
		String qry;
		qry = new StringBuilder()
			.append(getPrefixForPagination(viewLen, totVHs, startHInd))
			.append(" VHOST_ID, VHOST_NAME, VHOST_DNS_NAME, vhProps.STATUS, MONAME, MODISNAME, vhProps.MOID, vhProps.TYPE, ")
			.append("vhProps.STATUSCHANGETIME, vhProps.STATUSUPDATETIME, CONNECTION_STATUS, VM_POWERSTATE, ")
			.append("STATE_COL_TIME, LAST_HR_CPU_USG, LAST_HR_MEM_USG, LAST_HR_NW_USG, LAST_HR_DISK_USG, ")
			.append("mo.DISPLAYNAME as HOSTDISPNAME, TOBJ_IP, VENDOR_NAME ")
			.append("FROM ( ")
			.append("SELECT vhp.VHOST_ID, vhp.VHOST_NAME, vhp.VHOST_DNS_NAME, vhp.VENDOR_NAME, mo.STATUS, mo.NAME AS MONAME, mo.DISPLAYNAME AS MODISNAME, ")
			.append("mo.MOID, mo.TYPE, mo.STATUSCHANGETIME, mo.STATUSUPDATETIME, ")
			.append("CASE WHEN vhp.CONNECTION_STATUS=").append(0).append(" THEN 'Connected' ")
			.append("ELSE CASE WHEN vhp.").append("CONNECTION_STATUS").append("=").append(1).append(" THEN 'Disconnected' ")
			.append("ELSE CASE WHEN vhp.").append("CONNECTION_STATUS").append("=").append(2).append(" THEN 'In Accessible' ")
			.append("END END END AS CONNECTION_STATUS, ").append("CASE WHEN vhp.POWER_STATE=").append(1).append(" THEN 'Powered Off' ")
			.append("ELSE CASE WHEN vhp.").append("POWER_STATE").append("=").append(0).append(" THEN 'Powered On' ")
			.append("ELSE CASE WHEN vhp.").append("POWER_STATE").append("=").append(2).append(" THEN 'StandBy' ")
			.append("ELSE 'Unknown' END END END AS VM_POWERSTATE, TopoObject.IPADDRESS AS TOBJ_IP ")
			.append("FROM VHostProps AS vhp INNER JOIN VHostProps ON VHostProps.VHOST_ID=vhp.VHOST_ID ")
			.append("LEFT JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=vhp.VHOST_ID ")
			.append("INNER JOIN ManagedObject AS mo ON mo.MOID=VIEntityMOMap.MO_ID ")
			.append("LEFT JOIN TopoObject ON mo.NAME=TopoObject.NAME ").append(siteIDwhereclause)
			.append(") AS vhProps ")
			.append("INNER JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=vhProps.VHOST_ID ")
			.append("LEFT JOIN ManagedObject AS mo ON mo.MOID=VIEntityMOMap.MO_ID ")
			.append("LEFT JOIN ( ")
			.append("SELECT MAX(VHostProps.VHOST_ID) AS VM_ID_STATS, MAX(COLLECTIONTIME) AS STATE_COL_TIME, ")
			.append("CAST(AVG(vhstat.AVG_CPUUSAGE_PERC) AS DECIMAL(6,2)) AS LAST_HR_CPU_USG, ")
			.append("CAST(AVG(vhstat.MEM_UTILPERC) AS DECIMAL(6,2)) AS LAST_HR_MEM_USG, ")
			.append("CAST(AVG(vhstat.NET_USAGE_KBPS) AS DECIMAL(15,2)) AS LAST_HR_NW_USG, ")
			.append("CAST(AVG(vhstat.DISK_USAGE_KBPS) AS DECIMAL(15,2)) AS LAST_HR_DISK_USG ")
			.append("FROM VHostProps, ").append(vhStatsTable).append(" AS vhstat ")
			.append("WHERE VHostProps.VHOST_ID=vhstat.VHOST_ID AND vhstat.COLLECTIONTIME >= '").append(startTime).append("' ")
			.append("AND vhstat.COLLECTIONTIME <= '").append(endTime).append("' ")
			.append("GROUP BY vhstat.VHOST_ID ) AS lasthr ON vhProps.VHOST_ID=lasthr.VM_ID_STATS ")
			.append(getSuffixForPagination(orderByColumnLst, sortOrder, startHInd, viewLen)).toString();
		return qry;
	}
	
	
	public String getPrefixForPagination(int viewLen, int totVMs, int startInd){
		return "SELECT ";
	}
	
	public String getSuffixForPagination(List<String> orderByColumnLst, String sortOrder, int startInd,int viewLen){
		String orderByColumns = "";int cnt = 0;
		for(String colName: orderByColumnLst){
			if(cnt>0){ orderByColumns += ", "; }
			orderByColumns += colName +" "+sortOrder;
			cnt++;
		}
		return " Order By "+orderByColumns+" LIMIT " + viewLen + " OFFSET " + startInd;
	}
	
	
	/** 
	 * Returns an expression that formats the time column down to the minute
	 * for time unit 12; for any other time unit an empty string is returned.
	 * @param timeColumn
	 * @param timeUnit
	 * @return
	 */
	public String getGroupByExpression(String timeColumn, int timeUnit) {
		String expression = "";
		if (timeUnit == 12 && isPgsql) {
			expression = "to_char(" + timeColumn + ",'YYYY-MM-DD HH24:MI')";
		} else if (timeUnit == 12 && !isPgsql) {
			expression = "DATE_FORMAT(" + timeColumn + ",'%Y-%m-%d %H:%i')";
		}
		return expression;
	}
	
	public String getGroupByExpForStackedChart(String time_column_name, final TimeObject timeObj) {
		String groupByExp = "";
		if(isPgsql){
			groupByExp = "CAST(date_trunc('hour', "+time_column_name+") + interval '5 minutes' * ((cast(to_char("+time_column_name+",'mi') as integer)/5)+1) as TIMESTAMP) ";
		}else{
			groupByExp = "CAST(DATE_ADD(DATE_FORMAT("+time_column_name+",'%Y-%m-%d %H'), Interval 5*((MINUTE("+time_column_name+"))DIV 5 +1) MINUTE) as DATETIME) ";
		}
		return groupByExp;
	}
	
	public String getVMDataStoreDetails(final TimeObject timeObj, final Long vmId){
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String vmQry = "";
		if(isPgsql){
			vmQry = "SELECT "+
					"hai.UPD_TIME AS LAST_UPDATED_TIME,VDatastoreProps.VHOST_ID,DATASTORE_NAME,"+
					"CASE WHEN CONNECTION_STATUS=true THEN 5 ELSE 1 END AS CONNECTION_STATUS,"+
					"NAS_REMOTE_HOST,NAS_REMOTE_PATH,MOUNT_LOCATION,"+
					"CASE WHEN FILESYSTEM_TYPE=0 THEN 'VMFS' ELSE "+
					"CASE WHEN FILESYSTEM_TYPE=1 THEN 'NFS' ELSE "+
					"CASE WHEN FILESYSTEM_TYPE=2 THEN 'CIFS' END END END AS FILESYSTEM_TYPE,"+
					"hai.CAPACITY_GB AS CAPACITY_GB,hai.FREESPACE_GB AS FREESPACE_GB "+
					"FROM VDatastoreProps JOIN VMDatastoreMap ON VMDatastoreMap.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID "+
					"LEFT JOIN "+
					"(SELECT MAX(LAST_UPDATED_TIME) AS UPD_TIME,ROUND(AVG(VDatastoreProps.CAPACITY_MB/1024),0) AS CAPACITY_GB,ROUND(AVG(VDatastoreProps.FREESPACE_MB/1024),0) AS FREESPACE_GB,MAX(VDATASTORE_ID) as VDATASTORE_ID FROM VDatastoreProps "+
					"WHERE VDatastoreProps.LAST_UPDATED_TIME >= '"+startTime+"' AND VDatastoreProps.LAST_UPDATED_TIME <= '"+endTime+"' "+
					"GROUP BY VDATASTORE_ID) AS hai ON hai.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID "+
					"WHERE VMDatastoreMap.VM_ID="+vmId;
		}else{
			vmQry = "SELECT "+
					"hai.UPD_TIME AS LAST_UPDATED_TIME,VDatastoreProps.VHOST_ID,DATASTORE_NAME,"+
					"CASE WHEN CONNECTION_STATUS=1 THEN 5 ELSE 1 END AS CONNECTION_STATUS," +
					"NAS_REMOTE_HOST,NAS_REMOTE_PATH,MOUNT_LOCATION,"+
					"CASE WHEN FILESYSTEM_TYPE=0 THEN 'VMFS' ELSE "+
					"CASE WHEN FILESYSTEM_TYPE=1 THEN 'NFS' ELSE "+
					"CASE WHEN FILESYSTEM_TYPE=2 THEN 'CIFS' END END END AS FILESYSTEM_TYPE,"+
					"hai.CAPACITY_GB AS CAPACITY_GB,hai.FREESPACE_GB AS FREESPACE_GB "+
					"FROM VDatastoreProps JOIN VMDatastoreMap ON VMDatastoreMap.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID "+
					"LEFT JOIN "+
					"(SELECT MAX(LAST_UPDATED_TIME) AS UPD_TIME,ROUND(AVG(VDatastoreProps.CAPACITY_MB/1024),0) AS CAPACITY_GB,ROUND(AVG(VDatastoreProps.FREESPACE_MB/1024),0) AS FREESPACE_GB,MAX(VDATASTORE_ID) as VDATASTORE_ID FROM VDatastoreProps "+
					"WHERE VDatastoreProps.LAST_UPDATED_TIME >= '"+startTime+"' AND VDatastoreProps.LAST_UPDATED_TIME <= '"+endTime+"' "+
					"GROUP BY VDATASTORE_ID) AS hai ON hai.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID "+
					"WHERE VMDatastoreMap.VM_ID="+vmId;
		}
		return vmQry;
	}
}
