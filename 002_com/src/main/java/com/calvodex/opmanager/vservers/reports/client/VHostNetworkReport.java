/*
 * Builds a report of one host's network metric per uplink over a time range, with a digital meter,
 * and can hand off to a per-VM variant. initQueries picks one of two query families by the column
 * alias, fills the aggregate, chart and table queries from it, and adds a meter query from the
 * host dial data. The setup methods then name the columns those queries return: rows by
 * UPLINK_NAME, MIN_, MAX_ and AVG_ keys from the alias, units cut from the y-axis label, and the
 * meter's NET_USAGE_KBPS value. generateReport delegates to VHostNetworkReportPerVM when asked,
 * otherwise runs the inherited generateVHostReport.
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

public class VHostNetworkReport extends VMReportObject {

	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

	public VHostNetworkReport(TimeObject timeRange) {
		super(timeRange);
	}

	public VHostNetworkReport(TimeObject timeRange, String vhostId) {
		super(timeRange);
		vHostId = vhostId;
	}

	public VHostNetworkReport() {
		// Sets only reportGroup; timeObject and vHostId are not given here.
		reportGroup = "hostNetworkReports";
	}

	public void initQueries() {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME", this.colName);
		colProps.put("COL_ALIAS", this.colAlias);

		// The alias NETWORK_USAGE selects getHostNetworkUsage, which takes no column properties.
		// Any other alias, or null, uses getHostNetworkMetrics with the name and alias. Both
		// branches set the same three fields: true for aggregate, false for chart, and an extra
		// false for table.
		if ((this.colAlias != null) && (this.colAlias.equals("NETWORK_USAGE"))) {
			aggTableDataQueryMap = queryGenerator.getHostNetworkUsage(timeObject, vHostId, true);

			chart1QueryMap = queryGenerator.getHostNetworkUsage(timeObject, vHostId, false);

			tableDataQueryMap = queryGenerator.getHostNetworkUsage(timeObject, vHostId, false, false);
		} else {
			aggTableDataQueryMap = queryGenerator.getHostNetworkMetrics(timeObject, vHostId, true, colProps);

			chart1QueryMap = queryGenerator.getHostNetworkMetrics(timeObject, vHostId, false, colProps);

			tableDataQueryMap = queryGenerator.getHostNetworkMetrics(timeObject, vHostId, false, colProps, false);
		}

		// Set after either branch from the same getHostDialData call the memory report uses for
		// its dial.
		digitalMeterQueryMap = queryGenerator.getHostDialData(timeObject, vHostId);
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = this.chartTitle;
		tableObj.subTitle = timeObject.subTitle;

		tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };

		String colUnit = "";
		// With yaxisLabel "Rate (KBps)" the unit is "KBps". A label missing either bracket leaves
		// units empty.
		if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
			colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", "", colUnit, colUnit, colUnit };

		// Rows are named per uplink through UPLINK_NAME. Value keys follow the alias, so
		// NETWORK_USAGE gives AVG_NETWORK_USAGE.
		tableObj.columnKeys = new String[] { "COLLECTIONTIME", "UPLINK_NAME", "MIN_" + colAlias, "MAX_" + colAlias, "AVG_" + colAlias };
	}

	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.network.aggTableTitle");
		tableObj.subTitle = timeObject.subTitle;

		tableObj.columnNames = new String[] { NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };

		String colUnit = "";
		if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
			colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", colUnit, colUnit, colUnit };

		tableObj.columnKeys = new String[] { "UPLINK_NAME", "MIN_" + colAlias, "MAX_" + colAlias, "AVG_" + colAlias };
	}

	protected void initDigitalMeterProps(IpslaReportChartObject digitalMeter) {
		digitalMeter.title = NmsUtil.GetString("webclient.vimonitor.snapshot.dial.NetworkUsage");
		// This key must be a column in the result of the digitalMeterQueryMap query.
		digitalMeter.key = "NET_USAGE_KBPS";
		digitalMeter.unit = NmsUtil.GetString("webclient.vimonitor.devices.overview.kbps");
	}

	/**
	 * Left empty, so no second chart is configured here.
	 */
	public void initChart2Props(IpslaReportChartObject chart) {
	}

	public void initChart1Props(IpslaReportChartObject chart) {
		
		chart.title = this.chartTitle;
		chart.subTitle = timeObject.subTitle;

		chart.xAxisKey = "COLLECTIONTIME";
		chart.yAxisKey = "AVG_" + colAlias;
		
		chart.xAxisLabel = timeObject.xAxisLabel;

		// One series per UPLINK_ID, labelled by UPLINK_NAME, plotting the average column over
		// collection time.
		chart.stackedChartId = "UPLINK_ID";
		chart.legendName = "UPLINK_NAME";

		chart.yAxisLabel = this.yaxisLabel;

		chart.width = 850;
		chart.height = 300;
		chart.chartType = 7;
	}
	
	/**
	 * Copies every chart 1 setting, then shrinks the size from 850 by 300 to 300 by 200.
	 */
	public void initSnapshotChartProps(IpslaReportChartObject chart) {
		this.initChart1Props(chart);
		chart.width = 300;
		chart.height =200;
	}


	public ReportResponse generateReport(ReportParams params) {
		// Only the exact text "true" switches to the per-VM report built by its no-arg
		// constructor. A missing or different value keeps the host-level report.
		String pervm = (String) params.parameterMap.get("perVM");
		if ((pervm != null) && (pervm.equals("true"))) {
			return new VHostNetworkReportPerVM().generateReport(params);
		}
		return generateVHostReport(params);
	}
}
