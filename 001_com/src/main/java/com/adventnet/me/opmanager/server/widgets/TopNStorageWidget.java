/*
 * Serves a top-N storage widget. generateWidget asks TopNStorageReport for rows, turns each
 * non-empty row's first six columns into a keyed map, stores the list as report data and as a
 * request attribute, and applies coloring. showEdit fills range, time and, for the RAID capacity
 * widget, coloring attributes from the stored widget rows. saveEdit writes those settings back,
 * persists them, and then evicts the widget from the report cache.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.TopNStorageReport;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TopNStorageWidget extends DefaultWidgetDataSource {

    /* (non-Javadoc)
     * @see com.adventnet.me.opmanager.server.widgets.WidgetDataSource#copyAs(java.lang.Object, java.lang.Object, com.adventnet.persistence.DataObject)
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        // Reports success without writing anything into toWrite.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.adventnet.me.opmanager.server.widgets.WidgetDataSource#generateWidget
     * (com.adventnet.me.opmanager.server.widgets.WidgetParams)
     */
    @Override
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {
    	WidgetResponse toRet = new WidgetResponse();
        
        List dataList = new ArrayList();
       // Marks the call as a widget data request for TopNStorageReport.getData. This changes the
       // shared params, so the flag stays set for any later user of the same object.
       params.parameterMap.put("isWidgetDataRequest", true);
        TopNStorageReport ops= new TopNStorageReport();
        
        List dataMap =  ops.getData(params);
        
        // A null result leaves dataList empty, so the widget renders with no rows instead of
        // failing.
        if(dataMap !=null) {
       for (int i = 0; i < dataMap.size(); i++)
		{
			// Each row is positional: index 0 is name, 1 displayName, 2 instanceName, 3 min, 4 max
			// and 5 value. Empty rows are skipped.
			List list = (List) dataMap.get(i);
			if(list.size()>0)
			{
			HashMap tempMap = new HashMap();
			tempMap.put("name", list.get(0));
			tempMap.put("displayName", list.get(1));
			tempMap.put("instanceName", list.get(2));
			tempMap.put("min", list.get(3));
			tempMap.put("max", list.get(4));
			tempMap.put("value", list.get(5));
			dataList.add(tempMap);
			}
		}
       }
        toRet.reportData=dataList;
        // The same list is exposed to the view as "ReportObject" before coloring values are added
        // to the response.
        params.request.setAttribute("ReportObject", (List)toRet.reportData);
		WidgetUtil.setColoringValuesInMap(params, toRet);
        toRet.forward="OpStorWidgets";
        return toRet;
	}

    

    /* (non-Javadoc)
     * @see com.adventnet.me.opmanager.server.widgets.WidgetDataSource#showEdit(java.lang.Long, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            Row widgetRow = widgetDO.getRow("Widget");
            widgetDO.getRow("WidgetAssociation");
            Row tempRow = null;
            // Range-based widgets get the top-N choices. They default to show 10 and showOnly "1"
            // when no ReportDefaultRange row is stored.
            if (((Boolean) widgetRow.get("RANGEBASED")).booleanValue()) {
                ReportUtil.getInstance();
                request.setAttribute("topLists", ReportUtil.topList);
                tempRow = widgetDO.getRow("ReportDefaultRange");
                if (tempRow != null) {
                    request.setAttribute("show", tempRow.get("RANGETYPE").toString());
                    request.setAttribute("showOnly", tempRow.get("RANGEVALUE").toString());
                }
                else {
                    request.setAttribute("show", 10);
                    request.setAttribute("showOnly", "1");
                }
            }
            if (((Boolean) widgetRow.get("TIMEBASED")).booleanValue()) {
                String[] timeListValue;
                // Keys and localized labels are parallel arrays of 14 entries each, matched by
                // index.
                String[] timeList =
                    new String[] { "onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today", "Yesterday",
                            "thisweek", "lastweek", "thismonth", "Last_7_Days", "Last_30_Days", "Last_Month" };

                    timeListValue =
                                new String[] { NmsUtil.GetString("webclient.reports.timeframe.last1hr"),
                                        NmsUtil.GetString("webclient.reports.timeframe.last2hrs"),
                                        NmsUtil.GetString("webclient.reports.timeframe.last4hrs"),
                                        NmsUtil.GetString("webclient.reports.timeframe.last6hrs"),
                                        NmsUtil.GetString("webclient.reports.timeframe.last12hrs"),
                                        NmsUtil.GetString("webclient.reports.timeframe.last24hrs"),
                                        NmsUtil.GetString("webclient.reports.topN.today"), NmsUtil.GetString("webclient.reports.topN.yesterday"),
                                        NmsUtil.GetString("webclient.reports.timeframe.thisweek"),
                                        NmsUtil.GetString("webclient.reports.timeframe.lastweek"),
                                        NmsUtil.GetString("webclient.reports.timeframe.thismonth"),
                                        NmsUtil.GetString("webclient.reports.topN.last7days"),
                                        NmsUtil.GetString("webclient.reports.topN.last30days"),
                                        NmsUtil.GetString("webclient.reports.timeframe.lastmonth") };		
                request.setAttribute("timeLists", timeList);
                request.setAttribute("timeListValues", timeListValue);
                // Without a stored period, the edit form preselects "twfourhours".
                tempRow = widgetDO.getRow("ReportDefaultTimePeriod");
                if (tempRow != null) {
                    request.setAttribute("time", tempRow.get("TIMEPERIOD").toString());
                } else {
                    request.setAttribute("time", "twfourhours");
                }
            }
           // Only the RAID capacity utilization widget carries coloring thresholds in its edit
           // form.
           if(widgetRow.get("WIDGETNAME").equals("widget.opstor.name.raid.capacity.utilization")){
					WidgetUtil.setColoringValuesInRequest(widgetDO,request);
           		}           
            return "editOverNUtilColor";
        }
        catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.adventnet.me.opmanager.server.widgets.WidgetDataSource#saveEdit(java.lang.Long, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // Integer.valueOf on show and showOnly, and Long.valueOf on widgetID, throw
            // NumberFormatException on missing or non-numeric input. Only DataAccessException is
            // wrapped as a WidgetException.
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            Row widgetRow = widgetDO.getRow("Widget");
            Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
            if (((Boolean) widgetRow.get("RANGEBASED")).booleanValue()) {
                Row repDefRangeRow = widgetDO.getRow("ReportDefaultRange", widgetAssocRow);
                if(repDefRangeRow != null){
                    repDefRangeRow.set("RANGETYPE",Integer.valueOf(request.getParameter("showOnly")));
                    repDefRangeRow.set("RANGEVALUE",Integer.valueOf(request.getParameter("show")));
                    widgetDO.updateRow(repDefRangeRow);
                }else{
                    repDefRangeRow = new Row("ReportDefaultRange");
                    repDefRangeRow.set("REPORTID",Long.valueOf(request.getParameter("widgetID")));
                    repDefRangeRow.set("RANGETYPE",Integer.valueOf(request.getParameter("showOnly")));
                    repDefRangeRow.set("RANGEVALUE",Integer.valueOf( request.getParameter("show")));
                    widgetDO.addRow(repDefRangeRow);
                }
            }

            if (((Boolean) widgetRow.get("TIMEBASED")).booleanValue()) {
                Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
                if (repDefTimeRow != null) {
                    repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                    widgetDO.updateRow(repDefTimeRow);
                }
                else {
                    repDefTimeRow = new Row("ReportDefaultTimePeriod");
                    repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                    repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                    widgetDO.addRow(repDefTimeRow);
                }
            }
            if(widgetRow.get("WIDGETNAME").equals("widget.opstor.name.raid.capacity.utilization")){
				WidgetUtil.setColoringValuesInDO(widgetDO,request);
            }            
            // Settings are persisted before the cache entry is removed, so the next render reads
            // the new values. A cache failure is only logged and does not undo the saved settings.
            DataAccess.update(widgetDO);
            try{
                OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
            } 
            catch(Exception e) {
                OpManagerLogger.printLog(1,"WidgetID/ReportID : "+widgetAssocID + " could not delete this widgetID from the cache :"+e.getMessage());
            }
        }
        catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
}
