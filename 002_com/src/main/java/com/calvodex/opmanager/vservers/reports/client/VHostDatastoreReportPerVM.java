/*
 * Builds the per-VM form of the host datastore report through the same VMReportObject hooks as its
 * host-level counterpart. initQueries fetches the aggregate, chart and detail-table query maps
 * from the shared VMMonitorQueryGenerator. The layouts key rows and series by VM_ID and VM_NAME
 * instead of datastore and host columns. generateReport goes straight to the inherited host report
 * generation, so no further dispatch happens here.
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

public class VHostDatastoreReportPerVM extends VMReportObject {

	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();
	
	public VHostDatastoreReportPerVM(TimeObject timeRange){
		super(timeRange);
	}
	
	public VHostDatastoreReportPerVM(TimeObject timeRange, String vhostId){
		super(timeRange);
		this.vHostId = vhostId;
	}
	
	/**
	 * Sets only reportGroup, the value used when the datastore report dispatches here; no time
	 * range or host id is assigned.
	 */
	public VHostDatastoreReportPerVM(){
		reportGroup = "hostDatastorePerVMReports"; 
	}

	@Override
	public void initQueries() {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME", colName);
		colProps.put("COL_ALIAS", colAlias);
		// Same flag pattern as the host-level report: true for the aggregate map, false for the
		// chart, and an extra false argument for the detail table.
		aggTableDataQueryMap = queryGenerator.getHostDatastoreMetricsPerVM(timeObject, vHostId, true, colProps);
		chart1QueryMap = queryGenerator.getHostDatastoreMetricsPerVM(timeObject, vHostId, false, colProps );
		tableDataQueryMap = queryGenerator.getHostDatastoreMetricsPerVM(timeObject, vHostId, false, colProps, false);
	}

	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = this.chartTitle;
		tableObj.subTitle = this.timeObject.subTitle;

		tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		String colUnit = "";
		// The unit is the text between the first "(" and the last ")" of yaxisLabel, so "Usage
		// (GB)" gives "GB". With either bracket missing it stays empty.
		if (yaxisLabel.indexOf("(") != -1 && yaxisLabel.indexOf(")") != -1) {
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(") + 1, yaxisLabel.lastIndexOf(")"));
		}
		// Five units for the five keys and names, matched by index; the time and VM name columns
		// carry no unit.
		tableObj.columnUnits = new String[]{"", "", colUnit, colUnit, colUnit};
		tableObj.columnKeys = new String[]{"COLLECTIONTIME", "VM_NAME", "MIN_"+colAlias, "MAX_"+colAlias, "AVG_"+colAlias};
	}

	@Override
	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.diskPervm.aggTableTitle");
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		String colUnit = "";
		if (yaxisLabel.indexOf("(") != -1 && yaxisLabel.indexOf(")") != -1) {
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(") + 1, yaxisLabel.lastIndexOf(")"));
		}
		// The aggregate table drops the collection time, leaving four index-matched columns.
		tableObj.columnUnits = new String[]{"", colUnit, colUnit, colUnit};
		tableObj.columnKeys = new String[]{"VM_NAME", "MIN_"+colAlias, "MAX_"+colAlias, "AVG_"+colAlias};
	}

	@Override
	public void initChart1Props(IpslaReportChartObject chart) {
		chart.title = this.chartTitle;
		chart.subTitle = this.timeObject.subTitle;
		chart.xAxisKey = "COLLECTIONTIME";
		chart.yAxisKey = "AVG_"+this.colAlias;
		chart.xAxisLabel = timeObject.xAxisLabel;
		// VM_ID separates the chart series and VM_NAME labels them, in place of the datastore
		// columns used by the host-level report.
		chart.stackedChartId = "VM_ID";
		chart.legendName = "VM_NAME";
		chart.yAxisLabel = yaxisLabel;
		chart.width = 850;
		chart.height = 300;
		chart.chartType = 7;
	}

	@Override
	public void initChart2Props(IpslaReportChartObject chart) {
	}
	
	@Override
	public ReportResponse generateReport(ReportParams params) {
		return generateVHostReport(params);
	}

}
