/*
 * Ranks devices by availability for a report. AvailRepGenerator turns the parameters into a time
 * window and the tables covering it. Each table is searched for devices with rows in the window,
 * and each device's up time is fetched once. The rows are then sorted by that value and cut to the
 * range's count in an insertion-ordered map.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Device availability over a report's period. */
public class AvailabilityReports {

    /**
     * The availability (percent of the period's recorded time up) of each device with availability
     * recorded in the period, in the report's category and business view: device name to
     * {displayName, value (Float)}, highest first (lowest first for a bottom range), the first N when the range
     * limits them.
     */
    public Map getOverviewData(ReportParams params) {
        LinkedHashMap toRet = new LinkedHashMap();
        TimeObject tObj = AvailRepGenerator.getInstance().constructTimeQuery(params);
        // No table covers the period, so no query runs and the map stays empty.
        if (tObj.tablesList == null || tObj.tablesList.isEmpty()) {
            return toRet;
        }
        // An empty block leaves out the OpManagerObject join entirely.
        StringBuffer scope = ReportUtil.getCategoryAndBVBlock(params);
        List rows = new ArrayList();
        try {
            // Keyed by device name over all tables: put returns null only the first time a name is
            // seen, so a device found in two tables adds one row.
            Map seen = new Hashtable();
            for (Object table : tObj.tablesList) {
                String query = "select distinct mo.MOID, mo.NAME, mo.DISPLAYNAME from " + table + " a INNER JOIN ManagedObject mo ON a.ELEMENTID=mo.MOID"
                        + (scope.length() > 0 ? " INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME" + scope : "")
                        + " where a.COLLECTIONTIME > ? and a.COLLECTIONTIME <= ?";
                PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                try {
                    ps.setTimestamp(1, tObj.startTime);
                    ps.setTimestamp(2, tObj.endTime);
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        if (seen.put(rs.getString(2), Boolean.TRUE) == null) {
                            Hashtable keyVsVal = new Hashtable();
                            keyVsVal.put("name", rs.getString(2));
                            keyVsVal.put("displayName", rs.getString(3) != null ? rs.getString(3) : rs.getString(2));
                            // The Up time property becomes a Float, 0 when absent; a value that
                            // doesn't parse throws like any SQL error.
                            keyVsVal.put("value", new Float(AvailRepGenerator.getInstance().getAvailData(rs.getLong(1), tObj).getProperty("Up time", "0")));
                            rows.add(keyVsVal);
                        }
                    }
                    rs.close();
                } finally {
                    ps.close();
                }
            }
        } catch (Exception e) {
            // Any failure discards the rows already read and returns the empty map.
            OpManagerLogger.printLog(1, "Error while reading the availability overview : " + e); //NO I18N
            return toRet;
        }
        final boolean bottom = params.range != null && params.range.type == ReportParams.RANGE_BOTTOM;
        // Highest first by default; a bottom range sorts ascending so the lowest values come
        // first.
        rows.sort((a, b) -> {
            int cmp = ((Float) ((Map) a).get("value")).compareTo((Float) ((Map) b).get("value"));
            return bottom ? cmp : -cmp;
        });
        // With showOnly 5 and 12 devices, the first 5 after sorting are kept; no range, or
        // RANGE_ALL, keeps every row.
        int count = params.range != null && params.range.type != ReportParams.RANGE_ALL ? params.range.showOnly : rows.size();
        for (int i = 0; i < rows.size() && i < count; i++) {
            Hashtable keyVsVal = (Hashtable) rows.get(i);
            // remove takes the name out of the row, which then holds only displayName and value
            // under that name as key.
            toRet.put(keyVsVal.remove("name"), keyVsVal);
        }
        return toRet;
    }
}
