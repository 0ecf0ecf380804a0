/*
 * Builds the CPU report for one virtual machine: a dial bound to CPU_USAGEPERC, a time-series
 * chart, a time-series table and an aggregate table. Every branch depends on whether chartTitle
 * equals the localized CPU utilization title. If it does, VM-level usage queries are used, rows
 * are keyed by VM_NAME and the chart has a single coloured series. Any other title uses per-CPU
 * metric queries, with rows keyed by CPU_NAME and one series per CPU_ID. chartTitle, colName,
 * colAlias and yaxisLabel must be set before the init methods run, and generateReport passes
 * everything to the inherited generateVMReport.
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

public class VMCPUReport extends VMReportObject
{
     VMMonitorQueryGenerator queryGenerator=VMMonitorQueryGenerator.getInstance();
    
    
    
    public VMCPUReport(TimeObject timeRange) {
        super(timeRange);
    }

    public VMCPUReport(TimeObject timeRange, String vmid) {
        super(timeRange);
        this.vmId = vmid;
    }
    /**
     * Only this constructor sets reportGroup; the others set the time range and, optionally, the
     * VM id.
     */
    public VMCPUReport() {
        this.reportGroup="vmCPUReports";
    }
    
    @Override
    public void initQueries()
    {
        Map colProps = new HashMap<>(4);
        colProps.put("COL_NAME", this.colName);
        colProps.put("COL_ALIAS", this.colAlias);
        
        // The comparison is against the localized string, so any chartTitle that differs from it,
        // even slightly, falls into the per-CPU branch.
        if(this.chartTitle.equals(NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUtilization.chartTitle"))){
        this.aggTableDataQueryMap = this.queryGenerator.getVMCPUUsage(this.timeObject, this.vmId,true);
        this.chart1QueryMap =this.queryGenerator.getVMCPUUsage(this.timeObject, this.vmId, false);
        // The table and the chart share the same map instance here, so changing one also changes
        // the other.
        this.tableDataQueryMap =this.chart1QueryMap;
        }
        else{
        this.aggTableDataQueryMap = this.queryGenerator.getVMCPUMetrics(this.timeObject, this.vmId,true,  colProps);
        this.chart1QueryMap =this.queryGenerator.getVMCPUMetrics(this.timeObject, this.vmId, false, colProps);
        // Unlike the usage branch, the table gets its own query, built with one more false
        // argument than the chart query.
        this.tableDataQueryMap =this.queryGenerator.getVMCPUMetrics(this.timeObject, this.vmId, false, colProps,false);  
        }
        // The dial query is set after the branch, so both cases get it.
        dial1QueryMap=this.queryGenerator.getVMDialData(this.timeObject,this.vmId);
    }
    
    
    @Override
    public void initDial1Props(IpslaReportChartObject chart)
    {
        chart.title = NmsUtil.GetString("webclient.vimonitor.snapshot.dial.CPUUtilization");
        // The dial value is read from the CPU_USAGEPERC key and drawn at 160 by 160.
        chart.dialValueKey="CPU_USAGEPERC";
        chart.dialUnit= NmsUtil.GetString("%");
        chart.width=160;
        chart.height=160;
    }
 
    @Override
    public void initTableProps(IpslaReportTableObject tableObj)
    {
        tableObj.title=  this.chartTitle;
        tableObj.subTitle = timeObject.subTitle;
          tableObj.columnNames =new String[] {NmsUtil.GetString("webclient.ipsla.reports.detentime"),NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
        String colUnit = "";
         // The unit is the text between the first '(' and the last ')', so 'Usage (%)' gives '%';
         // if either bracket is missing, the unit columns stay blank.
         if(this.yaxisLabel.indexOf("(")!=-1 && this.yaxisLabel.indexOf(")")!=-1){
        colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(")+1, this.yaxisLabel.lastIndexOf(")"));
        }
        tableObj.columnUnits = new String[]{"","",colUnit,colUnit,colUnit};
        // The name column follows the branch: VM_NAME for the usage queries, CPU_NAME for the
        // per-CPU metrics. Value keys are MIN_, MAX_ and AVG_ plus colAlias in both cases.
        if(this.chartTitle.equals(NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUtilization.chartTitle"))){
        tableObj.columnKeys = new String[]{"COLLECTIONTIME","VM_NAME","MIN_"+this.colAlias, "MAX_"+this.colAlias, "AVG_"+this.colAlias};
        }
        else{
        tableObj.columnKeys = new String[]{"COLLECTIONTIME","CPU_NAME","MIN_"+this.colAlias, "MAX_"+this.colAlias, "AVG_"+this.colAlias};
        }
    }
    
        
    @Override
    public void initAggregateTableProps(IpslaReportTableObject tableObj)
    {
        
        tableObj.title=NmsUtil.GetString("");
        tableObj.subTitle = timeObject.subTitle;
        tableObj.columnNames =new String[] {NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
       String colUnit = "";
         if(this.yaxisLabel.indexOf("(")!=-1 && this.yaxisLabel.indexOf(")")!=-1){
        colUnit = this.yaxisLabel.substring(this.yaxisLabel.indexOf("(")+1, this.yaxisLabel.lastIndexOf(")"));
        }
        tableObj.columnUnits = new String[]{"",colUnit,colUnit,colUnit};
        // Same branch rule as the time-series table, minus the COLLECTIONTIME column.
        if(this.chartTitle.equals(NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUtilization.chartTitle"))){
        tableObj.columnKeys = new String[]{"VM_NAME","MIN_"+this.colAlias, "MAX_"+this.colAlias, "AVG_"+this.colAlias};
        }
        else{
        tableObj.columnKeys = new String[]{"CPU_NAME","MIN_"+this.colAlias, "MAX_"+this.colAlias, "AVG_"+this.colAlias};
        }
    }
    /**
     * No second chart is configured; the passed object is left unchanged.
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
        // This key is set for both branches; the utilization branch additionally fixes yAxisKeys
        // to AVG_CPU_USAGEPERC.
        chart.yAxisKey = "AVG_" + this.colAlias;
        chart.xAxisLabel = timeObject.xAxisLabel;
         if(this.chartTitle.equals(NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUtilization.chartTitle"))){
        chart.yAxisKeys=new String[]{"AVG_CPU_USAGEPERC"};
        chart.yAxisDispNames=new String[]{"VM_NAME"};
       // A single colour, RGB 124,171,82, is given for the one VM series.
       Color[] yaxisColors={new Color(124,171,82)};
       chart.yAxisSeriesColors=yaxisColors;     
       chart.stackedChartId = "VM_ID";
       chart.legendName = "VM_NAME";
       chart.chartType = 0;
        }
         else{
         // Otherwise each CPU_ID becomes its own series labelled by CPU_NAME, using chart type 7
         // as the per-VM network report does.
         chart.stackedChartId = "CPU_ID";
         chart.legendName = "CPU_NAME";
         chart.chartType = 7;
         }
       // The label and size apply to both branches; the same yaxisLabel also supplies the table
       // units.
       chart.yAxisLabel = this.yaxisLabel;
        chart.width = 850;
        chart.height = 300;
        
    }
  
    @Override
    public ReportResponse generateReport(ReportParams params) {
        return generateVMReport(params);
    }

}
