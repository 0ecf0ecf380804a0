/*
 * Builds a host-level datastore metrics report through hooks overridden from VMReportObject.
 * initQueries asks the shared VMMonitorQueryGenerator for three query maps: one for the aggregate
 * table, one for the chart and one for the detail table. The init*Props methods then lay out those
 * results. Every metric result key is built from colAlias, and that alias is what ties the queries
 * to the layouts. generateReport hands requests marked perVM to the per-VM variant.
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

public class VHostDatastoreReport extends VMReportObject {

	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();
	
	public VHostDatastoreReport(TimeObject timeRange){
		super(timeRange);
	}
	
	public VHostDatastoreReport(TimeObject timeRange, String vhostId){
		super(timeRange);
		this.vHostId = vhostId;
	}
	
	/**
	 * Sets only reportGroup; unlike the other constructors it assigns no time range and no host
	 * id.
	 */
	public VHostDatastoreReport(){
		reportGroup = "hostDatastoreReports"; 
	}

	@Override
	public void initQueries() {
		Map colProps = new HashMap(4);
		colProps.put("COL_NAME", colName);
		colProps.put("COL_ALIAS", colAlias);
		
		// The aggregate call sets the first flag true. The detail table uses an overload with an
		// extra false argument, so the chart and the table get separate maps.
		aggTableDataQueryMap = queryGenerator.getHostDatastoreMetrics(timeObject, vHostId, true, colProps);
		chart1QueryMap = queryGenerator.getHostDatastoreMetrics(timeObject, vHostId, false, colProps );
		tableDataQueryMap = queryGenerator.getHostDatastoreMetrics(timeObject, vHostId, false, colProps, false );
	}

	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = chartTitle;
		tableObj.subTitle = timeObject.subTitle;

		String colUnit = "";
		// Takes the unit between the first "(" and the last ")" of the axis label, so "Read Rate
		// (KBps)" gives "KBps". A label without both brackets leaves the unit empty.
		if (yaxisLabel.indexOf("(") != -1 && yaxisLabel.indexOf(")") != -1) {
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(") + 1, yaxisLabel.lastIndexOf(")"));
		}

		tableObj.parentColHeaders = new String[]{NmsUtil.GetString("ipsla.TableView")};
		tableObj.parentColWidth = new String[]{"12"};

		// columnUnits, columnKeys and columnNames are matched by index and each holds six entries;
		// only the min, max and average columns carry the unit.
		tableObj.columnUnits = new String[]{"","", "", colUnit, colUnit, colUnit};
		tableObj.columnKeys = new String[]{"COLLECTIONTIME","DATASTORE_NAME","VHOST_NAME", "MIN_"+colAlias, "MAX_"+colAlias, "AVG_"+colAlias};
		tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("webclient.vimonitor.vdatastore") , NmsUtil.GetString("webclient.vimonitor.vHost") , NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
	}

	@Override
	public void initAggregateTableProps(IpslaReportTableObject tableObj) {
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.disk.aggTableTitle");
		tableObj.subTitle = this.timeObject.subTitle;
		String colUnit = "";
		if (yaxisLabel.indexOf("(") != -1 && yaxisLabel.indexOf(")") != -1) {
			colUnit = yaxisLabel.substring(yaxisLabel.indexOf("(") + 1, yaxisLabel.lastIndexOf(")"));
		}
		tableObj.parentColHeaders = new String[]{NmsUtil.GetString("webclient.vimonitor.reports.legendsummary")};
		tableObj.parentColWidth = new String[]{"11"};

		tableObj.columnUnits = new String[]{"","", colUnit, colUnit, colUnit};
		tableObj.columnKeys = new String[]{"DATASTORE_NAME","VHOST_NAME", "MIN_"+colAlias, "MAX_"+colAlias, "AVG_"+colAlias};
		tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.vimonitor.vdatastore") , NmsUtil.GetString("webclient.vimonitor.vHost") , NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
	}

	@Override
	public void initChart1Props(IpslaReportChartObject chart) {
		chart.title = chartTitle;
		chart.subTitle = timeObject.subTitle;
		chart.xAxisKey = "COLLECTIONTIME";
		chart.yAxisKey = "AVG_"+colAlias;
		chart.xAxisLabel = timeObject.xAxisLabel;
		chart.stackedChartId = "VDATASTORE_ID";
		chart.legendName = "DATASTORE_NAME";
		chart.yAxisLabel = yaxisLabel;
		chart.width = 850;
		chart.height = 300;
		chart.chartType = 7;
	}
	
	@Override
	public ReportResponse generateReport (ReportParams params) {
		
		String pervm = (String)params.parameterMap.get("perVM");
		       
		// Only the exact, case-sensitive value "true" selects the per-VM report; a missing or any
		// other value falls through to the host report.
		if(pervm!=null && pervm.equals("true")){             //No I18N
			// The per-VM report is built with its no-argument constructor, which sets its own
			// report group, and it receives only params, not this object's fields.
			return new VHostDatastoreReportPerVM ().generateReport(params);
		}else{
		    return generateVHostReport(params);
		}
	}
}
