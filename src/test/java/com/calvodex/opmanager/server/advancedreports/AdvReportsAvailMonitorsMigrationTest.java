/*
 * Seeds one saved report's selectedColumns value, runs the migration, then reads the row back and
 * checks the JSON column list under each table key. The test server, started once before the test,
 * provides the database the rows are written to.
 */
package com.calvodex.opmanager.server.advancedreports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The upgrade of saved advanced reports: availability monitors picked among the performance monitors move to their own group. */
public class AdvReportsAvailMonitorsMigrationTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void availabilityMonitorsMoveOutOfPerformanceMonitors() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The value maps table keys to column lists, and key 1000 holds both UPTIME and CPU
            // Utilization, so the migration has a list to split.
            st.executeUpdate("insert into AddnlReportParams (ID, KEYCOLUMN, VALUECOLUMN) values (1280010, 'selectedColumns', '{\"1\":[\"DISPLAYNAME\"],\"1000\":[\"UPTIME\",\"CPU Utilization\"]}')");
            new AdvReportsAvailMonitorsMigration().doMigrate();
            try (ResultSet rs = st.executeQuery("select VALUECOLUMN from AddnlReportParams where ID = 1280010")) {
                rs.next();
                JSONObject migrated = new JSONObject(rs.getString(1));
                // After migration, key 1000 keeps only CPU Utilization and UPTIME sits alone under
                // key 1001, while key 1 is left as it was.
                assertEquals("[\"CPU Utilization\"]", migrated.get("1000").toString());
                assertEquals("[\"UPTIME\"]", migrated.get("1001").toString());
                assertEquals("[\"DISPLAYNAME\"]", migrated.get("1").toString());
            }
        }
    }
}
