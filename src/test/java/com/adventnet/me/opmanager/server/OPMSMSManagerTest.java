/*
 * Runs four ordered tests that share the modem settings saved once for serial port com7, along
 * with the rows each test leaves behind. The first builds a Send Modem SMS profile by direct
 * inserts, raises a trap and waits for the queued SMSServer_OUT row. The second starts the SMS
 * server without a modem and checks that the row stays queued. The third nulls the baud rate and
 * waits for a critical alarm, and the fourth deletes the settings and checks that nothing is
 * queued. Each test relies on the state left by the earlier ones, so the order annotations must be
 * kept.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.smslib.Service;

import testsupport.TestServer;

/** Modem SMS notifications: an alarm's "Send Modem SMS" profile queues the SMS for the serial modem server, which cannot start without a modem. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OPMSMSManagerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
        OPMSMSManager.getInstance().modifySMSSettings("com7", "+15550000", "9600", "Huawei", "Portable Router", "PDU", "0000");
    }

    /**
     * Returns the first row for the recipient as status|text|gateway, or null while none is
     * queued.
     */
    private static String queued(Statement st, String recipient) throws Exception
    {
        ResultSet rs = st.executeQuery("SELECT STATUS, TEXT, GATEWAY_ID FROM SMSServer_OUT WHERE RECIPIENT = '" + recipient + "'");
        return rs.next() ? rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) : null;
    }

    @Test
    @Order(1)
    void alarmOfAModemSMSProfileIsQueuedForTheModem() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (1760001, 'sms-router', 'sms-router', 'Router')");
            st.executeUpdate("INSERT INTO NotificationProfile (PROFILEID, PROFILENAME, ACTIONNAME) VALUES (1760001, 'smsModemProfile', 'Send Modem SMS')");
            // $message in the template is filled with the event text, as the expected queued text
            // shows.
            st.executeUpdate("INSERT INTO ModemSMSProfile (PROFILEID, MOBILENO, MESSAGE, GATEWAYTYPEID) VALUES (1760001, '+15550001', 'Alarm: $message', 1760001)");
            st.executeUpdate("INSERT INTO ProfileCriteria (CRITERIAID, CRITERIANAME, TRAP) VALUES (1760001, 'smsTraps', 'all')");
            // Links the device to the profile under a criteria whose TRAP column is set to all.
            st.executeUpdate("INSERT INTO ProfileAssociation (ID, AGENT, PROFILEID, CRITERIAID) VALUES (1760001, 'sms-router', 1760001, 1760001)");
            Event event = new Event();
            event.setSource("sms-router");
            event.setEntity("sms-router_linkDown");
            event.setCategory("Router");
            event.setSeverity(2);
            event.setText("Interface Gi0/2 down");
            Properties p = new Properties();
            p.setProperty("ALARMCODE", "Trap-linkDown");
            event.setProperties(p);
            ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
            String row = null;
            // Polls every 100 ms for up to about 30 seconds, because the row appears only once the
            // alarm has been processed.
            for (int i = 0; i < 300 && row == null; i++) {
                Thread.sleep(100);
                row = queued(st, "+15550001");
            }
            // Expected: status U, the template with $message filled in, and gateway *.
            assertEquals("U|Alarm: Interface Gi0/2 down|*", row);
        }
    }

    @Test
    @Order(2)
    void withoutAModemTheSMSServerDoesNotStart() throws Exception
    {
        OPMSMSManager.getInstance().startSMSServer();
        assertNull(Service.getInstance().getGateway("modem1"), "the gateway of the failed server is removed");
        assertFalse(OPMSMSManager.getInstance().checkService());
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // substring(0, 1) keeps only the status. The row queued by the first test must still
            // exist here, or queued returns null and this throws.
            assertEquals("U", queued(st, "+15550001").substring(0, 1), "the queued SMS waits for the modem");
        }
    }

    @Test
    @Order(3)
    void misconfiguredModemRaisesACriticalAlarm() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("UPDATE SMSSettings SET BAUDRATE = NULL WHERE SERIALPORT = 'com7'");
            OPMSMSManager.getInstance().startSMSServer();
            Integer severity = null;
            for (int i = 0; i < 100 && severity == null; i++) {
                ResultSet rs = st.executeQuery("SELECT SEVERITY FROM Alert WHERE ENTITY = 'OpManager_SMS'");
                // The query runs before each sleep, so a row that is already present ends the loop
                // without waiting.
                severity = rs.next() ? rs.getInt(1) : null;
                Thread.sleep(100);
            }
            // 1 is Critical on the severity scale these tests use.
            assertEquals(1, severity);
        }
    }

    @Test
    @Order(4)
    void withoutSettingsOrGatewayNothingIsSent() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM SMSSettings WHERE SERIALPORT = 'com7'");
            assertEquals("", OPMSMSManager.getInstance().getDefaultGateway());
            assertFalse(OPMSMSManager.getInstance().sendSMS("+15550002", "test", "1760001"), "no modem settings");
            assertNull(queued(st, "+15550002"));
            // A recipient list holding only a comma has no number, so sendSMS returns true with
            // nothing sent. Missing settings, by contrast, made it return false.
            assertTrue(OPMSMSManager.getInstance().sendSMS(",", "test", "1760001"), "no recipient: nothing to send");
        }
    }
}
