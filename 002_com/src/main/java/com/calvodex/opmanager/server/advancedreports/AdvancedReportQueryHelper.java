/*
 * Builds the SQL pieces of an advanced report and splices them into the builder's inventory query
 * as left joins keyed on device, interface or monitor name. Performance statistics, packet loss
 * and response time, and availability are each read from a set of time-sliced tables joined with
 * UNION ALL, then grouped per device or monitor. The field params must be set before the
 * builder-based methods run, and inventoryQueryCriteria must hold the MOID subquery text that the
 * generated SQL embeds. Every builder also collects result column names in headerList and their
 * display labels in monitorColumnHeaders. Because availMonitorsList is edited as items are
 * handled, the order of calls changes which columns later queries emit.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class AdvancedReportQueryHelper {

    /**
     * Starts at 1 and goes up once for each extra UNION ALL branch in the packet loss query, and
     * once each time the inventory criteria text is embedded.
     */
    public int unionQueryCount = 1;

    /**
     * Report settings (time range, time window, range type) read by the builder-based methods;
     * they fail if it is not set first.
     */
    public ReportParams params;

    public static final String SINGLE_QUOTE = "'";
    public static final String COMMA = ",";

    /**
     * Appended after the POLICYNAME filter in the performance query, so polled-data rows with
     * these names never reach the MIN, MAX or AVG aggregates.
     */
    public static final String EXCLUDE_PD_NAMES = " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
    /**
     * Read once when the class loads and passed to the time-window helper for the inventory
     * availability query.
     */
    private static final String DB_TYPE = PureServerUtils.getDatabaseName();

    /**
     * SQL text placed inside "mo.MOID in (...)" whenever no single-MOID placeholder is used, so it
     * has to yield MOIDs.
     */
    public String inventoryQueryCriteria = null;

    /**
     * Turns the select list of query into prefixed header names and appends them to headerList,
     * which is also the return value.
     */
    public List<String> getHeaderFromQuery(List<String> headerList, String headerPrefix, String query, String toReplace) {
        // The select list is taken to end at the first "from" in any case, and toReplace (for
        // example "SELECT") is then removed from it.
        String header = query.substring(0, query.toLowerCase().indexOf("from")).replace(toReplace, "");
        String[] headerArr = header.split(",");
        for (String key : headerArr) {
            // An aliased item keeps only its alias; an unaliased item loses everything up to its
            // first dot. For example, " mo.MOID as id" gives "id" and " mo.NAME" gives "NAME". The
            // " as " test is case-sensitive, so an upper-case AS falls through to the dot branch.
            if (key.contains(" as ")) {
                key = key.substring(key.toLowerCase().indexOf(" as ") + 4);
            } else if (key.contains(".")) {
                key = key.substring(key.toLowerCase().indexOf(".") + 1);
            }

            // Splitting on commas cuts "ROUND(x,0) as y" into "ROUND(x" and "0) as y"; this test
            // drops the first piece, while the second still yields the header "y".
            if (!key.trim().toUpperCase().startsWith("ROUND")) {
                headerList.add(headerPrefix + "." + key.trim());
            }

        }
        return headerList;
    }

    /**
     * Moves the trailing ORDER BY of query into orderByList and returns the query without that
     * clause; a query with no "order by" comes back unchanged.
     */
    public String getOrderByFromQuery(List<String> orderByList,
            String orderByPrefix, String query) {
        if (query.toLowerCase().contains("order by")) {
            // The offset of 8 skips the words "order by", and only the last such clause is used,
            // so an ORDER BY inside a subquery is left alone.
            String orderBy = query.substring(query.toLowerCase().lastIndexOf("order by") + 8);
            String[] orderByArr = orderBy.split(",");
            // The select list is scanned so that each sort key written as a column expression can
            // be swapped for that column's alias, which is the only name the wrapping query can
            // see.
            String header = query.substring(0, query.toLowerCase().indexOf("from")).replace("SELECT", "");
            String[] headerArr = header.split(",");
            for (String key : orderByArr) {
                for (String headerKey : headerArr) {
                    if (headerKey.contains(" as ")) {
                        String newKey = key;
                        String suffix = "";
                        // The direction is removed only when it is written with surrounding
                        // spaces; it is re-attached after the alias so the sort direction is kept.
                        if (newKey.toLowerCase().contains(" asc ")) {
                            newKey = newKey.replace(" asc ", "");
                            suffix = " asc ";
                        } else if (newKey.toLowerCase().contains(" desc ")) {
                            newKey = newKey.replace(" desc ", "");
                            suffix = " desc ";
                        }

                        // The match is a prefix test against aliased items only. For " ORDER BY
                        // mo.NAME " with select item "mo.NAME as devName", the key becomes
                        // "devName" and "p.devName" is added for prefix p.
                        if (headerKey.trim().startsWith(newKey.trim())) {
                            key = headerKey.substring(headerKey.indexOf(" as ") + 3) + suffix;
                            break;
                        }
                    }
                }
                // A key that matches no alias is still added, with its original table qualifier
                // after the prefix (for example "p.mo.NAME").
                orderByList.add(orderByPrefix + "." + key.trim());
            }
            // The clause is cut from the last "order by" onward, so anything that follows it in
            // the text is dropped as well.
            query = query.substring(0, query.toLowerCase().lastIndexOf("order by"));
        }
        return query;
    }

    /**
     * Appends the performance join and the packet-loss/response-time join for device reports. Each
     * join is skipped when its part has nothing to query, and a failure in one join is printed
     * without stopping the other.
     */
    public void getDeviceModuleQuery(AdvancedReportBuilder builder) {
        if (builder.perfMonitorsList != null && !builder.perfMonitorsList.isEmpty()) {
            try {
                String query = getPerformanceMonitorQuery(builder);
                if (query != null) {
                    // The performance subquery exposes DEVICENAME, which is joined against the
                    // NAME column of the outer inventory query.
                    builder.inventoryDataQuery.append(" left join (");
                    builder.inventoryDataQuery.append(query);
                    builder.inventoryDataQuery.append(") as perfQuery on inventoryQuery.NAME=perfQuery.DEVICENAME");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the Packet_Loss and ResponseTime entries lead to this join; any other response
        // monitor names are ignored here.
        if (builder.responseMonitorsList != null && (builder.responseMonitorsList.contains("Packet_Loss") || builder.responseMonitorsList.contains("ResponseTime"))) {

            // The chosen list becomes the SQL INSTANCE filter. With both monitors it is
            // "'Device','Packet_Loss'", with only Packet_Loss it is "'Packet_Loss'", and otherwise
            // "'Device'".
            String instance = builder.responseMonitorsList.contains("Packet_Loss") && builder.responseMonitorsList.contains("ResponseTime") ? "'Device','Packet_Loss'"
                    : builder.responseMonitorsList.contains("Packet_Loss") ? "'Packet_Loss'" : "'Device'";

            // The tables that cover the report's start, end and time window; none of them means no
            // join is added.
            List responseMonitorTableList = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);

            // This assignment replaces any count that the performance query added to tablesSize
            // just before.
            builder.tablesSize = responseMonitorTableList == null ? 0 : responseMonitorTableList.size();

            if (responseMonitorTableList != null && !responseMonitorTableList.isEmpty()) {
                try {
                    String query = getQueryForPacketLossAndResponseTime(builder, params, responseMonitorTableList, instance);
                    builder.inventoryDataQuery.append(" left join (");
                    builder.inventoryDataQuery.append(query);
                    builder.inventoryDataQuery.append(") as packetLossQuery on");
                    builder.inventoryDataQuery.append(" inventoryQuery.NAME=packetLossQuery.DEVICENAME ");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds the device availability join unless no availability monitor was requested. The join
     * uses ManagedObject.NAME, so the outer inventory query must have ManagedObject in scope.
     */
    public void getAvailabilityQueryForInventory(AdvancedReportBuilder builder) {
        if (builder.availMonitorsList.isEmpty()) {
            return;
        }
        String availabilityQuery = getAvailabilityQueryForInventory(params, builder, "inventoryQuery");
        if (availabilityQuery != null) {
            builder.inventoryDataQuery.append(" left join (");
            builder.inventoryDataQuery.append(availabilityQuery);
            builder.inventoryDataQuery.append(") as availabilityQuery on ManagedObject.NAME=availabilityQuery.NAME");
        }
    }

    /**
     * Adds the availability join for URL or service monitors. type is passed on unchanged, and the
     * join matches the monitor's moname against ManagedObject.NAME.
     */
    public void getAvailabilityForURL(AdvancedReportBuilder builder, String type) {
        String availQuery = getAvailabilityQueryForURLandService(params, type, builder, "inventoryQuery");
        if (availQuery != null) {
            builder.inventoryDataQuery.append(" left join (");
            builder.inventoryDataQuery.append(availQuery);
            builder.inventoryDataQuery.append(") as availabilityQuery on");
            builder.inventoryDataQuery.append(" ManagedObject.NAME=availabilityQuery.moname ");
        }
    }

    /**
     * Adds the interface performance join, which matches interface names against the subquery's
     * INTERFACENAME.
     */
    public void getInterfaceModuleQuery(AdvancedReportBuilder builder) {

        AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();

        String query = monitorsUtil.getInterfacePerformanceQuery(builder.perfMonitorsList, params, builder.headerList, builder.monitorColumnHeaders);
        // The two interface speed headers are added even when no performance subquery is produced.
        builder.headerList.add("perfQuery.IFSPEEDIN");
        builder.headerList.add("perfQuery.IFSPEEDOUT");
        if (query != null) {
            builder.inventoryDataQuery.append(" left join ( ");
            builder.inventoryDataQuery.append(query);
            builder.inventoryDataQuery.append(" ) as perfQuery on inventoryQuery.NAME=perfQuery.INTERFACENAME ");
        }

    }

    /**
     * Adds a response-time join for URL or service monitors when ResponseTime is among the
     * availability monitors, matching on the monitor MOID.
     */
    public void getServiceAndUrlMonitorQuery(AdvancedReportBuilder builder, String type) {
        AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();
        boolean isRespExists = false;

        if (builder.availMonitorsList.contains("ResponseTime")) {
            String query = monitorsUtil.getResponseTimeQueryForURLandService(params, type, builder.headerList);
            isRespExists = true;
            builder.monitorColumnHeaders.put("response_time", "webclient.devices.details.responsetime");
            if (query != null) {
                builder.inventoryDataQuery.append(" left join ( ");
                builder.inventoryDataQuery.append(query);
                builder.inventoryDataQuery.append(" ) as respTimeQuery on inventoryQuery.MOID=respTimeQuery.monitorMOID ");
            }
        }
        // Removing ResponseTime keeps the availability builders, which turn every remaining list
        // entry into a column, from emitting a ResponseTime column.
        if (!builder.availMonitorsList.isEmpty() && isRespExists) {
            builder.availMonitorsList.remove("ResponseTime");
        }

    }

    /**
     * Builds a per-device pivot of performance statistics. The innermost branches aggregate each
     * archive table per policy and device, the middle level merges the tables and ranks devices
     * per policy, and the outer level turns each policy into min, max and avg columns per device.
     * It returns null when there are no tables or when an exception occurs.
     */
    public String getPerformanceMonitorQuery(AdvancedReportBuilder builder) {
        String query = null;
        if (builder.perfMonitorsList != null) {
            try {
                // Maps the chosen monitors to their raw statistics tables before they are renamed
                // to daily or hourly archives below.
                List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(builder.perfMonitorsList.toArray(new String[0]));
                OpManagerLogger.printLog(1, "Advanced report Performance monitors : " + Arrays.toString(builder.perfMonitorsList.toArray(new String[0])));
                String tableName = ReportUtil.getInstance().getStatsTable(params.time.startTime, params.time.endTime, params.time.timeWindow);
                // Only daily and hourly table names lead to archive tables; any other name leaves
                // tables empty, so the method returns null.
                boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
                boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
                List<String> tables = new ArrayList<>();
                if (isDailyTable) {
                    statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
                    tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
                } else if (isHourlyTable) {
                    statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
                    tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
                }
                // The archive tables found here are added to any count the builder already holds.
                builder.tablesSize = builder.tablesSize + (tables == null ? 0 : tables.size());
                if (tables == null || tables.isEmpty()) {
                    OpManagerLogger.printLog(1, "Advanced report Performance Query tables list is empty");
                    return null;
                }

                OpManagerLogger.printLog(1, "Advanced report Performance tables list to query : " + tables.toString());

                StringBuffer sb = new StringBuffer();
                boolean firstTable = true;
                // Graph details give each monitor its display label; a monitor without a matching
                // GRAPHNAME gets no pivot columns, but it still appears in the POLICYNAME filter
                // below.
                List graphList = GraphInfoDBUtil.getInstance().getGraphDetails(builder.perfMonitorsList.toArray(new String[0]));
                sb.append("SELECT DEVICENAME");
                String monitorColumn;
                for (String monitor : builder.perfMonitorsList) {
                    String key = null;
                    for (Object obj : graphList) {
                        Properties prop = (Properties) obj;
                        if (monitor.equals(prop.get(GraphConstants.GRAPHNAME))) {
                            // The label is "display name - y-axis text $-$", and "Min", "Max" or
                            // "Avg" is appended to it for each of the three columns.
                            key = NmsUtil.GetString(prop.get(GraphConstants.DISPLAYNAME) + "") + " - " + NmsUtil.GetString(prop.get(GraphConstants.YAXISTEXT) + "") + " $-$";
                            break;
                        }
                    }
                    // Each monitor produces three aggregates over its own POLICYNAME rows. Their
                    // aliases are registered in headerList, and monitorColumnHeaders is keyed by
                    // the alias with its quotes removed.
                    if (key != null) {
                        monitorColumn = constructMonitorColumnName(monitor, "MIN", builder.headerList);
                        sb.append(",").append("MIN(case when POLICYNAME = '").append(escapeLiteral(monitor)).append("' then min end) as ").append(monitorColumn);
                        builder.monitorColumnHeaders.put(monitorColumn.replaceAll("\"", ""), key + "Min");

                        monitorColumn = constructMonitorColumnName(monitor, "MAX", builder.headerList);
                        sb.append(",").append("MAX(case when POLICYNAME = '").append(escapeLiteral(monitor)).append("' then max end) as ").append(monitorColumn);
                        builder.monitorColumnHeaders.put(monitorColumn.replaceAll("\"", ""), key + "Max");

                        monitorColumn = constructMonitorColumnName(monitor, "VAL", builder.headerList);
                        sb.append(",").append("AVG(case when POLICYNAME = '").append(escapeLiteral(monitor)).append("' then val end) as ").append(monitorColumn);
                        builder.monitorColumnHeaders.put(monitorColumn.replaceAll("\"", ""), key + "Avg");
                    }
                }

                // The middle level merges the per-table rows for each policy and device and ranks
                // devices within each policy by average value.
                sb.append(" FROM (SELECT POLICYNAME,DEVICENAME,MIN(min) AS min,MAX(max) AS max,AVG(VAL) AS val,");
                sb.append("RANK() OVER (Partition BY POLICYNAME ORDER BY AVG(val) ");
                // Range type 1 ranks the highest averages first; any other value ranks in
                // ascending order.
                if (params.range.type == 1) {
                    sb.append(" DESC ");
                }
                sb.append(") AS Rank FROM (");

                // One SELECT per archive table, joined with UNION ALL; the flag keeps the
                // separator out of the front of the first branch.
                for (String statsDataTableName : tables) {
                    if (firstTable) {
                        firstTable = false;
                    } else {
                        sb.append(" UNION ALL ");
                    }
                    // Each branch joins polled data to graph details, managed objects and that
                    // statistics table, filtered by the chosen policies, the report time block and
                    // the target MOIDs.
                    sb.append("SELECT POLICYNAME, gd.DISPLAYNAME AS GRAPHDISPLAYNAME, mo.NAME AS DEVICENAME,MIN(MINVALUE) as min,MAX(MAXVALUE) as max,AVG(VAL) AS val");
                    sb.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");
                    sb.append(statsDataTableName);
                    sb.append(" st ON pd.ID=st.POLLID WHERE ");
                    sb.append("POLICYNAME IN (");
                    sb.append(getCriteria(builder.perfMonitorsList));
                    sb.append(")");
                    sb.append(EXCLUDE_PD_NAMES);
                    sb.append(" AND (");
                    sb.append(ReportUtil.getTimeBlock(params));
                    sb.append(") AND mo.MOID in (");
                    // A single-MOID report gets a fixed placeholder token; otherwise the inventory
                    // criteria subquery limits the devices.
                    if (builder.moidAsCriteria && builder.criteriaMoid != null) {
                        sb.append(getPlaceHolderForMOID(builder));
                    } else {
                        sb.append(getInventoryQueryCriteria());
                    }
                    sb.append(") GROUP BY POLICYNAME,gd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME");
                }
                // The closing text first closes the UNION as t1 and groups it by policy and
                // device, then closes the ranked level as topQuery and groups it by device for the
                // pivot.
                sb.append(") AS t1 GROUP BY ");
                sb.append("POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME");
                sb.append(") as topQuery group by DEVICENAME");
                OpManagerLogger.printLog(1, "Advanced report Performance Query : " + sb.toString());
                return sb.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return query;
    }

    /**
     * Builds a quoted, lower-case column alias from a policy name and suffix and records it in
     * headerList; it returns null for a null or empty policy name.
     */
    private String constructMonitorColumnName(String policyName, String suffix, List<String> headerList) {
        String monitorColumn;
        if (policyName != null && policyName.length() > 0) {
            // Dashes, #, %, spaces, backslashes, slashes and ampersands all become underscores, so
            // the name can be used as a SQL identifier.
            String buffer = policyName.replaceAll("-", "_")
                    .replaceAll("#", "_")
                    .replaceAll("%", "_")
                    .replaceAll(" ", "_")
                    .replaceAll("\\\\", "_")
                    .replaceAll("/", "_")
                    .replaceAll("&", "_")
                    .trim();

            buffer = buffer + "_" + suffix;

            // Append "_" until the name is unique in the header list.
            while (headerList.contains(buffer)) {
                buffer += "_";
            }

            // shorten long names
            buffer = buffer.toLowerCase();
            // The unique name is lower-cased before the length check.
            int length = buffer.length();
            String aliasName;
            // Names over 58 characters keep 20 characters from the start, 20 from the middle and
            // the last 18, which makes 58. For a 70-character name that is substrings 0-20, 25-45
            // and 52-70.
            if (length > 58) {
                aliasName = buffer.substring(0, 20) + buffer.substring(length / 2 - 10, length / 2 + 10) + buffer.substring(length - 18);
            } else {
                aliasName = buffer;
            }
            // The double quotes make the database keep the lower-case spelling; callers strip them
            // again before using the alias as a monitorColumnHeaders key.
            aliasName = new StringBuffer().append("\"").append(aliasName).append("\"").toString();
            headerList.add(aliasName);
            monitorColumn = aliasName;
            return monitorColumn;
        } else {
            return null;
        }
    }

    /**
     * Builds the contents of an SQL IN list. Strings are trimmed, quote-escaped and quoted,
     * numbers are written bare, and other objects are quoted from their string form. For example,
     * ["CPU ", 5, "a'b"] gives 'CPU',5,'a''b'.
     */
    private String getCriteria(Collection<? extends Object> criteriasList) {
        StringBuilder sb = new StringBuilder();
        for (Object monitorName : criteriasList) {
            if (monitorName instanceof String) {
                sb.append(SINGLE_QUOTE).append(escapeLiteral(((String) monitorName).trim())).append(SINGLE_QUOTE).append(COMMA);
            } else if (monitorName instanceof Number) {
                sb.append(monitorName).append(COMMA);
            } else {
                sb.append(SINGLE_QUOTE).append(escapeLiteral(String.valueOf(monitorName))).append(SINGLE_QUOTE).append(COMMA);
            }
        }

        // Removes the trailing comma; an empty collection gives an empty string.
        return sb.toString().replaceAll(",$", "");
    }

    /**
     * Doubles each single quote so the value stays one SQL string literal; null is passed through.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a per-device pivot of average response time and packet loss over tableList. tableList
     * must not be empty, because the first pass calls next() without checking. Each table branch
     * averages val per parent object and instance, leaving out rows whose val is -1.
     */
    public String getQueryForPacketLossAndResponseTime(AdvancedReportBuilder builder, ReportParams rparams,
            List tableList, String instance) {
        StringBuilder sb = new StringBuilder();
        String prefix;
        String timeBlock = ReportUtil.getTimeBlock(rparams);
        sb.append("SELECT pobj as DEVICENAME ");

        // Each requested instance adds one rounded average column, its header name and its display
        // label built from localized strings.
        if (instance.contains("Device")) {
            sb.append(",CAST(ROUND(AVG(case when INSTANCE = 'DEVICE' then val end),0)as decimal ) as response_time ");
            builder.headerList.add("response_time");
            String responseTime = NmsUtil.GetString("ResponseTime") + " - " + NmsUtil.GetString("MilliSeconds");
            builder.monitorColumnHeaders.put("response_time", responseTime);
        }
        if (instance.contains("Packet_Loss")) {
            sb.append(",CAST(ROUND(AVG(case when INSTANCE = 'Packet_Loss' then val end),0) as decimal ) as packet_loss ");
            builder.headerList.add("packet_loss");
            String packetLoss = NmsUtil.GetString("PacketLoss") + " - " + NmsUtil.GetString("Percentage");
            builder.monitorColumnHeaders.put("packet_loss", packetLoss);
        }

        sb.append("FROM( ");
        // The statistics table name goes between this prefix and the suffix below for each branch.
        prefix = ("select PolledData.PARENTOBJ as pobj,ROUND(avg(VAL),0) as val,INSTANCE from ");

        boolean isFirst = true;
        // The suffix ends with an open "mo.moid in (" that the loop completes with either the MOID
        // placeholder or the inventory criteria.
        String suffix = " as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1' AND INSTANCE in(" + instance + ") INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME INNER JOIN OpManagerObject ON PolledData.PARENTOBJ=OpManagerObject.NAME WHERE (" + timeBlock + ") AND mo.moid in (";

        // The flag forces the first pass; later passes run while more tables remain, each preceded
        // by UNION ALL.
        for (Iterator it = tableList.iterator(); isFirst || it.hasNext();) {
            if (!isFirst) {
                sb.append(" UNION ALL ");
                // Every extra branch after the first adds one to unionQueryCount.
                unionQueryCount++;
                sb.append(prefix);
            } else {
                sb.append(prefix);
                isFirst = false;
            }
            sb.append(it.next().toString());
            sb.append(suffix);

            if (builder.moidAsCriteria && builder.criteriaMoid != null) { // moid as criteria
                sb.append(getPlaceHolderForMOID(builder));
            } else { // complex criteria - inventory query
                sb.append(getInventoryQueryCriteria());
            }
            sb.append(") group by PARENTOBJ,INSTANCE");
        }
        // The outer query groups the union by device, which turns the per-instance rows into one
        // row per device.
        sb.append(" ) as respPacketQuery GROUP BY pobj");
        OpManagerLogger.printLog(1, "Advanced Report Query for PacketLoss and ResponeTime: " + sb.toString());
        return sb.toString();
    }

    /**
     * Picks the daily or hourly availability table family from how far back the report starts, and
     * lists that family's tables for the report period.
     */
    public TimeObject getTimeObject(ReportParams rparams) throws Exception {


        TimeObject tObj = new TimeObject();
        // The cleanup interval is compared with a millisecond difference measured from now, so it
        // is used in the same unit.
        long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
        long timeDiff = System.currentTimeMillis() - rparams.time.startTime;

        // A start older than the hourly cleanup interval uses the daily tables, unless a time
        // window is set. For example, a start 10 days back with a 7-day interval selects
        // ElementAvailabilityDaily.
        if ((timeDiff > HOURLY_CLEANUPINTERVAL) && (!rparams.time.timeWindow)) {
            tObj.tableName = "ElementAvailabilityDaily";
        } else {
            tObj.tableName = "ElementAvailabilityHourly";
        }
        tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(
                rparams.time.startTime,
                rparams.time.endTime,
                tObj.tableName);
        return tObj;
    }

    /**
     * Builds the device or interface availability subquery, or returns null when there are no
     * tables or an error occurs. With "inventoryData" in the parameter map it nests three levels:
     * per-table rows summed per collection time, sums per device, and an outer select that
     * computes availability.
     */
    public String getAvailabilityQueryForInventory(ReportParams rparams, AdvancedReportBuilder builder, String headerPrefix) {
        try {
            TimeObject tObj = getTimeObject(rparams);
            // No availability tables for the period means no join, so callers must handle null.
            if ((tObj.tablesList == null) || (tObj.tablesList.isEmpty())) {
                return null;
            }
            String prefix;
            boolean availMonitor = false;
            StringBuffer sb = new StringBuffer();
            // The default per-row prefix; the "inventoryData" path below replaces it.
            prefix = "select mo.NAME,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 0) as val,mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ";
            if (rparams.parameterMap.containsKey("inventoryData")) {
                String availabilityStringForPrefix = "";
                String availabilityStringForQuery = "";
                StringBuffer monitorsToAppendInPrefix = new StringBuffer("");
                StringBuffer monitorsToAppendInQuery = new StringBuffer("");
                // Availability is derived from the four downtime and uptime sums. It is removed
                // from the list so that the loop below treats only real columns.
                if (builder.availMonitorsList != null && builder.availMonitorsList.contains("Availability")) {
                    availabilityStringForPrefix = " SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(UPTIME) AS UPTIME, ";
                    // Availability is the share of time not down, as a percentage to 3 decimals.
                    // With ELEMENTDOWN 10, UPTIME 90 and the others 0, it is 1 - 10/100.0001,
                    // which is about 90.000; the .0001 keeps the divisor above zero, so all-zero
                    // sums give 100.
                    availabilityStringForQuery = " ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as availability, ";
                    builder.availMonitorsList.remove("Availability");
                    if (builder.isPGSQL) {
                        builder.monitorColumnHeaders.put("availability", "webclient.availreport.chartlabel.availability");
                    } else {
                        builder.monitorColumnHeaders.put("Availability", "webclient.availreport.chartlabel.availability");
                    }
                    availMonitor = true;
                }
                // Header keys are lower-cased for PostgreSQL; each key maps to the monitor's
                // display label.
                for (Object monitorName : builder.availMonitorsList) {
                    monitorsToAppendInQuery.append(monitorName.toString()).append(" , ");
                    if (builder.isPGSQL) {
                        builder.monitorColumnHeaders.put(monitorName.toString().toLowerCase(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
                    } else {
                        builder.monitorColumnHeaders.put(monitorName.toString(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
                    }
                    // When availability is requested, its four inputs are already summed, so they
                    // are skipped here to avoid repeating the same alias; they still appear in the
                    // outer select.
                    if (availMonitor && (monitorName.toString().equals("ELEMENTDOWN") || monitorName.toString().equals("DEPENDENTUNAVAILABLE") || monitorName.toString().equals("PARENTDOWN") || monitorName.toString().equals("UPTIME"))) {
                        continue;
                    }
                    monitorsToAppendInPrefix.append("SUM (").append(monitorName.toString()).append(") AS ").append(monitorName.toString()).append(" , ");
                }
                monitorsToAppendInPrefix.append(availabilityStringForPrefix);
                monitorsToAppendInQuery.append(availabilityStringForQuery);
                // The outer level selects the raw monitor columns plus availability, and the
                // middle level sums each monitor per device.
                sb.append("select NAME,  ").append(monitorsToAppendInQuery).append(" MOID  from ( ").append("select DEVICENAME,NAME,").append(monitorsToAppendInPrefix).append(" MOID  from ( ");
                // The innermost level also sums, grouped by device and collection time within each
                // table.
                StringBuffer localPrefix = new StringBuffer(" select mo.DISPLAYNAME AS DEVICENAME,mo.NAME,COLLECTIONTIME, ").append(monitorsToAppendInPrefix);
                // Interface reports join polled data on ParentObj with the name IntfStats; device
                // reports join on AGENT with the name stat.
                if (rparams.isIntf) {
                    localPrefix.append(" mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.ParentObj and pd.NAME='IntfStats' INNER JOIN ");
                } else {
                    localPrefix.append(" mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ");
                }
                prefix = localPrefix.toString();
            } else {
                sb.append("select NAME,ROUND(avg(val),0),MOID from (");
            }


            List tablesList = tObj.tablesList;
            Iterator it = tablesList.iterator();
            // An optional time-of-day restriction on COLLECTIONTIME, added to each branch only
            // when it is not empty.
            StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", DB_TYPE);
            boolean isFirst = true;
            while (it.hasNext()) {
                if (!isFirst) {
                    sb.append(" UNION ALL ");
                }
                sb.append(prefix);
                sb.append(it.next());
                // Each branch keeps rows whose collection time is after the start and up to and
                // including the end, so adjacent periods do not count a sample twice.
                sb.append(" ON ELEMENTID=mo.MOID AND COLLECTIONTIME > '");
                sb.append(new OpManagerTimeStamp(rparams.time.startTime));
                sb.append("' AND COLLECTIONTIME <= '");
                sb.append(new OpManagerTimeStamp(rparams.time.endTime)).append("'");
                if (timeWindowBlock.length() > 0) {
                    sb.append(" AND ").append(timeWindowBlock);
                }
                isFirst = false;
                sb.append(" GROUP BY mo.DISPLAYNAME,mo.NAME,COLLECTIONTIME,mo.MOID");
            }
            // Closes the middle and outer subqueries that were opened in the "inventoryData"
            // shape.
            sb.append(") as temp group by DEVICENAME,NAME,MOID) as final");
            OpManagerLogger.printLog(1, "AdvancedReport Query for Availability : " + sb.toString());
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the availability subquery for service monitors (type "2") or URL monitors (type "1");
     * any other type, no tables, or an error gives null. Unlike the device version, availability
     * is computed per row and then averaged.
     */
    public String getAvailabilityQueryForURLandService(ReportParams rparams, String type, AdvancedReportBuilder builder, String headerPrefix) {
        try {
            TimeObject tObj = getTimeObject(rparams);
            if ((tObj.tablesList == null) || (tObj.tablesList.isEmpty())) {
                return null;
            }
            String prefix;
            StringBuffer sb = new StringBuffer();

            String availabilityStringForPrefix = "";
            String availabilityStringForQuery = "";
            StringBuffer monitorsToAppendInPrefix = new StringBuffer("");
            StringBuffer monitorsToAppendInQuery = new StringBuffer("");
            // Availability is removed from the builder's list here as well, so a later call on the
            // same builder no longer emits it.
            if (builder.availMonitorsList != null && builder.availMonitorsList.contains("Availability")) {
                // Each row gets its own rounded availability value; the outer level averages these
                // and casts the result to decimal.
                availabilityStringForPrefix = " ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 0) as val, ";
                availabilityStringForQuery = " CAST(ROUND(avg(val),0) as decimal) as availability, ";
                builder.availMonitorsList.remove("Availability");
                if (builder.isPGSQL) {
                    builder.monitorColumnHeaders.put("availability", "webclient.availreport.chartlabel.availability");
                } else {
                    builder.monitorColumnHeaders.put("Availability", "webclient.availreport.chartlabel.availability");
                }
            }
            // Other monitors are selected raw in each branch and summed per monitor in the outer
            // query.
            for (Object monitorName : builder.availMonitorsList) {
                monitorsToAppendInPrefix.append(monitorName.toString()).append(" , ");
                monitorsToAppendInQuery.append("SUM (").append(monitorName.toString()).append(") AS ").append(monitorName.toString()).append(" , ");
                if (builder.isPGSQL) {
                    builder.monitorColumnHeaders.put(monitorName.toString().toLowerCase(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
                } else {
                    builder.monitorColumnHeaders.put(monitorName.toString(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
                }
            }
            monitorsToAppendInPrefix.append(availabilityStringForPrefix);
            monitorsToAppendInQuery.append(availabilityStringForQuery);
            // The outer query keeps monitor name, device name and moname, which callers join on.
            sb.append(" select monitorname, devicename, moname, ").append(monitorsToAppendInQuery).append(" parentmoname from ( ");

            // Service monitors come from ManagedObject rows of class InetService, with the device
            // name taken from their parent object.
            if (type.equals("2")) {
                prefix = "select monitorname, devicename,eId, COLLECTIONTIME , " + monitorsToAppendInPrefix + " moname,parentmoname from ( select temp1.moname as moname, eId, monitorname, managedobject.displayname as devicename, parentmoname from ( select managedobject.type as monitorname, managedobject.name as moname, managedobject.parentkey as parentmoname, managedobject.moid as eId from ManagedObject where classname='InetService' ) as temp1 inner join managedobject on managedobject.name = temp1.parentmoname ) as temp2 inner join ";
            } else if (type.equals("1")) {
                // URL monitors come from urlobject. Their parent device is left-joined, so a URL
                // with no matching parent still appears with a null device name.
                prefix = "select temp2.devicename,temp2.eId,COLLECTIONTIME, temp2.urlmonitor as monitorname, " + monitorsToAppendInPrefix + " temp2.moname,parentmoname from ( select managedobject.displayname as devicename , temp1.moid as eId, temp1.moname as moname, temp1.displayname as urlmonitor,parentmoname from ( select moid,type,parentkey as parentmoname,displayname,managedobject.name as moName from urlobject inner join managedobject on managedobject.name = urlobject.name ) as temp1 left join managedobject on managedobject.name=temp1.parentmoname ) as temp2 inner join ";

            } else {
                // This check comes after the table lookup, so an unknown type still lists the
                // availability tables before returning.
                return null;
            }
            List tablesList = tObj.tablesList;
            Iterator it = tablesList.iterator();
            String dbType = PureServerUtils.getDatabaseName();
            StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", dbType);
            boolean isFirst = true;
            // Branches match ELEMENTID to the monitor's MOID and use the same start-exclusive,
            // end-inclusive time filter as the device version.
            while (it.hasNext()) {
                if (!isFirst) {
                    sb.append(" UNION ALL ");
                }
                sb.append(prefix);
                sb.append(it.next());
                sb.append(" ON ELEMENTID=temp2.eId AND COLLECTIONTIME > '");
                sb.append(new OpManagerTimeStamp(rparams.time.startTime));
                sb.append("' AND COLLECTIONTIME <= '");
                sb.append(new OpManagerTimeStamp(rparams.time.endTime)).append("'");
                if (timeWindowBlock.length() > 0) {
                    sb.append(" AND ").append(timeWindowBlock);
                }
                isFirst = false;
            }
            // Groups the union per monitor, which turns per-row availability into an average for
            // the period.
            sb.append(") as temp3 group by monitorname, devicename, moname,parentmoname");
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the inventory criteria text and counts each place it is embedded in unionQueryCount.
     */
    private String getInventoryQueryCriteria() {
        unionQueryCount++;
        return inventoryQueryCriteria;
    }

    /**
     * Returns a fixed token that is left in the SQL text as is; nothing in this class replaces it
     * with MOIDs.
     */
    private String getPlaceHolderForMOID(AdvancedReportBuilder builder) {
        return "#moidToReplace#";
    }
}
