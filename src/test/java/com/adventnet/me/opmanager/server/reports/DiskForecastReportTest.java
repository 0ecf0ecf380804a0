/*
 * Checks that the disk forecast report projects each partition from its daily trend. Partitions D:
 * and E: of one device are seeded with thirty days of daily values and one recent hourly value.
 * The report data source is found by the DiskForecastByTime class name and run over the last 31
 * days, limited to the top ten. Each row gives the device, agent, partition, current value and the
 * values 90, 120 and 360 days ahead.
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

/** The disk forecast report: current use of each partition and its use in 90, 120 and 360 days from its daily trend. */
public class DiskForecastReportTest {

    /**
     * 86,400,000 ms.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void forecastFollowsTheDailyTrend() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (81001, 'fs-1', 'File server', 'Windows')");
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME) values (82001, 'D:', 'fs-1', 'fs-1', 'PartitionWiseDiskDetails'), (82002, 'E:', 'fs-1', 'fs-1', 'PartitionWiseDiskDetails')");
            // D: grows one percent a day (10 thirty days ago, 39 yesterday); E: stays at 20
            StringBuilder daily = new StringBuilder("insert into STATSDATA_DAILY (POLLID, TTIME, VAL, MINVALUE, MAXVALUE) values ");
            for (int i = 0; i < 30; i++) {
                // For i from 0 to 29, D: gets 10 + i at (30 − i) days ago, so 10 thirty days ago
                // and 39 one day ago. Only the very first tuple is written without a leading
                // comma; each E: tuple always starts with one.
                daily.append(i == 0 ? "" : ",").append("(82001, ").append(now - (30 - i) * DAY).append(", ").append(10 + i).append(", 0, 0)");
                daily.append(",(82002, ").append(now - (30 - i) * DAY).append(", 20, 0, 0)");
            }
            st.executeUpdate(daily.toString());
            // The hourly samples from an hour ago, 40 for D: and 20 for E:, match the current
            // values expected in the rows.
            st.executeUpdate("insert into STATSDATA_HOURLY (POLLID, TTIME, VAL, MINVALUE, MAXVALUE) values (82001, " + (now - 3600000) + ", 40, 40, 40), (82002, " + (now - 3600000) + ", 20, 20, 20)");

            // The id comes from the ReportDataSource row naming DiskForecastByTime, and rs.next()
            // expects that row to exist.
            ResultSet rs = st.executeQuery("select ID from ReportDataSource where CLASSNAME='" + DiskForecastByTime.class.getName() + "'");
            rs.next();
            ReportDataSource ds = DataSourceHandler.getInstance().getDataSource(rs.getLong(1));
            ReportParams params = new ReportParams();
            params.reportID = 83001L;
            params.parameterMap = new HashMap();
            params.initializeTimeObject();
            params.time.endTime = now;
            params.time.startTime = now - 31 * DAY;
            // initializeRange must run before params.range is written; RANGE_TOP with showOnly 10
            // allows up to ten rows, and only two partitions exist.
            params.initializeRange();
            params.range.type = ReportParams.RANGE_TOP;
            params.range.showOnly = 10;

            List rows = (List) ds.generateReport(params).reportData;
            assertEquals(2, rows.size());
            // highest current use first: device, agent, partition, current value, then 90, 120 and 360 days ahead
            assertEquals(List.of("File server", "fs-1", "D:", "40", "130", "160", "400"), rows.get(0));
            assertEquals(List.of("File server", "fs-1", "E:", "20", "20", "20", "20"), rows.get(1));
        }
    }
}
