/*
 * Sets up one managed device with a single Application rule, credentials and due scheduling rows,
 * then drives the event-log scheduler once and feeds EventLogParser hand-built events. The first
 * test captures the WMIScriptEventLog logger to check the built query condition, the logged
 * collection error and the next poll time. The second checks that a rule alarm appears only for an
 * event of the rule's types. Both tests share the rows created in @BeforeAll, and @AfterAll
 * deletes the runnable row so the device is no longer listed as due.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * Windows event-log monitoring: the scheduler task polls a due device through EventLogMonitor, whose
 * WMI query can't reach a Windows host here (the error is logged, the active and managed device is scheduled a period on); the events of a poll are matched
 * against the device's rules and a matching one raises the rule's alarm.
 */
class EventLogMonitorTest
{
    /**
     * DEVICE names the topology object and keys every event-log row below, so the object and the
     * rows must agree on it.
     */
    private static final String DEVICE = "s002b-win";

    @BeforeAll
    static void device() throws Exception
    {
        TestServer.start();
        OpManagerObject mo = new OpManagerObject();
        mo.setName(DEVICE);
        mo.setType("Windows 2019");
        mo.setDnsName("winhost.s002b.test");
        mo.setManaged(true);
        mo.setMoID(1750021L);
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO EventLogFile VALUES (1750011, 'Application')");
            // eventID '1000,1001' becomes the OR of EventCode terms seen in the logged query
            // condition. With FAILURETHRESHOLD 1, a single matching event raises the alarm in the
            // second test.
            st.executeUpdate("INSERT INTO EventLogRule (ID, name, logFileID, eventID, source, category, userName, message, eventType, status, FAILURETHRESHOLD, THRESHOLDINTERVAL) VALUES (1750011, 's002b app crash', 1750011, '1000,1001', 'MyApp', '', '', 'crash', 18, 2, 1, 60)");
            st.executeUpdate("INSERT INTO DeviceToEventLogRuleMap VALUES ('" + DEVICE + "', 1750011)");
            st.executeUpdate("INSERT INTO HRDetails VALUES ('" + DEVICE + "', 'admin', 'pw')");
            // 300 is the period in seconds that the first test expects the next poll to be
            // scheduled by; the last value lies 600000 ms, ten minutes, in the past.
            st.executeUpdate("INSERT INTO EventLogDeviceInfo VALUES ('" + DEVICE + "', 'true', 300, " + (System.currentTimeMillis() - 600000) + ")");
            // A timeVal one second in the past makes the device due when the scheduler runs.
            st.executeUpdate("INSERT INTO EventLogRunnable VALUES ('" + DEVICE + "', " + (System.currentTimeMillis() - 1000) + ")");
        }
    }

    @AfterAll
    static void stopPolling() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM EventLogRunnable WHERE deviceName = '" + DEVICE + "'");
        }
    }

    @Test
    void dueDeviceIsPolledAndTheQueryErrorLogged() throws Exception
    {
        List<String> logged = new ArrayList<String>();
        // Collects the message of each record logged to WMIScriptEventLog so the assertions can
        // search the text. The logger's level is also set to ALL, because a handler sees only the
        // records its logger lets through.
        Handler h = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        h.setLevel(Level.ALL);
        Logger log = Logger.getLogger("WMIScriptEventLog");
        log.setLevel(Level.ALL);
        log.addHandler(h);
        try {
            // The log is read right after run returns, so the assertions rely on the poll logging
            // within run on this thread.
            EventLogScheduler.getInstance().run();
        } finally {
            // Removing the handler in finally stops it from collecting records of later tests,
            // even when run throws.
            log.removeHandler(h);
        }
        assertTrue(logged.stream().anyMatch(m -> m.contains("Query Condition : (Logfile = 'Application' AND (EventCode = 1000 OR EventCode = 1001))")), logged.toString());
        assertTrue(logged.stream().anyMatch(m -> m.contains(DEVICE + " - Error while collecting event log - Error Message : Error: event.vbs not run on winhost.s002b.test")), logged.toString());
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT timeVal FROM EventLogRunnable WHERE deviceName = '" + DEVICE + "'");
            // The next timeVal must lie more than 200000 ms ahead. A 300 s period puts it about
            // 300000 ms on, while a one-minute retry would put it only about 60000 ms on.
            assertTrue(rs.next() && rs.getLong(1) > System.currentTimeMillis() + 200000, "the managed device is next polled a period (300 s) on, not at the next minute");
        }
    }

    @Test
    void matchingEventRaisesTheRuleAlarm() throws Exception
    {
        Hashtable events = new Hashtable();
        // events maps the lower-case log name to a list of event Properties. The same list is
        // appended to and sent again, so the second call sees both events.
        ArrayList app = new ArrayList();
        app.add(event("1000", "MyApp", "3", "MyApp started, no crash"));
        events.put("application", app);
        EventLogParser.getInstance().filterEvents(DEVICE, events);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT SEVERITY FROM Alert WHERE ENTITY = '" + DEVICE + "_1750011'");
            // !rs.next() means there is no Alert row for the entity built from the device name and
            // the rule ID, s002b-win_1750011.
            assertTrue(!rs.next(), "an information event is not of the rule's types (error and warning)");
            app.add(event("1001", "MyApp", "1", "MyApp crash in module x"));
            EventLogParser.getInstance().filterEvents(DEVICE, events);
            rs = st.executeQuery("SELECT SEVERITY, EVENTTYPE FROM Alert WHERE ENTITY = '" + DEVICE + "_1750011'");
            assertTrue(rs.next(), "the error event raises the rule's alarm");
            assertEquals(2, rs.getInt(1));
            assertEquals("s002b app crash", rs.getString(2), "the alarm's type (the rule), which a ticket of the alarm carries");
        }
    }

    /**
     * Builds one event record with empty category and user, matching the rule's empty columns for
     * those fields.
     */
    private static Properties event(String id, String source, String type, String message)
    {
        Properties p = new Properties();
        p.setProperty("eventID", id);
        p.setProperty("source", source);
        p.setProperty("category", "");
        p.setProperty("user", "");
        p.setProperty("eventType", type);
        p.setProperty("message", message);
        return p;
    }
}
