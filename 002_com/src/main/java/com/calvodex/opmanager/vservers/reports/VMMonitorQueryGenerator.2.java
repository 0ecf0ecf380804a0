package com.calvodex.opmanager.vservers.reports;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Builds SQL report queries for VM CPU and host disk metrics and runs them through the query helpers.
 */
public class VMMonitorQueryGenerator
{
    /**
     * Read once when the class loads, so every query built here uses the quoting style of the
     * database configured at that moment.
     */
    private static boolean isPgsql = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
	
	/**
	 * Builds one row per CPU of the VM, or per CPU and time bucket, with AVG, MAX and MIN of the
	 * column named by COL_NAME, aliased with COL_ALIAS as AVG_, MAX_ and MIN_ prefixes. Both
	 * values go straight into the SQL text, so they must be plain column names.
	 */
	public Map getVMCPUMetrics(TimeObject timeObj,String vmID,boolean getAggregateVal,Map<String,String> colProps,boolean topReport)
	{
		DynatableExtendedQueryObject dynatableQueryObject = new DynatableExtendedQueryObject();
		dynatableQueryObject.setTableName("VMCPUStats");
		dynatableQueryObject.setTimeObject(timeObj);
		
		String metricColName = colProps.get("COL_NAME");
		String metricColAlias = colProps.get("COL_ALIAS");
		
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)",timeObj);
		String groupByPrefix = "";
		String groupByCol = "";
		
		// With getAggregateVal true the grouping is by CPU alone, giving one summary row per CPU
		// over the whole range. Otherwise rows are also split by the time expression.
		if(!getAggregateVal)
		{
			groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME",timeObj) +",";
		}
		
		List param = new ArrayList();
		
		String topQry = "";
		
		// The top report keeps only the 15 CPUs with the highest average of the metric, through an
		// inner join on CPU_ID. Without it every CPU of the VM is returned.
		if(topReport){	
			// The time bounds are written into the text as literals and both ends are inclusive.
			// Only VM_ID is bound as a parameter.
			String innerQry = "select "+ getLimitPrefix(15)+" MAX(CPU_ID) as CPU_ID,MAX("+metricColName+") as "+metricColName+" from (select $tableName.CPU_ID,"+metricColName+" from $tableName JOIN VMCPUInstance ON VMCPUInstance.CPU_ID = $tableName.CPU_ID  WHERE $tableName.COLLECTIONTIME >= '"+startTime+"' AND $tableName.COLLECTIONTIME <= '"+endTime+"' AND VM_ID=?) as innerTempTable group by CPU_ID order by AVG("+metricColName+") desc "+getLimitSuffix(15);
		
			// Each bound value is passed as "value~Type". This one fills the ? in the inner query.
			// Both ? marks take the same vmID, so the order of the adds doesn't matter, but their
			// count must equal the number of ? marks: two with topReport, one without.
			param.add(vmID+"~"+"Long");
		
			dynatableQueryObject.setInnerQuery(innerQry);
			
			String innerunionQuery = dynatableQueryObject.getQuery();
		
			topQry = "INNER JOIN ("+innerunionQuery +") AS innerTable on innerTable.CPU_ID=tempTable.CPU_ID"; 
		}
		
