package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.nms.util.NmsUtil;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Properties;

/**
 * Builds the availability reports' time windows: the bounds of a report's period, its captions,
 * and the availability tables (daily, or hourly for short periods and business hours) that hold it.
 */
public class AvailRepGenerator {

    static final String DAILY_TABLE = "ElementAvailabilityDaily";
    static final String HOURLY_TABLE = "ElementAvailabilityHourly";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static AvailRepGenerator availRepGen = null;

    private AvailRepGenerator() {
    }

    public static synchronized AvailRepGenerator getInstance() {
        if (availRepGen == null) {
            availRepGen = new AvailRepGenerator();
        }
        return availRepGen;
    }

    /**
     * The report's period (its time object, or its "time" parameter) as a time window: periods over
     * two days are read from the daily table, shorter ones from the hourly table.
     */
    public TimeObject constructTimeQuery(ReportParams params) {
        if (params.time == null) {
            ReportUtil.getTimeBlock(params);
        }
        TimeObject tObj = new TimeObject();
        tObj.params = params;
        tObj.startTime = new Timestamp(params.time.startTime);
        tObj.endTime = new Timestamp(params.time.endTime);
        String start = ReportUtil.getInstance().formatDefaultTime(tObj.startTime);
        String end = ReportUtil.getInstance().formatDefaultTime(tObj.endTime);
        tObj.timeRange = params.time.timePeriod != null ? params.time.timePeriod : start + " - " + end;
        tObj.subTitle = NmsUtil.GetString("From") + " " + start + " " + NmsUtil.GetString("To") + " " + end;
        if (params.time.endTime - params.time.startTime > 2 * DAY) {
            tObj.tableName = DAILY_TABLE;
            tObj.xAxisLabel = NmsUtil.GetString("Days");
        } else {
            tObj.tableName = HOURLY_TABLE;
            tObj.xAxisLabel = NmsUtil.GetString("Hours");
        }
        tObj.tablesList = DynamicTableHandler.getInstance().getTables(tObj.tableName, params.time.startTime, params.time.endTime);
        return tObj;
    }

    /** The same window read from the hourly table (business hours need hours). */
    public TimeObject changeDailyToHourlyTable(TimeObject tObj) {
        tObj.tableName = HOURLY_TABLE;
        tObj.xAxisLabel = NmsUtil.GetString("Hours");
        tObj.tablesList = DynamicTableHandler.getInstance().getTables(HOURLY_TABLE, tObj.startTime.getTime(), tObj.endTime.getTime());
        return tObj;
    }

    /** The availability columns of the availability tables and the names their shares are shown under. */
    private static final String[][] AVAIL_COLUMNS = {{"UPTIME", "Up time"}, {"ELEMENTDOWN", "Down time"},
        {"DEPENDENTUNAVAILABLE", "Dependent Down Time"}, {"PARENTDOWN", "Parent Down Time"}, {"ONHOLD", "On Hold time"},
        {"ONMAINTENANCE", "Maintenance Time"}, {"NOTMONITORED", "Not Monitored Time"}};

    /**
     * The share (percent) of the window's recorded time that the element spent in each state, summed
     * over the window's availability tables (and its business hours, when the report has a time
     * window). Only the states that occurred are given; nothing recorded gives an empty result.
     */
    public Properties getAvailData(long moId, TimeObject tObj) throws Exception {
        Properties toRet = new Properties();
        if (tObj.tablesList == null || tObj.tablesList.isEmpty()) {
            return toRet;
        }
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < AVAIL_COLUMNS.length; i++) {
            cols.append(i == 0 ? "" : ",").append("SUM(").append(AVAIL_COLUMNS[i][0]).append(")");
        }
        StringBuffer timeWindowBlock = tObj.params != null && tObj.params.time != null ? ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", PureServerUtils.getDatabaseName()) : new StringBuffer();
        double[] sums = new double[AVAIL_COLUMNS.length];
        for (Iterator it = tObj.tablesList.iterator(); it.hasNext();) {
            String query = "select " + cols + " from " + it.next() + " where ELEMENTID=? and COLLECTIONTIME > ? and COLLECTIONTIME <= ?" + (timeWindowBlock.length() > 0 ? " AND " + timeWindowBlock : "");
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                ps.setLong(1, moId);
                ps.setTimestamp(2, tObj.startTime);
                ps.setTimestamp(3, tObj.endTime);
                rs = ps.executeQuery();
                if (rs.next()) {
                    for (int i = 0; i < sums.length; i++) {
                        sums[i] += rs.getDouble(i + 1);
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }
        }
        double total = 0;
        for (double sum : sums) {
            total += sum;
        }
        for (int i = 0; total > 0 && i < sums.length; i++) {
            if (sums[i] > 0) {
                toRet.setProperty(AVAIL_COLUMNS[i][1], String.valueOf(Math.round(sums[i] * 10000d / total) / 100d));
            }
        }
        return toRet;
    }

    /** The availability period of an interface report's period: the same period names are used. */
    public String getAvailPeriodFromIntfPeriod(String period) {
        return period;
    }

