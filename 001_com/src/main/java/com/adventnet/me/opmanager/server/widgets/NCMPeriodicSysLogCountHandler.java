/*
 * Serves a dashboard widget charting syslog message counts over the report's time window, read
 * from the SyslogMSGCount table. As with other collector-side widgets, a cached WidgetResponse for
 * the report ID is returned first unless reqFrm is "cServ". Otherwise the ReportParams overload of
 * getData turns the start and end milliseconds into Timestamps, queries rows in that range through
 * the Timestamp overload, and wraps the single series with localized axis titles. showEdit and
 * saveEdit read and write the widget's ReportDefaultTimePeriod row.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMPeriodicSysLogCountHandler extends LastNHoursValues{
	
	protected String widgetForward = "NCMWidget";
	private static final Logger LOGGER = Logger.getLogger(NCMPeriodicSysLogCountHandler.class.getName());
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

	    if (NFAEEUtil.getInstance().isCollectorServer() && !"cServ".equalsIgnoreCase(params.request.getParameter("reqFrm"))) {
		      OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
		      
		      WidgetResponse cachedRep = (WidgetResponse)reportCache.getObject(params.reportID);
		      if(cachedRep != null){
		    	  LOGGER.log(Level.SEVERE,"[MonitorsNodeReport]::"+params.reportID+"::cache response is "+cachedRep.reportData);
		    	  return cachedRep;
		      }
		    }
	        WidgetResponse toRet = new WidgetResponse();
	        toRet.forward = widgetForward;
	        toRet.reportData = getData(params);
	        return toRet;
	}

	/**
	 * Returns a map with "chartData", a list holding one series map with "seriesname" and "data",
	 * and "xyTitles", which holds the time and event-count labels. A failed title lookup becomes
	 * DataNotFoundException.
	 */
	private HashMap<String, Object> getData(ReportParams params) throws DataNotFoundException {

		long startTime = params.time.startTime;
		long endTime = params.time.endTime;
		Timestamp t1 = new Timestamp(startTime);
		Timestamp t2 = new Timestamp(endTime);

		List<HashMap<String, Object>> dataList = getData(t1,t2);

		String[] xyTitles = new String[2];

		try {
			xyTitles[0] = I18N.getMsg("webclient.general.time", new Object[]{});
			xyTitles[1] = I18N.getMsg("webclient.common.widgets.eventcount", new Object[]{});
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.printLog(1, "NCM config Widget Exception:::" +e);
			throw new DataNotFoundException();
		}
		HashMap<String, Object> toRet = new HashMap<String, Object>();
		toRet.put("chartData", dataList);
		toRet.put("xyTitles", xyTitles);
		return toRet;
	}

	/**
	 * Each point is a two-element list [UPDATEDAT in epoch milliseconds, COUNT]. For example, a
	 * row with COUNT 42 yields [its time in ms, 42]. The series map is added only after the query
	 * succeeds, so any exception, including a ClassCastException from the casts below, leaves an
	 * empty list.
	 */
	private List<HashMap<String, Object>> getData(Timestamp startTime, Timestamp endTime) {
		List<HashMap<String, Object>> toRet = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		ArrayList<ArrayList<Long>> dataList = new ArrayList<ArrayList<Long>>();
		try {
			map.put("seriesname", I18N.getMsg("webclient.widgets.syslogMsgCount", new Object[]{}));
			SelectQuery sq = new SelectQueryImpl(new Table("SyslogMSGCount"));
			sq.addSelectColumn(new Column("SyslogMSGCount", "*"));
			// Rows come back sorted on UPDATEDAT, so the points are added in that order.
			sq.addSortColumn(new SortColumn(new Column("SyslogMSGCount","UPDATEDAT"),true));
			// UPDATEDAT is bounded below by the start time and above by the end time.
			sq.setCriteria(new Criteria(new Column("SyslogMSGCount", "UPDATEDAT"), startTime,
					4)
					.and(new Column("SyslogMSGCount", "UPDATEDAT"),endTime,6));
			DataObject dObj = NCMLookupUtil.getInstance().getPersistence().get(sq);
			// With no matching rows the series is still added, with an empty data list.
			if(dObj.containsTable("SyslogMSGCount")) {
				Iterator<Row> rows = dObj.getRows("SyslogMSGCount");
				while(rows.hasNext()) {
					Row row = rows.next();
					ArrayList<Long> temp = new ArrayList<Long>();
					temp.add(((Timestamp)row.get("UPDATEDAT")).getTime());
					temp.add(((Long)row.get("COUNT")).longValue());
					dataList.add(temp);
				}
			}
			map.put("data", dataList);
			toRet.add(map);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "NCM config Widget Exception:::" +e);
		}
		return toRet;
	}
	
	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			setTimeInRequest(toUpdate, request);
			return "editRange";
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	/**
	 * Fills the time picker's option lists and the selected period, which defaults to "onehour"
	 * when the widget association has no linked ReportDefaultTimePeriod row.
	 */
	private void setTimeInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
		Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
		Row tempRow = null;
		request.setAttribute("timeLists", WidgetUtil.timeList);
		request.setAttribute("timeListValues", WidgetUtil.timeListValue);
		if((tempRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow)) != null) {
			request.setAttribute("time", tempRow.get("TIMEPERIOD").toString());
		}
		else {
			request.setAttribute("time", "onehour");
		}
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			setTimeInDO(toUpdate, request);
			// Saves the DataObject after setTimeInDO has changed or added the time period row.
			DataAccess.update(toUpdate);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	/**
	 * Stores the "time" parameter with a fixed "0-24" window. The existing row linked to the
	 * association is updated; otherwise a new row is added with REPORTID parsed from the widgetID
	 * parameter, which throws NumberFormatException if that parameter is missing or not numeric.
	 */
	private static void setTimeInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException {
		Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
		Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
		if (repDefTimeRow != null) {
			repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
			repDefTimeRow.set("TIMEWINDOW", "0-24");
			widgetDO.updateRow(repDefTimeRow);
		}
		else {
			repDefTimeRow = new Row("ReportDefaultTimePeriod");
			repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
			repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
			repDefTimeRow.set("TIMEWINDOW", "0-24");
			widgetDO.addRow(repDefTimeRow);
		}
	}
}
