/*
 * Sets up a table-only VM report from getVMsbyTopCPUUtilization, limited by the inherited
 * timeObject and siteID. initTableProps must describe the same DISPLAYNAME, HOST_DISPNAME and
 * usage-value columns the query returns, and generateReport passes the call to the base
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

public class VMTopCPUUsageReport extends VMReportObject
{
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();
	public VMTopCPUUsageReport(TimeObject timeRange)
	{
		super(timeRange);
	}
	public VMTopCPUUsageReport(TimeObject timeRange, String vmid)
	{
		super(timeRange);
		this.vmId = vmid;
	}
	public VMTopCPUUsageReport()
	{
	}
	public void initQueries()
	{
		// Only tableDataQueryMap is filled; the other inherited query maps are left untouched.
		this.tableDataQueryMap = this.queryGenerator.getVMsbyTopCPUUtilization(this.timeObject, -1, this.siteID);
	}

	public void initTableProps(IpslaReportTableObject tableObj)
	{
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.vmtopcpuusage.title");
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("webclient.vimonitor.devices.overview.HostName"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		tableObj.columnUnits = new String[]{"", "", "%", "%", "%"};
		// Keys are index-aligned with the names and units above, five entries each; changing one
		// array means changing all three.
		tableObj.columnKeys = new String[]{"DISPLAYNAME", "HOST_DISPNAME", "MIN_USAGEVALUE", "MAX_USAGEVALUE", "AVG_USAGEVALUE"};
	}
	public ReportResponse generateReport(ReportParams reportParams)
    {
		return super.generateTopReport(reportParams);
    }
}