		// The alias is quoted as "COLLECTIONTIME" so its case survives on PostgreSQL, which folds
		// unquoted names to lower case.
		String unionQueryTemplate = "select "+grpByExpression+" as \"COLLECTIONTIME\",MAX(VM_ID) as VM_ID,MAX(VM_NAME) as VM_NAME,MAX(tempTable.CPU_ID) as CPU_ID,MAX(CPU_NAME) as CPU_NAME, CAST(AVG(tempTable."+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+", CAST(MAX(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+", CAST(MIN(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+" from ( select COLLECTIONTIME,VMProperties.VM_ID AS VM_ID,VMProperties.VM_NAME AS VM_NAME,VMCPUInstance.CPU_ID AS CPU_ID,CPU_NAME,"+metricColName+" from $tableName join VMCPUInstance on VMCPUInstance.CPU_ID = $tableName.CPU_ID join VMProperties on VMProperties.vm_id = VMCPUInstance.vm_id where VMProperties.vm_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"') as tempTable "+topQry+" group by "+groupByPrefix+"tempTable.CPU_ID ";
   		
   		param.add(vmID+"~"+"Long");
   		// The ORDER BY must name the alias the way the SELECT declared it, which means quoting it
   		// on PostgreSQL only. Results come out sorted by CPU, then by time.
   		if(isPgsql)
   		{
   			unionQueryTemplate+=" order by CPU_ID,\"COLLECTIONTIME\"";
   		}
   		else
   		{
   			unionQueryTemplate+=" order by CPU_ID,COLLECTIONTIME";
   		}
   		
   		dynatableQueryObject.setQuery(unionQueryTemplate);
   		
   		String unionQuery = dynatableQueryObject.getQuery();
    		
   		return getQueryDetails(unionQuery, param);
   		
	}
	
	/**
	 * Reports the VM's own CPU_USAGEPERC rather than per-CPU values. The time grouping here uses
	 * raw COLLECTIONTIME, not the stacked-chart expression, so a non-aggregate call returns one
	 * row per sample.
	 */
	public Map getVMCPUUsage(TimeObject timeObj,String vmID,boolean getAggregateVal)
	{
		DynatableExtendedQueryObject dynatableQueryObject = new DynatableExtendedQueryObject();
		dynatableQueryObject.setTableName("VMStats");
		dynatableQueryObject.setTimeObject(timeObj);
		
		String groupByPrefix = "";
		
		if(!getAggregateVal)
		{
			groupByPrefix = "COLLECTIONTIME,";
		}
		
		// DECIMAL(6,2) holds up to 9999.99, which is enough for a percentage. The joins to
		// VIEntityMOMap and ManagedObject supply DISPLAYNAME, and they drop VMs that have no
		// mapped managed object.
		String unionQueryTemplate = "select MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(VM_ID) as VM_ID,MAX(DISPLAYNAME) as VM_NAME,CAST(AVG(CPU_USAGEPERC) AS DECIMAL(6,2)) AS AVG_CPU_USAGEPERC, CAST(MAX(CPU_USAGEPERC) AS DECIMAL(6,2)) AS MAX_CPU_USAGEPERC,CAST(MIN(CPU_USAGEPERC) AS DECIMAL(6,2)) AS MIN_CPU_USAGEPERC from ( select COLLECTIONTIME,VMProperties.VM_ID AS VM_ID,VMProperties.VM_NAME AS VM_NAME,CPU_USAGEPERC from $tableName join VMProperties on VMProperties.vm_id = $tableName.vm_id where VMProperties.vm_id = ? and collectiontime >= '"+timeObj.startTime+"' and collectiontime <= '"+timeObj.endTime+"'  ) as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID  group by "+groupByPrefix+"VM_ID ";
   		
   		if(isPgsql)
   		{
   			unionQueryTemplate+=" order by \"COLLECTIONTIME\"";
   		}
   		else
   		{
   			unionQueryTemplate+=" order by COLLECTIONTIME";
   		}
   		
   		dynatableQueryObject.setQuery(unionQueryTemplate);
   		String unionQuery = dynatableQueryObject.getQuery();
   		
   		List param = new ArrayList();
   		// There is exactly one ? in this query, so exactly one parameter is added.
   		param.add(vmID+"~"+"Long");
   		
   		return getQueryDetails(unionQuery, param);
	}
	
	/**
	 * The host disk getters below differ only in the stats column they pass. Each one takes the
	 * top-10 form through the four-argument overload.
	 */
	public Map getHostDiskReadSpeed(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "READ_TRAFFIC_KBPS");
		colProps.put("COL_ALIAS", "READ_TRAFFIC_KBPS");
		
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps);
	}
	
	public Map getHostDiskWriteSpeed(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "WRITE_TRAFFIC_KBPS");
		colProps.put("COL_ALIAS", "WRITE_TRAFFIC_KBPS");
		
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps);
	}
	
	public Map getHostDiskNumRead(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "NO_OF_READS");
		colProps.put("COL_ALIAS", "NO_OF_READS");
		
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps);
	}
	
	public Map getHostDiskNumWrites(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "NO_OF_WRITES");
		colProps.put("COL_ALIAS", "NO_OF_WRITES");
		
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps);
	}
	
	public Map getHostDiskNumBusReset(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "NO_OF_BUSRESET");
		colProps.put("COL_ALIAS", "NO_OF_BUSRESET");
		
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps);
	}
	
	public Map getHostDiskNumAbort(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "NO_OF_ABORTS");
		colProps.put("COL_ALIAS", "NO_OF_ABORTS");
		
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps);
	}
	
	public Map getHostDiskTotReadLatency(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "TOTAL_READ_LATENCY");
		colProps.put("COL_ALIAS", "TOTAL_READ_LATENCY");
		
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps);
	}
	
	public Map getHostDiskTotWriteLatency(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "TOTAL_WRITE_LATENCY");
		colProps.put("COL_ALIAS", "TOTAL_WRITE_LATENCY");
		
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps);
	}
	
	/**
	 * Defaults topReport to true, so only the 10 disks with the highest average are reported.
	 */
	public Map getHostDiskMetrics(TimeObject timeObj,String hostID,boolean getAggregateVal,Map<String,String> colProps)
	{
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps,true);
	}
	
	/**
	 * Works like getVMCPUMetrics, but over host disks keyed by VHOSTDISK_ID. The top report limit
	 * here is 10 rather than 15.
	 */
	public Map getHostDiskMetrics(TimeObject timeObj,String hostID,boolean getAggregateVal,Map<String,String> colProps,boolean topReport)
	{
		String metricColName = colProps.get("COL_NAME");
		String metricColAlias = colProps.get("COL_ALIAS");
		
		DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
		queryObject.setTableName("VHostDiskStats");
		queryObject.setTimeObject(timeObj);
		
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;

		String groupByPrefix = "";
		String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)",timeObj);
		
		if(!getAggregateVal)
		{
			groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME",timeObj) +",";
		}
		
		String topQry = "";
		
		List param = new ArrayList();
		
		if(topReport){
			// Disks are ranked by the average of the metric within the same inclusive time window
			// as the outer query.
			String innerQry = "select "+getLimitPrefix(10)+" MAX(VHOSTDISK_ID) as VHOSTDISK_ID from (select VHostLunMapping.VHOSTDISK_ID,"+metricColName+" from $tableName  join VHostLunMapping on VHostLunMapping.VHOSTDISK_ID = $tableName.VHOSTDISK_ID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"') as innerTempTable group by  VHOSTDISK_ID order by AVG("+metricColName+") desc "+getLimitSuffix(10);
			
			// This fills the inner query's ? and must be added only when the inner query is
			// included in the SQL.
			param.add(hostID+"~"+"Long");
		
			queryObject.setInnerQuery(innerQry);
			
			String innerunionQuery = queryObject.getQuery();
			
			topQry = "INNER JOIN ("+innerunionQuery +") AS innerTable on innerTable.VHOSTDISK_ID=tempTable.VHOSTDISK_ID"; 
		}
		
		// The left joins keep disks that have no host properties or datastore extent. The inner
		// join to VDatastoreProps that follows, however, still drops rows without a datastore.
		String unionQueryTemplate = "select "+grpByExpression+" AS \"COLLECTIONTIME\",MAX(CANONICAL_NAME) as CANONICAL_NAME,MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(tempTable.VHOSTDISK_ID) as VHOSTDISK_ID,CAST(AVG("+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+",CAST(MAX("+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+",CAST(MIN("+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+",MAX(DISPLAYNAME) as VHOST_NAME from ( select VHOST_ID,VHostLunMapping.LUN_ID,VHostLunMapping.VHOSTDISK_ID as VHOSTDISK_ID,COLLECTIONTIME,CANONICAL_NAME,"+metricColName+" from $tableName  join VHostLunMapping on VHostLunMapping.VHOSTDISK_ID = $tableName.VHOSTDISK_ID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"' ) as tempTable "+topQry +" left join VHostProps on VHostProps.VHOST_ID=tempTable.VHOST_ID left join VDatastoreExtents on VDatastoreExtents.LUN_ID=tempTable.LUN_ID join VDatastoreProps on VDatastoreProps.VDATASTORE_ID= VDatastoreExtents.VDATASTORE_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+groupByPrefix+" tempTable.VHOSTDISK_ID ";
		
		// This fills the ? of the outer tempTable subquery.
		param.add(hostID+"~"+"Long");
		
		if(isPgsql)
   		{
   			unionQueryTemplate+=" order by VHOSTDISK_ID,\"COLLECTIONTIME\"";
   		}
   		else
   		{
   			unionQueryTemplate+=" order by VHOSTDISK_ID,COLLECTIONTIME";
   		}
   		
		queryObject.setQuery(unionQueryTemplate);
		String query = queryObject.getQuery();
		
		return getQueryDetails(query,param);
	}

	/**
	 * Defaults topReport to true, so only the 10 datastores with the highest average are reported.
	 */
	public Map getHostDatastoreMetrics(TimeObject timeObj,String hostID,boolean getAggregateVal,Map<String,String> colProps)
	{
		return getHostDatastoreMetrics(timeObj,hostID,getAggregateVal,colProps,true);
	}
	
	/**
	 * Same shape as the host disk query, keyed by VDATASTORE_ID over VHostDatastoreStats.
	 */
	public Map getHostDatastoreMetrics(TimeObject timeObj,String hostID,boolean getAggregateVal,Map<String,String> colProps,boolean topReport)
	{
		String metricColName = colProps.get("COL_NAME");
		String metricColAlias = colProps.get("COL_ALIAS");
		
		DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
		queryObject.setTableName("VHostDatastoreStats");
		queryObject.setTimeObject(timeObj);
		
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;

		String groupByPrefix = "";
		String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)",timeObj);
		
		if(!getAggregateVal)
		{
			groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME",timeObj) +",";
		}
		
		String topQry = "";
		
		List param = new ArrayList();
		
		if(topReport){	
			String innerQry = "select "+getLimitPrefix(10)+" MAX(VDATASTORE_ID) as VDATASTORE_ID from (select VDatastoreProps.VDATASTORE_ID,"+metricColName+" from $tableName  join VDatastoreProps on VDatastoreProps.VDATASTORE_ID = $tableName.VDATASTORE_ID where VHOST_ID = ? and COLLECTIONTIME >= '"+startTime+"' and collectiontime <= '"+endTime+"') as innerTempTable group by  VDATASTORE_ID order by AVG("+metricColName+") desc "+getLimitSuffix(10);
			
			// Both ? marks take the same hostID, so the order of the adds does not change the
			// bound values.
			param.add(hostID+"~"+"Long");
		
			queryObject.setInnerQuery(innerQry);
			
			String innerunionQuery = queryObject.getQuery();
		
			topQry = "INNER JOIN ("+innerunionQuery +") AS innerTable on innerTable.VDATASTORE_ID=tempTable.VDATASTORE_ID"; 
		}
			
		
		String unionQueryTemplate = "select "+grpByExpression+" AS \"COLLECTIONTIME\",MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(tempTable.VDATASTORE_ID) as VDATASTORE_ID,CAST(AVG("+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+",CAST(MAX("+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+",CAST(MIN("+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+",MAX(DISPLAYNAME) as VHOST_NAME from ( select VHOST_ID,VDatastoreProps.VDATASTORE_ID as VDATASTORE_ID,COLLECTIONTIME,"+metricColName+" from $tableName  join VDatastoreProps on VDatastoreProps.VDATASTORE_ID = $tableName.VDATASTORE_ID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"' and "+metricColAlias+" is not NULL) as tempTable "+topQry +" left join VDatastoreProps on VDatastoreProps.VDATASTORE_ID=tempTable.VDATASTORE_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+groupByPrefix+" tempTable.VDATASTORE_ID ";
		
		if(isPgsql)
   		{
   			unionQueryTemplate+=" order by VDATASTORE_ID,\"COLLECTIONTIME\"";
   		}
   		else
   		{
   			unionQueryTemplate+=" order by VDATASTORE_ID,COLLECTIONTIME";
   		}
   		
		param.add(hostID+"~"+"Long");

		queryObject.setQuery(unionQueryTemplate);
		
		String query = queryObject.getQuery();
		
		return getQueryDetails(query, param);

	}
	
	/**
	 * Host-level disk usage, grouped by host and, when not aggregated, also by time bucket. Unlike
	 * the other queries it returns a SUM column alongside AVG, MAX and MIN.
	 */
	public Map getHostDiskUsage(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
		queryObject.setTableName("VHostStats");
		queryObject.setTimeObject(timeObj);
		
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;

		String groupByPrefix = "";
		String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)",timeObj);
		
		if(!getAggregateVal)
		{
			groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME",timeObj) +",";
		}
		
		// "TIME" carries the stacked-chart expression, while "COLLECTIONTIME" is the latest raw
		// sample in the group. Sorting uses the latter.
		String qry = "select VHOST_ID,"+grpByExpression+"AS \"TIME\", MAX(COLLECTIONTIME) AS \"COLLECTIONTIME\",MAX(DISPLAYNAME) as VHOST_NAME,CAST(AVG(DISK_USAGE_KBPS) AS DECIMAL(15,2)) AS AVG_DISK_USAGE_KBPS,CAST(MAX(DISK_USAGE_KBPS) AS DECIMAL(15,2)) AS MAX_DISK_USAGE_KBPS,CAST(MIN(DISK_USAGE_KBPS) AS DECIMAL(15,2)) AS MIN_DISK_USAGE_KBPS,SUM(DISK_USAGE_KBPS) AS SUM_DISK_USAGE_KBPS from ( select VHostProps.VHOST_ID,VHOST_NAME,COLLECTIONTIME,DISK_USAGE_KBPS from $tableName join VHostProps on VHostProps.VHOST_ID = $tableName.VHOST_ID  where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' ) as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+groupByPrefix+" VHOST_ID ";
		
		if(isPgsql)
   		{
   			qry+=" order by \"COLLECTIONTIME\"";
   		}
   		else
   		{
   			qry+=" order by COLLECTIONTIME";
   		}
		
		queryObject.setQuery(qry);
    		
		String unionQuery = queryObject.getQuery();
    		
		List param = new ArrayList();
		param.add(hostID+"~"+"Long");
    		
		return getQueryDetails(unionQuery, param);
	}
	
	/**
	 * The per-VM getters pass column names that belong to the table used by
	 * getHostDiskMetricsPerVM, not to VHostDiskStats.
	 */
	public Map getHostDiskReadSpeedPerVM(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "READ_KBPS");
		colProps.put("COL_ALIAS", "READ_KBPS");
		
		return getHostDiskMetricsPerVM(timeObj,hostID,getAggregateVal,colProps);
	}

	public Map getHostDiskWriteSpeedPerVM(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "WRITE_KBPS");
		colProps.put("COL_ALIAS", "WRITE_KBPS");
		
		return getHostDiskMetricsPerVM(timeObj,hostID,getAggregateVal,colProps);
	}
	
	public Map getHostDiskNumReadRequestPerVM(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "NUM_READ");
		colProps.put("COL_ALIAS", "NUM_READ");
		
		return getHostDiskMetricsPerVM(timeObj,hostID,getAggregateVal,colProps);
	}

}
