/*
 * Registers a dynamic table, creates two archive tables with MetaTable rows of different ages, and
 * runs the clean-up once. It then checks that only the newer archive is left, both as a MetaTable
 * row and as a database table.
 */
package com.adventnet.me.opmanager.server.dynamictables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * The table clean-up task (scheduled by the start): an archive of a registered dynamic table older than its
 * retention period is dropped with its MetaTable row; a newer archive stays.
 */
class TableCleanUpTaskHandlerTest
{
    @Test
    void oldArchiveIsDroppedNewOneKept() throws Exception
    {
        TestServer.start();
        DynamicTableHandler.getInstance().register(new TableParams("S002BArch"));
        long now = System.currentTimeMillis();
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE S002BArch_1 (ID BIGINT)");
            st.executeUpdate("CREATE TABLE S002BArch_2 (ID BIGINT)");
            // Archive _1 spans from 11 to 10 days ago and _2 covers the last day, so a retention
            // period between these ages drops _1 only.
            st.executeUpdate("INSERT INTO MetaTable VALUES ('S002BArch', 'S002BArch_1', " + (now - 11 * day) + ", " + (now - 10 * day) + "), ('S002BArch', 'S002BArch_2', " + (now - day) + ", " + now + ")");
            try {
                TableCleanUpTaskHandler.getInstance().run();
                ResultSet rs = st.executeQuery("SELECT string_agg(ARCHIVETABLENAME, ',') FROM MetaTable WHERE LOOKUPTABLENAME = 'S002BArch'");
                rs.next();
                assertEquals("S002BArch_2", rs.getString(1));
                // Unquoted identifiers are stored in lower case, hence the lower-case pattern and
                // expected name.
                rs = st.executeQuery("SELECT string_agg(table_name, ',') FROM information_schema.tables WHERE table_name LIKE 's002barch%'");
                rs.next();
                assertEquals("s002barch_2", rs.getString(1));
            } finally {
                st.executeUpdate("DELETE FROM MetaTable WHERE LOOKUPTABLENAME = 'S002BArch'");
                // Drops whatever is left, so a failed run leaves neither table behind.
                st.executeUpdate("DROP TABLE IF EXISTS S002BArch_1, S002BArch_2");
            }
        }
    }
}
