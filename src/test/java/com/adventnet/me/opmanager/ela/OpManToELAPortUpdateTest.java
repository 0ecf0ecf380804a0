/*
 * Runs the port-update tool twice against the test server's database, once without and once with
 * an EventLog server.xml under rootDir, and checks the feed rows that a single join finds. The
 * first run must leave no EventLogAnalyzer feed. The second must write a login row with the
 * Connector's port and a URL ending in that port and the feed servlet path. The finally block
 * undoes the file, the cached EventLogDetails and the rows, so later tests see no bundled
 * EventLog.
 */
package com.adventnet.me.opmanager.ela;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.PureUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * The OpManToELAPortUpdate tool (main) in the server's JVM: without a bundled EventLog server it has no port values and
 * writes nothing; with one, the EventLog feed's login and URL rows are made for its web port.
 */
class OpManToELAPortUpdateTest
{
    /**
     * One row comes back only when a login row of EventLogAnalyzer and a URL row named
     * EventLogFeed share a LOGIN_ID, so an empty result means the tool wrote no feed.
     */
    private static final String FEED = "select l.PORT, u.FEED_URL from FEED_LOGIN_PARAMS l join FEED_URL u on u.LOGIN_ID = l.LOGIN_ID"
        + " where l.PRODUCT_NAME = 'EventLogAnalyzer' and u.FEED_NAME = 'EventLogFeed'";

    @Test
    void feedRowsFollowTheBundledEventLog() throws Exception
    {
        TestServer.start();
        Path eventLog = Path.of(PureUtils.rootDir, "EventLog", "conf", "server.xml");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            OpManToELAPortUpdate.main(new String[0]);
            // At this point no server.xml exists under rootDir/EventLog/conf, so the tool has no
            // port to write.
            assertTrue(!st.executeQuery(FEED).next(), "no EventLog server, no feed");

            Files.createDirectories(eventLog.getParent());
            // The smallest server.xml the test needs: one Connector with port 8400, the number the
            // assertions below look for.
            Files.writeString(eventLog, "<Server><Service><Connector port=\"8400\"/></Service></Server>");
            // Clearing the held EventLogDetails instance makes the next getInstance build it anew,
            // after the file now exists.
            EventLogDetails.eld = null;
            // Tab item 7 is the id that getFimPosition is expected to report; ON CONFLICT DO
            // NOTHING keeps a rerun from failing when the row is already there.
            st.executeUpdate("insert into TabItems (ID, NAME) values (7, 'webclient.ela.tab.fimHosts') on conflict do nothing");
            try {
                OpManToELAPortUpdate.main(new String[0]);
                assertEquals("7", EventLogDetails.getInstance().getFimPosition());
                ResultSet rs = st.executeQuery(FEED);
                assertTrue(rs.next());
                assertEquals(8400, rs.getInt(1));
                // The URL is passed as the failure message, so a wrong host or path shows in the
                // report.
                assertTrue(rs.getString(2).endsWith(":8400/servlet/ELARssFeedServlet"), rs.getString(2));
            } finally {
                Files.delete(eventLog);
                // Clearing and then rebuilding the details after the file is deleted leaves later
                // tests with details that have no EventLog server.
                EventLogDetails.eld = null;
                EventLogDetails.getInstance();
                st.executeUpdate("delete from FEED_URL where FEED_NAME = 'EventLogFeed'");
                st.executeUpdate("delete from TabItems where ID = 7");
                st.executeUpdate("delete from FEED_LOGIN_PARAMS where PRODUCT_NAME = 'EventLogAnalyzer'");
            }
        }
    }
}
