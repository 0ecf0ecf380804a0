/*
 * Builds the data for a real-time interface traffic graph widget and handles its edit form.
 * generateWidget returns an empty response on Standard or Lite editions. Otherwise
 * startRealTimePoll reads the widget's interface row with raw SQL, copies its fields into request
 * attributes and a response map, asks RealTimeMonitors to start a traffic poll for the request,
 * and then reads back the data collected so far for that widget ID. showEdit fills the edit page's
 * request attributes from the widget's DataObject, which getDeviceSpecificDO loads. saveEdit
 * writes the chosen interface and real-time settings back through the same DataObject and then
 * calls stopPolling for the widget.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This @RealTimeTrafficWidget is to generate widget data & create edit page for widget 
 **/
public class RealTimeTrafficWidget extends IntfLastPolledBandwidthUtil{

	/**
	 * @param widgetParams
	 * @throws DataNotFoundException
	 * @return @WidgetResponse
	 */
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		// Standard and Lite editions get an empty response: no forward page is set and no poll is
		// started.
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
			return response;
		}

		startRealTimePoll(widgetParams, response);
		response.forward="RealTimeTrafficGraph";
		return  response;
	}

	/**
	 * Method to start realTime Poll 
	 * @param widgetParams
	 * @param response
	 * @return void
	 */
	protected void startRealTimePoll(WidgetParams widgetParams,WidgetResponse response) throws DataNotFoundException{
		response.additionalRespData	=  new HashMap();
		// The interface attributes are set on the request before startWidgetTrafficPoll runs, so
		// they are already present on the request it receives.
		setRequestAttributes(widgetParams.reportID,widgetParams.request, response.additionalRespData);
		RealTimeMonitors.getInstance().startWidgetTrafficPoll(widgetParams.request);
		widgetParams.parameterMap.put("time","seconds");
		response.additionalRespData.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
		response.additionalRespData.put("yAxis",NmsUtil.GetString("webclient.devices.intftypes.bps"));

		// Collected data is looked up by the widget ID as a string, with the flag set to true; the
		// monitor widget passes false for the same call.
		HashMap toRet = RealTimeMonitors.getInstance().getRealTimeCollectedData(widgetParams.reportID+"",true);

		// For a widget of type BWUtilization, the bps y-axis label set above is replaced with the
		// utilization unit label.
		if("BWUtilization".equals(widgetParams.request.getAttribute("widgetType")))
			response.additionalRespData.put("yAxis",NmsUtil.GetString("weblient.cpuutil.unit"));

		response.reportData = toRet;
	}

	/**
	 * @param widgetID
	 * @param request
	 * @param response
	 * @return String - Indicates the page to be forwarded
	 */
	public String showEdit(Long widgetID, HttpServletRequest request,HttpServletResponse response) throws WidgetException {
		request.setAttribute("isRealTime",new Boolean(true));
		try{
			String customerName = WidgetUtil.getUserNameIfCustomer(request);		 

			if (customerName != null)
				request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID(customerName));
			else
				request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID());


			// Monitored-object IDs go into the request for non-customer users, or for a customer
			// user only when checkUserAccess passes for this widget.
			if(customerName==null || checkUserAccess(widgetID, customerName)) {
				WidgetUtil.setMOIDsInRequest(widgetID, request);
			}

			DataObject widgetDO = getDeviceSpecificDO(widgetID);
			WidgetUtil.setPollIntervalTimeWindow(widgetDO, request);			

		}catch(DataAccessException exp){
			throw new WidgetException(exp);
		}
		return "editIfLastPolledUtil";
	}

	/**
	 * @param widgetID
	 * @param request
	 * @param response
	 * @throws WidgetException
	 */
	public void saveEdit(Long widgetID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try{
			DataObject widgetDO = getDeviceSpecificDO(widgetID);
			// moID is parsed with new Long, so a missing or non-numeric value throws
			// NumberFormatException. That exception is not a DataAccessException, so the catch
			// below does not wrap it.
			WidgetUtil.setMoIDInDO(widgetDO, widgetID, new Long(request.getParameter("moID")));
			WidgetUtil.saveRealTimeEditDetails(widgetDO, widgetID, request);
			DataAccess.update(widgetDO);
			// stopPolling runs only after DataAccess.update returns; if the update throws, this
			// call is skipped.
			RealTimeMonitors.getInstance().stopPolling(widgetID+"",request);
		}catch(DataAccessException exp){
			throw new WidgetException(exp);
		}
	}
	
	/**
	 * Get the interface details
	 * @param widgetID
	 * @param request
	 * @param map
	 * @return void
	 */
	protected void setRequestAttributes(Long widgetID,HttpServletRequest request, Map map) throws DataNotFoundException {
		Statement stmt = null;
		ResultSet rs = null;
		try{
			Connection conn = ConnectionPool.getInstance().getConnection();
			stmt = conn.createStatement();
			String query = null;
			// When leeEnabled, PolledData is not joined to the device by PARENTOBJ, so only the
			// name 'IntfStats' constrains it. widgetID is a Long, so only its digits, or "null",
			// are concatenated into the SQL.
			if(NmsUtil.leeEnabled) {
				query="select wmd.MOID,TYPE,rtw.POLLINTERVAL,TIMEWINDOW,AGENT,si.IFINDEX,si.IFSPEEDIN,si.IFSPEEDOUT,mo.NAME,mo.DISPLAYNAME FROM ManagedObject mo,PolledData pd,SnmpInterface si,WidgetMOIDDetails wmd LEFT JOIN RealTimeWidgetDetails rtw on wmd.ID=rtw.ASSOCIATIONID where mo.MOID=wmd.MOID AND si.NAME=mo.NAME and pd.NAME='IntfStats' and wmd.ID="+widgetID;
			} else {
				query="select wmd.MOID,TYPE,rtw.POLLINTERVAL,TIMEWINDOW,AGENT,si.IFINDEX,si.IFSPEEDIN,si.IFSPEEDOUT,mo.NAME,mo.DISPLAYNAME FROM ManagedObject mo,PolledData pd,SnmpInterface si,WidgetMOIDDetails wmd LEFT JOIN RealTimeWidgetDetails rtw on wmd.ID=rtw.ASSOCIATIONID where mo.MOID=wmd.MOID and pd.PARENTOBJ=mo.NAME AND si.NAME=mo.NAME and pd.NAME='IntfStats' and wmd.ID="+widgetID;
			}
			OpManagerLogger.printLog(4, "WidgetID : " + widgetID + " : Widget Query : \n" + query);
			rs = stmt.executeQuery(query);
			// Only the first matching row is read. Column 5 (AGENT) serves as the device name,
			// both for the site check and for the deviceName attribute.
			if(rs.next()) {
				String deviceName = rs.getString(5);
				// In the SP edition, a device outside the currently selected customer site is
				// reported as not found, just like a missing row.
				if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(deviceName)) {
					throw new DataNotFoundException();
				}
				request.setAttribute("intfID",rs.getString(1));
				request.setAttribute("type",rs.getString(2));
				request.setAttribute("pollInterval",rs.getString(3));
				request.setAttribute("timeWindow",rs.getString(4));
				request.setAttribute("deviceName",rs.getString(5));
				request.setAttribute("ifIndex",rs.getString(6));
				request.setAttribute("ifInSpeed",rs.getString(7));
				request.setAttribute("ifOutSpeed",rs.getString(8));
				request.setAttribute("intfName",rs.getString(9));
				request.setAttribute("displayName",rs.getString(10));
				// The response map gets column 9 (mo.NAME) as source and a fixed type of
				// "Interface", alongside the display name and the real-time poll settings.
				map.put("source", rs.getString(9));
				map.put("displayName", rs.getString(10));
				map.put("type", "Interface");
				map.put("pollInterval",rs.getString(3));
				map.put("timeWindow",rs.getString(4));
				
			} else {
				throw new DataNotFoundException();
			}
		}catch(Exception exp){
			// Every failure is rethrown as a new DataNotFoundException wrapping the original,
			// including the DataNotFoundException thrown inside the try.
			throw new DataNotFoundException(exp);
		} finally{
			// Errors while closing the statement and the result set are ignored.
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (rs != null) {
					rs.close();
				}
			}catch(Exception e){
			}
		}
	}
	/**
	 * @param widgetAssocationId
	 * @return DataObject
	 */
	protected DataObject getDeviceSpecificDO(Long widgetAssocationId) throws DataAccessException {
		// Loads the WidgetAssociation row for the given association ID, together with its Widget,
		// default range, default time period, MOID detail and real-time detail rows. Each join is
		// built with the same type constant 1. showEdit and saveEdit both read and update this
		// DataObject.
		SelectQuery sqi = new SelectQueryImpl( new Table("WidgetAssociation"));
		sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
		sqi.addSelectColumn(new Column("Widget", "*"));
		sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
		sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));		
		sqi.addSelectColumn(new Column("WidgetMOIDDetails", "*"));
		sqi.addSelectColumn(new Column("RealTimeWidgetDetails", "*"));
		sqi.addJoin(new Join("WidgetAssociation", "Widget",new String[] { "WIDGETID" }, new String[] { "WIDGETID" }, 1));
		sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultRange",new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, 1));
		sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod",new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, 1));
		sqi.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails",new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, 1));
		sqi.addJoin(new Join("WidgetAssociation", "RealTimeWidgetDetails",new String[] { "ASSOCIATIONID" }, new String[] { "ASSOCIATIONID" }, 1));
		sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocationId, 0));
		DataObject dObj = DataAccess.get(sqi);
		return dObj;
	}
}
