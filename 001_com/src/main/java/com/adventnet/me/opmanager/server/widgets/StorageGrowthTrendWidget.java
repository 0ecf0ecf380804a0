/*
 * Serves a dashboard widget that plots storage growth, plus the form for editing its defaults.
 * generateWidget hands params, carrying the graph name "Capacity Utilization" and a 30-day
 * forecast horizon, to a growth trend report and forwards its data to "OpStorWidgets". showEdit
 * reads the widget's stored DataObject and puts any saved range and time-period defaults, or fixed
 * fallbacks, into request attributes for the "editStorageGrowthTrend" form. saveEdit writes the
 * submitted values back through the same DataObject and then drops the widget from the report
 * cache.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.GrowthTrendReport;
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

public class StorageGrowthTrendWidget extends DefaultWidgetDataSource {

	/**
	 * Always returns true and leaves toWrite unchanged.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite){
		return true;
	}

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

		WidgetResponse toRet = new WidgetResponse();

		// Any existing addnlParams map is replaced, so only these two entries reach the report.
		params.addnlParams = new HashMap<>();
		params.addnlParams.put("graphName", "Capacity Utilization");
		// The horizon is passed as the string "30", not as a number.
		params.addnlParams.put("noOfDaysToForeCast", "30");
		GrowthTrendReport obj = new GrowthTrendReport();
		toRet.reportData = obj.getData(params);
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
				ReportUtil.getInstance();
				// ReportUtil.getInstance() is called just before this read of the static topList,
				// and its result is unused.
				request.setAttribute("topLists",ReportUtil.topList);
				tempRow = widgetDO.getRow("ReportDefaultRange");
				// The range row is taken from the DataObject without matching it to the
				// association row, unlike in saveEdit.
				if(tempRow!=null){
					request.setAttribute("show",tempRow.get("RANGETYPE").toString());
					request.setAttribute("showOnly",tempRow.get("RANGEVALUE").toString());
				}else{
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
				// Each key sits at the same index as its label above; "Last_7_Days" at index 11
				// pairs with the last7days label.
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
					request.setAttribute("time","twfourhours");
				}
			}
			// Returned even when neither flag is set, in which case no list attributes are added.
			return "editStorageGrowthTrend";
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
				// Looked up against the WidgetAssociation row; a null result leads to inserting a
				// new row.
				Row repDefRangeRow = widgetDO.getRow("ReportDefaultRange",widgetAssociationRow);
				if (repDefRangeRow!=null){//gonna update
					// A missing or non-numeric parameter makes Integer.valueOf throw
					// NumberFormatException, which is not wrapped in WidgetException.
					repDefRangeRow.set("RANGETYPE",Integer.valueOf(request.getParameter("showOnly")));
					repDefRangeRow.set("RANGEVALUE",Integer.valueOf(request.getParameter("show")));
					widgetDO.updateRow(repDefRangeRow);
				}
				else{ // populate new row add
					repDefRangeRow = new Row("ReportDefaultRange");
					repDefRangeRow.set("REPORTID",Long.valueOf(request.getParameter("widgetID")));
					repDefRangeRow.set("RANGETYPE",Integer.valueOf(request.getParameter("showOnly")));
					repDefRangeRow.set("RANGEVALUE",Integer.valueOf(request.getParameter("show")));
					widgetDO.addRow(repDefRangeRow);
				}
			}
			if((Boolean)widgetRow.get("TIMEBASED")){
				Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod",widgetAssociationRow);
				if (repDefTimeRow!=null){//gonna update
					// The submitted time key is stored as given, without checking it against
					// timeList.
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
			// Commits the staged row changes; a DataAccessException here is rethrown as
			// WidgetException and the cache is left alone.
			DataAccess.update(widgetDO);
			try {
				OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
			} catch (Exception E) {
				// The failure is logged at level 1; cache trouble never fails a save that has
				// already been persisted.
				OpManagerLogger.printLog(1,"WidgetID/ReportID : "+widgetAssocID+" could not delete this widgetID from the cache :"+E.getMessage());
			}
		}catch(DataAccessException e) {
			throw new WidgetException(e);
		}

	}
}
