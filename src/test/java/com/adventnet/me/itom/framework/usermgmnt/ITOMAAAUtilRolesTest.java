/*
 * Exercises role handling and permission checks against a started test server. It creates a custom
 * role, ties a user made by direct inserts to it, then checks permissions and updates with and
 * without a request user on the thread. The steps share one database, so their order matters: the
 * role must exist before the user rows use its id, and deletion is tried while the role is
 * assigned.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** Custom roles and the permissions of a request's user. */
class ITOMAAAUtilRolesTest
{
    @Test
    void customRoleRulesAndUserPermissions() throws Exception
    {
        TestServer.start();
        // Only the third call, with two known permission names, gets code 1; an empty array gets 6
        // and a list holding an unknown name gets 7.
        assertEquals(6, ITOMAAAUtil.createNewRole("NocViewer", "read only", new JSONArray()));
        assertEquals(7, ITOMAAAUtil.createNewRole("NocViewer", "read only", new JSONArray("[\"alarmsRead\",\"noSuchPermission\"]")));
        assertEquals(1, ITOMAAAUtil.createNewRole("NocViewer", "read only", new JSONArray("[\"alarmsRead\",\"monitoringRead\"]")));
        assertTrue(ITOMAAAUtil.checkRoleExists("NocViewer"));
        assertTrue(ITOMAAAUtil.isCustomRole("NocViewer"));
        assertFalse(ITOMAAAUtil.isCustomRole("Administrator"));
        Long roleId = ITOMAAAUtil.getRoleId("NocViewer");

        assertEquals(4, ITOMAAAUtil.deleteRole(ITOMAAAUtil.getRoleId("Operator")), "shipped roles stay");
        // The inserts chain user 501 to login 502 to account 503 on service 1, then grant that
        // account the new role, so the role has exactly one user.
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (501, 'viewer')");
            st.executeUpdate("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (502, 501, 'viewer')");
            st.executeUpdate("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID) VALUES (503, 502, 1)");
            st.executeUpdate("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (503, " + roleId + ")");
        }
        assertEquals(List.of("viewer"), ITOMAAAUtil.getUsersInRole(roleId));
        assertEquals(3, ITOMAAAUtil.deleteRole(roleId), "a role in use stays");

        Properties props = new Properties();
        props.setProperty("USERID", "501");
        // The single-argument checkUserPermission and the own-role check read the requesting user
        // from the USERID property on this thread; remove() in finally keeps user 501 out of later
        // calls on the same thread.
        APIThreadLocal.set(props);
        try {
            assertTrue(ITOMAAAUtil.checkUserPermission("alarmsRead"));
            assertFalse(ITOMAAAUtil.checkUserPermission("adminAccess"));
            assertEquals(5, ITOMAAAUtil.updateExistingRole(roleId, "NocViewer", "x", new JSONArray("[\"alarmsRead\"]")), "own role");
        } finally {
            APIThreadLocal.remove();
        }
        // With no request user set, the same update passes and leaves the role with only
        // alarmsRead, so the check by explicit user id no longer finds monitoringRead.
        assertEquals(1, ITOMAAAUtil.updateExistingRole(roleId, "NocViewer", "x", new JSONArray("[\"alarmsRead\"]")));
        assertFalse(ITOMAAAUtil.checkUserPermission(501L, "monitoringRead"));
    }
}
