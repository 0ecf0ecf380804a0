package com.adventnet.me.opmanager.server.api.handler.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;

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
        ApiCall.run("POST", "/v2", "/admin", "createRole", "roleName", "apitest_1100001", "description", "api test", "permissions", "[\"alarmsRead\"]");
        Long id = roleId("apitest_1100001");
        assertTrue(id != null);
        ApiCall.run("POST", "/v2", "/admin", "deleteRole", "roleId", String.valueOf(id));
        assertEquals(null, roleId("apitest_1100001"));
    }

    @Test
    void passwordPolicyIsStored() throws Exception
    {
        ApiCall.run("POST", "/v2", "/admin", "addOrUpdatePasswordPolicy", "minLength", "9", "preventReuseFor", "3", "loginRestriction", "true",
                "badAttempt", "4", "lockPeriod", "15", "loginName_indepndt", "true", "showForgotPassword", "false");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select r.MIN_LENGTH, r.REQ_MIXEDCASE, p.NUMOF_OLDPASSWD, p.UPDATE_INTERVAL, a.ALLOWED_BADLOGIN from AaaPasswordRule r, AaaPasswordProfile p, AaaAccAdminProfile a"
                    + " where r.NAME='Custom_Profile' and p.NAME='Custom_Profile' and a.NAME='Custom_Profile'");
            assertTrue(rs.next());
            assertEquals("9 true 3 15 4", rs.getInt(1) + " " + rs.getBoolean(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5));
        }
    }

    @Test
    void existingRoleAndIncompletePolicyAreRefused() throws Exception
    {
        assertEquals(5265, new JSONObject(ApiCall.run("POST", "/v2", "/admin", "createRole", "roleName", "Operator", "permissions", "[\"alarmsRead\"]")).getJSONObject("error").getInt("code"));
        JSONObject policy = new JSONObject(ApiCall.run("POST", "/v2", "/admin", "addOrUpdatePasswordPolicy", "minLength", "8"));
        assertEquals(5003, policy.getJSONObject("error").getInt("code"));
        assertFalse(policy.getJSONObject("error").getString("message").contains("minLength"));
    }
}
