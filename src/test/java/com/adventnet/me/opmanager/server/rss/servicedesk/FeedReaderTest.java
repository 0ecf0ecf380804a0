/*
 * Serves a fixed RSS document from a loopback HTTP server and checks two consumers of it. Setup
 * clears FEED_URL and FEED_LOGIN_PARAMS, then stores one login row and one feed URL pointing at
 * that server, so the connector's fetch reads only this feed. The handler then splits each item's
 * description into category, technician and tree lookups. The second test drives the login test
 * tool, capturing its console output and the request paths the server logged.
 */
package com.adventnet.me.opmanager.server.rss.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J32: the help-desk feed stored in FEED_LOGIN_PARAMS/FEED_URL is read and parsed into its lookup lists. */
class FeedReaderTest
{
    static HttpServer feed;
    /**
     * Shared by the tests and the server's handler threads, hence a copy-on-write list; each entry
     * is a request URI with its query.
     */
    static List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Each item is picked out by its guid. The technician list has an empty entry between names,
     * and the tree has one comma-separated path per line.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>sd</title>"
            + "<item><guid>CategoryDefinitions:GUID</guid><description>Hardware,Software</description></item>"
            + "<item><guid>TechnicianDefinitions:GUID</guid><description>alice,,bob</description></item>"
            + "<item><guid>CSITree:GUID</guid><description>Hardware,Laptop,X1\nHardware,Laptop,X2</description></item>"
            + "<item><guid>Link:GUID</guid><link>http://sd.example/home</link></item>"
            + "</channel></rss>";

    @BeforeAll
    static void setUp() throws Exception
    {
        TestServer.start();
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            byte[] b = RSS.getBytes(StandardCharsets.UTF_8);
            // the help desk refuses the feed to a login it does not take
            ex.sendResponseHeaders(ex.getRequestURI().toString().contains("host=refused") ? 401 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        feed.start();
        try (Connection c = TestServer.db()) {
            // Deleting first leaves the inserted rows as the only feed, so the fetch reaches no
            // other source.
            c.createStatement().executeUpdate("DELETE FROM FEED_URL");
            c.createStatement().executeUpdate("DELETE FROM FEED_LOGIN_PARAMS");
            PreparedStatement ps = c.prepareStatement("INSERT INTO FEED_LOGIN_PARAMS (LOGIN_ID, PRODUCT_NAME, PROTOCOL, HOST, PORT) VALUES (1, 'ServiceDeskPlus', 'http', '127.0.0.1', ?)");
            ps.setInt(1, feed.getAddress().getPort());
            ps.executeUpdate();
            ps = c.prepareStatement("INSERT INTO FEED_URL (LOGIN_ID, FEED_URL, FEED_NAME) VALUES (1, ?, 'SDPFeed')");
            ps.setString(1, "http://127.0.0.1:" + feed.getAddress().getPort() + "/sd/servlet/RssFeedServlet");
            ps.executeUpdate();
        }
    }

    @AfterAll
    static void tearDown()
    {
        feed.stop(0);
    }

    @Test
    void storedFeedIsParsedIntoLookups()
    {
        RetreiveFeedHandler rfh = new RetreiveFeedHandler();
        RssConnector.getInstance().fetchRss(rfh);
        assertEquals("Hardware,Software", rfh.category);
        // The empty entry in "alice,,bob" is dropped, and the argument "none" still yields both
        // technicians.
        assertEquals(List.of("alice", "bob"), rfh.getTechnicians("none"));
        // Sub-categories come from the second field of each tree line; the Laptop shared by both
        // lines appears once.
        assertEquals(List.of("Laptop"), rfh.getSubCategories("Hardware"));
        // Items are the third field of every line matching both parents, in feed order.
        assertEquals(List.of("X1", "X2"), rfh.getItems("Hardware", "Laptop"));
        assertEquals("http://sd.example/home", rfh.link.toString());
    }

    /**
     * Runs the tool's main with stdout swapped for a buffer and returns what it printed. The
     * finally restores stdout and clears rss.testconnection.mode so one run cannot leak into the
     * next.
     */
    private static String login(String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            TestRSSLogin.main(args);
        } finally {
            System.setOut(out);
            System.clearProperty("rss.testconnection.mode");
        }
        return buf.toString();
    }

    @Test
    void loginTestToolRewritesFeedToWorkstationServletAndReportsFailures() throws Exception
    {
        assertTrue(login("sdhost", "8080", "https").contains("RSS Fetch Successfull"));
        // The tool requests the workstation servlet, not the stored RssFeedServlet path, and
        // passes its arguments as query parameters.
        assertTrue(requests.contains("/sd/servlet/WorkstationRssFeedServlet?host=sdhost&port=8080&protocol=https"), requests.toString());
        // The host "refused" makes the server answer 401, which the tool reports as a failed
        // fetch.
        assertTrue(login("refused", "8080", "https").contains("RSS Fetch Not Successfull"));
        // With no arguments the tool also prints a failure instead of throwing.
        assertTrue(login().contains("RSS Fetch Not Successfull"));
    }
}
