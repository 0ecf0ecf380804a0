package com.adventnet.me.opmanager.server.wineventlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The default event-rules loader, run as a command on its own: the event logs and rules of default_event_rules.xml go into the event-log tables of the database of conf/database_params.conf. */
class DefaultEventRulesHandlerTest
{
    @Test
    void rulesOfTheFileAreStored() throws Exception
    {
        TestServer.start();
        File dir = new File(FileConstants.CONF_APPLICATION_DIR);
        boolean madeDir = dir.mkdirs();
        File rules = new File(dir, "default_event_rules.xml");
        Files.writeString(rules.toPath(), "<EventLogRules><LogFile name=\"S002Log\">"
                + "<Rule name=\"s002 errors\" eventID=\" 7031 \" source=\"Service Control Manager\" category=\"\" user=\"\" message=\"\" status=\"Critical\">"
                + "<Type type=\"Error\"/><Type type=\"Warning\"/></Rule>"
                + "<Rule name=\"s002 audit\" eventID=\"4625\" source=\"\" category=\"\" user=\"\" message=\"\" status=\"Ignore\">"
                + "<Type type=\"Audit Success\"/><Type type=\"Audit Failure\"/></Rule>"
                + "</LogFile></EventLogRules>");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=" + System.getProperty("server.dir"),
                    "-cp", System.getProperty("java.class.path"), DefaultEventRulesHandler.class.getName()).inheritIO().start();
            assertTrue(tool.waitFor(120, TimeUnit.SECONDS), "the command ends");
            ResultSet rs = st.executeQuery("SELECT r.name, r.eventID, r.eventType, r.status FROM EventLogRule r JOIN EventLogFile f ON f.ID = r.logFileID WHERE f.logFile = 'S002Log' ORDER BY r.name");
            assertTrue(rs.next());
            assertEquals("s002 audit", rs.getString(1));
            assertEquals(0, rs.getInt(3), "both security types: no restriction");
            assertEquals(-2, rs.getInt(4), "Ignore");
            assertTrue(rs.next());
            assertEquals("7031", rs.getString(2));
            assertEquals(EventLogConstants.ERROR + EventLogConstants.WARNING, rs.getInt(3));
            assertEquals(1, rs.getInt(4), "Critical");
        } finally {
            rules.delete();
            if (madeDir) {
                dir.delete();
            }
            try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM EventLogRule WHERE logFileID IN (SELECT ID FROM EventLogFile WHERE logFile = 'S002Log')");
                st.executeUpdate("DELETE FROM EventLogFile WHERE logFile = 'S002Log'");
            }
        }
    }
}
