/*
 * Runs the diagnostics operations through ApiCall against rows written into the test server's
 * database and checks the answers against those rows. Collection rates come from two seeded rows,
 * one for SNMP and one for WMI, read back per series with firstCount. Self-monitoring settings are
 * checked in their tables and in the SystemPerformanceDetails cache. One test inserts a statistics
 * row, lists it and then deletes it. Seeded rows use fixed times in a past period, so the queries
 * pick out only these rows.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.api.ApiCall;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J5 self-diagnostics, run as the API servlet runs an operation once its key is accepted. */
class DiagnosticsApiHandlerTest
{
    /**
     * The delete before the insert keeps reruns to one SNMP and one WMI row at that time: SNMP
     * expects 100, with 90 successes, 6 failures and 4 not polled; WMI expects 50, all successful.
     */
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM DataCollectionRate WHERE COLLECTIONTIME = '2001-01-01 10:00:00'");
            st.executeUpdate("INSERT INTO DataCollectionRate (PROTOCOL, COLLECTIONTIME, EXPECTEDPOLLS, SUCCESSCOUNT, FAILURECOUNT, NOTPOLLEDCOUNT, ACTUALPOLLS) VALUES"
                    + " ('SNMP', '2001-01-01 10:00:00', 100, 90, 6, 4, 96), ('WMI', '2001-01-01 10:00:00', 50, 50, 0, 0, 50)");
        }
    }

    /** The first point [time, count] of the series of that name. */
    private static int firstCount(JSONArray protocols, String protocol, int series) throws Exception
    {
        // Finds the series whose seriesname is the protocol, takes its sub-series at the given
        // index, and returns the count of that sub-series' first [time, count] point; an absent
        // protocol fails the test.
        for (int i = 0; i < protocols.length(); i++) {
            JSONObject p = protocols.getJSONObject(i);
            if (p.getString("seriesname").equals(protocol)) {
                return p.getJSONArray("data").getJSONObject(series).getJSONArray("data").getJSONArray(0).getInt(1);
            }
        }
        throw new AssertionError("no series " + protocol);
    }

    @Test
    void collectionRatesOfThePeriodPerProtocol() throws Exception
    {
        // The custom period runs from 00:00 to 23:00 of the seeded day, in the month/day/year
        // hour:minute form the operation is given, so it covers the 10:00 rows.
        JSONArray rates = new JSONArray(ApiCall.run("GET", null, "/diagnostics", "getDataCollectionRate", "period", "custom", "startDate", "01/01/2001 00:00", "endDate", "01/01/2001 23:00"));
        // ALL adds the protocols' expected polls, 100 + 50 = 150; SNMP's first sub-series is its
        // 100 expected polls and its third its 6 failures.
        assertEquals(150, firstCount(rates, "ALL", 0));
        assertEquals(100, firstCount(rates, "SNMP", 0));
        assertEquals(6, firstCount(rates, "SNMP", 2));
        assertEquals(50, firstCount(rates, "WMI", 1));
    }

    @Test
    void selfMonitoringSettingsAreStoredAndCached() throws Exception
    {
        // The monitor's settings go in as one JSON value under the monitor's name, with the alert
        // interval given as 30.
        ApiCall.run("POST", null, "/diagnostics", "updateSMSettings", "BCPTimeout", "{\"isMonitorEnabled\":true,\"sendMail\":true,\"sendNotif\":false,\"alertInterval\":30}");
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT p.PARAMVALUE, s.SENDEMAIL FROM SMConfigurationParams p JOIN SMConfiguration s ON s.MONITORID = p.MONITORID WHERE s.MONITORNAME = 'BCPTimeout' AND p.PARAMNAME = 'alertInterval'")) {
            assertTrue(rs.next());
            // The 30 is stored as 1800000, that is 30 × 60 × 1000 milliseconds.
            assertEquals("1800000", rs.getString(1));
            assertTrue(rs.getBoolean(2));
        }
        // The cached configuration holds the same milliseconds, so the update reached the cache
        // and not only the table.
        assertEquals(1800000L, SystemPerformanceDetails.getInstance().getConfiguration("BCPTimeout").getAlertInterval());
    }

    /** The processed-row counts per type and as a list of the period; a row deleted is gone. */
    @Test
    void dataCollectionRowsAnsweredAndDeleted() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO DataCollectionStatistics (TYPE, TIME, ACTUALROWCOUNT) VALUES ('STATSDATA', '2001-01-02 10:00:00', 4242)");
        }
        JSONObject perType = new JSONObject(ApiCall.run("GET", null, "/diagnostics", "getDataCollectionRow"));
        // The per-type answer keys the series by a label listing the collection kinds; the
        // inserted count must appear as a y value in it.
        assertTrue(perType.getJSONArray("STATSDATA (SNMP,WMI,CLI,SCRIPT,SPOLL)").toString().contains("\"y\":4242"), perType.toString());
        String[] period = {"fromTime", "2001-01-02 00:00:00", "toTime", "2001-01-02 23:00:00"};
        assertEquals(4242, new JSONArray(ApiCall.run("GET", null, "/diagnostics", "getDataCollectionRowAsList", period)).getJSONObject(0).getLong("y"));
        // A successful delete answers with a JSON string, so the text starts with a quote.
        assertTrue(ApiCall.run("POST", null, "/diagnostics", "deleteDataCollectionRow", "time", "2001-01-02 10:00:00", "value", "4242").startsWith("\""));
        // After the delete the same period lists nothing, which shows the row is gone.
        assertEquals(0, new JSONArray(ApiCall.run("GET", null, "/diagnostics", "getDataCollectionRowAsList", period)).length());
    }

    /** On a fresh PostgreSQL database: the tables' statistics, and the monitors' settings with the seeded alert interval. */
    @Test
    void databaseStatisticsAndMonitorSettings() throws Exception
    {
        JSONObject stats = new JSONObject(ApiCall.run("GET", null, "/diagnostics", "getDatabaseStatistics"));
        // The first row of databaseStats is a header whose first cell is "Table".
        assertEquals("Table", stats.getJSONArray("databaseStats").getJSONArray(0).getString(0), stats.toString());
        JSONObject settings = new JSONObject(ApiCall.run("GET", null, "/diagnostics", "getSMSettings"));
        // The settings answer gives BCPLogFull's alert interval as the string "30", the seeded
        // value.
        assertEquals("30", settings.getJSONObject("BCPLogFull").getString("alertInterval"), settings.toString());
        assertTrue(settings.has("PgsqlCpuUtilization"));
    }

    @Test
    void aPeriodWithNoCollectionHasNoStatistics() throws Exception
    {
        // The two times are one hour apart (3,600,000 ms), and nothing was seeded for that hour,
        // so the answer is expected to be a message instead of statistics.
        JSONObject answer = new JSONObject(ApiCall.run("GET", null, "/diagnostics", "getDataCollectionFailureStats", "category", "device",
                "startTime", "946684800000", "endTime", "946688400000"));
        assertTrue(answer.has("message"));
    }
}
