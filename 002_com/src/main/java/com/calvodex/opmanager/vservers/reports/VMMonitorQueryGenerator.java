/*
 * Produces SQL text for host, virtual machine, datastore, disk, network and memory reports, plus
 * detail, alarm and threshold lookups. Thin public wrappers choose a metric column through a map
 * with COL_NAME and COL_ALIAS keys and a summary flag, then call a generic builder that creates a
 * DynatableExtendedQueryObject for one stats table and the TimeObject range. A builder can compose
 * a top-N inner query, joined back with INNER JOIN to restrict the rows, and an outer query that
 * computes AVG, MAX and MIN per entity, split into 5-minute buckets unless a summary is asked for.
 * Time-series builders return the expanded query and its "value~Long" bind list through
 * getQueryDetails, while detail builders return raw SQL strings or PreparedStatements bound here.
 * Dialect choices rest on the static isPgsql flag and on the instance that getInstance creates on
 * its first call.
 */
package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.adventnet.management.transaction.ConnectionPool;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;
import java.sql.PreparedStatement;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

// Builds the SQL query strings and their parameter lists for host and VM CPU metrics,
// utilization and usage reports.
public class VMMonitorQueryGenerator
{
	/**
	 * Holds the instance that getInstance creates on its first call. It is either this class or
	 * VMMonitorMSSQLQueryGenerator, and it stays null until that first call.
	 */
	private static VMMonitorQueryGenerator singletonInst = null;
	private static final String UNION_ALL         = "UNION ALL";
	/**
	 * Entries in the returned param lists are built as value + DELIMITER + type name. For example,
	 * host id 1001 with BIGINT gives "1001~Long". Many later builders write the literals "~" and
	 * "Long" directly, which produces the same text.
	 */
	public static final String DELIMITER = "~";
	public static final String STRING = "String";
	public static final String INTEGER = "Integer";
	public static final String BIGINT = "Long";
	private static DynamicTableHandler dynaTableHandler         = DynamicTableHandler.getInstance();
	/**
	 * Evaluated once, when the class loads. Every PostgreSQL branch below reads it: quoted aliases
	 * in ORDER BY, date_trunc/to_char bucketing, and comparing boolean columns with true instead
	 * of 1. The comparison ignores case, while getInstance matches "MSSQL" exactly.
	 */
	private static boolean 		isPgsql        = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
	
	public static VMMonitorQueryGenerator getInstance()
	{
		// The first call decides the concrete class from the database name. Every later call
		// returns that same cached object, whatever the name returns by then.
		if(singletonInst == null)
		{
			if(PureServerUtils.getDatabaseName().equals("MSSQL")) 
			{
				singletonInst = new VMMonitorMSSQLQueryGenerator();
			} else {
				singletonInst = new VMMonitorQueryGenerator();
			}
		}
		return singletonInst;
	}

	/**
	 * Protected, so instances come only from getInstance or from a subclass constructor.
	 */
	protected VMMonitorQueryGenerator(){}
	
	// CPU Utilization - VMHOST
	
	public Map getHostCPUUtilization(TimeObject timeObj, String hostId) {
		// Detailed form: aggregateVal is false, so each CPU gets one row per 5-minute bucket.
		return getHostCPUUtilization(timeObj, hostId, false);
	}
	
	public Map getHostCPUUtilizationSummary(TimeObject timeObj, String hostId) {
		// Summary form: aggregateVal is true, so each CPU collapses to a single row over the whole
		// range.
		return getHostCPUUtilization(timeObj, hostId, true);
	}

