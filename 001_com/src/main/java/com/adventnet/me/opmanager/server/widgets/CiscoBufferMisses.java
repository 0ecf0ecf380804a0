/*
 * Draws a buffer-misses area chart for one router as a dashboard widget, and lets a user pick the
 * router and the time period for it. generateWidget calls drawChart, which builds chart properties
 * from the widget's width and time range, finds the device through WidgetUtil.getMO, and asks
 * OpManagerChartUtil for the graph data. The result goes into the response as series maps for API
 * version v2, or into the request attribute data otherwise. showEdit fills the request with router
 * choices from getDevices and the saved settings. saveEdit writes the chosen period and device
 * back through DataAccess.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CiscoBufferMisses extends DefaultWidgetDataSource{

  @Override
  public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
    WidgetResponse response = new WidgetResponse();

    // Any failure while drawing, checked or runtime, reaches callers as a DataNotFoundException.
    try {
      drawChart(params,response);
    }
    catch (Exception e) {
      throw new DataNotFoundException(e);
    }

    // The forward is set even when drawChart found no data and set neither reportData nor the data
    // attribute.
    response.forward="ShowImage";
    return response;
  }

  private void drawChart(final WidgetParams params,final WidgetResponse response) throws Exception {
    Properties prop = new Properties();
    // Height is half the width with integer division, so a width of 400 gives 400 by 200, and 401
    // also gives a height of 200.
    prop.setProperty("Height", params.width/2+"");
    prop.setProperty("Width", params.width+"");
    prop.setProperty("NewPeriodRanges", "true");
    prop.setProperty("chartType", "AREA");
    prop.setProperty("Type", "AREA");
    prop.setProperty("snapshot", "RouterSnapshot");
    prop.setProperty("startTime",new Long(params.time.startTime).toString());
    prop.setProperty("endTime",new Long(params.time.endTime).toString());
    prop.setProperty("SaveAbsolutes", "true");
    prop.setProperty("graphName","BufferMisses");

    Properties tempProp = WidgetUtil.getMO(params);
    String nameOfTheMO = tempProp.getProperty("source");
    // Outside the SP edition every device is drawn. In the SP edition the device must belong to
    // the selected customer site, or drawChart returns without setting anything.
    if(!IT360Util.isSPEdition || CustomerSiteHandler.isObjectUnderSelectedCustomerSite(nameOfTheMO)){
        String displayNamne = tempProp.getProperty("displayName");
        prop.setProperty("nameOfTheMO",nameOfTheMO);


        String domainRange = params.time.timePeriod;
        String userName = null;
        // Requests that carry no user name use the super admin user for the graph lookup.
        if((userName= params.userName) == null){
          userName = ITOMAAAUtil.getSuperAdminUserName();
        }
        Properties reqProp = new OpManagerChartUtil().getSingleGraphDetails(nameOfTheMO, userName,
                                                               1, domainRange, null, prop,params.request.getSession(),null);
        if(reqProp!=null){
          Object buffMiss=  reqProp.get("BufferMisses");
          // The BufferMisses entry may be the string NODATA instead of a Properties, so the string
          // test runs before the casts and that case is skipped.
          if(buffMiss!=null && !"NODATA".equals(buffMiss.toString()) && ((Properties)buffMiss).get("data")!=null){
            Properties dataProp = (Properties)((Properties)buffMiss).get("data");
            // v2 callers get the series in the response with localized axis titles, which replace
            // the defaults from getZChartData. Other callers get the raw data through the request
            // attribute.
            if("v2".equals(params.apiVersion)){
              Map toRet = getZChartData(dataProp);
              toRet.put("xyTitles", new String[]{NmsUtil.GetString("webclient.devices.intftypes.time"),NmsUtil.GetString("webclient.devices.router.buffermisses")});
              response.reportData = toRet;
              response.additionalRespData = new HashMap(tempProp);
              response.additionalRespData.put("type", "Device");
            }else{
              params.request.setAttribute("data",dataProp);
            }
          }
        }
    }
  }
  
  /**
   * Turns each instance entry of dataProps into a map holding seriesname and data, where data
   * lists [time in millis, value] pairs. Date is parsed with the default report format, and Values
   * is parsed as a double and truncated, so 12.9 becomes 12. Points follow the Properties values
   * order, which is hash order and not time order. A bad date throws ParseException.
   */
  protected Map getZChartData(Properties dataProps) throws ParseException{
	  List<HashMap> dataList = new ArrayList();
	  SimpleDateFormat sdf = ReportUtil.getInstance().getDefaultDateTimeformat();
	  Set<Object> instanceSet = dataProps.keySet();
	  for(Object instance :instanceSet){
		 List<Long[]> seriesData=new ArrayList();
		 Properties data = (Properties)dataProps.get(instance);
		 List temp = new ArrayList();
		 temp.addAll(data.values());
		 HashMap newSeriesMap = new HashMap();
		 for(int i =0,len=temp.size();i<len;i++){
			 Properties valueProp = (Properties) temp.get(i);
			 String date = valueProp.getProperty("Date");
			 String value = valueProp.getProperty("Values");
			 seriesData.add(new Long[]{sdf.parse(date).getTime(),new Double(value).longValue()});
		 }
         newSeriesMap.put("seriesname", instance);
         newSeriesMap.put("data", seriesData);
         dataList.add(newSeriesMap);
	  }
	  
	  Map toRet = new LinkedHashMap();
	  toRet.put("chartData", dataList);
	  String [] xyTitles = new String[]{"Time","Percentage"};
	  toRet.put("xyTitles",xyTitles);
	 
	  return toRet;
  }
  /**
   * The error path prints the exception and still returns the page name. The three time window
   * attributes are removed after setTimeRangeInRequest, so none of them reaches the page from this
   * request.
   */
  @Override
  public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)throws WidgetException{

    try{
      DataObject widgetDO=(DataObject)WidgetUtil.getDeviceSpecificDO(widgetAssocID);
      request.setAttribute("devices",getDevices(request));
      WidgetUtil.setMoIDInRequest(widgetAssocID,request);
      WidgetUtil.setTimeRangeInRequest(widgetDO,request);
      request.removeAttribute("timeWindow");
      request.removeAttribute("timeWindowListValues");
      request.removeAttribute("timeWindowList");

    }catch(Exception e){e.printStackTrace();}

    return "editLastNHours";
  }

  /**
   * Stores the period in the ReportDefaultTimePeriod row, creating it with a fixed 0-24 window
   * when it is absent, and then writes the whole DataObject in one update. A missing or
   * non-numeric deviceID makes new Long throw NumberFormatException, which is not caught here.
   */
  @Override
  public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)throws WidgetException{
    try{
    String timePeriod=request.getParameter("time");
     DataObject widgetDO=(DataObject)WidgetUtil.getDeviceSpecificDO(widgetAssocID);
     Row timeRow =widgetDO.getRow("ReportDefaultTimePeriod");
     if(timeRow != null){
       timeRow.set("TIMEPERIOD", timePeriod);
       widgetDO.updateRow(timeRow);
     }else{
       timeRow = new Row("ReportDefaultTimePeriod");
       timeRow.set("REPORTID", widgetAssocID);
       timeRow.set("TIMEPERIOD", timePeriod);
       timeRow.set("TIMEWINDOW", "0-24");
       widgetDO.addRow(timeRow);

     }
     WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID,new Long(request.getParameter("deviceID")));
     DataAccess.update(widgetDO);
    }catch(DataAccessException e){
      throw new WidgetException(e);
    }

  }
  
  @Override
  public boolean checkUserAccess(Long widgetAssocID,String userName){
   return WidgetUtil.isMOIDAccessible(widgetAssocID,userName);
}

  /**
   * Returns router MOIDs mapped to display names, in managed-object-name order kept by the
   * LinkedHashMap. For a customer user, the extra joins keep only routers in groups of business
   * views mapped to that login, with the name bound as the single parameter. A MOID found through
   * several views keeps one key. On any error the map built so far is returned, possibly empty.
   */
  private Map getDevices(HttpServletRequest req){
    Map toReturn = new LinkedHashMap();
    ResultSet rs=null;
    PreparedStatement ps = null;
    try{
    StringBuffer query = new StringBuffer();
    query.append("select mo.MOID,mo.DISPLAYNAME from ManagedObject mo inner join OpManagerObject oo on mo.NAME=oo.NAME inner join CategoryDefinition cd on cd.CATEGORYNAME=oo.CATEGORY and cd.CATEGORYNAME = 'Router' ");
    
    String userName = WidgetUtil.getUserNameIfCustomer(req);
    if(userName != null){
    	query.append(" inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
    }
    
    query.append(" order by mo.NAME");
    
    OpManagerLogger.printLog(4, "getDevices(request) query: \n"+query);
    NmsUtil.relapi.getConnectionPool();
    java.sql.Connection conn = ConnectionPool.getInstance().getRestAPIConnection();
    ps = conn.prepareStatement(query.toString());
    
    if(userName != null){
      ps.setString(1, userName);
    }
    
    rs=NmsUtil.relapi.executeQuery(ps);
    while(rs.next()){
      toReturn.put(rs.getObject(1),rs.getString(2));
    }

    }catch(Exception e){e.printStackTrace();}finally{try{  if(rs != null){ rs.close();}if(ps != null){ ps.close();}}catch(Exception e){}}


    return toReturn;
  }


  }
