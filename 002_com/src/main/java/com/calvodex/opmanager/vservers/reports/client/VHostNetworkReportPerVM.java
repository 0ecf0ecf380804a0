/*
 * Builds a per-VM network report for one virtual host. initQueries picks a query set based on
 * colAlias, and the init*Props methods lay out a time-series table, an aggregate table and one
 * chart. All of their column and series keys are built from that same colAlias. Table units are
 * cut from the bracketed part of yaxisLabel, and generateReport hands everything to the inherited
 * generateVHostReport. colName, colAlias, chartTitle and yaxisLabel are read here but never set,
 * so they must already hold values when the init methods run.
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

public class VHostNetworkReportPerVM extends VMReportObject
{

    VMMonitorQueryGenerator queryGenerator=VMMonitorQueryGenerator.getInstance();
    
    public VHostNetworkReportPerVM(TimeObject timeRange) {
        super(timeRange);
    }
    
    public VHostNetworkReportPerVM(TimeObject timeRange, String vhostId) {
        super(timeRange);
        this.vHostId = vhostId;
    }

    /**
     * Only this constructor sets reportGroup; the other two set the time range, and optionally the
     * host id, instead.
     */
    public VHostNetworkReportPerVM() {
        this.reportGroup = "hostNetworkPerVMReports";
    }
    
    @Override
    public void initQueries()
    {
        Map colProps = new HashMap<>(4);  
        colProps.put("COL_NAME", this.colName);
        colProps.put("COL_ALIAS", this.colAlias);
    
        // NETWORKUSAGE selects the dedicated usage queries, which ignore colProps; any other
        // alias, null included, goes to the generic metric queries built from colProps. In both
        // branches the true call fills the aggregate table, the false call the chart, and the call
        // with one extra false argument the time-series table.
        if(this.colAlias!=null && this.colAlias.equals("NETWORKUSAGE"))
        {
        this.aggTableDataQueryMap = this.queryGenerator.getHostNetworkUsageByVM(this.timeObject, this.vHostId, true);
        this.chart1QueryMap =this.queryGenerator.getHostNetworkUsageByVM(this.timeObject, this.vHostId, false);
        this.tableDataQueryMap =this.queryGenerator.getHostNetworkUsageByVM(this.timeObject, this.vHostId, false,false);
        }
        else
        {
        this.aggTableDataQueryMap = this.queryGenerator.getHostNetworkMetricsByVM(this.timeObject, this.vHostId,true,  colProps);
        this.chart1QueryMap =this.queryGenerator.getHostNetworkMetricsByVM(this.timeObject, this.vHostId, false, colProps);
        this.tableDataQueryMap =this.queryGenerator.getHostNetworkMetricsByVM(this.timeObject, this.vHostId, false, colProps, false);
        }
    }

    @Override
    public void initTableProps(IpslaReportTableObject tableObj)
    {
        tableObj.title=  this.chartTitle;
        tableObj.subTitle = timeObject.subTitle;
        tableObj.columnNames =new String[] {NmsUtil.GetString("webclient.ipsla.reports.detentime"),NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
        String colUnit = "";
         // The unit is the text between the first '(' and the last ')', so 'Usage (KB/s)' gives
         // 'KB/s'; if either bracket is missing, the unit columns stay blank.
         if(this.yaxisLabel.indexOf("(")!=-1 && this.yaxisLabel.indexOf(")")!=-1){
        colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(")+1, this.yaxisLabel.lastIndexOf(")"));
        }
        tableObj.columnUnits = new String[]{"","",colUnit,colUnit,colUnit};
        // Each key is MIN_, MAX_ or AVG_ plus colAlias, so with colAlias NETWORKUSAGE the average
        // column is keyed AVG_NETWORKUSAGE.
        tableObj.columnKeys = new String[]{"COLLECTIONTIME","VM_NAME","MIN_"+this.colAlias, "MAX_"+this.colAlias, "AVG_"+this.colAlias};
    }
    @Override
    public void initAggregateTableProps(IpslaReportTableObject tableObj)
    {
        
        tableObj.title= NmsUtil.GetString("webclient.vimonitor.reports.networkPerVM.aggTableTitle");
        tableObj.subTitle = timeObject.subTitle;
        tableObj.columnNames =new String[] {NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
        String colUnit = "";
         if(this.yaxisLabel.indexOf("(")!=-1 && this.yaxisLabel.indexOf(")")!=-1){
        colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(")+1, this.yaxisLabel.lastIndexOf(")"));
        }
        // Same unit rule as the time-series table, but without the COLLECTIONTIME column, so rows
        // are keyed by VM name alone.
        tableObj.columnUnits = new String[]{"",colUnit,colUnit,colUnit};
        tableObj.columnKeys = new String[]{"VM_NAME","MIN_"+this.colAlias, "MAX_"+this.colAlias, "AVG_"+this.colAlias};
    }

    /**
     * This report configures no second chart; the passed object is left unchanged.
     */
    @Override
    public void initChart2Props(IpslaReportChartObject chart)
    {
    }

    
    @Override
    public void initChart1Props(IpslaReportChartObject chart) {
        chart.title =  this.chartTitle;
        chart.subTitle = timeObject.subTitle;
        chart.xAxisKey = "COLLECTIONTIME";
        // Only the average is plotted; VM_ID splits the data into one series per VM, and VM_NAME
        // labels each series in the legend.
        chart.yAxisKey = "AVG_" + this.colAlias;
        chart.xAxisLabel = timeObject.xAxisLabel;
        chart.stackedChartId = "VM_ID";
        chart.legendName = "VM_NAME";
        chart.yAxisLabel = this.yaxisLabel;
        chart.width = 850;
        chart.height = 300;
        chart.chartType = 7;
    }

  
    @Override
    public ReportResponse generateReport(ReportParams params) {
        return generateVHostReport(params);
    }
}
