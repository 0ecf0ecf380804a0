/*
 * Builds a storage growth-trend report for one polled metric. For each poll it compares the min,
 * max and average over the day that holds the start time with those over the day that holds the
 * end time, and pairs the two days by poll ID. getData drives the work: it picks daily or hourly
 * archive tables for each day, has getQuery build a union SQL statement, and has getQueryResult
 * run it and turn the rows into maps. Each paired row gets a percent growth rate, a per-day growth
 * rate and a projected future value from SANReportUtil. generateReport wraps the rows with
 * localized headers and column-skip hints.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.me.opstor.utils.QueryUtil;
import com.me.opstor.utils.SANReportUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrowthTrendReport implements ReportDataSource {
    /**
     * Eleven header labels, resolved once per instance when it is built. Their order follows the
     * visible columns of each row built in getData: display name, poll name, start min/max/avg,
     * end min/max/avg, percent growth, growth per day and projected utilization.
     */
    private String[] localisedColumnNames = { NmsUtil.GetString("dashboard.desc.opstor"), NmsUtil.GetString("webclient.reports.tags.monitorname"),
            NmsUtil.GetString("webclient.report.startutilmin"), NmsUtil.GetString("webclient.report.startutilmax"),
            NmsUtil.GetString("webclient.report.startutilavg"), NmsUtil.GetString("webclient.report.endutilmin"),
            NmsUtil.GetString("webclient.report.endutilmax"), NmsUtil.GetString("webclient.report.endutilavg"),
            NmsUtil.GetString("webclient.report.growthratepercent"), NmsUtil.GetString("webclient.report.growthperdat"),
            NmsUtil.GetString("webclient.report.futureutilavg") };

    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        // Headers and pageDef are set even when getData returns null. Only the skip hints depend
        // on there being data.
        ReportResponse toRet = new ReportResponse();
        toRet.reportData = this.getData(params);
        if (toRet.reportData != null) {
            // Index 0 is listed under both SKIPCOLUMNS and SKIPHEADERS. In each row built by
            // getData, index 0 holds the ManagedObject name.
            HashMap addnlMap = new HashMap();
            ArrayList skipCol = new ArrayList();
            skipCol.add(new Integer(0));
            addnlMap.put("SKIPCOLUMNS", skipCol);
            ArrayList skipHeaders = new ArrayList();
            skipHeaders.add(new Integer(0));
            addnlMap.put("SKIPHEADERS", skipHeaders);
            toRet.additionalRespData = addnlMap;
        }
        toRet.pageDef = "StorageGrowthTrend";
        // The headers are copied into a new ArrayList, so a caller that edits the response headers
        // does not change the instance's label array.
        toRet.headers = new ArrayList<String>(Arrays.asList(this.localisedColumnNames));
        return toRet;
    }

    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        // Reports success without writing anything into toWrite.
        return true;
    }

    /**
     * Returns a list of row lists, each with twelve entries. It returns an empty list when either
     * day has no rows, and null when a parameter is unsupported or invalid or when any step
     * throws.
     */
    public Object getData(final ReportParams params) throws DataNotFoundException {
        try {
            // Category, business view and logical group filters are rejected with a null result
            // rather than ignored, so a caller gets no data instead of unfiltered data.
            if (params.category != null) {
                OpManagerLogger.printLog(1, "GrowthTrendReport:: category parameter is not supported for this report");
                return null;
            }
            if (params.bview != null) {
                OpManagerLogger.printLog(1, "GrowthTrendReport:: bview parameter is not supported for this report");
                return null;
            }
            if (params.logicalGroupId != 0L) {
                OpManagerLogger.printLog(1, "GrowthTrendReport:: logicalGroup parameter is not supported for this report");
                return null;
            }
            final String pdName = (String) params.addnlParams.get("graphName");
            // Both values go through whitelisting or number parsing because getQuery writes them
            // straight into the SQL text. A bad value throws here and ends in the catch at the
            // bottom, which returns null.
            final String condition = this.toComparisonOperator((String) params.addnlParams.get("condition"));
            final String criteriaCount = this.toNumericLiteral((String) params.addnlParams.get("criteriaCount"));
            // A missing or non-numeric noOfDaysToForeCast throws NumberFormatException, which the
            // outer catch turns into a null result.
            final int noOfDaysToForeCast = Integer.valueOf((String) params.addnlParams.get("noOfDaysToForeCast"));
            final long startTime = params.time.startTime;
            final long endTime = params.time.endTime;
            OpManagerLogger.printLog(4, "GrowthTrendReport:: Start time :: " + startTime + " :: End time:: " + endTime);
            final List<String> statsTables = ReportUtil.getInstance().getStatsTables(pdName);
            OpManagerLogger.printLog(4, "GrowthTrendReport:: StatsTable list :: " + statsTables);
            final ArrayList<long[]> timeList = new ArrayList<long[]>();
            // Only two single-day windows are compared: the whole day containing startTime and the
            // whole day containing endTime. Days in between are never queried. Index 0 of each
            // array is used as the window start and index 1 as its end.
            timeList.add(SANReportUtil.findDayStartAndEndTimeInMillis(startTime));
            timeList.add(SANReportUtil.findDayStartAndEndTimeInMillis(endTime));
            // i tells the two passes apart: pass 0 fills startList and the next pass fills
            // endList.
            int i = 0;
            final List<Map<String, Object>> startList = new ArrayList<Map<String, Object>>();
            final List<Map<String, Object>> endList = new ArrayList<Map<String, Object>>();
            final List<List> finalList = new ArrayList<List>();
            for (final long[] trendTimePeriod : timeList) {
                List tableList = new ArrayList();
                OpManagerLogger.printLog(4, "GrowthTrendReport::trend Start time :: " + startTime + " ::trend End time:: " + endTime);
                final String tableName = ReportUtil.getInstance().getStatsTable(trendTimePeriod[0], trendTimePeriod[1], params.time.timeWindow);
                OpManagerLogger.printLog(4, "GrowthTrendReport:: table name :: " + tableName);
                // The table prefix picks the archive family. A table that is neither daily nor
                // hourly leaves tableList empty, and getQuery then returns null.
                final boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
                final boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
                // The stats table names are copied each pass so that changeStatsTableForStorage
                // works on a fresh list and never on statsTables itself or on the previous pass's
                // result.
                List<String> statsCopy = new ArrayList<String>();
                statsCopy.addAll(statsTables);
                if (isDailyTable) {
                    statsCopy = ReportUtil.getInstance().changeStatsTableForStorage(statsCopy, "_DAILY");
                    tableList = ReportUtil.getInstance().getArchiveTableList(statsCopy, trendTimePeriod[0], trendTimePeriod[1]);
                }
                else if (isHourlyTable) {
                    statsCopy = ReportUtil.getInstance().changeStatsTableForStorage(statsCopy, "_HOURLY");
                    tableList = ReportUtil.getInstance().getArchiveTableList(statsCopy, trendTimePeriod[0], trendTimePeriod[1]);
                }
                OpManagerLogger.printLog(4, "GrowthTrendReport:: Table list :: " + tableList);
                // showOnly bounds the rows fetched for each day, so polls beyond the limit on
                // either day cannot be paired.
                final int limit = params.range.showOnly;
                final String qry = this.getQuery(params, tableList, pdName, trendTimePeriod[0], trendTimePeriod[1], limit, condition, criteriaCount);
                OpManagerLogger.printLog(4, "GrowthTrendReport:: Query :: " + qry);
                final List<Map<String, Object>> list = this.getQueryResult(qry, limit);
                if (i == 0) {
                    if (!list.isEmpty()) {
                        startList.addAll(list);
                    }
                }
                else {
                    if (list.isEmpty()) {
                        // An empty end-day result adds nothing. Because this is the last pass,
                        // skipping the increment changes nothing.
                        continue;
                    }
                    endList.addAll(list);
                }
                ++i;
            }
            // Rows are produced only when both days returned data. Otherwise the empty finalList
            // is returned.
            if (!startList.isEmpty() && !endList.isEmpty()) {
                for (final Map<String, Object> map : startList) {
                    final String moName = (String) map.get("moName");
                    // Start rows with no ManagedObject name are dropped before pairing.
                    if (moName != null) {
                        // Row layout before pairing: 0 moName, 1 displayName, 2 pollID, 3
                        // pollName, 4 start min, 5 start max, 6 start avg.
                        final List list = new ArrayList();
                        list.add(moName);
                        list.add(map.get("displayName"));
                        list.add(map.get("pollID"));
                        list.add(map.get("pollName"));
                        list.add(map.get("min"));
                        list.add(map.get("max"));
                        list.add(map.get("avg"));
                        finalList.add(list);
                    }
                }
                if (!finalList.isEmpty()) {
                    for (final List list : finalList) {
                        // Removing pollID shifts the entries after it down by one, so start min,
                        // max and avg now sit at 3, 4 and 5. The end min, max and avg appended
                        // next land at 6, 7 and 8. For example, with pollID 42 on both days, the
                        // row becomes [mo, disp, poll, sMin, sMax, sAvg, eMin, eMax, eAvg].
                        final long pollID = (long) list.remove(2);
                        // Linear search over the end rows. Only the first end row with the same
                        // poll ID is used.
                        for (final Map<String, Object> endMap : endList) {
                            final long endPollID = (long) endMap.get("pollID");
                            if (pollID == endPollID) {
                                list.add(endMap.get("min"));
                                list.add(endMap.get("max"));
                                list.add(endMap.get("avg"));
                                break;
                            }
                        }
                        BigInteger pastUtilization = BigInteger.ZERO;
                        BigInteger presentUtilization = BigInteger.ZERO;
                        // Index 5 is the start-day average and index 8 is the end-day average.
                        // Both are Long values because getQueryResult reads the average with
                        // getLong. If no end row matched, index 8 does not exist, get throws, and
                        // the catch below returns null for the whole report.
                        pastUtilization = BigInteger.valueOf((Long)list.get(5));
                        presentUtilization = BigInteger.valueOf((long)list.get(8));
                        float percentGrowthRate = 0.0f;
                        double growthRatePerDay = 0.0;
                        percentGrowthRate = SANReportUtil.findPercentGrowthRate(presentUtilization, pastUtilization);
                        // Appended at index 9, the growth rate per day at 10, and the projected
                        // utilization after noOfDaysToForeCast days at 11.
                        list.add(percentGrowthRate);
                        // The forecast day count is passed both to the per-day rate and to the
                        // projection, so the same horizon drives both figures.
                        growthRatePerDay = SANReportUtil.findGrowthRatePerDay(presentUtilization.doubleValue(), pastUtilization.doubleValue(), noOfDaysToForeCast);
                        list.add(growthRatePerDay);
                        BigInteger futureUtilization = presentUtilization;
                        futureUtilization = SANReportUtil.projectUtilizationAtRateAfterDays(presentUtilization, growthRatePerDay, noOfDaysToForeCast);
                        list.add(futureUtilization);
                    }
                }
            }
            return finalList;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Accepts only the listed SQL comparison operators after trimming; for example " >= " becomes
     * ">=". Null passes through as null, and anything else throws IllegalArgumentException.
     */
    private String toComparisonOperator(final String condition) {
        if (condition == null) {
            return null;
        }
        final String op = condition.trim();
        if (op.equals("=") || op.equals("<") || op.equals(">") || op.equals("<=") || op.equals(">=") || op.equals("<>") || op.equals("!=")) {
            return op;
        }
        throw new IllegalArgumentException("Unsupported condition: " + condition);
    }

    /**
     * Parsing through BigDecimal lets only a plain number reach the SQL text. For example, "1E+3"
     * becomes "1000" and " 50 " becomes "50". A non-numeric string throws NumberFormatException,
     * and null passes through as null.
     */
    private String toNumericLiteral(final String criteriaCount) {
        if (criteriaCount == null) {
            return null;
        }
        return new BigDecimal(criteriaCount.trim()).toPlainString();
    }

    /**
     * Runs the query and returns one map per row, keyed by pollID, pollName, moName, displayName,
     * min, max and avg. Storage and SQL errors are printed and an empty or partial list is
     * returned instead.
     */
    private List<Map<String, Object>> getQueryResult(final String qry, final int limit) {
        final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ResultSet rs = null;
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = NmsUtil.relapi.getPreparedStatement(qry);
            final String db = PureServerUtils.getDatabaseName().toLowerCase();
            final int offset = 0;
            // the limit clause added by QueryUtil.addLimit takes its bounds as bind parameters
            if (db.equals("postgresql")) {
                preparedStatement.setInt(1, limit);
                preparedStatement.setInt(2, offset);
            }
            else if (db.equals("mssql")) {
                preparedStatement.setInt(1, offset + 1);
                preparedStatement.setInt(2, offset + limit);
            }
            rs = NmsUtil.relapi.executeQuery(preparedStatement);
            while (rs.next()) {
                final Map<String, Object> map = new HashMap<String, Object>();
                // Column positions follow the SELECT order in getQuery: poll ID, poll name,
                // ManagedObject name, display name, MIN, MAX, AVG.
                map.put("pollID", rs.getObject(1));
                map.put("pollName", rs.getObject(2));
                map.put("moName", rs.getObject(3));
                map.put("displayName", rs.getObject(4));
                map.put("min", rs.getObject(5));
                map.put("max", rs.getObject(6));
                // The average is read with getLong, so it is boxed as Long. getData's casts on the
                // start and end averages depend on this.
                map.put("avg", rs.getLong(7));
                list.add(map);
            }
        }
        catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        }
        finally {
            // Each resource is closed separately, so a failure closing the result set still lets
            // the statement close.
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {}
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Builds one aggregate SELECT per archive table, grouped per poll and managed object, and
     * joins them with UNION, which also drops duplicate rows across tables. It returns null for an
     * empty table list or on any exception.
     */
    private String getQuery(final ReportParams params, final List<String> tableList, final String pollName, final long fromTime, final long toTime, final int limit, final String condition, final String criteriaCount) {
        try {
            final StringBuilder finalQueryBuffer = new StringBuilder();
            String finalQuery = null;
            if (tableList.isEmpty()) {
                return null;
            }
            boolean isFirstTable = true;
            for (final String tableName : tableList) {
                // " union " is added before every table except the first, so the parts are
                // separated without a leading keyword.
                if (!isFirstTable) {
                    finalQueryBuffer.append(" union ");
                }
                final StringBuffer selectQueryBuffer = new StringBuffer("");
                // Raw tables hold a single VAL per sample, so MIN and MAX are taken over VAL. The
                // DAILY and HOURLY tables carry their own MINVALUE and MAXVALUE columns.
                if (!tableName.contains("DAILY") && !tableName.contains("HOURLY")) {
                    selectQueryBuffer.append("SELECT PolledData.ID, PolledData.NAME AS POLLNAME, ManagedObject.NAME,ManagedObject.DISPLAYNAME,MIN(");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".VAL) AS MIN, MAX(");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".VAL) AS MAX, AVG(");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".VAL) AS AVG FROM ");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(" INNER JOIN PolledData ON ");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".POLLID=PolledData.ID INNER JOIN ManagedObject ON PolledData.AGENT=ManagedObject.NAME ");
                    if (params.userName != null) {
                        // For a named user, a business-view filter on ManagedObject.NAME is added
                        // before the WHERE clause.
                        selectQueryBuffer.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName));
                    }
                    selectQueryBuffer.append(" WHERE (");
                    selectQueryBuffer.append(tableName);
                    // Both time bounds are strict, so samples stamped exactly at fromTime or
                    // toTime are excluded.
                    selectQueryBuffer.append(".TTIME > ");
                    selectQueryBuffer.append(fromTime);
                    selectQueryBuffer.append(") and (");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".TTIME < ");
                    selectQueryBuffer.append(toTime);
                    selectQueryBuffer.append(") and (");
                    // The pattern has only a leading wildcard, so it matches poll names that end
                    // with the given name, ignoring case. Single quotes are doubled so that the
                    // name stays inside the SQL string literal.
                    selectQueryBuffer.append("lower(PolledData.NAME) like '%");
                    selectQueryBuffer.append(pollName.toLowerCase().replace("'", "''"));
                    selectQueryBuffer.append("'");
                    selectQueryBuffer.append(") ");
                    if (params.customerId != null) {
                        selectQueryBuffer.append(" and ManagedObject.SITEID = ").append(params.customerId);
                    }
                    selectQueryBuffer.append(" GROUP BY PolledData.ID, PolledData.NAME, ManagedObject.NAME,ManagedObject.DISPLAYNAME");
                    // In this branch the HAVING filter on the average is added without checking
                    // for null condition or criteriaCount.
                    selectQueryBuffer.append(" HAVING (AVG(");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".VAL) ");
                    selectQueryBuffer.append(condition);
                    selectQueryBuffer.append(" ");
                    selectQueryBuffer.append(criteriaCount);
                    selectQueryBuffer.append(")");
                }
                else {
                    selectQueryBuffer.append("SELECT PolledData.ID, PolledData.NAME AS POLLNAME, ManagedObject.NAME,ManagedObject.DISPLAYNAME,MIN(");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".MINVALUE) AS MIN, MAX(");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".MAXVALUE) AS MAX, AVG(");
                    selectQueryBuffer.append(tableName);
                    // For daily and hourly tables the AVG is taken over the stored per-period VAL
                    // values.
                    selectQueryBuffer.append(".VAL) AS AVG FROM ");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(" INNER JOIN PolledData ON ");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".POLLID=PolledData.ID INNER JOIN ManagedObject ON PolledData.AGENT=ManagedObject.NAME ");
                    if (params.userName != null) {
                        selectQueryBuffer.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName));
                    }
                    selectQueryBuffer.append(" WHERE (");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".TTIME > ");
                    selectQueryBuffer.append(fromTime);
                    selectQueryBuffer.append(") and (");
                    selectQueryBuffer.append(tableName);
                    selectQueryBuffer.append(".TTIME < ");
                    selectQueryBuffer.append(toTime);
                    selectQueryBuffer.append(") and (");
                    selectQueryBuffer.append("lower(PolledData.NAME) like '%");
                    selectQueryBuffer.append(pollName.toLowerCase().replace("'", "''"));
                    selectQueryBuffer.append("'");
                    selectQueryBuffer.append(") ");
                    if (params.customerId != null) {
                        selectQueryBuffer.append(" and ManagedObject.SITEID = ").append(params.customerId);
                    }
                    selectQueryBuffer.append(" GROUP BY PolledData.ID, PolledData.NAME, ManagedObject.NAME,ManagedObject.DISPLAYNAME");
                    // The HAVING filter is added only when both the operator and the threshold
                    // were supplied. For example, ">" and "80" give HAVING (AVG(table.VAL) > 80).
                    if (condition != null && criteriaCount != null) {
                        selectQueryBuffer.append(" HAVING (AVG(");
                        selectQueryBuffer.append(tableName);
                        selectQueryBuffer.append(".VAL) ");
                        selectQueryBuffer.append(condition);
                        selectQueryBuffer.append(" ");
                        selectQueryBuffer.append(criteriaCount);
                        selectQueryBuffer.append(")");
                    }
                }
                finalQueryBuffer.append(selectQueryBuffer);
                isFirstTable = false;
            }
            finalQuery = finalQueryBuffer.toString();
            // Adds the row limit to the whole union, with the bounds taken as bind parameters that
            // getQueryResult fills in for each database.
            finalQuery = QueryUtil.addLimit(finalQuery, 0, limit, false, "AVG");
            return finalQuery;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
