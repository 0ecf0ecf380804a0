/*
 * Supplies the business view list widget with each view's status, device count, failed-device
 * count and alert count, read with a single SQL query. Two joins are optional: one limits rows to
 * views mapped to the named user, the other to the widget's report default views. Their
 * placeholders are bound in that same order. Each row becomes a Properties entry in the list that
 * the "BusinessViewList" view renders. showEdit and saveEdit load the widget's view selection
 * through WidgetUtil and either put it in the request or write the request's choice back.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class  BusinessViewList extends DefaultWidgetDataSource {

	/**
	 * Any exception is printed and swallowed. The response is still returned with forward set,
	 * leaving reportData unset when the query fails.
	 */
	@Override
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException {
		WidgetResponse widgetResponse = new WidgetResponse();
		ResultSet rs = null;
        PreparedStatement ps = null;
		// The report ID as text, stored on the request as assocID.
		String assocID = widgetParams.reportID+"";
		try {
			ArrayList businessViewList = new ArrayList();
			StringBuffer query  = new StringBuffer();
			String dbType = PureServerUtils.getDatabaseName();
			int index = 0;
			// The map join matches MapDB rows named as the group name plus a fixed suffix. MSSQL
			// concatenates with + and other databases use concat(). The CASE expressions turn the
			// NULLs from the left joins into 0 for groups with no failed devices or alerts.
			query.append("select DISTINCT(mdb.NAME),mgo.NAME as MAPNAME,mdb.LABEL as DISPLAYNAME,TOTALDEV,case when FAILEDDEV is NULL then 0 else FAILEDDEV end as FAILEDDEV,STATUS,case when ALERT is NULL then 0 else ALERT end as ALERT from ManagedGroupObject mgo inner join MapDB mdb on mdb.NAME=");
			if(dbType.equals("MSSQL")){
				query.append("mgo.NAME+'iew.netmap'");
			}else{
				query.append("concat(mgo.NAME,'iew.netmap')");
			}
			// A non-null result adds the user mapping join, whose placeholder is bound below with
			// widgetParams.userName.
			String userName = WidgetUtil.getUserNameIfCustomer(widgetParams.request);
			Long widgetId = widgetParams.reportID;
			if(userName!=null){
				query.append(" inner join GroupTable on mgo.NAME=GroupTable.NAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
			}
			String custCondition = "";
			// TotalDevices counts each group's members in OpManagerObject, and FailedDevices
			// counts only members whose ManagedObject STATUS is below 5.
			query.append(" inner join ManagedObject mo on mgo.NAME=mo.NAME left join (select gt.NAME as NAME,count(oo.NAME) as TOTALDEV from GroupTable gt,OpManagerObject oo where gt.MEMBERNAME=oo.NAME group by gt.NAME) as TotalDevices on mgo.NAME=TotalDevices.NAME "
					+ " left join (select gt.NAME as NAME,count(oo.NAME) as FAILEDDEV from GroupTable gt,OpManagerObject oo,ManagedObject mo where gt.MEMBERNAME=oo.NAME and oo.NAME=mo.NAME and mo.STATUS <5 group by gt.NAME) as FailedDevices on mgo.NAME=FailedDevices.NAME");
			DataObject dObj =BusinessViewDBUtil.getInstance().getReportDefaultBVDetails(widgetId);
			// This condition is repeated at the binding step and must stay identical, or the
			// placeholder count and the bound values will not match.
			if(widgetId != 0 && (dObj!=null && !dObj.isEmpty())){
				query.append(" inner join ReportDefaultBV on ReportDefaultBV.BVNAME=mo.NAME and ReportDefaultBV.REPORTID=? ");
			}
			// Alerts are counted per group where SEVERITY is below 5. Rows are ordered by STATUS
			// and then by display name.
			query.append(" left join (select gt.NAME, count(al.ID) as ALERT from GroupTable gt, Alert al, ManagedGroupObject mgo where gt.MEMBERNAME = al.SOURCE and gt.NAME = mgo.NAME and SEVERITY<5 group by gt.NAME) as AT on mgo.NAME = AT.NAME order by STATUS, DISPLAYNAME");
			NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
			// index counts the placeholders already bound, so the widget ID is parameter 1 without
			// a user join and parameter 2 with one.
			if(userName!=null){
				index ++;
				ps.setString(index, widgetParams.userName);
			}
			if(widgetId != 0 && (dObj!=null && !dObj.isEmpty())){
				index ++;
				ps.setLong(index, widgetId);
			}
			rs = NmsUtil.relapi.executeQuery(ps);
			OpManagerLogger.printLog(4, "WidgetID : "+widgetParams.reportID+" : "+widgetParams.name+" Widget Query : \n"+query.toString());
			// Columns are read by position: 2 is the map name, 3 the label, 4 the total, 5 the
			// failed count, 6 the status and 7 the alert count. Status 1, for example, selects
			// status1.gif.
			while (rs.next()) {
				Properties props = new Properties();
				String bvLabel = rs.getString(3);
				widgetParams.request.setAttribute("assocID", assocID);
				props.setProperty("bvLabel",bvLabel);
				props.setProperty("statusNum", rs.getString(6));
				props.setProperty("statusImage","/webclient/devices/images/status"+rs.getInt(6)+".gif");
				props.setProperty("tooltip", rs.getString(5)+" "+NmsUtil.GetString("webclient.common.widgets.bvlisttooltip"));
				props.setProperty("bvName",rs.getString(2));
				props.setProperty("totalCount",rs.getInt(4)+"");
				props.setProperty("alertVal",rs.getInt(7)+"");
				props.setProperty("failedcount",rs.getInt(5)+"");
				businessViewList.add(props);
			}
			widgetResponse.reportData = businessViewList;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Only the result set and statement are closed here, and errors from closing are
			// ignored.
			try {
				if(rs != null)
					rs.close();
				if(ps != null)
					ps.close();
			} catch (Exception e) { }
		}
		widgetResponse.forward = "BusinessViewList";
		return widgetResponse;
	}

	/**
	 * Loads the widget's saved view selection, copies it into the request and editResponse, and
	 * names the edit page. Data access errors are wrapped in WidgetException.
	 */
	@Override
	public EditWidgetResponse showEdit(Long widgetAssoId, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse editResponse) throws WidgetException {
		try
		{
			DataObject dataObject = DataAccess.get(WidgetUtil.getWidgetSQForBVSummary(widgetAssoId));
			WidgetUtil.setSelectedBVInRequest(dataObject,request,editResponse);
			editResponse.setPage("editBusinessViewList");
			return editResponse;
		}		    
		catch(DataAccessException exp){
			throw new WidgetException(exp);
		}
	}
	/**
	 * Reads, changes and writes back the same DataObject, so only the selection set from the
	 * request is altered.
	 */
	@Override
	public void saveEdit(Long resourceId, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try
		{
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQForBVSummary(resourceId));
			WidgetUtil.setSelectedBVInDO(toUpdate,request);
			DataAccess.update(toUpdate);
		}
		catch(DataAccessException exp){
			throw new WidgetException(exp);
		}
	}

}
