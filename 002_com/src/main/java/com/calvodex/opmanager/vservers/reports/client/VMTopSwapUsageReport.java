/*
 * Sets up a table-only VM report from getVMsbyTopSwapUsage, limited by timeObject and siteID.
 * initTableProps sets the title and the name, host and min, max and average columns, and
 * generateReport passes the call to the base generateTopReport.
 */
package com.calvodex.opmanager.vservers.reports.client;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.reports.VMReportObject;

public class VMTopSwapUsageReport extends VMReportObject
{
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();
	public VMTopSwapUsageReport(TimeObject timeRange)
	{
		super(timeRange);
	}
	public VMTopSwapUsageReport()
	{
	}
	public void initQueries()
	{
		// Only the table query map is filled; the other inherited query maps stay as they were.
		this.tableDataQueryMap = this.queryGenerator.getVMsbyTopSwapUsage(this.timeObject, -1, this.siteID);
	}

	public void initTableProps(IpslaReportTableObject tableObj)
	{
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.vmtopswapusage.title");
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("webclient.vimonitor.devices.overview.HostName"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		// MB is a fixed literal here, while the disk and network reports read their unit from a
		// resource key.
		tableObj.columnUnits = new String[]{"", "","MB", "MB", "MB"};
		tableObj.columnKeys = new String[]{"DISPLAYNAME", "HOST_DISPNAME", "MIN_USAGEVALUE", "MAX_USAGEVALUE", "AVG_USAGEVALUE"};
	}

	public ReportResponse generateReport(ReportParams reportParams)
    {
		return super.generateTopReport(reportParams);
    }
}
