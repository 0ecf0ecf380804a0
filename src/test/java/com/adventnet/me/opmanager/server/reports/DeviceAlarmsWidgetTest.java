/*
 * Builds the device alarms widget for ID 1300101 over four Alert rows belonging to two devices,
 * with a one-day window ending now. Until a device is linked in WidgetMOIDDetails, generateWidget
 * must throw DataNotFoundException. After the link, the list must hold the two al-rtr alarms that
 * fall inside the day, newest first. Setting range.showOnly to 1 must cut the list to one alarm.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.me.opmanager.server.widgets.DeviceSpecificAlarms;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The device alarms widget: the latest alarms of the widget's device within the period, newest first. */
public class DeviceAlarmsWidgetTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void listsTheDevicesLatestAlarms() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1300101, 'al-rtr', 'Alarm router', 'Router'), (1300102, 'al-other', 'Other', 'Router')");
            // Ages: al-rtr_cpu is one hour old, al-rtr_if ten minutes, al-rtr_old three days,
            // which is outside the 24-hour window, and al-other_x ten minutes but on another
            // device. That leaves two rows expected.
            st.executeUpdate("insert into Alert (ENTITY, SOURCE, MMESSAGE, WHO, SEVERITY, MODTIME) values"
                    + " ('al-rtr_cpu', 'al-rtr', 'CPU high', 'admin', 2, " + (now - 3600000L) + "),"
                    + " ('al-rtr_if', 'al-rtr', 'Interface down', 'Unacknowledge', 1, " + (now - 600000L) + "),"
                    + " ('al-rtr_old', 'al-rtr', 'Old alarm', 'admin', 3, " + (now - 3 * 86400000L) + "),"
                    + " ('al-other_x', 'al-other', 'Other device', 'admin', 1, " + (now - 600000L) + ")");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300101, DeviceSpecificAlarms.class);
            WidgetParams params = GroupWidgetsTest.params(1300101);
            // The time object is created before its bounds are set, and initializeRange runs only
            // after the bounds are in place.
            params.initializeTimeObject();
            params.time.startTime = now - 86400000L;
            params.time.endTime = now;
            params.initializeRange();
            // no device chosen yet
            assertThrows(DataNotFoundException.class, () -> ds.generateWidget(params));

            // Links widget ID 1300101 to the router's MOID, which has the same number.
            st.executeUpdate("insert into WidgetMOIDDetails (ID, MOID) values (1300101, 1300101)");
            List alarms = (List) ds.generateWidget(params).reportData;
            assertEquals(2, alarms.size());
            Map newest = (Map) alarms.get(0);
            assertEquals("al-rtr_if", newest.get("entity"));
            // The newest row is al-rtr_if, ten minutes old; the second is al-rtr_cpu, whose WHO is
            // admin.
            assertEquals(1, newest.get("severity"));
            assertEquals("admin", ((Map) alarms.get(1)).get("who"));

            params.range.showOnly = 1;
            // With showOnly set to 1, a single alarm is returned from the same two candidates.
            assertEquals(1, ((List) ds.generateWidget(params).reportData).size());
        }
    }
}
