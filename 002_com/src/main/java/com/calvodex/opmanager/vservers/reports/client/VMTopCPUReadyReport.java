/*
 * Sets up a table-only VM report from the shared generator's getVMsbyTopCPUReady query, scoped by
 * timeObject and siteID. initTableProps fills five index-aligned column names, units and keys, and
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

public class VMTopCPUReadyReport extends VMReportObject
{
	VMMonitorQueryGenerator queryGenerator = VMMonitorQueryGenerator.getInstance();
	public VMTopCPUReadyReport(TimeObject timeRange)
	{
		super(timeRange);
	}
	public VMTopCPUReadyReport()
	{
	}
	public void initQueries()
	{
		// Only the table query map is set; no chart or dial query is built for this report.
		this.tableDataQueryMap = this.queryGenerator.getVMsbyTopCPUReady(this.timeObject, -1, this.siteID);
	}

	public void initTableProps(IpslaReportTableObject tableObj)
	{
		tableObj.title = NmsUtil.GetString("webclient.vimonitor.reports.vmtopcpuready.title");
		tableObj.subTitle = this.timeObject.subTitle;
		tableObj.columnNames = new String[]{NmsUtil.GetString("Name"), NmsUtil.GetString("webclient.vimonitor.devices.overview.HostName"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg")};
		// Only the three value columns are shown with a percent unit; the name and host columns
		// have none.
		tableObj.columnUnits = new String[]{"", "", "%", "%", "%"};
		tableObj.columnKeys = new String[]{"DISPLAYNAME", "HOST_DISPNAME", "MIN_USAGEVALUE", "MAX_USAGEVALUE", "AVG_USAGEVALUE"};
	}
	public ReportResponse generateReport(ReportParams reportParams)
    {
		return super.generateTopReport(reportParams);
    }
}
