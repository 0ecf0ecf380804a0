/*
 * Defines the VM memory report. initQueries builds aggregate, chart and dial queries through
 * VMMonitorQueryGenerator. The init hooks lay out a table over time, a per-VM summary table, a
 * stacked chart with one series per VM and a memory usage dial. The time table reuses the chart's
 * query map, so both draw on the same rows keyed by COLLECTIONTIME and VM_NAME. colName, colAlias,
 * timeObject and vmId must be set before initQueries; generateReport delegates to the inherited
 * generateVMReport.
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

public class VMMemoryReport extends VMReportObject {

	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

	public VMMemoryReport(TimeObject timeRange) {
		super(timeRange);
	}

	/**
	 * vmid is forwarded to every generator call in initQueries.
	 */
	public VMMemoryReport(TimeObject timeRange, String vmid) {
		super(timeRange);
		this.vmId = vmid;
	}

	/**
	 * Only names the report group; no time range is supplied.
	 */
	public VMMemoryReport() {
		this.reportGroup = "vmMemoryReports";
	}

	@Override
	public void initQueries() {
		Map colProps = new HashMap<>(4);
		colProps.put("COL_NAME", colName);
		colProps.put("COL_ALIAS", colAlias);

		// Only the aggregate query passes true; the chart query passes false.
		aggTableDataQueryMap = queryGenerator.getVMMemoryMetrics(timeObject, vmId, true, colProps);

		chart1QueryMap = queryGenerator.getVMMemoryMetrics(timeObject, vmId, false, colProps);
		// Plain reference assignment, so the table and the chart hold the same map object, and a
		// change to one is seen by the other.
		tableDataQueryMap = chart1QueryMap;
		// The dial reads MEM_USAGEPERC from the result of this query.
		dial1QueryMap = queryGenerator.getVMMemoryDialData(timeObject,vmId);
	}

	@Override
	public void initDial1Props(IpslaReportChartObject chart) {
		chart.title = NmsUtil.GetString("webclient.vimonitor.snapshot.dial.MemoryUtilization");
		chart.dialValueKey = "MEM_USAGEPERC";
		chart.dialUnit = NmsUtil.GetString("%");
		chart.width = 160;
		chart.height = 160;
	}

	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = this.chartTitle;
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.ipsla.reports.detentime"),
				NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"),
				NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };
		String colUnit="";
		// Unit is the text between the first '(' and the last ')'. For example, 'Memory Used (MB)'
		// gives 'MB'; with no brackets it stays empty.
		if ((this.yaxisLabel.indexOf("(") != -1) && (this.yaxisLabel.indexOf(")") != -1)) {
			colUnit = yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		// Five units align with five headers: the time and the VM name are unitless, then come
		// min, max and average.
		tableObj.columnUnits = new String[] { "", "", colUnit, colUnit, colUnit };
		tableObj.columnKeys = new String[] { "COLLECTIONTIME", "VM_NAME", "MIN_" + this.colAlias, "MAX_" + this.colAlias,
				"AVG_" + this.colAlias };
	}

	@Override
	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("");
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[] {  NmsUtil.GetString("Name"),
				NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"),
				NmsUtil.GetString("ipsla.reports.avg") };
		String colUnit ="";
		// Same bracket rule as the time table.
		if ((this.yaxisLabel.indexOf("(") != -1) && (this.yaxisLabel.indexOf(")") != -1)) {
			colUnit = yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", colUnit, colUnit, colUnit };
		// Drops COLLECTIONTIME, leaving VM_NAME and the three alias-prefixed statistics.
		tableObj.columnKeys = new String[] {"VM_NAME", "MIN_" + this.colAlias,
				"MAX_" + this.colAlias, "AVG_" + this.colAlias };
	}

	/**
	 * Left empty, so no second chart is configured.
	 */
	@Override
	public void initChart2Props(IpslaReportChartObject chart) {
	}

	@Override
	public void initChart1Props(IpslaReportChartObject chart) {
		chart.title = this.chartTitle;
		chart.subTitle = this.timeObject.subTitle;

		chart.xAxisKey = "COLLECTIONTIME";
		chart.yAxisKey = "AVG_" + this.colAlias;
		chart.xAxisLabel = this.timeObject.xAxisLabel;
		// One stacked series per VM_ID, labelled by VM_NAME, plotting the average against
		// COLLECTIONTIME.
		chart.stackedChartId = "VM_ID";
		chart.legendName = "VM_NAME";
		chart.yAxisLabel = this.yaxisLabel;
		chart.width = 850;
		chart.height = 300;
		chart.chartType = 7;

	}

	@Override
	public ReportResponse generateReport(ReportParams params) {
		return generateVMReport(params);
	}
}
