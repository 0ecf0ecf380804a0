/*
 * Serves the storage top-N data both as a report and as a dashboard widget, with both paths
 * passing through getData, which delegates to TopNStorageReport. showEdit loads the widget's
 * DataObject and copies its range, time period and, for the RAID capacity widget, coloring values
 * into request attributes for the edit view. saveEdit reads the matching request parameters back
 * into ReportDefaultRange and ReportDefaultTimePeriod rows, creating them when absent, writes
 * everything in one update, then removes the widget from the report cache.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.reports.TopNStorageReport;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpStorWidgets extends DefaultWidgetDataSource implements ReportDataSource {
    
    /**
     * Header strings are resolved once, when the instance is constructed, not on each report.
     */
    private String[] localisedColumnNames = {
        NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"),
        NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue")
    };
    
    @Override
    public ReportResponse generateReport(ReportParams params) throws com.adventnet.me.opmanager.server.reports.DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "deviceList";
        toRet.reportData = getData(params);
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        return toRet;

    }

    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        toRet.reportData = getData(params);
        // The same data object is also exposed to the forwarded view as the "ReportObject" request
        // attribute.
        params.request.setAttribute("ReportObject", toRet.reportData);

        WidgetUtil.setColoringValuesInMap(params, toRet);

        toRet.forward = "OpStorWidgets";
        return toRet;
    }

    /**
     * Any exception from the report is logged and null is returned, since dataList is only
     * assigned when getData succeeds.
     */
    private Object getData(ReportParams params) {
        TopNStorageReport ops = null;
        List dataList = null;
        try {
            OpManagerLogger.printLog(1, "[OpStorWidgets - getData] Widget data fetched for => " + WidgetUtil.getWidgetName("" + params.reportID));
            ops = new TopNStorageReport();
            dataList = ops.getData(params);
            return dataList;

        } catch (Exception e) {
            e.printStackTrace();
            OpManagerLogger.printLog(1, "OpStor - Widget : " + params.name + ", could not show this widget data :" + e.getMessage());
            return dataList;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource#showEdit(java.lang.Long, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {   
    	try {
    		DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));

    		Row widgetRow = widgetDO.getRow("Widget");
    		Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
    		Row tempRow = null;

    		// For range-based widgets, the stored RANGETYPE goes to "show" and RANGEVALUE to
    		// "showOnly". Without a stored row the defaults are the Integer 10 and the string "1".
    		if((Boolean) widgetRow.get("RANGEBASED")){
    			ReportUtil.getInstance();
    			request.setAttribute("topLists",ReportUtil.topList);
    			tempRow = widgetDO.getRow("ReportDefaultRange");
    			if(tempRow != null){
    				request.setAttribute("show",tempRow.get("RANGETYPE").toString());
    				request.setAttribute("showOnly",tempRow.get("RANGEVALUE").toString());
    			} else {
    				request.setAttribute("show", 10);
    				request.setAttribute("showOnly", "1");
    			}
    		}

    		if((Boolean) widgetRow.get("TIMEBASED")){	
    			// Display labels, index-aligned with timeList below: timeList[i] is the stored key
    			// for label i. Both arrays must change together at the same position.
    			String[] timeListValue = {NmsUtil.GetString("webclient.reports.timeframe.last1hr"),
						NmsUtil.GetString("webclient.reports.timeframe.last2hrs"),
						NmsUtil.GetString("webclient.reports.timeframe.last4hrs"),
						NmsUtil.GetString("webclient.reports.timeframe.last6hrs"), 
						NmsUtil.GetString("webclient.reports.timeframe.last12hrs"),
						NmsUtil.GetString("webclient.reports.timeframe.last24hrs"),
						NmsUtil.GetString("webclient.reports.topN.today"),
						NmsUtil.GetString("webclient.reports.topN.yesterday"),
						NmsUtil.GetString("webclient.reports.timeframe.thisweek"),
						NmsUtil.GetString("webclient.reports.timeframe.lastweek"),
						NmsUtil.GetString("webclient.reports.timeframe.thismonth"),
						NmsUtil.GetString("webclient.reports.topN.last7days"),
						NmsUtil.GetString("webclient.reports.topN.last30days"),
						NmsUtil.GetString("webclient.reports.timeframe.lastmonth") };

    			String[] timeList = { "onehour", "twohours", "fourhours", "sixhours", "twelvehours", 
	            "twfourhours", "Today", "Yesterday", "thisweek", "lastweek", "thismonth", "Last_7_Days", "Last_30_Days", "Last_Month"};

    			request.setAttribute("timeLists", timeList);
    			request.setAttribute("timeListValues",timeListValue);

    			tempRow = widgetDO.getRow("ReportDefaultTimePeriod");
    			if(tempRow != null){
    				request.setAttribute("time",tempRow.get("TIMEPERIOD").toString());
    			} else {
    				// The default "twfourhours" is the key paired with the last-24-hours label.
    				request.setAttribute("time", "twfourhours");
    			}   
    		}
    		// Only the RAID capacity utilization widget has coloring thresholds to edit.
    		if(widgetRow.get("WIDGETNAME").equals("widget.opstor.name.raid.capacity.utilization")){
    			WidgetUtil.setColoringValuesInRequest(widgetDO, request);
    		}
    		return "editOverNUtilColor";// NO I18N
    	} catch (DataAccessException e) {
    		throw new WidgetException(e);
    	}
    }

    /*
     * (non-Javadoc)
     * @see com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource#saveEdit(java.lang.Long, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            Row widgetRow = widgetDO.getRow("Widget");//No I18N
            Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");//No I18N

            if((Boolean) widgetRow.get("RANGEBASED")){
                // Here the "showOnly" parameter is stored as RANGETYPE and "show" as RANGEVALUE. A
                // missing or non-numeric parameter throws NumberFormatException, which this method
                // does not catch.
                Row repDefRangeRow = widgetDO.getRow("ReportDefaultRange",widgetAssocRow);//No I18N
                if(repDefRangeRow != null){
                    repDefRangeRow.set("RANGETYPE", Integer.valueOf(request.getParameter("showOnly")));
                    repDefRangeRow.set("RANGEVALUE", Integer.valueOf(request.getParameter("show")));
                    widgetDO.updateRow(repDefRangeRow);
                } else {
                    // A new row is keyed by the "widgetID" request parameter rather than by
                    // widgetAssocID.
                    repDefRangeRow = new Row("ReportDefaultRange");
                    repDefRangeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                    repDefRangeRow.set("RANGETYPE", Integer.valueOf(request.getParameter("showOnly")));
                    repDefRangeRow.set("RANGEVALUE", Integer.valueOf(request.getParameter("show")));
                    widgetDO.addRow(repDefRangeRow);
                }
            }

            if((Boolean) widgetRow.get("TIMEBASED")){
                Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod",widgetAssocRow);// No I18N
                if(repDefTimeRow != null){
                    repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                    widgetDO.updateRow(repDefTimeRow);
                }else {
                    repDefTimeRow = new Row("ReportDefaultTimePeriod");
                    repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                    repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                    widgetDO.addRow(repDefTimeRow);
                }
                
            } // use the widgetid to update or delete the cache. 
            if(widgetRow.get("WIDGETNAME").equals("widget.opstor.name.raid.capacity.utilization")){	
            	WidgetUtil.setColoringValuesInDO(widgetDO, request);
            }
            // A single update writes all rows added or changed above.
            DataAccess.update(widgetDO);
            try{
                // A cache failure is only logged; the saved settings remain, and the cache may
                // still hold the old output.
                OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
            }catch(Exception exception) {
                OpManagerLogger.printLog(1, "WidgetID/ReportID : "+widgetAssocID+" could not delete this widgetID from the cache :"+exception.getMessage());
            }
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
}
