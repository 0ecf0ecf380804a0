package com.calvodex.opmanager.vservers.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Builds the SQL query strings and their parameter lists for host and VM CPU metrics,
// utilization and usage reports.
public class VMMonitorQueryGenerator
{
	private static VMMonitorQueryGenerator singletonInst = null;
	private static final String UNION_ALL         = "UNION ALL";
	public static final String DELIMITER = "~";
	public static final String STRING = "String";
	public static final String INTEGER = "Integer";
	public static final String BIGINT = "Long";
	private static DynamicTableHandler dynaTableHandler         = DynamicTableHandler.getInstance();
	/**
	 * Read once when the class loads; every later query assumes the same database type.
	 */
	private static boolean 		isPgsql        = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
	
	/**
	 * Lazily creates a single shared instance and picks the MSSQL subclass when the database name
	 * is exactly "MSSQL". No synchronization is done, so two threads calling this first at the
	 * same time may each build an instance.
	 */
	public static VMMonitorQueryGenerator getInstance()
	{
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

	protected VMMonitorQueryGenerator(){}
	
	// CPU Utilization - VMHOST
	
	public Map getHostCPUUtilization(TimeObject timeObj, String hostId) {
		return getHostCPUUtilization(timeObj, hostId, false);
	}
	
	public Map getHostCPUUtilizationSummary(TimeObject timeObj, String hostId) {
		return getHostCPUUtilization(timeObj, hostId, true);
	}

	/**
	 * aggregateVal true gives one row per CPU for the whole period; false gives one row per CPU
	 * per time bucket.
	 */
	public Map getHostCPUUtilization(TimeObject timeObj, String hostId, boolean aggregateVal) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","AVG_CPUUSAGE_PERC");
		colProps.put("COL_ALIAS","CPUUSAGE_PERC");
		return getHostCPUMetrics(timeObj, hostId, aggregateVal, colProps);
	}

