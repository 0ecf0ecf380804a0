/*
 * Checks that the last-polled bandwidth widget of interface 97001 takes only the newest sample in
 * IfHCRaw and turns its octet counts into traffic and utilisation figures. The interface's in and
 * out speeds come from SnmpInterface, and association 900012 ties the widget to the interface
 * through WidgetMOIDDetails. All four figures come back as strings in the result map.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.widgets.IntfLastPolledBandwidthUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The last-polled bandwidth widget of one interface: utilisation and traffic of its newest sample in the raw interface table. */
public class IntfLastPolledWidgetTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void newestSampleGivesUtilisationAndTraffic() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (97001, 'IF-sw-1-3', 'Gi0/3', 'Interface')");
            // The in and out speeds of 10,000,000 and 20,000,000 are the divisors of the
            // utilisation figures.
            st.executeUpdate("insert into SnmpInterface (NAME, IFINDEX, IFSPEEDIN, IFSPEEDOUT) values ('IF-sw-1-3', 3, 10000000, 20000000)");
            // the newest sample: 7.5 MB in and 3 MB out over a minute; an older one must not count
            st.executeUpdate("insert into IfHCRaw (ID, COLLECTIONTIME, DELTATIME, INOCTETS, OUTOCTETS) values (97001, '" + new Timestamp(now - 60000) + "', 60000, 7500000, 3000000), (97001, '" + new Timestamp(now - 300000) + "', 60000, 75000000, 0)");
            // Association 900012 points at the widget whose data source class is
            // IntfLastPolledBandwidthUtil.
            st.executeUpdate("insert into WidgetAssociation (ASSOCIATIONID, WIDGETID, DASHBOARDID, NAME) select 900012, WIDGETID, 1, 'Uplink' from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + IntfLastPolledBandwidthUtil.class.getName() + "'");
            st.executeUpdate("insert into WidgetMOIDDetails (ID, MOID) values (900012, 97001)");
            WidgetDataSource ds = DataSourceHandler.getInstance().getWidgetDataSource(DataSourceHandlerTest.dataSourceOf(st, 900012));

            WidgetParams params = new WidgetParams();
            params.reportID = 900012L;
            params.request = DataSourceHandlerTest.request(new HashMap<String, Object>());
            Map data = (Map) ds.generateWidget(params).reportData;
            // Receive: 7,500,000 octets × 8 / 60 s = 1,000,000, and 1,000,000 / 10,000,000 = 10%.
            // Transmit: 3,000,000 × 8 / 60 = 400,000, and 400,000 / 20,000,000 = 2%. The DELTATIME
            // of 60000 ms gives the 60 s.
            assertEquals("10", data.get("rxUtil"));
            assertEquals("2", data.get("txUtil"));
            // Traffic is the per-second rate from the newest sample; the older sample's 75,000,000
            // octets would have changed it if counted.
            assertEquals("1000000", data.get("rxTraffic"));
            assertEquals("400000", data.get("txTraffic"));
        }
    }
}
