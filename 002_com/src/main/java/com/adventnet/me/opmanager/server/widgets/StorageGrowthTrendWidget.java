/*
 * Supplies the storage growth trend widget. generateWidget sets a graph name and a 30-day forecast
 * length on params, lets GrowthTrendReport compute the data, and forwards to OpStorWidgets.
 * showEdit reads the ReportDefaultRange and ReportDefaultTimePeriod rows to prefill the
 * editStorageGrowthTrend page. saveEdit creates or updates those rows from request parameters,
 * saves them and clears the widget's cache entry. Which of the two rows are touched depends on the
 * Widget row's RANGEBASED and TIMEBASED flags.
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

    public StorageGrowthTrendWidget() {
    }

    /**
     * Reports true and writes nothing into toWrite.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        // The caller's addnlParams map is discarded, so only these two entries remain, and the
        // forecast length is stored as the string "30".
        params.addnlParams = new HashMap();
        params.addnlParams.put("graphName", "Capacity Utilization");
        params.addnlParams.put("noOfDaysToForeCast", "30");
        GrowthTrendReport obj = new GrowthTrendReport();
        // GrowthTrendReport.getData receives the whole params object, including the map filled
        // just above.
        toRet.reportData = obj.getData(params);
        toRet.forward = "OpStorWidgets";
        return toRet;
    }

    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
            HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            // Loads one DataObject for this widget association; each getRow below reads a table
            // from it, and the null checks cover tables without a row.
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            Row widgetRow = widgetDO.getRow("Widget");
            widgetDO.getRow("WidgetAssociation");
            Row tempRow = null;

            if ((Boolean) widgetRow.get("RANGEBASED")) {

                // Range choices come from ReportUtil's shared topList.
                widgetResponse.setResponse("topLists", ReportUtil.getInstance().topList);
                tempRow = widgetDO.getRow("ReportDefaultRange");
                if (tempRow != null) {
                    widgetResponse.setResponse("show", tempRow.get("RANGETYPE").toString());
                    widgetResponse.setResponse("showOnly", tempRow.get("RANGEVALUE").toString());
                } else {
                    // With no stored range row, show defaults to the number 10 and showOnly to the
                    // string "1".
                    widgetResponse.setResponse("show", 10);
                    widgetResponse.setResponse("showOnly", "1");
                }

            }
            if ((Boolean) widgetRow.get("TIMEBASED")) {
                // The two arrays line up by index: timeList holds the keys saved as TIMEPERIOD and
                // timeListValue holds their localized labels. For example, index 5 pairs
                // twfourhours with the last24hrs label, so an entry added to one array must be
                // added at the same position in the other.
                String timeListValue[] = {NmsUtil.GetString("webclient.reports.timeframe.last1hr"), NmsUtil.GetString("webclient.reports.timeframe.last2hrs"), NmsUtil.GetString("webclient.reports.timeframe.last4hrs"), NmsUtil.GetString("webclient.reports.timeframe.last6hrs"), NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), NmsUtil.GetString("webclient.reports.timeframe.last24hrs"), NmsUtil.GetString("webclient.reports.topN.today"), NmsUtil.GetString("webclient.reports.topN.yesterday"), NmsUtil.GetString("webclient.reports.timeframe.thisweek"), NmsUtil.GetString("webclient.reports.timeframe.lastweek"), NmsUtil.GetString("webclient.reports.timeframe.thismonth"), NmsUtil.GetString("webclient.reports.topN.last7days"), NmsUtil.GetString("webclient.reports.topN.last30days"), NmsUtil.GetString("webclient.reports.timeframe.lastmonth")};
                String timeList[] = {"onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today", "Yesterday", "thisweek", "lastweek", "thismonth", "Last_7_Days", "Last_30_Days", "Last_Month"};
                widgetResponse.setResponse("timeLists", timeList);
                widgetResponse.setResponse("timeListValues", timeListValue);
                tempRow = widgetDO.getRow("ReportDefaultTimePeriod");
                if (tempRow != null) {
                    widgetResponse.setResponse("time", tempRow.get("TIMEPERIOD").toString());
                } else {
                    // Without a stored time row, twfourhours is preselected.
                    widgetResponse.setResponse("time", "twfourhours");
                }
            }

        } catch (DataAccessException e) {
            // Wraps the database failure so callers only deal with WidgetException.
            throw new WidgetException(e);
        }
        widgetResponse.setPage("editStorageGrowthTrend");
        return widgetResponse;

    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request,
            HttpServletResponse response) throws WidgetException {

        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));

            Row widgetRow = widgetDO.getRow("Widget");
            Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");

            Row repDefRangeRow = null;
            Row repDefTimeRow = null;

            if ((Boolean) widgetRow.get("RANGEBASED")) {
                // Looks up the range row that belongs to this association row, and either updates
                // it or builds a new one keyed by the widgetID request parameter.
                repDefRangeRow = widgetDO.getRow("ReportDefaultRange", widgetAssocRow);
                if (repDefRangeRow != null) {
                    // showOnly feeds RANGETYPE and show feeds RANGEVALUE. Integer.valueOf throws
                    // NumberFormatException on a missing or non-numeric value, which leaves the
                    // method before anything is written.
                    repDefRangeRow.set("RANGETYPE", Integer.valueOf(request.getParameter("showOnly")));
                    repDefRangeRow.set("RANGEVALUE", Integer.valueOf(request.getParameter("show")));
                    widgetDO.updateRow(repDefRangeRow);
                } else {
                    repDefRangeRow = new Row("ReportDefaultRange");
                    repDefRangeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                    repDefRangeRow.set("RANGETYPE", Integer.valueOf(request.getParameter("showOnly")));
                    repDefRangeRow.set("RANGEVALUE", Integer.valueOf(request.getParameter("show")));
                    widgetDO.addRow(repDefRangeRow);
                }
            }

            if ((Boolean) widgetRow.get("TIMEBASED")) {
                repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
                if (repDefTimeRow != null) {
                    // TIMEPERIOD takes the time parameter exactly as received.
                    repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                    widgetDO.updateRow(repDefTimeRow);
                } else {
                    repDefTimeRow = new Row("ReportDefaultTimePeriod");
                    // REPORTID for a new time row is parsed from the widgetID parameter with
                    // Long.valueOf.
                    repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                    repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                    widgetDO.addRow(repDefTimeRow);
                }
            }

            // All updateRow and addRow changes above are persisted together by this call.
            DataAccess.update(widgetDO);

            try {
                // Removes this widget ID from the report cache once the save has succeeded; a
                // failure is logged and not rethrown.
                OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
            } catch (Exception exception) {
                OpManagerLogger.printLog(1, "WidgetID/ReportID : " + widgetAssocID + " could not delete this widgetID from the cache :" + exception.getMessage());
            }
        } catch (DataAccessException e) {
            // Database errors, from the load or from the save, reach the caller as
            // WidgetException.
            throw new WidgetException(e);
        }
    }
}
