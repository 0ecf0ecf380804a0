/*
 * Lists virtual hosts with the minimum, maximum and average of their CPU usage percentage over the
 * report's time range. initQueries builds the single table query, and initTableProps lays out the
 * matching columns. generateReport passes both to the inherited generateTopReport. No chart or
 * aggregate query is set.
 */
package com.calvodex.opmanager.vservers.reports.client;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.reports.VMReportObject;

import java.util.HashMap;
import java.util.Map;

public class VHostTopCPUUsageReport extends VMReportObject
{
    VMMonitorQueryGenerator queryGenerator=VMMonitorQueryGenerator.getInstance();

    public VHostTopCPUUsageReport(TimeObject timeRange) {
        super(timeRange);
    }

    public VHostTopCPUUsageReport(TimeObject timeRange, String vhostId) {
        super(timeRange);
        this.vHostId = vhostId;
    }
    
    public VHostTopCPUUsageReport()
    {
        
    }
    
    @Override
    public void initQueries()
    {
        Map colProps = new HashMap<>(4);
        // The table keys below use the alias CPUUSAGE with MIN_, MAX_ and AVG_ prefixes, not the
        // source column name.
        colProps.put("COL_NAME", "AVG_CPUUSAGE_PERC");
        colProps.put("COL_ALIAS", "CPUUSAGE");
        // Rounding is requested here and in the memory report, but not in the kilobyte-based disk,
        // network and swap reports.
        colProps.put("ROUND_OFF", "true");
        // The value -1 and the inherited siteID are passed straight through; tableDataQueryMap is
        // the only query map filled.
        this.tableDataQueryMap =this.queryGenerator.getVHostTopUsageQry(this.timeObject, -1, colProps,siteID);
    }
    
    
    @Override
    public void initTableProps(IpslaReportTableObject tableObj)
    {
        tableObj.title=  NmsUtil.GetString("webclient.vimonitor.reports.vhosttopcpu.title");
        tableObj.subTitle = timeObject.subTitle;
        tableObj.columnNames =new String[] {NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
        tableObj.columnUnits = new String[]{"","%","%","%"};
        tableObj.columnKeys = new String[]{"DISPLAYNAME","MIN_CPUUSAGE", "MAX_CPUUSAGE", "AVG_CPUUSAGE"};
    }
    
    
    @Override
    public ReportResponse generateReport(ReportParams params) {
        return generateTopReport(params);
    }
    
    
}
