/*
 * Provides a real-time graph of one monitor for a widget, building on
 * SpecificMonitorsPolledValues. generateWidget sets the real-time attributes and starts polling
 * for the request. It then returns the data collected for the widget's report ID, with axis labels
 * and forward target RealTimeGraph. showEdit reuses the parent's edit page with agent-monitored
 * devices removed, and saveEdit stores the chosen monitor and instance in WidgetMonitorDetails
 * along with the real-time edit details.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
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

public class RealTimeSpecificMonitorWidget extends SpecificMonitorsPolledValues{
	@Override
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		// Standard and Lite editions get an empty response.
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition){
			return response;
		}
		response.additionalRespData = new HashMap();
		WidgetUtil.setRealTimeAttributes(params.reportID,params.request,response.additionalRespData);
		RealTimeMonitors.getInstance().startWidgetMonitorPoll(params.request);
		params.parameterMap.put("time", "seconds");
		// Collected data is looked up by the report ID as text; for example, ID 42 becomes "42".
		HashMap toRet = RealTimeMonitors.getInstance().getRealTimeCollectedData(params.reportID+"", false);
		response.additionalRespData.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time"));
		// yAxisText must already be a request attribute here, since toString is called on it; if
		// it is absent, this throws a NullPointerException.
		response.additionalRespData.put("yAxis", params.request.getAttribute("yAxisText").toString());
		response.reportData = toRet;
		response.forward = "RealTimeGraph";
		return response;
	}


	@Override
	public String showEdit (Long widgetAssocId,HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		// Set before calling the parent so the real-time flag is already on the request while the
		// parent builds the edit page.
		request.setAttribute("isRealTime",new Boolean(true));
		String toRet = super.showEdit(widgetAssocId, request, response);
		// Expects the parent to have put a devices map on the request.
		Map devices = (Map)request.getAttribute("devices");
		devices = excludeAgentMonitoringDevices(devices);
		request.setAttribute("devices", devices);
		return toRet;
	}

	@Override
	public void saveEdit (Long widgetAssocId ,HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		// A missing or non-numeric monID throws NumberFormatException here, outside the try, so it
		// is not wrapped in WidgetException.
		Long monitorID = Long.valueOf(request.getParameter("monID"));
		String instance = request.getParameter("instID");
		try
		{
			DataObject monitorDO = getMonitorDO(widgetAssocId,request);
			Row monitorRow = monitorDO.getRow("WidgetMonitorDetails");
			if(monitorRow != null)
			{
				monitorRow.set("MONITORID", monitorID);
				monitorRow.set("INSTANCE",instance);
				monitorDO.updateRow(monitorRow);
			}
			else
			{
				monitorRow = new Row("WidgetMonitorDetails");
				monitorRow.set("ASSOCIATIONID",widgetAssocId);
				monitorRow.set("MONITORID",monitorID);
				monitorRow.set("INSTANCE",instance);
				monitorDO.addRow(monitorRow);
			}
			// Called with the same DataObject before DataAccess.update, so whatever it adds to
			// monitorDO is written by that single update.
			WidgetUtil.saveRealTimeEditDetails(monitorDO,widgetAssocId,request);
			DataAccess.update(monitorDO);
		}
		catch (DataAccessException dae)
		{
			throw new WidgetException(dae);
		}
	}
	
	/**
	 * Removes in place every entry whose key is the MOID of a device with AGENTTYPE MON-AGENT,
	 * then returns the same map. Keys must be Long values to match. On any error the stack trace
	 * is printed and the map is returned with whatever was removed so far.
	 */
	public Map excludeAgentMonitoringDevices(Map devices){
		ResultSet rs =null;
		try{
			String query = "Select MOID from ManagedObject mo inner join OpManagerObject opm on mo.NAME=opm.NAME where opm.AGENTTYPE='MON-AGENT'";
			PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
			rs = ps.executeQuery();
			while(rs.next())
			{
				Long moid = (Long)rs.getObject(1);
				if(devices.containsKey(moid)){
					devices.remove(moid);
				}
			}
		}
		catch(Exception ex){
		   ex.printStackTrace();	
		}
		finally
		{
		    try{
		   if(rs!=null){
			   rs.close();
		   }
		    }
		   catch(Exception e)
		   {
		      e.printStackTrace();
		   }
		} 
		return devices;
	}

}
