/*
 * Serves a real-time graph widget for a single monitor's polled data. generateWidget returns an
 * empty response on Standard or Lite editions. Otherwise it sets real-time attributes through
 * WidgetUtil, starts a monitor poll for the request, and reads back the data collected so far for
 * the widget ID. showEdit builds the monitor drop-down from PolledData rows that match the
 * widget's additional criteria, drops monitors of MON-AGENT devices that use WMI or SNMP, and
 * marks the stored monitor as selected. saveEdit stores the chosen PolledData ID in
 * WidgetMonitorDetails, then saves the real-time settings and calls stopPolling.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RealTimeWidget extends MonitorsPolledValues {

	/**
	 * @param widgetParams
	 * @return tables @WidgetResponse
	 * @throws DataNotFoundException 
	 */
	@Override
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		if(NmsUtil.isOPMStandardEdition ||NmsUtil.isOPMLiteEdition) {
			return response;
		}
		response.additionalRespData=new HashMap();
		WidgetUtil.setRealTimeAttributes(widgetParams.reportID, widgetParams.request,response.additionalRespData);
		RealTimeMonitors.getInstance().startWidgetMonitorPoll(widgetParams.request);
		widgetParams.parameterMap.put("time","seconds");
		response.additionalRespData.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
		response.additionalRespData.put("yAxis",NmsUtil.GetString("weblient.cpuutil.unit"));
		
		// The false flag distinguishes this call from the traffic widget, which passes true for
		// the same widget-ID lookup.
		HashMap toRet = RealTimeMonitors.getInstance().getRealTimeCollectedData(widgetParams.reportID + "",false);
		response.reportData = toRet;
		response.forward = "RealTimeGraph";		
		return  response;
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
			StringBuffer query = new StringBuffer();
			String addnCriteria = WidgetUtil.getAdditionalCriteria(widgetID);
			// The additional criteria is appended right after "and", so getAdditionalCriteria must
			// return a condition for the SQL to be valid. The customer filter follows it, and the
			// ordering by DISPLAYNAME comes last.
			query.append("select PolledData.ID,DISPLAYNAME,PolledData.PROTOCOL from ManagedObject mo inner join PolledData on mo.NAME=PolledData.PARENTOBJ and ");
			query.append(addnCriteria);
			String customerName = WidgetUtil.getUserNameIfCustomer(request);
			if(customerName!=null) {
				query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",customerName));
			}
			query.append(" order by DISPLAYNAME");
			Map deviceComboMap = WidgetUtil.getDeviceComboMap(query.toString());
			// Filtering works on the map keys, which are compared against PolledData IDs read as
			// Long.
			deviceComboMap = excludeAgentMonitoringPDs(deviceComboMap, addnCriteria);
			request.setAttribute("devices", deviceComboMap);
			DataObject addiCritDO= getMonitorDO(widgetID, request);
			request.setAttribute("selectedDevice",getMonitorID(addiCritDO));
			WidgetUtil.setPollIntervalTimeWindow(addiCritDO, request);
			
		}catch(Exception exp){
			// Any failure, including a SQL or parse error, is wrapped in WidgetException.
			throw new WidgetException(exp);
		}
		return "editMonPolVal";
	}

	/**
	 * @param widgetID
	 * @param request
	 * @param response
	 * @throws WidgetException
	 */
	public void saveEdit(Long widgetID, HttpServletRequest request,HttpServletResponse response) throws WidgetException{
		// deviceID is parsed before the try, so a missing or non-numeric parameter throws
		// NumberFormatException instead of WidgetException.
		Long monitorID = Long.valueOf(request.getParameter("deviceID"));
		try{
			DataObject monitorDO= getMonitorDO(widgetID, request);
			Row monitorRow = monitorDO.getRow("WidgetMonitorDetails");

			// If a WidgetMonitorDetails row already exists, its MONITORID is updated; otherwise a
			// new row keyed by the widget ID is added. Both paths are persisted by the single
			// DataAccess.update call.
			if(monitorRow!=null) {
				monitorRow.set("MONITORID",monitorID);
				monitorDO.updateRow(monitorRow);
			}
			else {
				monitorRow = new Row("WidgetMonitorDetails");
				monitorRow.set("ASSOCIATIONID",widgetID);
				monitorRow.set("MONITORID",monitorID);
				monitorDO.addRow(monitorRow);
			}
			WidgetUtil.saveRealTimeEditDetails(monitorDO, widgetID, request);		
			DataAccess.update(monitorDO);
			RealTimeMonitors.getInstance().stopPolling(widgetID+"",request);
		}catch(DataAccessException dae){
			throw new WidgetException(dae);
		}
	}
	
	/**
	 * Returns null when the widget has no WidgetMonitorDetails row. The value is reparsed from its
	 * string form into a Long.
	 */
	private Long getMonitorID(DataObject addiCriDO) throws DataAccessException {
		Long monitorID = null;
		Row addiCriRow = addiCriDO.getRow("WidgetMonitorDetails");
		if(addiCriRow!=null){
			monitorID = Long.valueOf(addiCriRow.get("MONITORID").toString());
		}
		return monitorID;
	}
	
	/**
	 * Removes from the given map, in place, every PolledData ID of a WMI or SNMP monitor on a
	 * MON-AGENT device, and returns the same map object. On an error, the stack trace is printed
	 * and the map is returned as filtered up to that point.
	 */
	public Map excludeAgentMonitoringPDs(Map deviceComboMap,String additionalCrit){
		
		ResultSet rs = null;
		try{
			StringBuffer query = new StringBuffer();
			query.append("select PolledData.ID from ManagedObject mo inner join PolledData on mo.NAME=PolledData.PARENTOBJ inner join OpManagerObject opm on mo.NAME=opm.NAME where opm.AGENTTYPE='MON-AGENT' and PolledData.PROTOCOL in ('WMI','SNMP')");
			// Unlike the showEdit query, the extra criteria is appended here only when it is
			// non-null and non-empty.
			if((additionalCrit!=null) && !(additionalCrit.equals(""))){
				query.append(" and ");
				query.append(additionalCrit);
			} 
			PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
			rs = ps.executeQuery();
			while(rs.next()){
				// The cast expects the driver to return the ID as a Long; a different type raises
				// ClassCastException, which the catch below prints.
				Long pollId = (Long)rs.getObject(1);
				if(deviceComboMap.containsKey(pollId))
					deviceComboMap.remove(pollId);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		} finally {
			try {
				if(rs!=null)
					rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return deviceComboMap;
	}

}
