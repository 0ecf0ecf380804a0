package com.adventnet.me.opmanager.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers of the report and widget data sources: the time range of a time period, the SQL
 * blocks that filter by time, business hours, category, business view and logical group, the
 * archive tables that hold a range, running a query into rows, and the formats of times and values.
 */
public class ReportUtil {

    /** Types of the values collected for a prepared statement (see addPreparedStatementValues). */
    public static final int STRING = 1;
    public static final int LONG = 2;
    public static final int INTEGER = 3;

    public static final String DEFAULT_DATE_TIME_FORMAT = "MMM d, yyyy hh:mm:ss a";

    public static List<String> topList = new ArrayList<String>(Arrays.asList(new String[]{"10", "25", "50", "100"}));
    public static String[] timeList = {"onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today", "Yesterday", "thisweek", "lastweek", "thismonth", "Last_7_Days", "Last_30_Days", "Last_Month"};
    public static String[] timeListValue = {"Last 1 hour", "Last 2 hours", "Last 4 hours", "Last 6 hours", "Last 12 hours", "Last 24 hours", "Today", "Yesterday", "This week", "Last week", "This month", "Last 7 days", "Last 30 days", "Last month"};
    /** Time windows (business hours) by key, and their display names at the same index. */
    public static List<String> timeWindows = new ArrayList<String>(Arrays.asList(new String[]{"all", "businesshours", "nonbusinesshours"}));
    public static List<String> timeWindowsDisplay = new ArrayList<String>(Arrays.asList(new String[]{"All Hours", "Business Hours", "Non Business Hours"}));
    /** Business rules by rule ID: their names and their configurations. */
    public static HashMap businessRule = new HashMap();
    public static HashMap businessHour = new HashMap();
    /** Report types a distributed console shows. */
    public static List<String> distributeConsoleReportTypes = new ArrayList<String>(Arrays.asList(new String[]{"Custom Reports", "Advanced Reports", "Inventory", "Availability", "Performance"}));

    /** IDs of the ReportDataSource rows of the log and custom report classes; null when not present. */
    public static Long customReportId = null;
    public static Long workflowReportId = null;
    public static Long notificationLogsReportId = null;
    public static Long eventsReportId = null;
    public static Long alertReportId = null;
    public static Long alertNotesReportId = null;
    public static Long topSourceReportID = null;
    public static Long bgpSourceReportID = null;
    public static Long suppressedDevicesReportID = null;

    private static final String PKG = "com.adventnet.me.opmanager.server.reports.";
    private static final long HOUR = 60L * 60 * 1000;
    private static final long DAY = 24 * HOUR;

    private static ReportUtil reportUtil = null;

    static {
        try {
            customReportId = getDataSourceID(PKG + "CustomReports");
            workflowReportId = getDataSourceID(PKG + "RunBookLogs");
            notificationLogsReportId = getDataSourceID(PKG + "NotificationLogs");
            eventsReportId = getDataSourceID(PKG + "EventReports");
            alertReportId = getDataSourceID(PKG + "AlertHistoryDataSource");
            bgpSourceReportID = getDataSourceID(PKG + "BgpReportDataSource");
        } catch (Throwable e) {
            OpManagerLogger.printErr(4, "ReportUtil: cannot read the report data sources", e);
        }
    }

    private ReportUtil() {
    }

