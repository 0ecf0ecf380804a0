/*
 * Lists virtual hosts with the minimum, maximum and average of their disk usage in kbps over the
 * report's time range. One table query comes from the shared top-usage builder, and initTableProps
 * gives the matching columns. generateReport hands both to the inherited generateTopReport. No
 * chart or aggregate query is set, and no rounding property is passed.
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

public class VHostTopDiskUsageReport extends VMReportObject
{
    VMMonitorQueryGenerator queryGenerator=VMMonitorQueryGenerator.getInstance();

    public VHostTopDiskUsageReport(TimeObject timeRange) {
        super(timeRange);
    }

    public VHostTopDiskUsageReport(TimeObject timeRange, String vhostId) {
        super(timeRange);
        this.vHostId = vhostId;
    }
    
    public VHostTopDiskUsageReport()
    {
        
    }
    
    @Override
    public void initQueries()
    {
        Map colProps = new HashMap<>(4);
        colProps.put("COL_NAME", "DISK_USAGE_KBPS");
        colProps.put("COL_ALIAS", "DISK_USAGE_KBPS");
        // The value -1 and the inherited siteID are passed through unchanged; only
        // tableDataQueryMap is filled.
        this.tableDataQueryMap =this.queryGenerator.getVHostTopUsageQry(this.timeObject, -1, colProps,siteID);
    }
    
    
    @Override
    public void initTableProps(IpslaReportTableObject tableObj)
    {
        tableObj.title=  NmsUtil.GetString("webclient.vimonitor.reports.vhosttopdisk.title");
        tableObj.subTitle = timeObject.subTitle;
        tableObj.columnNames =new String[] {NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
        // The unit label is localized once and reused for all three value columns.
        String unit=NmsUtil.GetString("webclient.vimonitor.devices.overview.kbps");
        tableObj.columnUnits = new String[]{"",unit, unit, unit};
        // Value keys are the alias DISK_USAGE_KBPS with MIN_, MAX_ and AVG_ prefixes.
        tableObj.columnKeys = new String[]{"DISPLAYNAME","MIN_DISK_USAGE_KBPS", "MAX_DISK_USAGE_KBPS", "AVG_DISK_USAGE_KBPS"};
    }
    
    
    @Override
    public ReportResponse generateReport(ReportParams params) {
        return generateTopReport(params);
    }
}
