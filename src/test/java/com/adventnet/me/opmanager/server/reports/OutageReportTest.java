/*
 * Checks that the outage report joins consecutive hours with down time into one outage and gives
 * each outage row the device's total down time. Four hourly availability rows are seeded for one
 * device starting at a whole hour. Params come from TopNStorageReportTest.params with the start
 * moved an hour earlier and the device named. The report is then run through the data source with
 * id 18.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The outage report: a device's hours with down time joined into outages, with the device's total down time. */
public class OutageReportTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void followingDownHoursMakeOneOutage() throws Exception {
        long hour = 3600000L;
        // Integer division drops the part of the current hour before stepping back five hours. For
        // example, at 10:23 the first row falls at 05:00, so all four hours lie in the past.
        long first = (System.currentTimeMillis() / hour - 5) * hour;
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1250021, 'out-dev', 'Branch firewall', 'Firewall')");
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY) values ('out-dev', 'Firewall')");
            // Down seconds per hour are 600, 3600, 0 and 300, a total of 4500 s = 1 h 15 min. The
            // first two hours form one outage of 600 + 3600 = 4200 s (1 h 10 min, ending at first
            // + 4,200,000 ms). The hour with no down time splits off the last hour's 300 s (5 min)
            // as a second outage.
            st.executeUpdate("insert into ElementAvailabilityHourly (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN) values"
                    + " (1250021, '" + new Timestamp(first) + "', 3000, 600), (1250021, '" + new Timestamp(first + hour) + "', 0, 3600),"
                    + " (1250021, '" + new Timestamp(first + 2 * hour) + "', 3600, 0), (1250021, '" + new Timestamp(first + 3 * hour) + "', 3300, 300)");
        }
        // RANGE_ALL with 0 applies no top-N limit.
        ReportParams params = TopNStorageReportTest.params(1250021, ReportParams.RANGE_ALL, 0);
        // Starting an hour before the first row brings all four hours inside the period.
        params.time.startTime = first - hour;
        // The report is limited to the device named out-dev.
        params.deviceName = "out-dev";
        // the report data source row that names the outage report
        ReportResponse resp = DataSourceHandler.getInstance().getDataSource(18L).generateReport(params);
        ReportUtil util = ReportUtil.getInstance();
        assertEquals(List.of(
                List.of("Branch firewall", "1 Hrs 15 Mins 0 Secs", util.formatDefaultTime(first), util.formatDefaultTime(first + 4200000L), "1 Hrs 10 Mins 0 Secs", "Down"),
                List.of("Branch firewall", "1 Hrs 15 Mins 0 Secs", util.formatDefaultTime(first + 3 * hour), util.formatDefaultTime(first + 3 * hour + 300000L), "5 Mins 0 Secs", "Down")),
                resp.reportData);
        // The response also names the page definition that shows the rows.
        assertEquals("OutageReport", resp.pageDef);
    }
}
