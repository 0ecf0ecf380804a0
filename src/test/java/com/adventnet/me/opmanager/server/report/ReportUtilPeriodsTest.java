/*
 * Checks two ReportUtil features without starting a server. getStatsTable chooses the raw, hourly
 * or daily statistics table from a period's start, end and business-hours flag. getDates and
 * getTimeBlock turn a named period into millisecond bounds and into an SQL range condition.
 */
package com.adventnet.me.opmanager.server.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.reports.ReportParams;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The report periods: which statistics table a period is read from, and the bounds of the named periods. */
public class ReportUtilPeriodsTest {

    static final long HOUR = 3600000L;
    /**
     * DAY works out to 86,400,000 milliseconds.
     */
    static final long DAY = 24 * HOUR;

    @Test
    void periodPicksTheTableOfItsGrain() {
        ReportUtil util = ReportUtil.getInstance();
        long now = System.currentTimeMillis();
        // Six hours maps to the raw table, seven days to the hourly table and ninety days to the
        // daily table; the exact switch points between them are not tested.
        assertEquals("STATSDATA", util.getStatsTable(now - 6 * HOUR, now, false));
        assertEquals("STATSDATA_HOURLY", util.getStatsTable(now - 7 * DAY, now, false));
        assertEquals("STATSDATA_DAILY", util.getStatsTable(now - 90 * DAY, now, false));
        // business hours need hourly values whatever the length
        assertEquals("STATSDATA_HOURLY", util.getStatsTable(now - 90 * DAY, now, true));
    }

    @Test
    void namedPeriodsAndTheTimeBlock() {
        Map yesterday = ReportUtil.getInstance().getDates("Yesterday");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Yesterday runs from midnight today minus DAY to one millisecond before midnight today;
        // both bounds come back as strings of milliseconds.
        assertEquals(today.getTimeInMillis() - DAY, Long.parseLong((String) yesterday.get("StartTime")));
        assertEquals(today.getTimeInMillis() - 1, Long.parseLong((String) yesterday.get("EndTime")));

        // a report with no time object takes its period from the "time" parameter
        ReportParams params = new ReportParams();
        params.parameterMap = new HashMap();
        params.parameterMap.put("time", "Last 1 hour");
        String block = ReportUtil.getTimeBlock(params, "COLLECTIONTIME");
        // "Last 1 hour" must give a window exactly HOUR long, and the block must hold both bounds
        // as inclusive conditions on the column, with a space at each end.
        assertEquals(HOUR, params.time.endTime - params.time.startTime);
        assertEquals(" COLLECTIONTIME >= " + params.time.startTime + " AND COLLECTIONTIME <= " + params.time.endTime + " ", block);
        assertTrue(params.time.endTime <= System.currentTimeMillis());
    }
}