	/**
	 * COL_NAME is the stats column that is read, and COL_ALIAS becomes the suffix of the output
	 * columns. Here the query yields AVG_CPUUSAGE_PERC, MAX_CPUUSAGE_PERC and MIN_CPUUSAGE_PERC
	 * per CPU.
	 */
	public Map getHostCPUUtilization(TimeObject timeObj, String hostId, boolean aggregateVal) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","AVG_CPUUSAGE_PERC");
		colProps.put("COL_ALIAS","CPUUSAGE_PERC");
		return getHostCPUMetrics(timeObj, hostId, aggregateVal, colProps);
	}

	/**
	 * Reuses the per-CPU builder with the used-milliseconds column. Name and alias are equal, so
	 * the outputs are AVG_CPU_USED_MILLISEC and so on.
	 */
	public Map getHostCPUUsedTime(TimeObject timeObj, String hostId, boolean aggregateVal) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","CPU_USED_MILLISEC");
		colProps.put("COL_ALIAS","CPU_USED_MILLISEC");
		return getHostCPUMetrics(timeObj, hostId, aggregateVal, colProps);
	}

	/**
	 * Same as the used-time variant, but over CPU_IDLE_MILLISEC.
	 */
	public Map getHostCPUIdleTime(TimeObject timeObj, String hostId, boolean aggregateVal) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","CPU_IDLE_MILLISEC");
		colProps.put("COL_ALIAS","CPU_IDLE_MILLISEC");
		return getHostCPUMetrics(timeObj, hostId, aggregateVal, colProps);
	}
	
	public Map getHostCPUMetrics(TimeObject timeObj, String hostId, boolean aggregateVal, Map<String,String> colProps) {
		// Defaults topReport to true, so only the 15 CPUs with the highest average are reported.
		return getHostCPUMetrics(timeObj,  hostId, aggregateVal, colProps, true);
	}

	/**
	 * Builds the per-CPU series for one host from VHostCPUStats. It resolves the column names,
	 * optionally builds a ranking subquery that keeps the top 15 CPUs, then builds the outer
	 * aggregation grouped by CPU and, unless aggregateVal is set, by 5-minute bucket. Both
	 * placeholders receive hostId as a Long.
	 */
	public Map getHostCPUMetrics(TimeObject timeObj, String hostId, boolean aggregateVal, Map<String,String> colProps, boolean topReport)
	{
		String tableName="VHostCPUStats";
		String metricColName=colProps.get("COL_NAME");
		String metricColAlias=colProps.get("COL_ALIAS");
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName(tableName);
		queryObj.setTimeObject(timeObj);
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		
		// The bucket label is computed from each group's latest sample. A group whose newest
		// COLLECTIONTIME is 10:07 is labelled 10:10, and one whose newest sample is 10:55 is
		// labelled 11:00.
		String grpByExpression=getGroupByExpForStackedChart("MAX(COLLECTIONTIME)",timeObj);
		String groupByPrefix ="";
		// When not aggregating, rows are also grouped by the bucket of their own COLLECTIONTIME,
		// which gives one output row per CPU per bucket. With aggregateVal true, only
		// tempTable.CPU_ID groups the rows, so each CPU yields one row for the whole range.
		if(!aggregateVal)
		{
			groupByPrefix=getGroupByExpForStackedChart("COLLECTIONTIME",timeObj)+",";
		} 
		String topQry="";
		List param = new ArrayList();
		if(topReport) {
			// The ranking subquery orders the host's CPUs by AVG of the metric over the range and
			// keeps 15 through getLimitSuffix(15), which renders "LIMIT 15". Only its CPU_ID
			// column matters to the later join. The MAX column it also selects is not used for
			// filtering.
			String innerQry = "select "+getLimitPrefix(15)+" MAX(CPU_ID) as CPU_ID,MAX("+metricColName+") as "+metricColName+" from "+
				"(select $tableName.CPU_ID , "+metricColName+" from $tableName " + 
				"JOIN VHostCPUInstance ON VHostCPUInstance.CPU_ID = $tableName.CPU_ID  "+
				"WHERE $tableName.COLLECTIONTIME >= '"+startTime+"' AND $tableName.COLLECTIONTIME <= '"+endTime+"' AND VHOST_ID=?) as innerTempTable group by CPU_ID order by AVG("+metricColName+") desc "+getLimitSuffix(15);
			// The same query object serves both parts. getQuery is read here, before setQuery
			// below replaces the template, so topQry captures the expanded inner query.
			queryObj.setInnerQuery(innerQry);  
			String innerunionQuery = queryObj.getQuery(); 
		       	// Placed right after the derived tempTable, this INNER JOIN drops every CPU that
		       	// is not in the top list. When topReport is false, topQry stays empty and all CPUs
		       	// pass through.
		       	topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.CPU_ID=tempTable.CPU_ID";
			// This entry binds the inner VHOST_ID placeholder. Both entries carry the same host
			// id, so their order relative to the placeholders does not change the values bound.
			param.add(hostId+DELIMITER+BIGINT);
		}
		// The outer query joins VHostCPUInstance for the CPU name and VHostProps for the host
		// name, filters on the same range and host, and casts AVG, MAX and MIN to DECIMAL(15,2).
		// For example, an average of 37.456 is returned as 37.46.
		String unionQueryTemplate = "select CAST(AVG(tempTable."+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+","+
		"CAST(MAX(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+","+
		"CAST(MIN(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+","+grpByExpression+" AS \"COLLECTIONTIME\",MAX(tempTable.CPU_ID) as CPU_ID,MAX(CPU_NAME) as CPU_NAME,MAX(VHOST_NAME) as VHOST_NAME from( " + 
				"select COLLECTIONTIME,"+metricColName+",VHostCPUInstance.CPU_ID as CPU_ID,CPU_NAME,VHOST_NAME from $tableName " +
				"JOIN VHostCPUInstance ON VHostCPUInstance.CPU_ID = $tableName.CPU_ID "+
				"JOIN VHostProps ON VHostProps.VHOST_ID = VHostCPUInstance.VHOST_ID " +
				"WHERE $tableName.COLLECTIONTIME >='" + startTime + 
				"' AND $tableName.COLLECTIONTIME <='" + endTime
				+ "' AND VHostProps.VHOST_ID=? ) AS tempTable "+topQry+" group by "+groupByPrefix+"tempTable.CPU_ID ";
		param.add(hostId+DELIMITER+BIGINT);
		// The select list names the bucket with a quoted "COLLECTIONTIME" alias. The PostgreSQL
		// ordering quotes it the same way so it matches exactly, while the other dialect uses the
		// bare name.
		if(isPgsql) {
			unionQueryTemplate+= " order by CPU_NAME,\"COLLECTIONTIME\"";			
		} else {
			unionQueryTemplate+= " order by CPU_NAME,COLLECTIONTIME";
		} 

		queryObj.setQuery(unionQueryTemplate);
		// The expanded outer query is what the caller receives, together with the param list,
		// under the keys "query" and "param".
		String unionQuery = queryObj.getQuery();
		return getQueryDetails(unionQuery, param);
	}

	/**
	 * Builds host-level CPU percentage from VHostStats for one host. Unlike the per-CPU builders,
	 * it groups by the raw COLLECTIONTIME rather than by 5-minute buckets, so the detailed form
	 * gives one row per sample time. The summary form gives one row for the host.
	 */
	public Map getHostCPUUsage(TimeObject timeObj, String hostId, boolean aggregateVal)
	{
		String tableName="VHostStats";
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName(tableName);
		queryObj.setTimeObject(timeObj);
		
		String groupByPrefix ="";
		if(!aggregateVal)
		{
			groupByPrefix="COLLECTIONTIME,";
		}
		// Percentages are cast to DECIMAL(6,2), which is enough for values up to 9999.99. The
		// joins to VIEntityMOMap and ManagedObject supply DISPLAYNAME as VHOST_NAME, and they drop
		// the host if it has no managed-object mapping.
		String unionQueryTemplate = "select CAST(AVG(AVG_CPUUSAGE_PERC) AS DECIMAL(6,2)) AS AVG_CPUUSAGE_PERC, "+
		"CAST(MAX(AVG_CPUUSAGE_PERC) AS DECIMAL(6,2)) AS MAX_CPUUSAGE_PERC,"+
		"CAST(MIN(AVG_CPUUSAGE_PERC) AS DECIMAL(6,2)) AS MIN_CPUUSAGE_PERC,MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(VHOST_ID) as VHOST_ID,MAX(DISPLAYNAME) as VHOST_NAME from( " + 
				"select COLLECTIONTIME,AVG_CPUUSAGE_PERC,VHostProps.VHOST_ID from $tableName " +
				"JOIN VHostProps ON VHostProps.VHOST_ID = $tableName.VHOST_ID "+
				"WHERE $tableName.COLLECTIONTIME >= '" + timeObj.startTime + 
				"' AND $tableName.COLLECTIONTIME <= '" + timeObj.endTime
				+ "' AND VHostProps.VHOST_ID=? ) AS tempTable "+
				"join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "+
				"group by "+groupByPrefix+"VHOST_ID ";
		if(isPgsql) {
			unionQueryTemplate+= " order by \"COLLECTIONTIME\"";			
		} else {
			unionQueryTemplate+= " order by COLLECTIONTIME";
		} 
		
		queryObj.setQuery(unionQueryTemplate);
		String unionQuery = queryObj.getQuery();
		List param = new ArrayList();
		// There is a single placeholder here, the host id inside the derived table, and no top-N
		// subquery.
		param.add(hostId+DELIMITER+BIGINT);
		return getQueryDetails(unionQuery, param);
	}

	// ------- VMHOST - VM Virtual CPU usage stats
	
	public Map getHostCPUUsagePerVMSummary(TimeObject timeObj, String hostId) {
		// The summary over the whole range of per-VM CPU MHz. It defaults to the top-10 VM
		// restriction through getHostCPUMetricsPerVM.
		return getHostCPUUsagePerVM(timeObj,hostId,true);
	}
	
	public Map getHostCPUUsagePerVM(TimeObject timeObj, String hostId) {
		return getHostCPUUsagePerVM(timeObj,hostId,false);
	}

	/**
	 * Selects AVG_CPUUSAGE_MHZ from VMCPUStats, which gives outputs such as AVG_CPUUSAGE_MHZ and
	 * MAX_CPUUSAGE_MHZ per VM on the host.
	 */
	public Map getHostCPUUsagePerVM(TimeObject timeObj, String hostId, boolean aggregateValue) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","AVG_CPUUSAGE_MHZ");
		colProps.put("COL_ALIAS","CPUUSAGE_MHZ");
		return getHostCPUMetricsPerVM(timeObj,hostId,aggregateValue,colProps);
	}


	// CPU Used  - VMHOST
	public Map getHostCPUUsedTimePerVM(TimeObject timeObj, String hostId, boolean aggregateValue) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","CPU_USED_MILLISEC");
		colProps.put("COL_ALIAS","CPU_USED_MILLISEC");
		return getHostCPUMetricsPerVM(timeObj,hostId,aggregateValue,colProps);
	}

	public Map getHostCPUUsedTimePerVM(TimeObject timeObj, String hostId) {
		return getHostCPUUsedTimePerVM(timeObj,hostId,false);
	}

	public Map getHostCPUUsedTimePerVMSummary(TimeObject timeObj, String hostId) {
		return getHostCPUUsedTimePerVM(timeObj,hostId,true);
	}


	// CPU Ready  - VMHOST
	public Map getHostCPUReadyTimePerVM(TimeObject timeObj, String hostId, boolean aggregateValue) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","CPU_READY_MILLISEC");
		colProps.put("COL_ALIAS","CPU_READY_MILLISEC");
		return getHostCPUMetricsPerVM(timeObj,hostId,aggregateValue,colProps);
	}

	public Map getHostCPUReadyTimePerVM(TimeObject timeObj, String hostId) {
		return getHostCPUReadyTimePerVM(timeObj,hostId,false);
	}

	public Map getHostCPUReadyTimePerVMSummary(TimeObject timeObj, String hostId) {
		return getHostCPUReadyTimePerVM(timeObj,hostId,true);
	}

	// CPU wait - VMHOST
	public Map getHostCPUWaitTimePerVM(TimeObject timeObj, String hostId, boolean aggregateValue) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","CPU_WAIT_MILLISEC");
		colProps.put("COL_ALIAS","CPU_WAIT_MILLISEC");
		return getHostCPUMetricsPerVM(timeObj,hostId,aggregateValue,colProps);
	}

	public Map getHostCPUWaitTimePerVM(TimeObject timeObj, String hostId) {
		return getHostCPUWaitTimePerVM(timeObj,hostId,false);
	}

	public Map getHostCPUWaitTimePerVMSummary(TimeObject timeObj, String hostId) {
		return getHostCPUWaitTimePerVM(timeObj,hostId,true);
	}

	public Map getHostCPUMetricsPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String,String> colProps) {
		// Defaults topReport to true, so only the 10 highest VMs are kept.
		return getHostCPUMetricsPerVM(timeObj, hostId, getAggregateVal, colProps, true);
	}

	/**
	 * Builds a per-VM series for all VMs on one host from VMCPUStats. Per-CPU rows are first
	 * summed into one value per VM per minute, and those per-minute sums are then averaged,
	 * maximised and minimised per VM and per 5-minute bucket.
	 */
	public Map getHostCPUMetricsPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String,String> colProps, boolean topReport)
	{
		DynatableExtendedQueryObject dynatableQueryObject = new DynatableExtendedQueryObject();
		dynatableQueryObject.setTableName("VMCPUStats");
		dynatableQueryObject.setTimeObject(timeObj);
		String metricColName = colProps.get("COL_NAME");
		String metricColAlias = colProps.get("COL_ALIAS");
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		
		String grpByExpression=getGroupByExpForStackedChart("MAX(COLLECTIONTIME)",timeObj);

                String groupByPrefix ="";
		String groupByCol="";
                if(!getAggregateVal)
                {
                        groupByPrefix=getGroupByExpForStackedChart("COLLECTIONTIME",timeObj)+",";
                }

		// Time unit 12 yields a minute-precision text of COLLECTIONTIME, for example '2024-01-01
		// 10:07', so the inner GROUP BY merges every vCPU row of a VM that falls in the same
		// minute. For example, two vCPUs reporting 300 and 200 at 10:07 become one row of 500.
		String innerGroupExp = getGroupByExpression("COLLECTIONTIME",12);

		String topQry="";
		List param = new ArrayList();
		if(topReport) {
	       		// Ranks the VMs on the host by the average of their per-minute sums and keeps 10.
	       		// The hostId placeholder is the vhost_id filter, which comes from VMProperties
	       		// through the join.
	       		String innerQry ="select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID,AVG("+metricColName+") as "+metricColName+" from "+
			"(select MAX(VMProperties.VM_ID) AS VM_ID,SUM("+metricColName+") as "+metricColName+" from "+
			" $tableName join VMCPUInstance on VMCPUInstance.CPU_ID = $tableName.CPU_ID join VMProperties on VMProperties.VM_ID = VMCPUInstance.VM_ID "+
		       	"where vhost_id = ? and $tableName.COLLECTIONTIME >= '"+startTime+"' AND  $tableName.COLLECTIONTIME <= '"+endTime+
			"' group by "+innerGroupExp+",VMProperties.VM_ID) as innerTempTable group by VM_ID order by AVG("+metricColName+") desc "+getLimitSuffix(10);
		       	param.add(hostId+DELIMITER+BIGINT);
               		
			dynatableQueryObject.setInnerQuery(innerQry);
			String innerunionQuery = dynatableQueryObject.getQuery();

    			// Joining on VM_ID keeps only the top-ranked VMs in the outer aggregation. With
    			// topReport false, every VM on the host is included.
    			topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}

		// The derived table repeats the per-minute summing. The outer level takes VM_NAME from
		// ManagedObject.DISPLAYNAME, and that join also drops VMs with no managed-object mapping.
		// Groups are per VM and, unless aggregating, per 5-minute bucket, ordered by VM and then
		// time.
		String unionQueryTemplate = "select "+grpByExpression+" as \"COLLECTIONTIME\",MAX(tempTable.VM_ID) as VM_ID,MAX(DISPLAYNAME) as VM_NAME,MAX(CPU_ID) as CPU_ID, "+"CAST(AVG(tempTable."+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+
", " + 
"CAST(MAX(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+
			", " + 
			"CAST(MIN(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+
			" from (select"+
	                " MAX(COLLECTIONTIME) as COLLECTIONTIME,MAX(VMProperties.VM_ID) AS VM_ID,"+
		       	"MAX(VMProperties.VM_NAME) AS VM_NAME,MAX(VMCPUInstance.CPU_ID) AS CPU_ID,SUM("+metricColName+") as "+metricColName+
	                " from $tableName join VMCPUInstance on VMCPUInstance.CPU_ID = $tableName.CPU_ID join VMProperties on VMProperties.vm_id = VMCPUInstance.vm_id where vhost_id =? and collectiontime >='"+startTime+"' and collectiontime <= '"+endTime+"' "+
			"group by "+innerGroupExp+",VMProperties.VM_ID) as tempTable "+topQry+" join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+groupByPrefix+"tempTable.VM_ID ";
		param.add(hostId+DELIMITER+BIGINT);
		if(isPgsql) {
			unionQueryTemplate+= " order by tempTable.VM_ID,\"COLLECTIONTIME\""; //No I18N
		} else {
			unionQueryTemplate+= " order by tempTable.VM_ID,COLLECTIONTIME"; //No I18N
		} 
		dynatableQueryObject.setQuery(unionQueryTemplate);
		String unionQuery = dynatableQueryObject.getQuery();
		return getQueryDetails(unionQuery, param);
	}

	// VIRTUAL MACHINE - CPU utilization per vm (overall)
	public Map getHostCPUUtilizationPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal) {
		// Defaults topReport to true, which limits the result to 10 VMs.
		return getHostCPUUtilizationPerVM(timeObj,hostId,getAggregateVal, true);
	}

	/**
	 * Builds per-VM CPU percentage for a host from VMStats. Unlike the VMCPUStats builders, it
	 * averages the raw samples directly, with no per-minute summing, because each VMStats row
	 * already carries one CPU_USAGEPERC per VM.
	 */
	public Map getHostCPUUtilizationPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, boolean topReport) {
		DynatableExtendedQueryObject dynatableQueryObject = new DynatableExtendedQueryObject();
		dynatableQueryObject.setTableName("VMStats");
		dynatableQueryObject.setTimeObject(timeObj);
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		
		String grpByExpression=getGroupByExpForStackedChart("MAX(COLLECTIONTIME)",timeObj);

                String groupByPrefix ="";
		String groupByCol="";
                if(!getAggregateVal)
                {
               		groupByPrefix=getGroupByExpForStackedChart("COLLECTIONTIME",timeObj)+",";
                }

		String topQry="";
		List param = new ArrayList();
		if(topReport) {
       		// Ranks the VMs by AVG(CPU_USAGEPERC) over the range and keeps 10. The selected MAX
       		// value only accompanies VM_ID and does not decide the ranking.
       		String innerQry ="select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID,MAX(CPU_USAGEPERC) as CPU_USAGEPERC from "+
		"(select VMProperties.VM_ID AS VM_ID,CPU_USAGEPERC from "+
		" $tableName join VMProperties on VMProperties.VM_ID = $tableName.VM_ID "+
       		"where vhost_id = ? and $tableName.COLLECTIONTIME >= '"+startTime+"' AND  $tableName.COLLECTIONTIME <= '"+endTime+
		"') as innerTempTable group by "+"VM_ID order by AVG(CPU_USAGEPERC) desc "+getLimitSuffix(10);
       		param.add(hostId+DELIMITER+BIGINT);
               		
		dynatableQueryObject.setInnerQuery(innerQry);
		String innerunionQuery = dynatableQueryObject.getQuery();

    		topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}
		// Outer aggregates per VM and bucket with DECIMAL(6,2) percentages. VM_NAME comes from the
		// managed object's DISPLAYNAME, not from VMProperties.VM_NAME.
		String unionQueryTemplate = "select "+grpByExpression+" as \"COLLECTIONTIME\",MAX(tempTable.VM_ID) as VM_ID,MAX(DISPLAYNAME) as VM_NAME,"+
		"CAST(AVG(tempTable.CPU_USAGEPERC) AS DECIMAL(6,2)) AS AVG_CPU_USAGEPERC, " + 
"CAST(MAX(tempTable.CPU_USAGEPERC) AS DECIMAL(6,2)) AS MAX_CPU_USAGEPERC," + 
"CAST(MIN(tempTable.CPU_USAGEPERC) AS DECIMAL(6,2)) AS MIN_CPU_USAGEPERC from (select COLLECTIONTIME,"+
	"VMProperties.VM_ID AS VM_ID,VMProperties.VM_NAME AS VM_NAME,CPU_USAGEPERC from "+
	"$tableName join VMProperties on VMProperties.vm_id = $tableName.vm_id where vhost_id = ? and collectiontime >= '"+startTime+"' "+
	"and collectiontime <= '"+endTime+"' ) as tempTable "+topQry+
		" join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+groupByPrefix+"tempTable.VM_ID ";
		param.add(hostId+DELIMITER+BIGINT);
		if(isPgsql) {
			unionQueryTemplate+= " order by tempTable.VM_ID,\"COLLECTIONTIME\""; //No I18N
		} else {
			unionQueryTemplate+= " order by tempTable.VM_ID,COLLECTIONTIME"; //No I18N
		} 
		dynatableQueryObject.setQuery(unionQueryTemplate);
		String unionQuery = dynatableQueryObject.getQuery();
		return getQueryDetails(unionQuery, param);
	}

	public Map getVMCPUMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> colProps) {
		// Defaults topReport to true, so at most 15 CPUs of the VM are kept.
		return getVMCPUMetrics(timeObj, vmId, getAggregateVal, colProps, true);
	}

	
	/**
	 * Builds the per-vCPU series for a single VM from VMCPUStats. It works like the per-host CPU
	 * builder, but filters on VM_ID and ranks the VM's own CPU instances.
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
		
		if(!getAggregateVal)
		{
			groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME",timeObj) +",";
		}
		
		List param = new ArrayList();
		
		String topQry = "";
		
		if(topReport){	
			// Ranks this VM's CPU instances by the average of the metric and keeps 15. The VM_ID
			// placeholder is resolved through VMCPUInstance.
			String innerQry = "select "+ getLimitPrefix(15)+" MAX(CPU_ID) as CPU_ID,MAX("+metricColName+") as "+metricColName+" from (select $tableName.CPU_ID,"+metricColName+" from $tableName JOIN VMCPUInstance ON VMCPUInstance.CPU_ID = $tableName.CPU_ID  WHERE $tableName.COLLECTIONTIME >= '"+startTime+"' AND $tableName.COLLECTIONTIME <= '"+endTime+"' AND VM_ID=?) as innerTempTable group by CPU_ID order by AVG("+metricColName+") desc "+getLimitSuffix(15);
		
			param.add(vmID+"~"+"Long");
		
			dynatableQueryObject.setInnerQuery(innerQry);
			
			String innerunionQuery = dynatableQueryObject.getQuery();
		
			topQry = "INNER JOIN ("+innerunionQuery +") AS innerTable on innerTable.CPU_ID=tempTable.CPU_ID"; 
		}
		
		// The outer query keeps one row per CPU_ID per bucket. VM_NAME here is
		// VMProperties.VM_NAME, because this query does not join ManagedObject.
		String unionQueryTemplate = "select "+grpByExpression+" as \"COLLECTIONTIME\",MAX(VM_ID) as VM_ID,MAX(VM_NAME) as VM_NAME,MAX(tempTable.CPU_ID) as CPU_ID,MAX(CPU_NAME) as CPU_NAME, CAST(AVG(tempTable."+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+", CAST(MAX(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+", CAST(MIN(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+" from ( select COLLECTIONTIME,VMProperties.VM_ID AS VM_ID,VMProperties.VM_NAME AS VM_NAME,VMCPUInstance.CPU_ID AS CPU_ID,CPU_NAME,"+metricColName+" from $tableName join VMCPUInstance on VMCPUInstance.CPU_ID = $tableName.CPU_ID join VMProperties on VMProperties.vm_id = VMCPUInstance.vm_id where VMProperties.vm_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"') as tempTable "+topQry+" group by "+groupByPrefix+"tempTable.CPU_ID ";
   		
   		param.add(vmID+"~"+"Long");
   		if(isPgsql)
   		{
   			// Orders by CPU and then by the quoted bucket alias, so the rows of each CPU form a
   			// contiguous, time-ordered series.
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
	 * Builds VM-level CPU percentage from VMStats for one VM. It groups by raw COLLECTIONTIME in
	 * detail mode, giving one row per sample, and gives a single row when aggregating.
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
		
		// Output names follow the AVG_/MAX_/MIN_CPU_USAGEPERC pattern, and VM_NAME is the managed
		// object's DISPLAYNAME. A VM without a VIEntityMOMap row yields no rows.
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
   		// The only placeholder is the VM id in the derived table's WHERE clause.
   		param.add(vmID+"~"+"Long");
   		
   		return getQueryDetails(unionQuery, param);
	}
	
	/**
	 * This and the following host disk wrappers differ only in the VHostDiskStats column they
	 * pass. Each delegates to getHostDiskMetrics with topReport defaulting to true.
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
	
	/**
	 * The name and alias are both NO_OF_READS, giving AVG_NO_OF_READS, MAX_NO_OF_READS and
	 * MIN_NO_OF_READS per disk.
	 */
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
	
	/**
	 * The latency wrappers read the total-latency columns and are averaged per disk like the other
	 * counters.
	 */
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
	
	public Map getHostDiskMetrics(TimeObject timeObj,String hostID,boolean getAggregateVal,Map<String,String> colProps)
	{
		// Defaults topReport to true, so only the 10 disks with the highest average are charted.
		return getHostDiskMetrics(timeObj,hostID,getAggregateVal,colProps,true);
	}
	
	/**
	 * Builds the per-disk series for one host from VHostDiskStats, keyed by VHOSTDISK_ID through
	 * VHostLunMapping. Datastore and host names are attached after the optional top-10
	 * restriction.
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
			// Ranks the host's disks by AVG of the metric and keeps 10. Only VHOSTDISK_ID is
			// selected, which is all the join below needs.
			String innerQry = "select "+getLimitPrefix(10)+" MAX(VHOSTDISK_ID) as VHOSTDISK_ID from (select VHostLunMapping.VHOSTDISK_ID,"+metricColName+" from $tableName  join VHostLunMapping on VHostLunMapping.VHOSTDISK_ID = $tableName.VHOSTDISK_ID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"') as innerTempTable group by  VHOSTDISK_ID order by AVG("+metricColName+") desc "+getLimitSuffix(10);
			
			param.add(hostID+"~"+"Long");
		
			queryObject.setInnerQuery(innerQry);
			
			String innerunionQuery = queryObject.getQuery();
			
			topQry = "INNER JOIN ("+innerunionQuery +") AS innerTable on innerTable.VHOSTDISK_ID=tempTable.VHOSTDISK_ID"; 
		}
		
		// VHostProps and VDatastoreExtents are left-joined, but the following plain join to
		// VDatastoreProps needs a matching extent. Disks whose LUN has no datastore extent
		// therefore fall out. The ManagedObject join supplies DISPLAYNAME as VHOST_NAME.
		String unionQueryTemplate = "select "+grpByExpression+" AS \"COLLECTIONTIME\",MAX(CANONICAL_NAME) as CANONICAL_NAME,MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(tempTable.VHOSTDISK_ID) as VHOSTDISK_ID,CAST(AVG("+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+",CAST(MAX("+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+",CAST(MIN("+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+",MAX(DISPLAYNAME) as VHOST_NAME from ( select VHOST_ID,VHostLunMapping.LUN_ID,VHostLunMapping.VHOSTDISK_ID as VHOSTDISK_ID,COLLECTIONTIME,CANONICAL_NAME,"+metricColName+" from $tableName  join VHostLunMapping on VHostLunMapping.VHOSTDISK_ID = $tableName.VHOSTDISK_ID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"' ) as tempTable "+topQry +" left join VHostProps on VHostProps.VHOST_ID=tempTable.VHOST_ID left join VDatastoreExtents on VDatastoreExtents.LUN_ID=tempTable.LUN_ID join VDatastoreProps on VDatastoreProps.VDATASTORE_ID= VDatastoreExtents.VDATASTORE_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+groupByPrefix+" tempTable.VHOSTDISK_ID ";
		
		// The second entry binds the vhost_id placeholder inside tempTable. Both entries carry the
		// same host id.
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

	public Map getHostDatastoreMetrics(TimeObject timeObj,String hostID,boolean getAggregateVal,Map<String,String> colProps)
	{
		// Defaults topReport to true, so at most 10 datastores are kept.
		return getHostDatastoreMetrics(timeObj,hostID,getAggregateVal,colProps,true);
	}
	
	/**
	 * Builds the per-datastore series for one host from VHostDatastoreStats. It is shaped like the
	 * disk builder, but keyed by VDATASTORE_ID.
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
			// Ranks the host's datastores by AVG of the metric and keeps 10, selecting only
			// VDATASTORE_ID for the join.
			String innerQry = "select "+getLimitPrefix(10)+" MAX(VDATASTORE_ID) as VDATASTORE_ID from (select VDatastoreProps.VDATASTORE_ID,"+metricColName+" from $tableName  join VDatastoreProps on VDatastoreProps.VDATASTORE_ID = $tableName.VDATASTORE_ID where VHOST_ID = ? and COLLECTIONTIME >= '"+startTime+"' and collectiontime <= '"+endTime+"') as innerTempTable group by  VDATASTORE_ID order by AVG("+metricColName+") desc "+getLimitSuffix(10);
			
			param.add(hostID+"~"+"Long");
		
			queryObject.setInnerQuery(innerQry);
			
			String innerunionQuery = queryObject.getQuery();
		
			topQry = "INNER JOIN ("+innerunionQuery +") AS innerTable on innerTable.VDATASTORE_ID=tempTable.VDATASTORE_ID"; 
		}
			
		
		// The "is not NULL" filter names the column by COL_ALIAS, not COL_NAME, so callers must
		// pass an alias that is also a column of the stats table. Rows with a null value are
		// skipped before averaging.
		String unionQueryTemplate = "select "+grpByExpression+" AS \"COLLECTIONTIME\",MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(tempTable.VDATASTORE_ID) as VDATASTORE_ID,CAST(AVG("+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+",CAST(MAX("+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+",CAST(MIN("+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+",MAX(DISPLAYNAME) as VHOST_NAME from ( select VHOST_ID,VDatastoreProps.VDATASTORE_ID as VDATASTORE_ID,COLLECTIONTIME,"+metricColName+" from $tableName  join VDatastoreProps on VDatastoreProps.VDATASTORE_ID = $tableName.VDATASTORE_ID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"' and "+metricColAlias+" is not NULL) as tempTable "+topQry +" left join VDatastoreProps on VDatastoreProps.VDATASTORE_ID=tempTable.VDATASTORE_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+groupByPrefix+" tempTable.VDATASTORE_ID ";
		
		if(isPgsql)
   		{
   			unionQueryTemplate+=" order by VDATASTORE_ID,\"COLLECTIONTIME\"";
   		}
   		else
   		{
   			unionQueryTemplate+=" order by VDATASTORE_ID,COLLECTIONTIME";
   		}
   		
		// Added after the ORDER BY text is appended, but it binds the same host id as the inner
		// entry, so the order of binding is unaffected.
		param.add(hostID+"~"+"Long");

		queryObject.setQuery(unionQueryTemplate);
		
		String query = queryObject.getQuery();
		
		return getQueryDetails(query, param);

	}
	
	/**
	 * Builds host disk throughput from VHostStats. It returns a bucket label as "TIME", the raw
	 * latest sample as "COLLECTIONTIME", and AVG, MAX, MIN and SUM of DISK_USAGE_KBPS.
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
		
		// VHOST_ID is selected without an aggregate. That works here because VHOST_ID is always
		// part of the GROUP BY, whose last term is VHOST_ID.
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
	 * Per-VM disk read speed on a host. READ_KBPS is summed over a VM's virtual disks each minute
	 * by getHostDiskMetricsPerVM.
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
	
	/**
	 * The per-VM request-count wrappers below differ only in the VMDiskStats column passed.
	 */
	public Map getHostDiskNumReadRequestPerVM(TimeObject timeObj,String hostID,boolean getAggregateVal)
	{
		Map colProps= new HashMap(4);
		colProps.put("COL_NAME", "NUM_READ");
		colProps.put("COL_ALIAS", "NUM_READ");
		
		return getHostDiskMetricsPerVM(timeObj,hostID,getAggregateVal,colProps);
	}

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
        // Defaults topReport to true, so at most 10 VMs are kept.
        return getHostDiskMetricsPerVM(timeObj, hostId, getAggregateVal, colProps, true);
    }
    /**
     * Builds the per-VM disk series for a host from VMDiskStats joined through VMLunMapping. Rows
     * are summed per VM per minute across that VM's disks, then averaged per VM and per bucket.
     */
    public Map getHostDiskMetricsPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps, boolean topReport) {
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
        // Gives minute-precision grouping text, so all disk rows of one VM in the same minute add
        // up. For example, disks at 40 and 25 KBps at 10:07 become one row of 65.
        String innerGroupExp = this.getGroupByExpression("COLLECTIONTIME", 12);
        String topQry = "";
        List param = new ArrayList();

        if (topReport) {
            // Ranks the VMs by the average of their per-minute totals and keeps 10. The vhost_id
            // placeholder filters VMProperties through the VMLunMapping join.
            String innerQry = "select " + this.getLimitPrefix(10) + " MAX(VM_ID) as VM_ID,MAX(" + metricColName + ") as " + metricColName + " from (select MAX(VMProperties.vm_id) as VM_ID,SUM(" + metricColName + ") as " + metricColName +
                    " from $tableName join VMLunMapping on VMLunMapping.VMDISK_ID = $tableName.VMDISK_ID join VMProperties on VMProperties.VM_ID = VMLunMapping.VM_ID where vhost_id = ? and collectiontime >= '" + startTime +
                    "' and collectiontime <= '" + endTime + "' group by " + innerGroupExp + ",VMProperties.VM_ID) as innerTempTable group by VM_ID order by AVG(" + metricColName + ") desc " + this.getLimitSuffix(10);

            param.add(hostId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN (" + innerunionQuery + ") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
        }
        // Besides the metric aggregates, the outer query carries the VM's managed-object
        // DISPLAYNAME and a canonical LUN name. Because of MAX, a VM spanning several LUNs shows
        // only the greatest CANONICAL_NAME.
        String unionQueryTemplate = "select " + grpByExpression + " AS \"COLLECTIONTIME\",MAX(DISPLAYNAME) as VM_NAME,MAX(CANONICAL_NAME) as CANONICAL_NAME,MAX(tempTable.VM_ID) as VM_ID, CAST(AVG(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS AVG_" + metricColAlias + ",CAST(MAX(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS MAX_" + metricColAlias + "," +
                "CAST(MIN(tempTable." + metricColName + ") AS DECIMAL(15,2)) AS MIN_" + metricColAlias + " from ( select MAX(VMProperties.vm_id) as VM_ID,MAX(COLLECTIONTIME) as COLLECTIONTIME,MAX(VM_NAME) as VM_NAME,MAX(CANONICAL_NAME) as CANONICAL_NAME,SUM(" + metricColName + ") as " + metricColName +
                " from $tableName  join VMLunMapping on VMLunMapping.VMDISK_ID = $tableName.VMDISK_ID join VMProperties on VMProperties.VM_ID = VMLunMapping.VM_ID where vhost_id = ? and collectiontime >= '" + startTime +
                "' and collectiontime <= '" + endTime + "' group by " + innerGroupExp + ",VMProperties.VM_ID) as tempTable " + topQry + " join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by " + groupByPrefix + "tempTable.VM_ID ";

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

    public Map getHostDatastoreMetricsPerVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps) {
        // Defaults topReport to true.
        return getHostDatastoreMetricsPerVM(timeObj, hostId, getAggregateVal, colProps, true);
    }
    /**
     * Builds the per-VM datastore series for a host from VMDatastoreStats. The host filter
     * VHOST_ID is resolved through the join with VDatastoreProps, and the per-minute VM totals are
     * then aggregated per bucket.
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
            // Ranks the VMs by the average of their per-minute sums across datastores and keeps
            // 10.
            String innerQry = "select " + this.getLimitPrefix(10) + " MAX(VM_ID) as VM_ID,MAX(" + metricColName + ") as " + metricColName + " from (select MAX(VM_ID) as VM_ID,SUM(" + metricColName + ") as " + metricColName +
                    " from $tableName join VDatastoreProps on VDatastoreProps.VDATASTORE_ID = $tableName.VDATASTORE_ID where VHOST_ID = ? and collectiontime >= '" + startTime +
                    "' and collectiontime <= '" + endTime + "' group by " + innerGroupExp + ",VM_ID) as innerTempTable group by VM_ID order by AVG(" + metricColName + ") desc " + this.getLimitSuffix(10);

            param.add(hostId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN (" + innerunionQuery + ") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
        }

        // The outer level groups per VM and, unless aggregating, per 5-minute bucket. VM_NAME
        // comes from the managed object linked to the VM_ID.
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
     * Builds datastore space usage for one host from VDatastoreStats. There is no overload without
     * topReport, so callers must choose whether to limit the result to the 10 fullest datastores.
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
            // Ranks the host's datastores by AVG(DISK_USAGEPERC), aliased DISK_USAGE, and keeps
            // 10.
            String innerQry = "select " + this.getLimitPrefix(10) + " " +
                    " MAX(VDATASTORE_ID) as VDATASTORE_ID,AVG(DISK_USAGEPERC) as DISK_USAGE from (select VDatastoreProps.VDATASTORE_ID,DISK_USAGEPERC from VDatastoreProps join VHostProps on VHostProps.VHOST_ID=VDatastoreProps.VHOST_ID join $tableName on $tableName.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '" + startTime + "' and COLLECTIONTIME <= '" + endTime
                    + "') as innerTempTable group by VDATASTORE_ID order by DISK_USAGE desc " + this.getLimitSuffix(10);

            param.add(hostId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN (" + innerunionQuery + ") AS innerTable on innerTable.VDATASTORE_ID=tempTable.VDATASTORE_ID";
        }
        // The derived table first averages the capacity, free, used and percent columns per exact
        // COLLECTIONTIME per datastore. The outer level averages those again per bucket or over
        // the whole range. Unlike the other builders, it reports only averages, not MAX and MIN.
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

    public Map getVMDiskMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> colProps) {
        // Defaults topReport to true.
        return getVMDiskMetrics(timeObj, vmId, getAggregateVal, colProps, true);
    }
    /**
     * Builds the per-virtual-disk series for one VM from VMDiskStats. Datastore names are attached
     * by left joins through VDatastoreExtents, so disks without an extent still appear, with a
     * null DATASTORE_NAME.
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
            // Ranks this VM's disks by AVG of the metric and keeps 10, returning only VMDISK_ID.
            String innerQry = "select " + this.getLimitPrefix(10) + " MAX(VMDISK_ID) as VMDISK_ID from (select VMLunMapping.VMDISK_ID," + metricColName + " from $tableName join VMLunMapping on VMLunMapping.VMDISK_ID = $tableName.VMDISK_ID" +
                    " where VM_ID = ? and collectiontime >= '" + startTime + "' and collectiontime <= '" + endTime + "') as innerTempTable group by VMDISK_ID order by AVG(" + metricColName + ") desc " + this.getLimitSuffix(10);

            param.add(vmId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN (" + innerunionQuery + ") AS innerTable on innerTable.VMDISK_ID=tempTable.VMDISK_ID";
        }
        // The outer query groups per VMDISK_ID and bucket. VM_NAME is the managed object's
        // DISPLAYNAME, which is joined through VIEntityMOMap on the VM id.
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
        // Defaults topReport to true.
        return getVMDatastoreMetrics(timeObj, vmId, getAggregateVal, colProps, true);
    }


    /**
     * Builds the per-datastore series for one VM, reading VMDatastoreStats directly without a LUN
     * mapping, since that table carries both VM_ID and VDATASTORE_ID.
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
        String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if(!getAggregateVal){
            groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+",";
        }
        List param = new ArrayList();
        String topQry = "";
        if(topReport){
            // Ranks the VM's datastores by AVG of the metric over the range and keeps 10.
            String innerQry = "select "+getLimitPrefix(10)+" MAX(VDATASTORE_ID) as VDATASTORE_ID from (select VDATASTORE_ID ," + metricColName + " from $tableName where VM_ID = ? and collectiontime >= '" + startTime + "' and collectiontime <= '" + endTime + "') as innerTempTable group by VDATASTORE_ID order by AVG(" + metricColName + ") desc "+getLimitSuffix(10);
            param.add(vmId + "~" + "Long");
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry = "INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.VDATASTORE_ID=tempTable.VDATASTORE_ID";
        }
        // The plain join to VDatastoreProps drops rows for datastores missing from that table.
        // DATASTORE_NAME comes from it and VM_NAME from the managed object.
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
        if (isPgsql) {//POSTGRESQL needs double quotes for CAMELCASE name to be exact
            unionQueryTemplate = unionQueryTemplate + " order by VDATASTORE_ID,\"COLLECTIONTIME\"";
        } else {
            unionQueryTemplate = unionQueryTemplate + " order by VDATASTORE_ID,COLLECTIONTIME";
        }
        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, param);
    }


    /**
     * Ranks every VM by average CPU percentage in VMStats and returns the top topCount. There are
     * no bind parameters, so the param list is empty.
     */
    public Map getVMsbyTopCPUUtilization(TimeObject timeObj, int topCount, Long siteID) {

        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause ="";
        // A null or zero siteID means no site restriction. Otherwise an AND clause on the VM's
        // managed object is appended inside the derived table's WHERE clause.
        if(siteID!=null && siteID!=0)
        {
            siteIDwhereclause = "AND ManagedObject.SITEID="+siteID;
        }
        // The inner ManagedObject is the VM's, which supplies tempTable.NAME, DISPLAYNAME and
        // TYPE. The outer VIEntityMOMap/ManagedObject join is on tempTable.VHOST_ID, so
        // HOST_DISPNAME, HOST_TYPE, HOSTNAME and TYPE describe the host. The range excludes
        // startTime and includes endTime.
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(OSTYPE) as \"OSTYPE\",MAX(VHOST_ID) as VHOST_ID,MAX(VM_NAME) as VM_NAME,MAX(VHOST_NAME) as VHOST_NAME, MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,CAST(MAX(CPU_USAGEPERC) AS DECIMAL(6,2)) as MAX_USAGEVALUE, CAST(AVG(CPU_USAGEPERC) AS DECIMAL(6,2)) as AVG_USAGEVALUE,CAST(MIN(CPU_USAGEPERC) AS DECIMAL(6,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(ManagedObject.TYPE) as TYPE from (select VMProperties.VM_ID,NAME,DISPLAYNAME, TYPE, VMProperties.VHOST_ID,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,OSTYPE,CPU_USAGEPERC,COLLECTIONTIME from $tableName join VMProperties on VMProperties.VM_ID=$tableName.VM_ID join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);

        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Same shape as the CPU-utilization ranking, but over CPU_READYPERC. Here the COLLECTIONTIME
     * alias is unquoted, so its case follows the dialect.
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
     * Ranks VMs by memory percentage from VMMemStats. VMProperties leads the join chain, but the
     * inner joins give the same set of rows as the VMStats rankings.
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
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(VHOST_ID) as VHOST_ID,MAX(OSTYPE) as \"OSTYPE\",MAX(VM_NAME) as VM_NAME,MAX(VHOST_NAME) VHOST_NAME,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME, CAST(MAX(MEM_USAGEPERC) AS DECIMAL(6,2)) as MAX_USAGEVALUE, CAST(AVG(MEM_USAGEPERC) AS DECIMAL(6,2)) as AVG_USAGEVALUE, CAST(MIN(MEM_USAGEPERC) AS DECIMAL(6,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as \"COLLECTIONTIME\",MAX(ManagedObject.TYPE) as TYPE from (select  VMProperties.VM_ID,DISPLAYNAME,NAME,TYPE,VMProperties.VHOST_ID,VM_NAME,OSTYPE,VHOST_NAME,VHOST_DNS_NAME,MEM_USAGEPERC,COLLECTIONTIME from VMProperties join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join $tableName on  VMProperties.VM_ID=$tableName.VM_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);

        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Ranks VMs by average DISK_USAGE_KBPS from VMStats, with values cast to DECIMAL(15,2) rather
     * than the DECIMAL(6,2) used for percentages.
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
     * Ranks VMs by average NETWORK_USAGE_KBPS, in the same shape as the disk ranking.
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
     * Ranks VMs by swapped memory. Kilobytes are converted to whole megabytes before aggregating,
     * for example 5120 KB becomes 5 and 1600 KB becomes ROUND(1.5625,0), which is 2.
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
        // TYPE here is MAX(tempTable.TYPE), the VM's managed-object type. The sibling rankings
        // take TYPE from the host's ManagedObject.
        String unionQueryTemplate = "select "+getLimitPrefix(topCount)+" MAX(VM_ID) as VM_ID,MAX(tempTable.NAME) as NAME,MAX(tempTable.DISPLAYNAME) as \"DISPLAYNAME\",MAX(ManagedObject.DISPLAYNAME) as HOST_DISPNAME,MAX(ManagedObject.TYPE) as HOST_TYPE,MAX(ManagedObject.NAME) as HOSTNAME,MAX(VHOST_ID) as VHOST_ID,MAX(VM_NAME) as VM_NAME,MAX(OSTYPE) as OSTYPE,MAX(VHOST_NAME) as VHOST_NAME,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME,CAST(MAX(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as MAX_USAGEVALUE,CAST(AVG(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as AVG_USAGEVALUE,CAST(MIN(MEM_SWAPPEDMB) AS DECIMAL(15,2)) as MIN_USAGEVALUE,MAX(COLLECTIONTIME) as COLLECTIONTIME, MAX(tempTable.TYPE) as TYPE from (select  VMProperties.VM_ID,NAME,DISPLAYNAME,TYPE,VMProperties.VHOST_ID,OSTYPE,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,ROUND(MEM_SWAPPEDKB/1024,0) as MEM_SWAPPEDMB,COLLECTIONTIME from VMProperties join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID join $tableName on  VMProperties.VM_ID=$tableName.VM_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<='" + endTime + "'"+siteIDwhereclause+") as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by VM_ID order by AVG_USAGEVALUE desc "+getLimitSuffix(topCount);


        queryObject.setQuery(unionQueryTemplate);
        String query = queryObject.getQuery();

        return getQueryDetails(query, new ArrayList());
    }


    /**
     * Ranks hosts by a VHostStats column chosen through colProps, for example COL_NAME
     * AVG_CPUUSAGE_PERC with alias CPUUSAGE_PERC, and keeps the top i by AVG_ plus the alias.
     */
    public Map getVHostTopUsageQry(TimeObject timeObj,int i,Map<String, String> colProps,Long siteID){
        String metricColName=(String)colProps.get("COL_NAME");
        String metricColAlias=(String)colProps.get("COL_ALIAS");
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        String  siteIDwhereclause = "";
        // The site filter comes after the join chain, where no WHERE clause exists yet, so it
        // begins with WHERE rather than AND.
        if( (siteID != null ) && (siteID !=0l) )
        {
            siteIDwhereclause = "WHERE ManagedObject.SITEID="+ siteID;
        }
        // The ORDER BY uses the computed alias, for example AVG_CPUUSAGE_PERC desc. NAME,
        // DISPLAYNAME and TYPE are the host's managed-object values, taken with MAX per VHOST_ID.
        String unionQueryTemplate="select "+ getLimitPrefix(i)+" CAST(MAX("+metricColName+") AS DECIMAL(15,2)) as MAX_"+metricColAlias+",CAST(AVG("+metricColName+") AS DECIMAL(15,2)) as AVG_"+metricColAlias+",CAST(MIN("+metricColName+") AS DECIMAL(15,2)) as MIN_"+metricColAlias+",MAX(VHOST_ID) as VHOST_ID,MAX(NAME) as \"NAME\",MAX(DISPLAYNAME) as \"DISPLAYNAME\",MAX(TYPE) as TYPE, MAX(VHOST_NAME) as VHOST_NAME,MAX(VHOST_STATUS) as VHOST_STATUS from (select "+metricColName+",VHostProps.VHOST_ID,VHOST_NAME,$tableName.VHOST_STATUS from $tableName join VHostProps on VHostProps.VHOST_ID=$tableName.VHOST_ID where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"') as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "+siteIDwhereclause+" group by VHOST_ID order by AVG_"+metricColAlias+" desc "+getLimitSuffix(i);
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Ranks datastores by their highest DISK_USAGEPERC in the range and returns the top i. One row
     * is produced per host and datastore name, so the same datastore name under two hosts gives
     * two rows.
     */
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
        // Each figure is the MAX over the range, not the average. For example, samples of 60 and
        // 75 percent give UTILIZATION_PERC 75.00.
        String unionQueryTemplate="select "+getLimitPrefix(i)+" MAX(VDATASTORE_ID) as VDATASTORE_ID,MAX(VHOST_NAME) as VHOST_NAME,MAX(NAME) as NAME,MAX(DISPLAYNAME) as \"DISPLAYNAME\",MAX(TYPE) as TYPE,MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(tempTable.VHOST_ID) as VHOST_ID,MAX(VHOST_DNS_NAME) as VHOST_DNS_NAME, CAST(MAX(DISK_CAPACITYGB) AS DECIMAL(15,2)) as CAPACITY_GB,CAST(MAX(DISK_FREEGB) AS DECIMAL(15,2)) as FREESPACE_GB,CAST(MAX(DISK_USAGEGB) AS DECIMAL(15,2)) as DISK_USAGEGB,CAST(MAX(DISK_USAGEPERC) AS DECIMAL(15,2)) as \"UTILIZATION_PERC\" from (select VDatastoreProps.VDATASTORE_ID,DISK_CAPACITYGB,DISK_FREEGB,DISK_USAGEGB,DISK_USAGEPERC,DATASTORE_NAME,VHOST_ID from VDatastoreProps join $tableName on $tableName.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"') as tempTable join VHostProps on tempTable.VHOST_ID=VHostProps.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID "+siteIDwhereclause+" group by tempTable.VHOST_ID,DATASTORE_NAME order by \"UTILIZATION_PERC\" desc "+getLimitSuffix(i);
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Lists datastore read latency per host and datastore name from VHostDatastoreStats. The stats
     * table is aliased VDS inside the derived table.
     */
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
            siteIDwhereclause = " WHERE ManagedObject.SITEID="+ siteID +" ";
        }
        // Ordering puts the highest average first, breaking ties by the highest maximum, then by
        // host name and datastore name, both descending.
        String unionQueryTemplate= "SELECT "+getLimitPrefix(i)+" MAX(VDATASTORE_ID) AS VDATASTORE_ID,MAX(VHOST_NAME) AS VHOST_NAME,MAX(NAME) AS NAME,MAX(DISPLAYNAME) AS \"DISPLAYNAME\",MAX(TYPE) AS TYPE,MAX(DATASTORE_NAME) AS DATASTORE_NAME,MAX(tempTable.VHOST_ID) AS VHOST_ID,MAX(VHOST_DNS_NAME) AS VHOST_DNS_NAME,CAST(MIN(READ_LATENCY) AS DECIMAL(15,2)) AS MIN_READ_LATENCY,CAST(MAX(READ_LATENCY) AS DECIMAL(15,2)) AS MAX_READ_LATENCY,CAST(AVG(READ_LATENCY) AS DECIMAL(15,2)) AS AVG_READ_LATENCY FROM (( SELECT VDatastoreProps.VDATASTORE_ID,READ_LATENCY,DATASTORE_NAME,VHOST_ID FROM VDatastoreProps JOIN $tableName VDS on VDS.VDATASTORE_ID = VDatastoreProps.VDATASTORE_ID WHERE COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"' ))  as tempTable JOIN VHostProps ON tempTable.VHOST_ID = VHostProps.VHOST_ID JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID = VHostProps.VHOST_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID "+siteIDwhereclause+"GROUP BY tempTable.VHOST_ID,DATASTORE_NAME ORDER BY AVG_READ_LATENCY DESC,MAX_READ_LATENCY DESC,VHOST_NAME DESC,DATASTORE_NAME DESC";
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        return getQueryDetails(query, new ArrayList());
    }

    /**
     * The write-latency counterpart, with the same grouping and tie-break order, over
     * WRITE_LATENCY.
     */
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
        String unionQueryTemplate= "SELECT "+getLimitPrefix(i)+" MAX(VDATASTORE_ID) AS VDATASTORE_ID,MAX(VHOST_NAME) AS VHOST_NAME,MAX(NAME) AS NAME,MAX(DISPLAYNAME) AS \"DISPLAYNAME\",MAX(TYPE) AS TYPE,MAX(DATASTORE_NAME) AS DATASTORE_NAME,MAX(tempTable.VHOST_ID) AS VHOST_ID,MAX(VHOST_DNS_NAME) AS VHOST_DNS_NAME,CAST(MIN(WRITE_LATENCY) AS DECIMAL(15,2)) AS MIN_WRITE_LATENCY,CAST(MAX(WRITE_LATENCY) AS DECIMAL(15,2)) AS MAX_WRITE_LATENCY,CAST(AVG(WRITE_LATENCY) AS DECIMAL(15,2)) AS AVG_WRITE_LATENCY FROM (( SELECT VDatastoreProps.VDATASTORE_ID,WRITE_LATENCY,DATASTORE_NAME,VHOST_ID FROM VDatastoreProps JOIN $tableName VDS on VDS.VDATASTORE_ID = VDatastoreProps.VDATASTORE_ID WHERE COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"' ))  as tempTable JOIN VHostProps ON tempTable.VHOST_ID = VHostProps.VHOST_ID JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID = VHostProps.VHOST_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID = ManagedObject.MOID "+siteIDwhereclause+"GROUP BY tempTable.VHOST_ID,DATASTORE_NAME ORDER BY AVG_WRITE_LATENCY DESC,MAX_WRITE_LATENCY DESC,VHOST_NAME DESC,DATASTORE_NAME DESC";
        queryObject.setQuery(unionQueryTemplate);
        String query=queryObject.getQuery();
        return getQueryDetails(query, new ArrayList());
    }

    /**
     * Returns the newest VHostStats row for a host within the range: samples after startTime up to
     * endTime, sorted newest first with LIMIT 1. An empty range gives no row.
     */
    public Map getHostDialData(TimeObject timeObj,String vHostId){
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VHostStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
        String unionQueryTemplate="select "+getLimitPrefix(1)+" COLLECTIONTIME as \"COLLECTIONTIME\",AVG_CPUUSAGE_PERC,MEM_UTILPERC,DISK_USAGE_KBPS,NET_USAGE_KBPS from (select COLLECTIONTIME,AVG_CPUUSAGE_PERC,MEM_UTILPERC,DISK_USAGE_KBPS,NET_USAGE_KBPS from $tableName where COLLECTIONTIME>'"+startTime+"' and COLLECTIONTIME<='"+endTime+"' and $tableName.VHOST_ID=?) as tempTable ";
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

    /**
     * The VM counterpart over VMStats. It returns the latest CPU percentage and the disk and
     * network KBps values.
     */
    public Map getVMDialData(TimeObject timeObj,String vmId){
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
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

    /**
     * Latest memory percentage for one VM from VMMemStats, using the same newest-first LIMIT 1
     * pattern.
     */
    public Map getVMMemoryDialData(TimeObject timeObj,String vmId){
        DynatableExtendedQueryObject queryObject=new DynatableExtendedQueryObject();
        queryObject.setTableName("VMMemStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime=timeObj.startTime;
        Timestamp endTime=timeObj.endTime;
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

    /**
     * Prepares a count of a host's VMs by power state. Each of the four subqueries has its own
     * VHOST_ID placeholder, and all four receive vHostID.
     */
    public PreparedStatement getVMStatusSummaryQry(Long vHostID){
        PreparedStatement ps=null;

        try {
            // POWER_STATE 0, 1 and 2 are counted as off, on and suspended. Every other value, and
            // NULL, counts as unknown, so the four counts together cover all of the host's VMs.
            String qry="SELECT (SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE=0 and VHOST_ID=?) AS OFF_COUNT, (SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE=1 and VHOST_ID=?) as ON_COUNT, (SELECT COUNT(*) FROM VMProperties WHERE POWER_STATE='2' and VHOST_ID=?) as SUSPEND_COUNT,(SELECT COUNT(*) FROM VMProperties WHERE ((POWER_STATE!=0 and POWER_STATE!=1 and POWER_STATE!=2)  or POWER_STATE is NULL) and VHOST_ID=?) as UNKNOWN_COUNT";
            ps=ConnectionPool.getInstance().getPreparedStatement(qry);
            // The placeholders are numbered 1 to 4 in the order of the subqueries. A null vHostID
            // fails when it is unboxed for setLong, and that exception is caught below.
            for(int paramItr=1;paramItr<=4;paramItr++){
                ps.setLong(paramItr,vHostID);
            }
        } catch (Exception ex) {
            // A failure is only printed. The caller then receives null if preparation failed, or a
            // statement that may be partly bound.
            ex.printStackTrace();
        }

        return ps;
    }

    /**
     * Prepares the detail row for one host: static properties, an aggregate of the stats in the
     * range, and managed-object, topology and vCenter data. vHostID must parse as a long.
     */
    public PreparedStatement getVHostDetails(TimeObject timeObj,  String vHostID)
    {
        // Reads the table name from the archiver utility and inlines it, so only that one table is
        // queried. The $tableName templating of DynatableExtendedQueryObject is not used here.
        String vHostStats = VMMonitorDataArchiverUtil.getCurrentTable("VHostStats");
        // The status columns are translated inside SQL. For CONNECTION_STATUS, 0 becomes
        // 'connected', 1 'disconnected' and 2 'Not Responding', with no else, so other values give
        // NULL. POWER_STATE maps 0 to 'ON', 1 to 'OFF' and 2 to 'standby', otherwise 'unknown'.
        // VHOST_STATUS maps 0, 1 and 2 to 'clear', 'warning' and 'critical'. Memory is converted
        // from kilobytes to whole megabytes.
        String qry = "select IPADDRESS as \"IPADDRESS\",ManagedObject.NAME,ManagedObject.TYPE,ManagedObject.MANAGED,ManagedObject.MOID as \"moID\",DISPLAYNAME as \"DISPLAYNAME\",STATUS,NUM_LOGICAL_PROCESSORS,VHOST_VERSION,HARDWARE_VENDOR,TOTAL_NUM_VM,COLLECTIONTIME as \"COLLECTIONTIME\",VHostProps.VHOST_ID,DNSNAME as VHOST_DNS_NAME,VHOST_NAME,CPU_MODEL,NUM_PHYCPU_CORES,statstable.CONNECTION_STATUS,statstable.POWER_STATE,statstable.VHOST_STATUS,LAST_SYSUPTIME,AVG_CPUSPEED_MHZ,TOTAL_MEM_CAPACITYMB,NUM_HBA,NUM_NIC,VENDOR_NAME,AVG_CPUUSAGE_MHZ,MEM_USEDMB,MANAGEMENT_SERVER AS \"VCENTER_IPADDRESS\",(SELECT NAME FROM ManagedObject WHERE MOID = VCenterProps.MOID) AS \"VCENTER_MO_NAME\",(SELECT DISPLAYNAME FROM ManagedObject WHERE MOID = VCenterProps.MOID) AS \"VCENTER_DISPLAY_NAME\", "+castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER", "MONITORED_FROM_MGMT_SERVER")+" from VHostProps left join (select VHOST_ID,AVG(AVG_CPUUSAGE_MHZ) as AVG_CPUUSAGE_MHZ,MAX(TOTAL_NUM_VM) as TOTAL_NUM_VM,MAX(COLLECTIONTIME) as COLLECTIONTIME,case when MAX(CONNECTION_STATUS)="+0+" then 'connected' else case when MAX(CONNECTION_STATUS)="+1+" then 'disconnected' else case when MAX(CONNECTION_STATUS)="+2+" then 'Not Responding' end end end as CONNECTION_STATUS,case when MAX(POWER_STATE)="+0+" then 'ON' else case when MAX(POWER_STATE)="+1+" then 'OFF' else case when MAX(POWER_STATE)="+2+" then 'standby' else 'unknown' end end end as POWER_STATE,case when MAX(VHOST_STATUS)="+0+" then 'clear' else case when MAX(VHOST_STATUS)="+1+" then 'warning' else case when MAX(VHOST_STATUS)="+2+" then 'critical' else 'unknown' end end end as VHOST_STATUS,ROUND(AVG(MEM_USEDKB)/1024,0) as MEM_USEDMB from  "+ vHostStats +"  where VHOST_ID=? and COLLECTIONTIME<='" +timeObj.endTime+ "' and COLLECTIONTIME>'"+timeObj.startTime+ "' group by VHOST_ID ) as statstable on statstable.VHOST_ID=VHostProps.VHOST_ID join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID join TopoObject on TopoObject.NAME=ManagedObject.NAME join Node on Node.NAME=ManagedObject.NAME LEFT JOIN VCenterProps ON  VCenterProps.VCENTER_ID = VHostProps.VCENTER_ID where VHostProps.VHOST_ID=?";
        PreparedStatement stmt = null;
        try
        {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            // Placeholder 1 is the statstable filter and placeholder 2 is the outer VHostProps
            // filter. A non-numeric id throws NumberFormatException, which is caught and printed.
            stmt.setLong(1,Long.parseLong(vHostID));
            stmt.setLong(2,Long.parseLong(vHostID));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return stmt;
    }

    
    /**
     * Returns SQL listing the hosts and VMs monitored under a given agent, either a vCenter or a
     * host system, identified by its managed-object name. It returns null for a null name or any
     * other entity type.
     */
    public String getVirtualDevicesMonitoredUnderAgent(String agentMOName, String entityType) {
  
        if(agentMOName == null) {
            return null;
        }
        
        // Double single quotes so the name cannot end the SQL string literal
        String escapedMOName = agentMOName.replace("'", "''");
        String matchCondition = "";

        
        // For a vCenter agent, the filter keeps rows whose VCENTER_ID belongs to the vCenter whose
        // managed object has this name.
        if("vCenter".equals(entityType)) {
            matchCondition= " WHERE VCENTER_ID IN (SELECT VCENTER_ID FROM VCenterProps WHERE MOID IN (SELECT MOID FROM ManagedObject WHERE NAME='"+ escapedMOName +"'))";
        }
        else if("HostSystem".equals(entityType)) {
            // For a host agent, the filter matches vhp.VHOST_ID. In the VM half of the union, vhp
            // is the VM's host, so the VMs on that host are listed along with the host itself.
            matchCondition = "WHERE vhp.VHOST_ID IN (SELECT VHOST_ID FROM VHostProps JOIN VIEntityMOMap ON VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID WHERE MO_ID IN ( SELECT MOID FROM ManagedObject WHERE NAME ='"+ escapedMOName +"'))";
        }
        else {
            return null;
        }
        
        String unionAll = " UNION ALL ";
        
        // The host half starts from VIEntity and left-joins everything else, so entities without a
        // managed object still appear, with null MONAME and MOID.
        String vhostQry = "SELECT mo.NAME AS \"MONAME\", Node.DNSNAME AS \"DNSNAME\", mo.MOID AS \"MOID\", vem.MO_ID AS \"MAPPED_MOID\", vie.ENTITY_ID, VHOST_ID, "+castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER", "MONITORED_FROM_MGMT_SERVER")+", ENTITY_TYPE, VHOST_VERSION, CATEGORY, ENTITY_NAME AS \"ENTITY_NAME\" FROM VIEntity vie LEFT JOIN VIEntityMOMap vem ON vie.ENTITY_ID=vem.ENTITY_ID LEFT JOIN VHostProps vhp ON vem.ENTITY_ID=vhp.VHOST_ID LEFT JOIN ManagedObject mo ON mo.MOID=vem.MO_ID LEFT JOIN OpManagerObject oo on mo.NAME=oo.NAME LEFT JOIN Node ON oo.NAME=Node.NAME " + matchCondition;
        String vmQry ="SELECT mo.NAME AS \"MONAME\", Node.DNSNAME AS \"DNSNAME\", mo.MOID AS \"MOID\", vem.MO_ID AS \"MAPPED_MOID\", vie.ENTITY_ID, vmp.VHOST_ID, "+castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER", "MONITORED_FROM_MGMT_SERVER")+", ENTITY_TYPE, VHOST_VERSION, CATEGORY, ENTITY_NAME AS \"ENTITY_NAME\" FROM VIEntity vie LEFT JOIN VIEntityMOMap vem ON vie.ENTITY_ID=vem.ENTITY_ID LEFT JOIN VMProperties vmp ON vem.ENTITY_ID=vmp.VM_ID LEFT JOIN VHostProps vhp ON vmp.VHOST_ID=vhp.VHOST_ID LEFT JOIN ManagedObject mo ON mo.MOID=vem.MO_ID LEFT JOIN OpManagerObject oo on mo.NAME=oo.NAME LEFT JOIN Node ON oo.NAME=Node.NAME " + matchCondition;
        String orderByClause = " ORDER BY ENTITY_TYPE";
        
        // Both halves select the same eleven columns in the same order, which UNION ALL needs. The
        // single ORDER BY applies to the combined rows.
        String returnQry = vhostQry+unionAll+vmQry+orderByClause;
        return returnQry;
    }
    
    /**
     * Prepares the detail row for one VM, including its host's managed-object name, display name
     * and type, its VMStats state decoded to text, and static properties.
     */
    public PreparedStatement getVMDetails(String vmId)
    {
        PreparedStatement stmt = null;
        try {
            String vmStats = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
            
            // The hostProps subquery finds the host's managed object by joining from the VM to its
            // host and then to VIEntityMOMap. CONNECTION_STATE 0 to 4, POWER_STATE 0 to 2 and
            // VM_RUNNINGSTATE 0 to 5 are turned into labels inside CASE expressions.
            String qry = "SELECT "+getLimitPrefix(1)+" hostProps.NAME as HOSTMONAME, hostProps.DISPLAYNAME as HOSTMODISPNAME,hostProps.TYPE as HOSTTYPE, vm.VM_ID,vm.VHOST_ID,VHOST_DNS_NAME,VIEntityMOMap.ENTITY_NAME as ENTITY_NAME,VM_NAME,vm.UUID,VM_DNSNAME,IPADDRESS as \"IPADDRESS\", vm.LAST_SYSUPTIME,OSTYPE as \"OSTYPE\",OSNAME as \"osName\",VMTOOLS_VERSION,MAXCPU_ALLOCATIONMHZ,MAXMEM_ALLOCATIONMB,NUM_VCPU,NUM_VDISK,MEM_CAPACITYMB,COLLECTIONTIME as \"COLLECTIONTIME\",VMSTATUS,CPU_USAGEMHZ,MEM_OVERHEADMB, CASE WHEN vms.CONNECTION_STATE=0 THEN 'Connected' ELSE CASE WHEN vms.CONNECTION_STATE=1 THEN 'Disconnected' ELSE CASE WHEN vms.CONNECTION_STATE=2 THEN 'In Accessible' ELSE CASE WHEN vms.CONNECTION_STATE=3 THEN 'Invalid' ELSE CASE WHEN vms.CONNECTION_STATE=4 THEN 'Orphaned' END END END END END AS CONNECTION_STATE,CASE WHEN vm.POWER_STATE=0 THEN 'Powered Off' ELSE CASE WHEN vm.POWER_STATE=1 THEN 'Powered On' ELSE  CASE WHEN vm.POWER_STATE=2 THEN 'Suspended' ELSE 'Unknown' END END END AS VM_POWERSTATE, CASE WHEN vms.VM_RUNNINGSTATE=0 THEN 'Running' ELSE CASE WHEN vms.VM_RUNNINGSTATE=1 THEN 'Shutting Down' ELSE CASE WHEN vms.VM_RUNNINGSTATE=2 THEN 'Resetting' ELSE CASE WHEN vms.VM_RUNNINGSTATE=3 THEN 'Standby' ELSE CASE WHEN vms.VM_RUNNINGSTATE=4 THEN 'Not Running' ELSE CASE WHEN vms.VM_RUNNINGSTATE=5 THEN 'Unknown' END END END END END END AS VM_RUNNINGSTATE,VHOST_NAME FROM VMProperties AS vm JOIN VHostProps ON vm.VHOST_ID=VHostProps.VHOST_ID join (select VM_ID,NAME,DISPLAYNAME, TYPE from ManagedObject join VIEntityMOMap on VIEntityMOMap.MO_ID=ManagedObject.MOID join VHostProps on VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID join VMProperties AS vm ON vm.VHOST_ID=VHostProps.VHOST_ID WHERE vm.VM_ID=?) as hostProps on hostProps.VM_ID=vm.VM_ID LEFT JOIN VIEntityMOMap ON vm.VM_ID=VIEntityMOMap.ENTITY_ID LEFT JOIN "+vmStats+" AS vms ON vms.VM_ID=vm.VM_ID WHERE vm.VM_ID=?";
            
            // Sorts ascending by COLLECTIONTIME and keeps one row, so when the VM has several
            // stats rows, the one with the smallest COLLECTIONTIME is returned.
            if(isPgsql) {
                qry += " ORDER BY \"COLLECTIONTIME\" "+getLimitSuffix(1);
            }
            else {
                qry += " ORDER BY COLLECTIONTIME "+getLimitSuffix(1);
            }
            
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            // Both placeholders take the same VM id: the first in hostProps, the second in the
            // outer WHERE clause.
            stmt.setLong(1, Long.parseLong(vmId));
            stmt.setLong(2, Long.parseLong(vmId));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return stmt;
    }
    
    public Map getHostNetworkMetrics(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps)
    {
        // Defaults topReport to true, which limits the result to 10 uplinks.
        return getHostNetworkMetrics(timeObj, hostId, getAggregateVal, colProps, true);
    }
    
      /**
       * Builds the per-uplink series for one host from VHostNetStats, whose VHOST_UPLINKID joins
       * UplinkAdapterProps.UPLINK_ID. It adds a SUM_ column to the usual AVG, MAX and MIN.
       */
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
        String grpByExpression = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
        if(!getAggregateVal)
        {
            groupByPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+","; // No I18N
        }
        

        List param = new ArrayList();
        
        String topQry=""; // No I18N
        if(topReport){
            // Ranks the host's uplinks by AVG of the metric and keeps 10, selecting only
            // UPLINK_ID.
            String innerQry="select "+getLimitPrefix(10)+" MAX(UPLINK_ID) as UPLINK_ID from (select UplinkAdapterProps.UPLINK_ID,"+metricColName+" from $tableName join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID = $tableName.VHOST_UPLINKID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"') as innerTempTable group by UPLINK_ID order by AVG("+metricColName+") desc "+getLimitSuffix(10); // No I18N
            param.add(hostId+"~"+"Long"); //No I18N
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.UPLINK_ID=tempTable.UPLINK_ID"; //No i18n
        }
        
        // MAX(VHOST_NAME) has no alias, so its column label depends on the database. The
        // aggregates group per uplink and, unless aggregating, per 5-minute bucket.
        String qry="select MAX(VHOST_ID) as VHOST_ID,MAX(tempTable.UPLINK_ID) as UPLINK_ID,"+grpByExpression+" AS \"COLLECTIONTIME\",MAX(VHOST_NAME),MAX(UPLINK_NAME) as UPLINK_NAME,CAST(AVG("+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+",CAST(MAX("+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+",CAST(MIN("+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+",CAST(SUM("+metricColName+") AS DECIMAL(15,2)) AS SUM_"+metricColAlias+" from ( select VHostProps.VHOST_ID,UPLINK_ID,VHOST_NAME,UPLINK_NAME,COLLECTIONTIME,"+metricColName+" from $tableName join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID = $tableName.VHOST_UPLINKID JOIN VHostProps on VHostProps.VHOST_ID = UplinkAdapterProps.VHOST_ID where VHostProps.VHOST_ID = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"' ) as tempTable "+topQry+" group by  "+groupByPrefix+" tempTable.UPLINK_ID "; //No i18n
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
    
    /**
     * Returns per-vCPU MHz rows for every VM in the range, from the current VMCPUStats table, with
     * both bounds exclusive. The rows are ordered per VM and by time, and no parameters are bound.
     */
    public String getCUPUtilGraphData(com.adventnet.me.opmanager.server.availability.TimeObject timeobject) {
        
        Timestamp startTime=timeobject.startTime;
        Timestamp endTime=timeobject.endTime;
        
        String cpuStatsTable= VMMonitorDataArchiverUtil.getCurrentTable("VMCPUStats");
        String query ="select  VMProperties.VM_ID,VM_NAME,VHOST_NAME,VMCPUInstance.CPU_ID,AVG_CPUUSAGE_MHZ,COLLECTIONTIME from "+cpuStatsTable+" join VMCPUInstance on VMCPUInstance.CPU_ID="+cpuStatsTable+".CPU_ID join VMProperties on VMProperties.VM_ID=VMCPUInstance.VM_ID join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<'" + endTime + "'  order by VMProperties.VM_ID,COLLECTIONTIME";
        return query;
    }
    
    /**
     * Builds the same query text as getCUPUtilGraphData, also over VMCPUStats.
     */
    public String getMemUtilGraphData(com.adventnet.me.opmanager.server.availability.TimeObject timeobject) {
        
        Timestamp startTime=timeobject.startTime;
        Timestamp endTime=timeobject.endTime;
        
        String cpuStatsTable= com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil.getCurrentTable("VMCPUStats");
        String query ="select  VMProperties.VM_ID,VM_NAME,VHOST_NAME,VMCPUInstance.CPU_ID,AVG_CPUUSAGE_MHZ,COLLECTIONTIME from "+cpuStatsTable+" join VMCPUInstance on VMCPUInstance.CPU_ID="+cpuStatsTable+".CPU_ID join VMProperties on VMProperties.VM_ID=VMCPUInstance.VM_ID join VHostProps on VHostProps.VHOST_ID=VMProperties.VHOST_ID where COLLECTIONTIME>'" + startTime + "' and COLLECTIONTIME<'" + endTime + "'  order by VMProperties.VM_ID,COLLECTIONTIME";
        return query;
    }
    
      /**
       * Both dialects handled here return an empty prefix. Row limits come from getLimitSuffix,
       * appended at the end of each statement.
       */
      public String getLimitPrefix(int count)
    {
        if(isPgsql)
        {
            return "";    // No I18N
        }
        else
        {
            return "";   // No I18N
        }
    }
    
    /**
     * A negative count means no limit and yields "". Otherwise it yields "LIMIT n", for example
     * "LIMIT 10" for 10. Zero yields "LIMIT 0".
     */
    public String getLimitSuffix(int count)
    {
        if(count < 0)
        {
            return "";   // No I18N
        }
        
          return "LIMIT "+count; // No I18N 
        
    }
    
     /**
      * The prepared-statement form leaves the limit as a placeholder. When count is negative it
      * emits nothing, so the caller must then also skip binding a limit value.
      */
     public String getLimitSuffixForPrepareStmt(int count)
    {
        if(count < 0)
        {
            return "";   // No I18N
        }
        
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

    /**
     * This form performs no range check and inserts the text as given, for example "LIMIT 25" for
     * "25".
     */
    public String getLimitSuffix(String limit)
     {
         return "LIMIT "+limit; // No I18N
     }
    

    /**
     * Turns a 1-based page number and a page size into an offset and count. Either value set to -1
     * is logged and yields no limit.
     */
    public String getLimitSuffix(int pageNumber,int pageLength)
    {
        if(pageNumber == -1 || pageLength == -1)
        {
            OpManagerLogger.printLog(1, "[vimonitor.error]  Could not show vmware report page. pageNumber / pageLength is null  ("+pageNumber+","+pageLength+")");
            return "";
        }
        // For example, page 3 with 25 rows per page gives startIndex 50 and "LIMIT 50,25". Page 1
        // always starts at offset 0.
        int startIndex = (pageNumber-1) * pageLength;
        int noOfRecords = pageLength;
        return "LIMIT "+startIndex +","+ noOfRecords; // No I18N
        
    }
       
    public Map getHostNetworkUsage(TimeObject timeObj, String hostId, boolean getAggregateVal)
    {
        // Defaults topReport to true.
        return getHostNetworkUsage(timeObj, hostId, getAggregateVal, true);
    }
    
    /**
     * Builds per-uplink total traffic for a host, where each sample's usage is RX_TRAFFIC_KBPS +
     * TX_TRAFFIC_KBPS. For example, 120.5 received and 30 sent gives 150.5.
     */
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
            // Ranks uplinks by the average of the summed RX and TX traffic and keeps 10.
            String innerQry="select "+getLimitPrefix(10)+" MAX(UPLINK_ID) as UPLINK_ID from (select UplinkAdapterProps.UPLINK_ID,(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) as NETWORK_USAGE from $tableName join UplinkAdapterProps on UplinkAdapterProps.UPLINK_ID = $tableName.VHOST_UPLINKID where vhost_id = ? and collectiontime >= '"+startTime+"' and collectiontime <= '"+endTime+"') as innerTempTable group by UPLINK_ID order by AVG(NETWORK_USAGE) desc "+getLimitSuffix(10); // No I18N
            param.add(hostId+"~"+"Long"); //No I18N
            queryObject.setInnerQuery(innerQry);
            String innerunionQuery = queryObject.getQuery();
            topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.UPLINK_ID=tempTable.UPLINK_ID"; //No i18n
        }
        
        // MAX, MIN and AVG are taken over the per-sample sums, so MAX_NETWORK_USAGE is the busiest
        // single sample, not the sum of separate RX and TX peaks.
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
        // Defaults topReport to true.
        return getHostNetworkMetricsByVM(timeObj, hostId, getAggregateVal, colProps, true);
    }


	/**
	 * Builds per-VM network metrics for a host from VMNICStats. NIC rows are summed per VM per
	 * minute, then aggregated per VM and bucket.
	 */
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
		String grpByExpOutside = getGroupByExpForStackedChart("MAX(COLLECTIONTIME)", timeObj);
		if(!getAggregateVal)
		{
			upperPrefix = getGroupByExpForStackedChart("COLLECTIONTIME", timeObj)+",";
		}
		// Minute grouping merges all NICs of a VM in the same minute. For example, NICs at 10 and
		// 15 KBps at 10:07 become one row of 25.
		String grpByExp = getGroupByExpression("COLLECTIONTIME", 12);
		List param=new ArrayList();
		String queryOnInner = "";
		if(topReport)
		{
			// Ranks the VMs by the average of their per-minute totals and keeps 10.
			String innerQuery = "select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID,MAX("+mertricColumnName+") as "+mertricColumnName+" from (select MAX(VMProperties.VM_ID) as VM_ID,SUM("+mertricColumnName+") as "+mertricColumnName+" from $tableName join VMNICProps on VMNICProps.VMNIC_ID =  $tableName.VMNIC_ID join VMProperties on VMProperties.VM_ID = VMNICProps.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' group by "+grpByExp+",VMProperties.VM_ID)as innerTempTable group by VM_ID order by AVG("+mertricColumnName+") desc "+getLimitSuffix(10);
			param.add(hostId+"~"+"Long");
			queryObj.setInnerQuery(innerQuery);
			String queryOnInnerPart = queryObj.getQuery();
			queryOnInner = "INNER JOIN ("+ queryOnInnerPart +") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}
		// VMNIC_ENTITYNAME is the greatest NIC name among a VM's NICs, because the summing step
		// takes MAX. The outer VM_NAME is the managed object's DISPLAYNAME.
		String queryOnOuter = "select "+grpByExpOutside+"AS \"COLLECTIONTIME\", MAX(VHOST_NAME),MAX(tempTable.VM_ID) as VM_ID,MAX(DISPLAYNAME) as VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME, CAST(AVG(tempTable."+mertricColumnName+") AS DECIMAL(15,2)) AS AVG_"+metricColumnSelectName+",CAST(MAX(tempTable."+mertricColumnName+") AS DECIMAL(15,2)) AS MAX_"+metricColumnSelectName+",CAST(MIN(tempTable."+mertricColumnName+") AS DECIMAL(15,2)) AS MIN_"+metricColumnSelectName+" from ( select MAX(VHOST_NAME) as VHOST_NAME,MAX(VMProperties.VM_ID) as VM_ID,MAX(VM_NAME) as VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME,MAX(COLLECTIONTIME) as COLLECTIONTIME,SUM("+mertricColumnName+") as "+mertricColumnName+" from $tableName join VMNICProps on VMNICProps.VMNIC_ID = $tableName.VMNIC_ID join VMProperties on VMProperties.VM_ID = VMNICProps.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' group by "+grpByExp+",VMProperties.VM_ID) as tempTable "+queryOnInner+" join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+upperPrefix+" tempTable.VM_ID ";
		param.add(hostId+"~"+"Long");
		if(isPgsql)
		{
			// The ordering adds VMNIC_ENTITYNAME after VM and time, though each VM and bucket
			// already forms a single row.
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
		// Defaults topReport to true.
		return getHostNetworkUsageByVM(timeObj,hostId,getAggregateVal,true);
	}
	
	/**
	 * Per-VM total network usage for a host. RX and TX are summed separately per VM per minute,
	 * then added together in the outer aggregates.
	 */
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
			// The ranking value per minute is SUM(RX) + SUM(TX). Its average over the minutes
			// decides the top 10 VMs.
			String innerQuery = "select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID, AVG(AVG_NETWORKUSAGE) as AVG_NETWORKUSAGE from (select MAX(VMProperties.VM_ID) as VM_ID,(SUM(RX_TRAFFIC_KBPS)+SUM(TX_TRAFFIC_KBPS)) AS AVG_NETWORKUSAGE from $tableName join VMNICProps on VMNICProps.VMNIC_ID =  $tableName.VMNIC_ID  join VMProperties on VMProperties.VM_ID = VMNICProps.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' group by "+grpByExp+",VMProperties.VM_ID)as innerTempTable group by VM_ID order by AVG_NETWORKUSAGE desc "+getLimitSuffix(10);
			param.add(hostId+"~"+"Long");
			queryObj.setInnerQuery(innerQuery);
			String queryOnInnerPart = queryObj.getQuery();
			queryOnInner = "INNER JOIN ("+ queryOnInnerPart +") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}
		// AVG, MAX and MIN of RX_TRAFFIC_KBPS + TX_TRAFFIC_KBPS operate on the per-minute totals
		// from tempTable. For example, a minute with RX 40 and TX 20 contributes 60.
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
		// Defaults topReport to true.
		return getVMNetworkUsage(timeObj,vmId,getAggregateVal,true);
	}
	
	/**
	 * Per-NIC total traffic for one VM. It groups per VMNIC_ID and bucket, with no per-minute
	 * summing because each row is already one NIC.
	 */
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
			// Ranks the VM's NICs by average RX + TX and keeps 10, returning only VMNIC_ID.
			String innerQuery = "select "+getLimitPrefix(10)+" MAX(VMNIC_ID) as VMNIC_ID from (select VMNICProps.VMNIC_ID,(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) as AVG_NETWORKUSAGE from $tableName join VMNICProps on VMNICProps.VMNIC_ID =  $tableName.VMNIC_ID   where VM_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' )as innerTempTable group by VMNIC_ID order by AVG(AVG_NETWORKUSAGE) desc "+getLimitSuffix(10);
			param.add(vmId+"~"+"Long");
			queryObj.setInnerQuery(innerQuery);
			String queryOnInnerPart = queryObj.getQuery();
			queryOnInner = "INNER JOIN ("+ queryOnInnerPart +") AS innerTable on innerTable.VMNIC_ID=tempTable.VMNIC_ID";
		}
		// VM_NAME here is VMProperties.VM_NAME, because this query does not join ManagedObject.
		String queryOnOuter = "select "+grpByExpOutside+" AS \"COLLECTIONTIME\", MAX(VM_NAME) as VM_NAME,MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME,MAX(VM_ID) as VM_ID,MAX(tempTable.VMNIC_ID) as VMNIC_ID, CAST(AVG(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS AVG_NETWORKUSAGE,CAST(MAX(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS MAX_NETWORKUSAGE,CAST(MIN(RX_TRAFFIC_KBPS+TX_TRAFFIC_KBPS) AS DECIMAL(15,2)) AS MIN_NETWORKUSAGE from ( select VMNICProps.VMNIC_ID,VM_NAME,COLLECTIONTIME,VMNIC_ENTITYNAME,VMProperties.VM_ID,RX_TRAFFIC_KBPS,TX_TRAFFIC_KBPS from $tableName join VMNICProps on VMNICProps.VMNIC_ID=$tableName.VMNIC_ID join VMProperties on VMProperties.VM_ID=VMNICProps.VM_ID  where VMProperties.VM_ID=? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' ) as tempTable "+queryOnInner+" group by "+upperPrefix+" tempTable.VMNIC_ID ";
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

	public Map getVMNetworkMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal,Map<String, String> colProps) 
	{
		// Defaults topReport to true.
		return getVMNetworkMetrics(timeObj,vmId,getAggregateVal,colProps,true);
	}
	
	/**
	 * Per-NIC series for one VM over a column chosen through colProps, in the same shape as
	 * getVMNetworkUsage.
	 */
	public Map getVMNetworkMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> colProps, boolean topReport)
	{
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
			// Ranks the VM's NICs by AVG of the chosen column and keeps 10.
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

	/**
	 * Host memory series from VHostStats for a column chosen through colProps. There is no top-N
	 * step, because only one host is involved.
	 */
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
		// Returns a bucket label as "TIME" and the latest raw sample as "COLLECTIONTIME", plus
		// AVG, MAX, MIN and an unrounded SUM of the column.
		String queryOnOuter = "select VHOST_ID,"+grpByExpOutside+"AS \"TIME\", MAX(COLLECTIONTIME) AS \"COLLECTIONTIME\",MAX(DISPLAYNAME) as VHOST_NAME,CAST(AVG("+mertricColumnName+") AS DECIMAL(15,2)) AS AVG_"+metricColumnSelectName+",CAST(MAX("+mertricColumnName+") AS DECIMAL(15,2)) AS MAX_"+metricColumnSelectName+",CAST(MIN("+mertricColumnName+") AS DECIMAL(15,2)) AS MIN_"+metricColumnSelectName+",SUM("+mertricColumnName+") AS SUM_"+metricColumnSelectName+" from ( select VHostProps.VHOST_ID,VHOST_NAME,COLLECTIONTIME,"+mertricColumnName+" from $tableName join VHostProps on VHostProps.VHOST_ID = $tableName.VHOST_ID  where VHostProps.VHOST_ID =? and COLLECTIONTIME >= '"+startTime+"' and COLLECTIONTIME <= '"+endTime+"' ) as tempTable join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VHOST_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+upperPrefix+" VHOST_ID ";
		if(isPgsql)
		{
			queryOnOuter = queryOnOuter+" order by \"COLLECTIONTIME\"";
		}
		else
		{
			queryOnOuter = queryOnOuter+" order by COLLECTIONTIME";
		}
		queryObj.setQuery(queryOnOuter);
		String unionQuery = queryObj.getQuery();
		List param=new ArrayList();
		param.add(hostId+"~"+"Long");
		return getQueryDetails(unionQuery,param);
	}

	public Map getHostMemoryMetricsByVM(TimeObject timeObj, String hostId, boolean getAggregateVal, Map<String, String> colProps) 
	{
		// Defaults isForTopReport to true.
		return getHostMemoryMetricsByVM(timeObj,hostId,getAggregateVal,colProps,true);
	}

	
	/**
	 * Per-VM memory series for a host from VMMemStats. Rows are summed per VM per minute and then
	 * aggregated per bucket, with a top-10 VM restriction when isForTopReport is set.
	 */
	public Map getHostMemoryMetricsByVM(TimeObject timeObj, String vHostId, boolean getAggregateVal, Map<String, String> columnData, boolean isForTopReport) {
		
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
		String innerGroupByExp = getGroupByExpression("COLLECTIONTIME", 12);
		
		List param = new ArrayList();
		String topVmQry = "";
		
		if(isForTopReport) {
			String defaultSortColumn = colName;
			// Ranks VMs by the average of their per-minute sums of the chosen column and keeps 10.
			// The host filter is applied through VMProperties and VHostProps.
			String qry = "select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID,MAX("+defaultSortColumn+") as "+defaultSortColumn+" from ( "
					+ "select MAX(VMProperties.VM_ID) as VM_ID,SUM("+defaultSortColumn+") as "+defaultSortColumn+" from $tableName  join VMProperties on VMProperties.VM_ID = $tableName.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID=? and COLLECTIONTIME >= '"+fromTime+"' and COLLECTIONTIME <= '"+toTime+"' "
					+ "group by "+innerGroupByExp+",VMProperties.VM_ID) as innerTempTable group by VM_ID order by AVG("+defaultSortColumn+") desc "+getLimitSuffix(10);

			param.add(vHostId +"~"+"Long");
			queryObj.setInnerQuery(qry);
			String innerquery = queryObj.getQuery();
			topVmQry = "INNER JOIN ("+innerquery+") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}
		
		// VHOST_NAME is carried from VHostProps through the summing step. VM_NAME is the managed
		// object's DISPLAYNAME.
		String qry = "select "+basegrpByExp+" AS \"COLLECTIONTIME\",MAX(tempTable.VM_ID) AS VM_ID,MAX(VHOST_NAME) as VHOST_NAME,MAX(DISPLAYNAME) as VM_NAME,"+
					 "CAST(AVG(tempTable."+colName+") AS DECIMAL(15,2)) AS AVG_"+colAlias+",CAST(MAX(tempTable."+colName+") AS DECIMAL(15,2)) AS MAX_"+colAlias+","+
					 "CAST(MIN(tempTable."+colName+") AS DECIMAL(15,2)) AS MIN_"+colAlias+",SUM(tempTable."+colName+") AS SUM_"+colAlias+" from ( "+
					 "select MAX(VHOST_NAME) as VHOST_NAME,MAX(VM_NAME) as VM_NAME,MAX(VMProperties.VM_ID) as VM_ID,MAX(COLLECTIONTIME) as COLLECTIONTIME,SUM("+colName+") as "+colName+" "+
					 "from $tableName join VMProperties on VMProperties.VM_ID = $tableName.VM_ID join VHostProps on VHostProps.VHOST_ID = VMProperties.VHOST_ID where VHostProps.VHOST_ID=? and COLLECTIONTIME >= '"+fromTime+"' and COLLECTIONTIME <= '"+toTime+"' "+
					 "group by "+innerGroupByExp+",VMProperties.VM_ID) as tempTable "+topVmQry+" join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=tempTable.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID group by "+grpByExp+" tempTable.VM_ID ";
		
		param.add(vHostId +"~"+"Long");
		if(isPgsql) {
			qry += " order by tempTable.VM_ID,\"COLLECTIONTIME\"";
		}else {
			qry += " order by tempTable.VM_ID,COLLECTIONTIME";
		}
		queryObj.setQuery(qry);
		String fqry = queryObj.getQuery();
		
		return getQueryDetails(fqry,param);
	}
	
	/**
	 * Memory series for one VM from VMMemStats, over a column chosen through colProps, grouped per
	 * 5-minute bucket unless aggregating.
	 */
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
		
		// Every sample belongs to the same VM, so no per-minute summing is needed. The outer
		// grouping is only by bucket and VM_ID.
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
		
		param.add(vmId +"~"+"Long");
		
		return getQueryDetails(fqry,param);
	}
	
	/**
	 * Returns SQL for a host's datastores, each with LUN details, an accessibility status code and
	 * the averaged capacity and free space in the range. vHostId is inlined into the text rather
	 * than bound.
	 */
	public String getDataStoreDetails(TimeObject timeObj,Long vHostId) {

		String vdsStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VDatastoreStats");
		
		// The status becomes 6 when the datastore has no stats row in the range, 5 when its
		// highest accessibility value is '1', and 1 otherwise. Datastores without stats still
		// appear, because the stats subquery is left-joined.
		String qry = " select case when MAX(latestData.CONNECTION_STATUS) IS NULL then 6 else case when MAX(latestData.CONNECTION_STATUS)='1' then 5 else  1 end end as CONNECTION_STATUS,MAX(CANONICAL_NAME) as CANONICAL_NAME,MAX(LUN_DISPLAYNAME) as LUN_DISPLAYNAME,MAX(VDatastoreProps.VHOST_ID) as VHOST_ID,MAX(LUN_MODEL) as LUN_MODEL,MAX(LUN_VENDOR) as LUN_VENDOR,MAX(DATASTORE_NAME) as DATASTORE_NAME,MAX(COLLECTIONTIME) as LAST_UPDATED_TIME,MAX(FILESYSTEM_TYPE) as FILESYSTEM_TYPE,CAST(AVG(CAPACITY_GB) AS DECIMAL(15,2)) as CAPACITY_GB,CAST(AVG(FREESPACE_GB) AS DECIMAL(15,2)) as FREESPACE_GB from VDatastoreProps left join "
						   +"VDatastoreExtents on VDatastoreExtents.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID left join (select MAX(VDatastoreProps.VDATASTORE_ID) as VDATASTORE_ID,MAX("+castBooleanColumnAsInteger("DISK_ACCESSIBLE",null)+") as CONNECTION_STATUS,AVG(DISK_CAPACITYGB) as CAPACITY_GB ,AVG(DISK_FREEGB) as FREESPACE_GB,"
						   +"MAX(COLLECTIONTIME) as  COLLECTIONTIME from "+vdsStatsTableName+" join VDatastoreProps on VDatastoreProps.VDATASTORE_ID="+vdsStatsTableName+".VDATASTORE_ID where COLLECTIONTIME>'"+timeObj.startTime+"' and COLLECTIONTIME<='"+timeObj.endTime+"' and "
						   +"VHOST_ID="+vHostId+" group by VDatastoreProps.VDATASTORE_ID) as latestData on latestData.VDATASTORE_ID=VDatastoreProps.VDATASTORE_ID left join LUNProps on VDatastoreExtents.LUN_ID=LUNProps.LUN_ID where VDatastoreProps.VHOST_ID="+vHostId+
						   " group by VDatastoreProps.VDATASTORE_ID";
		// Select query for DataStore
		return qry;
	}
	
	/**
	 * Returns SQL listing a host's uplink adapters with their latest traffic, a status code,
	 * duplex text and vSwitch name.
	 */
	public String getNetworkAdapterDetails(TimeObject timeObj,Long vHostId) {

		String vHostNetStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VHostNetStats");
		String qry ="";
		// PostgreSQL compares FULL_DUPLEX with true. The other branch compares it with 1 but is
		// otherwise identical.
		if(isPgsql){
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
		
		// Builds per-HBA counts from LUNMultiPath: all paths, distinct LUNs and distinct SCSI
		// targets. VHOSTHBA_STATUS is mapped to severity values: 0 to clear, 2 to trouble, 1 and 4
		// to attention, and anything else to unknown. The model is also returned cut to its first
		// 10 characters.
		String qry = "select SUBSTRING(MAX(VHOSTHBA_MODEL),1,10) as VHOSTHBA_MODEL_SUBSTR,MAX(VHostHBAdapterProps.LAST_UPDATED_TIME) as LAST_UPDATED_TIME,MAX(VHOSTHBA_PWWN) as VHOSTHBA_PWWN,MAX(VHOSTHBA_MODEL) as VHOSTHBA_MODEL,COUNT(LUN_ID) as "
						   +"TOTAL_PATHS,COUNT(DISTINCT LUN_ID) as NUM_LUNS,COUNT(DISTINCT SCSI_TARGETID) as NUM_TARGETS, MAX(VHOSTHBA_ID) as VHOSTHBA_ID,case when MAX(VHOSTHBA_STATUS)=0 then "+OpManagerUtil.getInstance().getClearSeverity()+" else case when "+
						   "MAX(VHOSTHBA_STATUS)="+ 2 +" then "+OpManagerUtil.getInstance().getTroubleSeverity()+" else case when MAX(VHOSTHBA_STATUS)="+ 4 +" then "+OpManagerUtil.getInstance().getAttentionSeverity()+
						   " else case when MAX(VHOSTHBA_STATUS)="+ 1 +" then "+OpManagerUtil.getInstance().getAttentionSeverity()+" else "+SeverityInfo.getInstance().getUnknown()+" end end end end as STATUS,MAX(VHOSTHBA_STATUS) as VHOSTHBA_STATUS,MAX(VHOSTHBA_NAME) "
						   +"as VHOSTHBA_NAME,MAX(VHOSTHBA_NWWN) as VHOSTHBA_NWWN,MAX(VHOSTHBA_TYPE) as VHOSTHBA_TYPE from VHostHBAdapterProps left join  LUNMultiPath on LUNMultiPath.HBA_ID=VHOSTHBA_ID where VHOST_ID="+ vHostId +" group by VHOSTHBA_ID";
		//Select query for storage Adapters Details
		return qry;
	}

	/**
	 * Returns SQL listing a host's VMs with averaged memory, CPU and state figures from the
	 * current VMStats and VMMemStats tables. VMs without stats in the range still appear, with
	 * null figures.
	 */
	public String getVirtualMachinesDetails(TimeObject timeObj,Long vHostId) {
		
		String vmStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
		String vmMemStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VMMemStats");
		
	    // HOSTMEM_MB is the average overhead plus the average consumed memory, converted from
	    // kilobytes. For example, 512 + 1536 KB gives 2 MB. Outside PostgreSQL, DESC is appended
	    // and applies to NAME only.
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
	
	/**
	 * Returns SQL for resource sharing rules of the VMs on a host. Its single VHOST_ID placeholder
	 * is left for the caller to bind.
	 */
	public String getResourceAllocationDetails() {
		String qry = "select  VM_ID,DISPLAYNAME,NAME,OSTYPE,CPU_RESERVATIONMHZ,CPU_SHARE_VALUE,CPU_LIMITMHZ,MEM_RESERVATIONMB,MEM_SHARE_VALUE,MEM_LIMITMB,VM_NAME,POWER_STATE,"
				    +"ManagedObject.TYPE as TYPE from VResSharingRules join VMProperties on VResSharingRules.ENTITY_ID=VMProperties.VM_ID left join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID "
				    +"left join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID where VHOST_ID=? ORDER BY NAME"+(isPgsql ? "" : " DESC");
		// Select query for Resource Allocation
		return qry;
	}	

	/**
	 * Looks up the 'stat' PolledData rows of one parent object. The name's quotes are doubled
	 * before being inlined.
	 */
	public String getNextPollTimeQry(String moName) {
		String qry ="SELECT TIMEVAL, NAME FROM PolledData WHERE NAME='stat' AND PARENTOBJ = '"+escapeSqlLiteral(moName) +"'";
		return qry;
	}
	
	/**
	 * Returns SQL giving each VM's latest memory percentage and its average over the range, both
	 * divided by 100. For example, 45 becomes 0.45. It returns null when the archiver reports no
	 * current VMMemStats table.
	 */
	public String getVMMemStatsInfoQuery(String startDate, String endDate) {
		String vmMemStatsTableName = VMMonitorDataArchiverUtil.getCurrentTable("VMMemStats");
		if(vmMemStatsTableName==null) {
			return null;
		}
		// The "latest" part pairs each VM's maximum COLLECTIONTIME in the range with the row at
		// that time, and the "lasthr" part averages the same range. The date strings are escaped
		// before being inlined.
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
	 * Doubles every single quote so the value stays inside one SQL string literal. For example,
	 * a'b becomes a''b. Null passes through unchanged.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns SQL combining each VM's latest VMStats row in the range with the averages over the
	 * range. CPU values are divided by 100 and KBps values are cast to DECIMAL(15,2). It returns
	 * null when there is no current VMStats table.
	 */
	public String getVMStatsInfoQuery(String  startTime,String endTime,final Long siteID){
		String vmStatsTable = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
		if(vmStatsTable==null){ return null;}
		// The latest CPU figure divides each row before casting, while the averaged figure divides
		// the AVG. For example, an average of 37 gives 0.37.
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
	
	/**
	 * Returns a page of VM rows with properties, decoded state, latest stats state and averages
	 * over the range, sorted by the requested column with MODISNAME added as a tie-break.
	 */
	public String getVMStatsInfoQuery(TimeObject timeObj, int startVInd, int viewLen, int totVMs,final Long siteID, String sortOrder, String orderByColumn){
		String vmStatsTable = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
		if(vmStatsTable==null){ return null;}
		String siteIDwhereclause = "";
		// The site filter applies to the VM's managed object inside vmProps, so VMs of other sites
		// are removed before paging.
		if(siteID!=null && siteID!=0l){ siteIDwhereclause = " where mo.SITEID="+siteID; }
		// Appending MODISNAME gives rows with equal sort values a second key, so consecutive pages
		// neither repeat nor skip them. If MODISNAME is already the requested column, it is not
		// added twice.
		String moNameCol_forUniqueSort = "MODISNAME";
		List<String> orderByColumnLst = new ArrayList<String>();
		orderByColumnLst.add(orderByColumn);
		if(!moNameCol_forUniqueSort.equalsIgnoreCase(orderByColumn)){
			orderByColumnLst.add(moNameCol_forUniqueSort);
		}
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		// For example, orderByColumn VM_NAME, sortOrder DESC, startVInd 20 and viewLen 10 end the
		// statement with " Order By VM_NAME DESC, MODISNAME DESC LIMIT 10 OFFSET 20".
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
	/**
	 * Returns a page of host rows with managed-object data, decoded connection and power state,
	 * and VHostStats averages over the range. It uses the same MODISNAME tie-break as the VM page.
	 */
	public String getVHostStatsInfoQuery(TimeObject timeObj, int startHInd, int viewLen, int totVHs, Long siteID, String sortOrder, String orderByColumn){
		String vhStatsTable = VMMonitorDataArchiverUtil.getCurrentTable("VHostStats");
		if(vhStatsTable == null) {return null;}
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String siteIDwhereclause = "";
		// A null or zero siteID adds no filter. Otherwise the host's managed object must belong to
		// that site.
		if(siteID != null && siteID != 0L){ siteIDwhereclause = " where mo.SITEID="+siteID; }
		String moNameCol_forUniqueSort = "MODISNAME";
		List<String> orderByColumnLst = new ArrayList<>();
		orderByColumnLst.add(orderByColumn);
		if(!moNameCol_forUniqueSort.equalsIgnoreCase(orderByColumn)){
			orderByColumnLst.add(moNameCol_forUniqueSort);
		}
		String qry;
		// The power-state CASE maps 1 to 'Powered Off', 0 to 'Powered On' and 2 to 'StandBy',
		// which differs from the VM mapping above. CONNECTION_STATUS 0, 1 and 2 map to
		// 'Connected', 'Disconnected' and 'In Accessible', with NULL for other values.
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
		// Here the prefix is only "SELECT ", and paging is done entirely by the LIMIT/OFFSET
		// suffix.
		return "SELECT ";
	}
	
	/**
	 * Joins each column with the same sort direction, separated by commas, then appends the page
	 * window. For example, ["NAME","MODISNAME"], "ASC", 0 and 25 give " Order By NAME ASC,
	 * MODISNAME ASC LIMIT 25 OFFSET 0".
	 */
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
		// The per-VM and per-host builders always pass 12, which makes grouping happen per minute.
		// Any other unit returns "", which would leave a dangling comma in those GROUP BY clauses.
		if (timeUnit == 12 && isPgsql) {
			expression = "to_char(" + timeColumn + ",'YYYY-MM-DD HH24:MI')";
		} else if (timeUnit == 12 && !isPgsql) {
			expression = "DATE_FORMAT(" + timeColumn + ",'%Y-%m-%d %H:%i')";
		}
		return expression;
	}
	
	/**
	 * Returns an expression that maps a timestamp to the end of its 5-minute slot, rounding up. A
	 * time exactly on a boundary moves to the next slot: 10:00 goes to 10:05, 10:07 to 10:10 and
	 * 10:57 to 11:00.
	 */
	public String getGroupByExpForStackedChart(String time_column_name, final TimeObject timeObj) {
		String groupByExp = "";
		if(isPgsql){
			// PostgreSQL truncates to the hour, takes the minute through to_char as an integer,
			// divides it by 5, adds 1 and multiplies by 5 minutes. For example, minute 14 gives
			// 14/5 = 2, plus 1 is 3, times 5 is 15, so the slot is hh:15.
			groupByExp = "CAST(date_trunc('hour', "+time_column_name+") + interval '5 minutes' * ((cast(to_char("+time_column_name+",'mi') as integer)/5)+1) as TIMESTAMP) ";
		}else{
			// The other dialect formats the value down to the hour and adds 5*((MINUTE DIV 5)+1)
			// minutes, then casts it back to DATETIME, which gives the same slots as the
			// PostgreSQL branch.
			groupByExp = "CAST(DATE_ADD(DATE_FORMAT("+time_column_name+",'%Y-%m-%d %H'), Interval 5*((MINUTE("+time_column_name+"))DIV 5 +1) MINUTE) as DATETIME) ";
		}
		return groupByExp;
	}
	
	/**
	 * Returns SQL listing the datastores mapped to one VM, with the file system type decoded (0
	 * VMFS, 1 NFS, 2 CIFS) and the capacity and free space averaged in whole gigabytes over the
	 * range.
	 */
	public String getVMDataStoreDetails(final TimeObject timeObj, final Long vmId){
		Timestamp startTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String vmQry = "";
		if(isPgsql){
			// CONNECTION_STATUS true gives 5 and anything else gives 1. The non-PostgreSQL branch
			// compares with 1 but is otherwise the same.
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

	
	/**
	 * Returns SQL listing one VM's NICs with the highest traffic and packet counts in the range
	 * and a connect-status code. NICs without stats in the range remain, with null values.
	 */
	public String getVMNWAdapterDetails(TimeObject timeObj,Long vmId)
{
    String vmNetStats=VMMonitorDataArchiverUtil.getCurrentTable("VMNICStats");
    Timestamp startTime=timeObj.startTime;
    Timestamp endTime=timeObj.endTime;
    String qry="";
    // PostgreSQL first turns the boolean CONNECT_STATUS into 1 or 0 so that MAX can be applied.
    // The outer CASE then gives 5 for 1 and 1 otherwise.
    if(isPgsql)
    {
    qry="SELECT VMNICProps.VM_ID," +
    		"VMNICProps.VMNIC_ENTITYNAME," +
    		"CASE WHEN statsTable.CONNECT_STATUS=1 THEN 5 ELSE 1 END AS CONNECT_STATUS," +
            "VMNICProps.MACADDRESS," +
            "VMNICProps.IPADDRESS as \"IPADDRESS\"," +
            "VPORTGROUP_NAME," +
            "RX_TRAFFIC_KBPS," +
            "TX_TRAFFIC_KBPS," +
            "RX_NUM_PACKETS," +
            "TX_NUM_PACKETS," +
            "COLLECTIONTIME as \"COLLECTIONTIME\"" +
            " FROM VMNICProps LEFT JOIN ((SELECT MAX(VMNICProps.VMNIC_ID) as VMNIC_ID," +
            "MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME," +
            "MAX(CAST((CASE WHEN CONNECT_STATUS=true THEN 1 ELSE 0 END) as DECIMAL)) as CONNECT_STATUS," +
            "MAX(MACADDRESS) as MACADDRESS," +
            "MAX(IPADDRESS) as IPADDRESS," +
            "MAX(VPORTGROUP_NAME) as VPORTGROUP_NAME," +
            "MAX(RX_TRAFFIC_KBPS) as RX_TRAFFIC_KBPS," +
            "MAX(TX_TRAFFIC_KBPS) as TX_TRAFFIC_KBPS," +
            "MAX(RX_NUM_PACKETS) as RX_NUM_PACKETS," +
            "MAX(TX_NUM_PACKETS) as TX_NUM_PACKETS," +
            "MAX(COLLECTIONTIME) AS COLLECTIONTIME" +
            " FROM VMNICProps LEFT JOIN VPortgroup ON VMNICProps.VPORTGROUP_ID=VPortgroup.VPORTGROUP_ID LEFT JOIN "+vmNetStats+" AS vmNet ON vmNet.VMNIC_ID=VMNICProps.VMNIC_ID "+
            "WHERE  COLLECTIONTIME >= '"+startTime+"' AND COLLECTIONTIME <= '"+endTime+"'" +
            " GROUP BY VMNICProps.VMNIC_ID)) AS statsTable ON statsTable.VMNIC_ID=VMNICProps.VMNIC_ID WHERE VMNICProps.VM_ID="+vmId+";";
    }
    else
    {
    qry="SELECT VMNICProps.VM_ID," +
    		"VMNICProps.VMNIC_ENTITYNAME," +
    		"CASE WHEN statsTable.CONNECT_STATUS=1 THEN 5 ELSE 1 END AS CONNECT_STATUS,"+
            "VMNICProps.MACADDRESS," +
            "VMNICProps.IPADDRESS as \"IPADDRESS\"," +
            "VPORTGROUP_NAME," +
            "RX_TRAFFIC_KBPS," +
            "TX_TRAFFIC_KBPS," +
            "RX_NUM_PACKETS," +
            "TX_NUM_PACKETS," +
            "COLLECTIONTIME as \"COLLECTIONTIME\"" +
            " FROM VMNICProps LEFT JOIN ((SELECT MAX(VMNICProps.VMNIC_ID) as VMNIC_ID," +
            "MAX(VMNIC_ENTITYNAME) as VMNIC_ENTITYNAME," +
            "MAX(CAST(CONNECT_STATUS as DECIMAL)) as CONNECT_STATUS," +
            "MAX(MACADDRESS) as MACADDRESS," +
            "MAX(IPADDRESS) as IPADDRESS," +
            "MAX(VPORTGROUP_NAME) as VPORTGROUP_NAME," +
            "MAX(RX_TRAFFIC_KBPS) as RX_TRAFFIC_KBPS," +
            "MAX(TX_TRAFFIC_KBPS) as TX_TRAFFIC_KBPS," +
            "MAX(RX_NUM_PACKETS) as RX_NUM_PACKETS," +
            "MAX(TX_NUM_PACKETS) as TX_NUM_PACKETS," +
            "MAX(COLLECTIONTIME) AS COLLECTIONTIME" +
            " FROM VMNICProps LEFT JOIN VPortgroup ON VMNICProps.VPORTGROUP_ID=VPortgroup.VPORTGROUP_ID LEFT JOIN "+vmNetStats+" AS vmNet ON vmNet.VMNIC_ID=VMNICProps.VMNIC_ID "+
            "WHERE  COLLECTIONTIME >= '"+startTime+"' AND COLLECTIONTIME <= '"+endTime+"'" +
            " GROUP BY VMNICProps.VMNIC_ID)) AS statsTable ON statsTable.VMNIC_ID=VMNICProps.VMNIC_ID WHERE VMNICProps.VM_ID="+vmId+";";
    }
    return qry;
}

/**
 * Prepares a newest-first list of active alarms for virtual devices, optionally limited to one
 * source name, entity type, site and row count.
 */
public PreparedStatement getVirtualInfrastructureAlarmsQry(final String vhostName, final int limit, String type, Long siteID) {
    // When vhostName is null, the SOURCE condition is left out and no placeholder is used for it,
    // which shifts every later parameter index down by one.
    final String whereClause = (vhostName != null) ? "SOURCE=? and " : "";
    String typeWhereClause = "";
    String siteIDwhereclause="";
    // HostSystem keeps host, datastore and hardware events, plus anything whose managed object is
    // a HyperVServer. VirtualMachine keeps VM events and virtual-device alarms not raised by those
    // two server types. Any other type adds no type filter.
    if ("HostSystem".equals(type)) {
        typeWhereClause = "( (EVENTTYPE='HostSystem' or EVENTTYPE='Datastore' or EVENTTYPE = 'Hardware') or ManagedObject.TYPE='HyperVServer') and ";
    }
    else if ("VirtualMachine".equals(type)) {
        typeWhereClause = "( EVENTTYPE='VirtualMachine' or ( CATEGORY='VirtualDevice' and ManagedObject.TYPE!='HyperVServer' and ManagedObject.TYPE!='ESXServer' ) ) and ";
    }
    if (siteID != null && siteID != 0) {
        siteIDwhereclause = "AND ManagedObject.SITEID=?";
    }
    
    // Every row must have SEVERITY different from the bound clear value, so cleared alarms are
    // excluded.
    String query = "SELECT " + this.getLimitPrefix(limit) + " ENTITY_ID, Alert.DISPLAYNAME AS \"DISPLAYNAME\",SOURCE,ALARMCODE as \"ALARMCODE\", ENTITY, CATEGORY, SEVERITY AS SEVERITYCODE, EVENTTYPE AS \"EVENTTYPE\", MMESSAGE AS \"MESSAGE\", MODTIME AS \"TIME\" FROM Alert join ManagedObject on  ManagedObject.NAME=Alert.SOURCE join VIEntityMOMap on ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE " + whereClause + typeWhereClause + " SEVERITY != ? " + siteIDwhereclause;
    
    if(VMMonitorQueryGenerator.isPgsql)
    {
    query += " ORDER BY \"TIME\" DESC " + this.getLimitSuffixForPrepareStmt(limit);
    }
    else
    {
    query += " ORDER BY TIME DESC " + this.getLimitSuffixForPrepareStmt(limit);
    }
    PreparedStatement ps = null;
    try {
        ps = ConnectionPool.getInstance().getPreparedStatement(query);
        // Parameters are bound in the order their placeholders appear: source name, clear
        // severity, site id and then the limit, skipping the ones that were left out.
        int paramsIndex = 1;
        if (vhostName != null) {
            ps.setString(paramsIndex++, vhostName);
        }
        ps.setInt(paramsIndex++, SeverityInfo.getInstance().getClear());
        if (siteID != null && siteID != 0) {
            ps.setLong(paramsIndex++, siteID);
        }
        // The limit placeholder exists only when limit is at least 0, matching
        // getLimitSuffixForPrepareStmt.
        if (limit >= 0) {
            ps.setInt(paramsIndex++, limit);
        }
    }
    catch (final Exception ex) {
        OpManagerLogger.printErr(4, "[vimonitor.exception] Error in getting getVirtualInfrastructureAlarmsQry For VHostName : " + vhostName, ex);
    }
    return ps;
}
/**
 * Returns SQL selecting report ids by name. Each name has its quotes doubled and is wrapped as
 * '...'. For example, ("A", "B's") gives "... WHERE NAME IN ('A','B''s');".
 */
public String getReportsIDQuery(String... reportsNames)
{
    String inPart="";
    int len=reportsNames.length;
    for(int i=0;i<len;i++)
    {
        // quotes are doubled so each name stays inside its SQL literal
        String reportName=String.valueOf(reportsNames[i]).replace("'","''");
        if(i==len-1)
        {
            inPart+=reportName+"');";                        
        }
        else
        {
            inPart+=reportName+"','";
        }
    }
    String qry="SELECT NAME,ID FROM ReportDefinition WHERE NAME IN ('"+inPart;
    return qry;
}

/**
 * Returns SQL listing the datastore threshold rows of one managed object, with the threshold
 * period converted from seconds to minutes.
 */
public String getDatastoreThresholdObjects(final String moID) {
    final String moIdValue = toNumericId(moID);
    final String thresholdNamePrefix = moIdValue + "_DS_";
    String period = null;
    String datastoreId = "";
    // MSSQL and PostgreSQL keep PERIOD/60 as written and cast the datastore id to VARCHAR for
    // concatenation. The other dialect casts the quotient to SIGNED. For example, a PERIOD of 300
    // gives 5.
    if (this instanceof VMMonitorMSSQLQueryGenerator || VMMonitorQueryGenerator.isPgsql) {
        period = "PERIOD/60 AS PERIOD_MINS";
        datastoreId = "CAST(vdp.VDATASTORE_ID AS VARCHAR)";
    }
    else {
        period = "CAST((PERIOD/60) as SIGNED) AS PERIOD_MINS";
        datastoreId = "vdp.VDATASTORE_ID";
    }
    // The nested {fn concat} escape builds the name pattern moId_DS_datastoreId_thresholdOid%. For
    // example, MOID 42, datastore 7 and threshold T give '42_DS_7_T%'. Rows are ordered with
    // enabled thresholds first.
    final String qry = "SELECT DISPLAYNAME as \"DISPLAYNAME\", MOID as \"MOID\", ENTITY, vdp.DATASTORE_NAME AS DATASTORE_NAME, TYPE, PREVIOUSSEVERITY as \"PREVIOUSSEVERITY\", " + this.castBooleanColumnAsInteger("vit.THRESHOLDENABLED", "THRESHOLDENABLED") + ", tob.SEVERITY AS SEVERITY, vit.THRESHOLDOID AS THRESHOLDOID, " + period + ", UNIT, tob.THRESHOLDVALUE AS \"thresholdValue\", tob.THRESHOLDTYPE AS \"thresholdType\" from VIThresholdTemplate vitt join VIThreshold vit on vit.THRESHOLDOID = vitt.THRESHOLDOID and vit.TYPE = '" + "Datastore" + "' and MOID = " + moIdValue + " join VDatastoreProps vdp on vdp.VDATASTORE_ID = vit.ENTITY join ThresholdObjects tob on tob.OID = vitt.THRESHOLDOID and tob.SEVERITY = vitt.SEVERITY and tob.NAME like ({fn concat('" + thresholdNamePrefix + "', {fn concat(" + datastoreId + ", {fn concat( '_', {fn concat(vitt.THRESHOLDOID, '%')})})})}) order by THRESHOLDENABLED desc, ENTITY, SEVERITY";
    return qry;
}

/**
 * Parses the id as a long and prints it back, so " 042 " becomes "42". Text that is not numeric
 * throws NumberFormatException before it can reach the SQL.
 */
private static String toNumericId(final String moID) {
    return (moID == null) ? null : String.valueOf(Long.parseLong(moID.trim()));
}


	/**
	 * Returns SQL listing host or VM threshold rows of one managed object, one row per threshold
	 * OID, severity and display name.
	 */
	public String getThresholdObjects(final String moID, final String entityType) {
            final String moIdValue = toNumericId(moID);
            String alarmAggregate = "MIN";
            // MIN is used when SeverityInfo reports descending order, and MAX otherwise, so the
            // aggregated previous severity follows that ordering.
            if (!SeverityInfo.getInstance().isDescending()) {
                alarmAggregate = "MAX";
            }
            String thresholdNamePrefix = null;
            String type = null;
            // Any entity type other than HostSystem is treated as VirtualMachine, with the _VM_
            // name prefix.
            if ("HostSystem".equals(entityType)) {
                thresholdNamePrefix = moIdValue + "_HS_";
                type = "HostSystem";
            }
            else {
                thresholdNamePrefix = moIdValue + "_VM_";
                type = "VirtualMachine";
            }
            String period = null;
            if (this instanceof VMMonitorMSSQLQueryGenerator || VMMonitorQueryGenerator.isPgsql) {
                period = "MAX(PERIOD)/60 AS PERIOD_MINS";
            }
            else {
                period = "CAST((MAX(PERIOD)/60) as SIGNED) AS PERIOD_MINS";
            }
            final String qry = "select MAX(DISPLAYNAME) AS \"DISPLAYNAME\", MAX(MOID) AS \"moID\", MAX(ENTITY) AS ENTITY, MAX(TYPE) AS TYPE, " + alarmAggregate + "(PREVIOUSSEVERITY) AS \"previousSeverity\", MAX(" + this.castBooleanColumnAsInteger("vit.THRESHOLDENABLED", null) + ") AS THRESHOLDENABLED, MAX(tob.SEVERITY) AS SEVERITY, MAX(vit.THRESHOLDOID) AS THRESHOLDOID, " + period + ", MAX(UNIT) AS UNIT, MAX(tob.THRESHOLDVALUE) AS \"thresholdValue\", MAX(tob.THRESHOLDTYPE) AS \"thresholdType\" FROM VIThresholdTemplate vitt JOIN VIThreshold vit on vit.MOID = " + moIdValue + " and vit.TYPE = '" + type + "' and vit.THRESHOLDOID = vitt.THRESHOLDOID join ThresholdObjects tob ON tob.NAME like '" + thresholdNamePrefix + "%' and tob.OID = vitt.THRESHOLDOID and tob.SEVERITY = vitt.SEVERITY GROUP BY vit.THRESHOLDOID, tob.SEVERITY, DISPLAYNAME ORDER by THRESHOLDENABLED DESC, DISPLAYNAME, SEVERITY";
            return qry;
        }
        
        public String getVIThresholdTemplate() {
            final String qry = "SELECT VAR_ID as \"VAR_ID\", THRESHOLDNAME, THRESHOLDOID, OIDTYPE as \"OIDTYPE\", DISPLAYNAME as \"DISPLAYNAME\", " + this.castBooleanColumnAsInteger("THRESHOLDENABLED", "THRESHOLDENABLED") + ", KIND, SEVERITY, THRESHOLDTYPE as \"THRESHOLDTYPE\", THRESHOLDVALUE as \"THRESHOLDVALUE\", REARMVALUE as \"REARMVALUE\", ALARMMESSAGE FROM VIThresholdTemplate";
            return qry;
        }
        
	/**
	 * Runs the query immediately through VMMonitorDBUtil.executeQuery and returns its list, unlike
	 * the builders here that only return text.
	 */
	public List getAllVIThreshold() {
            final String query = "SELECT THRESHOLDOID, ENTITY, INSTANCE_ID, MOID as \"moID\", TYPE, PERIOD, " + this.castBooleanColumnAsInteger("THRESHOLDENABLED", "THRESHOLDENABLED") + ", PREVIOUSSEVERITY as \"previousSeverity\", FAILURECOUNT as \"failureCount\" FROM VIThreshold";
            return VMMonitorDBUtil.executeQuery(query);
        }
	/**
	 * On PostgreSQL the column becomes CASE WHEN col=true THEN 1 ELSE 0 END, while other dialects
	 * keep the column as is. An alias is appended when it is non-empty. For example,
	 * ("MARKED_FOR_DELETE", "MARKED_FOR_DELETE") gives "CASE WHEN MARKED_FOR_DELETE=true THEN 1
	 * ELSE 0 END AS MARKED_FOR_DELETE" on PostgreSQL.
	 */
	public String castBooleanColumnAsInteger(String column_name, String columAlias) {
		if(isPgsql)
		 column_name = "CASE WHEN " + column_name +"=true THEN 1 ELSE 0 END";
		 if(columAlias!=null && !"".equals(columAlias)){
			 column_name = column_name +" AS "+columAlias;
		 }
		return column_name;
	 }
	
	/**
	 * The same conversion, but isAggQry set to true suppresses the alias, so the result can be
	 * wrapped in an aggregate and aliased by the caller.
	 */
	public String castBooleanColumnAsInteger(String column_name, String columAlias,boolean isAggQry) {
		if(isPgsql)
		 column_name = "CASE WHEN " + column_name +"=true THEN 1 ELSE 0 END";
		 if(columAlias!=null && !"".equals(columAlias)&& !isAggQry){
			 column_name = column_name +" AS "+columAlias;
		 }
		return column_name;
	 }
	
	/**
	 * Returns SQL for all VMs with their host and managed-object mapping. A VM without a mapping
	 * row still appears, but a VM whose host is missing from VHostProps does not, because that
	 * join is an inner join.
	 */
	public String qryForAllVMDetails(){
		String qry = "SELECT mo.MOID as \"moID\", mo.NAME, vm.UUID, vm.VM_ID, vm.VM_NAME, "+ castBooleanColumnAsInteger("MARKED_FOR_DELETE", "MARKED_FOR_DELETE") +", vm.VHOST_ID, vh.VHOST_NAME, vh.VHOST_DNS_NAME, vi.ENTITY_ID,"
        + "vh.VHOST_VERSION, vm.INSTANCE_UUID, vh.VENDOR_NAME, vm.MOR_ID, vm.IPADDRESS as \"IPADDRESS\", vi.MO_ID as \"MAPPED_MOID\" FROM VMProperties vm LEFT JOIN VIEntityMOMap vi ON vm.VM_ID = vi.ENTITY_ID JOIN VHostProps vh ON vh.VHOST_ID = vm.VHOST_ID LEFT JOIN ManagedObject mo ON mo.MOID = vi.MO_ID ";
		return qry;
	}
	
	/**
	 * Static, and usable without an instance. It counts mapped VMs and hosts, optionally
	 * restricted to one site, in two scalar subqueries.
	 */
	public static String getVIDevicesCountQuery(Long siteID){
        String siteIDwhereclause="";
        if (siteID != null && siteID != 0) {
            siteIDwhereclause = "WHERE ManagedObject.SITEID="+siteID;
        }
        String qry = "SELECT (SELECT COUNT(*) FROM VMProperties join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID "+siteIDwhereclause+" ) AS VM_COUNT, (SELECT COUNT(*) FROM VHostProps join VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID join ManagedObject on ManagedObject.MOID=VIEntityMOMap.MO_ID "+siteIDwhereclause+") AS HOST_COUNT";
        return qry;
    }
	/*
	 * Returns the given number of hosts with the highest VHOST_ID
	 */
	public String getLatestVHosts(int noOfVHosts)
    {
        // For example, 5 gives "... ORDER BY VHOST_ID DESC LIMIT 5". A negative count leaves the
        // query without a limit.
        String qry = "SELECT "+getLimitPrefix(noOfVHosts)+" VHOST_ID,VHOST_DNS_NAME FROM VHostProps ORDER BY VHOST_ID DESC "+getLimitSuffix(noOfVHosts);
        return qry;
    }
	/**
	 * Prepares the list of monitor templates with threshold settings, optionally filtered by
	 * entity type. UNIT is replaced by '-' when it is null and returned as YAXISTEXT.
	 */
	public PreparedStatement qryToGetVMWareWebserviceMonitors(String entityType)
    {
        String qry = "";
        if(isPgsql)
        {
        	qry ="select VITemplateProps.VAR_ID AS GRAPHID, THRESHOLDNAME, THRESHOLDOID AS \"oidThreshold\", DISPLAYNAME as \"DISPLAYNAME\", VITemplateProps.ENTITY_TYPE AS \"OIDTYPE\" , CASE WHEN THRESHOLDENABLED = true THEN 'Enabled' ELSE 'Not Enabled' END AS THRESHOLDENABLED, KIND, SEVERITY, THRESHOLDTYPE as \"THRESHOLDTYPE\", THRESHOLDVALUE as \"THRESHOLDVALUE\", REARMVALUE as \"rearmValue\", ALARMMESSAGE, CONSECUTIVETIMES, OIDTYPE AS \"ALARMCODE\", "+ nullReplacementFunction("UNIT","-","YAXISTEXT") +", POLL_INTERVAL from VITemplateProps join VIThresholdTemplate on VIThresholdTemplate.VAR_ID = VITemplateProps.VAR_ID ";
        }
        else
        {
        qry = "select VITemplateProps.VAR_ID AS GRAPHID, THRESHOLDNAME, THRESHOLDOID AS oidThreshold, DISPLAYNAME, VITemplateProps.ENTITY_TYPE AS OIDTYPE , CASE WHEN "+ castBooleanColumnAsInteger("THRESHOLDENABLED", null)+" = 1 THEN 'Enabled' ELSE 'Not Enabled' END AS THRESHOLDENABLED, KIND, SEVERITY, THRESHOLDTYPE, THRESHOLDVALUE, REARMVALUE, ALARMMESSAGE, CONSECUTIVETIMES, OIDTYPE AS ALARMCODE, "+ nullReplacementFunction("UNIT","-","YAXISTEXT") +", POLL_INTERVAL from VITemplateProps join VIThresholdTemplate on VIThresholdTemplate.VAR_ID = VITemplateProps.VAR_ID ";
        }
        // HostSystem also includes the Datastore templates. Both recognised types place their
        // single placeholder first, and entityType is bound to it below.
        if (entityType != null) {
            if("HostSystem".equals(entityType)){
                qry += " where ENTITY_TYPE = ? OR ENTITY_TYPE = '"+"Datastore"+"'";
            }else if("VirtualMachine".equals(entityType)){
                qry += " where ENTITY_TYPE = ?";
            }
        }
        // THRESHOLDENABLED here is the 'Enabled'/'Not Enabled' label, so ascending order puts
        // 'Enabled' first.
        qry += " ORDER BY THRESHOLDENABLED ASC, DISPLAYNAME ";
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            if (entityType != null) {
            	stmt.setString(1, entityType);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return stmt;
    }
	
	/**
	 * Wraps the column in COALESCE with a quoted replacement. For example, ("UNIT", "-",
	 * "YAXISTEXT") gives " COALESCE(UNIT, '-') AS \"YAXISTEXT\" " on PostgreSQL, and the alias is
	 * left unquoted elsewhere. A blank alias adds no AS clause.
	 */
	public String nullReplacementFunction(String columnField,String replacement,String columnAlias){
    	String func = " COALESCE("+columnField+", '"+replacement+"')";
    	if(columnAlias != null && !columnAlias.trim().equals("")){
    		if(isPgsql){
    			columnAlias = "\""+columnAlias+"\"";
    		}
    		func += " AS "+columnAlias+" ";
    	}
		return func;
    }


    /**
     * Returns SQL for the identity columns of a host, VM or datastore, including the vCenter
     * managed-object name and DNS name when present. Any other entity type yields null.
     */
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

    /**
     * Builds a concatenation of non-empty SQL terms. For example, ["a", "", "b"] with alias X
     * gives " CONCAT(a, b)  AS X" here, and " (a + b)  AS X" in the MSSQL subclass.
     */
    public String concatSqlSyntax(final List<String> concatList, final String columAlias) {
        String concatString = "";
        // A null list, or one whose terms are all empty, returns "" with no alias.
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
            // A null element becomes the text "null" through string concatenation and is kept as a
            // term, while empty strings are skipped.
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

    /**
     * Returns SQL listing every VM under a vCenter's hosts with averaged memory and CPU figures
     * over the range. The mapping join skips managed objects of type HyperVServer, so such VMs
     * keep their row with null managed-object columns.
     */
    public String getHostVMsDetails(final TimeObject timeObj, final Long vCenterID) {
        final String vmStats = VMMonitorDataArchiverUtil.getCurrentTable("VMStats");
        final String vmMemStats = VMMonitorDataArchiverUtil.getCurrentTable("VMMemStats");
        String orderBy = " ORDER BY ";
        // PostgreSQL puts rows without a status last and then sorts by status and name. The other
        // branch sorts by status descending and then by name.
        if (isPgsql) {
            orderBy = orderBy + "\"MOSTATUS\" NULLS LAST,\"MOSTATUS\",DISPLAYNAME";
        }
        else {
            orderBy = orderBy + "MOSTATUS DESC,DISPLAYNAME ASC";
        }
        final String qry = "select VMProperties.VM_ID,VM_NAME,VHOST_NAME,VHOST_DNS_NAME,VHostProps.VHOST_ID AS VHOST_ID,VMProperties.IPADDRESS AS \"VMPROP_IP\",DISPLAYNAME,ManagedObject.NAME AS NAME,ManagedObject.PARENTKEY AS PARENTKEY,TopoObject.IPADDRESS AS \"TOBJ_IP\",STATUSCHANGETIME,STATUS as \"MOSTATUS\",OSTYPE,VMSTATUS,VMProperties.POWER_STATE as VM_POWERSTATE,CPU_USAGEMHZ,VMTOOLS_VERSION,COLLECTIONTIME,MEM_USAGEPERC,HOSTMEM_MB AS \"HOSTMEM_MB\"," + this.castBooleanColumnAsInteger("MARKED_FOR_DELETE", "MARKED_FOR_DELETE") + ",ManagedObject.TYPE as TYPE from VCenterProps JOIN VHostProps ON VCenterProps.VCENTER_ID = VHostProps.VCENTER_ID LEFT JOIN VMProperties ON VHostProps.VHOST_ID=VMProperties.VHOST_ID LEFT JOIN (select MAX(VM_ID) as VM_ID,MAX(COLLECTIONTIME) as COLLECTIONTIME,AVG(MEM_USAGEPERC) as MEM_USAGEPERC,((AVG(MEM_OVERHEADKB)+AVG(MEM_CONSUMEDKB))/1024) as HOSTMEM_MB from " + vmMemStats + " where COLLECTIONTIME>='" + timeObj.startTime + "' and COLLECTIONTIME<='" + timeObj.endTime + "' group by VM_ID) as memStats on memStats.VM_ID=VMProperties.VM_ID left join (select MAX(VM_ID) as VM_ID,AVG(CPU_USAGEMHZ) as CPU_USAGEMHZ,MAX(VMSTATUS) as VMSTATUS,MAX(VM_POWERSTATE) as VM_POWERSTATE from " + vmStats + " where COLLECTIONTIME>='" + timeObj.startTime + "' and COLLECTIONTIME<='" + timeObj.endTime + "' group by VM_ID) as stats on stats.VM_ID=VMProperties.VM_ID LEFT JOIN VIEntityMOMap on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID LEFT JOIN ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID and ManagedObject.TYPE!='" + "HyperVServer" + "' LEFT JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME WHERE VCenterProps.VCENTER_ID = " + vCenterID + orderBy;
        return qry;
    }

    /**
     * Returns SQL listing a vCenter's hosts of one fixed vendor string, with decoded stats,
     * per-power-state VM counts and vCenter name. The long GROUP BY removes the duplicates that
     * the left join to VMProperties creates.
     */
    public String getHostDetails(final TimeObject timeObj, final Long vCenterID) {
        final String vHostStats = VMMonitorDataArchiverUtil.getCurrentTable("VHostStats");
        String orderBy = " ORDER BY ";
        // Each branch sorts hosts lacking a managed object apart from the others and then orders
        // by display name, using the null test that each dialect provides.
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

    /**
     * The same host ranking as the Map version, but it also inserts the text from
     * getQueryFilterIfBVUser for the current user name before the site clause. It returns the
     * expanded SQL string without a parameter list.
     */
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

    /**
     * The datastore-utilization ranking with the same user-based filter text inserted before the
     * site clause. It returns only the expanded SQL.
     */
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


    /**
     * String form of the CPU-utilization VM ranking with the user-based filter after the host
     * join. Its output columns match the Map version.
     */
    public String getVMsbyTopCPUUtilization(TimeObject timeObj, int limit,Long siteID,boolean userSpecificQuery){
        DynatableExtendedQueryObject queryObject = new DynatableExtendedQueryObject();
        queryObject.setTableName("VMStats");
        queryObject.setTimeObject(timeObj);
        Timestamp startTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String siteIDwhereclause = "";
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
        queryObject.setQuery(unionQueryTemplate);

        String query = queryObject.getQuery();
        return query;
    }

    /**
     * String form of the CPU-ready ranking. Here the filter text is followed directly by "group
     * by" with no space, so the filter text must end with a space or be empty.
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
     * String form of the memory ranking over VMMemStats, with the user-based filter.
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
     * String form of the disk-usage ranking over VMStats, with the user-based filter.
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
     * String form of the network-usage ranking, with the user-based filter.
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
     * String form of the swap ranking, with kilobytes converted to whole megabytes as in the Map
     * version.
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
        // A new map is built on each call. The param list is stored by reference, so later changes
        // to it by the caller show through the map.
        Map toRet = new HashMap<>();
        toRet.put("query", query);
        toRet.put("param", param);
        return toRet;
    }
}
