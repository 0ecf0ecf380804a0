/*
 * Tests the mobile sign-in servlet and the web form's sign-in through TestServer's HTTP entry. A
 * one-time setup creates two users with the same group and password, and an Active Directory
 * domain row. Each mobile test posts a form through login and reads the IphoneAuth object from the
 * JSON reply. hasApiKey checks in the database whether a user got an API key. Each test signs in
 * as its own user, so a key made by one test cannot decide another.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J16: the mobile app's sign-in servlet as web.xml maps it, over the program's PAM implementation; the web form's sign-in of the default admin. */
class MobileNativeLoginTest
{
    /**
     * Runs once before all tests; the users and the domain row it makes stay for every test in the
     * class.
     */
    @BeforeAll
    static void user() throws Exception
    {
        TestServer.start();
        Properties user = new Properties();
        user.setProperty("userName", "upkeepmobile");
        // The group is stored as a Long object with put, not as a string with setProperty.
        user.put("group", 2L);
        user.setProperty("password", "Mobile@pass1");
        AuthUtil.createUserAccount(MickeyLiteUtil.constructAddUserDO(user));
        // The same Properties are reused with only the name changed, so the second user gets the
        // first one's group and password.
        user.setProperty("userName", "upkeepwrong");
        AuthUtil.createUserAccount(MickeyLiteUtil.constructAddUserDO(user));
        try (Connection c = TestServer.db();
             PreparedStatement ps = c.prepareStatement("INSERT INTO ActiveDirectoryInfo (AD_ID, DEFAULTDOMAIN, SERVERNAME) VALUES (1500001, 'upkeep.test', '127.0.0.1') ON CONFLICT DO NOTHING")) {
            ps.executeUpdate();
        }
    }

    private static JSONObject login(String form) throws Exception
    {
        // answer[1] is taken as the response body; the reply's IphoneAuth object holds status,
        // message and the other fields the tests read.
        String[] answer = TestServer.http("POST", "/servlet/MobileNativeLogin", form, "application/x-www-form-urlencoded");
        return new JSONObject(answer[1].trim()).getJSONObject("IphoneAuth");
    }

    /** The user's API key is made once the password passes; with no licence the product details after it cannot be given. */
    @Test
    void rightPasswordMakesTheApiKey() throws Exception
    {
        // %40 is the form-encoded '@', so the password sent is Mobile@pass1, the one set in
        // user().
        JSONObject answer = login("userName=upkeepmobile&password=Mobile%40pass1");
        // The key is checked in ApiKeyToUserMap before the status, and the whole reply is the
        // failure message when it is missing.
        assertTrue(hasApiKey("upkeepmobile"), answer.toString());
        assertEquals("ErrorMessage", answer.getString("status"));
    }

    static boolean hasApiKey(String loginName) throws Exception
    {
        // A key counts only if a map row's USERID matches the user id of the AaaLogin row with
        // that login name.
        try (Connection c = TestServer.db();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM ApiKeyToUserMap m JOIN AaaLogin l ON l.USER_ID=m.USERID WHERE l.NAME=?")) {
            ps.setString(1, loginName);
            return ps.executeQuery().next();
        }
    }

    /** The admin the schema seeds signs in at the sign-in form with the default password. */
    @Test
    void defaultAdminSignsIn() throws Exception
    {
        assertEquals("signed in", TestServer.http("POST", "/j_security_check", "j_username=admin&j_password=admin", "application/x-www-form-urlencoded")[1].trim());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception
    {
        // The wrong password goes to upkeepwrong, whose only valid password is Mobile@pass1, and
        // that user must end with no key.
        JSONObject answer = login("userName=upkeepwrong&password=wrong");
        assertEquals("Failure", answer.getString("status"));
        // The expected message is looked up through NmsUtil.GetString, so the test follows the
        // resource text rather than a fixed string.
        assertEquals(NmsUtil.GetString("webclient.login.loginfailed.message"), answer.getString("message"));
        assertFalse(hasApiKey("upkeepwrong"));
    }

    @Test
    void missingPasswordIsRefusedBeforeLogin() throws Exception
    {
        // The form has a user name but no password field; the reply must carry the
        // password-required text.
        assertEquals(NmsUtil.GetString("webclient.login.password.required.message"), login("userName=upkeepmobile").getString("message"));
    }

    @Test
    void domainListNamesTheKnownDomains() throws Exception
    {
        // A GET with operationName=getDomainList and no body; the reply must list the domain
        // inserted in user().
        String[] answer = TestServer.http("GET", "/servlet/MobileNativeLogin?operationName=getDomainList", null, null);
        JSONObject result = new JSONObject(answer[1].trim()).getJSONObject("IphoneAuth");
        assertTrue(result.getJSONArray("domainNames").toList().contains("upkeep.test"), answer[1]);
        assertFalse(result.getBoolean("isRadiusEnabled"));
    }
}
