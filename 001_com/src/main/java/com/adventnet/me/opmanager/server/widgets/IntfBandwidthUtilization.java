/*
 * Renders an interface bandwidth-utilisation graph widget for one interface chosen in the widget
 * settings. generateWidget resolves that interface by name, enforces the customer-site check in SP
 * edition and calls showInterfaceGraph. That method builds the in/out utilisation expression and
 * hands it to setImagePathInRequest, which loads the graph data and stores the image path and
 * series properties as request attributes. For the "v2" API, generateWidget reads those attributes
 * back and getZChartData reshapes them into series lists. showEdit and saveEdit read and write the
 * selected interface, time range and chart type in the widget's stored record.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfGraphsAndCharts;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IntfBandwidthUtilization extends DefaultWidgetDataSource {

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		response.forward="IntfMonitor";
		Properties data = WidgetUtil.getMO(params);
		
		String source = (String) data.get("source");
		String parent=null;
		SnmpInterface obj = null;
		try {
			// If the lookup fails, obj stays null and no graph attributes are set, but timePeriod
			// and name are still stored.
			obj = (SnmpInterface) NmsWrapperUtil.getTopoAPI().getByName(source);
			parent = obj.getParentNode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(obj!=null){
			// In SP edition, an interface whose parent device is outside the selected customer
			// site is reported as missing data.
			if(IT360Util.isSPEdition&&!CustomerSiteHandler.isObjectUnderSelectedCustomerSite(parent)){
				throw new DataNotFoundException();
			}
			showInterfaceGraph(obj, params);
		}
		params.request.setAttribute("timePeriod", params.time.timePeriod); //NO I18N
		params.request.setAttribute("name", source); //NO I18N
		if("v2".equals(params.apiVersion)){
			String graphName = (String) params.request.getAttribute("graphName");
			// graphName and data are the attributes set earlier by showInterfaceGraph and
			// setImagePathInRequest. If no graph data was found, data is absent and getZChartData
			// returns null.
			response.reportData = getZChartData((Properties)params.request.getAttribute("data"), graphName);
			response.additionalRespData = new HashMap(data);
			response.additionalRespData.put("type","Interface");
		}
		try{	
			String widgetAssocID = (String)params.request.getAttribute("wID"); //No I18N
			// chartType is added only when a non-blank wID attribute is present; any exception
			// here is printed and the response is still returned.
			if(widgetAssocID!=null && !widgetAssocID.trim().equals("")){ //No I18N
				response.additionalRespData.put("chartType",WidgetUtil.getAddnlReportParams(Long.valueOf(widgetAssocID))); //No I18N	 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			// timeWindow is set before the time-range helper runs and removed afterwards, along
			// with the two list attributes, so they do not reach the edit view.
			request.setAttribute("timeWindow", "0-24");
			request.setAttribute("chartType",WidgetUtil.getAddnlReportParams(widgetAssocID)); //No I18N
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			if(userName != null){
				request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID(userName));
			}
			else{
				request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID());
			}
			// A customer user only sees the widget's current interface preselected when
			// checkUserAccess confirms access to it.
			if(userName == null || checkUserAccess(widgetAssocID,userName)){
				WidgetUtil.setMOIDsInRequest(widgetAssocID, request);
			}
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            WidgetUtil.setTimeRangeInRequest(widgetDO, request);
            request.removeAttribute("timeWindow");
            request.removeAttribute("timeWindowList");
            request.removeAttribute("timeWindowListValues");
			} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
		return "editIntfGraph";
	}
	
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			WidgetUtil.setTimeRangeInDO(widgetDO, request);
			// new Long on the moID parameter throws NumberFormatException for a missing or
			// non-numeric value; this is not a DataAccessException and is not wrapped.
			WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("moID")));
			WidgetUtil.setChartTypeInDO(widgetDO,request);
			DataAccess.update(widgetDO);
		} catch(DataAccessException e) {
			throw new WidgetException(e);
		}
	}
	
	@Override
	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		return WidgetUtil.isIntfMOIDAccessible(widgetAssocID, userName);
	}
	
	public void showInterfaceGraph(SnmpInterface obj,WidgetParams params) {
		long inSpeed = obj.getIfSpeedIn();
		long outSpeed =obj.getIfSpeedOut();
		String parentNode = obj.getParentNode();
		Hashtable graphDetails = new Hashtable();
		// The graph height is half the widget width, for example width 400 gives height 200.
		graphDetails.put("Height", Integer.toString(params.width/2));
		graphDetails.put("Width", Integer.toString(params.width));
		graphDetails.put("startTimeString", params.time.startTime+"");
		graphDetails.put("endTimeString", params.time.endTime+"");
		graphDetails.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.util"));
		graphDetails.put("util", "true");
		graphDetails.put("inSpeedlong", inSpeed+"");
		graphDetails.put("outSpeedlong", outSpeed+"");
		String[] titles=new String[]{"InUtil","OutUtil"};

		// Utilisation percentage rounded to two places; adding 0.01 to the speed keeps a zero
		// speed from dividing by zero. Example: INOCTETS 1,250,000, DELTATIME 1000 and inSpeed
		// 100,000,000 give 1,250,000/(1000*100,000,000.01)*8*1000*100 ≈ 10.00.
		String exp="round((INOCTETS/(DELTATIME*("+inSpeed+"+0.01)))*8*1000*100,2),round((OUTOCTETS/(DELTATIME*("+outSpeed+"+0.01)))*8*1000*100,2)";

		// The display name is HTML-escaped for the title only; intfName below gets the unescaped
		// name.
		String displayName = obj.getDisplayName().replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		Object[] args = {obj.getName(), displayName};
		params.request.setAttribute("title", MessageFormat.format(NmsUtil.GetString("webclient.widgets.intfgraph.bwutil"), args));

		params.request.setAttribute("source",OpManagerDBUtil.getInstance().getDisplayName(parentNode));
		params.request.setAttribute("intfName",obj.getDisplayName());
		params.request.setAttribute("graphName","BandWidth");
	setImagePathInRequest(params, new Long(obj.getMoID()), exp,titles,graphDetails);
}
	public void setImagePathInRequest(WidgetParams params, Long moID,
			String exp, String[] titles,Hashtable graphDetails) {
		
		
		try {
			PrintWriter out=null;
			boolean isPWriterNeeded = false;
			// A response writer is taken only for requests without an apiKey parameter, and
			// isPWriterNeeded tells the graph builder whether to use it.
			if(params.request.getParameter("apiKey")==null){
				out=params.response.getWriter();
				isPWriterNeeded =true;
			}
			Properties prop = IntfTemplatesDBUtil.getInstance().getGraphProperties(moID, null, exp,titles, params.time.startTime, params.time.endTime, false);
			Properties props=null;
			// Empty properties mean no collected data: then neither FileStr nor data is set.
			if(!prop.isEmpty()){
				props=IntfGraphsAndCharts.getInstance().getIntfAreaGraph(moID, titles, out, params.request.getSession(), graphDetails, prop, isPWriterNeeded, false);
				params.request.setAttribute("FileStr", props.getProperty("FileStr"));
				params.request.setAttribute("data", prop);
			}	
			// prop is the same object stored as the data attribute, so yAxisText added here is
			// what getZChartData later removes as the axis title.
			prop.put("yAxisText", graphDetails.get("yAxisText"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**gets ZChart data from properties*/
	protected Map getZChartData(Properties prop,String graphName)
	{
		if(prop==null)
		{
			return null;
		}
			//returns chartData ==> [ Map(seriesname,data) ]	
			List dataList = new ArrayList();
			// CollectionTime, yAxisText and unit are removed from prop, which changes the caller's
			// object. Times and each series array are read by the same index, so values[i] is
			// paired with times[i].
			List times = Arrays.asList((Long[])prop.remove("CollectionTime"));
			String yAxisText = (String)prop.remove("yAxisText"); //No I18N
			String unit=(String) prop.remove("unit");
			prop.keySet().iterator();
			HashMap newSeriesMap= null;

			List<String> titles = null;
            // graphName selects the series keys read from prop; any name other than Traffic,
            // BandWidth or Errors falls back to the byte-count series.
            if(graphName != null){
            	if(graphName.equals("Traffic"))
					titles = Arrays.asList(new String[]{"InTraffic","OutTraffic"});
            	else if(graphName.equals("BandWidth"))
					titles = Arrays.asList(new String[]{"InUtil","OutUtil"});
				else if(graphName.equals("Errors"))
					titles = Arrays.asList(new String[]{"InErrors","OutErrors","InDiscards","OutDiscards"});
				else
					titles = Arrays.asList(new String[]{"InBytes","OutBytes","TotalBytes"});
			}
			
			for(String seriesName : titles)
			{
				int i=0;
				List seriesData= new ArrayList();

				// Utilisation points are [time, value]; other series carry [time, value formatted
				// with unit, value formatted as a speed].
				if("InUtil".equals(seriesName)||"OutUtil".equals(seriesName)) { //For interface bandwidth chart
					Double[] values = (Double[])prop.get(seriesName);
					for(Double value:values)
					{
						Object[] arr = new Object[2];
						arr[0]=Long.valueOf(times.get(i++).toString());
						arr[1]=value;
						seriesData.add(arr);
					}
				}else { //For the other interface charts
					Double[] values = (Double[])prop.get(seriesName); //No I18N
					for(Double value:values)
					{
						Object[] arr = new Object[3];
						arr[0]=Long.valueOf(times.get(i++).toString());
						arr[1]=APIUtil.getInstance().getFormattedIfSpeed(unit,value);
						arr[2]=OpManagerUtil.getInstance().getFormattedIfSpeed(value.doubleValue());
						seriesData.add(arr);
					}
				}
				newSeriesMap= new HashMap();
				newSeriesMap.put("seriesname", seriesName);
				newSeriesMap.put("data", seriesData);
				dataList.add(newSeriesMap);
			}

			// The result holds chartData (a list of seriesname/data maps), the unit as suffix, and
			// the x and y axis titles.
			Map toRet = new LinkedHashMap();
			toRet.put("chartData", dataList);
			toRet.put("suffix",unit);
			String[] xyTitles = {NmsUtil.GetString("webclient.devices.intftypes.time"), yAxisText};
			toRet.put("xyTitles", xyTitles);
			return toRet;
	
	}
}
