/*
 * Defines a datastore metric report over time. Its query maps come from VMMonitorQueryGenerator,
 * and the init hooks fill in the table, the aggregate table and the stacked chart. initQueries
 * passes colName, colAlias, timeObject and vmId to the generator, so these must be set before it
 * runs. The init*Props methods then read chartTitle, yaxisLabel and colAlias to name headings and
 * keys. Statistic keys are MIN_, MAX_ and AVG_ plus the column alias, and generateReport hands the
 * work to the inherited generateVMReport.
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

public class VMDatastoreReport extends VMReportObject {

	/**
	 * Singleton from getInstance; initQueries uses it to build all three query maps.
	 */
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

	public VMDatastoreReport(TimeObject timeRange) {
		super(timeRange);
	}

	/**
	 * vmid is passed on to every generator call in initQueries.
	 */
	public VMDatastoreReport(TimeObject timeRange, String vmid) {
		super(timeRange);
		this.vmId = vmid;
	}

	/**
	 * Sets only the report group; no time range is supplied here.
	 */
	public VMDatastoreReport() {
		this.reportGroup = "vmDatastoreReports";
	}

	@Override
	public void initQueries() {
		// The column name and alias travel under these keys, and the same map goes to all three
		// generator calls.
		Map colProps = new HashMap<>(4);
		colProps.put("COL_NAME", colName);
		colProps.put("COL_ALIAS", colAlias);

		// Only the aggregate query passes true. The chart and table queries both pass false and
		// differ only by the table's extra trailing false.
		aggTableDataQueryMap = queryGenerator.getVMDatastoreMetrics(timeObject, vmId, true, colProps);

		chart1QueryMap = queryGenerator.getVMDatastoreMetrics(timeObject, vmId, false, colProps);
		tableDataQueryMap = queryGenerator.getVMDatastoreMetrics(timeObject, vmId, false, colProps, false);
	}

	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = this.chartTitle;
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.ipsla.reports.detentime"),

				NmsUtil.GetString("webclient.vimonitor.vdatastore"), NmsUtil.GetString("ipsla.reports.min"),
				NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };
		String colUnit="";
		// The unit is the text between the first '(' and the last ')' of the y-axis label. For
		// example, 'Read Rate (KB/s)' gives 'KB/s'. Without both brackets the unit stays empty.
		if ((this.yaxisLabel.indexOf("(") != -1) && (this.yaxisLabel.indexOf(")") != -1)) {
			colUnit = yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", "", "", "", colUnit, colUnit, colUnit };
		// With colAlias READ, the statistic keys become MIN_READ, MAX_READ and AVG_READ after the
		// time and datastore keys.
		tableObj.columnKeys = new String[] { "COLLECTIONTIME", "DATASTORE_NAME", "MIN_" + this.colAlias, "MAX_" + this.colAlias,
				"AVG_" + this.colAlias };
	}

	@Override
	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("");
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[] {  NmsUtil.GetString("webclient.vimonitor.vdatastore"),
				NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"),
				NmsUtil.GetString("ipsla.reports.avg") };
		String colUnit="";
		// Same bracket rule as the time table. For example, 'Latency (ms (avg))' yields 'ms (avg)'
		// because the last ')' is used.
		if ((this.yaxisLabel.indexOf("(") != -1) && (this.yaxisLabel.indexOf(")") != -1)) {
			colUnit = yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
		}
		tableObj.columnUnits = new String[] { "", "", "", colUnit, colUnit, colUnit };
		// Drops COLLECTIONTIME, leaving the datastore name and the three alias-prefixed
		// statistics.
		tableObj.columnKeys = new String[] {"DATASTORE_NAME", "MIN_" + this.colAlias,
				"MAX_" + this.colAlias, "AVG_" + this.colAlias };
	}

	@Override
	public void initChart1Props(IpslaReportChartObject chart) {
		chart.title = this.chartTitle;
		chart.subTitle = this.timeObject.subTitle;

		chart.xAxisKey = "COLLECTIONTIME";
		chart.yAxisKey = "AVG_" + this.colAlias;
		chart.xAxisLabel = this.timeObject.xAxisLabel;
		// Rows split into one stacked series per VDATASTORE_ID, labelled by DATASTORE_NAME. Each
		// series plots its average against COLLECTIONTIME.
		chart.stackedChartId = "VDATASTORE_ID";
		chart.legendName = "DATASTORE_NAME";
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
