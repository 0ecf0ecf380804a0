/*
 * Sets up a table-only VM report from getVMsbyTopNetworkUsage, limited by timeObject and siteID.
 * The table uses the same DISPLAYNAME, HOST_DISPNAME and usage-value keys as the other top
 * reports, with a unit label read from a resource key. generateReport passes the call to the base
 * generateTopReport.
 */
package com.calvodex.opmanager.vservers.reports.client;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.reports.VMReportObject;

public class VMTopNetworkUsageReport extends VMReportObject {
    VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

    public VMTopNetworkUsageReport(TimeObject timeRange) {
        super(timeRange);
    }

    public VMTopNetworkUsageReport(TimeObject timeRange, String vmid) {
        super(timeRange);
        this.vmId = vmid;
    }

    public VMTopNetworkUsageReport() {
    }

    @Override
    public void initQueries() {
        // Only tableDataQueryMap is set, so no chart or dial data is queried for this report.
        this.tableDataQueryMap = this.queryGenerator.getVMsbyTopNetworkUsage(this.timeObject, -1, this.siteID);
    }

    @Override
    public void initTableProps(IpslaReportTableObject tableObj) {
        tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.vmtopnetworkusage.title");
        tableObj.subTitle = this.timeObject.subTitle;
        tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("webclient.vimonitor.devices.overview.HostName"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
        // The same resource key as the disk report, looked up once and shared by all three value
        // columns.
        String unit = NmsUtil.GetString("webclient.vimonitor.devices.overview.kbps");
        tableObj.columnUnits = new String[]{"", "", unit, unit, unit};
        // Keys line up by index with the five names and units above.
        tableObj.columnKeys = new String[]{"DISPLAYNAME", "HOST_DISPNAME", "MIN_USAGEVALUE", "MAX_USAGEVALUE", "AVG_USAGEVALUE"};
    }

    public ReportResponse generateReport(ReportParams reportParams) {
        return super.generateTopReport(reportParams);
    }
}
