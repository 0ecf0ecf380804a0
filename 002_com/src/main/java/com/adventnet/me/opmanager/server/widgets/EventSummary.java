/*
 * Builds a per-event-type summary of events: for each type, it gives the number of events and the
 * lowest SEVERITY value. generateWidget asks getQuery for a query that runs the same grouped
 * SELECT against every event table from ReportUtil and merges the results. It then runs that query
 * and stores the rows in the request attribute "eventType", or "nodata" if there are none, along
 * with the filter values. It forwards to the "EventSummary" view. showEdit and saveEdit load and
 * store the widget's time settings through WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventSummary extends DefaultWidgetDataSource {
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		List data = new ArrayList();
		List dList = null;
		ResultSet rs = null;
		// Matches the three columns the merged query selects: event type, summed count and lowest
		// severity.
		int columnCount = 3;
		try {
			String query = getQuery(params);

			OpManagerLogger.printLog(4, "WidgetID : " +params.reportID+ " : " +params.name+ " Widget Query : \n"+query);

			// getQuery returns null when there are no event tables, so nothing runs and the
			// "nodata" branch is taken below.
			if (query != null)
			{
				rs = NmsUtil.relapi.query(query);
				while(rs.next())     
				{
					data.add(dList = new ArrayList());
					for(int i=1;i<=columnCount;i++)//the event type is the 1st column
					{
						if(i==1)
						{
							// API calls (an apiKey parameter is present) get two entries for the
							// type, the raw value and its NmsUtil.GetString text, so each API row
							// holds four entries instead of three.
							if(params.request.getParameter("apiKey") == null) {
								dList.add(rs.getObject(i));
							} else {
								dList.add(rs.getObject(i).toString());
								dList.add(NmsUtil.GetString(rs.getObject(i).toString()));
							}
						}
						else 
						{
							dList.add(rs.getObject(i));
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Failures are only printed; the widget still renders whatever rows were read before
			// the error.
			e.printStackTrace();
		} 
		finally {
			if(rs != null)
				{try { rs.close();}catch(Exception e){};}
		}
		if(!data.isEmpty())
		{
			params.request.setAttribute("eventType",data);
		}
		else
		{
			params.request.setAttribute("eventType","nodata");
			}
		response.reportData = data;
		
		params.request.setAttribute("time",params.time.timePeriod);
		params.request.setAttribute("category", params.category);
		params.request.setAttribute("bview", params.bview);
		params.request.setAttribute("timeWindow", String.valueOf(params.time.timeWindow));
		// The customerId attribute is set only when the server role is 1, and a null customer
		// becomes "0".
		if(NmsUtil.getServerRole() == 1)
		{
			params.request.setAttribute("customerId", params.customerId!=null ? String.valueOf(params.customerId):"0");
		}
		// Runs after the filter attributes are set, and adds "reportID" when a linked report
		// exists.
		setReportID(params);
		
		response.forward= "EventSummary";   
		return response; 
	}
	
	
	private String getQuery(WidgetParams params) {
		StringBuffer queryBuf = new StringBuffer();
		String customerId = (params.customerId!=null ? params.customerId.toString() : null);
		
		queryBuf.append("select EVENTTYPE,count(*) as count ,min(SEVERITY) as sev from EventTable INNER JOIN ManagedObject ON EventTable.SOURCE=ManagedObject.NAME INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
		if(params.category != null)
		{
			// The category test is part of the OpManagerObject join's ON clause because the WHERE
			// clause is only appended later; single quotes are doubled.
			queryBuf.append(" AND OpManagerObject.CATEGORY").append("='"+String.valueOf(params.category).replace("'", "''")+"'");
			params.request.setAttribute("category", params.category);
		}
		if(params.bview != null)
		{
			queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME").append(" AND GT.NAME='"+String.valueOf(params.bview).replace("'", "''")+"'");
			params.request.setAttribute("bview", params.bview);
		}
		
		// Only one of these scope filters is applied: a non-zero logical group takes precedence
		// over the user-name filter.
		if(params.logicalGroupId != 0) {
		    queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params));
			params.request.setAttribute("logicalGroup", LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId) );
		} else if(params.userName != null){
            queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",params.userName));
            params.request.setAttribute("userName", params.userName );
		}
		
		queryBuf.append(" where ");
		queryBuf.append(ReportUtil.getTimeBlock(params));
		if(customerId != null){
            queryBuf.append(" and ").append("ManagedObject.SITEID in("+ customerId +")");
        }
		// Each per-table query groups by type; the outer query in the return value groups again
		// across tables.
		queryBuf.append(" group by EVENTTYPE");
		
		// the same query is run on every event table and the results are combined
		List eventTables = ReportUtil.getEventTableList(EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY,params);
		StringBuffer eventQry = new StringBuffer();
		try {    
			if(eventTables != null && eventTables.size()>0)
			{
				// replaceAll replaces every occurrence of "EventTable", including the qualified
				// names EventTable.SOURCE, so each subquery refers to one real table.
				String subQry = Pattern.compile("EventTable").matcher(queryBuf.toString()).replaceAll((String) eventTables.get(0));
				eventQry.append(" ("+subQry+") ");
				// Removing the first table from the list leaves the loop to append only the
				// remaining tables with UNION ALL.
				eventTables.remove(0);
			}
			else 
			{
				return null;
			}
			for ( int i = 0; i < eventTables.size(); i++) 
			{
				String subQry = Pattern.compile("EventTable").matcher(queryBuf.toString()).replaceAll((String) eventTables.get(i));
				eventQry.append(" UNION ALL ("+subQry+") ");
			}
		} 
		catch (Exception exp) {
			exp.printStackTrace();
	    }
		// Example: type X has 3 events at severity 2 in one table and 2 at severity 4 in another,
		// giving SUM 5 and min 2.
		String finalQry = "select EVENTTYPE, SUM(count), min(sev) from ("+eventQry.toString() +") as events GROUP BY EVENTTYPE";
		 System.out.println("EventSummary Query::"+finalQry);
		return  finalQry;
	}
	
	
	private void setReportID(WidgetParams params) {
		ResultSet rs = null;
		try {
			// params.reportID is used here as the widget association id to find the report linked
			// to this widget.
			String query ="select REPORTID from WidgetToReport INNER JOIN WidgetAssociation on WidgetAssociation.WIDGETID=WidgetToReport.WIDGETID AND ASSOCIATIONID="+params.reportID;
			
			rs = NmsUtil.relapi.query(query);
			 
			// Only the first matching REPORTID is exposed.
			if(rs.next())
			{
				params.request.setAttribute("reportID", rs.getObject(1));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} finally {
			if(rs != null)
				{try { rs.close();}catch(Exception e){};}
		}	
	}
	
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		try{
			WidgetUtil.setValuesInRequest(widgetAssocID,request,widgetResponse);
		// The edit form is the shared "editTime" page filled from the stored widget values.
		widgetResponse.setPage("editTime"); 
		} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
		return widgetResponse;
	}
	
	@Override
	public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try{
			// The widget's stored row is loaded, the request values are applied to it, and it is
			// written back; data-access errors are wrapped as WidgetException.
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate, request);
			DataAccess.update(toUpdate);
		} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
	}
}
