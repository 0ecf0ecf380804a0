/*
 * Builds the monitor columns of the advanced reports as maps of rows, each row a LinkedHashMap of
 * column name to formatted value. Interface rows are built fresh and keyed by MOID, while the
 * response time and availability columns go into a shared data map keyed by monitor name, so both
 * can fill the same row in either order through getRow. Names and MOIDs are looked up one at a
 * time with getName. Every number shown goes through average, which formats the mean of a series
 * of [time, value] points. A failure on one monitor is logged and the others still run.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The monitors' columns of the advanced reports: the interfaces' performance averages, the services' and URLs'
 * response time and the availability of each, over the report's period.
 */
public class AdvReportsMonitorsDataUtil {

    /** Each interface (MOID, as text) to its row: each performance monitor's Average over the period. */
    public Map getinterfaceReportData(List moIds, List perfMonitors, ReportParams params) {
        // Keeps the order of moIds in the result.
        Map toRet = new LinkedHashMap();
        for (Object moId : moIds) {
            // An MOID with no ManagedObject row, or a failed lookup, gives null, and that
            // interface is left out of the result.
            String name = getName("select NAME from ManagedObject where MOID=?", Long.valueOf(moId.toString()));
            if (name == null) {
                continue;
            }
            Map row = new LinkedHashMap();
            Map series = new ReportBuilder().getintfData(params, name, perfMonitors, new ArrayList());
            for (Object entry : series.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                String key = e.getKey().toString();
                // The column name is the part of the series key after its last " - ", so "eth0 -
                // In Traffic" becomes "In Traffic"; its value is the mean of that series' points.
                row.put(key.substring(key.lastIndexOf(" - ") + 3), average((List) e.getValue()));
            }
            toRet.put(moId.toString(), row);
        }
        return toRet;
    }

    /**
     * Adds each monitor's (type "2": a service, "1": a URL monitor) average response time over the period to its
     * row (data: name to row), as the column "ResponseTime": its response time polled data's values.
     */
    public void getResponseTimeReportData(List moNames, Map data, ReportParams params, String type) {
        // Runs before params.time is read below, where start, end and window pick the polled data
        // tables that cover the period.
        ReportUtil.getTimeBlock(params);
        List tables = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
        for (Object moName : moNames) {
            // Points from every table go into one list, so the average spans all the tables read.
            List values = new ArrayList();
            for (Object table : tables) {
                // The monitor name is matched against either the agent or the name of the polled
                // data, and only policies whose name contains ResponseTime are read.
                String query = "select s.TTIME, s.VAL from " + table + " s INNER JOIN PolledData pd ON s.POLLID=pd.ID where (pd.AGENT=? or pd.NAME=?) and pd.POLICYNAME like '%ResponseTime%' and s.TTIME>=? and s.TTIME<=?";
                try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
                    ps.setString(1, moName.toString());
                    ps.setString(2, moName.toString());
                    ps.setLong(3, params.time.startTime);
                    ps.setLong(4, params.time.endTime);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            values.add(java.util.Arrays.asList(rs.getLong(1), rs.getDouble(2)));
                        }
                    }
                } catch (Exception e) {
                    // A failing table is logged and skipped; the other tables still add their
                    // points.
                    OpManagerLogger.printErr(1, "AdvReportsMonitorsDataUtil: cannot read the response time of " + moName, e);
                }
            }
            // With no points at all the column is null rather than "0"; otherwise values 10 and 20
            // give the formatted 15.
            getRow(data, moName.toString()).put("ResponseTime", values.isEmpty() ? null : average(values));
        }
    }

    /**
     * Adds each monitor's availability over the period to its row (data: name to row): for each of the asked
     * columns (UPTIME, ELEMENTDOWN, ..., Availability) the share (percent) of the time in that state.
     */
    public void getAvailabilityReportData(List moNames, Map data, ReportParams params, String type, List availMonitors) {
        // The time query is built once and reused for every monitor.
        TimeObject tObj = AvailRepGenerator.getInstance().constructTimeQuery(params);
        for (Object moName : moNames) {
            try {
                // A name with no ManagedObject gives null, and that monitor gets no row.
                String moId = getName("select MOID from ManagedObject where NAME=?", moName.toString());
                if (moId == null) {
                    continue;
                }
                // The row is created only after the availability data is read, so a failure here
                // adds nothing to data.
                Properties avail = AvailRepGenerator.getInstance().getAvailData(Long.parseLong(moId), tObj);
                Map row = getRow(data, moName.toString());
                for (Object monitor : availMonitors) {
                    // The "Availability" column shows the "Up time" property; every other column
                    // is looked up through its display name.
                    String state = "Availability".equals(monitor) ? "Up time" : AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitor);
                    // A state missing from the data is shown as "0".
                    row.put(monitor, avail.getProperty(state, "0"));
                }
            } catch (Exception e) {
                // A failure partway through the columns leaves the columns already set in the row.
                OpManagerLogger.printErr(1, "AdvReportsMonitorsDataUtil: cannot read the availability of " + moName, e);
            }
        }
    }

    /**
     * Returns the name's row, creating and storing an empty LinkedHashMap the first time, so later
     * columns join the same row in insertion order.
     */
    private static Map getRow(Map data, String name) {
        Map row = (Map) data.get(name);
        if (row == null) {
            data.put(name, row = new LinkedHashMap());
        }
        return row;
    }

    /**
     * Each point is a list whose element 1 is a Number: for [[t1, 2], [t2, 4]] the sum 6 over 2
     * points gives 3. An empty series gives 0, so there is no division by zero.
     */
    private static String average(List series) {
        double sum = 0;
        for (Object point : series) {
            sum += ((Number) ((List) point).get(1)).doubleValue();
        }
        return ReportUtil.getGraphDecimalFormat(series.isEmpty() ? 0 : sum / series.size());
    }

    /**
     * Returns the first column of the first row, or null when there is no row or the query fails;
     * the failure is logged.
     */
    private static String getName(String query, Object value) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "AdvReportsMonitorsDataUtil: query failed " + query, e);
            return null;
        }
    }
}
