/*
 * Checks that the availability widget of one device splits the period into up and down percentages
 * taken from the hourly availability rows. Association 900011 is pointed at the widget whose data
 * source class is ElementAvailabilityWidgets, and WidgetMOIDDetails ties it to element 96001. The
 * widget is generated for the last six hours, and its label/value rows are gathered into a map.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.widgets.ElementAvailabilityWidgets;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The availability widget of one device: its share of the period up and down, from the hourly availability rows. */
public class ElementAvailabilityWidgetTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void sharesOfThePeriodUpAndDown() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The association id 900011 is reused below as both the WidgetMOIDDetails id and the
            // reportID.
            st.executeUpdate("insert into WidgetAssociation (ASSOCIATIONID, WIDGETID, DASHBOARDID, NAME) select 900011, WIDGETID, 1, 'Avail' from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + ElementAvailabilityWidgets.class.getName() + "'");
            st.executeUpdate("insert into WidgetMOIDDetails (ID, MOID) values (900011, 96001)");
            // in the period: 45 minutes up, 15 down; before it: an hour down that must not count
            st.executeUpdate("insert into ElementAvailabilityHourly (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN) values (96001, '" + new Timestamp(now - 3 * 3600000L) + "', 2700, 900), (96001, '" + new Timestamp(now - 10 * 3600000L) + "', 0, 3600), (96002, '" + new Timestamp(now - 3 * 3600000L) + "', 0, 3600)");
            WidgetDataSource ds = DataSourceHandler.getInstance().getWidgetDataSource(DataSourceHandlerTest.dataSourceOf(st, 900011));
            // Confirms that the handler resolved the association to the availability widget class.
            assertTrue(ds instanceof ElementAvailabilityWidgets);

            WidgetParams params = new WidgetParams();
            params.reportID = 900011L;
            params.request = DataSourceHandlerTest.request(new HashMap<String, Object>());
            params.initializeTimeObject();
            // A six-hour window: the 3-hour-old row is in it and the 10-hour-old row is not.
            params.time.startTime = now - 6 * 3600000L;
            params.time.endTime = now;
            List rows = (List) ds.generateWidget(params).reportData;
            Map<String, String> shares = new HashMap<String, String>();
            for (Object row : rows) {
                // Each row is a String[] with the label at index 0 and the percentage at index 1.
                shares.put(((String[]) row)[0], ((String[]) row)[1]);
            }
            // Exactly two labels, so the widget reports no shares other than up and down.
            assertEquals(2, shares.size(), shares.toString());
            assertEquals("75", shares.get("Up time"));
            assertEquals("25", shares.get("Down time"));
        }
    }
}
