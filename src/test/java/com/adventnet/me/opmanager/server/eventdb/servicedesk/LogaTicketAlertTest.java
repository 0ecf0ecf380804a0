/*
 * Sets up help desk, incident and chat services, all pointed at one local JDK HTTP server that
 * records each request body per path and returns a canned reply. It adds Log a Ticket profiles for
 * a seeded device through the admin API, then raises an alarm on that device. The first test polls
 * until all three paths have a body and the help desk's work order is stored in ProcessTicket. The
 * second test links an incident to the alarm, re-adds the event as a clear, and waits for a PATCH
 * that closes the incident. Each test removes its services and clears the handlers' in-memory
 * settings in finally.
 */
package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SlackTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.ServiceNowDao;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * An alarm of a device with help desk, ServiceNow and chat profiles (added through the admin API) reaches each
 * service; the help desk's request is remembered for the alarm. A ServiceNow incident is closed when its alarm clears.
 */
class LogaTicketAlertTest
{
    /**
     * Builds service settings with fixed credentials; only the product name and server URL differ
     * per call.
     */
    private static TPISettings settings(String product, String url)
    {
        TPISettings settings = new TPISettings();
        settings.setProductName(product);
        settings.setServerURL(url);
        settings.setUserName("admin");
        settings.setPassword("secret");
        settings.setApikey("token");
        return settings;
    }

