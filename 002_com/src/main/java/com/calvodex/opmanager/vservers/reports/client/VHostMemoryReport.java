/*
 * Builds a report of one host's memory metric over a time range, with a memory-utilisation dial,
 * and can hand off to a per-VM variant. initQueries fills the aggregate, chart and dial queries
 * and points the table query at the very same map as the chart. The table, dial and chart setup
 * methods then name the columns those queries return: MIN_, MAX_ and AVG_ keys built from the
 * column alias, units cut from the y-axis label, and the dial's percentage. generateReport either
 * delegates to VHostMemoryReportPerVM or runs the inherited generateVHostReport.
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

public class VHostMemoryReport extends VMReportObject {

	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

	public VHostMemoryReport(TimeObject timeRange) {
		super(timeRange);
	}

	public VHostMemoryReport(TimeObject timeRange, String vhostId) {
		super(timeRange);
		vHostId = vhostId;
	}

	/**
	 * Sets only reportGroup; timeObject and vHostId are not given here.
	 */
	public VHostMemoryReport() {
		reportGroup = "hostMemoryReports";
	}

	public void initQueries() {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME", this.colName);
		colProps.put("COL_ALIAS", this.colAlias);

		aggTableDataQueryMap = queryGenerator.getHostMemoryMetrics(timeObject, vHostId, true, colProps);

		chart1QueryMap = queryGenerator.getHostMemoryMetrics(timeObject, vHostId, false, colProps);

		// The table reuses the chart's map object itself, so both read one query and a change to
		// that map is seen by both.
		tableDataQueryMap = chart1QueryMap;

		// The dial query takes only the time range and host id, not the column properties.
		// initDial1Props reads its MEM_UTILPERC column.
		dial1QueryMap = queryGenerator.getHostDialData(timeObject, vHostId);
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = this.chartTitle;
		tableObj.subTitle = timeObject.subTitle;

		tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };

		String colUnit = "";
		// Text between the first "(" and the last ")" becomes the unit, so "Used (MB)" gives "MB".
		// Without both brackets the units stay empty.
		if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
			colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", "", colUnit, colUnit, colUnit };

		// Rows are named per host through VHOST_NAME, where the per-VM memory report uses VM_NAME.
		tableObj.columnKeys = new String[] { "COLLECTIONTIME", "VHOST_NAME", "MIN_" + colAlias, "MAX_" + colAlias, "AVG_" + colAlias };
	}

	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.memory.aggTableTitle");
		tableObj.subTitle = timeObject.subTitle;

		tableObj.columnNames = new String[] { NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };

		String colUnit = "";
		if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
			colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", colUnit, colUnit, colUnit };

		tableObj.columnKeys = new String[] { "VHOST_NAME", "MIN_" + colAlias, "MAX_" + colAlias, "AVG_" + colAlias };
	}

	public void initDial1Props(IpslaReportChartObject chart) {
		chart.title = NmsUtil.GetString("webclient.vimonitor.snapshot.dial.MemoryUtilization");
		chart.dialValueKey = "MEM_UTILPERC";
		chart.dialUnit = NmsUtil.GetString("%");
		chart.width = 160;
		chart.height = 160;
	}

	public void initChart2Props(IpslaReportChartObject chart) {
	}

	public void initChart1Props(IpslaReportChartObject chart) {
		chart.title = this.chartTitle;
		chart.subTitle = timeObject.subTitle;

		chart.xAxisKey = "COLLECTIONTIME";
		chart.yAxisKey = "AVG_" + colAlias;
		// A single y series, the average column, shown under VHOST_NAME and drawn in the one
		// colour set below.
		chart.yAxisKeys = new String[] { "AVG_" + colAlias };
		chart.yAxisDispNames = new String[] { "VHOST_NAME" };

		chart.xAxisLabel = timeObject.xAxisLabel;

		chart.stackedChartId = "VHOST_ID";
		chart.legendName = "VHOST_NAME";

		chart.yAxisLabel = this.yaxisLabel;

		chart.yAxisSeriesColors = new Color[] { new Color(124, 171, 82) };

		chart.width = 850;
		chart.height = 300;
		chart.chartType = 0;
	}

	/**
	 * Takes every chart 1 setting, then overrides only the size, turning 850 by 300 into 300 by
	 * 200.
	 */
	public void initSnapshotChartProps(IpslaReportChartObject chart) {
		this.initChart1Props(chart);
		chart.width = 300;
		chart.height =200;
	}

	public ReportResponse generateReport(ReportParams params) {
		// The perVM value must be exactly "true". A missing value or other text such as "TRUE"
		// keeps the host-level report. The delegate is built with its no-arg constructor, which
		// sets group hostMemoryPerVMReports, and receives the same params.
		String pervm = (String) params.parameterMap.get("perVM");
		if ((pervm != null) && (pervm.equals("true"))) {
			return new VHostMemoryReportPerVM().generateReport(params);
		}
		return generateVHostReport(params);
	}
}
