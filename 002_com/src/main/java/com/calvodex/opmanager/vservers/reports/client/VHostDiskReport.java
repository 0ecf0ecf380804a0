/*
 * Builds a host disk report whose queries, tables and chart all depend on colAlias.
 * DISK_USAGE_KBPS uses dedicated usage queries keyed by host name. DISK_SPACE_USAGE gives
 * capacity, usage, free space and utilization per datastore. Any other alias, including null,
 * gives min, max and average of that metric per CANONICAL_NAME. Each init method tests the same
 * two aliases in the same order, so a new alias needs matching branches in all of them.
 * initQueries also always loads the dial query, and generateReport sends perVM requests to a
 * per-VM variant.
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

public class VHostDiskReport extends VMReportObject {

	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();
	
	public VHostDiskReport(TimeObject timeRange){
		super(timeRange);
	}
	
	public VHostDiskReport(TimeObject timeRange, String vhostId){
		super(timeRange);
		this.vHostId = vhostId;
	}
	
	/**
	 * Sets only reportGroup; no time range or host id is assigned here.
	 */
	public VHostDiskReport(){
		reportGroup = "hostDiskReports"; 
	}
	@Override
	public void initQueries() {
		// colProps is read only by the fallback branch; the two named aliases call generator
		// methods that take no column properties.
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME", colName);
		colProps.put("COL_ALIAS", colAlias);
		// A null colAlias fails both equals checks and takes the fallback branch.
		if (colAlias != null && colAlias.equals("DISK_USAGE_KBPS")) {
			aggTableDataQueryMap = queryGenerator.getHostDiskUsage(timeObject, vHostId, true);
			chart1QueryMap = queryGenerator.getHostDiskUsage(timeObject, vHostId, false);
			// The detail table reuses the chart's map object rather than building a third query.
			tableDataQueryMap = chart1QueryMap;
		}else if (colAlias != null && colAlias.equals("DISK_SPACE_USAGE")) {
			// For space usage the second flag is true for the aggregate and chart maps and false
			// only for the detail table.
			aggTableDataQueryMap = queryGenerator.getHostDiskSpaceUtilization(timeObject, vHostId, true, true);
			chart1QueryMap = queryGenerator.getHostDiskSpaceUtilization(timeObject, vHostId, false, true);
			tableDataQueryMap = queryGenerator.getHostDiskSpaceUtilization(timeObject, vHostId, false, false);
		}else {
			aggTableDataQueryMap = queryGenerator.getHostDiskMetrics(timeObject, vHostId, true, colProps);
			chart1QueryMap = queryGenerator.getHostDiskMetrics(timeObject, vHostId, false, colProps );
			tableDataQueryMap = queryGenerator.getHostDiskMetrics(timeObject, vHostId, false, colProps, false);
		}
		// Set after the branches, so the dial query is loaded whatever the alias;
		// initDigitalMeterProps reads its DISK_USAGE_KBPS key.
		digitalMeterQueryMap = queryGenerator.getHostDialData(timeObject, vHostId);
	}

	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = chartTitle;
		tableObj.subTitle = this.timeObject.subTitle;

		String colUnit = "";
		// The unit is the text between the first "(" and the last ")" of yaxisLabel, so "Capacity
		// (GB)" gives "GB". Without both brackets it stays empty.
		if (yaxisLabel.indexOf("(") != -1 && yaxisLabel.indexOf(")") != -1) {
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(") + 1, yaxisLabel.lastIndexOf(")"));
		}
		if (colAlias != null && colAlias.equals("DISK_USAGE_KBPS")) {
			// Five index-matched columns, with no parent header set in this branch.
			tableObj.columnUnits = new String[]{"", "", colUnit, colUnit, colUnit};
			tableObj.columnKeys = new String[]{"COLLECTIONTIME", "VHOST_NAME", "MIN_"+colAlias, "MAX_"+colAlias, "AVG_"+colAlias};
			tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		}else if (colAlias != null && colAlias.equals("DISK_SPACE_USAGE")) {
			tableObj.parentColHeaders = new String[]{NmsUtil.GetString("ipsla.TableView")};
			tableObj.parentColWidth = new String[]{"14"};

			// The three size columns take the axis unit while the utilization column always shows
			// "%"; each array has seven entries.
			tableObj.columnUnits = new String[]{"","", "", colUnit, colUnit, colUnit, "%"};
			tableObj.columnKeys = new String[]{"COLLECTIONTIME","DATASTORE_NAME","VHOST_NAME","DISK_CAPACITYGB", "DISK_USAGEGB", "DISK_FREEGB", "DISK_USAGEPERC"};
			tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("webclient.vimonitor.vdatastore"), NmsUtil.GetString("webclient.vimonitor.vHost"),
					NmsUtil.GetString("webclient.vimonitor.vdatastore.capacity"), NmsUtil.GetString("webclient.vimonitor.devices.overview.Usage"), NmsUtil.GetString("webclient.vimonitor.vdatastore.free"), NmsUtil.GetString("webclient.vimonitor.dashboard.Utilization")};
		}else {
			tableObj.parentColHeaders = new String[]{NmsUtil.GetString("ipsla.TableView")};
			tableObj.parentColWidth = new String[]{"14"};
			// Four unitless columns (time, canonical name, datastore and host) come before min,
			// max and average.
			tableObj.columnUnits = new String[]{"","","","", colUnit, colUnit, colUnit};
			tableObj.columnKeys = new String[]{"COLLECTIONTIME","CANONICAL_NAME","DATASTORE_NAME", "VHOST_NAME", "MIN_"+colAlias, "MAX_"+colAlias, "AVG_"+colAlias};
			tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("webclient.vimonitor.reports.lunname"), NmsUtil.GetString("webclient.vimonitor.vdatastore"), NmsUtil.GetString("webclient.vimonitor.vHost"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		}
	}

	@Override
	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.disk.aggTableTitle");
		tableObj.subTitle = this.timeObject.subTitle;
		String colUnit = "";
		if (yaxisLabel.indexOf("(") != -1 && yaxisLabel.indexOf(")") != -1) {
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(") + 1, yaxisLabel.lastIndexOf(")"));
		}
		if (colAlias != null && colAlias.equals("DISK_USAGE_KBPS")) {
			// Without time, the usage aggregate has four columns: host name, then min, max and
			// average.
			tableObj.columnUnits = new String[]{"", colUnit, colUnit, colUnit};
			tableObj.columnKeys = new String[]{"VHOST_NAME", "MIN_"+colAlias, "MAX_"+colAlias, "AVG_"+colAlias};
			tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		}else if (colAlias != null && colAlias.equals("DISK_SPACE_USAGE")) {
			tableObj.parentColHeaders = new String[]{NmsUtil.GetString("webclient.vimonitor.reports.legendsummary")};
			tableObj.parentColWidth = new String[]{"13"};

			// Same space columns as the detail table minus the collection time, so six entries.
			tableObj.columnUnits = new String[]{"", "", colUnit, colUnit, colUnit, "%"};
			tableObj.columnKeys = new String[]{"DATASTORE_NAME","VHOST_NAME","DISK_CAPACITYGB", "DISK_USAGEGB", "DISK_FREEGB", "DISK_USAGEPERC"};
			tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.vimonitor.vdatastore"), NmsUtil.GetString("webclient.vimonitor.vHost"),
					NmsUtil.GetString("webclient.vimonitor.vdatastore.capacity"), NmsUtil.GetString("webclient.vimonitor.devices.overview.Usage"), NmsUtil.GetString("webclient.vimonitor.vdatastore.free"), NmsUtil.GetString("webclient.vimonitor.dashboard.Utilization")};
		}else {
			tableObj.parentColHeaders = new String[]{NmsUtil.GetString("webclient.vimonitor.reports.legendsummary")};
			tableObj.parentColWidth = new String[]{"13"};

			tableObj.columnUnits = new String[]{"", "","" ,colUnit, colUnit, colUnit};
			tableObj.columnKeys = new String[]{"CANONICAL_NAME", "DATASTORE_NAME", "VHOST_NAME", "MIN_"+colAlias, "MAX_"+colAlias, "AVG_"+colAlias};
			tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.vimonitor.reports.lunname"), NmsUtil.GetString("webclient.vimonitor.vdatastore"), NmsUtil.GetString("webclient.vimonitor.vHost"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		}
	}
	@Override
	protected void initDigitalMeterProps(IpslaReportChartObject digitalMeter)  {
		digitalMeter.title = NmsUtil.GetString("webclient.vimonitor.snapshot.dial.DiskUsage");
		// The key is fixed to DISK_USAGE_KBPS whatever colAlias is selected.
		digitalMeter.key = "DISK_USAGE_KBPS";
		digitalMeter.unit = NmsUtil.GetString("webclient.vimonitor.devices.overview.kbps");
	}

	@Override
	public void initChart2Props(IpslaReportChartObject chart) {
	}

	@Override
	public void initChart1Props(IpslaReportChartObject chart) {
		chart.title = chartTitle;
		chart.subTitle = timeObject.subTitle;
		chart.xAxisKey = "COLLECTIONTIME";
		// Set before the branches; only the space-usage branch replaces it.
		chart.yAxisKey = "AVG_"+this.colAlias;
		chart.xAxisLabel = timeObject.xAxisLabel;
		if (colAlias != null && colAlias.equals("DISK_USAGE_KBPS")) {
			chart.stackedChartId = "VHOST_ID";
			chart.legendName = "VHOST_NAME";
		}else if (colAlias != null && colAlias.equals("DISK_SPACE_USAGE")) {
			// DISK_USAGEGB is plotted because the space branch has no AVG_ column in its tables.
			// With colAlias DISK_USAGE_KBPS the key stays AVG_DISK_USAGE_KBPS.
			chart.yAxisKey = "DISK_USAGEGB";
			chart.stackedChartId = "VDATASTORE_ID";
			chart.legendName = "DATASTORE_NAME";
		}else {
			// Fallback series are separated by VHOSTDISK_ID and labelled by CANONICAL_NAME, the
			// same name the tables lead with.
			chart.stackedChartId = "VHOSTDISK_ID";
			chart.legendName = "CANONICAL_NAME";
		}
		chart.yAxisLabel = yaxisLabel;
		chart.width = 850;
		chart.height = 300;
		chart.chartType = 7;

	}
	
	public void initSnapshotChartProps(IpslaReportChartObject chart) {
		// Copies all chart settings, then shrinks 850 by 300 to 300 by 200; calling
		// initChart1Props afterwards would restore the full size.
		initChart1Props(chart);
		chart.width = 300;
		chart.height = 200;
	}

	@Override
	public ReportResponse generateReport(ReportParams params) {

		String pervm = (String)params.parameterMap.get("perVM");
		       
		// Only the exact value "true" selects the per-VM report; an absent or any other value
		// builds the host report.
		if(pervm!=null && pervm.equals("true")){             //No I18N
			// The per-VM report is built with its no-argument constructor and receives only
			// params, not this object's fields.
			return new VHostDiskReportPerVM ().generateReport(params);
		}else{
		    return generateVHostReport(params);
		}
	}
}
