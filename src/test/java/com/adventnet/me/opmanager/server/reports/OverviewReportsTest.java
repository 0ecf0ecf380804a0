/*
 * Seeds two devices of one test category with hourly availability, a response time poll and two
 * CPU samples, then runs the overview data source found through its ReportDataSource row. The test
 * checks the page name. It checks that each series with samples gets a readable chart image under
 * the temp folder, and that series without polls are marked NODATA. It also checks that
 * AvailabilityReports.getOverviewData ranks the devices by up share. The parameters come from
 * TopNStorageReportTest.params, so the window is the hour ending at call time.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The overview report (data source row 24): availability, response time, packet loss and utilization dial charts of a category's devices. */
public class OverviewReportsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void overviewChartsOfTheCategorysDevices() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1290001, 'ov-1', 'Overview One', 'Server'), (1290002, 'ov-2', 'Overview Two', 'Server')");
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY, TYPE) values ('ov-1', 'OverviewTestCat', 'Server'), ('ov-2', 'OverviewTestCat', 'Server')");
            // Both hourly rows are 20 minutes back, inside the window. ov-1 is up 2700 s and down
            // 900 s, so 2700 / 3600 = 75%. ov-2 is up the full 3600 s, so 100%.
            st.executeUpdate("insert into ElementAvailabilityHourly (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN) values (1290001, '" + new Timestamp(now - 1200000L) + "', 2700, 900), (1290002, '" + new Timestamp(now - 1200000L) + "', 3600, 0)");
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE) values (1290101, 'ResponseTime', 'ov-1', 'ov-1', 'ResponseTime', 'Device'), (1290102, 'WMI-CPUUtilization', 'ov-1', 'ov-1', 'WMI-CPUUtilization', 'CPU')");
            // Only ov-1 gets samples, all within the hour: one response time value and two CPU
            // values. Nothing is polled for packet loss or memory.
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL) values (1290101, " + (now - 600000) + ", 12), (1290102, " + (now - 600000) + ", 40), (1290102, " + (now - 300000) + ", 60)");
            ResultSet rs = st.executeQuery("select ID from ReportDataSource where CLASSNAME='" + OverviewReports.class.getName() + "'");
            rs.next();
            ReportDataSource ds = DataSourceHandler.getInstance().getDataSource(rs.getLong(1));

            // Report 1290201, top range, at most ten devices; the category set next narrows it to
            // the two seeded devices.
            ReportParams params = TopNStorageReportTest.params(1290201, ReportParams.RANGE_TOP, 10);
            params.category = "OverviewTestCat";
            assertEquals("overview", ds.generateReport(params).pageDef);
            // Charts maps each series name either to a chart file name relative to the temp folder
            // under the root directory, or to NODATA.
            Map charts = (Map) params.parameterMap.get("Charts");
            // a chart image for each series with data, NODATA for the others
            for (String name : new String[]{"Availability", "ResponseTime", "CPU Utilization"}) {
                String file = (String) charts.get(name);
                assertNotNull(ImageIO.read(new File(PureUtils.rootDir + File.separator + "temp", file)), name);
            }
            assertEquals("NODATA", charts.get("PacketLoss"));
            assertEquals("NODATA", charts.get("Memory Utilization"));

            // availability: the devices' up share, highest first
            Map avail = new AvailabilityReports().getOverviewData(params);
            // The map's key order carries the ranking: ov-2 at 100% comes before ov-1 at 75%.
            assertEquals(java.util.List.of("ov-2", "ov-1"), new java.util.ArrayList(avail.keySet()));
            assertEquals(75.0f, ((Hashtable) avail.get("ov-1")).get("value"));
            assertEquals("Overview One", ((Hashtable) avail.get("ov-1")).get("displayName"));
        }
    }
}
