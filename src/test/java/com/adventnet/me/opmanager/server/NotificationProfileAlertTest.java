/*
 * Starts an in-process SMTP server on a free loopback port that records each delivery as the
 * recipient, a newline and the raw message. The test points the mail server settings at it through
 * the admin API and checks the saved port and the sender written to the brand properties. It adds
 * a mail profile and an SMS-by-mail profile for one device, then raises the same trap on two
 * devices. It waits for two deliveries, sorts them and checks recipients, subjects and the event
 * text; the SMTP server is stopped in finally.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

import testsupport.TestServer;

/** With the mail server and a mail profile set through the admin API, an alarm raised through the host's event and alarm APIs reaches the mail and SMS-by-mail profiles of its device. */
class NotificationProfileAlertTest
{
    /**
     * Builds a link-down trap for a device. The entity is the device name plus _linkDown, so each
     * device gets its own alarm, and ALARMCODE travels in the event properties.
     */
    private static Event trap(String device)
    {
        Event event = new Event();
        event.setSource(device);
        event.setEntity(device + "_linkDown");
        event.setCategory("Router");
        event.setSeverity(2);
        event.setText("Interface Gi0/1 down");
        Properties p = new Properties();
        p.setProperty("ALARMCODE", "Trap-linkDown");
        event.setProperties(p);
        return event;
    }

    @Test
    void alarmIsMailedByTheProfileOfItsDeviceOnly() throws Exception
    {
        TestServer.start();
        // The listener adds mails on the SMTP server's threads while the test thread reads the
        // list, hence a copy-on-write list.
        List<String> mails = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system choose a free port; getPortAllocated returns the one chosen.
        SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).simpleMessageListener(new SimpleMessageListener() {
            public boolean accept(String from, String to) { return true; }
            public void deliver(String from, String to, InputStream data) throws java.io.IOException
            {
                mails.add(to + "\n" + new String(data.readAllBytes(), StandardCharsets.UTF_8));
            }
        }).build();
        smtp.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Both devices are inserted straight into the table; only notif-router is named by the
            // profiles below.
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (1400001, 'notif-router', 'notif-router', 'Router'), (1400002, 'notif-other', 'notif-other', 'Router')");
            String saved = ApiCall.runMultipart("POST", "/v2", "/admin", "ConfigureMailServerSettings", "mailservername", "127.0.0.1",
                    "mailserverport", String.valueOf(smtp.getPortAllocated()), "emailid", "admin@example.com", "fromemailid", "opm@example.com", "timeout", "10", "mailpassword", "");
            // The API response text is used as the failure message, so it shows only when the
            // in-memory port does not match.
            assertEquals(String.valueOf(smtp.getPortAllocated()), ((Properties) NmsUtil.mailServerDetailsHash.get(1)).getProperty("mailserverport"), saved);
            Properties brand = new Properties();
            try (InputStream in = new java.io.FileInputStream(com.adventnet.nms.util.FileConstants.CONF_DIR + "brandProps.properties")) {
                brand.load(in);
            }
            assertEquals("opm@example.com", brand.getProperty("notificationMailId"), "the sender is in the brand file read at the next start");
            String added = ApiCall.run("POST", "/v2", "/admin", "addNProfile", "name", "notifMailProfile", "profileType", "Send Email", "toAddress", "noc@example.com",
                    "fromAddress", "opm@example.com", "subject", "Alarm on $source", "message", "$message", "MAILFORMAT", "EMAIL", "deviceName", "notif-router", "TRAP", "all");
            assertTrue(added.contains("notifMailProfile"), added);
            added = ApiCall.run("POST", "/v2", "/admin", "addNProfile", "name", "notifSMSProfile", "profileType", "Send SMS", "toAddress", "5550100@sms.example.com",
                    "fromAddress", "opm@example.com", "subject", "SMS $source", "message", "$message", "deviceName", "notif-router", "TRAP", "all");
            assertTrue(added.contains("notifSMSProfile"), added);

            EventAPI events = (EventAPI) NmsUtil.getAPI("EventAPI");
            events.addEvent(trap("notif-other"));
            events.addEvent(trap("notif-router"));
            for (int i = 0; i < 300 && mails.size() < 2; i++) {
                Thread.sleep(100);
            }
            // After two mails arrive, a further half second lets any unexpected third mail land
            // before the count is checked.
            Thread.sleep(500);
            // Natural string order puts 5550100@... before noc@..., since digits sort before
            // letters. This fixes index 0 as the SMS and index 1 as the mail.
            mails.sort(null);
            assertEquals(2, mails.size(), "a mail and an SMS by mail: the device without a profile notifies nobody");
            assertTrue(mails.get(0).startsWith("5550100@sms.example.com") && mails.get(0).contains("Subject: SMS notif-router"), mails.get(0));
            assertTrue(mails.get(1).startsWith("noc@example.com"), mails.get(1));
            assertTrue(mails.get(1).contains("Subject: Alarm on notif-router"), mails.get(1));
            assertTrue(mails.get(1).contains("Interface Gi0/1 down"), mails.get(1));
        } finally {
            smtp.stop();
        }
    }
}
