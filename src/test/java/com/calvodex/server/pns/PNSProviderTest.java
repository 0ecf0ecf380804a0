package com.calvodex.server.pns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J18: an alarm raised through the host's event API is pushed by RealtimeAlertNofitication to the browsers on /PNSHandler, but not to a customer's. */
class PNSProviderTest
{
    /** Opens a push channel and gives its server side the signed-in browser's HTTP session attributes. */
    private static BlockingQueue<String> open(String port, Map<String, Object> sessionAttributes) throws Exception
    {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        Set<Object> before = new HashSet<Object>(PNSProvider.getAllSessions().keySet());
        ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            public void onOpen(Session session, EndpointConfig config)
            {
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
            }
        }, ClientEndpointConfig.Builder.create().build(), new URI("ws://127.0.0.1:" + port + "/PNSHandler"));
        for (int i = 0; i < 50 && PNSProvider.getAllSessions().size() == before.size(); i++) {
            Thread.sleep(100);
        }
        for (Object id : PNSProvider.getAllSessions().keySet()) {
            if (!before.contains(id)) {
                HttpSession http = (HttpSession) Proxy.newProxyInstance(PNSProviderTest.class.getClassLoader(), new Class[]{HttpSession.class},
                        (p, m, a) -> m.getName().equals("getAttribute") ? sessionAttributes.get(a[0]) : null);
                PNSProvider.getSession((String) id).getUserProperties().put("httpSession", http);
            }
        }
        return received;
    }

    @Test
    void alarmIsPushedToSignedInBrowsersButNotToCustomers() throws Exception
    {
        String port = TestServer.start().replaceAll(".*:", "");
        BlockingQueue<String> customer = open(port, Map.of("userId", "1", "userType", "Customer"));
        BlockingQueue<String> admin = open(port, Map.of("userId", "1"));

        Event event = new Event();
        event.setSource("pns-router-1950001");
        event.setEntity("pns-router-1950001_linkDown");
        event.setCategory("Router");
        event.setSeverity(2);
        event.setText("Interface Gi0/2 down");
        Properties p = new Properties();
        p.setProperty("ALARMCODE", "Trap-linkDown");
        event.setProperties(p);
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);

        String pushed = admin.poll(20, TimeUnit.SECONDS);
        assertNotNull(pushed, "no alarm pushed");
        JSONObject alarm = new JSONObject(pushed).getJSONObject("liveUpdateAlarmInUIInstantlyJS");
        assertEquals("pns-router-1950001", alarm.getString("source"));
        assertEquals("2", alarm.get("severity").toString());
        assertTrue(customer.poll(1, TimeUnit.SECONDS) == null, "a customer's session gets no alarms");
    }
}
