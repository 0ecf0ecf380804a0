/*
 * Checks the dashboard owner migration end to end. It seeds two Dashboard rows: one created by an
 * owner id that the test never stores, and one created by the super admin. It then runs the
 * migration class through the migration runner and reads back both owners and the user mapping of
 * the reassigned dashboard.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.DBMigrationRunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

// The migration step run through the start's migration process: dashboards of deleted users go to the super-admin.
public class DashboardOwnerUpdateTest
{
    @Test
    void dashboardsOfDeletedUsersGoToSuperAdmin() throws Exception
    {
        TestServer.start();
        long superAdmin = 1; // the default super admin the schema seeds
        try (Connection c = TestServer.db(); Statement st = c.createStatement())
        {
            st.executeUpdate("INSERT INTO Dashboard (DASHBOARDID, DASHBOARDNAME, CREATEDBY) VALUES (777001, 'orphan', 987654)");
            st.executeUpdate("INSERT INTO Dashboard (DASHBOARDID, DASHBOARDNAME, CREATEDBY) VALUES (777002, 'owned', " + superAdmin + ")");
        }
        // The runner is given only the migration's class name. The seeding connection is closed
        // before this call.
        new DBMigrationRunner().callMain(new String[] {DashboardOwnerUpdate.class.getName()});
        try (Connection c = TestServer.db(); Statement st = c.createStatement())
        {
            // ORDER BY returns 777001 first. The orphan must now belong to id 1, and the owned row
            // must keep that owner.
            ResultSet rs = st.executeQuery("SELECT DASHBOARDID, CREATEDBY FROM Dashboard WHERE DASHBOARDID IN (777001, 777002) ORDER BY DASHBOARDID");
            assertTrue(rs.next());
            assertEquals(superAdmin, rs.getLong(2));
            assertTrue(rs.next());
            assertEquals(superAdmin, rs.getLong(2));
            // The mapping to the super admin is checked only for the reassigned dashboard. Exactly
            // one row must exist, so a duplicate mapping fails the assert too.
            rs = st.executeQuery("SELECT count(*) FROM DashboardUserMapping WHERE DASHBOARD_ID = 777001 AND USER_ID = " + superAdmin);
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
