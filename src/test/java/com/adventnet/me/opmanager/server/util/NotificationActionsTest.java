/*
 * Drives an alarm through notification actions against endpoints made in the test: an HTTP server
 * on a free loopback port, a UDP socket, and the web alarm table. Each action test starts the
 * shared test server and stores a device, an enabled profile and its association through plain
 * SQL. It then hands an Alert to NotificationHandler.notify together with the action and the
 * profile id as a string. Results are read from what the endpoint received, from the action's
 * isErrorLogged flag and the alert's notes, and from SystemLog rows keyed by the profile id. The
 * last test instead adds its profile through the admin API, raises an Event, and polls WebAlarms
 * for the result.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.eventdb.WebhookAction;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.nms.alertdb.Alert;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * An alarm through a notification profile's action: a webhook against a local HTTP server, the
 * webhook's failure path, and a trap to a local trap receiver.
 */
class NotificationActionsTest
{
    /**
     * Stores the device, the profile and their association under the same id, and ties the profile
     * to the device by name. It returns the profile id read back through RETURNING, which is the
     * id passed in. Because the device insert ignores conflicts, a device row that already exists
     * does not stop the setup.
     */
    private static long profile(Statement st, long id, String name, String action, String device) throws Exception
    {
        st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (" + id + ", '" + device + "', '" + device + "', 'Router') ON CONFLICT DO NOTHING");
        ResultSet rs = st.executeQuery("INSERT INTO NotificationProfile (PROFILEID, PROFILENAME, ACTIONNAME, STATUS) VALUES (" + id + ", '" + name + "', '" + action + "', TRUE) RETURNING PROFILEID");
        rs.next();
        long profileID = rs.getLong(1);
        st.executeUpdate("INSERT INTO ProfileAssociation (ID, AGENT, PROFILEID) VALUES (" + id + ", '" + device + "', " + profileID + ")");
        return profileID;
    }

    /**
     * Builds a severity-1 alarm whose entity is the device name plus _Status. The templates below
     * fill $message with "Device not responding" and $source with the device name.
     */
    private static Alert alert(String device)
    {
        Alert alert = new Alert();
        alert.setSource(device);
        alert.setEntity(device + "_Status");
        alert.setCategory("Router");
        alert.setSeverity(1);
        alert.setMessage("Device not responding");
        return alert;
    }

    /**
     * Counts the SystemLog rows whose TRIGGERID is the profile id. The tests read one row as a
     * logged success and zero rows as none.
     */
    private static int logRows(Statement st, long profileID) throws Exception
    {
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM SystemLog WHERE TRIGGERID = " + profileID);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void webhookActionPostsTheAlarm() throws Exception
    {
        TestServer.start();
        // The server's handler thread completes this future with the method and body. The test
        // thread can then wait on it with a timeout instead of sleeping.
        CompletableFuture<String> received = new CompletableFuture<String>();
        // Port 0 lets the system pick a free port. The webhook URL is built afterwards from the
        // port actually bound.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            received.complete(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Content length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        http.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            long profileID = profile(st, 1400031, "hookProfile", "Webhook", "router-hook");
            // The JSON body template is {"alarm":"$message on $source"}. With this alert it
            // becomes {"alarm":"Device not responding on router-hook"}, which is the exact body
            // asserted below after the method name.
            Webhook webhook = WebhookTPIHandler.getInstance().addWebhook(new Webhook("http://127.0.0.1:" + http.getAddress().getPort() + "/hook", "POST", "", 10,
                    List.of(new WebhookProps("header", "Content-Type", "application/json"), new WebhookProps("json", "body", "{\"alarm\":\"$message on $source\"}"))));
            // Links the stored webhook to the profile, using the id of the Webhook that addWebhook
            // returned.
            st.executeUpdate("INSERT INTO NPWebHookMapping (PROFILEID, WEBHOOKID) VALUES (" + profileID + ", " + webhook.getId() + ")");
            WebhookAction action = new WebhookAction();
            Properties p = new Properties();
            p.setProperty("type", "Webhook");
            p.setProperty("name", "hookProfile");
            action.setProperties(p);

            Alert alert = alert("router-hook");
            NotificationHandler.getInstance().notify(action, String.valueOf(profileID), alert);

            // Waits at most ten seconds for the request. If none arrives, get throws and the test
            // fails.
            assertEquals("POST {\"alarm\":\"Device not responding on router-hook\"}", received.get(10, TimeUnit.SECONDS));
            // A 200 answer leaves the error flag unset and must leave exactly one SystemLog row
            // for the profile.
            assertFalse(action.isErrorLogged);
            assertEquals(1, logRows(st, profileID), "the success is in the notification log");
        } finally {
            http.stop(0);
        }
    }