    @Test
    void alarmReachesEachTicketingService() throws Exception
    {
        TestServer.start();
        Map<String, String> received = new ConcurrentHashMap<String, String>();
        HttpServer services = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each pair is a path and its reply: help desk XML with workorderid 1920001, incident JSON
        // with a sys_id, and a chat reply. The loop gives every path the same handler body.
        String[][] replies = {{"/servlets/RequestServlet", "<operation><result><statuscode>200</statuscode><workorderid>1920001</workorderid></result></operation>"},
            {"/api/now/table/incident", "{\"result\":{\"sys_id\":\"sn1920001\",\"number\":\"INC1920001\",\"priority\":\"4\",\"impact\":\"3\",\"state\":\"1\"}}"}, {"/api/chat.postMessage", "{\"ok\":true}"}};
        for (String[] reply : replies) {
            services.createContext(reply[0], exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    // Bodies are URL-decoded and appended per path with String::concat, so several
                    // posts to one path accumulate in one string that the asserts search.
                    received.merge(reply[0], URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8), String::concat);
                }
                byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
                // The incident path replies 201 and the other two reply 200.
                exchange.sendResponseHeaders(reply[0].startsWith("/api/now") ? 201 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        services.start();
        String url = "http://127.0.0.1:" + services.getAddress().getPort();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // All three settings use the same URL; only the request path tells the services apart.
            SDPTPIHandler.getInstance().updateHelpDeskServerSettings(settings("SDPSERVLETAPI", url), true);
            ServiceNowTPIHandler.getInstance().updateServiceNowServerSettings(settings("SERVICENOW", url), true);
            SlackTPIHandler.getInstance().addSlackDetails(settings("SLACK", url));
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (1920101, 'tkt-1920101.test', 'tkt-1920101.test', 'Router')");
            // Per-service fields, applied after the shared defaults so they override them; the
            // chat entry also replaces profileType with Chat.
            String[][] profiles = {{"productName", "SDPSERVLETAPI", "ticketCategory", "Network", "ticketGrpTech", "Network Team", "ticketPriority", "High"},
                {"productName", "SERVICENOW", "ticketCategory", "network"}, {"profileType", "Chat", "productName", "SLACK", "ischannel", "true", "receiverid", "C1920001"}};
            for (int i = 0; i < profiles.length; i++) {
                // Defaults every profile gets; the ticket fields stay empty unless a service's
                // entry sets them.
                String[] params = {"name", "tktProfile1920101_" + i, "profileType", "Log a Ticket", "subject", "Alarm on $source", "message", "$message",
                    "deviceName", "tkt-1920101.test", "TRAP", "all", "ticketCategory", "", "ticketSubCategory", "", "ticketItem", "", "ticketGrpTech", "", "ticketTechnician", "", "ticketPriority", ""};
                Properties p = new Properties();
                for (int k = 0; k < params.length; k += 2) {
                    p.setProperty(params[k], params[k + 1]);
                }
                for (int k = 0; k < profiles[i].length; k += 2) {
                    p.setProperty(profiles[i][k], profiles[i][k + 1]);
                }
                // Flattens the Properties into alternating name and value strings, the varargs
                // shape ApiCall.run takes.
                String[] all = p.entrySet().stream().flatMap(e -> java.util.stream.Stream.of((String) e.getKey(), (String) e.getValue())).toArray(String[]::new);
                String added = ApiCall.run("POST", "/v2", "/admin", "addNProfile", all);
                assertTrue(added.contains("tktProfile1920101_" + i), added);
            }

            Event event = new Event();
            event.setSource("tkt-1920101.test");
            event.setEntity("tkt-1920101.test_linkDown");
            event.setCategory("Router");
            event.setSeverity(1);
            event.setText("Interface Gi0/2 down");
            Properties p = new Properties();
            p.setProperty("ALARMCODE", "Trap-linkDown");
            p.setProperty("EVENTTYPE", "Interface");
            event.setProperties(p);
            ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);

            // Checks every 100 ms, up to 100 times (about 10 s), until the ProcessTicket row for
            // the entity holds work order 1920001 and all three paths have received a body.
            boolean mapped = false;
            for (int i = 0; i < 100 && !(mapped && received.size() == 3); i++) {
                Thread.sleep(100);
                try (ResultSet rs = st.executeQuery("SELECT ID FROM ProcessTicket WHERE Entity = 'tkt-1920101.test_linkDown'")) {
                    mapped = rs.next() && rs.getLong(1) == 1920001L;
                }
            }
            assertTrue(mapped, "the request's work order is remembered for the alarm; the services got: " + received);
            for (String[] reply : replies) {
                String got = received.getOrDefault(reply[0], "");
                // Each body must carry the expanded subject, where $source becomes the device
                // name, and the event text, which $message supplies.
                assertTrue(got.contains("Alarm on tkt-1920101.test") && got.contains("Interface Gi0/2 down"), reply[0] + ": " + got);
            }
            // The help desk call must be an AddRequest operation.
            assertTrue(received.get("/servlets/RequestServlet").contains("operation=AddRequest"));
        } finally {
            services.stop(0);
            // Deletes the stored services and clears each handler's settings, so later tests start
            // with none configured.
            for (String product : new String[] {"SDPSERVLETAPI", "SERVICENOW", "SLACK"}) {
                TPIDao.getInstance().removeTPIService(product);
            }
            SDPTPIHandler.getInstance().getService().setTpiSettings(null);
            ServiceNowTPIHandler.getInstance().getService().setTpiSettings(null);
            SlackTPIHandler.getInstance().getService().setTpiSettings(null);
        }
    }

    @Test
    void serviceNowIncidentIsClosedWhenItsAlarmClears() throws Exception
    {
        TestServer.start();
        Map<String, String> received = new ConcurrentHashMap<String, String>();
        HttpServer serviceNow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Bodies are keyed by method and path, so the creating POST and the closing PATCH to the
        // incident's path are recorded apart.
        serviceNow.createContext("/api/now/table/incident", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.merge(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8), String::concat);
            }
            byte[] body = "{\"result\":{\"sys_id\":\"sn1920201\",\"sys_created_on\":\"2026-12-12 20:00:00\",\"priority\":\"4\",\"impact\":\"3\",\"state\":\"1\"}}".getBytes(StandardCharsets.UTF_8);
            // The same JSON reply serves every call: 201 for POST and 200 for others.
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        serviceNow.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            TPISettings sn = settings("SERVICENOW", "http://127.0.0.1:" + serviceNow.getAddress().getPort());
            sn.setIncident_permission("111");
            sn.getTpiProps().add(new TPIProps("ServiceNowReopenTicket", "true"));
            ServiceNowTPIHandler.getInstance().updateServiceNowServerSettings(sn, true);
            // Confirms the add-on property set on the settings was saved with them.
            assertEquals("true", ServiceNowDao.getAddonPropValue("ServiceNowReopenTicket"));
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (1920201, 'sn-1920201.test', 'sn-1920201.test', 'Router')");
            // CLEAR true makes the profile act on the alarm's clear as well as on the alarm.
            String added = ApiCall.run("POST", "/v2", "/admin", "addNProfile", "name", "snProfile1920201", "profileType", "Log a Ticket", "productName", "SERVICENOW",
                "subject", "Alarm on $source", "message", "$message", "deviceName", "sn-1920201.test", "TRAP", "all", "CLEAR", "true", "ticketCategory", "network",
                "ticketSubCategory", "", "ticketItem", "", "ticketGrpTech", "", "ticketTechnician", "", "ticketPriority", "");
            assertTrue(added.contains("snProfile1920201"), added);
            Event event = new Event();
            event.setSource("sn-1920201.test");
            event.setEntity("sn-1920201.test_linkDown");
            event.setCategory("Router");
            event.setSeverity(1);
            event.setText("Interface Gi0/3 down");
            Properties p = new Properties();
            p.setProperty("ALARMCODE", "Trap-linkDown");
            p.setProperty("EVENTTYPE", "Interface");
            event.setProperties(p);
            ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
            String linked = null;
            // Checks every 100 ms, up to about 10 s, until ServiceNowTicketDetails links an
            // incident ID to the entity.
            for (int i = 0; i < 100 && linked == null; i++) {
                Thread.sleep(100);
                try (ResultSet rs = st.executeQuery("SELECT ID FROM ServiceNowTicketDetails WHERE Entity = 'sn-1920201.test_linkDown'")) {
                    linked = rs.next() ? rs.getString(1) : null;
                }
            }
            assertEquals("sn1920201", linked, "the incident is linked to the alarm; the service got: " + received);

            // The same event object, so the same source and entity, re-added with severity 5; the
            // test treats this as the alarm's clear.
            event.setSeverity(5);
            event.setText("Interface Gi0/3 up");
            ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
            // Waits up to about 10 s for a PATCH to the path of the linked incident ID.
            for (int i = 0; i < 100 && !received.containsKey("PATCH /api/now/table/incident/sn1920201"); i++) {
                Thread.sleep(100);
            }
            // The PATCH body must set "state":6, the value this test takes as closing the
            // incident.
            assertTrue(received.getOrDefault("PATCH /api/now/table/incident/sn1920201", "").contains("\"state\":6"), "the incident is closed: " + received);
        } finally {
            serviceNow.stop(0);
            TPIDao.getInstance().removeTPIService("SERVICENOW");
            ServiceNowTPIHandler.getInstance().getService().setTpiSettings(null);
        }
    }
}
