/*
 * Runs the PerfMonLogReports data source as the report framework would. It is looked up by class
 * name in ReportDataSource, given paging and a one-hour window through ReportParams, and its
 * ReportResponse is then checked. Five events are stored for one switch, and three of them are
 * 'DataCollection Down' inside the hour. The threshold event and the event five hours old must be
 * left out.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The data collection failure log: the period's 'DataCollection Down' events, newest first, a page at a time. */
public class PerfMonLogReportsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void pagesTheDataCollectionDownEvents() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (91001, 'sw-9', 'Core switch', 'Switch')");
            // 92001 is a CPU monitor with a graph mapping on the next line. 92002 is an interface
            // traffic monitor on Gi0/1 with no graph.
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME) values (92001, 'CPUUtilization', 'sw-9', 'sw-9', 'CPUUtilization'), (92002, 'Gi0/1', 'sw-9', 'sw-9', 'IntfTemplate_PortTraffic')");
            st.executeUpdate("insert into GRAPHTOPOLLMAP (GRAPHID, POLLID) values (1, 92001)");
            st.executeUpdate("insert into Event (SOURCE, ENTITY, TEXT, CATEGORY, SEVERITY, TTIME, EVENTTYPE) values"
                    + " ('sw-9', '92001', 'CPU not collected', 'Switch', 2, " + (now - 300000) + ", 'DataCollection Down'),"
                    + " ('sw-9', '92002', 'Traffic not collected', 'Switch', 2, " + (now - 200000) + ", 'DataCollection Down'),"
                    + " ('sw-9', '92001', 'CPU not collected again', 'Switch', 2, " + (now - 100000) + ", 'DataCollection Down'),"
                    + " ('sw-9', '92001', 'Threshold violated', 'Switch', 2, " + (now - 100000) + ", 'Threshold'),"
                    + " ('sw-9', '92001', 'Long ago', 'Switch', 2, " + (now - 5 * 3600000L) + ", 'DataCollection Down')");

            ResultSet rs = st.executeQuery("select ID from ReportDataSource where CLASSNAME='" + PerfMonLogReports.class.getName() + "'");
            rs.next();
            ReportDataSource ds = DataSourceHandler.getInstance().getDataSource(rs.getLong(1));
            ReportParams params = new ReportParams();
            params.reportID = 93001L;
            params.parameterMap = new HashMap();
            // FROM_INDEX 1 with viewLength 2 asks for the first page of two rows.
            params.parameterMap.put("FROM_INDEX", "1");
            params.parameterMap.put("viewLength", "2");
            // This must run before the next two lines, which set the window on params.time: from
            // one hour (3600000 ms) before now up to now.
            params.initializeTimeObject();
            params.time.endTime = now;
            params.time.startTime = now - 3600000L;

            ReportResponse resp = ds.generateReport(params);
            // RECORDS counts all three matching events, while the page itself holds only two rows.
            assertEquals("3", resp.additionalRespData.get("RECORDS"));
            List rows = (List) resp.reportData;
            assertEquals(2, rows.size());
            // Newest first, so the event 100 s old leads. Each row holds the display name, name,
            // monitor, instance, text and formatted time, and the CPU monitor shows '-' as its
            // instance.
            assertEquals(List.of("Core switch", "sw-9", "CPU Utilization", "-", "CPU not collected again", ReportUtil.getInstance().formatDefaultTime(now - 100000)), rows.get(0));
            // a traffic monitor without a graph is shown as interface traffic, with its instance
            assertEquals(List.of("Core switch", "sw-9", "Interface Traffic", "Gi0/1", "Traffic not collected", ReportUtil.getInstance().formatDefaultTime(now - 200000)), rows.get(1));
        }
    }
}
