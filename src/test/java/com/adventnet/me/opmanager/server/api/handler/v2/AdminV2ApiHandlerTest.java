/*
 * Drives the v2 admin handler through ApiCall.run. Roles are created, listed and deleted, and the
 * password policy is written and read back from the AAA tables. A user addition is followed
 * through to its licence refusal, and a notification template is deleted in bulk and then added
 * again under the same name. roleId looks a role up by name in listRoles and is shared by the role
 * tests and the user test. The role and template tests remove what they create; the policy test
 * overwrites the Custom_Profile rows.
 */
package com.adventnet.me.opmanager.server.api.handler.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.server.util.UserUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J6 administration v2, run as the API servlet runs an operation once its key is accepted. */
class AdminV2ApiHandlerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
    }

    private static Long roleId(String name) throws Exception
    {
        // Scans the whole listRoles answer for an exact name match. It returns null rather than
        // throwing when the role is absent, so callers can assert that a role was deleted.
        JSONArray roles = new JSONArray(ApiCall.run("GET", "/v2", "/admin", "listRoles"));
        for (int i = 0; i < roles.length(); i++) {
            if (name.equals(roles.getJSONObject(i).getString("roleName"))) {
                return roles.getJSONObject(i).getLong("roleId");
            }
        }
        return null;
    }

    @Test
    void customRoleIsCreatedListedAndDeleted() throws Exception
    {
        // permissions is a JSON array sent as a string parameter.
        ApiCall.run("POST", "/v2", "/admin", "createRole", "roleName", "apitest_1100001", "description", "api test", "permissions", "[\"alarmsRead\"]");
        Long id = roleId("apitest_1100001");
        assertTrue(id != null);
        ApiCall.run("POST", "/v2", "/admin", "deleteRole", "roleId", String.valueOf(id));
        assertEquals(null, roleId("apitest_1100001"));
    }

    @Test
    void passwordPolicyIsStored() throws Exception
    {
        // Every policy field is sent. The last test shows that a policy given only minLength is
        // refused.
        ApiCall.run("POST", "/v2", "/admin", "addOrUpdatePasswordPolicy", "minLength", "9", "preventReuseFor", "3", "loginRestriction", "true",
                "badAttempt", "4", "lockPeriod", "15", "loginName_indepndt", "true", "showForgotPassword", "false");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Each of the three AAA tables has a row named Custom_Profile, and they are joined
            // only by that name, so a single row is expected.
            ResultSet rs = st.executeQuery("select r.MIN_LENGTH, r.REQ_MIXEDCASE, p.NUMOF_OLDPASSWD, p.UPDATE_INTERVAL, a.ALLOWED_BADLOGIN from AaaPasswordRule r, AaaPasswordProfile p, AaaAccAdminProfile a"
                    + " where r.NAME='Custom_Profile' and p.NAME='Custom_Profile' and a.NAME='Custom_Profile'");
            assertTrue(rs.next());
            // The request maps onto columns as follows: minLength 9 to MIN_LENGTH, preventReuseFor
            // 3 to NUMOF_OLDPASSWD, lockPeriod 15 to UPDATE_INTERVAL and badAttempt 4 to
            // ALLOWED_BADLOGIN. REQ_MIXEDCASE must read true.
            assertEquals("9 true 3 15 4", rs.getInt(1) + " " + rs.getBoolean(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5));
            rs = st.executeQuery("select PROPVAL from SystemSettings where PROPNAME='SHOW_FORGOT_PASSWORD'");
            assertTrue(rs.next() && rs.getString(1).equals("false"), "the forgot-password switch is stored for the next start");
        }
    }

    /**
     * An administrator adds a user without modules: the default product modules, each enabled, pass the module checks and
     * the addition goes on to the licence check, which refuses it (5162) with no licence.
     */
    @Test
    void userWithoutModulesGetsTheDefaultOnes() throws Exception
    {
        // The keys of getModuleMap(null) must be exactly the set of values in the default
        // product-module map, and the next line requires that no entry is "false".
        assertEquals(new java.util.HashSet<>(UserUtil.getInstance().getDefaultModuleMapForProducts().values()), UserUtil.getInstance().getModuleMap(null).keySet());
        assertFalse(UserUtil.getInstance().getModuleMap(null).containsValue("false"));
        // admin (the user ApiCall runs as) is the default super admin, an Administrator
        JSONObject answer = new JSONObject(ApiCall.run("POST", "/v2", "/admin", "addUser", "userName", "apitest_1100010", "password", "Api@test12345",
                "emailId", "apitest@example.com", "privilege", String.valueOf(roleId("Operator")), "tZone", "UTC"));
        // The whole answer is passed as the message, so an unexpected error shows its full body.
        assertEquals(5162, answer.getJSONObject("error").getInt("code"), answer.toString());
    }

    /** Templates deleted in bulk go with their profiles, as a single delete: the name can be used again. */
    @Test
    void bulkDeletedTemplateNameCanBeAddedAgain() throws Exception
    {
        // The fields alternate between name and value. The same array is sent for both adds, so
        // the second add reuses the exact name of the deleted template.
        String[] template = {"name", "apitest_1100020", "profileType", "Send Email", "toAddress", "noc@example.com", "fromAddress", "opm@example.com",
                "subject", "$displayName", "message", "$message", "MAILFORMAT", "EMAIL"};
        String id = new JSONObject(ApiCall.run("POST", "/v2", "/admin", "addNotificationTemplate", template)).getString("profileID");
        // profileIDs carries the single id created above.
        ApiCall.run("POST", "/v2", "/admin", "deleteBulkNotificationTemplates", "profileIDs", id);
        String again = ApiCall.run("POST", "/v2", "/admin", "addNotificationTemplate", template);
        assertTrue(new JSONObject(again).has("profileID"), again);
        // Removes the re-added template so a later run can add the name again.
        ApiCall.run("POST", "/v2", "/admin", "deleteNotificationTemplate", "profileID", new JSONObject(again).getString("profileID"));
    }

    @Test
    void existingRoleAndIncompletePolicyAreRefused() throws Exception
    {
        // Operator already exists as a role, so creating it again is refused with 5265.
        assertEquals(5265, new JSONObject(ApiCall.run("POST", "/v2", "/admin", "createRole", "roleName", "Operator", "permissions", "[\"alarmsRead\"]")).getJSONObject("error").getInt("code"));
        JSONObject policy = new JSONObject(ApiCall.run("POST", "/v2", "/admin", "addOrUpdatePasswordPolicy", "minLength", "8"));
        assertEquals(5003, policy.getJSONObject("error").getInt("code"));
        // The refusal of a policy carrying only minLength must not list minLength in its message,
        // since that field was supplied.
        assertFalse(policy.getJSONObject("error").getString("message").contains("minLength"));
    }
}
