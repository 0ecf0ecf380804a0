/*
 * Finds a widget the way the dashboard does: an association row points to a Widget, and
 * DataSourceHandler turns that widget's data source ID into a WidgetDataSource. The test places
 * the CustomHtml widget as association 900001 and stores its text under the same ID.
 * generateWidget must return that text as report data, set it as the request attribute "htmltext"
 * and forward to "CustomHtml". An empty text must throw DataNotFoundException, and an unknown data
 * source ID must make both lookups throw DataAccessException.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.widgets.CustomHtml;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.persistence.DataAccessException;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** A widget found by its widget association the way the dashboard finds it, and the lookup's error path. */
public class DataSourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static HttpServletRequest request(Map<String, Object> attributes) {
        // Builds an HttpServletRequest as a dynamic proxy. setAttribute writes into the given map
        // and getAttribute reads from it, so the test can see what the widget stored. Every other
        // method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(DataSourceHandlerTest.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) -> {
            if (m.getName().equals("setAttribute")) {
                attributes.put((String) a[0], a[1]);
            } else if (m.getName().equals("getAttribute")) {
                return attributes.get(a[0]);
            }
            return null;
        });
    }

    /** The data source ID of the widget placed as the association, read the way WidgetUtil joins them. */
    static Object dataSourceOf(Statement st, long assocID) throws Exception {
        // The result of rs.next is ignored, so the query must match exactly one row; with none,
        // getLong throws SQLException. The long is boxed and returned as an Object.
        try (ResultSet rs = st.executeQuery("select w.DATASOURCEID from WidgetAssociation wa join Widget w on wa.WIDGETID=w.WIDGETID where wa.ASSOCIATIONID=" + assocID)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void customHtmlWidgetShowsItsStoredText() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The select joins Widget to WidgetDataSource by the CustomHtml class name, so the
            // association gets the ID of whichever widget is registered for that class.
            st.executeUpdate("insert into WidgetAssociation (ASSOCIATIONID, WIDGETID, DASHBOARDID, NAME) select 900001, WIDGETID, 1, 'Notes' from Widget w join WidgetDataSource d on w.DATASOURCEID=d.DATASOURCEID where d.CLASSNAME='" + CustomHtml.class.getName() + "'");
            // The same 900001 serves as the association ID, the text row's ID, and params.reportID
            // below.
            st.executeUpdate("insert into CustomHtmlText (ID, HTMLTEXT) values (900001, 'Backup window 02:00-03:00')");
            WidgetDataSource ds = DataSourceHandler.getInstance().getWidgetDataSource(dataSourceOf(st, 900001));
            assertTrue(ds instanceof CustomHtml);

            WidgetParams params = new WidgetParams();
            params.reportID = 900001L;
            Map<String, Object> attributes = new HashMap<String, Object>();
            params.request = request(attributes);
            WidgetResponse resp = ds.generateWidget(params);
            assertEquals("Backup window 02:00-03:00", resp.reportData);
            assertEquals("Backup window 02:00-03:00", attributes.get("htmltext"));
            assertEquals("CustomHtml", resp.forward);

            // an empty text is no data
            st.executeUpdate("update CustomHtmlText set HTMLTEXT='' where ID=900001");
            // The params object is reused unchanged; only the stored text differs from the first
            // call.
            assertThrows(DataNotFoundException.class, () -> ds.generateWidget(params));
        }
    }

    @Test
    void unknownDataSourceIsAnError() {
        // 987654 matches no data source row, and both lookup methods must throw for it.
        assertThrows(DataAccessException.class, () -> DataSourceHandler.getInstance().getWidgetDataSource(987654L));
        assertThrows(DataAccessException.class, () -> DataSourceHandler.getInstance().getDataSource(987654L));
    }
}
