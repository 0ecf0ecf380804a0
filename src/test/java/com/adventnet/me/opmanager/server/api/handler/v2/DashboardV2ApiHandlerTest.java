/*
 * Checks the v2 dashboard handler. Dashboards are built with DashboardOperations, widget content
 * is written straight into the tables, and it is read back through getWidgetData and
 * getDashboardList. The widget id the API takes is a WidgetAssociation id, not a Widget id, so
 * each test looks up the association row its new dashboard produced and passes that id. One test
 * puts a user into the apicache and userIdcache caches and removes both in finally. Another seeds
 * devices, a downtime and alarms under category 1950020 and restricts its widgets to that
 * category.
 */
package com.adventnet.me.opmanager.server.api.handler.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.server.widgets.CustomHtml;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J7: v2 getWidgetData runs the widget of a dashboard's widget association, and refuses a widget of no dashboard the user may open. */
class DashboardV2ApiHandlerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
    }

    @Test
    void widgetDataOfADashboardWidget() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Picks the widget whose data source class is CustomHtml. rs.next() is not checked, so
            // such a widget must already be defined.
            ResultSet rs = st.executeQuery("select w.WIDGETID from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + CustomHtml.class.getName() + "'");
            rs.next();
            // Creates a one-column dashboard holding that widget, with 1L as the last argument.
            // The shared-dashboard test passes another user's id there.
            long dashboardID = new DashboardOperations().createDashboard("tests1_1950001", "", 1, new int[]{100}, new Long[]{rs.getLong(1)}, "", 1L);
            rs = st.executeQuery("select ASSOCIATIONID from WidgetAssociation where DASHBOARDID=" + dashboardID);
            rs.next();
            String assocID = rs.getString(1);
            // CustomHtml's text row is keyed by the association id, which is what getWidgetData is
            // then asked for.
            st.executeUpdate("insert into CustomHtmlText (ID, HTMLTEXT) values (" + assocID + ", 'Core switch swap at 22:00')");

            // The answer is an object keyed by the requested id, holding WidgetData and
            // WidgetForwardPage.
            JSONObject widget = new JSONObject(ApiCall.run("GET", "/v2", "/dashboard", "getWidgetData", "widgetID", assocID)).getJSONObject(assocID);
            assertEquals("Core switch swap at 22:00", widget.getString("WidgetData"));
            assertEquals("CustomHtml", widget.getString("WidgetForwardPage"));

            String refused = ApiCall.run("GET", "/v2", "/dashboard", "getWidgetData", "widgetID", "1950002");
            // The whole answer is passed as the message, so an unexpected answer is shown in full.
            assertEquals(5000, new JSONObject(refused).getJSONObject("error").getInt("code"), refused);
        }
    }

    /**
     * Behind the licence, user 1 (the default admin, an Administrator) cached as UserCacheUtil caches a loaded user: the dashboard another user shared
     * with the Administrator role is in its v2 list (by API key) and opens; OpManagerCache reads the same "userIdcache".
     */
    @Test
    void dashboardSharedByRoleIsListedAndOpens() throws Exception
    {
        // The cached user carries an API key, user id 1, the name admin and the Administrator
        // role. The same object goes into apicache under the key and into userIdcache under id 1.
        OpManagerAPICache user = new OpManagerAPICache();
        user.setAPIKey("apitest-1950030");
        user.setUserId(1L);
        user.setUserName("admin");
        user.setUserRole(java.util.List.of("Administrator"));
        ITOMCacheUtil.getInstance().put("apicache", "apitest-1950030", user);
        ITOMCacheUtil.getInstance().put("userIdcache", 1L, user);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select w.WIDGETID, (select ROLE_ID from AaaRole where NAME='Administrator') from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + CustomHtml.class.getName() + "'");
            rs.next();
            // The dashboard is created with 1950033L in the position where the first test gave 1L,
            // and it is shared with a set holding the Administrator role id read in the same
            // query. User 1 can therefore see it only through that role.
            long dashboardID = new DashboardOperations().createDashboard("tests1_1950030", "", 1, new int[]{100}, new Long[]{rs.getLong(1)}, "", 1950033L, null, new java.util.HashSet<Long>(java.util.List.of(rs.getLong(2))));
            rs = st.executeQuery("select ASSOCIATIONID from WidgetAssociation where DASHBOARDID=" + dashboardID);
            rs.next();
            String assocID = rs.getString(1);
            st.executeUpdate("insert into CustomHtmlText (ID, HTMLTEXT) values (" + assocID + ", 'Shared with administrators')");

            // getDashboardList is given apiKey, so the user is the one placed in apicache under
            // that key.
            String list = ApiCall.run("GET", "/v2", "/dashboard", "getDashboardList", "apiKey", "apitest-1950030");
            assertTrue(list.contains("tests1_1950030"), list);
            String widget = ApiCall.run("GET", "/v2", "/dashboard", "getWidgetData", "widgetID", assocID);
            assertEquals("Shared with administrators", new JSONObject(widget).getJSONObject(assocID).getString("WidgetData"), widget);
            // assertSame requires that OpManagerCache returns the very object put in through
            // ITOMCacheUtil.
            assertSame(user, OpManagerCache.getInstance().get("userIdcache", 1L, true));
        } finally {
            // Removing both entries keeps this cached user from reaching later tests.
            ITOMCacheUtil.getInstance().remove("apicache", "apitest-1950030");
            ITOMCacheUtil.getInstance().remove("userIdcache", 1L);
        }
    }

    /** As admin (a user of every device): the devices-down, recent-alarms and unacknowledged-alarms widgets list the down device and the alarms. */
    @Test
    void adminSeesDownDevicesAndAlarms() throws Exception
    {
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Both devices belong to category 1950020. The switch gets a downtime and an alarm,
            // while the server gets only an alarm, so the down-devices widget should list only the
            // switch.
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1950011, 'dash-sw-1', 'Dash switch', 'Switch'), (1950012, 'dash-srv-1', 'Dash server', 'Windows')");
            st.executeUpdate("insert into OpManagerObject (NAME, CATEGORY) values ('dash-sw-1', '1950020'), ('dash-srv-1', '1950020')");
            // The downtime started 600000 ms, ten minutes, before now.
            st.executeUpdate("insert into DownTimeStart (ELEMENTID, STARTTIME) values (1950011, " + (now - 600000) + ")");
            // Both alarms have WHO 'Unacknowledge' and were created and modified 1000 ms before
            // now.
            st.executeUpdate("insert into Alert (ENTITY, SOURCE, DISPLAYNAME, CATEGORY, MMESSAGE, WHO, SEVERITY, CREATETIME, MODTIME) values"
                    + " ('dash-sw-1_status', 'dash-sw-1', 'Dash switch', '1950020', 'Device not responding', 'Unacknowledge', 1, " + (now - 1000) + ", " + (now - 1000) + "),"
                    + " ('dash-srv-1_cpu', 'dash-srv-1', 'Dash server', '1950020', 'CPU high', 'Unacknowledge', 3, " + (now - 1000) + ", " + (now - 1000) + ")");
            java.util.List<Long> widgetIds = new java.util.ArrayList<Long>();
            ResultSet rs = st.executeQuery("select w.WIDGETID from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID"
                    + " where d.DATASOURCENAME in ('DevicesDown', 'RecentAlarmWidget', 'UnAcknowledgedAlarms')");
            while (rs.next()) {
                widgetIds.add(rs.getLong(1));
            }
            long dashboardID = new DashboardOperations().createDashboard("tests1_1950010", "", 1, new int[]{100}, widgetIds.toArray(new Long[0]), "", 1L);
            // the widgets show the category of this test's devices and alarms only
            st.executeUpdate("insert into ReportDefaultCategory (REPORTID, CATEGORYID) select ASSOCIATIONID, 1950020 from WidgetAssociation where DASHBOARDID=" + dashboardID);
            rs = st.executeQuery("select a.ASSOCIATIONID, d.DATASOURCENAME from WidgetAssociation a join Widget w on w.WIDGETID=a.WIDGETID join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID"
                    + " where a.DASHBOARDID=" + dashboardID);
            int widgets = 0;
            while (rs.next()) {
                String id = rs.getString(1);
                String data = new JSONObject(ApiCall.run("GET", "/v2", "/dashboard", "getWidgetData", "widgetID", id)).getJSONObject(id).get("WidgetData").toString();
                assertTrue(data.contains("dash-sw-1"), rs.getString(2) + ": " + data);
                // Every widget must show the switch. The server must appear in the two alarm
                // widgets and must not appear in DevicesDown.
                assertEquals(!rs.getString(2).equals("DevicesDown"), data.contains("dash-srv-1"), rs.getString(2) + ": " + data);
                widgets++;
            }
            // Three associations show that each of the three named data sources was found and
            // placed on the dashboard.
            assertEquals(3, widgets);
        } finally {
            try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
                // Only the downtime row is removed; the devices and alarms stay in the database.
                st.executeUpdate("delete from DownTimeStart where ELEMENTID=1950011");
            }
        }
    }
}
