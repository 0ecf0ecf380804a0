/*
 * Checks four monitor widgets, each resolved through GroupWidgetsTest.widget and run with the
 * shared params helper: a process's up/down shares, a router's buffer misses, Nutanix VMs counted
 * by power state, and free space on one disk drive. Each test seeds only the rows its widget
 * reads. The helper sets a one-hour window, so samples older than an hour are left out.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.widgets.CiscoBufferMisses;
import com.adventnet.me.opmanager.server.widgets.NutanixWidget;
import com.adventnet.me.opmanager.server.widgets.SystemPerformanceWidgets;
import com.adventnet.me.opmanager.server.widgets.ServiceElementAvailabilityWidgets;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** Monitor widgets: a process's availability shares, a router's buffer misses over time, Nutanix VMs by power state, the server's own disk space. */
public class MonitorWidgetsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Builds widget params with apiKey EmbedView through SiblingProductWidgetsTest.params, adds a
     * stub response, API version v2 and width 400, and sets the window to the hour ending at now.
     */
    static WidgetParams params(long assocID, long now) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("apiKey", "EmbedView");
        WidgetParams params = SiblingProductWidgetsTest.params(assocID, "w", parameters);
        // A dynamic proxy implementing HttpServletResponse whose handler returns null for every
        // call made on it.
        params.response = (HttpServletResponse) Proxy.newProxyInstance(MonitorWidgetsTest.class.getClassLoader(), new Class[]{HttpServletResponse.class}, (p, m, a) -> null);
        params.apiVersion = "v2";
        params.width = 400;
        params.initializeTimeObject();
        params.time.startTime = now - 3600000L;
        params.time.endTime = now;
        return params;
    }

    @Test
    void processAvailabilitySharesOfThePeriod() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1300501, 'av-srv', 'Availability server', 'Linux')");
            st.executeUpdate("insert into ProcessDetails (ID, DEVICEID, DISPLAYNAME) values (1300502, 1300501, 'httpd')");
            // Gives the widget's report id 1300501 an AvailabilityReport row with TYPE 35.
            st.executeUpdate("insert into AvailabilityReport (REPORTID, TYPE) values (1300501, 35)");
            // Here the association points at process 1300502, not at the device that owns it.
            st.executeUpdate("insert into WidgetMOIDDetails (ID, MOID) values (1300501, 1300502)");
            // One row from 20 minutes ago, inside the hour: 2700 / 3600 = 75% up and 900 / 3600 =
            // 25% down.
            st.executeUpdate("insert into ElementAvailabilityHourly (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN) values (1300502, '" + new Timestamp(now - 1200000L) + "', 2700, 900)");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300501, ServiceElementAvailabilityWidgets.class);
            WidgetParams params = params(1300501, now);
            WidgetResponse resp = ds.generateWidget(params);
            List shares = (List) resp.reportData;
            Map<String, String> byState = new HashMap<String, String>();
            for (Object share : shares) {
                byState.put(((String[]) share)[0], ((String[]) share)[1]);
            }
            assertEquals(Map.of("Up time", "75", "Down time", "25"), byState);
            // The display name joins the device name with the process name in parentheses.
            assertEquals("Availability server (httpd)", resp.additionalRespData.get("displayName"));
        }
    }

    @Test
    void bufferMissesOfTheRouterOverThePeriod() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1300511, 'bm-rtr', 'Branch router', 'Router')");
            st.executeUpdate("insert into WidgetMOIDDetails (ID, MOID) values (1300511, 1300511)");
            st.executeUpdate("insert into PolledData (ID, NAME, PARENTOBJ, POLICYNAME) values (1300511, 'BufferMisses', 'bm-rtr', 'BufferMisses')");
            // The values 12 (30 minutes ago) and 30 (10 minutes ago) are inside the hour, and 99
            // (2 hours ago) is not, so the sum is 12 + 30 = 42.
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL, INSTANCE) values (1300511, " + (now - 1800000L) + ", 12, 'Small'), (1300511, " + (now - 600000L) + ", 30, 'Small'), (1300511, " + (now - 7200000L) + ", 99, 'Small')");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300511, CiscoBufferMisses.class);
            Map chart = (Map) ds.generateWidget(params(1300511, now)).reportData;
            List series = (List) chart.get("chartData");
            assertEquals(1, series.size());
            assertEquals("Small", ((Map) series.get(0)).get("seriesname"));
            long sum = 0;
            for (Object point : (List) ((Map) series.get(0)).get("data")) {
                // Each point is a Long[] with the value at index 1.
                sum += ((Long[]) point)[1];
            }
            // only the two values of the period count
            assertEquals(42, sum);
        }
    }

    @Test
    void nutanixVirtualMachinesByPowerState() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Four VMs, three on and one off; the expected titles are upper case and the counts
            // are strings.
            st.executeUpdate("insert into NXVMPROPS (VM_ID, POWERSTATE) values (1300521, 'on'), (1300522, 'on'), (1300523, 'off'), (1300524, 'on')");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300521, NutanixWidget.class);
            WidgetParams params = params(1300521, System.currentTimeMillis());
            // The widget name picks the VM state summary from the Nutanix widget.
            params.widgetName = "widget.name.nutanix.vmstatesummary";
            Map<Object, Object> byState = new HashMap<Object, Object>();
            for (Object state : (List) ds.generateWidget(params).reportData) {
                byState.put(((Map) state).get("title"), ((Map) state).get("value"));
            }
            assertEquals(Map.of("ON", "3", "OFF", "1"), byState);
        }
    }

    @Test
    void serverFreeDiskSpaceOfOneDrive() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into PolledData (ID, NAME, POLICYNAME) values (1300531, 'smdisk-1300531', 'DiskSpaceMonitor')");
            // Drive C: has 40 and 38, D: has 90; the criteria below limit the chart to C:.
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL, INSTANCE) values (1300531, " + (now - 1800000L) + ", 40, 'C:'), (1300531, " + (now - 600000L) + ", 38, 'C:'), (1300531, " + (now - 600000L) + ", 90, 'D:')");
            // Doubled single quotes are the SQL escape for a quote inside a literal, so the stored
            // block reads NAME='smdisk-1300531' and INSTANCE='C:'.
            st.executeUpdate("insert into ReportAdditionalCriteria (REPORTID, CRITERIABLOCK) values (1300531, 'NAME=''smdisk-1300531'' and INSTANCE=''C:''')");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300531, SystemPerformanceWidgets.class);
            WidgetParams params = params(1300531, now);
            // The widget name picks the free-disk-space chart from the system performance widget.
            params.widgetName = "widget.name.freeDiskSpace";
            Map chart = (Map) ds.generateWidget(params).reportData;
            // Index 1 of the axis titles holds the value axis title.
            assertEquals("webclient.widget.value(GB)", ((String[]) chart.get("xyTitles"))[1]);
            List series = (List) chart.get("chartData");
            assertEquals(1, series.size());
            List points = (List) ((Map) series.get(0)).get("data");
            assertEquals(2, points.size());
            // The second point is the newer C: value, 38, returned as the Double 38.0; the older
            // 40 comes first.
            assertEquals(38.0, ((Object[]) points.get(1))[1]);
        }
    }
}
