/*
 * Checks the logical-group, rack heat map and device tree widgets. Each test seeds its own rows,
 * creates a widget association for the widget class under test and resolves its data source, then
 * builds params whose reportID is that association id. The widget and params helpers are also used
 * by MonitorWidgetsTest.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.me.opmanager.server.widgets.LogicalGroups;
import com.adventnet.me.opmanager.server.widgets.RackHeatMapWidget;
import com.adventnet.me.opmanager.server.widgets.TreeViewWidget;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;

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

/** The group, rack and device-tree widgets, found through their widget associations. */
public class GroupWidgetsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Inserts an association, with the given id on dashboard 1, for the widget whose data source
     * CLASSNAME is the given class, then resolves the data source through
     * DataSourceHandlerTest.dataSourceOf. Calling it twice with the same id would insert a second
     * association row.
     */
    static WidgetDataSource widget(Statement st, long assocID, Class type) throws Exception {
        st.executeUpdate("insert into WidgetAssociation (ASSOCIATIONID, WIDGETID, DASHBOARDID, NAME) select " + assocID + ", WIDGETID, 1, 'w' from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + type.getName() + "'");
        return DataSourceHandler.getInstance().getWidgetDataSource(DataSourceHandlerTest.dataSourceOf(st, assocID));
    }

    /**
     * Widget params for an association: the reportID is the association id and the request is
     * built from an empty map. Time and extra parameters are left for each caller to set.
     */
    static WidgetParams params(long assocID) {
        WidgetParams params = new WidgetParams();
        params.reportID = assocID;
        params.request = DataSourceHandlerTest.request(new HashMap<String, Object>());
        return params;
    }

    @Test
    void logicalGroupsWithAvailabilityComeFirst() throws Exception {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1300001, 'lg-a', 'A', 'Router'), (1300002, 'lg-b', 'B', 'Router'), (1300003, 'lg-c', 'C', 'Router')");
            st.executeUpdate("insert into LOGICALGROUP (GROUPID, GROUPNAME, DISPLAYNAME, GROUPTYPE) values (1300001, 'aa-quiet', 'AA quiet', 'device'), (1300002, 'zz-core', 'ZZ core', 'device')");
            // Group 1300001 (aa-quiet) holds only lg-c, which has no availability rows; group
            // 1300002 (zz-core) holds lg-a and lg-b.
            st.executeUpdate("insert into LOGICALGROUPTODEVICE (GROUPID, MOID) values (1300001, 1300003), (1300002, 1300001), (1300002, 1300002)");
            Timestamp t = new Timestamp(now - 1800000L);
            // lg-a up 3/4 of its recorded time, lg-b all of it: the group is up 87.5% on average
            st.executeUpdate("insert into ElementAvailabilityHourly (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN) values (1300001, '" + t + "', 2700, 900), (1300002, '" + t + "', 3600, 0)");
            WidgetDataSource ds = widget(st, 1300001, LogicalGroups.class);
            WidgetParams params = params(1300001);
            // Both groups are selected as one comma-separated id string.
            params.selectedGroupIds = "1300001,1300002";
            params.initializeTimeObject();
            // The half-hour-old availability rows fall inside this one-hour window.
            params.time.startTime = now - 3600000L;
            params.time.endTime = now;
            List groups = (List) ds.generateWidget(params).reportData;
            assertEquals(2, groups.size());
            Properties first = (Properties) groups.get(0);
            // ZZ core comes first even though it sorts after AA quiet by name, because it is the
            // group with availability. Its value is the mean of lg-a's 75% (2700 / 3600) and
            // lg-b's 100%: (75 + 100) / 2 = 87.5.
            assertEquals("ZZ core", first.getProperty("displayName"));
            assertEquals("87.5", first.getProperty("availability"));
            // The member count is reported as a string.
            assertEquals("2", first.getProperty("memberCount"));
            // a group with nothing recorded follows, without availability
            assertEquals("AA quiet", ((Properties) groups.get(1)).getProperty("displayName"));
            assertEquals(null, ((Properties) groups.get(1)).getProperty("availability"));
        }
    }

    @Test
    void rackHeatMapShowsTheRackAndItsDevices() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // STATUS is 5 for the rack and the app server and 1 for the switch; only the switch's
            // 1 is checked.
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE, STATUS) values (1300011, 'r1_Rack', 'Rack one', 'Rack', 5), (1300012, 'rk-sw', 'Rack switch', 'Switch', 1), (1300013, 'rk-srv', 'App server', 'Linux', 5)");
            st.executeUpdate("insert into RackObject (NAME, MOID, RACKLENGTH, RACKNUMBERING, RACKORIENTATION, COLOR) values ('r1_Rack', 1300011, 42, 'TopDown', 'Front', 'grey')");
            // Maps both devices into rack 1300011.
            st.executeUpdate("insert into RackToDeviceMap (RACKMOID, DEVICEMOID) values (1300011, 1300012), (1300011, 1300013)");
            WidgetDataSource ds = widget(st, 1300011, RackHeatMapWidget.class);
            WidgetParams params = params(1300011);
            params.addnlParams = new HashMap();
            // The rack is chosen by its NAME, r1_Rack, passed through addnlParams.
            params.addnlParams.put("rackName", "r1_Rack");
            // The result is a single Properties for the rack. Its device list is read with get
            // rather than getProperty because the value is a List.
            Properties rack = (Properties) ds.generateWidget(params).reportData;
            assertEquals("Rack one", rack.getProperty("displayName"));
            assertEquals("42", rack.getProperty("rackLength"));
            List devices = (List) rack.get("devices");
            assertEquals(2, devices.size());
            // The order is checked: App server comes first and the switch second, the switch
            // carrying status "1".
            assertEquals("App server", ((Properties) devices.get(0)).getProperty("displayName"));
            assertEquals("1", ((Properties) devices.get(1)).getProperty("status"));
        }
    }

    @Test
    void treeViewGroupsTheDevicesByCategory() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1300021, 'tv-1', 'Tv one', 'Printer'), (1300022, 'tv-2', 'Tv two', 'Printer')");
            // A category name used only here, so its node holds exactly these two devices.
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY) values ('tv-1', 'TreeTestCategory'), ('tv-2', 'TreeTestCategory')");
            WidgetDataSource ds = widget(st, 1300021, TreeViewWidget.class);
            WidgetParams params = params(1300021);
            params.addnlParams = new HashMap();
            params.addnlParams.put("groupBy", "category");
            List tree = (List) ds.generateWidget(params).reportData;
            Map group = null;
            // The tree can hold nodes for other categories as well, so the loop looks up this one
            // by name; if several nodes matched, the last one would win.
            for (Object node : tree) {
                if ("TreeTestCategory".equals(((Map) node).get("name"))) {
                    group = (Map) node;
                }
            }
            assertFalse(group == null);
            List children = (List) group.get("children");
            assertEquals(2, children.size());
            // tv-1 is expected before tv-2 among the children.
            assertEquals("tv-1", ((Map) children.get(0)).get("name"));
        }
    }
}
