package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler {
	/**
	 * Report names containing any of these characters are rejected by both create handlers.
	 */
	Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");

	
	/**
	 * Builds a map from "device:profile" to a set of one-element String arrays holding criteria
	 * messages, plus "criteriaId" and "profileId" keys. Any failure is printed and the partly
	 * filled map is returned; no match gives an empty map.
	 */
	public Map getCriteria(String dName,String pName) {
		Set criteriaList = null;
		HashMap deviceMap = new HashMap();
		try
		{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("ProfileAssociation"));
	        sqi.addSelectColumn(new Column("ProfileAssociation", "*"));
	        sqi.addSelectColumn(new Column("NotificationProfile", "*"));
	        sqi.addSelectColumn(new Column("ProfileCriteria", "*"));
	        Criteria selCrit = new Criteria(new Column("ProfileAssociation", "PROFILEID"), new Column("NotificationProfile", "PROFILEID"), 0);
	        sqi.addJoin(new Join("ProfileAssociation", "NotificationProfile",selCrit,2));
	        Criteria selCrit2 = new Criteria(new Column("ProfileAssociation", "CRITERIAID"), new Column("ProfileCriteria", "CRITERIAID"), 0);
	        sqi.addJoin(new Join("ProfileAssociation", "ProfileCriteria",selCrit2,2));
	        Criteria devCrit = new Criteria(new Column("NotificationProfile", "PROFILENAME"), pName, 0, false);
	        // Without a device name the query matches every association of the profile, so the map
	        // can hold entries for many devices.
	        if(dName != null){
	        	devCrit = devCrit.and(new Column("ProfileAssociation", "AGENT"),dName,0, false);
	        }

	        sqi.setCriteria(devCrit);
			DataObject dObj = DataAccess.get(sqi);
			OpManagerLogger.printLog(4, "Getting Criteria in ViewAssociation :: "+RelationalAPI.getInstance().getSelectSQL(sqi));
			Map<String, String> critMsgMap = NotificationUtil.getCriteriaMap();
			Iterator iterator = dObj.getRows("ProfileAssociation");
			while (iterator.hasNext())
			{
				Row profileRow = dObj.getRow("ProfileAssociation", (Row) iterator.next());
				Row notifyRow = dObj.getRow("NotificationProfile", profileRow);
				Row critRow = dObj.getRow("ProfileCriteria", profileRow);
				// A fresh set is made per association row, so each device:profile key gets only
				// its own criteria messages.
				criteriaList = new HashSet();
				String deviceName = (String) profileRow.get("AGENT");
				String profileName = (String) notifyRow.get("PROFILENAME");
				List columnList = critRow.getColumns();
				Iterator itr = columnList.iterator();
				String critMsg = null;
				while (itr.hasNext())
				{
					String columnName = (String) itr.next();
					// Columns restricted for the standard edition and the free-text description
					// never become criteria messages.
					if (APIUtil.getInstance().isNPCriteriaRestrictedForStdEdition(columnName) || (columnName.equals("CRITERIADESCRIPTION"))) 
					{
						continue;
					}
					// Every non-skipped criteria column must be non-null here, or toString throws
					// and the outer catch returns whatever the map held so far.
					String columnValue = critRow.get(columnName).toString();
					if (!"no".equalsIgnoreCase(columnValue))
					{
						critMsg = NmsUtil.GetString(critMsgMap.get(columnName));
						// Columns with no message text in the criteria map are left out of the
						// result rather than shown as blank entries.
						if(critMsg == null)
						{
							continue;
						}
						if(columnName.equals("STATUSPOLL"))	{
							// Order matters: 3 becomes 5 before 2 becomes 3, so an original 2 ends
							// as 3 and is not carried on to 5. Swapping these two lines would turn
							// every 2 and 3 into 5.
							columnValue = columnValue.replace("3","5");
							columnValue = columnValue.replace("2","3");
							critMsg = critMsg+columnValue;
							critMsg = critMsg+NmsUtil.GetString("webclient.admin.notification.criteria.poll");
						}
						criteriaList.add(new String[] {critMsg});
					}
				}
				// A device name and profile name that contain ':' could collide with another
				// pair's key, and a null AGENT gives the key "null:<profile>".
				deviceMap.put(deviceName+":"+profileName,criteriaList);
				// These two keys are overwritten on every row, so after the loop they hold the ids
				// of the last row returned; with several matching rows the earlier ids are lost.
				deviceMap.put("criteriaId", critRow.get("CRITERIAID"));
				deviceMap.put("profileId", notifyRow.get("PROFILEID"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return deviceMap;
	}

	 /**
	  * Creates a new advanced report or, when isEdit is true, saves changes to the report named by
	  * reportID. Checks run in order: permission, repName present, name characters, duplicate name
	  * (new reports only), then required fields.
	  */
	 public void createAdvancedReport(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
	 {
	 	if(ITOMAAAUtil.checkUserPermission("bvRestricted"))
			{
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		 	 String repName=null;
			 repName = request.getParameter("repName");
			if(repName == null){
				  params.resp.prop.put("params", "repName");
				  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				  return;
			}
			Matcher matcher = namePattern.matcher(repName);
			if (matcher.find()) {
				params.resp.sendResponse(response, new JSONObject().put("error", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.Reportname"))).toString());
				return;
			}
			// A missing or non-"true" isEdit parses to false, so the request is treated as a new
			// report.
			Boolean isEdit = Boolean.parseBoolean(request.getParameter("isEdit"));
		 	// Editing skips the duplicate-name check, so an edit may keep its own name.
		 	if(!isEdit && isReportPresent(repName)) 
		 	{
					 params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.reports.name.exists")));
					 return;
		 	}
		 	String description = request.getParameter("description");
		 	
			String moduleId =request.getParameter("moduleId");
			String selectedColumns =request.getParameter("selectedColumns");
			String criteria =request.getParameter("filtersData");
			String groupBy =request.getParameter("groupBy");
			String headerSequence =request.getParameter("headerSequence");
			String reportIdtoEdit =request.getParameter("reportID");
			if(moduleId == null || moduleId.trim().isEmpty()){
				  params.resp.prop.put("params", "moduleId");
				  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				  return;
			}else if(selectedColumns == null || selectedColumns.trim().isEmpty()){
				  params.resp.prop.put("params", "selectedColumns");
				  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				  return;
			}else if(headerSequence == null || headerSequence.trim().equals("")){
				  params.resp.prop.put("params", "headerSequence");
				  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				  return;
			}
			if(isEdit)
			{
			  	if(reportIdtoEdit == null || reportIdtoEdit.trim().equals("")){
					  params.resp.prop.put("params", "reportID");
					  params.resp.sendResponse(response, getResponseData(params.resp, 5003));
					  return;
				} 
				 // The edit path returns here and never reaches the row building below.
				 CustomReportUtil.getInstance().saveEditedAdvancedReport(reportIdtoEdit, repName, description, moduleId, selectedColumns, criteria, groupBy,headerSequence);
				 
				 JSONObject dobj = new JSONObject();
				 dobj.put("ID",reportIdtoEdit);
				 dobj.put("message", NmsUtil.GetString("opm.advreports.editsuccess"));
				 JSONObject obj = new JSONObject();
				 obj.put("result", dobj);
				 
				 params.resp.sendResponse(response, obj.toString());
				 return;
			}
			
			Long repType=CustomReportUtil.advReportType;
			Long originalID=CustomReportUtil.customreportID;
			DataObject toWrite=new WritableDataObject();
			Long repWidgetId = null;
			try{
				// If the id lookup fails the error is only printed and the id stays null, so the
				// rows below are written with a null ID.
				repWidgetId = getReportWidgetID();
			}catch(DataAccessException dae){
				dae.printStackTrace();
			}
			Row defRow=new Row("ReportDefinition");
			defRow.set("ID", repWidgetId);
			defRow.set("NAME", repName);
			defRow.set("DESCRIPTION", description);
			defRow.set("TYPE", repType);
			defRow.set("DATASOURCE", originalID);
			defRow.set("TIMEBASED",true);
			defRow.set("RANGEBASED",true);
			toWrite.addRow(defRow);
			// The id is read back from the definition row so the CustomReport row and every
			// AddnlReportParams row share the same ID.
			Object id=defRow.get("ID");
			Row customRow=new Row("CustomReport");
			customRow.set("ID",id);
			toWrite.addRow(customRow);
			
			// selectedColumns and moduleId were already checked as non-empty above, so these two
			// checks always pass; criteria and groupBy are optional and get no row when absent.
			if (selectedColumns != null) 
			{
				Row selectedColumnsRow = new Row("AddnlReportParams");
				selectedColumnsRow.set("ID", id);
				selectedColumnsRow.set("KEYCOLUMN", "selectedColumns");
				selectedColumnsRow.set("VALUECOLUMN", selectedColumns);
				toWrite.addRow(selectedColumnsRow);
			}
			if (criteria != null) 
			{
				Row criteriaRow = new Row("AddnlReportParams");
				criteriaRow.set("ID", id);
				criteriaRow.set("KEYCOLUMN", "criteria");
				criteriaRow.set("VALUECOLUMN", criteria);
				toWrite.addRow(criteriaRow);
			}
			if (groupBy != null) 
			{
				Row groupByRow = new Row("AddnlReportParams");
				groupByRow.set("ID", id);
				groupByRow.set("KEYCOLUMN", "groupBy");
				groupByRow.set("VALUECOLUMN", groupBy);
				toWrite.addRow(groupByRow);
			}
			if (moduleId != null) 
			{
				Row moduleIdRow = new Row("AddnlReportParams");
				moduleIdRow.set("ID", id);
				moduleIdRow.set("KEYCOLUMN", "moduleId");
				moduleIdRow.set("VALUECOLUMN", moduleId);
				toWrite.addRow(moduleIdRow);
			}
			if (headerSequence != null)
			{
				Row moduleIdRow = new Row("AddnlReportParams");
				moduleIdRow.set("ID", id);
				moduleIdRow.set("KEYCOLUMN", "headerSequence");
				moduleIdRow.set("VALUECOLUMN", headerSequence);
				toWrite.addRow(moduleIdRow);
			}
			// All rows go in one add call on a single DataObject, so they are written together.
			DataObject dObj= DataAccess.add(toWrite);
			params.resp.sendResponse(response, getSuccessResponse(dObj));
			return;
	 }
	 
	 
	/**
	 * Creates a custom report. It needs webkit to be present, a repName free of the banned
	 * characters and not already used, a type, and non-blank deviceList, monitorList, timePeriod
	 * and timeWindow.
	 */
	public void createCustomReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!CustomReportUtil.webkitExistence){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.reports.webkit.download")));
			return;
		}
		
		String deviceList = request.getParameter("deviceList");
		String monitorList = request.getParameter("monitorList");
		String timePeriod = request.getParameter("timePeriod");
		String repName = request.getParameter("repName");
		String description = request.getParameter("description");
		String timeWindow = request.getParameter("timeWindow");
		String tableview = request.getParameter("tableview");
		String tabletype = request.getParameter("tabletype");

		String view = request.getParameter("view");

		String combinedTable = request.getParameter("combinedTable");
		String startHour = request.getParameter("startHour");
		String endHour = request.getParameter("endHour");
		String startTime = request.getParameter("startDate");
		String endTime = request.getParameter("endDate");
		String type = request.getParameter("type");
		String graphType = request.getParameter("graphType");
		
		// Only null is rejected here; an empty name passes the pattern check and goes on to the
		// duplicate lookup.
		if (repName == null) 
		{
			params.resp.prop.put("params", "repName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		Matcher matcher = namePattern.matcher(repName);
		if (matcher.find()) 
		{
			params.resp.sendResponse(response, new JSONObject().put("error", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.Reportname"))).toString());
			return;
		}
	
		if (isReportPresent(repName)) 
		{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.name.exists")));
			return;
		}

		if (type == null) 
		{
			params.resp.prop.put("params", "type");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}


		
		if (deviceList == null || deviceList.trim().equals("")) 
		{
			params.resp.prop.put("params", "deviceList");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		} 
		else if (monitorList == null || monitorList.trim().equals("")) 
		{
			params.resp.prop.put("params", "monitorList");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		}
		else if (timePeriod == null || timePeriod.trim().equals("")) 
		{
			params.resp.prop.put("params", "timePeriod");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		}
		else if (timeWindow == null || timeWindow.trim().equals("")) 
		{
			params.resp.prop.put("params", "timeWindow");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		}
		Long repType=CustomReportUtil.reportType;
		Long originalID=CustomReportUtil.customreportID;
		DataObject toWrite=new WritableDataObject();
		Long repWidgetId = null;

		try{
			repWidgetId = getReportWidgetID();
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		Row defRow=new Row("ReportDefinition");
		defRow.set("ID", repWidgetId);
		defRow.set("NAME", repName);
		defRow.set("DESCRIPTION", description);
		defRow.set("TYPE", repType);
		defRow.set("DATASOURCE", originalID);
		defRow.set("TIMEBASED",true);
		defRow.set("RANGEBASED",true);
		toWrite.addRow(defRow);
		Object id=defRow.get("ID");
		Row customRow=new Row("CustomReport");
		customRow.set("ID",id);
		toWrite.addRow(customRow);
		Row devRow = new Row("AddnlReportParams");
		devRow.set("ID", id);
		devRow.set("KEYCOLUMN", "deviceList");
		devRow.set("VALUECOLUMN", deviceList);
		toWrite.addRow(devRow);

		if (graphType != null) 
		{
			Row graphtyperow = new Row("AddnlReportParams");
			graphtyperow.set("ID", id);
			graphtyperow.set("KEYCOLUMN", "graphType");
			graphtyperow.set("VALUECOLUMN", graphType);
			toWrite.addRow(graphtyperow);
		}
			
		// The type parameter is stored under the key "ReportCategory", not "type".
		Row typeofreport = new Row("AddnlReportParams");
		typeofreport.set("ID", id);
		typeofreport.set("KEYCOLUMN", "ReportCategory");
		typeofreport.set("VALUECOLUMN", type);
		toWrite.addRow(typeofreport);
		Row monRow = new Row("AddnlReportParams");
		monRow.set("ID", id);
		monRow.set("KEYCOLUMN", "monitorList");
		monRow.set("VALUECOLUMN", monitorList);
		toWrite.addRow(monRow);

				if (tableview != null) 
				{
					Row tableviewRow = new Row("AddnlReportParams");
					tableviewRow.set("ID", id);
					tableviewRow.set("KEYCOLUMN", "tableview");
					tableviewRow.set("VALUECOLUMN", tableview);
					toWrite.addRow(tableviewRow);
				}
				
				if (tabletype != null) 
				{
					Row tabletyperow = new Row("AddnlReportParams");
					tabletyperow.set("ID", id);
					// The request parameter is tabletype, but it is stored under the key
					// "tableType".
					tabletyperow.set("KEYCOLUMN", "tableType");
					tabletyperow.set("VALUECOLUMN", tabletype);
					toWrite.addRow(tabletyperow);
				}
				// The view row is always written, even when the view parameter is null.
				Row viewRow = new Row("AddnlReportParams");
				viewRow.set("ID", id);
				viewRow.set("KEYCOLUMN", "view");
				viewRow.set("VALUECOLUMN", view);
				toWrite.addRow(viewRow);

				if (combinedTable != null) 
				{
					Row comRow = new Row("AddnlReportParams");
					comRow.set("ID", id);
					comRow.set("KEYCOLUMN", "combinedTable");
					comRow.set("VALUECOLUMN", combinedTable);
					toWrite.addRow(comRow);
				}
				// The four custom range rows are added only for the literal period "custom"; their
				// values may be null because they are never checked.
				if ("custom".equals(timePeriod)) 
				{
					Row startRow = new Row("AddnlReportParams");
					startRow.set("ID", id);
					startRow.set("KEYCOLUMN", "startHour");
					startRow.set("VALUECOLUMN", startHour);
					toWrite.addRow(startRow);
					Row endRow = new Row("AddnlReportParams");
					endRow.set("ID", id);
					endRow.set("KEYCOLUMN", "endHour");
					endRow.set("VALUECOLUMN", endHour);
					toWrite.addRow(endRow);
					Row starttimeRow = new Row("AddnlReportParams");
					starttimeRow.set("ID", id);
					starttimeRow.set("KEYCOLUMN", "startTime");
					starttimeRow.set("VALUECOLUMN", startTime);
					toWrite.addRow(starttimeRow);
					Row endTimeRow = new Row("AddnlReportParams");
					endTimeRow.set("ID", id);
					endTimeRow.set("KEYCOLUMN", "endTime");
					endTimeRow.set("VALUECOLUMN", endTime);
					toWrite.addRow(endTimeRow);
				}
				
			// The default time period goes in its own table, keyed by REPORTID rather than ID.
			Row timeRow = new Row("ReportDefaultTimePeriod");
			timeRow.set("REPORTID", id);
			timeRow.set("TIMEPERIOD", timePeriod);
			timeRow.set("TIMEWINDOW", timeWindow);
			toWrite.addRow(timeRow);
		DataObject dObj= DataAccess.add(toWrite);
		params.resp.sendResponse(response, getSuccessResponse(dObj));
		return;

	}
	
	
	/**
	 * Builds the success JSON with the ID of the first ReportDefinition row in the written object.
	 * On any error it prints the trace and returns an empty string, which is then sent as the
	 * response body.
	 */
	private String getSuccessResponse(DataObject dObj) {
		JSONObject json = new JSONObject();
		try {
			json.put("message", NmsUtil.GetString("webclient.reports.create.success"));
			json.put("ID", dObj.getFirstValue("ReportDefinition", "ID"));
			return new JSONObject().put("result", json).toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	 
}
