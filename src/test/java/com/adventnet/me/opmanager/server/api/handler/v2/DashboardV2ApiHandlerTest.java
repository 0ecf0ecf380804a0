package com.adventnet.me.opmanager.server.api.handler.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;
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
            ResultSet rs = st.executeQuery("select w.WIDGETID from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + CustomHtml.class.getName() + "'");
            rs.next();
            long dashboardID = new DashboardOperations().createDashboard("tests1_1950001", "", 1, new int[]{100}, new Long[]{rs.getLong(1)}, "", 1L);
            rs = st.executeQuery("select ASSOCIATIONID from WidgetAssociation where DASHBOARDID=" + dashboardID);
            rs.next();
            String assocID = rs.getString(1);
            st.executeUpdate("insert into CustomHtmlText (ID, HTMLTEXT) values (" + assocID + ", 'Core switch swap at 22:00')");

            JSONObject widget = new JSONObject(ApiCall.run("GET", "/v2", "/dashboard", "getWidgetData", "widgetID", assocID)).getJSONObject(assocID);
            assertEquals("Core switch swap at 22:00", widget.getString("WidgetData"));
            assertEquals("CustomHtml", widget.getString("WidgetForwardPage"));

            String refused = ApiCall.run("GET", "/v2", "/dashboard", "getWidgetData", "widgetID", "1950002");
            assertEquals(5000, new JSONObject(refused).getJSONObject("error").getInt("code"), refused);
        }
    }
}
