/*
 * Builds the data for a widget that lists business views, and handles editing which views the
 * widget shows. generateWidget assembles one SQL query that joins each managed group to its map
 * entry, then adds member totals, failed-member counts and alert counts. The query can be narrowed
 * to the views mapped to a customer login and to the views stored for this widget. Each result row
 * becomes a Properties entry, forwarded to the "BusinessViewList" view. showEdit and saveEdit use
 * WidgetUtil to load the widget's stored selection, copy it into the request, or write the
 * request's selection back.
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

public class BusinessViewList extends DefaultWidgetDataSource {

	@Override
	public WidgetResponse generateWidget(WidgetParams params)	throws DataNotFoundException {

		WidgetResponse response = new WidgetResponse();
		ResultSet rs = null;
		PreparedStatement ps = null;
		String assocID = params.reportID+"";
		
		
		try {
			ArrayList bvList = new ArrayList();
			StringBuffer query = new StringBuffer();
			String dbType = PureServerUtils.getDatabaseName();
			// Counts the "?" placeholders bound so far. Each optional filter appends its
			// placeholder and is bound in that same order, so ++index gives 1 or 2.
			int index = 0;
			query.append("select DISTINCT(mdb.NAME),mgo.NAME as MAPNAME,mdb.LABEL as DISPLAYNAME,TOTALDEV,case when FAILEDDEV is NULL then 0 else FAILEDDEV end as FAILEDDEV,STATUS,case when ALERT is NULL then 0 else ALERT end as ALERT from ManagedGroupObject mgo");
			query.append(" inner join MapDB mdb on mdb.NAME=");
			// MSSQL joins strings with + and other databases use concat(). Both give the group
			// name followed by the suffix, so group "X" matches MapDB NAME "Xiew.netmap".
			if(dbType.equals("MSSQL")){
				query.append("mgo.NAME+'iew.netmap'");
			}else{
				query.append("concat(mgo.NAME,'iew.netmap')");
			}
			String userName = WidgetUtil.getUserNameIfCustomer(params.request);
			Long widgetId = params.reportID;
			
			// A non-null name limits the list to the business views mapped to that login, and its
			// placeholder is always the first one.
			if(userName!=null){
				query.append(" inner join GroupTable on mgo.NAME=GroupTable.NAME");
				query.append(" inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME");
				query.append(" inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID");
				query.append(" inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
			}			
			String custCondition = "";
			query.append(" inner join ManagedObject mo on mgo.NAME=mo.NAME");
			// Left joins keep groups that have no members or no failed members. The select's CASE
			// turns a missing FAILEDDEV or ALERT into 0, and getInt turns a NULL TOTALDEV into 0.
			query.append(" left join (select gt.NAME as NAME,count(oo.NAME) as TOTALDEV from GroupTable gt,OpManagerObject oo where gt.MEMBERNAME=oo.NAME group by gt.NAME) as TotalDevices on mgo.NAME=TotalDevices.NAME ");
			query.append(" left join (select gt.NAME as NAME,count(oo.NAME) as FAILEDDEV from GroupTable gt,OpManagerObject oo,ManagedObject mo where gt.MEMBERNAME=oo.NAME and oo.NAME=mo.NAME and mo.STATUS <5 group by gt.NAME) as ");
			query.append("FailedDevices on mgo.NAME=FailedDevices.NAME");
			
			DataObject dObj = null;
			dObj = BusinessViewDBUtil.getInstance().getReportDefaultBVDetails(widgetId);
			// Filters by the widget's stored views only when the widget ID is non-zero and such
			// rows exist; otherwise every group is listed. The same test guards the setLong
			// binding, so the placeholder count always matches.
			if(widgetId != 0 && !(dObj==null || dObj.isEmpty())){
			query.append(" inner join ReportDefaultBV on ReportDefaultBV.BVNAME=mo.NAME and ReportDefaultBV.REPORTID=? ");
			}
			query.append(" left join (select gt.NAME, count(al.ID) as ALERT from GroupTable gt, Alert al, ManagedGroupObject mgo where gt.MEMBERNAME = al.SOURCE and gt.NAME = mgo.NAME and SEVERITY<5 group by gt.NAME) as AT on mgo.NAME = AT.NAME order by STATUS, DISPLAYNAME");	
			
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
			if(userName!=null)
				ps.setString(++index, params.userName);
			
			if( widgetId != 0 && !(dObj==null || dObj.isEmpty())){
			ps.setLong(++index, widgetId);
			}
			
			rs = NmsUtil.relapi.executeQuery(ps);
			OpManagerLogger.printLog(4, "WidgetID : "+params.reportID+" : "+params.name+" Widget Query : \n" + query.toString());
			
			Properties bvProps = null;
			// Columns are read by position: 2 map name, 3 label, 4 total, 5 failed, 6 status, 7
			// alert. A status of 2, for example, gives the image path ".../status2.gif".
			while ( rs.next() ) {
	            bvProps = new Properties();
				String bvLabel = rs.getString(3);
		        params.request.setAttribute("assocID", assocID);
				bvProps.setProperty("bvLabel", bvLabel);
		        bvProps.setProperty("statusNum", rs.getString(6));
		        bvProps.setProperty("statusImage", "/webclient/devices/images/status" + rs.getInt(6) + ".gif");
		        // The tooltip is the failed count followed by the localized text.
		        bvProps.setProperty("tooltip", rs.getString(5)+" "+NmsUtil.GetString("webclient.common.widgets.bvlisttooltip"));
		        bvProps.setProperty("bvName", rs.getString(2));
		        bvProps.setProperty("totalCount", rs.getInt(4)+"");
		        bvProps.setProperty("alertVal", rs.getInt(7)+"");
		        bvProps.setProperty("failedcount", rs.getInt(5)+"");
		        
		        bvList.add(bvProps);
	        }
			response.reportData = bvList;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closes the result set before its statement, and ignores errors while closing.
			try{
				if(rs!=null){
					rs.close();
				}
				if(ps!=null){
					ps.close();
				}
			}
			catch(Exception e){
			}
		}
		response.forward = "BusinessViewList";
		return response;
	}

	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			// Loads the widget's business-view selection by its association ID and places it in
			// the request for the edit page.
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQForBVSummary(widgetAssocID));
			
			WidgetUtil.setSelectedBVInRequest(widgetDO,request);
			return "editBusinessViewList";
		} catch (DataAccessException e) {
			 throw new WidgetException(e);
		}
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			// Reads the stored selection, overwrites it with the values from the request, and
			// saves it. A data-access failure is rethrown as a WidgetException.
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQForBVSummary(widgetAssocID));
			
			WidgetUtil.setSelectedBVInDO(toUpdate, request);
			
			DataAccess.update(toUpdate);
			
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
		
	}
	
}
