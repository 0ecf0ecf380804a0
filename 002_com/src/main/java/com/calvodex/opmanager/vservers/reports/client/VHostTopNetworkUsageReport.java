/*
 * Lists virtual hosts with the minimum, maximum and average of their network usage in kbps over
 * the report's time range. initQueries asks the top-usage builder for one table query, and
 * initTableProps lays out the columns that read its results. generateReport passes both to the
 * inherited generateTopReport. No chart, aggregate or rounding setting is used.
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

public class VHostTopNetworkUsageReport extends VMReportObject
{
    VMMonitorQueryGenerator queryGenerator=VMMonitorQueryGenerator.getInstance();

    public VHostTopNetworkUsageReport(TimeObject timeRange) {
        super(timeRange);
    }

    public VHostTopNetworkUsageReport(TimeObject timeRange, String vhostId) {
        super(timeRange);
        this.vHostId = vhostId;
    }
    
    public VHostTopNetworkUsageReport()
    {
        
    }
    
    @Override
    public void initQueries()
    {
        Map colProps = new HashMap<>(4);
        colProps.put("COL_NAME", "NET_USAGE_KBPS");
        colProps.put("COL_ALIAS", "NET_USAGE_KBPS");
        // The value -1 and the inherited siteID are forwarded unchanged; tableDataQueryMap is the
        // only query map set.
        this.tableDataQueryMap =this.queryGenerator.getVHostTopUsageQry(this.timeObject, -1, colProps,siteID);
    }
    
    
    @Override
    public void initTableProps(IpslaReportTableObject tableObj)
    {
        tableObj.title=  NmsUtil.GetString("webclient.vimonitor.reports.vhosttopnetwork.title");
        tableObj.subTitle = timeObject.subTitle;
        tableObj.columnNames =new String[] {NmsUtil.GetString("Name"),NmsUtil.GetString("ipsla.reports.min"),NmsUtil.GetString("ipsla.reports.max"),NmsUtil.GetString("ipsla.reports.avg")};
        // The localized kbps label is fetched once and shared by the three value columns.
        String unit=NmsUtil.GetString("webclient.vimonitor.devices.overview.kbps");
        tableObj.columnUnits = new String[]{"",unit, unit, unit};
        // Keys are the alias NET_USAGE_KBPS with MIN_, MAX_ and AVG_ prefixes; DISPLAYNAME gives
        // the host name column.
        tableObj.columnKeys = new String[]{"DISPLAYNAME","MIN_NET_USAGE_KBPS", "MAX_NET_USAGE_KBPS", "AVG_NET_USAGE_KBPS"};
    }
    
    
    @Override
    public ReportResponse generateReport(ReportParams params) {
        return generateTopReport(params);
    }
}
