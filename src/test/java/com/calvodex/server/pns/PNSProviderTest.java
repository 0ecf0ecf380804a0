/*
 * Builds both ends of the push check. signIn creates an account and posts the login form to get a
 * session cookie. open connects a websocket client that carries that cookie, then finds the new
 * server-side session by comparing PNSProvider's session map before and after the connect, and
 * reads the HTTP session the server stored under "httpSession". The test opens every channel and
 * marks the customer's HTTP session before it raises the event, then waits on each client's
 * message queue.
 */
package com.calvodex.server.pns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * J18: an alarm raised through the host's event API is pushed by RealtimeAlertNofitication to the browsers signed in
 * (/j_security_check) on /PNSHandler, but not to a customer's; a push channel without a signed-in session is refused.
 */
class PNSProviderTest
{
    /** Makes the user and signs it in; returns the session cookie. */
    private static String signIn(String name) throws Exception
    {
        Properties user = new Properties();
        user.setProperty("userName", name);
        user.put("group", 2L);
        // The same password goes into the form body below, where its '@' is sent as %40.
        user.setProperty("password", "Pns@user1");
        AuthUtil.createUserAccount(MickeyLiteUtil.constructAddUserDO(user));
        // TestServer.start() yields the server's base URL, and the login path is appended to it.
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "/j_security_check").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is URL-encoded by hand, and the name is inserted unencoded, so names must stay
        // free of characters that need escaping.
        c.getOutputStream().write(("j_username=" + name + "&j_password=Pns%40user1").getBytes(StandardCharsets.UTF_8));
        // Reading the body sends the request, and the login answer must be exactly "signed in"
        // once trimmed.
        assertEquals("signed in", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        // Only the first name=value pair is kept, dropping attributes such as Path, so it can be
        // sent back as is in a Cookie header; a missing Set-Cookie header throws
        // NullPointerException here.
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** Opens a push channel in the session of the cookie (none: null); returns the messages and the server side's HTTP session. */
    private static Object[] open(String port, String cookie) throws Exception
    {
        // Messages arrive on the container's threads and are queued so the test can wait on them
        // with a timeout.
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // A copy of the IDs taken before connecting lets the new server session be found
        // afterwards by difference.
        Set<Object> before = new HashSet<Object>(PNSProvider.getAllSessions().keySet());
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            public void beforeRequest(Map<String, List<String>> headers)
            {
                // With a null cookie no Cookie header is sent, which is how the test makes a
                // handshake with no signed-in session.
                if (cookie != null) {
                    headers.put("Cookie", List.of(cookie));
                }
            }
        }).build();
        // A refused handshake surfaces from connectToServer as DeploymentException, which the test
        // expects for the cookie-less call.
        ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            public void onOpen(Session session, EndpointConfig config)
            {
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
            }
        }, config, new URI("ws://127.0.0.1:" + port + "/PNSHandler"));
        // The server may register the session after the handshake returns, so this polls up to 50
        // times at 100 ms, about 5 s; if the map never grows, http stays null.
        for (int i = 0; i < 50 && PNSProvider.getAllSessions().size() == before.size(); i++) {
            Thread.sleep(100);
        }
        HttpSession http = null;
        // Any ID missing from the snapshot is taken as this connection's; if several were added
        // meanwhile, the last one iterated wins.
        for (Object id : PNSProvider.getAllSessions().keySet()) {
            if (!before.contains(id)) {
                http = (HttpSession) PNSProvider.getSession((String) id).getUserProperties().get("httpSession");
            }
        }
        return new Object[] {received, http};
    }

    @Test
    @SuppressWarnings("unchecked")
    void alarmIsPushedToSignedInBrowsersButNotToCustomers() throws Exception
    {
        String port = TestServer.start().replaceAll(".*:", "");
        assertThrows(DeploymentException.class, () -> open(port, null), "no signed-in session: the handshake is refused");
        // The customer's HTTP session is marked with userType Customer before the event, so the
        // mark is in place when the alarm is pushed.
        Object[] customer = open(port, signIn("pnscust1950001"));
        ((HttpSession) customer[1]).setAttribute("userType", "Customer");
        Object[] admin = open(port, signIn("pnsuser1950001"));

        // Source and severity 2 set here are checked again in the pushed JSON.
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

        // Delivery after addEvent is asynchronous, so the test waits up to 20 s for the admin's
        // copy.
        String pushed = ((BlockingQueue<String>) admin[0]).poll(20, TimeUnit.SECONDS);
        assertNotNull(pushed, "no alarm pushed");
        // The alarm is carried in the liveUpdateAlarmInUIInstantlyJS member of the pushed object.
        JSONObject alarm = new JSONObject(pushed).getJSONObject("liveUpdateAlarmInUIInstantlyJS");
        assertEquals("pns-router-1950001", alarm.getString("source"));
        // Comparing through toString holds whether the JSON stores severity as a number or a
        // string.
        assertEquals("2", alarm.get("severity").toString());
        // By now the admin's copy has arrived, so a one-second wait suffices; a null poll means
        // the customer got nothing.
        assertTrue(((BlockingQueue<String>) customer[0]).poll(1, TimeUnit.SECONDS) == null, "a customer's session gets no alarms");
    }
}