    public static synchronized ReportUtil getInstance() {
        if (reportUtil == null) {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    private static Long getDataSourceID(String className) throws Exception {
        Row row = DataAccess.get("ReportDataSource", new Criteria(new Column("ReportDataSource", "CLASSNAME"), className, 0)).getRow("ReportDataSource");
        return row == null ? null : (Long) row.get("ID");
    }

    // ---------------------------------------------------------------- times and formats

    public SimpleDateFormat getDefaultDateTimeformat() {
        return new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT, Locale.ENGLISH);
    }

    public String formatDefaultTime(Date date) {
        return date == null ? "" : getDefaultDateTimeformat().format(date);
    }

    public String formatDefaultTime(Timestamp time) {
        return time == null ? "" : getDefaultDateTimeformat().format(new Date(time.getTime()));
    }

    public String formatDefaultTime(Long time) {
        return time == null ? "" : formatDefaultTime(time.longValue());
    }

    public String formatDefaultTime(long time) {
        return getDefaultDateTimeformat().format(new Date(time));
    }

    /**
     * Parses dateStr (yyyy-MM-dd, or the default date-time format) and sets the hour of day to hour.
     * A date that cannot be read gives the given date at that hour.
     */
    public Date parseAndSetDateWithHour(Date date, String dateStr, String hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (dateStr != null && !dateStr.trim().equals("")) {
            Date parsed = null;
            String[] formats = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss", DEFAULT_DATE_TIME_FORMAT};
            for (int i = 0; i < formats.length && parsed == null; i++) {
                try {
                    parsed = new SimpleDateFormat(formats[i], Locale.ENGLISH).parse(dateStr.trim());
                } catch (Exception e) {
                    parsed = null;
                }
            }
            if (parsed == null) {
                try {
                    parsed = new Date(Long.parseLong(dateStr.trim()));
                } catch (NumberFormatException e) {
                    OpManagerLogger.printLog(4, "ReportUtil: cannot read the date " + dateStr);
                }
            }
            if (parsed != null) {
                cal.setTime(parsed);
            }
        }
        int hr = 0;
        if (hour != null && !hour.trim().equals("")) {
            hr = Integer.parseInt(hour.trim().split(":")[0]);
        }
        cal.set(Calendar.HOUR_OF_DAY, hr);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public Long getMillisFromDate(String dateStr) {
        return Long.valueOf(parseAndSetDateWithHour(new Date(), dateStr, null).getTime());
    }

    /**
     * Start and end (milliseconds, as strings under "StartTime" and "EndTime") of a time period of
     * the time lists, ending now for the "last N" periods.
     */
    public HashMap getDates(String timePeriod) {
        long now = System.currentTimeMillis();
        long start;
        long end = now;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayStart = cal.getTimeInMillis();
        String period = timePeriod == null ? "twfourhours" : timePeriod;
        int index = Arrays.asList(timeListValue).indexOf(period);
        if (index != -1) {
            period = timeList[index];
        }
        if (period.equals("onehour")) {
            start = now - HOUR;
        } else if (period.equals("twohours")) {
            start = now - 2 * HOUR;
        } else if (period.equals("fourhours")) {
            start = now - 4 * HOUR;
        } else if (period.equals("sixhours")) {
            start = now - 6 * HOUR;
        } else if (period.equals("twelvehours")) {
            start = now - 12 * HOUR;
        } else if (period.equalsIgnoreCase("Today")) {
            start = todayStart;
        } else if (period.equalsIgnoreCase("Yesterday")) {
            start = todayStart - DAY;
            end = todayStart - 1;
        } else if (period.equalsIgnoreCase("thisweek")) {
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            start = cal.getTimeInMillis();
        } else if (period.equalsIgnoreCase("lastweek")) {
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            end = cal.getTimeInMillis() - 1;
            start = cal.getTimeInMillis() - 7 * DAY;
        } else if (period.equalsIgnoreCase("thismonth")) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            start = cal.getTimeInMillis();
        } else if (period.equalsIgnoreCase("Last_7_Days")) {
            start = now - 7 * DAY;
        } else if (period.equalsIgnoreCase("Last_30_Days")) {
            start = now - 30 * DAY;
        } else if (period.equalsIgnoreCase("Last_Month")) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            end = cal.getTimeInMillis() - 1;
            cal.add(Calendar.MONTH, -1);
            start = cal.getTimeInMillis();
        } else {
            start = now - DAY;
        }
        HashMap toRet = new HashMap();
        toRet.put("StartTime", String.valueOf(start));
        toRet.put("EndTime", String.valueOf(end));
        return toRet;
    }

