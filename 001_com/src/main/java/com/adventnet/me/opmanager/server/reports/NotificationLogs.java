/*
 * Builds the notification log report and its dashboard widget from SystemLog rows joined to the
 * device, notification profile, log type and trigger type. Rows are limited to 'Notification'
 * triggers and non-'Audit' log types. generateReport delegates to the superclass, then adds a list
 * of helper columns to hide. This class also overrides the select list, the join and filter
 * fragments and the row builder. The header map is built once in the constructor and is used by
 * both the report and the widget, and the edit methods load and save the widget's settings.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotificationLogs extends LogReports {

	/**
	 * Maps each column title (resolved through NmsUtil.GetString) to its width percentage. The
	 * LinkedHashMap keeps insertion order, and that order is the column order.
	 */
	Map headers = null;

	public NotificationLogs()
	{
		headers = new LinkedHashMap();
		headers.put(NmsUtil.GetString("webclient.common.widgets.devicename"),"20%");	
		headers.put(NmsUtil.GetString("webclient.common.widgets.profilename"),"15%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.message"), "35%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.type"), "10%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.triggertime"), "20%");		
	}

	public ReportResponse generateReport(ReportParams params)
    {
		// The key is set before the superclass call, so it is already in the map when
		// super.generateReport receives params.
		params.parameterMap.put("pageDefLocalRef", "notificationProfile");
    	ReportResponse reportRes =  super.generateReport(params);
    	Map addnlMap = reportRes.additionalRespData;
		if(reportRes.reportData != null)
		{
			// Each row from constructReportData has nine entries: display name, device name,
			// profile, message, type, formatted time, action name, log entity and raw timestamp.
			// Counting from zero, skipping 1, 6, 7 and 8 leaves the five entries that match the
			// five headers.
			ArrayList skipCol = new ArrayList();
			skipCol.add(new Integer(1));
			skipCol.add(new Integer(6));
			skipCol.add(new Integer(7));
			skipCol.add(new Integer(8));
			addnlMap.put("SKIPCOLUMNS", skipCol);
			reportRes.additionalRespData = addnlMap;
			reportRes.pageDef = "notificationProfile";
		}
    	return reportRes;
    }
    
    protected void initialize(ReportParams params,ReportResponse resp)
    {
    	resp.headers = headers;	
    }


	/**
	 * The text opens with the alias SystemLog, so it must follow a table name. It equals
	 * getWhereClause plus one more condition that drops profiles whose action is 'Run Book'.
	 */
	protected String getSelectedAndWhereClause()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" AS SystemLog INNER JOIN ManagedObject ON SystemLog.MOID=ManagedObject.MOID INNER JOIN NotificationProfile ON SystemLog.TRIGGERID=NotificationProfile.PROFILEID INNER JOIN LogType ON SystemLog.TYPE=LogType.ID INNER JOIN LogTriggerType ON SystemLog.TRIGGERTYPE=LogTriggerType.ID AND LogTriggerType.TYPE='Notification' AND LogType.TYPE !='Audit' and NotificationProfile.ACTIONNAME !='Run Book'");
		return sb.toString();
	}
	
	protected String getWhereClause()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" AS SystemLog INNER JOIN ManagedObject ON SystemLog.MOID=ManagedObject.MOID  INNER JOIN NotificationProfile ON SystemLog.TRIGGERID=NotificationProfile.PROFILEID INNER JOIN LogType ON SystemLog.TYPE=LogType.ID INNER JOIN LogTriggerType ON SystemLog.TRIGGERTYPE=LogTriggerType.ID AND LogTriggerType.TYPE='Notification' AND LogType.TYPE !='Audit'");
		return sb.toString();
	}
	protected String getSelectedClause()
	{
		StringBuffer sb = new StringBuffer();
		// This column order fixes the indexes used in constructReportData: 4 is LOGMESSAGE, 6 is
		// COLLECTIONTIME, 7 is ACTIONNAME and 8 is LOGENTITY.
		sb.append("select ManagedObject.DISPLAYNAME,ManagedObject.NAME,PROFILENAME,LOGMESSAGE,LogType.TYPE,COLLECTIONTIME,ACTIONNAME,LOGENTITY from ");
		return sb.toString();
	}

	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		WidgetResponse response = new WidgetResponse();
		// The rows go into the response and also into a request attribute, next to headersList,
		// for the NotificationProfile view.
		List data = getData(params,false);
		response.reportData = data;
		params.request.setAttribute("headersList", headers);
		params.request.setAttribute("notificationLogs", data);
		response.forward = "NotificationProfile";
		return response;
	}

	public String showEdit(Long widgetAssocID,HttpServletRequest request,
                HttpServletResponse response) throws WidgetException
    {
		// Sets the flag for the edit page, then copies the widget's stored values into the request
		// before returning the page name.
		request.setAttribute("show", "1");
        try {
			WidgetUtil.setValuesInRequest(widgetAssocID,request);
            return "editNotificationLogsPage";
        }
        catch(DataAccessException e)
        {
            throw new WidgetException(e);
        }
    }
	
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
        throws WidgetException
    {
        try {
            // Loads the widget's stored data, overwrites it with the submitted request values and
            // writes it back. A persistence failure is rethrown as WidgetException.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate,request);
            DataAccess.update(toUpdate);
        }
        catch(DataAccessException e)
        {
            throw new WidgetException(e);
        }
    }

    protected ResultSet constructReportData(List reportData,ResultSet rs) throws Exception
	{
		List dataList = null;
		while(rs.next())
		{
			reportData.add(dataList = new ArrayList());
			// Of columns 1 to 5, column 4 (LOGMESSAGE) is read as a String and the rest as raw
			// objects.
			for(int i = 1;i<6;i++)
			{
				if(i==4)
					dataList.add(rs.getString(i));
				else
					dataList.add(rs.getObject(i));
			}
			// COLLECTIONTIME is added twice: formatted for display here, and as a raw Timestamp at
			// the end of the row, which is one of the skipped columns.
			dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getTimestamp(6)));
			dataList.add(rs.getObject(7));
			dataList.add(rs.getObject(8));
			dataList.add(rs.getTimestamp(6));
		}
		// The result set is returned without being closed here.
		return rs;
	}

}
