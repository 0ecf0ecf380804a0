/*
 * Drives the report builder widget through its association rows. Setup adds a switch with a CPU
 * poll and an availability poll, plus three associations on the builder widget of type 6. Each
 * test attaches monitors or interface details to one association, then calls widget. widget
 * resolves that association's data source and generates it over the six hours ending at the shared
 * now. The tests check the series keys, built from display name and monitor name, the point values
 * and the forward page chosen.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.widgets.ReportBuilderWidget;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The report builder widget: the chosen monitors' values over the period, the devices' availability, and an interface widget's traffic. */
public class ReportBuilderWidgetTest {

    /**
     * One timestamp for the whole class, so the rows the tests insert and the window built in
     * widget line up.
     */
    static long now = System.currentTimeMillis();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1200101, 'rb-sw1', 'RB Switch', 'Switch'), (1200102, 'rb-if1', 'RB Gi0/1', 'Interface')");
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE) values (1200201, 'CPUUtilization', 'rb-sw1', 'rb-sw1', 'CPUUtilization', 'CPU'), (1200202, 'DevicesAvailability', 'rb-sw1', 'rb-sw1', 'DevicesAvailability', 'DevicesAvailability')");
            // Adds associations 1200001 to 1200003, each on the builder widget whose TYPEID is 6;
            // the select inserts nothing if no such widget row exists.
            for (long assoc = 1200001; assoc <= 1200003; assoc++) {
                st.executeUpdate("insert into WidgetAssociation (ASSOCIATIONID, WIDGETID, DASHBOARDID, NAME) select " + assoc + ", WIDGETID, 1, 'Builder' from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + ReportBuilderWidget.class.getName() + "' and w.TYPEID=6");
            }
        }
    }

    /**
     * Checks the resolved data source is a ReportBuilderWidget, then generates it for a request
     * with no parameters over the six hours ending at now.
     */
    static WidgetResponse widget(long assocID) throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            WidgetDataSource ds = DataSourceHandler.getInstance().getWidgetDataSource(DataSourceHandlerTest.dataSourceOf(st, assocID));
            assertTrue(ds instanceof ReportBuilderWidget);
            WidgetParams params = new WidgetParams();
            params.reportID = assocID;
            params.request = DataSourceHandlerTest.request(new HashMap<String, Object>());
            params.initializeTimeObject();
            params.time.startTime = now - 6 * 3600000L;
            params.time.endTime = now;
            return ds.generateWidget(params);
        }
    }

    @Test
    void monitorValuesOfThePeriodOldestFirst() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into WidgetMonitorDetails (ASSOCIATIONID, MONITORID) values (1200001, 1200201)");
            // The value 99 is nine hours back, outside the six-hour window, so only 10 and 30
            // remain.
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL) values (1200201, " + (now - 600000) + ", 30), (1200201, " + (now - 1200000) + ", 10), (1200201, " + (now - 9 * 3600000L) + ", 99)");
        }
        WidgetResponse resp = widget(1200001);
        assertEquals("ShowImage", resp.forward);
        Map data = (Map) resp.reportData;
        // The key is the display name, a dash and the poll name. Points are [time, value] pairs
        // oldest first, so now-1200000 with 10.0 precedes now-600000 with 30.0.
        assertEquals(Map.of("RB Switch - CPUUtilization", List.of(List.of(now - 1200000, 10.0), List.of(now - 600000, 30.0))), data.get("chartData"));
        assertArrayEquals(new String[]{NmsUtil.GetString("webclient.general.time"), "CPUUtilization"}, (String[]) data.get("xyTitles"));
        // a widget with no monitors has no chart
        assertTrue(((Map) widget(1200002).reportData).isEmpty());
    }

    @Test
    void availabilityMonitorGivesTheDevicesSharesOfThePeriod() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into WidgetMonitorDetails (ASSOCIATIONID, MONITORID, INSTANCE) values (1200003, 1200202, 'DevicesAvailability')");
            // Two hours back is inside the window. 2700 s up and 900 s down out of 3600 s give
            // 75.0 and 25.0.
            st.executeUpdate("insert into ElementAvailabilityHourly (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN) values (1200101, '" + new Timestamp(now - 2 * 3600000L) + "', 2700, 900)");
        }
        Map chart = (Map) ((Map) widget(1200003).reportData).get("chartData");
        // The availability series is keyed by display name and the localised Availability label,
        // and holds each share as a string property.
        Properties shares = (Properties) chart.get("RB Switch - " + NmsUtil.GetString("Availability"));
        assertEquals("75.0", shares.getProperty("Up time"));
        assertEquals("25.0", shares.getProperty("Down time"));
    }

    @Test
    void interfaceWidgetGivesTrafficAndUtilization() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // A second builder widget row, with TYPEID 7, is created for the interface case;
            // association 1200004 points at it.
            st.executeUpdate("insert into Widget (WIDGETID, WIDGETNAME, DATASOURCEID, TYPEID) select 1200001, 'rb intf', DATASOURCEID, 7 from WidgetDataSource where CLASSNAME='" + ReportBuilderWidget.class.getName() + "'");
            st.executeUpdate("insert into WidgetAssociation (ASSOCIATIONID, WIDGETID, DASHBOARDID, NAME) values (1200004, 1200001, 1, 'Intf')");
            // MONITORSNAME is a comma-separated list, and each monitor named becomes its own
            // series for the interface.
            st.executeUpdate("insert into InterfaceWidgetDetails (ASSOCIATIONID, INTERFACESNAME, MONITORSNAME) values (1200004, 'rb-if1', 'Interface Rx Traffic,Interface Rx Utilization')");
            // The 1000000 bits per second interface speed is the base that utilization is computed
            // against.
            st.executeUpdate("insert into SnmpInterface (NAME, IFSPEEDIN, IFSPEEDOUT) values ('rb-if1', 1000000, 1000000)");
            // 125000 octets in 10 s: 100 kbps, 10% of 1 Mbps
            st.executeUpdate("insert into IfHCRaw (ID, COLLECTIONTIME, DELTATIME, INOCTETS, OUTOCTETS) values (1200102, '" + new Timestamp(now - 600000) + "', 10000, 125000, 0)");
        }
        WidgetResponse resp = widget(1200004);
        assertEquals("IntfMonitor", resp.forward);
        Map data = (Map) resp.reportData;
        Map chart = (Map) data.get("chartData");
        // The point sits at the raw row's collection time, and the series is keyed by the
        // interface's display name rather than its name.
        assertEquals(List.of(List.of(now - 600000, 100000.0)), chart.get("RB Gi0/1 - Interface Rx Traffic"));
        assertEquals(List.of(List.of(now - 600000, 10.0)), chart.get("RB Gi0/1 - Interface Rx Utilization"));
        // The rate series are labelled in bits per second.
        assertEquals("bps", data.get("suffix"));
    }
}
