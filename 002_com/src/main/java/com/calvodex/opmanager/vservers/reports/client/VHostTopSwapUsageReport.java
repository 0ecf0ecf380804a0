/*
 * Lists virtual hosts with the minimum, maximum and average of their used swap in KB over the
 * report's time range. One table query is built through the top-usage builder, and initTableProps
 * maps its columns. generateReport delegates to the inherited generateTopReport. Unlike the other
 * top reports, this one has no constructor taking a host id.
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

public class VHostTopSwapUsageReport extends VMReportObject {
     VMMonitorQueryGenerator queryGenerator=VMMonitorQueryGenerator.getInstance();

    public VHostTopSwapUsageReport(TimeObject timeRange) {
        super(timeRange);
    }
    
    public VHostTopSwapUsageReport()
    {
        
    }
    
    @Override
    public void initQueries()
    {
        Map colProps = new HashMap<>(4);
        colProps.put("COL_NAME", "MEM_SWAPUSEDKB");
        colProps.put("COL_ALIAS", "MEM_SWAPUSEDKB");
        // No rounding property is passed; the value -1 and the inherited siteID go through
        // unchanged, and only tableDataQueryMap is filled.
        this.tableDataQueryMap =this.queryGenerator.getVHostTopUsageQry(this.timeObject, -1, colProps,siteID);
    }
    
    @Override
    public void initTableProps(IpslaReportTableObject tableObj)
    {
        tableObj.title=  NmsUtil.GetString("webclient.vimonitor.reports.vhosttopswapusage.title");
        tableObj.subTitle = timeObject.subTitle;
        tableObj.columnNames =new String[] {NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
        // The unit is the fixed text KB rather than a localized label.
        tableObj.columnUnits = new String[]{"","KB", "KB", "KB"};
        // Keys are the alias MEM_SWAPUSEDKB with MIN_, MAX_ and AVG_ prefixes.
        tableObj.columnKeys = new String[]{"DISPLAYNAME","MIN_MEM_SWAPUSEDKB", "MAX_MEM_SWAPUSEDKB", "AVG_MEM_SWAPUSEDKB"};
    }
    
    
    @Override
    public ReportResponse generateReport(ReportParams params) {
        return generateTopReport(params);
    }
}
