/*
 * Checks that firewall analyzer feed setup both stores its login and drives a live poll. A
 * throwaway HTTP server on a free loopback port plays the firewall. Its login context hands out a
 * session cookie with a redirect. Its feed context records which cookie came back and serves one
 * RSS item. The test passes the server's port in through the setup properties, then waits for the
 * item's guid to appear in the shared URL map, which shows the poller logged in first and reused
 * the session.
 */
package com.adventnet.me.opmanager.server.rss.firewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.rss.server.URLHashMap;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J32: setting up the firewall analyzer feed stores its login and starts the poller that logs in and reads the feed links. */
class FirewallFeedTest
{
    @Test
    void setupStoresLoginAndPollerReadsFeedLinks() throws Exception
    {
        TestServer.start();
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back later through getAddress so the test
        // needs no fixed port.
        HttpServer fw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fw.createContext("/fw/j_security_check", ex -> {
            seen.add("login " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/fw");
            // A 302 with length -1 sends no body; the cookie header is what the poller has to
            // carry into the feed request.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        fw.createContext("/fw/FWARssFeedServlet", ex -> {
            // Records the Cookie header as sent, so the last assertion can tell whether the login
            // session was reused; a request without one is recorded as "feed null".
            seen.add("feed " + ex.getRequestHeaders().getFirst("Cookie"));
            byte[] b = ("<rss><channel><item><guid>FW:1</guid><link>http://fw.example/report/1</link></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fw.start();
        try {
            Properties p = new Properties();
            p.setProperty("protocol", "http");
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(fw.getAddress().getPort()));
            p.setProperty("userName", "admin");
            p.setProperty("password", "s3cret");
            // Read back below as 5 through getPollingInterval.
            p.setProperty("pollInterval", "5");
            p.setProperty("OPMServer", "opm");
            p.setProperty("OPMPort", "8060");
            p.setProperty("OPMProtocol", "http");
            SetupFWAnalyzer.getInstance().addFeedLoginParameters(p);

            try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery(
                    "SELECT PASSWORD FROM FEED_LOGIN_PARAMS WHERE PRODUCT_NAME='FirewallAnalyzer'")) {
                assertTrue(rs.next());
                // The column holds a fixed stored form that differs from the plain password, while
                // getFirewallParams below still returns the plain value.
                assertEquals("czNjcmV0", rs.getString(1));
            }
            assertEquals(5, SetupFWAnalyzer.getInstance().getPollingInterval("FirewallAnalyzer"));
            assertEquals("s3cret", SetupFWAnalyzer.getInstance().getFirewallParams().getProperty("password"));

            // Polls for up to ten seconds in 100 ms steps, because the poller runs on its own
            // thread and fills URLHashMap later.
            long end = System.currentTimeMillis() + 10000;
            while (URLHashMap.getInstance().get("FW:1") == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // String.valueOf turns a missing entry into the text null, so a timeout fails as a
            // mismatch rather than a NullPointerException.
            assertEquals("http://fw.example/report/1", String.valueOf(URLHashMap.getInstance().get("FW:1")));
            // The login body must be form-encoded exactly as shown; the seen list is printed on
            // failure to show what did arrive.
            assertTrue(seen.contains("login j_username=admin&j_password=s3cret"), seen.toString());
            assertTrue(seen.contains("feed JSESSIONID=abc"), seen.toString());
        } finally {
            // Stops with no delay even when an assertion fails, freeing the port.
            fw.stop(0);
        }
    }
}
