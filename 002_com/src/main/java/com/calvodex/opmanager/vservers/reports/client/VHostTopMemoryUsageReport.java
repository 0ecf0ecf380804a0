/*
 * Lists virtual hosts with the minimum, maximum and average of their memory utilization percentage
 * over the report's time range. initQueries builds a single rounded table query through the
 * top-usage builder, and initTableProps maps its columns. generateReport delegates to the
 * inherited generateTopReport. Only the table is configured; there is no chart or aggregate query.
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

public class VHostTopMemoryUsageReport extends VMReportObject
{
    VMMonitorQueryGenerator queryGenerator=VMMonitorQueryGenerator.getInstance();

    public VHostTopMemoryUsageReport(TimeObject timeRange) {
        super(timeRange);
    }

    public VHostTopMemoryUsageReport(TimeObject timeRange, String vhostId) {
        super(timeRange);
        this.vHostId = vhostId;
    }
    
    public VHostTopMemoryUsageReport()
    {
        
    }
    
    @Override
    public void initQueries()
    {
        Map colProps = new HashMap<>(4);
        colProps.put("COL_NAME", "MEM_UTILPERC");
        colProps.put("COL_ALIAS", "MEM_UTILPERC");
        // Rounding is requested, as in the CPU report, because both show percentages.
        colProps.put("ROUND_OFF", "true");
        // The value -1 and the inherited siteID go straight to the generator; only
        // tableDataQueryMap is set.
        this.tableDataQueryMap =this.queryGenerator.getVHostTopUsageQry(this.timeObject, -1, colProps,siteID);
    }
    
    @Override
    public void initTableProps(IpslaReportTableObject tableObj)
    {
        tableObj.title=  NmsUtil.GetString("webclient.vimonitor.reports.vhosttopmemory.title");
        tableObj.subTitle = timeObject.subTitle;
        tableObj.columnNames =new String[] {NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
        tableObj.columnUnits = new String[]{"","%", "%", "%"};
        // Value keys are the alias MEM_UTILPERC with MIN_, MAX_ and AVG_ prefixes, and each is
        // shown with a % unit.
        tableObj.columnKeys = new String[]{"DISPLAYNAME","MIN_MEM_UTILPERC", "MAX_MEM_UTILPERC", "AVG_MEM_UTILPERC"};
    }
    
    
    @Override
    public ReportResponse generateReport(ReportParams params) {
        return generateTopReport(params);
    }
    
}
