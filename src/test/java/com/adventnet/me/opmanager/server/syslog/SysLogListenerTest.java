/*
 * Exercises syslog rules end to end. Rules are added through SysLogProcessUtil and the rules cache
 * is refreshed. A listener started on a free port then receives datagrams sent from a socket bound
 * to the managed device's address. A match raises an Alert whose ENTITY joins the device name and
 * the rule id with an underscore, and the test polls the database for it because the listener
 * works on its own thread. The second test only checks storage, using a LEFT JOIN to show that a
 * rule without a rearm writes no rearm row.
 */
package com.adventnet.me.opmanager.server.syslog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** A syslog datagram from a managed device, received by the started listener and matched against the syslog rules (facility and severity). */
class SysLogListenerTest
{
    private static final String DEVICE_IP = "127.0.0.77";

    @Test
    void datagramMatchingARuleRaisesItsAlarm() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             DatagramSocket device = new DatagramSocket(0, InetAddress.getByName(DEVICE_IP))) {
            Node node = new Node();
            node.setName("notif-syslog-sw");
            node.setType("Switch");
            node.setIpAddress(DEVICE_IP);
            node.setManaged(true);
            node.setMoID(1400021L);
            ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(node);
            // A raw map with the keys the util reads. Severity lists are string arrays, and a
            // consecutiveTime of 1 lets a single matching message raise the alarm.
            Map rule = new HashMap();
            rule.put("ruleName", "notifLinkDown");
            rule.put("facilityName", "local7");
            rule.put("severityList", new String[] {"Error"});
            // The optional group matches both "link down" and "link is down".
            rule.put("matchString", "link (is )?down");
            rule.put("alertSeverity", "Critical");
            rule.put("alarmMessage", "Link down seen");
            rule.put("consecutiveTime", 1);
            rule.put("timeInterval", 60);
            rule.put("isRearmSelected", true);
            rule.put("rearmFacilityName", "local7");
            rule.put("rearmSeverityList", new String[] {"Notice"});
            rule.put("rearmMatchString", "link (is )?up");
            assertTrue(SysLogProcessUtil.getInstance().addSysLogRule(rule));
            Map view = SysLogProcessUtil.getInstance().viewSysLogRule("notifLinkDown");
            assertEquals("local7", view.get("facilityName"));
            assertEquals("local7", view.get("rearmFacilityName"));
            // The alarm entity needs the generated RULEID, read back from the rules table.
            ResultSet id = st.executeQuery("SELECT RULEID FROM SYSLOGRULESLIST WHERE RULENAME = 'notifLinkDown'");
            id.next();
            String entity = "notif-syslog-sw_" + id.getLong(1);
            // Reloads the cached rules so the listener sees the new rule.
            SysLogDBUtil.getInstance().updateSyslogRulesCache();
            int port;
            // Binding port 0 and closing right away yields a free port number for the listener.
            try (DatagramSocket free = new DatagramSocket(0)) {
                port = free.getLocalPort();
            }
            // The port is set before the listener starts.
            SysLogProcessUtil.getInstance().setSysLogPort(new String[] {String.valueOf(port)});
            SysLogProcessUtil.getInstance().startSysLogListener();

            // local7.warning: the rule takes errors only
            send(device, port, "<188>Oct 11 22:14:15 sw1 ifmgr: Interface Gi0/1 link is down");
            // Priority 188 is 23 * 8 + 4, facility local7 at warning; two seconds with no alarm
            // count as none raised.
            assertEquals(0, alarmSeverity(st, entity, 20), "a severity the rule does not take raises nothing");
            // local0.err: the rule takes local7 only
            send(device, port, "<131>Oct 11 22:14:16 sw1 ifmgr: Interface Gi0/1 link is down");
            // Priority 131 is 16 * 8 + 3, facility local0 at err.
            assertEquals(0, alarmSeverity(st, entity, 20), "a facility the rule does not take raises nothing");
            // local7.err
            send(device, port, "<187>Oct 11 22:14:16 sw1 ifmgr: Interface Gi0/1 link is down");
            // Priority 187 is 23 * 8 + 3, local7 at err, which matches; up to ten seconds are
            // allowed, and the Critical rule yields a stored severity of 1.
            assertEquals(1, alarmSeverity(st, entity, 100));
            // the alarm's type (the rule), which a ticket of the alarm carries
            ResultSet type = st.executeQuery("SELECT EVENTTYPE FROM Alert WHERE ENTITY = '" + entity + "'");
            type.next();
            assertEquals("notifLinkDown", type.getString(1));
        }
    }

    /** A rule without a rearm is stored, with no rearm row, so it is there at the next start. */
    @Test
    void ruleWithoutRearmIsStored() throws Exception
    {
        TestServer.start();
        Map rule = new HashMap();
        rule.put("ruleName", "notifFanFail");
        rule.put("facilityName", "local7");
        rule.put("severityList", new String[] {"Error"});
        rule.put("matchString", "fan fail");
        rule.put("alertSeverity", "Critical");
        rule.put("alarmMessage", "Fan failed");
        rule.put("consecutiveTime", 1);
        rule.put("timeInterval", 60);
        assertTrue(SysLogProcessUtil.getInstance().addSysLogRule(rule));
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The LEFT JOIN keeps the rule row even without a rearm match, so a null RULEID from
            // SYSLOGREARMRULES means no rearm row exists.
            ResultSet rs = st.executeQuery("SELECT r.RULEID FROM SYSLOGRULESLIST l LEFT JOIN SYSLOGREARMRULES r ON r.RULEID = l.RULEID WHERE l.RULENAME = 'notifFanFail'");
            assertTrue(rs.next());
            assertEquals(null, rs.getObject(1));
        }
    }

    /**
     * Sends to the loopback address; the socket's bind address sets the packet's source.
     */
    private static void send(DatagramSocket device, int port, String message) throws Exception
    {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        device.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }

    /** The severity of the entity's alarm, 0 when none was raised within the given tenths of a second. */
    private static int alarmSeverity(Statement st, String entity, int tries) throws Exception
    {
        // Returns on the first row found without waiting out the remaining tries.
        for (int i = 0; i < tries; i++) {
            ResultSet rs = st.executeQuery("SELECT SEVERITY FROM Alert WHERE ENTITY = '" + entity + "'");
            if (rs.next()) {
                return rs.getInt(1);
            }
            Thread.sleep(100);
        }
        return 0;
    }
}
