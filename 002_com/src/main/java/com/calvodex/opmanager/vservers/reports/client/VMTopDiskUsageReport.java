/*
 * Sets up a table-only VM report from getVMsbyTopDiskUsage, limited by timeObject and siteID. The
 * value columns take their unit label from a resource key rather than a literal. generateReport
 * passes the call to the base generateTopReport.
 */
package com.calvodex.opmanager.vservers.reports.client;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.reports.VMReportObject;

public class VMTopDiskUsageReport extends VMReportObject {
    VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();

    public VMTopDiskUsageReport(TimeObject timeRange) {
        super(timeRange);
    }

    public VMTopDiskUsageReport(TimeObject timeRange, String vmid) {
        super(timeRange);
        this.vmId = vmid;
    }

    public VMTopDiskUsageReport() {
    }

    @Override
    public void initQueries() {
        // Only the table query map is set, so the report has a table and no chart.
        this.tableDataQueryMap = this.queryGenerator.getVMsbyTopDiskUsage(this.timeObject, -1, this.siteID);
    }

    @Override
    public void initTableProps(IpslaReportTableObject tableObj) {
        tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.vmtopdiskusage.title");
        tableObj.subTitle = this.timeObject.subTitle;
        tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("webclient.vimonitor.devices.overview.HostName"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
        // The unit text is looked up once and reused for the min, max and average columns.
        String unit = NmsUtil.GetString("webclient.vimonitor.devices.overview.kbps");
        tableObj.columnUnits = new String[]{"", "", unit, unit, unit};
        // The five keys match by position the five names and units; DISPLAYNAME and HOST_DISPNAME
        // are shown without a unit.
        tableObj.columnKeys = new String[]{"DISPLAYNAME", "HOST_DISPNAME", "MIN_USAGEVALUE", "MAX_USAGEVALUE", "AVG_USAGEVALUE"};
    }

    public ReportResponse generateReport(ReportParams reportParams) {
        return super.generateTopReport(reportParams);
    }
}
