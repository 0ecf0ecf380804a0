/*
 * Decides whether the current user may open a given report, as a chain of checks each of which can
 * return false. validateReportId fills the report cache if it is empty, looks up the report and
 * rejects it on a distributed central console. It then goes through module access, per-permission
 * rules and finally schedule and alert-history rules. A report passes only if every step in turn
 * lets it through.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;

import javax.servlet.http.HttpServletRequest;

public class ReportDataUtil 
{
	public static ReportDataUtil dataUtil = null;
	
	/**
	 * Lazily creates the single instance on first call; the check and the assignment are not
	 * synchronized.
	 */
	public static ReportDataUtil getInstance() throws Exception
	{
		if(dataUtil == null)
		{
			dataUtil = new ReportDataUtil();
		}
		return dataUtil;
	}
	
	public boolean validateReportId(Long reportId,HttpServletRequest request) throws Exception
	{
		ReportsDataStore dataStore = ReportsDataStore.getInstance();
		// The cache is loaded only when no report data is present yet, so the first request fills
		// it before the lookup.
		if(dataStore.getReportsData() == null)
		{
			ReportsDataHelper.getInstance().cacheReportsData();
		}
		ReportData reportData = dataStore.getReportsData(reportId);
		if(reportData == null)
		{
			return false;
		}
		else if(NmsUtil.isOPMCentral && OpManagerServerUtil.distributed_Console && !(ReportUtil.distributeConsoleReportTypes.contains(reportData.reportType)))
		{
			return false;
		}
		else
		{
			return validateModuleAccessForReport(reportData, request);
		}
		
	}
	
	public boolean validateModuleAccessForReport(ReportData reportData,HttpServletRequest request) throws Exception
	{
		// Allows the report when the user has module id 1. Module id 4 counts as well, but only
		// outside an OPMPLUS build. With neither, the answer is false.
		boolean isOPMEnabled = OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId()).contains(1);
		boolean isNCMEnabled= OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId()).contains(4);
		if(isOPMEnabled) 
		{
			return validateUserPermissionsForReport(reportData, request);
		}
		else if(isNCMEnabled && !NmsUtil.isOPMPLUS)
		{
			return validateUserPermissionsForReport(reportData, request);
		}
		  return false;
		
	}
	
	public boolean validateUserPermissionsForReport(ReportData reportData,HttpServletRequest request) throws Exception
	{
		// The scheduled-report log and advanced reports need adminAccess, and are refused to
		// anyone who also has bvRestricted or customerAdminAccess.
		if(("com.adventnet.me.opmanager.server.reports.ReportsLog".equals(reportData.dataSourceName) || (ReportConstants.ADVANCED_REPORT_TYPE.equals(reportData.reportType))) && (!ITOMAAAUtil.checkUserPermission("adminAccess") || ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("customerAdminAccess")))
		{
			return false;
		}
		if (ReportConstants.INTEGRATED_REPORT_TYPE.equals(reportData.reportType)) {
			// Refuses custom reports to customer admins or customer operators unless they hold
			// both adminAccess and operatorAccess.
			if ((!ITOMAAAUtil.checkUserPermission("adminAccess") || !ITOMAAAUtil.checkUserPermission("operatorAccess")) && (ITOMAAAUtil.checkUserPermission("customerAdminAccess") || ITOMAAAUtil.checkUserPermission("customerOperator"))) {
				return false;
			}	
		}
		if (ReportConstants.WORKFLOW_LOG_DATASOURCE.equals(reportData.dataSourceName)) {
			if (!ITOMAAAUtil.checkUserPermission("workflowRead")) {
				return false;
				}
			} 
		/** for reports under BV, restrict access to other bv reports for user with only "BV restriction"
		 */ 
		if(ITOMAAAUtil.checkUserPermission("bvRestricted")) {
			// A user restricted to business views may name only an authorised view. A missing
			// bview or the value "All" (in any case) skips this check.
			String bvName = request.getParameter("bview");
			if(bvName!=null && !bvName.equalsIgnoreCase("All") && !APIDBUtil.getInstance().isBVAuthorised(bvName))
			{
				return false;
			}
		}
		if(GroupUserUtil.getInstance().isIntfGroupUser() && !(request.getParameter("bview") == null && request.getParameter("category") == null && (ReportConstants.ALLOWED_DATASOURCES_FOR_INTERFACE_USER.contains(reportData.dataSourceName) || ReportConstants.ALLOWED_REPORTS_FOR_INTERFACE_USER.contains(reportData.reportName) )))
		{
			return false;
		}
		
		return validateReportPermissions(reportData,request);

	}
	
	public boolean validateReportPermissions(ReportData reportData,HttpServletRequest request) throws Exception
	{
		// Example: with isSchedule=true, a report of type Custom Reports is refused here. The
		// alert-history report is refused whenever the enable_alerthistory parameter is missing or
		// equals "false".
		if(!(("true".equalsIgnoreCase(request.getParameter("isSchedule")) && ((ReportConstants.HIDE_REPORTS_DATASOURCE_IN_SCHEDULE).contains(reportData.dataSourceName) || (ReportConstants.INTEGRATED_REPORT_TYPE).equals(reportData.reportType)))))
		{
			if(!(ReportConstants.ALERT_HISTORY_DATASOURCE.equals(reportData.dataSourceName) && (NmsUtil.getParameter("enable_alerthistory") == null || "false".equalsIgnoreCase(NmsUtil.getParameter("enable_alerthistory")))))
			{
				return true;
			}
		}

		return false;
	}
}
