package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SendEmail;
import com.adventnet.me.opmanager.server.eventdb.WebhookAction;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.nms.alertdb.Alert;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
 * An alarm through a notification profile's action: a webhook against a local HTTP server, a mail
 * to a local SMTP socket, and the webhook's failure path.
 */
class NotificationActionsTest
{
    private static long profile(Statement st, String name, String action, String device) throws Exception
    {
        st.executeUpdate("INSERT INTO ManagedObject (NAME, DISPLAYNAME, TYPE) VALUES ('" + device + "', '" + device + "', 'Router') ON CONFLICT DO NOTHING");
        ResultSet rs = st.executeQuery("INSERT INTO NotificationProfile (PROFILENAME, ACTIONNAME, STATUS) VALUES ('" + name + "', '" + action + "', TRUE) RETURNING PROFILEID");
        rs.next();
        long profileID = rs.getLong(1);
        st.executeUpdate("INSERT INTO ProfileAssociation (AGENT, PROFILEID) VALUES ('" + device + "', " + profileID + ")");
        return profileID;
    }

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
        CompletableFuture<String> received = new CompletableFuture<String>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            received.complete(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        http.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            long profileID = profile(st, "hookProfile", "Webhook", "router-hook");
            Webhook webhook = WebhookTPIHandler.getInstance().addWebhook(new Webhook("http://127.0.0.1:" + http.getAddress().getPort() + "/hook", "POST", "", 10,
                    List.of(new WebhookProps("header", "Content-Type", "application/json"), new WebhookProps("json", "body", "{\"alarm\":\"$message on $source\"}"))));
            st.executeUpdate("INSERT INTO NPWebHookMapping (PROFILEID, WEBHOOKID) VALUES (" + profileID + ", " + webhook.getId() + ")");
            WebhookAction action = new WebhookAction();
            Properties p = new Properties();
            p.setProperty("type", "Webhook");
            p.setProperty("name", "hookProfile");
            action.setProperties(p);

            Alert alert = alert("router-hook");
            NotificationHandler.getInstance().notify(action, String.valueOf(profileID), alert);

            assertEquals("POST {\"alarm\":\"Device not responding on router-hook\"}", received.get(10, TimeUnit.SECONDS));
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
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        http.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            long profileID = profile(st, "hookDown", "Webhook", "router-down");
            Webhook webhook = WebhookTPIHandler.getInstance().addWebhook(new Webhook("http://127.0.0.1:" + http.getAddress().getPort() + "/hook", "POST", "", 10,
                    List.of(new WebhookProps("json", "body", "$message"))));
            st.executeUpdate("INSERT INTO NPWebHookMapping (PROFILEID, WEBHOOKID) VALUES (" + profileID + ", " + webhook.getId() + ")");
            WebhookAction action = new WebhookAction();
            Properties p = new Properties();
            p.setProperty("type", "Webhook");
            action.setProperties(p);

            Alert alert = alert("router-down");
            NotificationHandler.getInstance().notify(action, String.valueOf(profileID), alert);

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
        try (java.net.DatagramSocket receiver = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
             Connection c = TestServer.db(); Statement st = c.createStatement()) {
            receiver.setSoTimeout(10000);
            long profileID = profile(st, "trapProfile", "Send Trap", "router-trap");
            com.adventnet.me.opmanager.server.eventdb.SendTrap action = new com.adventnet.me.opmanager.server.eventdb.SendTrap();
            Properties p = new Properties();
            p.setProperty("name", "Send Trap");
            p.setProperty("peername", "127.0.0.1");
            p.setProperty("trap_port", String.valueOf(receiver.getLocalPort()));
            p.setProperty("community", "nocread");
            p.setProperty("varbind", "$message on $source");
            action.setProperties(p);

            NotificationHandler.getInstance().notify(action, String.valueOf(profileID), alert("router-trap"));

            java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[2048], 2048);
            receiver.receive(packet);
            String pdu = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
            assertEquals(0x30, packet.getData()[0], "an SNMP message");
            assertTrue(pdu.contains("nocread"), "sent with the profile's community");
            assertTrue(pdu.contains("Device not responding on router-trap"), "carries the profile's text");
        }
    }

    @Test
    void mailActionSendsToTheMailServer() throws Exception
    {
        TestServer.start();
        try (ServerSocket smtp = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             Connection c = TestServer.db(); Statement st = c.createStatement()) {
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> {
                StringBuilder data = new StringBuilder();
                try (Socket s = smtp.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    out.print("220 localhost\r\n");
                    out.flush();
                    boolean inData = false;
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (inData) {
                            if (line.equals(".")) {
                                inData = false;
                                out.print("250 queued\r\n");
                            } else {
                                data.append(line).append('\n');
                            }
                        } else if (line.toUpperCase().startsWith("DATA")) {
                            inData = true;
                            out.print("354 go on\r\n");
                        } else if (line.toUpperCase().startsWith("QUIT")) {
                            out.print("221 bye\r\n");
                            out.flush();
                            break;
                        } else {
                            out.print("250 ok\r\n");
                        }
                        out.flush();
                    }
                } catch (Exception e) {
                    data.append("ERROR ").append(e);
                }
                return data.toString();
            });
            long profileID = profile(st, "mailProfile", "Send Email", "router-mail");
            SendEmail action = new SendEmail();
            Properties p = new Properties();
            p.setProperty("name", "Send Email");
            p.setProperty("server", "127.0.0.1");
            p.setProperty("portNumber", String.valueOf(smtp.getLocalPort()));
            p.setProperty("toAddress", "noc@example.com");
            p.setProperty("fromAddress", "opm@example.com");
            p.setProperty("subject", "Alarm on $source");
            p.setProperty("message", "$message");
            action.setProperties(p);

            NotificationHandler.getInstance().notify(action, String.valueOf(profileID), alert("router-mail"));

            String data = mail.get(20, TimeUnit.SECONDS);
            assertTrue(data.contains("Subject: Alarm on router-mail"), data);
            assertTrue(data.contains("Device not responding"), data);
        }
    }
}
