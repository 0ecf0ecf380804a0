/*
 * Builds the audit success widget over 11 monitor runs of device au-dev and their logged
 * responses. It expects one row naming the device with a success share of 80. The widget and its
 * parameters come from GroupWidgetsTest helpers keyed by 1300601. Once the protocol parameter is
 * removed, generateWidget must throw DataNotFoundException.
 */
package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.me.opmanager.server.widgets.AuditSuccessReport;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The audit success widget: the share of a device's monitor runs that succeeded, of those that succeeded or failed. */
public class AuditWidgetTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void successShareOfTheDevicesRuns() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            StringBuilder runs = new StringBuilder();
            for (int i = 1; i <= 11; i++) {
                // This gives schedule IDs 1300601 to 1300611, all WMI, joined by commas.
                runs.append(i > 1 ? ", " : "").append("(").append(1300600 + i).append(", 'au-dev', 'WMI')");
            }
            st.executeUpdate("insert into MonitorScheduleLog (SCHEDULE_ID, DEVICENAME, PROTOCOL) values " + runs);
            // 8 successes, one failure, one run without response (a failure), one other answer (left out)
            StringBuilder responses = new StringBuilder();
            for (int i = 1; i <= 8; i++) {
                // Each tuple ends in ", " so the last two tuples can follow it directly in the
                // insert below.
                responses.append("(").append(1300600 + i).append(", 'Success'), ");
            }
            // Worked share: 8 successes out of 8 + 1 failure + 1 run with no response (1300610)
            // gives 10 counted runs, and 8 / 10 is 80 percent. Run 1300611 answered "Pending" and
            // is not counted.
            st.executeUpdate("insert into MonitorResponseLog (SCHEDULE_ID, RESPONSE) values " + responses + "(1300609, 'Failure: timeout'), (1300611, 'Pending')");
            WidgetDataSource ds = GroupWidgetsTest.widget(st, 1300601, AuditSuccessReport.class);
            WidgetParams params = GroupWidgetsTest.params(1300601);
            params.addnlParams = new HashMap();
            params.addnlParams.put("device", "au-dev");
            params.addnlParams.put("protocol", "All");
            List rows = (List) ds.generateWidget(params).reportData;
            assertEquals(1, rows.size());
            assertEquals("au-dev", ((List) rows.get(0)).get(0));
            // The value is compared through String.valueOf, so the check does not depend on its
            // numeric type.
            assertEquals("80", String.valueOf(((List) rows.get(0)).get(1)));

            params.addnlParams.remove("protocol");
            // The same parameters without a protocol must produce no data instead of a row.
            assertThrows(DataNotFoundException.class, () -> ds.generateWidget(params));
        }
    }
}
