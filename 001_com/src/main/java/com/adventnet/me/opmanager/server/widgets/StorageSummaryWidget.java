/*
 * Serves a dashboard widget listing RAID details for the requesting user, plus the form for
 * editing its defaults. generateWidget pairs seven localized column headers with rows fetched by
 * user name through a summary report DAO, and forwards to "OpStorWidgets". showEdit reads the
 * widget's stored DataObject and exposes saved or fallback range and time-period defaults as
 * request attributes for "editStorageSummary". saveEdit writes submitted values into that
 * DataObject, persists it, and then evicts the widget from the report cache.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opstor.integration.dao.report.SummaryReportDao;
import com.me.opstor.integration.dao.report.SummaryReportDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StorageSummaryWidget extends DefaultWidgetDataSource {

	/**
	 * Seven header labels, looked up through NmsUtil.GetString when each instance is created
	 * rather than on every generateWidget call.
	 */
	private String[] raidColumn = {NmsUtil.GetString("webclient.reports.tags.DeviceName"),
			NmsUtil.GetString("webclient.map.actions.displayname"),
			NmsUtil.GetString("webclient.report.noofdrives"), 
			NmsUtil.GetString("webclient.report.systemcapacity"), 
			NmsUtil.GetString("webclient.report.configcapacity"),
			NmsUtil.GetString("webclient.report.usedcapacity"), 
			NmsUtil.GetString("webclient.report.freecapacity")};
	/**
	 * Returns true and writes nothing to toWrite.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite){
		return true;
	}

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

		WidgetResponse toRet = new WidgetResponse();

		// The labels are copied into an ArrayList so the response gets a resizable list that does
		// not write through to raidColumn, as a list from Arrays.asList alone would.
		toRet.headers=new ArrayList<>(Arrays.asList(raidColumn));
		// Only params.userName reaches the data query; stored range and time settings play no part
		// in this widget's data.
		toRet.reportData=getData(params);
		toRet.forward = "OpStorWidgets";
		return toRet;
	}

	/**
	 * A new DAO is created on each call, and its getRaidDetails result is returned unchanged as a
	 * raw List.
	 */
	public List getData(WidgetParams params){
		SummaryReportDao summaryReportDao = new SummaryReportDaoImpl();
		List data = summaryReportDao.getRaidDetails(params.userName);
		return data;
	}

	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try{
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			Row widgetRow = widgetDO.getRow("Widget");
			Row widgetAssociationRow = widgetDO.getRow("WidgetAssociation");
			Row tempRow=null;
			// Range attributes are set only when RANGEBASED is true; topList comes from a static
			// field after ReportUtil.getInstance() is called.
			if((Boolean)widgetRow.get("RANGEBASED")){
				ReportUtil.getInstance();
				request.setAttribute("topLists",ReportUtil.topList);
				tempRow = widgetDO.getRow("ReportDefaultRange");
				if(tempRow!=null){
					request.setAttribute("show",tempRow.get("RANGETYPE").toString());
					request.setAttribute("showOnly",tempRow.get("RANGEVALUE").toString());
				}else{
					// Fallback values when no range row is stored: show 10 as an Integer and
					// showOnly "1" as a String.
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
				// Keys match the labels above by index, fourteen each; "Today" at index 6 pairs
				// with the today label.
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
					// The key preselected when no time-period row exists, matching the last24hrs
					// label.
					request.setAttribute("time","twfourhours");
				}
			}
			return "editStorageSummary";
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
					// Request values are parsed with Integer.valueOf; a null or non-numeric one
					// throws NumberFormatException out of saveEdit before the DataObject is
					// written.
					repDefRangeRow.set("RANGETYPE",Integer.valueOf(request.getParameter("showOnly")));
					repDefRangeRow.set("RANGEVALUE",Integer.valueOf(request.getParameter("show")));
					widgetDO.updateRow(repDefRangeRow);
				}
				else{ // populate new row add
					repDefRangeRow = new Row("ReportDefaultRange");
					// A new row takes its REPORTID from the "widgetID" parameter, not from
					// widgetAssocID.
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
			// One update persists every row changed or added above.
			DataAccess.update(widgetDO);
			try {
				// The widget is evicted only after a successful update; errors are logged with the
				// ID and swallowed.
				OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
			} catch (Exception E) {
				OpManagerLogger.printLog(1,"WidgetID/ReportID : "+widgetAssocID+" could not delete this widgetID from the cache :"+E.getMessage());
			}
		}catch(DataAccessException e) {
			throw new WidgetException(e);
		}

	}
}