	public Map getHostCPUUsedTime(TimeObject timeObj, String hostId, boolean aggregateVal) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","CPU_USED_MILLISEC");
		colProps.put("COL_ALIAS","CPU_USED_MILLISEC");
		return getHostCPUMetrics(timeObj, hostId, aggregateVal, colProps);
	}

	public Map getHostCPUIdleTime(TimeObject timeObj, String hostId, boolean aggregateVal) {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME","CPU_IDLE_MILLISEC");
		colProps.put("COL_ALIAS","CPU_IDLE_MILLISEC");
		return getHostCPUMetrics(timeObj, hostId, aggregateVal, colProps);
	}
	
	public Map getHostCPUMetrics(TimeObject timeObj, String hostId, boolean aggregateVal, Map<String,String> colProps) {
		return getHostCPUMetrics(timeObj,  hostId, aggregateVal, colProps, true);
	}

	/**
	 * Builds the per-CPU query for one host metric. The returned map comes from getQueryDetails
	 * and pairs the SQL with parameters, each written as value~type, for example "42~Long".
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
		
		String grpByExpression=getGroupByExpForStackedChart("MAX(COLLECTIONTIME)",timeObj);
		String groupByPrefix ="";
		if(!aggregateVal)
		{
			// Without aggregation, rows are also grouped by the stacked-chart time bucket, giving
			// one row per CPU per bucket; with aggregation, one summary row per CPU covers the
			// whole window.
			groupByPrefix=getGroupByExpForStackedChart("COLLECTIONTIME",timeObj)+",";
		} 
		String topQry="";
		List param = new ArrayList();
		if(topReport) {
			// Selects at most 15 CPUs of this host, ranked by their average metric over the
			// window, highest first; the outer query keeps only rows whose CPU_ID is in this set.
			String innerQry = "select "+getLimitPrefix(15)+" MAX(CPU_ID) as CPU_ID,MAX("+metricColName+") as "+metricColName+" from "+
				"(select $tableName.CPU_ID , "+metricColName+" from $tableName " + 
				"JOIN VHostCPUInstance ON VHostCPUInstance.CPU_ID = $tableName.CPU_ID  "+
				"WHERE $tableName.COLLECTIONTIME >= '"+startTime+"' AND $tableName.COLLECTIONTIME <= '"+endTime+"' AND VHOST_ID=?) as innerTempTable group by CPU_ID order by AVG("+metricColName+") desc "+getLimitSuffix(15);
			queryObj.setInnerQuery(innerQry);  
			String innerunionQuery = queryObj.getQuery(); 
		       	topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.CPU_ID=tempTable.CPU_ID";
			// This placeholder belongs to the inner top-N query, so it is added before the outer
			// query's parameter; the list order must match the order of "?" in the final SQL.
			param.add(hostId+DELIMITER+BIGINT);
		}
		// Each metric is reported as average, maximum and minimum, cast to DECIMAL(15,2), and
		// named by prefixing the alias with AVG_, MAX_ and MIN_; for example, alias CPUUSAGE_PERC
		// becomes AVG_CPUUSAGE_PERC.
		String unionQueryTemplate = "select CAST(AVG(tempTable."+metricColName+") AS DECIMAL(15,2)) AS AVG_"+metricColAlias+","+
		"CAST(MAX(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MAX_"+metricColAlias+","+
		"CAST(MIN(tempTable."+metricColName+") AS DECIMAL(15,2)) AS MIN_"+metricColAlias+","+grpByExpression+" AS \"COLLECTIONTIME\",MAX(tempTable.CPU_ID) as CPU_ID,MAX(CPU_NAME) as CPU_NAME,MAX(VHOST_NAME) as VHOST_NAME from( " + 
				"select COLLECTIONTIME,"+metricColName+",VHostCPUInstance.CPU_ID as CPU_ID,CPU_NAME,VHOST_NAME from $tableName " +
				"JOIN VHostCPUInstance ON VHostCPUInstance.CPU_ID = $tableName.CPU_ID "+
				"JOIN VHostProps ON VHostProps.VHOST_ID = VHostCPUInstance.VHOST_ID " +
				"WHERE $tableName.COLLECTIONTIME >='" + startTime + 
				"' AND $tableName.COLLECTIONTIME <='" + endTime
				+ "' AND VHostProps.VHOST_ID=? ) AS tempTable "+topQry+" group by "+groupByPrefix+"tempTable.CPU_ID ";
		// Parameter for the outer query's VHOST_ID placeholder. With topReport false this is the
		// only entry, and the list holds one value instead of two.
		param.add(hostId+DELIMITER+BIGINT);
		// PostgreSQL gets the quoted alias so the sort uses the "COLLECTIONTIME" output column as
		// aliased in the select list; other databases take the bare name.
		if(isPgsql) {
			unionQueryTemplate+= " order by CPU_NAME,\"COLLECTIONTIME\"";			
		} else {
			unionQueryTemplate+= " order by CPU_NAME,COLLECTIONTIME";
		} 

		queryObj.setQuery(unionQueryTemplate);
		// The $tableName placeholders in the template are resolved by the query object from the
		// table name and time object set above.
		String unionQuery = queryObj.getQuery();
		return getQueryDetails(unionQuery, param);
	}

	public Map getHostCPUUsage(TimeObject timeObj, String hostId, boolean aggregateVal)
	{
		String tableName="VHostStats";
		DynatableExtendedQueryObject queryObj = new DynatableExtendedQueryObject();
		queryObj.setTableName(tableName);
		queryObj.setTimeObject(timeObj);
		
		String groupByPrefix ="";
		if(!aggregateVal)
		{
			// Groups by the raw COLLECTIONTIME, not a stacked-chart bucket, so there is one row
			// per collected sample for the host.
			groupByPrefix="COLLECTIONTIME,";
		}
		// Values are cast to DECIMAL(6,2), which holds up to 9999.99 and fits percentages. The
		// joins to VIEntityMOMap and ManagedObject supply DISPLAYNAME used for VHOST_NAME.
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
		param.add(hostId+DELIMITER+BIGINT);
		return getQueryDetails(unionQuery, param);
	}

	// ------- VMHOST - VM Virtual CPU usage stats
	
	public Map getHostCPUUsagePerVMSummary(TimeObject timeObj, String hostId) {
		return getHostCPUUsagePerVM(timeObj,hostId,true);
	}
	
	public Map getHostCPUUsagePerVM(TimeObject timeObj, String hostId) {
		return getHostCPUUsagePerVM(timeObj,hostId,false);
	}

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
		return getHostCPUMetricsPerVM(timeObj, hostId, getAggregateVal, colProps, true);
	}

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

		// Collection times are first bucketed with interval 12 so that the per-CPU rows of one VM
		// are summed into a single VM value per bucket before averaging.
		String innerGroupExp = getGroupByExpression("COLLECTIONTIME",12);

		String topQry="";
		List param = new ArrayList();
		if(topReport) {
	       		// Selects at most 10 VMs of the host, ranked by the average of their per-bucket
	       		// summed metric, highest first.
	       		String innerQry ="select "+getLimitPrefix(10)+" MAX(VM_ID) as VM_ID,AVG("+metricColName+") as "+metricColName+" from "+
			"(select MAX(VMProperties.VM_ID) AS VM_ID,SUM("+metricColName+") as "+metricColName+" from "+
			" $tableName join VMCPUInstance on VMCPUInstance.CPU_ID = $tableName.CPU_ID join VMProperties on VMProperties.VM_ID = VMCPUInstance.VM_ID "+
		       	"where vhost_id = ? and $tableName.COLLECTIONTIME >= '"+startTime+"' AND  $tableName.COLLECTIONTIME <= '"+endTime+
			"' group by "+innerGroupExp+",VMProperties.VM_ID) as innerTempTable group by VM_ID order by AVG("+metricColName+") desc "+getLimitSuffix(10);
		       	// Inner query placeholder; it comes before the outer one in the SQL, so it is
		       	// added to the list first.
		       	param.add(hostId+DELIMITER+BIGINT);
               		
			dynatableQueryObject.setInnerQuery(innerQry);
			String innerunionQuery = dynatableQueryObject.getQuery();

    			topQry="INNER JOIN ("+innerunionQuery+") AS innerTable on innerTable.VM_ID=tempTable.VM_ID";
		}

		// The inner subquery sums the metric over all virtual CPUs of a VM per bucket, and the
		// outer query then takes AVG, MAX and MIN of those sums per VM, or per VM and chart bucket
		// when not aggregating.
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
		// Outer vhost_id parameter; it is always added, whether or not the top-N inner query is
		// present.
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
		return getHostCPUUtilizationPerVM(timeObj,hostId,getAggregateVal, true);
	}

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
       		// Selects at most 10 VMs of the host, ranked by average CPU_USAGEPERC over the window.
       		// Unlike the per-CPU variant, values are not summed because VMStats already holds one
       		// value per VM.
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
		// Percentages are cast to DECIMAL(6,2). VM_NAME is taken from ManagedObject.DISPLAYNAME
		// through the VIEntityMOMap join and not from VMProperties.VM_NAME.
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

	/**
	 * Defaults topReport to true, so the result is limited to the top entries.
	 */
	public Map getVMCPUMetrics(TimeObject timeObj, String vmId, boolean getAggregateVal, Map<String, String> colProps) {
		return getVMCPUMetrics(timeObj, vmId, getAggregateVal, colProps, true);
	}

}
