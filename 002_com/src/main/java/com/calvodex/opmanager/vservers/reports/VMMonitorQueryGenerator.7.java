package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Builds SQL report queries for VM and host network and memory metrics.
 */
public class VMMonitorQueryGenerator {
	/**
	 * Read once when the class loads, so every query built here uses the dialect of the database
	 * seen at startup.
	 */
	private static boolean isPgsql = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");

	public Map getHostNetworkMetricsByVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps, boolean topReport) 
	{
		String mertricColumnName = colProps.get("COL_NAME");
		String metricColumnSelectName = colProps.get("COL_ALIAS");
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName("VMNICStats");
		queryObj.setTimeObject(timeObj);
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String upperPrefix = "";
		// The outer SELECT uses the bucket over MAX(COLLECTIONTIME), because when totals are
		// aggregated COLLECTIONTIME is not in GROUP BY and must appear inside an aggregate.
		String grpByExpOutside = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
		// Without aggregation the time bucket is added to GROUP BY, giving one row per bucket per
		// VM. With aggregation there is one row per VM for the whole range. The trailing comma
		// joins the bucket to the entity id that always follows it.
		if(!getAggregateVal)
		{
			upperPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+",";
		}
		String grpByExp = getGroupByExpression("COLLECTIONTIME", 12);
		List param=new ArrayList();
		String queryOnInner = "";
		if(topReport)
		{
			// Ranks VMs on this host by the average of their per-interval totals. The inner SUM
			// first adds up all NICs of one VM in the same group. For example, NICs reading 3 and
			// 5 in one interval count as 8 for that VM. The same limit value, 10, goes to both the
			// prefix and the suffix helper.
			String innerQuery = "select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID,MAX("+mertricColumnName+") as "+mertricColumnName+" from (select MAX(VMProperties.VM_ID) as VM_ID,SUM("+mertricColumnName+") as "+mertricColumnName+" from $tableName join VMNICProps on VMNICProps.VMNIC_ID =  $tableName.VMNIC_ID join VMProperties on VMProperties.VM_ID = VMNICProps.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' group by "+grpByExp+",VMProperties.VM_ID)as innerTempTable group by VM_ID order by AVG("+mertricColumnName+") desc "+getLimitSuffix(10);
			param.add(hostId+"~"+"Long");
			queryObj.setInnerQuery(innerQuery);
			// The inner SQL is taken from getQuery right after setInnerQuery. This must happen
			// before setQuery below gives the same object the outer query.
			String queryOnInnerPart = queryObj.getQuery();
			// The INNER JOIN keeps only rows whose VM_ID appears in the ranked list, so the outer
			// result covers just those VMs.
			queryOnInner = "INNER JOIN ("+ queryOnInnerPart +") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}
		// The inner query sums the metric across a VM's NICs for each group. The outer query then
		// reports AVG, MAX and MIN of those sums, cast to DECIMAL(15,2).
		String queryOnOuter = "select "+grpByExpOutside+"AS \"COLLECTIONTIME\", MAX(VHOST_NAME),MAX(tempTable.VM_ID) as VM_ID,MAX(DISPLAYNAME) as VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME, CAST(AVG(tempTable."+mertricColumnName+") AS DECIMAL(15,2)) AS AVG_"+metricColumnSelectName+",CAST(MAX(tempTable."+mertricColumnName+") AS DECIMAL(15,2)) AS MAX_"+metricColumnSelectName+",CAST(MIN(tempTable."+mertricColumnName+") AS DECIMAL(15,2)) AS MIN_"+metricColumnSelectName+" from ( select MAX(VHOST_NAME) as VHOST_NAME,MAX(VMProperties.VM_ID) as VM_ID,MAX(VM_NAME) as VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME,MAX(COLLECTIONTIME) as COLLECTIONTIME,SUM("+mertricColumnName+") as "+mertricColumnName+" from $tableName join VMNICProps on VMNICProps.VMNIC_ID = $tableName.VMNIC_ID join VMProperties on VMProperties.VM_ID = VMNICProps.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' group by "+grpByExp+",VMProperties.VM_ID) as tempTable "+queryOnInner+" join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+upperPrefix+" tempTable.VM_ID ";
		// Both placeholders take the same host id, so the order they are added in does not affect
		// binding. The list must still hold one entry per "?": two with topReport, one without.
		// Entries use the "id~Long" form.
		param.add(hostId+"~"+"Long");
		if(isPgsql)
		{
			// The outer SELECT names the time bucket with the quoted alias "COLLECTIONTIME".
			// PostgreSQL folds unquoted names to lower case, so only the quoted form matches that
			// alias rather than the raw column, which is not grouped when aggregating.
			queryOnOuter = queryOnOuter+" order by tempTable.VM_ID,\"COLLECTIONTIME\",VMNIC_ENTITYNAME";
		}
		else
		{
			queryOnOuter = queryOnOuter+" order by tempTable.VM_ID,COLLECTIONTIME,VMNIC_ENTITYNAME";
		}
		queryObj.setQuery(queryOnOuter);
		String unionQuery = queryObj.getQuery();
		return getQueryDetails(unionQuery,param);
	}


	public Map getHostNetworkUsageByVM(TimeObject timeObj, String hostId, boolean getAggregateVal) 
	{
		// Defaults to the ranked form, which restricts output to the VMs picked by the ranking
		// subquery.
		return getHostNetworkUsageByVM(timeObj,hostId,getAggregateVal,true);
	}
	
	public Map getHostNetworkUsageByVM(TimeObject timeObj, String hostId, boolean getAggregateVal, boolean topReport) 
	{
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName("VMNICStats");
		queryObj.setTimeObject(timeObj);
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String upperPrefix = "";
		String grpByExpOutside = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
		if(!getAggregateVal)
		{
			upperPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+",";
		}
		String grpByExp = getGroupByExpression("COLLECTIONTIME", 12);
		List param=new ArrayList();
		String queryOnInner = "";
		if(topReport)
		{
			// The ranking value is RX plus TX summed over all NICs of a VM in one group, then
			// averaged per VM. The highest-traffic VMs come first.
			String innerQuery = "select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID, AVG(AVG_NETWORKUSAGE) as AVG_NETWORKUSAGE from (select MAX(VMProperties.VM_ID) as VM_ID,(SUM(RX_TRAFFIC_KBPS)+SUM(TX_TRAFFIC_KBPS)) AS AVG_NETWORKUSAGE from $tableName join VMNICProps on VMNICProps.VMNIC_ID =  $tableName.VMNIC_ID  join VMProperties on VMProperties.VM_ID = VMNICProps.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' group by "+grpByExp+",VMProperties.VM_ID)as innerTempTable group by VM_ID order by AVG_NETWORKUSAGE desc "+getLimitSuffix(10);
			param.add(hostId+"~"+"Long");
			queryObj.setInnerQuery(innerQuery);
			String queryOnInnerPart = queryObj.getQuery();
			queryOnInner = "INNER JOIN ("+ queryOnInnerPart +") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}
		// Usage is the sum of RX and TX within each grouped row, so the MAX and MIN here are of
		// combined traffic, not of each direction separately.
		String queryOnOuter = "select "+grpByExpOutside+" AS \"COLLECTIONTIME\", MAX(VHOST_NAME) as VHOST_NAME,MAX(DISPLAYNAME) AS VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME,MAX(tempTable.VM_ID) as VM_ID, CAST(AVG(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2))AS AVG_NETWORKUSAGE,CAST(MAX(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS MAX_NETWORKUSAGE,CAST(MIN(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS MIN_NETWORKUSAGE from ( select MAX(VMNICProps.VM_ID) as VM_ID,MAX(VHOST_NAME) as VHOST_NAME,MAX(VM_NAME) as VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME,MAX(COLLECTIONTIME) as COLLECTIONTIME,SUM(RX_TRAFFIC_KBPS) as RX_TRAFFIC_KBPS,SUM(TX_TRAFFIC_KBPS) as TX_TRAFFIC_KBPS from $tableName join VMNICProps on VMNICProps.VMNIC_ID =  $tableName.VMNIC_ID join VMProperties on VMProperties.VM_ID = VMNICProps.VM_ID join VHostProps on VHostProps.VHOST_ID =VMProperties.VHOST_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' group by "+grpByExp+",VMProperties.VM_ID) as tempTable "+queryOnInner+" join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+upperPrefix+" tempTable.VM_ID ";
		param.add(hostId+"~"+"Long");
		if(isPgsql)
		{
			queryOnOuter = queryOnOuter+" order by tempTable.VM_ID,\"COLLECTIONTIME\",VMNIC_ENTITYNAME";
		}
		else
		{
			queryOnOuter = queryOnOuter+" order by tempTable.VM_ID,COLLECTIONTIME,VMNIC_ENTITYNAME";
		}
		queryObj.setQuery(queryOnOuter);
		String unionQuery = queryObj.getQuery();
		return getQueryDetails(unionQuery,param);
	}
	
	public Map getVMNetworkUsage(TimeObject timeObj, String vmId,  boolean getAggregateVal)
	{
		// Defaults to the ranked form, which restricts output to the NICs picked by the ranking
		// subquery.
		return getVMNetworkUsage(timeObj,vmId,getAggregateVal,true);
	}
	
	public Map getVMNetworkUsage(TimeObject timeObj, String vmId, boolean getAggregateVal, boolean topReport) 
	{
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName("VMNICStats");
		queryObj.setTimeObject(timeObj);
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String upperPrefix = "";
		String grpByExpOutside = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
		if(!getAggregateVal)
		{
			upperPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+",";
		}
		List param=new ArrayList();
		String queryOnInner = "";
		if(topReport)
		{
			// Here NICs of a single VM are ranked on their own rows, with no per-interval summing.
			// Each NIC is ordered by the average of RX plus TX over the range.
			String innerQuery = "select "+getLimitPrefix(10)+" MAX(VMNIC_ID) as VMNIC_ID from (select VMNICProps.VMNIC_ID,(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) as AVG_NETWORKUSAGE from $tableName join VMNICProps on VMNICProps.VMNIC_ID =  $tableName.VMNIC_ID   where VM_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' )as innerTempTable group by VMNIC_ID order by AVG(AVG_NETWORKUSAGE) desc "+getLimitSuffix(10);
			param.add(vmId+"~"+"Long");
			queryObj.setInnerQuery(innerQuery);
			String queryOnInnerPart = queryObj.getQuery();
			queryOnInner = "INNER JOIN ("+ queryOnInnerPart +") AS innerTable on innerTable.VMNIC_ID=tempTable.VMNIC_ID";
		}
		// Grouping is per NIC (tempTable.VMNIC_ID), so each NIC of the VM gets its own series.
		// Host and ManagedObject tables are not joined in this query.
		String queryOnOuter = "select "+grpByExpOutside+" AS \"COLLECTIONTIME\", MAX(VM_NAME) as VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME,MAX(VM_ID) as VM_ID,MAX(tempTable.VMNIC_ID) as VMNIC_ID, CAST(AVG(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS AVG_NETWORKUSAGE,CAST(MAX(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS MAX_NETWORKUSAGE,CAST(MIN(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS MIN_NETWORKUSAGE from ( select VMNICProps.VMNIC_ID,VM_NAME,COLLECTIONTIME,VMNIC_ENTITYNAME,VMProperties.VM_ID,RX_TRAFFIC_KBPS,TX_TRAFFIC_KBPS from $tableName join VMNICProps on VMNICProps.VMNIC_ID=$tableName.VMNIC_ID join VMProperties on VMProperties.VM_ID=VMNICProps.VM_ID  where VMProperties.VM_ID=? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' ) as tempTable "+queryOnInner+" group by "+upperPrefix+" tempTable.VMNIC_ID ";
		param.add(vmId+"~"+"Long");
		if(isPgsql)
		{
			// Quoted for the same reason as in the host queries: the ORDER BY must match the
			// quoted time alias on PostgreSQL.
			queryOnOuter = queryOnOuter+" order by VMNIC_ID,\"COLLECTIONTIME\"";
		}
		else
		{
			queryOnOuter = queryOnOuter+" order by VMNIC_ID,COLLECTIONTIME";
		}
		queryObj.setQuery(queryOnOuter);
		String unionQuery = queryObj.getQuery();
		return getQueryDetails(unionQuery,param);
	}

	public Map getVMNetworkMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal,Map<String, String> colProps) 
	{
		// Defaults to the ranked form, which keeps only the NICs picked by the ranking subquery.
		return getVMNetworkMetrics(timeObj,vmId,getAggregateVal,colProps,true);
	}
	
	public Map getVMNetworkMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> colProps, boolean topReport)
	{
		// colProps must hold COL_NAME and COL_ALIAS. The alias only forms the AVG_, MAX_ and MIN_
		// result column names.
		String mertricColumnName = colProps.get("COL_NAME");
		String metricColumnSelectName = colProps.get("COL_ALIAS");
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName("VMNICStats");
		queryObj.setTimeObject(timeObj);
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String upperPrefix = "";
		String grpByExpOutside = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
		if(!getAggregateVal)
		{
			upperPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+",";
		}
		List param=new ArrayList();
		String queryOnInner = "";
		if(topReport)
		{
			// Ranks NICs by the average of the caller-supplied metric column. COL_NAME is placed
			// into the SQL text as is, so it must be a real column of the stats table.
			String innerQuery = "select "+getLimitPrefix(10)+" MAX(VMNIC_ID) as VMNIC_ID from (select VMNICProps.VMNIC_ID,"+mertricColumnName+" from $tableName join VMNICProps on VMNICProps.VMNIC_ID =  $tableName.VMNIC_ID   where VM_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' )as innerTempTable group by VMNIC_ID order by AVG("+mertricColumnName+") desc "+getLimitSuffix(10);
			param.add(vmId+"~"+"Long");
			queryObj.setInnerQuery(innerQuery);
			String queryOnInnerPart = queryObj.getQuery();
			queryOnInner = "INNER JOIN ("+ queryOnInnerPart +") AS innerTable on innerTable.VMNIC_ID=tempTable.VMNIC_ID";
		}
		String queryOnOuter = "select "+grpByExpOutside+" AS \"COLLECTIONTIME\", MAX(VM_NAME) as VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME,MAX(VM_ID) as VM_ID,MAX(tempTable.VMNIC_ID) as VMNIC_ID, CAST(AVG("+mertricColumnName+") AS DECIMAL(15,2)) AS AVG_"+metricColumnSelectName+",CAST(MAX("+mertricColumnName+") AS DECIMAL(15,2)) AS MAX_"+metricColumnSelectName+",CAST(MIN("+mertricColumnName+") AS DECIMAL(15,2)) AS MIN_"+metricColumnSelectName+" from ( select VMNICProps.VMNIC_ID,VM_NAME,COLLECTIONTIME,VMNIC_ENTITYNAME,VMProperties.VM_ID,"+mertricColumnName+" from $tableName join VMNICProps on VMNICProps.VMNIC_ID=$tableName.VMNIC_ID join VMProperties on VMProperties.VM_ID=VMNICProps.VM_ID where VMProperties.VM_ID=? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' ) as tempTable "+queryOnInner+" group by "+upperPrefix+" tempTable.VMNIC_ID ";
		param.add(vmId+"~"+"Long");
		if(isPgsql)
		{
			queryOnOuter = queryOnOuter+" order by VMNIC_ID,\"COLLECTIONTIME\"";
		}
		else
		{
			queryOnOuter = queryOnOuter+" order by VMNIC_ID,COLLECTIONTIME";
		}
		queryObj.setQuery(queryOnOuter);
		String unionQuery = queryObj.getQuery();
		return getQueryDetails(unionQuery,param);
	}

	public Map getHostMemoryMetrics(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps) 
	{
		String mertricColumnName = colProps.get("COL_NAME");
		String metricColumnSelectName = colProps.get("COL_ALIAS");
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName("VHostStats");
		queryObj.setTimeObject(timeObj);
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String upperPrefix = "";
		String grpByExpOutside = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
		if(!getAggregateVal)
		{
			upperPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+",";
		}
		// The host query has no ranking step and only one placeholder. The bucket is returned as
		// "TIME", and the latest sample time as "COLLECTIONTIME". A SUM_ column is also produced,
		// next to AVG, MAX and MIN.
		String queryOnOuter = "select VHOST_ID,"+grpByExpOutside+"AS \"TIME\", MAX(COLLECTIONTIME) AS \"COLLECTIONTIME\",MAX(DISPLAYNAME) as VHOST_NAME,CAST(AVG("+mertricColumnName+") AS DECIMAL(15,2)) AS AVG_"+metricColumnSelectName+",CAST(MAX("+mertricColumnName+") AS DECIMAL(15,2)) AS MAX_"+metricColumnSelectName+",CAST(MIN("+mertricColumnName+") AS DECIMAL(15,2)) AS MIN_"+metricColumnSelectName+",SUM("+mertricColumnName+") AS SUM_"+metricColumnSelectName+" from ( select VHostProps.VHOST_ID,VHOST_NAME,COLLECTIONTIME,"+mertricColumnName+" from $tableName join VHostProps on VHostProps.VHOST_ID = $tableName.VHOST_ID  where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' ) as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+upperPrefix+" VHOST_ID ";
		if(isPgsql)
		{
			// Sorting uses the quoted alias, so on PostgreSQL it orders by the latest sample time
			// in each group.
			queryOnOuter = queryOnOuter+" order by \"COLLECTIONTIME\"";
		}
		else
		{
			queryOnOuter = queryOnOuter+" order by COLLECTIONTIME";
		}
		queryObj.setQuery(queryOnOuter);
		String unionQuery = queryObj.getQuery();
		List param=new ArrayList();
		// Only one host id is bound, which matches the single "?" in the query above.
		param.add(hostId+"~"+"Long");
		return getQueryDetails(unionQuery,param);
	}

	public Map getHostMemoryMetricsByVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps) 
	{
		return getHostMemoryMetricsByVM(timeObj,hostId,getAggregateVal,colProps,true);
	}
}
