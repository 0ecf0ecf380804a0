/*
 * Seeds three access points with response time polls, and one with a packet loss poll, then runs
 * the response time report found through its ReportDataSource row. It runs once for the top two by
 * average, then again with the instance parameter switched to packet loss. Rows are display name
 * and device name, then minimum, maximum and average as strings.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** Response time and packet loss per device: minimum, maximum and average over the period, top N. */
public class ResponseTimeReportsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void topDevicesByAverageResponseTime() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (96001, 'ap-1', 'Lobby AP', 'AP'), (96002, 'ap-2', 'Hall AP', 'AP'), (96003, 'ap-3', 'Roof AP', 'AP')");
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE) values"
                    + " (97001, 'ResponseTime', 'ap-1', 'ap-1', 'ResponseTime', 'Device'), (97002, 'ResponseTime', 'ap-2', 'ap-2', 'ResponseTime', 'Device'),"
                    + " (97003, 'ResponseTime', 'ap-3', 'ap-3', 'ResponseTime', 'Device'), (97004, 'PacketLoss', 'ap-1', 'ap-1', 'PacketLoss', 'Packet_Loss')");
            // Averages: ap-1 (10+20)/2 = 15, ap-2 (100+300)/2 = 200, and ap-3 40 once the -1
            // sample is dropped. So the top two are ap-2 then ap-3, and ap-1 falls out.
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL) values"
                    + " (97001, " + (now - 600000) + ", 10), (97001, " + (now - 300000) + ", 20),"
                    + " (97002, " + (now - 600000) + ", 100), (97002, " + (now - 300000) + ", 300),"
                    + " (97003, " + (now - 600000) + ", 40), (97003, " + (now - 300000) + ", -1),"
                    + " (97004, " + (now - 300000) + ", 25)");
            ResultSet rs = st.executeQuery("select ID from ReportDataSource where CLASSNAME='" + ResponseTimeReports.class.getName() + "'");
            rs.next();
            ReportDataSource ds = DataSourceHandler.getInstance().getDataSource(rs.getLong(1));

            // Top range, limited to two rows, over the hour ending now.
            ReportParams params = TopNStorageReportTest.params(98001, ReportParams.RANGE_TOP, 2);
            List rows = (List) ds.generateReport(params).reportData;
            // the two highest averages; a negative value (no reply) is not a response time
            assertEquals(List.of(List.of("Hall AP", "ap-2", "100", "300", "200"), List.of("Roof AP", "ap-3", "40", "40", "40")), rows);

            // The same params are reused, so the top-two limit still holds. Only ap-1's single
            // packet loss sample of 25 is found.
            params.parameterMap.put("instance", "Packet_Loss");
            rows = (List) ds.generateReport(params).reportData;
            assertEquals(List.of(List.of("Lobby AP", "ap-1", "25", "25", "25")), rows);
        }
    }
}