    /** The time window of the period (a period name; with a start and end, that custom range). */
    public TimeObject getTimeQuery(String period, java.util.Date startDate, java.util.Date endDate) {
        ReportParams params = new ReportParams();
        params.parameterMap = new java.util.HashMap();
        params.parameterMap.put("time", period);
        ReportUtil.getTimeBlock(params);
        if (startDate != null && endDate != null) {
            params.time.startTime = startDate.getTime();
            params.time.endTime = endDate.getTime();
        }
        return constructTimeQuery(params);
    }

    /**
     * The element's state over the window, a Properties an availability row in time order: "Time" (formatted),
     * "UpTime" and "DownTime" (seconds of that hour or day).
     */
    public java.util.List getStateHistoryProps(String moID, TimeObject tObj) throws Exception {
        java.util.LinkedList history = new java.util.LinkedList();
        for (Iterator it = tObj.tablesList.iterator(); it.hasNext();) {
            try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select COLLECTIONTIME, UPTIME, ELEMENTDOWN from " + it.next() + " where ELEMENTID=? and COLLECTIONTIME > ? and COLLECTIONTIME <= ? order by COLLECTIONTIME")) {
                ps.setLong(1, Long.parseLong(moID));
                ps.setTimestamp(2, tObj.startTime);
                ps.setTimestamp(3, tObj.endTime);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Properties state = new Properties();
                        state.setProperty("Time", ReportUtil.getInstance().formatDefaultTime(rs.getTimestamp(1)));
                        state.setProperty("UpTime", String.valueOf(rs.getLong(2)));
                        state.setProperty("DownTime", String.valueOf(rs.getLong(3)));
                        history.add(state);
                    }
                }
            }
        }
        return history;
    }

    /** The element's availability over the window as it is shown (its up time share, e.g. "99.5 %"). */
    public String getAvailabilityForAvailPopUp(long moId, String userName, Object request, Object out, TimeObject tObj) throws Exception {
        return getAvailData(moId, tObj).getProperty("Up time", "0") + " %";
    }

    /**
     * The devices' outages in the window (the query of AvailabilityQueryGenerator.downTimeQuery): a row an outage,
     * its device's display name, the device's total down time in the window, its start, end, duration and reason.
     * Periods with down time that follow each other make one outage, which starts with the first of them and lasts
     * their down seconds.
     */
    public java.util.List getDownReport(ReportParams params, String query) throws Exception {
        java.util.List rows = new java.util.ArrayList();
        for (java.util.List outages : getOutages(params, query).values()) {
            long total = 0;
            for (Object outage : outages) {
                total += (Long) ((Object[]) outage)[2];
            }
            for (Object outage : outages) {
                Object[] o = (Object[]) outage;
                java.util.List row = new java.util.ArrayList();
                row.add(o[3]);
                row.add(formatDuration(total));
                row.addAll(outageColumns(o));
                rows.add(row);
            }
        }
        return rows;
    }

    /** The interfaces' outages in the window (downTimeQueryInterfaces): a row an outage, its start, end, duration and reason. */
    public java.util.List getDownReportforInterfaces(ReportParams params, String query) throws Exception {
        java.util.List rows = new java.util.ArrayList();
        for (java.util.List outages : getOutages(params, query).values()) {
            for (Object outage : outages) {
                rows.add(new java.util.ArrayList(outageColumns((Object[]) outage)));
            }
        }
        return rows;
    }

    private java.util.List outageColumns(Object[] outage) {
        long start = (Long) outage[0];
        long down = (Long) outage[2];
        return java.util.Arrays.asList(ReportUtil.getInstance().formatDefaultTime(start), ReportUtil.getInstance().formatDefaultTime(start + down * 1000L), formatDuration(down), NmsUtil.GetString("Down"));
    }

    /** Each element's outages, in time order: start (ms), end of its last period (ms), down seconds, display name. */
    private java.util.Map<Long, java.util.List> getOutages(ReportParams params, String query) throws Exception {
        java.util.Map<Long, java.util.List> toRet = new java.util.LinkedHashMap<Long, java.util.List>();
        long period = params.time != null && params.time.endTime - params.time.startTime > 2 * DAY ? DAY : DAY / 24;
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
            if (query.endsWith("mo.NAME=? order by 3, av.ELEMENTID, av.COLLECTIONTIME")) {
                ps.setString(1, params.deviceName);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    java.util.List outages = toRet.computeIfAbsent(rs.getLong(1), k -> new java.util.ArrayList());
                    long time = rs.getTimestamp(4).getTime();
                    Object[] last = outages.isEmpty() ? null : (Object[]) outages.get(outages.size() - 1);
                    if (last != null && (Long) last[1] + period == time) {
                        last[1] = time;
                        last[2] = (Long) last[2] + rs.getLong(5);
                    } else {
                        outages.add(new Object[]{time, time, rs.getLong(5), rs.getString(3)});
                    }
                }
            }
        }
        return toRet;
    }

    /** Seconds as the reports show a duration: "1 Days 2 Hrs 3 Mins 4 Secs", leading zero parts left out. */
    private static String formatDuration(long seconds) {
        long[] parts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] names = {"Days", "Hrs", "Mins", "Secs"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0 || text.length() > 0 || i == parts.length - 1) {
                text.append(text.length() > 0 ? " " : "").append(parts[i]).append(" ").append(NmsUtil.GetString(names[i]));
            }
        }
        return text.toString();
    }
}
