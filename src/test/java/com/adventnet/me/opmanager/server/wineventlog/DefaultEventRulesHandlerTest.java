/*
 * Runs DefaultEventRulesHandler's main in a child JVM that has the test's class path and
 * server.dir, waits for it to exit, then reads the stored rules joined to their log files.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The default event-rules loader, run as a command on its own: the event logs and rules of conf/application/default_event_rules.xml go into the event-log tables of the database of conf/database_params.conf. */
class DefaultEventRulesHandlerTest
{
    @Test
    void rulesOfTheShippedFileAreStored() throws Exception
    {
        TestServer.start();
        // The child uses the same java binary and class path as the test, so it loads the same
        // classes, and server.dir points it at the same conf directory.
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=" + System.getProperty("server.dir"),
                "-cp", System.getProperty("java.class.path"), DefaultEventRulesHandler.class.getName()).inheritIO().start();
        // waitFor returns false if 120 seconds pass before the process exits; the process is left
        // running in that case.
        assertTrue(tool.waitFor(120, TimeUnit.SECONDS), "the command ends");
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT f.logFile, r.eventID, r.eventType, r.status FROM EventLogRule r JOIN EventLogFile f ON f.ID = r.logFileID"
                 + " WHERE f.logFile IN ('System', 'Security') ORDER BY f.logFile")) {
            assertTrue(rs.next());
            assertEquals("Security 4625 " + EventLogConstants.AUDIT_FAILURE + " 4", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
            assertTrue(rs.next());
            assertEquals("System 7031 " + EventLogConstants.ERROR + " 1", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
        }
    }
}
