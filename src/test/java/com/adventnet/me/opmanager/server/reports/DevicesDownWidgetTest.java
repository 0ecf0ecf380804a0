/*
 * Checks that the devices-down widget lists the devices that are down now, longest down first, and
 * can be limited to one category. Down start times are seeded for three devices, and association
 * 900002 is pointed at the widget whose data source class is DevicesDown. The data source is then
 * resolved from that association through DataSourceHandlerTest.dataSourceOf. The widget is
 * generated twice from the same params, first with no category and then with category Server.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.widgets.DevicesDown;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The devices-down widget: the devices down now, longest down first, optionally of one category. */
public class DevicesDownWidgetTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void listsTheDownDevicesLongestFirst() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (95001, 'rtr-1', 'Edge router', 'Router'), (95002, 'srv-2', 'Mail server', 'Windows'), (95003, 'srv-3', 'Web server', 'Linux')");
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY) values ('rtr-1', 'Router'), ('srv-2', 'Server'), ('srv-3', 'Server')");
            // rtr-1 went down 7,260,000 ms ago (2 × 3,600,000 + 60,000), srv-3 went down 3,600,000
            // ms ago, and srv-2 has a STARTTIME of 0; the expected count of two shows that srv-2
            // is not listed.
            st.executeUpdate("insert into DownTimeStart (ELEMENTID, STARTTIME) values (95001, " + (now - 2 * 3600000L - 60000) + "), (95002, 0), (95003, " + (now - 3600000L) + ")");
            // The insert…select takes the WIDGETID of the widget backed by DevicesDown, so the
            // association id 900002 can also serve as the reportID below.
            st.executeUpdate("insert into WidgetAssociation (ASSOCIATIONID, WIDGETID, DASHBOARDID, NAME) select 900002, WIDGETID, 1, 'Down' from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + DevicesDown.class.getName() + "'");
            WidgetDataSource ds = DataSourceHandler.getInstance().getWidgetDataSource(DataSourceHandlerTest.dataSourceOf(st, 900002));

            WidgetParams params = new WidgetParams();
            params.reportID = 900002L;
            // The request is built from an empty map, so no request parameters affect the result.
            params.request = DataSourceHandlerTest.request(new HashMap<String, Object>());
            List rows = (List) ds.generateWidget(params).reportData;
            assertEquals(2, rows.size());
            Map first = (Map) rows.get(0);
            assertEquals("rtr-1", first.get("name"));
            assertEquals("Edge router", first.get("displayName"));
            // 7,260,000 ms is 2 hours and 1 minute, so the time text must begin "2 Hrs 1 Mins";
            // the actual text is passed as the failure message.
            assertTrue(((String) first.get("time")).startsWith("2 Hrs 1 Mins"), (String) first.get("time"));
            assertEquals("srv-3", ((Map) rows.get(1)).get("name"));

            // limited to one category
            params.category = "Server";
            rows = (List) ds.generateWidget(params).reportData;
            assertEquals(1, rows.size());
            assertEquals("srv-3", ((Map) rows.get(0)).get("name"));
        }
    }
}
