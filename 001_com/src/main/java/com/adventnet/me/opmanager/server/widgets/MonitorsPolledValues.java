/*
 * Lists today's raw polled values for the monitor chosen for the widget. generateWidget resolves
 * the monitor ID through getMonitorID, which reads the widget's WidgetMonitorDetails row via
 * getMonitorDO. It picks today's numeric or textual raw table from the monitor's poll type and
 * appends the SQL text from getMonitorInstance to the query. getMonitor, getMonitorInstance and
 * the request-aware getMonitorDO are hooks that here add no condition, or only the real time join;
 * closeStatement is a shared closing helper that logs instead of throwing.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget of the values polled today for the monitor chosen for the widget (its
 * WidgetMonitorDetails row): each value with its time, oldest first. Subclasses show one device's
 * monitor (SpecificMonitorsPolledValues) or poll it in real time (RealTimeWidget).
 */
public class MonitorsPolledValues extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List data = new ArrayList();
        try {
            Long monitorID = getMonitorID(params.reportID);
            // A missing row and a null MONITORID both end here, and the catch below rethrows this
            // exception unwrapped.
            if (monitorID == null) {
                throw new DataNotFoundException("Monitor not associated.");
            }
            boolean isNumeric = WidgetUtil.isNumericPoll(monitorID);
            // Numeric polls are read from the VAL column of today's numeric raw table, others from
            // the VALUE column of the textual one.
            String table = ReportUtil.getInstance().getTodayRawTableName(isNumeric);
            // The getMonitorInstance text is appended right after the POLLID condition, so a
            // non-empty result has to begin with a space and an and.
            String query = "select TTIME," + (isNumeric ? "VAL" : "VALUE") + " from " + table + " where POLLID=?" + getMonitorInstance(params.reportID) + " order by TTIME";
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setLong(1, monitorID.longValue());
            rs = stmt.executeQuery();
            // Unlike LastNHoursValues, the time is formatted here and the value is read as a
            // string; no rows yields an empty list rather than an exception.
            while (rs.next()) {
                HashMap row = new HashMap();
                row.put("time", ReportUtil.getInstance().formatDefaultTime(rs.getLong(1)));
                row.put("value", rs.getString(2));
                data.add(row);
            }
        } catch (DataNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "Cannot close the result", e);
            }
            // The statement is closed after its result set; closing errors are logged, never
            // thrown.
            closeStatement(stmt);
        }
        response.reportData = data;
        response.forward = "MonPollVal";
        return response;
    }

    /** The widget's WidgetMonitorDetails rows. */
    protected DataObject getMonitorDO(Long widgetAssocID) throws DataAccessException {
        return DataAccess.get("WidgetMonitorDetails", new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), widgetAssocID, 0));
    }

    /** The widget's WidgetMonitorDetails rows, with its real time settings for a real time edit. */
    protected DataObject getMonitorDO(Long widgetAssocID, HttpServletRequest request) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("WidgetMonitorDetails"));
        sq.addSelectColumn(new Column("WidgetMonitorDetails", "*"));
        // The real time settings are joined only when the request carries the isRealTime
        // attribute; a null request gets the plain query.
        if (request != null && request.getAttribute("isRealTime") != null) {
            sq.addSelectColumn(new Column("RealTimeWidgetDetails", "*"));
            sq.addJoin(new Join("WidgetMonitorDetails", "RealTimeWidgetDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ASSOCIATIONID"}, 1));
        }
        sq.setCriteria(new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), widgetAssocID, 0));
        return DataAccess.get(sq);
    }

    /** The polled data ID of the widget's monitor, or null when none is chosen. */
    protected Long getMonitorID(Long widgetAssocID) throws DataAccessException {
        Row monRow = getMonitorDO(widgetAssocID).getRow("WidgetMonitorDetails");
        // Only the first WidgetMonitorDetails row counts, and MONITORID goes through toString, so
        // a stored 42 of any numeric type becomes 42L.
        return monRow == null || monRow.get("MONITORID") == null ? null : Long.valueOf(monRow.get("MONITORID").toString());
    }

    /** The condition joining the widget's monitor (WidgetMonitorDetails) to its PolledData row. */
    protected String getMonitor(Long widgetAssocID) throws DataAccessException {
        // The leading space lets this condition be appended directly after a keyword.
        return " WidgetMonitorDetails.MONITORID=PolledData.ID";
    }

    /** A condition (starting with and) on the instance of the values; none here. */
    protected String getMonitorInstance(Long widgetAssocID) throws DataAccessException {
        return "";
    }

    /**
     * Swallowing close errors keeps a failing close in a finally block from replacing an exception
     * already thrown.
     */
    protected void closeStatement(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "Cannot close the statement", e);
        }
    }
}
