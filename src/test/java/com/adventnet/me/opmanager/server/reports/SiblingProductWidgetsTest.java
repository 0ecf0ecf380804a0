/*
 * Tests widgets that read other products' tables: a syslog count chart, firewall anomaly shares, a
 * firewall list and flow widget setup. Each test inserts those rows and gets the widget data
 * source through GroupWidgetsTest.widget for an association ID. It then generates the widget with
 * params built here on a proxy request. The widget name picks which view a data source produces.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.widgets.FirewallAPIWidget;
import com.adventnet.me.opmanager.server.widgets.FirewallComplianceAPIWidget;
import com.adventnet.me.opmanager.server.widgets.NCMPeriodicSysLogCountHandler;
import com.adventnet.me.opmanager.server.widgets.NFAWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * The dashboard widgets of the sibling products (configuration manager, firewall and flow analysers),
 * on the rows those products keep in the shared database.
 */
public class SiblingProductWidgetsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /** A request with these parameters and a session. */
    static HttpServletRequest request(Map<String, String> parameters) {
        // The attribute map belongs to one built request, so setAttribute and getAttribute
        // round-trip within it.
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The session proxy answers every call with null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(SiblingProductWidgetsTest.class.getClassLoader(), new Class[]{HttpSession.class}, (p, m, a) -> null);
        // getParameter is served from the given map, getSession returns the session proxy, and
        // attribute calls go to the map. Every other method returns null, and for a primitive
        // return type that makes the proxy throw, so a widget calling such a method fails here.
        return (HttpServletRequest) Proxy.newProxyInstance(SiblingProductWidgetsTest.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getParameter": return parameters.get(a[0]);
                case "getSession": return session;
                case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                case "getAttribute": return attributes.get(a[0]);
                default: return null;
            }
        });
    }

    /**
     * Sets the report ID, the widget name, a proxy request with these parameters and an
     * initialised range; the time object is left to the caller.
     */
    static WidgetParams params(long assocID, String widgetName, Map<String, String> parameters) {
        WidgetParams params = new WidgetParams();
        params.reportID = assocID;
        params.widgetName = widgetName;
        params.request = request(parameters);
        params.initializeRange();
        return params;
    }

    @Test
    void syslogCountsOfTheWindowInTimeOrder() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Two counts fall on 1 March and one on 2 March, and the rows go in out of time order.
            st.executeUpdate("insert into SyslogMSGCount (UPDATEDAT, COUNT) values ('2001-03-01 10:30:00', 4), ('2001-03-01 10:00:00', 7), ('2001-03-02 10:00:00', 9)");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300201, NCMPeriodicSysLogCountHandler.class);
            WidgetParams params = params(1300201, "widget.name.ncmperiodicsyslogcounthandler", new HashMap<String, String>());
            params.initializeTimeObject();
            params.time.startTime = Timestamp.valueOf("2001-03-01 00:00:00").getTime();
            // The window covers only 1 March, so the 9 from 2 March is dropped.
            params.time.endTime = Timestamp.valueOf("2001-03-01 23:59:59").getTime();
            Map data = (Map) ds.generateWidget(params).reportData;
            List series = (List) data.get("chartData");
            assertEquals(1, series.size());
            List points = (List) ((Map) series.get(0)).get("data");
            assertEquals(2, points.size());
            // Points are [epoch millis, count] pairs in time order: 10:00 with 7 comes before
            // 10:30 with 4.
            assertEquals(List.of(Timestamp.valueOf("2001-03-01 10:00:00").getTime(), 7L), points.get(0));
            assertEquals(4L, ((List) points.get(1)).get(1));
        }
    }

    @Test
    void firewallPolicyAnomaliesPerFirewall() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into Resources (RESOURCEID, RESOURCENAME, DISPLAYNAME, IPADDRESS) values (1300301, 'fw-edge', 'Edge firewall', '127.13.0.1'), (1300302, 'fw-dmz', 'DMZ firewall', '127.13.0.2')");
            // The edge firewall has three Shadow anomalies and the DMZ firewall one. The DMZ's
            // Redundancy row is another type and is left out of this widget.
            st.executeUpdate("insert into AnomalyDetails (ANOMALYPK, RID, ANOMALYTYPE) values (1300301, 1300301, 'Shadow'), (1300302, 1300301, 'Shadow'), (1300303, 1300301, 'Shadow'), (1300304, 1300302, 'Shadow'), (1300305, 1300302, 'Redundancy')");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300301, FirewallComplianceAPIWidget.class);
            Map<String, String> parameters = new HashMap<String, String>();
            // The widget reads apiKey and type as request parameters.
            parameters.put("apiKey", "EmbedView");
            parameters.put("type", "cctv");
            WidgetParams params = params(1300301, "widget.name.firewallpolicyshadow", parameters);
            WidgetResponse resp = ds.generateWidget(params);
            assertEquals("PieGrid", resp.additionalRespData.get("graphType"));
            List rows = (List) resp.reportData;
            assertEquals(2, rows.size());
            // Each row is display name, count and percent to two places. 3 of the 4 Shadow
            // anomalies is 75.00, and 1 of 4 is 25.00.
            assertEquals(List.of("Edge firewall", 3, new BigDecimal("75.00")), rows.get(0));
            assertEquals(List.of("DMZ firewall", 1, new BigDecimal("25.00")), rows.get(1));

            // the firewall list widget lists the analyser's firewalls
            WidgetDataSource list = GroupWidgetsTest.widget(st, 1300302, FirewallAPIWidget.class);
            JSONArray devices = (JSONArray) list.generateWidget(params(1300302, "widget.name.firewalldevList", parameters)).reportData;
            java.util.Set<String> addresses = new java.util.HashSet<String>();
            for (int i = 0; i < devices.length(); i++) {
                addresses.add(devices.getJSONObject(i).optString("ipAddress"));
            }
            // containsAll requires both seeded addresses without requiring they are the only
            // entries.
            assertEquals(true, addresses.containsAll(java.util.Set.of("127.13.0.1", "127.13.0.2")));
        }
    }

    @Test
    void flowWidgetColumnsAndUnconfiguredInterface() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Two flow widgets: a device-level top interfaces by speed, and an interface-level
            // application widget.
            st.executeUpdate("insert into NFAWidget (WIDGET_ID, TYPEID, WIDGET_NAME) values (1300401, 1, 'Top N Interfaces by speed'), (1300402, 2, 'Top N Application IN')");
            // The device widget names device 5. The interface widget carries device 1, collector
            // '-1' and entity -1, the state this test expects to be reported as unconfigured.
            st.executeUpdate("insert into NFAWidgetInfo (ASSOCIATIONID, RESOURCE_TYPE, DEVICE_ID, WIDGET_TYPE, IN_OUT, COLLECTOR_ID, ENTITY) values"
                    + " (1300401, 'device', 5, 'Interfaces by speed', 'IN', '-1', -1), (1300402, 'interface', 1, 'Application', 'IN', '-1', -1)");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300401, NFAWidgetDataSource.class);
            WidgetResponse resp = ds.generateWidget(params(1300401, "widget.name.nfawidgetdatasource", new HashMap<String, String>()));
            Map data = (Map) resp.reportData;
            // The device widget's columns are resource keys for device address, interface name,
            // speed in and speed out.
            assertEquals(new Vector(List.of("NFAWidget.Devip", "NFAWidget.intfName", "NFAWidget.speedin", "NFAWidget.spdout")), data.get("columnList"));
            assertEquals("NFATable", resp.additionalRespData.get("graphType"));
            assertEquals(null, data.get("message"));

            // an interface widget still on its placeholder interface asks to be configured
            GroupWidgetsTest.widget(st, 1300402, NFAWidgetDataSource.class);
            // The data source fetched for 1300401 is reused; the report ID 1300402 in the new
            // params picks the other association.
            data = (Map) ds.generateWidget(params(1300402, "widget.name.nfawidgetdatasource", new HashMap<String, String>())).reportData;
            assertEquals("Configure Widget to get data", data.get("message"));
        }
    }
}
