/*
 * Inserts a category row, saves status poll settings for it through StatusPollUtil, checks both
 * the stored row and the properties read back, and deletes the row again.
 */
package com.adventnet.me.opmanager.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The status poll settings of the device categories: saved in minutes, kept in seconds, read back per category. */
class StatusPollUtilTest
{
    @Test
    void savedCategoryPollSettingsAreReadBack() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The row starts with POLLINTERVAL 600, so reading 300 afterwards shows the save
            // overwrote it.
            st.executeUpdate("INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, PARENTCATEGORY, POLLINTERVAL) VALUES (1750031, 'S002BRouter', 'S002BRouter', 600)");
            try {
                Map req = new HashMap();
                Properties p = new Properties();
                p.setProperty("MONITOR", "false");
                // INTERVAL is given in minutes: 5 is stored as 5 × 60 = 300 in POLLINTERVAL and
                // read back as 5.
                p.setProperty("INTERVAL", "5");
                req.put("S002BRouter", p);
                // A category with empty properties travels in the same request map, and the save
                // still returns true.
                req.put("Firewall", new Properties());
                assertEquals(true, StatusPollUtil.saveStatusPollDetails(req));
                ResultSet rs = st.executeQuery("SELECT POLLINTERVAL, POLLENABLED FROM CategoryDefinition WHERE CATEGORYID = 1750031");
                rs.next();
                assertEquals(300, rs.getInt(1));
                assertEquals(false, rs.getBoolean(2));
                Properties read = (Properties) StatusPollUtil.getStatusPollDetails().stream()
                        .filter(o -> "S002BRouter".equals(((Properties) o).getProperty("CategoryName"))).findFirst().get();
                assertEquals("false", read.getProperty("MONITOR"));
                assertEquals("5", read.getProperty("INTERVAL"));
                assertEquals("set_status_poll_desktop.gif", read.getProperty("iconName"));
            } finally {
                st.executeUpdate("DELETE FROM CategoryDefinition WHERE CATEGORYID = 1750031");
            }
        }
    }
}
