/*
 * Builds a report of one host's memory metric split per VM over a time range. initQueries asks the
 * query generator for aggregate, chart and table queries from one column name and alias, storing
 * them in inherited fields. The table and chart setup methods then name the returned columns: rows
 * by VM_NAME, and values under MIN_, MAX_ and AVG_ plus the alias, with the unit taken from the
 * y-axis label. generateReport hands straight to the inherited generateVHostReport.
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

public class VHostMemoryReportPerVM extends VMReportObject {

	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

	public VHostMemoryReportPerVM(TimeObject timeRange) {
		super(timeRange);
	}

	public VHostMemoryReportPerVM(TimeObject timeRange, String vhostId) {
		super(timeRange);
		vHostId = vhostId;
	}

	/**
	 * Sets only reportGroup. This is the constructor VHostMemoryReport uses when it delegates a
	 * perVM request.
	 */
	public VHostMemoryReportPerVM() {
		reportGroup = "hostMemoryPerVMReports";
	}

	public void initQueries() {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME", this.colName);
		colProps.put("COL_ALIAS", this.colAlias);

		// The flag is true for the aggregate query and false for the chart query.
		aggTableDataQueryMap = queryGenerator.getHostMemoryMetricsByVM(timeObject, vHostId, true, colProps);

		chart1QueryMap = queryGenerator.getHostMemoryMetricsByVM(timeObject, vHostId, false, colProps);

		// Passed only to the table query, as its fifth argument. The aggregate and chart queries
		// use the four-argument form.
		boolean ignoreOIDColumn = false;
		tableDataQueryMap = queryGenerator.getHostMemoryMetricsByVM(timeObject, vHostId, false, colProps, ignoreOIDColumn);
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = this.chartTitle;
		tableObj.subTitle = timeObject.subTitle;

		tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };

		String colUnit = "";
		// With yaxisLabel "Used (MB)" the unit is "MB". A label missing either bracket leaves the
		// units empty.
		if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
			colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", "", colUnit, colUnit, colUnit };

		// Keys must match the query's aliases. With colAlias USED the value keys are MIN_USED,
		// MAX_USED and AVG_USED.
		tableObj.columnKeys = new String[] { "COLLECTIONTIME", "VM_NAME", "MIN_" + colAlias, "MAX_" + colAlias, "AVG_" + colAlias };
	}

	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.memoryPerVM.aggTableTitle");
		tableObj.subTitle = timeObject.subTitle;

		tableObj.columnNames = new String[] { NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };

		String colUnit = "";
		if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
			colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", colUnit, colUnit, colUnit };

		tableObj.columnKeys = new String[] { "VM_NAME", "MIN_" + colAlias, "MAX_" + colAlias, "AVG_" + colAlias };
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

		// One series per VM_ID, labelled by VM_NAME, plotting the average column over collection
		// time.
		chart.stackedChartId = "VM_ID";
		chart.legendName = "VM_NAME";

		chart.yAxisLabel = this.yaxisLabel;

		chart.width = 850;
		chart.height = 300;
		chart.chartType = 7;
	}

	public ReportResponse generateReport(ReportParams params) {
		return generateVHostReport(params);
	}
}
