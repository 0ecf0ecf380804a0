/*
 * Builds paged reports over SystemLog. generateReport first lets the subclass fill the headers
 * through initialize. It then runs a count query for RECORDS and a page query for the rows. Both
 * queries end with the same two-placeholder time condition, bound at positions 1 and 2 by
 * setTimeValues, so the subclass clauses carry no placeholders of their own. On any failure the
 * response keeps its headers, and RECORDS if the count finished, but reportData is null.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reports and widgets over the server's log (SystemLog): the rows of the period, newest first, a
 * page at a time. Subclasses give the select list (getSelectedClause), the joins and conditions
 * after the log table (getSelectedAndWhereClause for the rows, getWhereClause for the count), the
 * headers (initialize) and how a row is read (constructReportData).
 */
public abstract class LogReports extends DefaultWidgetDataSource implements ReportDataSource {

    protected static final String LOG_TABLE = "SystemLog";
    /**
     * Rows per page when no viewLength is given; a widget always gets this size.
     */
    protected static final int DEFAULT_VIEW_LENGTH = 25;

    public ReportResponse generateReport(ReportParams params) {
        ReportResponse toRet = new ReportResponse();
        initialize(params, toRet);
        // Created before the queries so RECORDS can be stored in it; if the count fails, the map
        // stays empty.
        toRet.additionalRespData = new HashMap();
        try {
            // The count runs first, so if it throws, the page query never runs.
            long total = getTotalCount(params);
            toRet.additionalRespData.put("RECORDS", String.valueOf(total));
            toRet.reportData = getData(params, true);
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "LogReports: cannot get the rows of report " + params.reportID, e);
            // Failures are logged, not thrown, so the caller always gets a response and must check
            // for null data.
            toRet.reportData = null;
        }
        return toRet;
    }

    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        // Writes nothing to toWrite and always reports success.
        return true;
    }

    protected abstract void initialize(ReportParams params, ReportResponse resp);

    protected abstract String getSelectedClause();

    protected abstract String getSelectedAndWhereClause();

    protected abstract String getWhereClause();

    protected abstract ResultSet constructReportData(List reportData, ResultSet rs) throws Exception;

    private String getTimeCondition() {
        // Both bounds are inclusive. This clause must stay last before ORDER BY, because its two
        // placeholders are the only ones setTimeValues binds.
        return " WHERE SystemLog.COLLECTIONTIME >= ? AND SystemLog.COLLECTIONTIME <= ?";
    }

    private void setTimeValues(ReportParams params, PreparedStatement ps) throws Exception {
        // new Timestamp(long) takes epoch milliseconds, so startTime and endTime are read as
        // milliseconds.
        ps.setTimestamp(1, new Timestamp(params.time.startTime));
        ps.setTimestamp(2, new Timestamp(params.time.endTime));
    }

    protected long getTotalCount(ReportParams params) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The count uses getWhereClause while the page uses getSelectedAndWhereClause, so both
            // must filter the same rows for RECORDS to match the pages.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select count(*) from " + LOG_TABLE + getWhereClause() + getTimeCondition());
            setTimeValues(params, ps);
            rs = ps.executeQuery();
            // An empty result gives a count of 0.
            return rs.next() ? rs.getLong(1) : 0;
        } finally {
            close(rs, ps);
        }
    }

    /**
     * The rows of the period, newest first. For a report the page runs from the FROM_INDEX (1
     * based) for viewLength rows of the parameter map; a widget gets the first page.
     */
    protected List getData(ReportParams params, boolean isReport) throws DataNotFoundException {
        List reportData = new ArrayList();
        int from = 1;
        int length = DEFAULT_VIEW_LENGTH;
        if (isReport && params.parameterMap != null) {
            Object fromIndex = params.parameterMap.get("FROM_INDEX");
            Object viewLength = params.parameterMap.get("viewLength");
            if (fromIndex != null) {
                // Values below 1 are clamped to 1. For example, FROM_INDEX 51 with viewLength 25
                // gives LIMIT 25 OFFSET 50, which is rows 51 to 75. A non-numeric value throws
                // NumberFormatException here, outside the try below; generateReport catches it.
                from = Math.max(1, Integer.parseInt(fromIndex.toString()));
            }
            if (viewLength != null) {
                // Not clamped, unlike the start index; the value goes straight into LIMIT.
                length = Integer.parseInt(viewLength.toString());
            }
        }
        String query = getSelectedClause() + LOG_TABLE + getSelectedAndWhereClause() + getTimeCondition() + " ORDER BY SystemLog.COLLECTIONTIME DESC LIMIT " + length + " OFFSET " + (from - 1);
        OpManagerLogger.printLog(4, "ReportID : " + params.reportID + " : " + params.name + " Log Query : \n" + query);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            setTimeValues(params, ps);
            rs = ps.executeQuery();
            // The subclass reads each row into reportData; the ResultSet it returns is ignored.
            constructReportData(reportData, rs);
        } catch (Exception e) {
            // Wraps any read or SQL failure so callers see a DataNotFoundException with the cause.
            throw new DataNotFoundException(e);
        } finally {
            close(rs, ps);
        }
        return reportData;
    }

    /**
     * Closes the result set before its statement and logs any failure instead of throwing, so
     * closing never hides the query's own outcome.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "LogReports: cannot close the statement", e);
        }
    }
}
