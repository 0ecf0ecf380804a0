/*
 * Seeds two storage devices whose pool polls map to one graph and binds that graph to a monitor
 * report. It then runs the top N storage report, found through its ReportDataSource row, for top
 * ten and for bottom one. Rows carry device name, display name and instance, then minimum, maximum
 * and average as strings. The params helper is shared with other report tests.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** A report found through its ReportDataSource row, computing min/max/average per device from the polled values. */
public class TopNStorageReportTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Builds parameters over the hour ending at call time, with an empty parameter map, the given
     * range type and the row limit in showOnly.
     */
    static ReportParams params(long reportID, int rangeType, int showOnly) {
        ReportParams params = new ReportParams();
        params.reportID = reportID;
        params.parameterMap = new HashMap();
        params.initializeTimeObject();
        params.time.endTime = System.currentTimeMillis();
        params.time.startTime = params.time.endTime - 60 * 60 * 1000L;
        params.initializeRange();
        params.range.type = rangeType;
        params.range.showOnly = showOnly;
        return params;
    }

    @Test
    void topNOfTheReportsGraphPerDevice() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (71001, 'san-a', 'SAN A', 'Storage'), (71002, 'san-b', 'SAN B', 'Storage')");
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE) values (72001, 'PoolUsage', 'san-a', 'san-a', 'PoolUsage', 'pool0'), (72002, 'PoolUsage', 'san-b', 'san-b', 'PoolUsage', 'pool0'), (72003, 'Other', 'san-b', 'san-b', 'Other', 'x')");
            st.executeUpdate("insert into GRAPHDETAILS (GRAPHID, GRAPHNAME, DISPLAYNAME, YAXISTEXT) values (7301, 'PoolUsage', 'Pool usage', '%')");
            st.executeUpdate("insert into GRAPHTOPOLLMAP (GRAPHID, POLLID) values (7301, 72001), (7301, 72002)");
            // Report 74001 reads graph 7301, which maps to polls 72001 and 72002 only; poll 72003
            // is not mapped.
            st.executeUpdate("insert into MonitorReport (REPORTID, GRAPHID) values (74001, 7301)");
            // The 500 sample is three hours back, outside the one-hour window.
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL) values (72001, " + (now - 600000) + ", 10), (72001, " + (now - 300000) + ", 30),"
                    + " (72002, " + (now - 600000) + ", 70), (72002, " + (now - 300000) + ", 90), (72003, " + (now - 300000) + ", 999),"
                    + " (72001, " + (now - 3 * 3600000L) + ", 500)");
            ResultSet rs = st.executeQuery("select ID from ReportDataSource where CLASSNAME='" + TopNStorageReport.class.getName() + "'");
            rs.next();
            ReportDataSource ds = DataSourceHandler.getInstance().getDataSource(rs.getLong(1));

            ReportResponse resp = ds.generateReport(params(74001, ReportParams.RANGE_TOP, 10));
            List rows = (List) resp.reportData;
            assertEquals(2, rows.size());
            // highest average first; the value outside the hour and the other graph's poll are left out
            assertEquals(List.of("san-b", "SAN B", "pool0", "70", "90", "80"), rows.get(0));
            assertEquals(List.of("san-a", "SAN A", "pool0", "10", "30", "20"), rows.get(1));

            // bottom 1 gives the lowest average only
            List bottom = (List) ds.generateReport(params(74001, ReportParams.RANGE_BOTTOM, 1)).reportData;
            assertEquals(1, bottom.size());
            assertEquals("san-a", ((List) bottom.get(0)).get(0));
        }
    }
}
