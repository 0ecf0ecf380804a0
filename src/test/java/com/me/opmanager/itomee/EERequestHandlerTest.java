/*
 * Calls DistributedNocUtil.handleCSRequest directly, with a request and a response built from
 * java.lang.reflect.Proxy. A JDK HttpServer on a free port answers as the probe: it records the
 * path, the query and the reqFrm and userId headers it receives, and replies with fixed JSON. Two
 * RegionalServerInfo rows point at that server and at a port where nothing listens. After those
 * rows, their keys and a user are inserted, the handler's cache is reloaded before any request.
 * APIThreadLocal holds the locale for the calls and is removed in finally.
 */
package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

// The Central's API request for one probe's data (eeProbeID), as the API servlet hands it to DistributedNocUtil: it is
// forwarded to the probe's address with the probe's key and the Central's marks, and the probe's answer is written
// back (the request's user and locale as the API servlet keeps them); a probe that does not answer gives the "probe not reachable" error.
class EERequestHandlerTest
{
    /**
     * The session answers getId with "rest8-session" and the principal's name is user. Other
     * methods return null, and a primitive-returning method other than getContentLength would
     * throw NullPointerException, since null cannot be unboxed.
     */
    private static HttpServletRequest request(String probeId, String user)
    {
        Map<String, String[]> params = Map.of("eeProbeID", new String[]{probeId}, "name", new String[]{"r1"});
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[]{HttpSession.class},
            (p, m, a) -> m.getName().equals("getId") ? "rest8-session" : null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
                // Returns the first value, or null for a name not in the map.
                case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                case "getParameterMap": return params;
                case "getRequestURI": return "/api/json/device/getDeviceSummary";
                case "getMethod": return "GET";
                case "getSession": return session;
                case "getUserPrincipal": return (java.security.Principal) () -> user;
                case "getContentLength": return -1;
                default: return null;
            }
        });
    }

    /**
     * The stream and the writer both write into body, so the test sees output written through
     * either; the writer flushes only on println, printf or format.
     */
    private static HttpServletResponse response(ByteArrayOutputStream body)
    {
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        PrintWriter writer = new PrintWriter(body, true);
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[]{HttpServletResponse.class},
            (p, m, a) -> m.getName().equals("getOutputStream") ? out : m.getName().equals("getWriter") ? writer : null);
    }

    @Test
    void requestIsForwardedToTheProbeAndAnswered() throws Exception
    {
        TestServer.start();
        Map<String, String> seen = new ConcurrentHashMap<String, String>();
        // Port 0 lets the system choose, and the chosen port is read back for the
        // RegionalServerInfo row.
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probe.createContext("/", exchange -> {
            seen.put("path", exchange.getRequestURI().getPath());
            seen.put("query", String.valueOf(exchange.getRequestURI().getQuery()));
            seen.put("reqFrm", String.valueOf(exchange.getRequestHeaders().getFirst("reqFrm")));
            seen.put("userId", String.valueOf(exchange.getRequestHeaders().getFirst("userId")));
            byte[] answer = "{\"probeAnswer\":\"from rest8\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        probe.start();
        // The port is released at once, so connections to it are refused, which makes the second
        // probe unreachable.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Start ID 1850011 points at the answering server and 1850012 at the closed port; each
            // probe has its own key, and only the first key is checked in the forwarded query.
            st.executeUpdate("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1850011, 'rest8ee')");
            st.executeUpdate("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1850011, 1850011, 'rest8ee')");
            st.executeUpdate("INSERT INTO RegionalServerInfo (STARTID, NAME, DISPLAYNAME, NATPROTOCOL, NATNAME, NATPORT) VALUES (1850011, 'rest8-ee-probe', 'EE probe', 'http', '127.0.0.1', "
                + probe.getAddress().getPort() + "), (1850012, 'rest8-ee-down', 'EE probe down', 'http', '127.0.0.1', " + closedPort + ")");
            st.executeUpdate("INSERT INTO ProbeAuthKey (PROBENAME, AUTHKEY) VALUES ('rest8-ee-probe', 'rest8-key-1'), ('rest8-ee-down', 'rest8-key-2')");
            // The reload makes the rows just inserted visible to the handler.
            OpmeeHandler.getInstance().reInitializeCache();
            Properties thread = new Properties();
            thread.setProperty("userLocale", "en_US");
            // The locale is set on this thread, because the handler runs on the caller's thread.
            APIThreadLocal.set(thread);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DistributedNocUtil.getInstance().handleCSRequest(request("1850011", "rest8ee"), response(body));
            // The probe's JSON body must come back unchanged.
            assertEquals("from rest8", new JSONObject(body.toString(StandardCharsets.UTF_8)).getString("probeAnswer"));
            assertEquals("/api/json/device/getDeviceSummary", seen.get("path"));
            // The forwarded query must carry the probe's key as eeAuthKey plus the original
            // parameter, and the query doubles as the failure message.
            assertTrue(seen.get("query").contains("eeAuthKey=rest8-key-1") && seen.get("query").contains("name=r1"), seen.get("query"));
            // The header reqFrm=CServ must come from the Central's side, as must a userId header.
            assertEquals("CServ", seen.get("reqFrm"));
            assertNotNull(seen.get("userId"));

            ByteArrayOutputStream error = new ByteArrayOutputStream();
            DistributedNocUtil.getInstance().handleCSRequest(request("1850012", "rest8ee"), response(error));
            // The closed port must yield an error object with code 5000; trim allows for
            // surrounding whitespace in the written text.
            assertEquals(5000, new JSONObject(error.toString(StandardCharsets.UTF_8).trim()).getJSONObject("error").getInt("code"), error.toString());
        } finally {
            // The thread local is cleared and the server stopped even when an assertion fails.
            APIThreadLocal.remove();
            probe.stop(0);
        }
    }
}
