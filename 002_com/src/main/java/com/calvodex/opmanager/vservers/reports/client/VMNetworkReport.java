/*
 * Builds a per-VM network report on top of VMReportObject. initQueries takes query maps from the
 * shared VMMonitorQueryGenerator for an aggregate table, a detail table, a chart and a digital
 * meter. The init*Props methods then fill the table and chart descriptors. Column keys and the
 * chart y-axis key come from colAlias, and units are cut out of yaxisLabel, so colName, colAlias
 * and yaxisLabel must be set before those methods run. generateReport passes the call to the base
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

public class VMNetworkReport extends VMReportObject {

    /**
     * Every query map in this class comes from this one shared instance.
     */
    VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

    public VMNetworkReport(TimeObject timeRange) {
        super(timeRange);
    }

    public VMNetworkReport(TimeObject timeRange, String vmid) {
        super(timeRange);
        this.vmId = vmid;
    }

    public VMNetworkReport() {
        // Only this constructor sets reportGroup; the two time-range constructors leave it as the
        // base class has it.
        reportGroup = "vmNetworkReports";
    }

    @Override
    public void initQueries() {

        // colProps carries the column name and alias into getVMNetworkMetrics; the NETWORKUSAGE
        // branch ignores it.
        Map colProps;
        colProps = new HashMap(4);
        colProps.put("COL_NAME", this.colName);
        colProps.put("COL_ALIAS", this.colAlias);

        // The null check comes first, so a missing colName takes the generic metrics branch
        // instead of throwing. The match is case-sensitive, so "networkusage" also goes to the
        // else branch.
        if (this.colName != null && this.colName.equals("NETWORKUSAGE")) {
            this.aggTableDataQueryMap = this.queryGenerator.getVMNetworkUsage(timeObject, this.vmId, true);
            this.chart1QueryMap = this.queryGenerator.getVMNetworkUsage(timeObject, this.vmId, false);
            this.tableDataQueryMap = this.queryGenerator.getVMNetworkUsage(timeObject, this.vmId, false, false);
        } else {
            this.aggTableDataQueryMap = this.queryGenerator.getVMNetworkMetrics(timeObject, this.vmId, true, colProps);
            this.chart1QueryMap = this.queryGenerator.getVMNetworkMetrics(timeObject, this.vmId, false, colProps);
            this.tableDataQueryMap = this.queryGenerator.getVMNetworkMetrics(timeObject, this.vmId, false, colProps, false);
        }
        // The dial query is set the same way whichever branch ran.
        this.digitalMeterQueryMap = this.queryGenerator.getVMDialData(timeObject, this.vmId);
    }

    public void initTableProps(IpslaReportTableObject tableObj) {
        tableObj.title = this.chartTitle;
        tableObj.subTitle = this.timeObject.subTitle;
        tableObj.columnNames = new String[]{NmsUtil.GetString("webclient.ipsla.reports.detentime"), NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
        String colUnit = "";

        // The unit is the text between the first "(" and the last ")". For example, "Traffic
        // (kbps)" gives "kbps". A label without both parentheses leaves the unit columns blank.
        // yaxisLabel must be non-null here.
        if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
            colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
        }

        tableObj.columnUnits = new String[]{"", "", colUnit, colUnit, colUnit};
        // The five keys line up by index with columnNames and columnUnits; with colAlias RX the
        // value keys are MIN_RX, MAX_RX and AVG_RX.
        tableObj.columnKeys = new String[]{"COLLECTIONTIME", "VMNIC_ENTITYNAME", "MIN_" + this.colAlias, "MAX_" + this.colAlias, "AVG_" + this.colAlias};
    }

    public void initAggregateTableProps(IpslaReportTableObject tableObj) {
        tableObj.title = NmsUtil.GetString("");
        tableObj.subTitle = this.timeObject.subTitle;
        tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
        String colUnit = "";

        if (this.yaxisLabel.indexOf("(") != -1 && this.yaxisLabel.indexOf(")") != -1) {
            colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(") + 1, this.yaxisLabel.lastIndexOf(")"));
        }

        tableObj.columnUnits = new String[]{"", colUnit, colUnit, colUnit};
        // Same layout as the detail table minus COLLECTIONTIME, so all three arrays hold four
        // entries.
        tableObj.columnKeys = new String[]{"VMNIC_ENTITYNAME", "MIN_" + this.colAlias, "MAX_" + this.colAlias, "AVG_" + this.colAlias};
    }

    protected void initDigitalMeterProps(IpslaReportChartObject digitalMeter) {
        digitalMeter.title = NmsUtil.GetString("Network Usage");
        // The key and unit are fixed, whatever colName is.
        digitalMeter.key = "NETWORK_USAGE_KBPS";
        digitalMeter.unit = "kbps";
    }

    /**
     * Left empty, so the second chart descriptor is returned unchanged.
     */
    public void initChart2Props(IpslaReportChartObject chart) {
    }

    public void initChart1Props(IpslaReportChartObject chart) {
        chart.title = this.chartTitle;
        chart.subTitle = this.timeObject.subTitle;
        chart.xAxisKey = "COLLECTIONTIME";
        // Uses the same AVG_ key as the tables' average column, so the chart and tables show the
        // same value.
        chart.yAxisKey = "AVG_" + this.colAlias;
        chart.xAxisLabel = this.timeObject.xAxisLabel;
        // Series are grouped by VMNIC_ID, with VMNIC_ENTITYNAME as the legend text, the same name
        // column the tables show.
        chart.stackedChartId = "VMNIC_ID";
        chart.legendName = "VMNIC_ENTITYNAME";
        chart.yAxisLabel = this.yaxisLabel;
        chart.width = 850;
        chart.height = 300;
        chart.chartType = 7;
    }

    public ReportResponse generateReport(ReportParams reportParams) {
        return super.generateVMReport(reportParams);
    }
}
