/*
 * Builds CPU reports for one ESX host: a time-series chart, a detail table, an aggregate table and
 * a CPU dial. The inherited chartTitle picks the mode. When it equals the localized CPU
 * utilization title, the usage queries and VHOST_ columns are used; any other title uses the
 * metric queries driven by colName and colAlias, with CPU_ columns. The same comparison recurs in
 * initQueries, initTableProps, initAggregateTableProps and initChart1Props, so chartTitle,
 * colAlias and yaxisLabel must be set before those run. generateReport can hand off to the per-VM
 * variant.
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

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Class implementing logic to generate CPU reports for ESX host
 */
public class VHostCPUReport extends VMReportObject{

	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance(); 

	public VHostCPUReport(TimeObject timeObject) {
		super(timeObject);
	}

	public VHostCPUReport(TimeObject timeObject, String vhostId) {
		super(timeObject);
		this.vHostId=vhostId;
	}

	public VHostCPUReport() {
		super();
		// Only the no-arg constructor sets reportGroup, so instances built with a time object keep
		// the inherited value.
		this.reportGroup = "hostCPUReports";
	}

	@Override
	public void initQueries() {
		// Carries the column name and alias to the metric query builders; the utilization branch
		// below does not pass it.
		Map props = new HashMap(4);
		props.put("COL_NAME",colName);
		props.put("COL_ALIAS",colAlias);
		
		// Throws NullPointerException if chartTitle is still null.
		if(chartTitle.equals(NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUtilization.chartTitle"))) {
			aggTableDataQueryMap = queryGenerator.getHostCPUUsage(timeObject,vHostId, true);
			chart1QueryMap 			= queryGenerator.getHostCPUUsage(timeObject, vHostId,false);
			// The table and the chart share one map object here, so a change to one shows in the
			// other.
			tableDataQueryMap		= chart1QueryMap;
		}else {
			aggTableDataQueryMap = queryGenerator.getHostCPUMetrics(timeObject,vHostId, true, props);
			chart1QueryMap 			= queryGenerator.getHostCPUMetrics(timeObject, vHostId,false, props);
			// The extra trailing false selects a separate overload for the detail table instead of
			// reusing the chart query.
			tableDataQueryMap		= queryGenerator.getHostCPUMetrics(timeObject, vHostId,false, props, false);
		}

		// The dial query is built in both modes.
		dial1QueryMap = queryGenerator.getHostDialData(timeObject, vHostId);
	}

	@Override
	public void initTableProps(IpslaReportTableObject ipslaReportTableObject) {
		ipslaReportTableObject.title 		= this.chartTitle;
		ipslaReportTableObject.subTitle 	= timeObject.subTitle;
		ipslaReportTableObject.columnNames 	= new String [] {NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		String colUnit = "";
		if((yaxisLabel.indexOf("(")!=-1) && (yaxisLabel.indexOf(")")!=-1)){
			// Takes the text between the first '(' and the last ')'; for a label "Usage (MHz)"
			// this gives "MHz". A label whose last ')' comes before its first '(' makes substring
			// throw.
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(")+1, yaxisLabel.lastIndexOf(")"));
		}
		ipslaReportTableObject.columnUnits 	= new String [] {"", "", colUnit, colUnit, colUnit};
		if(chartTitle.equals(NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUtilization.chartTitle"))) {
			// The MIN_, MAX_ and AVG_ prefixes are joined to colAlias, so colAlias must match the
			// alias used when building the queries.
			ipslaReportTableObject.columnKeys 	= new String []{"COLLECTIONTIME","VHOST_NAME","MIN_"+colAlias,"MAX_"+colAlias,"AVG_"+colAlias};
		}else {
			ipslaReportTableObject.columnKeys 	= new String []{"COLLECTIONTIME","CPU_NAME","MIN_"+colAlias,"MAX_"+colAlias,"AVG_"+colAlias};
		}
	}

	@Override
	public void initAggregateTableProps(IpslaReportTableObject aggregatereportTableObject) {
		aggregatereportTableObject.title 		= NmsUtil.GetString("webclient.vimonitor.reports.disk.aggTableTitle");
		aggregatereportTableObject.subTitle 	= timeObject.subTitle;
		aggregatereportTableObject.columnNames 	= new String [] {NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		String colUnit = "";
		if((yaxisLabel.indexOf("(")!=-1) && (yaxisLabel.indexOf(")")!=-1)){
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(")+1, yaxisLabel.lastIndexOf(")"));
		}
		// The aggregate table has no time column, so it has four entries in each array instead of
		// five.
		aggregatereportTableObject.columnUnits 	= new String [] {"", colUnit, colUnit, colUnit};
		if(chartTitle.equals(NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUtilization.chartTitle"))) {
			aggregatereportTableObject.columnKeys 	= new String []{"VHOST_NAME","MIN_"+colAlias,"MAX_"+colAlias,"AVG_"+colAlias};
		}else {
			aggregatereportTableObject.columnKeys 	= new String []{"CPU_NAME","MIN_"+colAlias,"MAX_"+colAlias,"AVG_"+colAlias};
		}
	}
	
	@Override
	public void initDial1Props(IpslaReportChartObject dial1){
		dial1.title 		= NmsUtil.GetString("webclient.vimonitor.snapshot.dial.CPUUtilization");
		// The dial reads this fixed key in both modes, not a key built from colAlias.
		dial1.dialValueKey 	= "AVG_CPUUSAGE_PERC";
		dial1.dialUnit 		= NmsUtil.GetString("%");
		dial1.width 		= 160;
		dial1.height 		= 160;
	}
	
	@Override
	public void initChart2Props(IpslaReportChartObject chart2){};

	@Override
	public void initChart1Props(IpslaReportChartObject chart1){
		chart1.title 		= this.chartTitle;
		chart1.subTitle 	= timeObject.subTitle;
		chart1.xAxisKey 	= "COLLECTIONTIME";
		chart1.yAxisKey 	= "AVG_"+colAlias;
		chart1.xAxisLabel 	= timeObject.xAxisLabel;
		if(chartTitle.equals(NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUtilization.chartTitle"))) {
			// In utilization mode a single series is drawn from AVG_CPUUSAGE_PERC, with one fixed
			// green color.
			chart1.yAxisKeys 			= new String[]{"AVG_CPUUSAGE_PERC"};
			chart1.yAxisDispNames 		= new String[]{"VHOST_NAME"};
			chart1.yAxisSeriesColors 	= new Color[]{new Color(124, 171, 82)};
			chart1.stackedChartId 		= "VHOST_ID";
			chart1.legendName 			= "VHOST_NAME";
			chart1.chartType 			= 0;
		}else {
			// In metric mode the series are split per CPU_ID and labelled by CPU_NAME.
			chart1.stackedChartId 		= "CPU_ID";	
			chart1.legendName 			= "CPU_NAME";
			chart1.chartType 			= 7;
		}
		chart1.yAxisLabel 	= this.yaxisLabel;
		chart1.width 		= 850;
		chart1.height 		= 300;
	}

	/**
	 * Reuses the chart1 settings, then shrinks the chart to a 400 by 400 square; the size must be
	 * set after initChart1Props, which would otherwise reset it to 850 by 300.
	 */
	public void initSnapshotChartProps(IpslaReportChartObject chart) {
		initChart1Props(chart);
		chart.width = 400;
		chart.height = 400;
	}
	
	@Override
	public ReportResponse generateReport(ReportParams reportParams) {
		// The cast throws ClassCastException if perVM maps to something other than a String.
		String pervm = (String)reportParams.parameterMap.get("perVM");
		// The match is exact and case-sensitive, so "TRUE" or a missing value produces the host
		// report.
		if(pervm!=null && pervm.equals("true")){
			//generate Per VM report instead
			return new VHostCPUReportPerVM().generateReport(reportParams);
		}else{
			return generateVHostReport(reportParams);
		}
	}
}
