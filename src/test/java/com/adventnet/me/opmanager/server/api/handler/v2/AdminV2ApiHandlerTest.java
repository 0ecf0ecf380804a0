package com.adventnet.me.opmanager.server.api.handler.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;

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
    void existingRoleAndIncompletePolicyAreRefused() throws Exception
    {
        assertEquals(5265, new JSONObject(ApiCall.run("POST", "/v2", "/admin", "createRole", "roleName", "Operator", "permissions", "[\"alarmsRead\"]")).getJSONObject("error").getInt("code"));
        JSONObject policy = new JSONObject(ApiCall.run("POST", "/v2", "/admin", "addOrUpdatePasswordPolicy", "minLength", "8"));
        assertEquals(5003, policy.getJSONObject("error").getInt("code"));
        assertFalse(policy.getJSONObject("error").getString("message").contains("minLength"));
    }
}
