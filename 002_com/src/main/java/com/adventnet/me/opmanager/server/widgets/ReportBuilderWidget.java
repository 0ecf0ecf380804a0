/*
 * Builds chart data for report-builder dashboard widgets. generateWidget first asks the database
 * whether the association belongs to a custom interface widget. If it does, the stored interface
 * names and comma-separated monitor names go to ReportBuilder and the response forwards to
 * "IntfMonitor". Otherwise the policy names and agents linked to the association, plus any
 * availability instance, choose one of three ReportBuilder calls, and the response forwards to
 * "ShowImage". Both paths turn a line, bar or area load type into CustomGraph while keeping the
 * requested chart type, and showEdit and saveEdit read and write the widget's time range.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportBuilderWidget extends DefaultWidgetDataSource
{
	/**
	 * Returns true only when the association's widget type name equals the custom interface key;
	 * no row, or any exception, gives false.
	 */
	public boolean isInterfaceWidget(Long widgetAssocID)
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		Long typeId =  null;
		try
		{
			String query = "select TYPENAME from WidgetType JOIN Widget ON WidgetType.TYPEID=Widget.TYPEID JOIN WidgetAssociation ON WidgetAssociation.WIDGETID=Widget.WIDGETID where WidgetAssociation.ASSOCIATIONID=?";
			// The returned value is discarded; the statement on the next line comes from the
			// ConnectionPool singleton.
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(query);
			ps.setLong(1,widgetAssocID);
			rs = APIDBUtil.getInstance().getResultSet(ps);
			
			if(rs.next() && rs.getString(1).equals("widget.typename.customInterface"))
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
		}
		return false;
	}
	
	/**
	 * Fills widgetMap in place and expects a Long under "ASSOCIATIONID". A matching row adds
	 * "interfacesList" as the raw string and "monitorsList" as a mutable list split on commas, so
	 * "A,B" gives [A, B]. With no row both keys stay absent, and exceptions are printed rather
	 * than rethrown.
	 */
	public void getInterfaceAndMonitorsList(Map widgetMap)
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			String query = "select INTERFACESNAME,MONITORSNAME from InterfaceWidgetDetails where ASSOCIATIONID = ?";
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(query);
			ps.setLong(1,(Long) widgetMap.get("ASSOCIATIONID"));
			rs = APIDBUtil.getInstance().getResultSet(ps);

			if(rs.next())
			{
				widgetMap.put("interfacesList",rs.getString(1));
				widgetMap.put("monitorsList",new ArrayList(Arrays.asList(rs.getString(2).split(","))));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
		}
	}
	
	/**
	 * Relies on both keys having been filled. The first monitor name picks the Y-axis title, and
	 * the first element that ReportBuilder adds to suffix becomes the "suffix" value.
	 */
	public WidgetResponse generateWidgetForInterface(WidgetParams params) throws DataNotFoundException{
		Map widgetMap = new HashMap();
		widgetMap.put("ASSOCIATIONID",params.reportID);
		getInterfaceAndMonitorsList(widgetMap);
		String interfaceList = (String) widgetMap.get("interfacesList");
		ArrayList monitorsList = (ArrayList) widgetMap.get("monitorsList");
			
		WidgetResponse response = new WidgetResponse();
		ArrayList suffix = new ArrayList();
		// suffix is passed in empty and read back at index 0 below, so getintfData is expected to
		// add to it.
		Map chartData = new ReportBuilder().getintfData(params,interfaceList,monitorsList,suffix);
		String monitorName = (String) monitorsList.get(0);
		Map widgetData = new HashMap();
		widgetData.put("chartData",chartData);
		widgetData.put("xyTitles",getXYTilesList(monitorName));	
		widgetData.put("suffix",String.valueOf(suffix.get(0)));
		
		// Chart load types are rendered through the custom graph view
		List chartTypeList  = Arrays.asList("line", "bar", "area");
		if (chartTypeList.contains(params.loadType)){
			// The map is created only if the response has none, so existing entries are kept.
			// Either way chartType holds the requested type, such as bar, and loadType becomes
			// CustomGraph.
			if(response.additionalRespData ==  null){
				response.additionalRespData = new HashMap();
				response.additionalRespData.put("chartType",params.loadType);
				params.loadType = "CustomGraph";
			}
			else{
				response.additionalRespData.put("chartType",params.loadType);
				params.loadType = "CustomGraph";
			}
		}
		response.reportData = widgetData;
		response.forward = "IntfMonitor";
		
		return response;
	}
	
	/**
	 * Always starts with the time label. It then adds one Y label for traffic, for utilization, or
	 * for the packet count of error and discard monitors; any other name leaves only the time
	 * entry.
	 */
	public List getXYTilesList(String monitorName){
		List<String> xyTitlesList = new ArrayList<>();
		xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
		switch(monitorName){
		case "Interface Rx Traffic":
		case "Interface Tx Traffic":
		xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
		break;
		
		case "Interface Rx Utilization":
		case "Interface Tx Utilization":
		xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
		break;
		
		case "Interface Rx Errors":
		case "Interface Tx Errors":
		case "Interface Rx Discards":
		case "Interface Tx Discards":
		xyTitlesList.add(NmsUtil.GetString("ipsla.NumberofPacktets"));
		break;
		}
		return xyTitlesList;
	}
	
	/**
	 * Routes interface widgets to generateWidgetForInterface. Other widgets get their chart data
	 * from one of the ReportBuilder paths chosen by the monitors linked to the association.
	 */
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{		
		WidgetResponse response = new WidgetResponse();
		Long widgetAssocID = params.reportID;
		// Interface widgets are handed off entirely, with loadType preset before delegation.
		if(isInterfaceWidget(widgetAssocID))
		{
			params.loadType = "customInterface";
			return generateWidgetForInterface(params);
		}
		List devicesList = new ArrayList();
		List monitorsList = new ArrayList();
		String availMonitor = null;
		List deviceList = new ArrayList();
				
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		PreparedStatement ps = null;
		try
		{	
				stmt = ConnectionPool.getInstance().getConnection().createStatement();
				// Each row pairs a monitor's policy name with its device agent, so monitorsList
				// and devicesList stay index-aligned.
				String query = "select pd.POLICYNAME,pd.AGENT from WidgetMonitorDetails w INNER JOIN PolledData pd ON w.MONITORID=pd.ID where ASSOCIATIONID="+widgetAssocID;
				rs = stmt.executeQuery(query);
				while(rs.next())
				{
					monitorsList.add(rs.getString(1));
					devicesList.add(rs.getString(2));
				}
						
				// Only rows whose instance is one of three availability keys are read. deviceList
				// gets every matching agent, while availMonitor keeps the last row's instance.
				String availQuery = "select pd.AGENT, w.INSTANCE FROM WidgetMonitorDetails w INNER JOIN PolledData pd ON w.MONITORID=pd.ID where w.INSTANCE IN ('DevicesAvailability','Packet_Loss','ResponseTime') and ASSOCIATIONID = ?";
				ps = ConnectionPool.getInstance().getPreparedStatement(availQuery);
				ps.setLong(1,widgetAssocID);
				rs1 = APIDBUtil.getInstance().getResultSet(ps);
				while(rs1.next())
				{
					deviceList.add(rs1.getString(1));
					availMonitor = rs1.getString(2);
				}	
		} 
		catch (Exception e)
		{
			// A failure in either query surfaces as DataNotFoundException, so no partial data is
			// charted.
			throw new DataNotFoundException(e);
		}
		finally
		{
			try
			{
				if(stmt != null)
				{
					stmt.close();
				}
				if(rs != null)
				{
					rs.close();
				}
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs1,ps);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		Map toRet = new LinkedHashMap();
		Map reportData = new HashMap();
		
		// A non-null availMonitor selects an availability path; otherwise the general per-monitor
		// data path runs.
		if(availMonitor != null)
		{		
			Object[] objNames = deviceList.toArray();
			// ReportBuilder's availability methods take the agents as a String array.
			String[] list = Arrays.copyOf(objNames, objNames.length, String[].class);
			List availabilityList = new ArrayList();
			// Maps "Devices Availability" to "DevicesAvailability" and leaves other instance names
			// unchanged.
			availabilityList.add(availMonitor.equals("Devices Availability")?"DevicesAvailability":availMonitor);
			if(availMonitor.equals("DevicesAvailability"))
			{
				new ReportBuilder().getAvailabilityReportData(list,reportData,params,availabilityList);			
			}
			if(availMonitor.equals("Packet_Loss") || availMonitor.equals("ResponseTime"))
			{
				// Builds the quoted instance list for the query: Packet_Loss gives 'Packet_Loss'
				// and ResponseTime gives 'Device'.
				String instance = availMonitor.equals("Packet_Loss") && availMonitor.equals("ResponseTime") ? "'Device','Packet_Loss'":availMonitor.equals("Packet_Loss") ?"'Packet_Loss'":"'Device'";
				new ReportBuilder().getPacketLossAndResponseTimeData(list,reportData,params,instance);	
			}
		}
		else
		{
			reportData = new ReportBuilder().getReportDataInArray(devicesList,monitorsList,params);
		}

		// With no data, toRet stays empty, so the response carries neither chartData nor xyTitles.
		if(!reportData.isEmpty())
		{
			// The Y title comes from whichever key the HashMap iteration yields first.
			Map.Entry<String,String> entry = (Map.Entry<String,String>) reportData.entrySet().iterator().next();
			// A key containing a hyphen is split on " - " and its second part is used, so "Router1
			// - CPU Utilization" gives "CPU Utilization"; otherwise the whole key is used.
			String[] xyTitles = {NmsUtil.GetString("webclient.general.time"), entry.getKey().contains("-")?entry.getKey().split(" - ")[1]:entry.getKey().toString()};
			toRet.put("chartData",reportData);
			toRet.put("xyTitles",xyTitles);	
		}
		
		response.reportData = toRet;
		response.forward = "ShowImage";
		
		// Same chart-type conversion as on the interface path, applied after forward is set.
		List chartTypeList  = Arrays.asList("line", "bar", "area");
		if (chartTypeList.contains(params.loadType)){
			if(response.additionalRespData ==  null){
				response.additionalRespData = new HashMap();
				response.additionalRespData.put("chartType",params.loadType);
				params.loadType = "CustomGraph";
			}
			else{
				response.additionalRespData.put("chartType",params.loadType);
				params.loadType = "CustomGraph";
			}
		}
		return response;		
	}
	
	
	/**
	 * Loads the widget DataObject and copies its time range into widgetResponse. A failure is only
	 * printed, and the edit page is still returned.
	 */
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException
	{
		DataObject widgetDO = null;
		try
		{
			widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInRequest(widgetDO,widgetResponse);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		widgetResponse.setPage("editWidget");
		return widgetResponse;
	}
	/**
	 * Reads the widget rows, overwrites their time range from the request, and persists them; a
	 * DataAccessException becomes a WidgetException.
	 */
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
	{
		try
		{
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate,request);
			DataAccess.update(toUpdate);
		}
		catch (DataAccessException e)
		{
			throw new WidgetException(e);
		}
	}
}
