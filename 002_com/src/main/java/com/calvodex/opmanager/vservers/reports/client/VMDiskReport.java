/*
 * Defines the VM disk metric report. initQueries asks VMMonitorQueryGenerator for aggregate,
 * chart, table and digital-meter queries, keyed by the time range, the VM id and the column name
 * and alias. The init hooks then describe how to lay out the results. The tables show LUN,
 * datastore and VM rows with the minimum, maximum and average of the chosen column, and the
 * stacked chart draws one series per disk. The dial and the digital meter both read
 * DISK_USAGE_KBPS. colName, colAlias, timeObject and vmId must be set before initQueries;
 * generateReport delegates to the inherited generateVMReport.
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

public class VMDiskReport extends VMReportObject {

	/**
	 * Singleton from getInstance, used for every query map built in initQueries.
	 */
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

		public VMDiskReport(TimeObject timeRange) {
			super(timeRange);
		}

		/**
		 * vmid is forwarded to every generator call in initQueries.
		 */
		public VMDiskReport(TimeObject timeRange, String vmid) {
			super(timeRange);
			this.vmId = vmid;
		}

		/**
		 * Only names the report group; no time range is supplied.
		 */
		public VMDiskReport() {
			this.reportGroup = "vmDiskReports";
		}

		@Override
		public void initQueries() {
			Map colProps = new HashMap<>(4);
			colProps.put("COL_NAME", colName);
			colProps.put("COL_ALIAS", colAlias);

			
			// Only this call passes true. The chart and table queries pass false and differ only
			// by the table's extra trailing false.
			aggTableDataQueryMap = queryGenerator.getVMDiskMetrics(timeObject, vmId, true, colProps);

			chart1QueryMap = queryGenerator.getVMDiskMetrics(timeObject, vmId, false, colProps);
			tableDataQueryMap = queryGenerator.getVMDiskMetrics(timeObject, vmId, false, colProps,false);
			// The digital meter takes its data from the generic VM dial query, not a disk-specific
			// builder.
			digitalMeterQueryMap = queryGenerator.getVMDialData(timeObject,vmId);
		}
		
		

		@Override
		public void initDial1Props(IpslaReportChartObject chart) {
			// The dial reads DISK_USAGE_KBPS and labels it with the localised KBps unit, drawn at
			// 160 by 160.
			chart.title = NmsUtil.GetString("webclient.vimonitor.snapshot.dial.DiskUsage");
			chart.dialValueKey = "DISK_USAGE_KBPS";
			chart.dialUnit = NmsUtil.GetString("webclient.vimonitor.devices.overview.kbps");
			chart.width = 160;
			chart.height = 160;
			

		}
		
		
		@Override
		protected void initDigitalMeterProps(IpslaReportChartObject digitalMeter){
			// Uses the same key and labels as the dial, so both show the same disk usage figure.
			digitalMeter.title = NmsUtil.GetString("webclient.vimonitor.snapshot.dial.DiskUsage");
			digitalMeter.key = "DISK_USAGE_KBPS";
			digitalMeter.unit = NmsUtil.GetString("webclient.vimonitor.devices.overview.kbps");
		}

		

		@Override
		public void initTableProps(IpslaReportTableObject tableObj) {
			tableObj.title = this.chartTitle;
			tableObj.subTitle = this.timeObject.subTitle;
			tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.ipsla.reports.detentime"),
					NmsUtil.GetString("webclient.vimonitor.reports.lunname"),
					NmsUtil.GetString("webclient.vimonitor.vdatastore"),
					NmsUtil.GetString("webclient.vimonitor.vm"), NmsUtil.GetString("ipsla.reports.min"),
					NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };
			String colUnit;
			// The unit is taken between the first '(' and the last ')' of the y-axis label. For
			// example, 'Disk Rate (KBps)' gives 'KBps'. Without both brackets the else branch
			// leaves it empty.
			if ((this.yaxisLabel.indexOf("(") != -1) && (this.yaxisLabel.indexOf(")") != -1)) {
				colUnit = yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
			}
			else {
				colUnit = "";
			}
			// A single parent header spans the table, and its width is given as a string.
			tableObj.parentColHeaders = new String[] { NmsUtil.GetString("ipsla.TableView") };
			tableObj.parentColWidth = new String[] { "14" };
			tableObj.columnUnits = new String[] { "", "", "", "", colUnit, colUnit, colUnit };
			// Seven keys line up with seven headers and seven units. The four identifying columns
			// have no unit, and the three statistics take colUnit. With alias READ the keys end in
			// MIN_READ, MAX_READ and AVG_READ.
			tableObj.columnKeys = new String[] { "COLLECTIONTIME", "CANONICAL_NAME", "DATASTORE_NAME", "VM_NAME", "MIN_" + this.colAlias,
					"MAX_" + this.colAlias, "AVG_" + this.colAlias };
			
		}

		@Override
		public void initAggregateTableProps(IpslaReportTableObject tableObj) {

			tableObj.title = NmsUtil.GetString("");
			tableObj.subTitle = this.timeObject.subTitle;
			tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.vimonitor.reports.lunname"),
					NmsUtil.GetString("webclient.vimonitor.vdatastore"),
					NmsUtil.GetString("webclient.vimonitor.vm"),
					NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"),
					NmsUtil.GetString("ipsla.reports.avg") };
			String colUnit ;
			// Same bracket rule as the time table.
			if ((this.yaxisLabel.indexOf("(") != -1) && (this.yaxisLabel.indexOf(")") != -1)) {
				colUnit = yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
			}
			else {
				colUnit = "";
			}
			tableObj.parentColHeaders = new String[] { NmsUtil.GetString("webclient.vimonitor.reports.legendsummary") };
			tableObj.parentColWidth = new String[] { "13" };
			tableObj.columnUnits = new String[] { "", "", "", colUnit, colUnit, colUnit };
			// Removes COLLECTIONTIME from the time table's layout, leaving six keys aligned with
			// six headers and six units.
			tableObj.columnKeys = new String[] { "CANONICAL_NAME", "DATASTORE_NAME", "VM_NAME", "MIN_" + this.colAlias,
					"MAX_" + this.colAlias, "AVG_" + this.colAlias };
			
		}

		@Override
		public void initChart1Props(IpslaReportChartObject chart) {
			chart.title = this.chartTitle;

			chart.subTitle = this.timeObject.subTitle;

			chart.xAxisKey = "COLLECTIONTIME";
			chart.yAxisKey = "AVG_" + this.colAlias;
			chart.xAxisLabel = this.timeObject.xAxisLabel;
			// Each VMDISK_ID forms its own stacked series, labelled by the disk's CANONICAL_NAME.
			chart.stackedChartId = "VMDISK_ID";
			chart.legendName = "CANONICAL_NAME";
			chart.yAxisLabel = this.yaxisLabel;
			chart.width = 850;
			chart.height = 300;
			chart.chartType = 7;
		}
		
		/**
		 * Left empty, so this report sets no second-chart properties.
		 */
		@Override
		public void initChart2Props(IpslaReportChartObject chart){

		}

		@Override
		public ReportResponse generateReport(ReportParams params) {
			return generateVMReport(params);
		}
}
