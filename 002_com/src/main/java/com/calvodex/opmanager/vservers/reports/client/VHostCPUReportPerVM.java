/*
 * Builds CPU reports that break one ESX host's CPU data down by virtual machine: a stacked
 * time-series chart, a detail table and an aggregate table. initQueries chooses utilization
 * queries when colAlias is "CPU_USAGEPERC" and metric queries built from colName and colAlias
 * otherwise. The init*Props methods key every column on VM_NAME and colAlias-prefixed values.
 * generateReport delegates to the inherited generateVHostReport. VHostCPUReport reaches this class
 * through its no-arg constructor when the perVM parameter is "true".
 */
package com.calvodex.opmanager.vservers.reports.client;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportChartObject;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.reports.VMReportObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Class implementing logic to generate CPU reports for all VMs on an ESX host
 */
public class VHostCPUReportPerVM extends VMReportObject{

	/**
	 * Query builder obtained via getInstance per report object.
	 */
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance(); 

	public VHostCPUReportPerVM(TimeObject timeObject) {
		super(timeObject);
	}

	public VHostCPUReportPerVM(TimeObject timeObject, String vhostId) {
		super(timeObject);
		this.vHostId=vhostId;
	}

	public VHostCPUReportPerVM() {
		super();
		// As in the host report, only this constructor assigns reportGroup.
		this.reportGroup = "hostCPUPerVMReports";
	}
	
	@Override
	public void initQueries() {
		// Passed only to the metric query builders in the else branch.
		Map props = new HashMap(4);
		props.put("COL_NAME",colName);
		props.put("COL_ALIAS",colAlias);
		
		// A null colAlias falls through to the metric branch instead of throwing.
		if(colAlias!=null && colAlias.equals("CPU_USAGEPERC")){
			aggTableDataQueryMap   = queryGenerator.getHostCPUUtilizationPerVM(timeObject,vHostId,true);
			chart1QueryMap 		   = queryGenerator.getHostCPUUtilizationPerVM(timeObject, vHostId,false);
			// The table query uses an extra false argument, giving it a map separate from the
			// chart's.
			tableDataQueryMap 	   = queryGenerator.getHostCPUUtilizationPerVM(timeObject, vHostId,false,false);	
		}else{
			aggTableDataQueryMap   = queryGenerator.getHostCPUMetricsPerVM(timeObject,vHostId, true, props);
			chart1QueryMap 		   = queryGenerator.getHostCPUMetricsPerVM(timeObject, vHostId,false, props);
			// Unlike the host report, no dial query is prepared here.
			tableDataQueryMap 	   = queryGenerator.getHostCPUMetricsPerVM(timeObject, vHostId,false, props, false);	
		}
	}

	@Override
	public void initTableProps(IpslaReportTableObject ipslaReportTableObject) {
		ipslaReportTableObject.title 		= chartTitle;
		ipslaReportTableObject.subTitle 	= timeObject.subTitle;
		ipslaReportTableObject.columnNames 	= new String [] {NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		String colUnit = "";
		if((yaxisLabel.indexOf("(")!=-1) && (yaxisLabel.indexOf(")")!=-1)){
			// Unit is the text between the first '(' and the last ')', for example "Ready (ms)"
			// gives "ms"; with no pair of brackets, the unit stays empty.
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(")+1, yaxisLabel.lastIndexOf(")"));
		}
		ipslaReportTableObject.columnUnits 	= new String [] {"", "", colUnit, colUnit, colUnit};
		// The second column names the VM rather than the host or CPU, matching the per-VM
		// grouping.
		ipslaReportTableObject.columnKeys 	= new String []{"COLLECTIONTIME","VM_NAME","MIN_"+colAlias,"MAX_"+colAlias,"AVG_"+colAlias};
	}

	@Override
	public void initAggregateTableProps(IpslaReportTableObject aggregatereportTableObject) {
		aggregatereportTableObject.title 		= NmsUtil.GetString("webclient.vimonitor.reports.cpuPerVM.aggTableTitle");
		aggregatereportTableObject.subTitle 	= timeObject.subTitle;
		aggregatereportTableObject.columnNames 	= new String [] {NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		String colUnit = "";
		if((yaxisLabel.indexOf("(")!=-1) && (yaxisLabel.indexOf(")")!=-1)){
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(")+1, yaxisLabel.lastIndexOf(")"));
		}
		// Four aligned entries each, since the aggregate table drops the time column.
		aggregatereportTableObject.columnUnits 	= new String [] {"", colUnit, colUnit, colUnit};
		aggregatereportTableObject.columnKeys 	= new String []{"VM_NAME","MIN_"+colAlias,"MAX_"+colAlias,"AVG_"+colAlias};
	}

	@Override
	public void initChart2Props(IpslaReportChartObject chart2){};

	@Override
	public void initChart1Props(IpslaReportChartObject chart1){
		chart1.title 			= chartTitle;
		chart1.subTitle 		= timeObject.subTitle;
		chart1.xAxisKey 		= "COLLECTIONTIME";
		chart1.yAxisKey 		= "AVG_"+colAlias;
		chart1.xAxisLabel 		= timeObject.xAxisLabel;
		// Series are split per VM_ID and labelled by VM_NAME in the legend.
		chart1.stackedChartId 	= "VM_ID";
		chart1.legendName 		= "VM_NAME";
		chart1.yAxisLabel 		= this.yaxisLabel;
		chart1.width 			= 850;
		chart1.height 			= 300;
		// Always the same chart type here, whatever query branch was taken.
		chart1.chartType 		= 7;
	}
	@Override
	public ReportResponse generateReport(ReportParams reportParams) {
		// Unlike VHostCPUReport, there is no perVM check, so the per-VM report never hands off
		// again.
		return generateVHostReport(reportParams);
	}
}