    public static String getGraphDecimalFormat(double value) {
        DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    /** Number of decimals the report queries round averages to. */
    public int getRoundOffVal() {
        return 2;
    }

    // ---------------------------------------------------------------- time blocks

    private static long[] getStartAndEnd(ReportParams params) {
        if (params.time == null) {
            Object period = params.parameterMap != null ? params.parameterMap.get("time") : null;
            HashMap dates = getInstance().getDates(period == null ? null : period.toString());
            params.initializeTimeObject();
            params.time.timePeriod = period == null ? null : period.toString();
            params.time.startTime = Long.parseLong((String) dates.get("StartTime"));
            params.time.endTime = Long.parseLong((String) dates.get("EndTime"));
        }
        return new long[]{params.time.startTime, params.time.endTime};
    }

    /** "TTIME >= start AND TTIME <= end" for the report's time range. */
    public static String getTimeBlock(ReportParams params) {
        return getTimeBlock(params, "TTIME");
    }

    public static String getTimeBlock(ReportParams params, String column) {
        long[] range = getStartAndEnd(params);
        return " " + column + " >= " + range[0] + " AND " + column + " <= " + range[1] + " ";
    }

    /**
     * The hours-of-day condition of a time window (business hours) on a column holding
     * milliseconds (or a COLLECTIONTIME timestamp); empty when the report has no time window.
     */
    public static StringBuffer getTimeWindowBlock(ReportParams params, String column, String dbType) {
        if (column.toUpperCase().endsWith("COLLECTIONTIME")) {
            // the interface and availability tables keep COLLECTIONTIME as a timestamp
            return getAvlTimeWindowBlock(params, column, dbType);
        }
        StringBuffer toRet = new StringBuffer();
        if (params.time == null || !params.time.timeWindow || params.time.startHour == params.time.endHour) {
            return toRet;
        }
        String hourExpr;
        if (dbType != null && dbType.toUpperCase().contains("MSSQL")) {
            hourExpr = "DATEPART(hour, DATEADD(second, " + column + "/1000, '1970-01-01'))";
        } else if (dbType != null && dbType.toUpperCase().contains("MYSQL")) {
            hourExpr = "HOUR(FROM_UNIXTIME(" + column + "/1000))";
        } else {
            hourExpr = "EXTRACT(HOUR FROM to_timestamp(" + column + "/1000))";
        }
        int startHour = params.time.startHour;
        int endHour = params.time.endHour;
        if (startHour < endHour) {
            toRet.append(" (").append(hourExpr).append(" >= ").append(startHour).append(" AND ").append(hourExpr).append(" < ").append(endHour).append(")");
        } else {
            toRet.append(" (").append(hourExpr).append(" >= ").append(startHour).append(" OR ").append(hourExpr).append(" < ").append(endHour).append(")");
        }
        return toRet;
    }

    /**
     * The time-window block of the availability reports, whose column holds timestamps (not
     * milliseconds): the same hours-of-day condition on the timestamp's hour.
     */
    public static StringBuffer getAvlTimeWindowBlock(ReportParams params, String column, String dbType) {
        StringBuffer toRet = new StringBuffer();
        if (params.time == null || !params.time.timeWindow || params.time.startHour == params.time.endHour) {
            return toRet;
        }
        String hourExpr;
        if (dbType != null && dbType.toUpperCase().contains("MSSQL")) {
            hourExpr = "DATEPART(hour, " + column + ")";
        } else if (dbType != null && dbType.toUpperCase().contains("MYSQL")) {
            hourExpr = "HOUR(" + column + ")";
        } else {
            hourExpr = "EXTRACT(HOUR FROM " + column + ")";
        }
        int startHour = params.time.startHour;
        int endHour = params.time.endHour;
        String join = startHour < endHour ? " AND " : " OR ";
        toRet.append(" (").append(hourExpr).append(" >= ").append(startHour).append(join).append(hourExpr).append(" < ").append(endHour).append(")");
        return toRet;
    }

    /**
     * " ORDER BY column DESC" (top N) or " ASC" (bottom N), limited to count rows when the report
     * shows a range; MSSQL takes its TOP in the select.
     */
    public static String getOrderBy(ReportParams params, int count, String dbType, String column) {
        StringBuffer toRet = new StringBuffer(" ORDER BY ").append(column);
        int type = params.range == null ? ReportParams.RANGE_TOP : params.range.type;
        toRet.append(type == ReportParams.RANGE_BOTTOM ? " ASC" : " DESC");
        if (type != ReportParams.RANGE_ALL && count > 0 && (dbType == null || !dbType.toUpperCase().contains("MSSQL"))) {
            toRet.append(" LIMIT ").append(count);
        }
        return toRet.toString();
    }

    // ---------------------------------------------------------------- category, business view, group blocks

    private static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private static String idList(String ids) {
        StringBuffer toRet = new StringBuffer();
        if (ids == null) {
            return "-1";
        }
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().equals("")) {
                continue;
            }
            if (toRet.length() > 0) {
                toRet.append(",");
            }
            toRet.append(Long.parseLong(parts[i].trim()));
        }
        return toRet.length() == 0 ? "-1" : toRet.toString();
    }

    private static boolean hasGroups(ReportParams params) {
        return params.logicalGroupId != 0 || (params.selectedGroupIds != null && !params.selectedGroupIds.trim().equals(""));
    }

    private static String groupIds(ReportParams params) {
        return params.selectedGroupIds != null ? params.selectedGroupIds : String.valueOf(params.logicalGroupId);
    }

    private static StringBuffer getCategoryBlock(ReportParams params) {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null && !params.category.equals("")) {
            toRet.append(" AND OpManagerObject.CATEGORY=").append(literal(params.category));
        }
        return toRet;
    }

    /**
     * Continues a join on OpManagerObject: its category, then the business view (or the business
     * views of a restricted user).
     */
    public static StringBuffer getCategoryAndBVBlock(ReportParams params) {
        StringBuffer toRet = getCategoryBlock(params);
        if (params.bview != null && !params.bview.equals("")) {
            toRet.append(" INNER JOIN GroupTable AS GT ON OpManagerObject.NAME=GT.MEMBERNAME AND GT.NAME=").append(literal(params.bview));
        } else if (params.userName != null) {
            toRet.append(" INNER JOIN GroupTable AS GT ON OpManagerObject.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails AS BVD ON GT.NAME=BVD.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS AS UBV ON BVD.ID=UBV.BV_ID INNER JOIN AaaLogin AS AL ON AL.LOGIN_ID=UBV.LOGIN_ID AND AL.NAME=").append(literal(params.userName));
        }
        return toRet;
    }

    /** As getCategoryAndBVBlock with ? for the category and business view, in that order. */
    public static StringBuffer getCategoryAndBVBlockForPs(ReportParams params) {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null && !params.category.equals("")) {
            toRet.append(" AND OpManagerObject.CATEGORY=?");
        }
        if (params.bview != null && !params.bview.equals("")) {
            toRet.append(" INNER JOIN GroupTable AS GT ON OpManagerObject.NAME=GT.MEMBERNAME AND GT.NAME=?");
        }
        return toRet;
    }

    public static StringBuffer getCategoryAndBVBlockForPreparedStmt(ReportParams params) {
        return getCategoryAndBVBlockForPs(params);
    }

    /** Continues a join on OpManagerObject: its category, then the devices of the logical groups. */
    public static StringBuffer getCategoryAndLogicalGroupBlock(ReportParams params) {
        StringBuffer toRet = getCategoryBlock(params);
        if (!hasGroups(params)) {
            return toRet;
        }
        toRet.append(" INNER JOIN ManagedObject AS LGMO ON LGMO.NAME=OpManagerObject.NAME INNER JOIN LOGICALGROUPTODEVICE AS LGD ON LGD.MOID=LGMO.MOID AND LGD.GROUPID IN (").append(idList(groupIds(params))).append(")");
        return toRet;
    }

    public static StringBuffer getCategoryAndLogicalGroupBlockResponse(ReportParams params) {
        return getCategoryAndLogicalGroupBlock(params);
    }

    /** The logical groups joined on the MOID of the given table (or alias). */
    public static StringBuffer getCategoryAndLogicalGroupBlockDev(ReportParams params, String alias) {
        StringBuffer toRet = getCategoryBlock(params);
        if (!hasGroups(params)) {
            return toRet;
        }
        toRet.append(" INNER JOIN LOGICALGROUPTODEVICE AS LGD ON LGD.MOID=").append(alias).append(".MOID AND LGD.GROUPID IN (").append(idList(groupIds(params))).append(")");
        return toRet;
    }

    /** As getCategoryAndLogicalGroupBlockDev on ManagedObject, with ? for the category and each group. */
    public static StringBuffer getCategoryAndLogicalGroupBlockDevForPreparedStmt(ReportParams params) {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null && !params.category.equals("")) {
            toRet.append(" AND OpManagerObject.CATEGORY=?");
        }
        if (!hasGroups(params)) {
            return toRet;
        }
        toRet.append(" INNER JOIN LOGICALGROUPTODEVICE AS LGD ON LGD.MOID=ManagedObject.MOID AND LGD.GROUPID IN (").append(getQueryParamsFromIdsList(groupIds(params))).append(")");
        return toRet;
    }

    /**
     * As getCategoryAndLogicalGroupBlock with ? for the category and each group; the groups are
     * joined on the MOID of alias (ManagedObject when alias is "common"), prefixed by joinPrefix.
     */
    public static StringBuffer getCategoryAndLogicalGroupBlockPS(ReportParams params, String alias, String joinPrefix) {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null && !params.category.equals("")) {
            toRet.append(" AND OpManagerObject.CATEGORY=?");
        }
        if (!hasGroups(params)) {
            return toRet;
        }
        String table = (alias == null || alias.equals("common")) ? "LGMO" : alias;
        if (table.equals("LGMO")) {
            toRet.append(" INNER JOIN ManagedObject AS LGMO ON LGMO.NAME=OpManagerObject.NAME");
        }
        toRet.append(joinPrefix == null ? "" : joinPrefix);
        toRet.append(" INNER JOIN LOGICALGROUPTODEVICE AS LGD ON LGD.MOID=").append(table).append(".MOID AND LGD.GROUPID IN (").append(getQueryParamsFromIdsList(groupIds(params))).append(")");
        return toRet;
    }

    /** The join that keeps only the managed objects (ManagedObject) of the report's logical groups. */
    public String getLogicalGroupQuery(ReportParams params) {
        return " INNER JOIN (SELECT DISTINCT LGD.MOID AS GROUPMOID FROM LOGICALGROUPTODEVICE LGD WHERE LGD.GROUPID IN (" + idList(groupIds(params)) + ")) AS GroupMO ON ManagedObject.MOID=GroupMO.GROUPMOID ";
    }

    /**
     * Joins on ManagedObject (as an INNER JOIN continuation) by the report's category, business view,
     * user and logical groups, collecting the values of its ? marks.
     */
    public static String getQueryForReportFilters(ReportParams params, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null && !params.category.equals("")) {
            toRet.append(" AND OpManagerObject.CATEGORY=?");
            stmtValues.add(params.category);
            stmtTypes.add(STRING);
        }
        if (params.logicalGroupId != 0) {
            toRet.append(" INNER JOIN LOGICALGROUPTODEVICE AS LGD ON LGD.MOID=ManagedObject.MOID AND LGD.GROUPID IN (").append(inQueryFormation(groupIds(params), stmtValues, stmtTypes)).append(")");
        } else if (params.bview != null && !params.bview.equals("")) {
            toRet.append(" INNER JOIN GroupTable AS GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=?");
            stmtValues.add(params.bview);
            stmtTypes.add(STRING);
        } else if (params.userName != null) {
            toRet.append(" INNER JOIN GroupTable AS GT ON ManagedObject.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails AS BVD ON GT.NAME=BVD.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS AS UBV ON BVD.ID=UBV.BV_ID INNER JOIN AaaLogin AS AL ON AL.LOGIN_ID=UBV.LOGIN_ID AND AL.NAME=?");
            stmtValues.add(params.userName);
            stmtTypes.add(STRING);
        }
        return toRet.toString();
    }

    /** The criteria block stored for the report (ReportAdditionalCriteria), or null. */
    public static String getAdditionalCriteria(ReportParams params) {
        if (params.reportID == null) {
            return null;
        }
        try {
            Row row = DataAccess.get("ReportAdditionalCriteria", new Criteria(new Column("ReportAdditionalCriteria", "REPORTID"), params.reportID, 0)).getRow("ReportAdditionalCriteria");
            if (row != null && row.get("CRITERIABLOCK") != null) {
                return row.get("CRITERIABLOCK").toString();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: cannot read the additional criteria of " + params.reportID, e);
        }
        return null;
    }

    // ---------------------------------------------------------------- prepared statement values

    /** "?,?,?" for the comma separated values, which are added (as numbers when they are) to the values. */
    public static String inQueryFormation(String ids, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        StringBuffer toRet = new StringBuffer();
        if (ids == null) {
            return "NULL";
        }
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            String value = parts[i].trim();
            if (value.equals("")) {
                continue;
            }
            if (toRet.length() > 0) {
                toRet.append(",");
            }
            toRet.append("?");
            try {
                stmtValues.add(Long.valueOf(value));
                stmtTypes.add(LONG);
            } catch (NumberFormatException e) {
                stmtValues.add(value);
                stmtTypes.add(STRING);
            }
        }
        return toRet.length() == 0 ? "NULL" : toRet.toString();
    }

    /** "?,?,?": one mark for each of the comma separated IDs. */
    public static String getQueryParamsFromIdsList(String ids) {
        StringBuffer toRet = new StringBuffer();
        String[] parts = ids == null ? new String[0] : ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().equals("")) {
                continue;
            }
            toRet.append(toRet.length() > 0 ? ",?" : "?");
        }
        return toRet.length() == 0 ? "NULL" : toRet.toString();
    }

    /** Puts each of the comma separated IDs under the next parameter index; returns the index after them. */
    public static int populateQueryParamsMapFromIdsList(String ids, LinkedHashMap<Integer, Long> longQueryParams, int queryParamsKey) {
        String[] parts = ids == null ? new String[0] : ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().equals("")) {
                continue;
            }
            longQueryParams.put(queryParamsKey, Long.valueOf(parts[i].trim()));
            queryParamsKey++;
        }
        return queryParamsKey;
    }

    /** Binds the values, in order, as their types say. */
    public static void addPreparedStatementValues(PreparedStatement ps, ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws SQLException {
        for (int i = 0; i < stmtValues.size(); i++) {
            Object value = stmtValues.get(i);
            int type = (stmtTypes != null && i < stmtTypes.size()) ? stmtTypes.get(i) : STRING;
            if (value == null) {
                ps.setObject(i + 1, null);
            } else if (type == LONG) {
                ps.setLong(i + 1, Long.parseLong(value.toString()));
            } else if (type == INTEGER) {
                ps.setInt(i + 1, Integer.parseInt(value.toString()));
            } else {
                ps.setString(i + 1, value.toString());
            }
        }
    }

    // ---------------------------------------------------------------- running queries

    private static Object cell(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        if (value instanceof Double || value instanceof Float || value instanceof java.math.BigDecimal) {
            return getGraphDecimalFormat(((Number) value).doubleValue());
        }
        return value == null ? null : value.toString();
    }

    private static List readRows(ResultSet rs) throws SQLException {
        List toRet = new ArrayList();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            List row = new ArrayList();
            for (int i = 1; i <= columns; i++) {
                row.add(cell(rs, i));
            }
            toRet.add(row);
        }
        return toRet;
    }

    /** The rows of the query, each a list of its column values as text; none when the query fails. */
    public static List getResult(String query) {
        try {
            return getResult(query, new ArrayList(), new ArrayList<Integer>());
        } catch (DataNotFoundException e) {
            return new ArrayList();
        }
    }

    /** The rows of the prepared statement (its values already set), as getResult(String); the statement is closed. */
    public static List getResult(PreparedStatement ps) throws DataNotFoundException {
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            return readRows(rs);
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: prepared query failed", e);
            throw new DataNotFoundException(e);
        } finally {
            close(rs, ps);
        }
    }

    public static List getResult(String query, ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws DataNotFoundException {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
            ps = con.prepareStatement(query);
            addPreparedStatementValues(ps, stmtValues, stmtTypes);
            rs = ps.executeQuery();
            return readRows(rs);
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: query failed: " + query, e);
            throw new DataNotFoundException(e);
        } finally {
            close(rs, ps);
        }
    }

    /**
     * Rows of a min/max/value query whose last column is the NUMERICTYPE of the monitor: the values
     * (third column on) of type 3 keep two decimals, of other types are whole numbers. The type
     * column is dropped.
     */
    public static List getResultWithNumericType(String query) {
        List toRet = new ArrayList();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            ResultSetMetaData md = rs.getMetaData();
            int columns = md.getColumnCount();
            while (rs.next()) {
                boolean decimal = rs.getInt(columns) == 3;
                List row = new ArrayList();
                for (int i = 1; i < columns; i++) {
                    if (i >= 3 && isNumeric(md.getColumnType(i))) {
                        double value = rs.getDouble(i);
                        row.add(decimal ? getGraphDecimalFormat(value) : String.valueOf((long) value));
                    } else {
                        Object value = rs.getObject(i);
                        row.add(value == null ? null : value.toString());
                    }
                }
                toRet.add(row);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: query failed: " + query, e);
        } finally {
            close(rs, stmt);
        }
        return toRet;
    }

    /** Rows of the query with every decimal value kept to two places. */
    public static List getResultWithOutNumericType(String query) {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            return readRows(rs);
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: query failed: " + query, e);
            return new ArrayList();
        } finally {
            close(rs, stmt);
        }
    }

    private static boolean isNumeric(int sqlType) {
        return sqlType == java.sql.Types.NUMERIC || sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.DOUBLE || sqlType == java.sql.Types.FLOAT || sqlType == java.sql.Types.REAL || sqlType == java.sql.Types.BIGINT || sqlType == java.sql.Types.INTEGER || sqlType == java.sql.Types.SMALLINT;
    }

    private static void close(ResultSet rs, Statement stmt) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- statistics tables

    /** Name of today's raw table of numeric (STATSDATA) or text (STRINGDATA) values. */
    public String getTodayRawTableName() {
        return getTodayRawTableName(true);
    }

    public String getTodayRawTableName(boolean isNumeric) {
        return getRawTableName(isNumeric ? "STATSDATA" : "STRINGDATA");
    }

    /** Today's raw numeric table of a probe's or a device's values: the one raw table here. */
    public String getTodayRawTableName(long probeID) {
        return getTodayRawTableName(true);
    }

    public String getTodayRawTableName(String name) {
        return getTodayRawTableName(true);
    }

    /**
     * Name of the table of the given kind that holds the current (today's) raw values: the lookup
     * table itself, whose older data is archived into dated tables (see DynamicTableHandler).
     */
    public String getRawTableName(String base) {
        return base.toUpperCase();
    }

    /**
     * The table a range is read from: the raw table for a range within a day, the hourly summary
     * up to 30 days (or any longer range with a time window, which needs hours), else the daily.
     */
    public String getStatsTable(long startTime, long endTime, boolean timeWindow) {
        long span = endTime - startTime;
        if (span <= DAY) {
            return getTodayRawTableName();
        }
        if (span <= 30 * DAY || timeWindow) {
            return "STATSDATA_HOURLY";
        }
        return "STATSDATA_DAILY";
    }

    /**
     * The statistics tables that the polled data of the named monitor is kept in: every monitor's
     * values go to STATSDATA (its archives and summaries are found from that name).
     */
    public List<String> getStatsTables(String pdName) {
        List<String> toRet = new ArrayList<String>();
        toRet.add("STATSDATA");
        return toRet;
    }

    public List<String> getStatsDataTable(String[] pdNames) {
        List<String> toRet = new ArrayList<String>();
        for (int i = 0; pdNames != null && i < pdNames.length; i++) {
            for (String table : getStatsTables(pdNames[i])) {
                if (!toRet.contains(table)) {
                    toRet.add(table);
                }
            }
        }
        return toRet;
    }

    /** Each statistics table with the suffix of its summary (_HOURLY, _DAILY). */
    public List<String> changeStatsTableForStorage(List<String> statsTables, String suffix) {
        List<String> toRet = new ArrayList<String>();
        for (String table : statsTables) {
            toRet.add(table.endsWith(suffix) ? table : table + suffix);
        }
        return toRet;
    }

    /** The archive tables of each of the tables that hold the range. */
    public List<String> getArchiveTableList(List<String> statsTables, long startTime, long endTime) {
        List<String> toRet = new ArrayList<String>();
        for (String table : statsTables) {
            List tables = DynamicTableHandler.getInstance().getTables(table, startTime, endTime);
            if (tables != null) {
                for (Iterator it = tables.iterator(); it.hasNext();) {
                    toRet.add(it.next().toString());
                }
            }
        }
        return toRet;
    }

    /** The event tables that hold the report's range, most recent first, at most count of them. */
    public static List getEventTableList(int count, ReportParams params) {
        long[] range = getStartAndEnd(params);
        List toRet = new ArrayList();
        List tables = DynamicTableHandler.getInstance().getTables("Event", range[0], range[1]);
        if (tables != null) {
            for (int i = tables.size() - 1; i >= 0 && (count <= 0 || toRet.size() < count); i--) {
                toRet.add(tables.get(i).toString());
            }
        }
        if (toRet.isEmpty()) {
            toRet.add("Event");
        }
        return toRet;
    }

    /**
     * The data query (written against EventTable) run over each event table of the range, joined
     * with UNION ALL, sorted by time, and paged from startIndex (1 based) to endIndex. orderBy and
     * limitBlock, when given, replace the default sort and page.
     */
    public static String getDynamicEventTableQuery(String countQuery, int count, int startIndex, int endIndex, ReportParams params, String dataQuery, String orderBy, String limitBlock) {
        List tables = getEventTableList(count, params);
        StringBuffer union = new StringBuffer();
        for (int i = 0; i < tables.size(); i++) {
            if (i > 0) {
                union.append(" UNION ALL ");
            }
            union.append("(").append(dataQuery.replaceAll("\\bEventTable\\b", (String) tables.get(i))).append(")");
        }
        StringBuffer toRet = new StringBuffer("select * from (").append(union).append(") as events");
        toRet.append(orderBy != null ? orderBy : " order by TTIME desc");
        if (limitBlock != null) {
            toRet.append(limitBlock);
        } else if (endIndex > 0) {
            int from = Math.max(startIndex, 1);
            toRet.append(" LIMIT ").append(endIndex - from + 1).append(" OFFSET ").append(from - 1);
        }
        return toRet.toString();
    }

    // ---------------------------------------------------------------- additional report parameters

    /** The KEYCOLUMN/VALUECOLUMN pairs of the report's AddnlReportParams rows. */
    public static Map getReportAddnlParams(DataObject repDO) {
        Map toRet = new HashMap();
        try {
            Iterator it = repDO.getRows("AddnlReportParams");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                toRet.put(row.get("KEYCOLUMN"), row.get("VALUECOLUMN"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: cannot read the additional report parameters", e);
        }
        return toRet;
    }

    /** Stores the parameters as AddnlReportParams rows of the report or widget. */
    public static void addAddnlParams(Long id, Map<String, String> params) {
        try {
            DataObject dobj = DataAccess.constructDataObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                Row row = new Row("AddnlReportParams");
                row.set("ID", id);
                row.set("KEYCOLUMN", entry.getKey());
                row.set("VALUECOLUMN", entry.getValue());
                dobj.addRow(row);
            }
            DataAccess.add(dobj);
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: cannot store the additional parameters of " + id, e);
        }
    }

    // ---------------------------------------------------------------- report definitions and favourites

    /** Whether any custom report (a definition over the CustomReports data source) has been created. */
    public boolean iscustomReportCreated() {
        if (customReportId == null) {
            return false;
        }
        try {
            return DataAccess.get("ReportDefinition", new Criteria(new Column("ReportDefinition", "DATASOURCE"), customReportId, 0)).getRow("ReportDefinition") != null;
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: cannot read the custom reports", e);
            return false;
        }
    }

    /** Whether the report is an interface report: its data source is one of the interface report classes. */
    public boolean getReportTypeForGroup(long reportID) {
        try {
            Row defRow = DataAccess.get("ReportDefinition", new Criteria(new Column("ReportDefinition", "ID"), reportID, 0)).getRow("ReportDefinition");
            if (defRow == null || defRow.get("DATASOURCE") == null) {
                return false;
            }
            Row dsRow = DataAccess.get("ReportDataSource", new Criteria(new Column("ReportDataSource", "ID"), defRow.get("DATASOURCE"), 0)).getRow("ReportDataSource");
            return dsRow != null && ReportConstants.ALLOWED_DATASOURCES_FOR_INTERFACE_USER.contains(dsRow.get("CLASSNAME"));
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: cannot read the report " + reportID, e);
            return false;
        }
    }

    /**
     * Gives a new user the default favourite reports: those of the administrator (login admin), whose
     * favourites are the defaults set at installation.
     */
    public static void addFavReportsToNewUser(String userName, String domainName) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
            ps = con.prepareStatement("insert into MyFavouriteReports (ID, USERID) select fav.ID, usr.USER_ID from MyFavouriteReports fav"
                    + " INNER JOIN AaaLogin adm ON adm.USER_ID=fav.USERID AND adm.NAME='admin'"
                    + " INNER JOIN AaaLogin usr ON usr.NAME=?" + (domainName == null ? "" : " AND usr.DOMAINNAME=?")
                    + " where not exists (select 1 from MyFavouriteReports own where own.ID=fav.ID and own.USERID=usr.USER_ID)");
            ps.setString(1, userName);
            if (domainName != null) {
                ps.setString(2, domainName);
            }
            int added = ps.executeUpdate();
            OpManagerLogger.printLog(4, "ReportUtil: " + added + " favourite reports added for the new user " + userName);
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: cannot add the favourite reports of " + userName, e);
        } finally {
            close(null, ps);
        }
    }

    /**
     * The audit entries of one module (as the audit report reads them): their count and, for the
     * page asked (fromIndex, toIndex, viewLength), the entries, newest first, between startDate and
     * endDate (yyyy-MM-dd HH) or over the last 30 days.
     */
    public HashMap getAuditReportData(String moduleId, javax.servlet.http.HttpServletRequest request) {
        HashMap toRet = new HashMap();
        try {
            String startIndex = request.getParameter("fromIndex");
            String endIndex = request.getParameter("toIndex");
            String viewLength = request.getParameter("viewLength");
            String startDate = request.getParameter("startDate");
            String endDate = request.getParameter("endDate");
            long end = System.currentTimeMillis();
            long start = end - 30 * DAY;
            if (startDate != null && endDate != null && !startDate.trim().equals("") && !endDate.trim().equals("")) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH");
                start = df.parse(startDate).getTime();
                end = df.parse(endDate).getTime();
            }
            com.adventnet.me.opmanager.server.audit.AuditUtil au = com.adventnet.me.opmanager.server.audit.AuditUtil.getInstance();
            boolean isMSSql = com.adventnet.nms.util.PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL");
            String template = au.getAuditQueryTemplate(start, end, new String[]{moduleId}, request.getParameter("devicesMOID"), startIndex, endIndex, viewLength, isMSSql);
            String countQuery = au.getCompleteQuery(template, start, end, startIndex, endIndex, viewLength, isMSSql, true);
            toRet.put("fromDate", formatDefaultTime(start));
            toRet.put("toDate", formatDefaultTime(end));
            if (countQuery == null) {
                toRet.put("auditDataCount", Long.valueOf(0));
                toRet.put("auditData", new ArrayList());
                return toRet;
            }
            toRet.put("auditDataCount", Long.valueOf(au.getAuditDataCount(countQuery)));
            toRet.put("auditData", au.getAuditData(au.getCompleteQuery(template, start, end, startIndex, endIndex, viewLength, isMSSql, false)));
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ReportUtil: cannot read the audit entries of module " + moduleId, e);
        }
        return toRet;
    }
}
