/*
 * Seeds one probe registered in RegionalServerInfo with its own managed object, three monitored
 * objects and four alerts. It then generates the site widget for a new association and checks the
 * single site's properties. Devices are tied to the probe by PROBEID matching STARTID. The probe
 * address is put together from the NAT protocol, name and port.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.widgets.SiteWidget;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The sites widget of a central server: each probe with its devices, open alarms and the address to reach it. */
public class SiteWidgetTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void countsEachProbesDevicesAndAlarms() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // STARTID 7 is the probe ID carried by every seeded ManagedObject row.
            st.executeUpdate("insert into RegionalServerInfo (STARTID, NAME, DISPLAYNAME, NATPROTOCOL, NATNAME, NATPORT) values (7, 'probe-east', 'East', 'https', 'east.example.net', 8443)");
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE, STATUS, PROBEID) values (99001, 'probe-east', 'East site', 'Probe', 1, 7),"
                    + " (99002, 'e-sw1', 'East switch', 'Switch', 1, 7), (99003, 'e-sw2', 'East switch 2', 'Switch', 5, 7), (99004, 'e-web_URL', 'East web', 'URL', 5, 7)");
            // Only the two switches get OpManagerObject rows; the URL monitor gets a UrlObject row
            // instead.
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY) values ('e-sw1', 'Switch'), ('e-sw2', 'Switch')");
            st.executeUpdate("insert into UrlObject (NAME) values ('e-web_URL')");
            // Severity 5 marks the cleared alert. The probe's own alert supplies the DETAILS text.
            st.executeUpdate("insert into Alert (ENTITY, SOURCE, MMESSAGE, SEVERITY) values ('e-sw1_a', 'e-sw1', 'Interface down', 1), ('e-sw1_b', 'e-sw1', 'CPU high', 3), ('e-sw2_a', 'e-sw2', 'Cleared', 5), ('probe-east_a', 'probe-east', 'Probe down', 1)");
            st.executeUpdate("insert into WidgetAssociation (ASSOCIATIONID, WIDGETID, DASHBOARDID, NAME) select 900003, WIDGETID, 1, 'Sites' from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + SiteWidget.class.getName() + "'");
            WidgetDataSource ds = DataSourceHandler.getInstance().getWidgetDataSource(DataSourceHandlerTest.dataSourceOf(st, 900003));

            WidgetParams params = new WidgetParams();
            params.reportID = 900003L;
            // The request carries no parameters, and no time window is set on params.
            params.request = DataSourceHandlerTest.request(new HashMap<String, Object>());
            List sites = (List) ds.generateWidget(params).reportData;
            assertEquals(1, sites.size());
            Properties site = (Properties) sites.get(0);
            assertEquals("East site", site.getProperty("PROBE"));
            assertEquals("probe-east", site.getProperty("SITE"));
            assertEquals("Probe down", site.getProperty("DETAILS"));
            // the two switches are devices, the URL monitor is not; only the two uncleared alarms count
            assertEquals("2", site.getProperty("DEVICES"));
            assertEquals("2", site.getProperty("ALARMS"));
            // PROBEURL is the protocol, '://', the NAT name, ':' and the port.
            assertEquals("https://east.example.net:8443", site.getProperty("PROBEURL"));
        }
    }
}
