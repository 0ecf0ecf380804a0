package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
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
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** An alarm of a device with a Log a Ticket profile raises a help desk request, remembered for the alarm. */
class LogaTicketAlertTest
{
    @Test
    void alarmRaisesARequestAtTheHelpDesk() throws Exception
    {
        TestServer.start();
        StringBuilder received = new StringBuilder();
        HttpServer desk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        desk.createContext("/servlets/RequestServlet", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.append(URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            }
            byte[] reply = "<operation><result><statuscode>200</statuscode><workorderid>1920001</workorderid></result></operation>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        desk.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            TPIDao.getInstance().removeTPIService("SDPSERVLETAPI");
            TPISettings settings = new TPISettings();
            settings.setProductName("SDPSERVLETAPI");
            settings.setServerURL("http://127.0.0.1:" + desk.getAddress().getPort());
            settings.setUserName("admin");
            settings.setPassword("secret");
            SDPTPIHandler.getInstance().updateHelpDeskServerSettings(settings, true);
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (1920101, 'tkt-1920101.test', 'tkt-1920101.test', 'Router')");
            st.executeUpdate("INSERT INTO NotificationProfile (PROFILEID, PROFILENAME, ACTIONNAME) VALUES (1920101, 'tktProfile1920101', 'Log a Ticket')");
            st.executeUpdate("INSERT INTO LogTicket (PROFILEID, PRODUCTNAME, SUBJECT, MESSAGE, TICKETCATEGORY, TICKETSUBCATEGORY, TICKETITEM, TICKETGROUP, TICKETTECHNICIAN, TICKETPRIORITY)"
                    + " VALUES (1920101, 'SDPSERVLETAPI', 'Alarm on $source', '$message', 'Network', '', '', 'Network Team', '', 'High')");
            st.executeUpdate("INSERT INTO ProfileCriteria (CRITERIAID, CRITERIANAME, TRAP) VALUES (1920101, 'tktTraps1920101', 'all')");
            st.executeUpdate("INSERT INTO ProfileAssociation (ID, AGENT, PROFILEID, CRITERIAID) VALUES (1920101, 'tkt-1920101.test', 1920101, 1920101)");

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

            boolean mapped = false;
            for (int i = 0; i < 100 && !mapped; i++) {
                Thread.sleep(100);
                try (ResultSet rs = st.executeQuery("SELECT ID FROM ProcessTicket WHERE Entity = 'tkt-1920101.test_linkDown'")) {
                    mapped = rs.next() && rs.getLong(1) == 1920001L;
                }
            }
            assertTrue(mapped, "the request's work order is remembered for the alarm; the desk got: " + received);
            assertTrue(received.toString().contains("operation=AddRequest"), received.toString());
            assertTrue(received.toString().contains("Alarm on tkt-1920101.test"), received.toString());
        } finally {
            desk.stop(0);
            TPIDao.getInstance().removeTPIService("SDPSERVLETAPI");
            SDPTPIHandler.getInstance().getService().setTpiSettings(null);
        }
    }
}
