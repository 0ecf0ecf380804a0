/*
 * Builds the data for an interface's at-a-glance report. fetchInterfaceDataFromStorageTables reads
 * the interface's in and out speeds, turns the SERIES expressions into one comma-separated column
 * list, asks IntfTemplatesDBUtil for the samples over the period and reshapes them into a [time,
 * value] list per series; getReportDataFromXml names the charts that group those series by title.
 * The chart lists have to use the same titles as SERIES, or a chart finds no data under its names.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * The interface at-a-glance report: an interface's traffic, utilization, errors and discards over a period
 * (the interface statistics tables), laid out in charts (WAN and LAN interfaces alike).
 */
public class IntfAtAGlanceReports {

    private static IntfAtAGlanceReports instance = null;

    /** The series of the report and the value of one sample of each. */
    private static final String[][] SERIES = {
        {"Rx Traffic", "round((INOCTETS*8*1000.0)/DELTATIME,2)"}, {"Tx Traffic", "round((OUTOCTETS*8*1000.0)/DELTATIME,2)"},
        {"Rx Utilization", "round((INOCTETS*8*1000*100.0)/(DELTATIME*(SPEEDIN+0.01)),2)"}, {"Tx Utilization", "round((OUTOCTETS*8*1000*100.0)/(DELTATIME*(SPEEDOUT+0.01)),2)"},
        {"Rx Errors", "INERRORS"}, {"Tx Errors", "OUTERRORS"}, {"Rx Discards", "INDISCARDS"}, {"Tx Discards", "OUTDISCARDS"}};

    private IntfAtAGlanceReports() {
    }

    public static synchronized IntfAtAGlanceReports getInstance() {
        if (instance == null) {
            instance = new IntfAtAGlanceReports();
        }
        return instance;
    }

    public LinkedHashMap fetchInterfaceDataFromStorageTables(Long moID, long startTime, long endTime) {
        return fetchInterfaceDataFromStorageTables(moID, startTime, endTime, true);
    }

    /** Each series' samples ([[time, value], ...], oldest first) of the interface over the period; empty without samples. */
    public LinkedHashMap fetchInterfaceDataFromStorageTables(Long moID, long startTime, long endTime, boolean isGraphView) {
        LinkedHashMap toRet = new LinkedHashMap();
        long[] speeds = getSpeeds(moID);
        String[] titles = new String[SERIES.length];
        StringBuilder exp = new StringBuilder();
        // SPEEDIN and SPEEDOUT are replaced by the speeds as text, and each title keeps the index
        // of its expression. Example: with INOCTETS 1500, DELTATIME 1000 and an in speed of
        // 100000, Rx Traffic is 1500*8*1000/1000 = 12000 and Rx Utilization is
        // 1200000000/(1000*100000.01), about 12.0; the added 0.01 keeps the divisor above zero
        // when a speed is 0.
        for (int i = 0; i < SERIES.length; i++) {
            titles[i] = SERIES[i][0];
            exp.append(i == 0 ? "" : ",").append(SERIES[i][1].replace("SPEEDIN", String.valueOf(speeds[0])).replace("SPEEDOUT", String.valueOf(speeds[1])));
        }
        Properties props = IntfTemplatesDBUtil.getInstance().getGraphProperties(moID, null, exp.toString(), titles, startTime, endTime, true);
        Long[] times = (Long[]) props.get("CollectionTime");
        // Without sample times there is nothing to pair values with, so the map is returned empty.
        if (times == null) {
            return toRet;
        }
        for (String title : titles) {
            Double[] values = (Double[]) props.get(title);
            List series = new ArrayList();
            // Each title's value array is read at the same index as the times, so every array is
            // expected to be at least as long as CollectionTime.
            for (int j = 0; j < times.length; j++) {
                series.add(Arrays.asList(times[j], values[j]));
            }
            toRet.put(title, series);
        }
        return toRet;
    }

    /** The report's charts for the interface category (WAN or LAN): chart name to the series it draws. */
    public LinkedHashMap getReportDataFromXml(String interfaceCategory) {
        LinkedHashMap charts = new LinkedHashMap();
        // The charts are the same whatever the category; each lists two SERIES titles, Rx first.
        charts.put("Traffic", Arrays.asList("Rx Traffic", "Tx Traffic"));
        charts.put("Utilization", Arrays.asList("Rx Utilization", "Tx Utilization"));
        charts.put("Errors", Arrays.asList("Rx Errors", "Tx Errors"));
        charts.put("Discards", Arrays.asList("Rx Discards", "Tx Discards"));
        return charts;
    }

    private long[] getSpeeds(Long moID) {
        // The interface's speeds are found by joining SnmpInterface to ManagedObject on NAME; only
        // the first row is read.
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select si.IFSPEEDIN, si.IFSPEEDOUT from SnmpInterface si join ManagedObject mo on mo.NAME=si.NAME where mo.MOID=?")) {
            ps.setLong(1, moID);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new long[]{rs.getLong(1), rs.getLong(2)};
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "IntfAtAGlanceReports: cannot read the speeds of " + moID, e);
        }
        // No row or a failed query gives speeds of 0, which the utilization expressions absorb
        // through their added 0.01.
        return new long[]{0, 0};
    }
}
