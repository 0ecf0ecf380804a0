/*
 * Serves a dashboard widget that shows storage capacity usage, plus the form for editing its
 * defaults. generateWidget asks a forecast report first for a current-value query string and then
 * for usage data under the graph name "Capacity Utilization", and forwards to "OpStorWidgets".
 * showEdit loads the widget's stored DataObject and exposes any saved range and time-period
 * defaults as request attributes. saveEdit loads the same DataObject, writes the submitted values
 * into it, persists it, and then evicts the widget from the report cache. Persistence failures
 * become WidgetException.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.StorageForecastReport;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StorageForecastWidget extends DefaultWidgetDataSource {

	/**
	 * Returns true without reading either ID or adding anything to toWrite.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite){
		return true;
	}

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

		WidgetResponse toRet = new WidgetResponse();

			StorageForecastReport obj = new StorageForecastReport();
			// A fresh map replaces params.addnlParams, so anything the caller put there is dropped
			// and the report sees only graphName.
			params.addnlParams = new HashMap<>();
			params.addnlParams.put("graphName", "Capacity Utilization");
			// The query string is built first and then passed, with the same params, to
			// getUsageData, so this call must come before that one.
			String queryString = obj.getQueryStringForCurVal(params);
			toRet.reportData = obj.getUsageData(queryString, params);
			toRet.forward = "OpStorWidgets";
		return toRet;
	}

	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try{
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			Row widgetRow = widgetDO.getRow("Widget");
			Row widgetAssociationRow = widgetDO.getRow("WidgetAssociation");
			Row tempRow=null;
			if((Boolean)widgetRow.get("RANGEBASED")){
				// The returned instance is discarded; only the static topList is read next.
				ReportUtil.getInstance();
				request.setAttribute("topLists",ReportUtil.topList);
				tempRow = widgetDO.getRow("ReportDefaultRange");
				if(tempRow!=null){
					request.setAttribute("show",tempRow.get("RANGETYPE").toString());
					request.setAttribute("showOnly",tempRow.get("RANGEVALUE").toString());
				}else{
					// With no saved range row, the form starts at show 10 and showOnly "1".
					request.setAttribute("show",10);
					request.setAttribute("showOnly","1");
				}
			}
			if((Boolean)widgetRow.get("TIMEBASED")){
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
						NmsUtil.GetString("webclient.reports.timeframe.lastmonth")
				};
				// Keys match the fourteen labels above by position, so both arrays must change
				// together; index 5, "twfourhours", pairs with the last24hrs label.
				String[] timeList = {"onehour",
						"twohours",
						"fourhours",
						"sixhours",
						"twelvehours",
						"twfourhours",
						"Today",
						"Yesterday",
						"thisweek",
						"lastweek",
						"thismonth",
						"Last_7_Days",
						"Last_30_Days",
						"Last_Month"
				};
				request.setAttribute("timeLists",timeList);
				request.setAttribute("timeListValues",timeListValue);
				tempRow = widgetDO.getRow("ReportDefaultTimePeriod");
				if(tempRow !=null){
					request.setAttribute("time",tempRow.get("TIMEPERIOD").toString());
				}else{
					// Without a saved time-period row, the 24-hour key is preselected.
					request.setAttribute("time","twfourhours");
				}
			}
			return "editStorageForecast";
		}catch(DataAccessException e){
			throw new WidgetException(e);
		}
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try{
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			Row widgetRow = widgetDO.getRow("Widget");
			Row widgetAssociationRow = widgetDO.getRow("WidgetAssociation");
			if((Boolean)widgetRow.get("RANGEBASED")){
				Row repDefRangeRow = widgetDO.getRow("ReportDefaultRange",widgetAssociationRow);
				if (repDefRangeRow!=null){//gonna update
					// Both parameters must parse as ints; otherwise NumberFormatException escapes
					// this method before anything is persisted.
					repDefRangeRow.set("RANGETYPE",Integer.valueOf(request.getParameter("showOnly")));
					repDefRangeRow.set("RANGEVALUE",Integer.valueOf(request.getParameter("show")));
					widgetDO.updateRow(repDefRangeRow);
				}
				else{ // populate new row add
					repDefRangeRow = new Row("ReportDefaultRange");
					// A new row is keyed by the "widgetID" parameter, which must parse as a long.
					repDefRangeRow.set("REPORTID",Long.valueOf(request.getParameter("widgetID")));
					repDefRangeRow.set("RANGETYPE",Integer.valueOf(request.getParameter("showOnly")));
					repDefRangeRow.set("RANGEVALUE",Integer.valueOf(request.getParameter("show")));
					widgetDO.addRow(repDefRangeRow);
				}
			}
			if((Boolean)widgetRow.get("TIMEBASED")){
				Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod",widgetAssociationRow);
				if (repDefTimeRow!=null){//gonna update
					repDefTimeRow.set("TIMEPERIOD",request.getParameter("time"));
					widgetDO.updateRow(repDefTimeRow);
				}
				else{ // populate new row add
					repDefTimeRow = new Row("ReportDefaultTimePeriod");
					repDefTimeRow.set("REPORTID",Long.valueOf(request.getParameter("widgetID")));
					repDefTimeRow.set("TIMEPERIOD",request.getParameter("time"));
					widgetDO.addRow(repDefTimeRow);
				}
			}
			// Rows updated or added in either branch are written in this one call.
			DataAccess.update(widgetDO);
			try {
				// Eviction runs only after the update succeeds; a failure here is logged and the
				// save still completes.
				OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
			} catch (Exception E) {
				OpManagerLogger.printLog(1,"WidgetID/ReportID : "+widgetAssocID+" could not delete this widgetID from the cache :"+E.getMessage());
			}
		}catch(DataAccessException e) {
			throw new WidgetException(e);
		}

	}
}
