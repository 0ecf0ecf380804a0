/*
 * Lists the current user's favourite reports for a dashboard widget. Reports the user lacks the
 * needed permission for are dropped. On a central distributed console, reports whose type is not
 * in ReportUtil.distributeConsoleReportTypes are dropped as well. Each kept report becomes a
 * Properties object with ID, NAME and DESCRIPTION, and the list is stored in the request as
 * "favReports". The widget then forwards to "FavReports". The response and the JDBC objects are
 * instance fields, so they persist between calls on the same instance.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

public class FavouriteReports extends DefaultWidgetDataSource
{
	/**
	 * Every call on this instance returns this same object, with reportData and forward
	 * reassigned.
	 */
	WidgetResponse response = new WidgetResponse();
	Statement stmt = null;
	ResultSet rs = null;
	
	@Override
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException
	{
		try
		{	
			long userId = APIUtil.getInstance().getUserId();
			
			 stmt = ConnectionPool.getInstance().getConnection().createStatement();
			 
			 StringBuffer queryBuf = new StringBuffer();
			 // Columns 4 (datasource) and 5 (report type name) are read only for filtering;
			 // DESCRIPTION falls back to placeholder text through the CASE.
			 queryBuf.append("select ReportDefinition.ID,ReportDefinition.NAME,case when ReportDefinition.DESCRIPTION like '' then 'No Description Available' else ReportDefinition.DESCRIPTION end as DESCRIPTION,datasource,ReportType.NAME from MyFavouriteReports inner join ReportDefinition on MyFavouriteReports.ID=ReportDefinition.ID inner join ReportType on ReportDefinition.TYPE=ReportType.ID where USERID='");
			 
			 queryBuf.append(userId);
			 queryBuf.append("'");
			 
			 OpManagerLogger.printLog(4, "WidgetID : " +widgetParams.reportID+ " : " +widgetParams.name+ " Widget Query : \n"+queryBuf.toString());

			 rs = stmt.executeQuery(queryBuf.toString());
			 
			 Vector favReports = new Vector();
             
             while (rs.next())
             {
            	// getLong yields 0 for a SQL NULL, which matches none of the special report ids
            	// below.
            	Long repDatasrcId=rs.getLong(4);
            	
				// skip reports the user is not permitted to see
				if( (ReportUtil.workflowReportId!=null&&repDatasrcId.equals(ReportUtil.workflowReportId)&&(!ITOMAAAUtil.checkUserPermission("workflowRead")||NmsUtil.isOPMStandardEdition))
            		 ||(ReportUtil.notificationLogsReportId!=null&& repDatasrcId.equals(ReportUtil.notificationLogsReportId)&&(!ITOMAAAUtil.checkUserPermission("notificationProfileRead")))
					 ||(ReportUtil.customReportId!=null&&repDatasrcId.equals(ReportUtil.customReportId)&&(!ITOMAAAUtil.checkUserPermission("adminAccess")||!ITOMAAAUtil.checkUserPermission("operatorAccess")))  )
				 {
					 // Workflow reports need workflowRead and are always hidden in the standard
					 // edition; notification logs need notificationProfileRead; custom reports
					 // need both adminAccess and operatorAccess. Each rule applies only when its
					 // id is set in ReportUtil.
					 continue;
				 }
	
				 if (NmsUtil.isOPMCentral && OpManagerServerUtil.distributed_Console) {
					 String reportTypeName = rs.getString(5);
					 if (reportTypeName != null && !ReportUtil.distributeConsoleReportTypes
							 .contains(reportTypeName)) {
						 // A null type name passes this check and the report is kept.
						 continue;
					 }
				 }
				 
            	Properties prop = new Properties();
				// The values are turned into strings by appending "", so a null column becomes the
				// text "null".
				prop.setProperty("ID",rs.getObject(1)+"");
				prop.setProperty("NAME",rs.getObject(2)+"");
				prop.setProperty("DESCRIPTION",rs.getObject(3)+"");
				favReports.add(prop);
             }
            
             response.reportData=favReports;
             widgetParams.request.setAttribute("favReports",favReports);
		}
		catch(Exception e)
		{
			// On failure the trace is printed and the widget still forwards, keeping whatever
			// reportData the shared response already held.
			e.printStackTrace();
		}
		
		response.forward="FavReports";
		
		return response;
	}
	
}
