/*
 * Drives the probe's notification client against a websocket endpoint served in-process by an
 * embedded Tomcat. The test points the NOC details at a free port where nothing listens and runs
 * initializeNotificationClient on its own thread. It reads the failure notice the client queues in
 * NOCServerCommAPI, then starts Relay on that port and interrupts the client so it retries. It
 * then checks the handshake query and the success notice, compares a relayed request's answer with
 * a direct HTTP call, and expects a GOING_AWAY close to lead to a reconnect. The static queues
 * carry sessions and messages from container threads to the test.
 */
package com.calvodex.server.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J29 websocket link: a probe's notification client reaches the Central's notification server (a local stand-in relay) and answers a relayed API request. */
class NCInitializerTest
{
    /**
     * Static because the container creates Relay instances itself, and these queues are how those
     * instances hand sessions and texts to the test.
     */
    static final BlockingQueue<Session> OPENED = new LinkedBlockingQueue<Session>();
    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

    /**
     * Registered through WsSci below, at /NSHandler of the relay's root context.
     */
    @ServerEndpoint("/NSHandler")
    public static class Relay
    {
        @OnOpen
        public void open(Session session) { OPENED.add(session); }

        @OnMessage
        public void message(String message) { RECEIVED.add(message); }
    }

    /**
     * Polls NOCServerCommAPI's pending data up to 100 times at 100 ms, about 10 s, and returns the
     * properties of the first item with notification type 1004, or null if none arrives; other
     * items in each batch are passed over.
     */
    private static Properties notice() throws Exception
    {
        for (int i = 0; i < 100; i++) {
            for (DataObject d : NOCServerCommAPI.getInstance().takePendingData()) {
                if (d.getNotificationType() == 1004) {
                    return d.getUserProperties();
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void probeRetriesUntilTheServerIsUpThenRelaysARequest() throws Exception
    {
        String base = TestServer.start();
        // serverParams is read by reflection so WEBSERVER_PORT can be repointed and restored in
        // finally.
        Field f = NmsUtil.class.getDeclaredField("serverParams");
        f.setAccessible(true);
        Properties params = (Properties) f.get(null);
        int port;
        // Binding port 0 and closing gives a port free at this moment, so the client's first
        // connect finds nothing listening; the relay later binds the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        NOCServerCommAPI comm = NOCServerCommAPI.getInstance();
        // The DMSID set here comes back as clientID in the handshake query.
        comm.updateNOCDetails("Details", "NOCServerName", "127.0.0.1");
        comm.updateNOCDetails("Details", "NOCServerPort", String.valueOf(port));
        comm.updateNOCDetails("Details", "NOCProtocol", "http");
        comm.updateNOCDetails("Details", "DMSID", "ws-probe-1900001");
        String webPort = NmsUtil.getWebServerPort();
        // The probe's own web port is set to the test server's, so relayed requests run against
        // it.
        params.setProperty("WEBSERVER_PORT", base.replaceAll(".*:", ""));
        try {
            // no server: the failure goes to Central and the client waits ReadInterval before its retry
            Thread client = new Thread(() -> NCInitializer.getInstance().initializeNotificationClient());
            // The call is expected to return once connected, as the join below checks, so it runs
            // on a thread the test can interrupt.
            client.start();
            Properties down = notice();
            assertNotNull(down, "no failure notice");
            assertEquals("false", down.getProperty("isWebsocketRegistered"));
            assertEquals(NmsUtil.GetString("webclient.websocket.connection.lost"), down.getProperty("alarmMessage"));
            assertFalse(down.getProperty("errorMessage").isEmpty());

            // An embedded Tomcat with a catch-all no-op servlet and WsSci given Relay as its
            // endpoint class serves the websocket path on the reserved port.
            Tomcat relay = new Tomcat();
            relay.setBaseDir(Files.createTempDirectory("ws-relay").toString());
            relay.setPort(port);
            // getConnector creates the default connector on the set port, which Tomcat needs to
            // open a listener.
            relay.getConnector();
            Context ctx = relay.addContext("", null);
            Tomcat.addServlet(ctx, "none", new HttpServlet() { });
            ctx.addServletMappingDecoded("/*", "none");
            ctx.addServletContainerInitializer(new WsSci(), Set.of(Relay.class));
            relay.start();
            // The interrupt cuts short the client's wait before its retry, and join gives the
            // retry up to 20 s to connect and return.
            client.interrupt();
            client.join(20000);
            assertFalse(client.isAlive(), "the retry did not connect");
            Session probe = OPENED.poll(10, TimeUnit.SECONDS);
            // The client identifies itself in the handshake query with its DMSID and
            // isServer=false.
            assertEquals("clientID=ws-probe-1900001&isServer=false", probe.getQueryString());
            assertEquals("true", notice().getProperty("isWebsocketRegistered"));

            // a request relayed by Central is run on the probe's web server and answered on the link
            probe.getBasicRemote().sendText("{\"requestID\":\"1900001\",\"method\":\"GET\",\"uri\":\"/servlet/MobileNativeLogin\",\"params\":{\"operationName\":\"getDomainList\"}}");
            // The same request made directly over HTTP gives the expected answer: direct[0] is the
            // status and direct[1] the body.
            String[] direct = TestServer.http("GET", "/servlet/MobileNativeLogin?operationName=getDomainList", null, null);
            JSONObject answer = new JSONObject(RECEIVED.poll(20, TimeUnit.SECONDS));
            assertEquals("1900001", answer.getString("requestID"));
            assertEquals(Integer.parseInt(direct[0]), answer.getInt("status"));
            assertEquals(direct[1], answer.getString("response"));

            // a close from the server (going away) starts a fresh connect
            probe.close(new javax.websocket.CloseReason(javax.websocket.CloseReason.CloseCodes.GOING_AWAY, "restart"));
            // GOING_AWAY is close code 1001, which the client is expected to record in closeCode.
            assertNotNull(OPENED.poll(20, TimeUnit.SECONDS), "no reconnect after the close");
            assertEquals(1001, NCInitializer.closeCode);
            // NCProvider's session may be set after the relay sees the open, so this waits up to
            // about 5 s.
            for (int i = 0; i < 50 && NCProvider.getInstance().getSession() == null; i++) {
                Thread.sleep(100);
            }
            assertTrue(NCProvider.getInstance().getSession().isOpen());
        } finally {
            // The web port and the four NOC details are restored even when an assertion fails, so
            // later tests see the original configuration.
            params.setProperty("WEBSERVER_PORT", webPort);
            for (String name : new String[] {"NOCServerName", "NOCServerPort", "NOCProtocol", "DMSID"}) {
                comm.updateNOCDetails("Details", name, null, "Delete");
            }
        }
    }
}