    @Test
    void webhookRefusedIsLoggedAsError() throws Exception
    {
        TestServer.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            // Answers 500 with length -1, meaning no response body, so the webhook call gets a
            // server error.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        http.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            long profileID = profile(st, 1400032, "hookDown", "Webhook", "router-down");
            Webhook webhook = WebhookTPIHandler.getInstance().addWebhook(new Webhook("http://127.0.0.1:" + http.getAddress().getPort() + "/hook", "POST", "", 10,
                    List.of(new WebhookProps("json", "body", "$message"))));
            st.executeUpdate("INSERT INTO NPWebHookMapping (PROFILEID, WEBHOOKID) VALUES (" + profileID + ", " + webhook.getId() + ")");
            WebhookAction action = new WebhookAction();
            Properties p = new Properties();
            p.setProperty("type", "Webhook");
            // Only the type is set here. Unlike the success case, no name property is given.
            action.setProperties(p);

            Alert alert = alert("router-down");
            NotificationHandler.getInstance().notify(action, String.valueOf(profileID), alert);

            // A refused call must set the error flag, put the failure text into the alert's notes
            // (the notes are printed if the assert fails), and write no SystemLog row.
            assertTrue(action.isErrorLogged);
            assertTrue(alert.getNotes().contains("Webhook invocation failed"), alert.getNotes());
            assertEquals(0, logRows(st, profileID), "no success entry for a failed webhook");
        } finally {
            http.stop(0);
        }
    }

    @Test
    void trapActionSendsTheAlarmToTheTrapReceiver() throws Exception
    {
        TestServer.start();
        // Binds the receiving UDP socket to a free loopback port. Try-with-resources closes it
        // together with the database connection.
        try (java.net.DatagramSocket receiver = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
             Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Without this timeout, receive would block forever if no trap came. With it, receive
            // throws after ten seconds.
            receiver.setSoTimeout(10000);
            long profileID = profile(st, 1400033, "trapProfile", "Send Trap", "router-trap");
            com.adventnet.me.opmanager.server.eventdb.SendTrap action = new com.adventnet.me.opmanager.server.eventdb.SendTrap();
            Properties p = new Properties();
            p.setProperty("name", "Send Trap");
            p.setProperty("peername", "127.0.0.1");
            // Points the trap at the receiver's own port on loopback, with the community and
            // varbind text checked below.
            p.setProperty("trap_port", String.valueOf(receiver.getLocalPort()));
            p.setProperty("community", "nocread");
            p.setProperty("varbind", "$message on $source");
            action.setProperties(p);

            NotificationHandler.getInstance().notify(action, String.valueOf(profileID), alert("router-trap"));

            // A 2048-byte buffer receives one datagram. getLength then gives the size of the trap
            // actually sent.
            java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[2048], 2048);
            receiver.receive(packet);
            // ISO-8859-1 maps each byte to exactly one char. This lets the community and the
            // varbind text be found as substrings of the raw encoded message.
            String pdu = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
            // 0x30 is the BER SEQUENCE tag that opens an encoded SNMP message.
            assertEquals(0x30, packet.getData()[0], "an SNMP message");
            assertTrue(pdu.contains("nocread"), "sent with the profile's community");
            assertTrue(pdu.contains("Device not responding on router-trap"), "carries the profile's text");
        }
    }

    /** A Web Alarm profile added through the admin API without a sound file acts on its device's alarm. */
    @Test
    void alarmReachesTheWebAlarmProfileOfItsDevice() throws Exception
    {
        // Unlike the other tests, this one stores no profile row directly. The profile comes only
        // from the admin API call below.
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (1400034, 'router-web', 'router-web', 'Router')");
            // The API request names user 1400034, the same number as the device row's MOID, and
            // the WebAlarms query below filters on USERID 1400034. The API's answer is kept only
            // as the failure message of the next assert.
            String added = com.adventnet.me.opmanager.server.api.ApiCall.run("POST", "/v2", "/admin", "addNProfile", "name", "webAlarmProfile", "profileType", "Web Alarm",
                    "selUserIds", "[1400034]", "selRoleIds", "[]", "deviceName", "router-web", "TRAP", "all");
            // Looks up the profile by its name, because the id is assigned by the API.
            ResultSet found = st.executeQuery("SELECT PROFILEID FROM NotificationProfile WHERE PROFILENAME = 'webAlarmProfile'");
            assertTrue(found.next(), added);
            long profileID = found.getLong(1);
            // Builds a severity-3 Event with an ALARMCODE property and adds it through EventAPI.
            // The resulting web alarm appears later, so it is polled for.
            com.adventnet.nms.eventdb.Event event = new com.adventnet.nms.eventdb.Event();
            event.setSource("router-web");
            event.setEntity("router-web_coldStart");
            event.setSeverity(3);
            event.setText("Router restarted");
            Properties p = new Properties();
            p.setProperty("ALARMCODE", "Trap-coldStart");
            event.setProperties(p);

            ((com.adventnet.nms.eventdb.EventAPI) com.adventnet.nms.util.NmsUtil.getAPI("EventAPI")).addEvent(event);
            // Polls every 100 ms for at most 100 rounds, about ten seconds, and stops at the first
            // count above zero.
            int rows = 0;
            for (int i = 0; i < 100 && rows == 0; i++) {
                Thread.sleep(100);
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM WebAlarms WHERE USERID = 1400034 AND ENTITY = 'router-web_coldStart' AND PROFILEID = " + profileID);
                rs.next();
                rows = rs.getInt(1);
            }
            // Requires exactly one row, so a repeated notification also fails the test.
            assertEquals(1, rows, "the profile's user has the web alarm");
        }
    }
}
