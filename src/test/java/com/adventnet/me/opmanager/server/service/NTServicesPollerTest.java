/*
 * Feeds agent service reports through AgentDetailsUtil.processJSONString and reads back the
 * NTServices rows it updates. The test adds a device, maps agent 1975001 to its MOID, and seeds
 * two monitored services with failure thresholds 1 and 2. A report lists only running services, so
 * a monitored name absent from the list counts as a miss. Cleanup in finally removes the rows, the
 * mapping and the device.
 */
package com.adventnet.me.opmanager.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * The Windows services an agent reports (its data as the agent request handler passes it on) are checked by the
 * NTServicesPoller against the services monitored on the device: a missing one goes down with an alarm once its
 * failure threshold is reached, and comes up again when reported running.
 */
class NTServicesPollerTest
{
    /**
     * Formats one service row as STATUS/STATE/FAILURECOUNT, e.g. 1/2/0; a missing row makes getInt
     * throw.
     */
    private static String row(Statement st, long moid) throws Exception
    {
        try (ResultSet rs = st.executeQuery("select STATUS, STATE, FAILURECOUNT from NTServices where MOID = " + moid)) {
            rs.next();
            return rs.getInt(1) + "/" + rs.getInt(2) + "/" + rs.getInt(3);
        }
    }

    /**
     * Builds the agent payload. The agent key must match the AGENTID inserted below, and each
     * running service carries a Name and a DisplayName.
     */
    private static boolean report(String... running)
    {
        List<Map<String, String>> services = new Vector<>();
        for (String name : running) {
            services.add(Map.of("Name", name, "DisplayName", name + " service"));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("AGENTKEY", "1975001");
        data.put("windows_services", services);
        // The boolean is the handler's own result, asserted true for each report.
        return AgentDetailsUtil.getInstance().processJSONString(data, new Vector());
    }

    @Test
    void missingServiceGoesDownAndComesBack() throws Exception
    {
        TestServer.start();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject device = new OpManagerObject();
        device.setName("winsvc1975.test");
        device.setType("Windows 2019");
        device.setIpAddress("127.192.2.76");
        topo.addObject(device);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select MOID from ManagedObject where NAME = 'winsvc1975.test'");
            rs.next();
            long moid = rs.getLong(1);
            st.executeUpdate("insert into AgentVsMOMappings (AGENTID, MOID) values (1975001, " + moid + ")");
            // Both services start as 5/1/0; Spooler has threshold 1 and W32Time threshold 2.
            st.executeUpdate("insert into NTServices (MOID, deviceMoid, NAME, DISPLAYNAME, STATUS, STATE, FAILURECOUNT, FAILURETHRESHOLD) values"
                + " (1975101, " + moid + ", 'Spooler', 'Print Spooler', 5, 1, 0, 1), (1975102, " + moid + ", 'W32Time', 'Windows Time', 5, 1, 0, 2)");
            try {
                assertTrue(report("Dhcp"));
                // Spooler reaches its threshold of 1 at the first miss, becomes 1/2 and ends with
                // a count of 0, while W32Time only counts 1 of its 2.
                assertEquals("1/2/0", row(st, 1975101), "down at its first miss");
                assertEquals("5/1/1", row(st, 1975102), "a threshold of 2 only counts the first miss");
                AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
                Alert alert = null;
                // The alarm appears asynchronously, so the test polls for up to five seconds. Its
                // id joins the device name and the service MOID with an underscore.
                for (int i = 0; i < 50 && alert == null; i++) {
                    Thread.sleep(100);
                    alert = alerts.getAlert("winsvc1975.test_1975101");
                }
                assertNotNull(alert, "no alarm for the service that went down");

                // Both services are now reported running: Spooler returns to 5/1 and W32Time's
                // single miss is cleared.
                assertTrue(report("Spooler", "W32Time"));
                assertEquals("5/1/0", row(st, 1975101), "up again when running");
                assertEquals("5/1/0", row(st, 1975102), "a running service has its misses forgotten");
            } finally {
                // Runs even on failure, so the fixed ids can be inserted again by a later run.
                st.executeUpdate("delete from NTServices where MOID in (1975101, 1975102)");
                st.executeUpdate("delete from AgentVsMOMappings where AGENTID = 1975001");
                topo.deleteObject(device);
            }
        }
    }
}
