package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables the interface samples (INOCTETS, OUTOCTETS, DELTATIME, COLLECTIONTIME per interface
 * ID) are kept in: the raw table IfHCRaw and its dated archives (IFHCRAW_suffix), and the hourly
 * and daily summaries IfHCHourly and IfHCDaily, all found through MetaTable.
 */
public class IntfDataTableHandler {

    private static IntfDataTableHandler instance = null;

    public static final String RAW = "IfHCRaw";
    public static final String HOURLY = "IfHCHourly";
    public static final String DAILY = "IfHCDaily";

    private static final long DAY = 24L * 60 * 60 * 1000;

    public static synchronized IntfDataTableHandler getInstance() {
        if (instance == null) {
            instance = new IntfDataTableHandler();
        }
        return instance;
    }

    /** The table holding the current raw interface samples. */
    public String getIfHCRaw() {
        long now = System.currentTimeMillis();
        List tables = DynamicTableHandler.getInstance().getTables(RAW, now, now);
        return (String) tables.get(tables.size() - 1);
    }

    /** The interface tables of a report view over the period (see the four-argument form). */
    public Map selectLastingTableForReports(long startTime, long endTime) {
        return selectLastingTableForReports(startTime, endTime, false, true);
    }

    /**
     * The interface tables holding the period, keyed by their lookup table, at the grain the period
     * needs: raw samples for up to a day (and always outside a report view), hourly summaries up to
     * 30 days or for a time window, daily summaries beyond. An empty map when no table holds it.
     */
    public Map selectLastingTableForReports(long startTime, long endTime, boolean timeWindow, boolean isReportView) {
        String lookup;
        long span = endTime - startTime;
        if (!isReportView || span <= DAY) {
            lookup = RAW;
        } else if (span <= 30 * DAY || timeWindow) {
            lookup = HOURLY;
        } else {
            lookup = DAILY;
        }
        Map toRet = new LinkedHashMap();
        List tables = DynamicTableHandler.getInstance().getTables(lookup, startTime, endTime);
        if (!tables.isEmpty()) {
            toRet.put(lookup, tables);
        }
        return toRet;
    }

    /**
     * The table names of the map selectLastingTableForReports gave, oldest first; newestFirst
     * gives them the other way round.
     */
    public List getTableList(Map tables, boolean newestFirst) {
        List toRet = new ArrayList();
        for (Iterator it = tables.values().iterator(); it.hasNext();) {
            toRet.addAll((List) it.next());
        }
        if (newestFirst) {
            java.util.Collections.reverse(toRet);
        }
        return toRet;
    }
}
