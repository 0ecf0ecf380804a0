/*
 * Builds a report of one host's disk metric split per VM over a time range. initQueries asks the
 * query generator for three queries built from one column name and alias (aggregate, chart and
 * table) and stores them in fields the class inherits. The table and chart setup methods then name
 * the columns those queries return. Value keys are MIN_, MAX_ and AVG_ followed by the alias, and
 * the unit is cut from the y-axis label. generateReport passes straight to the inherited
 * generateVHostReport.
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

public class VHostDiskReportPerVM extends VMReportObject {

	/**
	 * Obtained from VMMonitorQueryGenerator.getInstance() each time a report object is built.
	 */
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

	public VHostDiskReportPerVM(TimeObject timeRange) {
		super(timeRange);
	}

	public VHostDiskReportPerVM(TimeObject timeRange, String vhostId) {
		super(timeRange);
		vHostId = vhostId;
	}

	/**
	 * Sets only reportGroup. No time range or host id is passed, so timeObject and vHostId keep
	 * whatever the superclass's no-arg constructor leaves.
	 */
	public VHostDiskReportPerVM() {
		reportGroup = "hostDiskPerVMReports";
	}

	public void initQueries() {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME", this.colName);
		colProps.put("COL_ALIAS", this.colAlias);

		// The same generator call takes true here and false for the chart. The table query adds a
		// fifth argument, false.
		aggTableDataQueryMap = queryGenerator.getHostDiskMetricsPerVM(timeObject, vHostId, true, colProps);

		chart1QueryMap = queryGenerator.getHostDiskMetricsPerVM(timeObject, vHostId, false, colProps);

		tableDataQueryMap = queryGenerator.getHostDiskMetricsPerVM(timeObject, vHostId, false, colProps, false);
	}

	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = this.chartTitle;
		tableObj.subTitle = timeObject.subTitle;

		tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };

		String colUnit = "";
		// The unit is the text between the first "(" and the last ")" of the y-axis label, so
		// "Read (KBps)" gives "KBps". A label lacking either bracket leaves every unit empty.
		if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
			colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", "", colUnit, colUnit, colUnit };

		// Keys must match the aliases the query returns. With colAlias READ the last three are
		// MIN_READ, MAX_READ and AVG_READ.
		tableObj.columnKeys = new String[] { "COLLECTIONTIME", "VM_NAME", "MIN_" + colAlias, "MAX_" + colAlias, "AVG_" + colAlias };
	}

	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.diskPervm.aggTableTitle");
		tableObj.subTitle = timeObject.subTitle;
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
	 * Left empty, so this report sets no properties for a second chart.
	 */
	public void initChart2Props(IpslaReportChartObject chart) {
	}

	public void initChart1Props(IpslaReportChartObject chart) {
		chart.title = this.chartTitle;
		chart.subTitle = timeObject.subTitle;

		chart.xAxisKey = "COLLECTIONTIME";
		chart.yAxisKey = "AVG_" + colAlias;

		chart.xAxisLabel = timeObject.xAxisLabel;

		// Rows form one series per VM_ID, labelled by VM_NAME, each plotting the average column
		// against collection time.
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
