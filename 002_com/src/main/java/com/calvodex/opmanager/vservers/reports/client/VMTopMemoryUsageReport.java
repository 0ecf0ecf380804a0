/*
 * Sets up a table-only VM report from getVMsbyTopMemUsage, limited by the inherited timeObject and
 * siteID. initTableProps lists the name, host and min, max and average usage columns in percent,
 * and generateReport passes the call to the base generateTopReport.
 */
package com.calvodex.opmanager.vservers.reports.client;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.reports.VMReportObject;

public class VMTopMemoryUsageReport extends VMReportObject
{
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();
	public VMTopMemoryUsageReport(TimeObject timeRange)
	{
		super(timeRange);
	}
	public VMTopMemoryUsageReport(TimeObject timeRange, String vmid)
	{
		super(timeRange);
		this.vmId = vmid;
	}
	public VMTopMemoryUsageReport()
	{
	}
	public void initQueries()
	{
		// Fills just tableDataQueryMap; no chart or dial queries are built here.
		this.tableDataQueryMap = this.queryGenerator.getVMsbyTopMemUsage(this.timeObject, -1, this.siteID);
	}


	public void initTableProps(IpslaReportTableObject tableObj)
	{
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.vmtopmemusage.title");
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("webclient.vimonitor.devices.overview.HostName"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		// Only the three value columns show a percent sign; the name and host columns are left
		// without a unit.
		tableObj.columnUnits = new String[]{"", "", "%", "%", "%"};
		tableObj.columnKeys = new String[]{"DISPLAYNAME", "HOST_DISPNAME", "MIN_USAGEVALUE", "MAX_USAGEVALUE", "AVG_USAGEVALUE"};
	}
	public ReportResponse generateReport(ReportParams reportParams)
    {
		return super.generateTopReport(reportParams);
    }
}
