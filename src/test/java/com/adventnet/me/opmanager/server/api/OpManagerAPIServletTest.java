package com.adventnet.me.opmanager.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The REST API servlet on the started server: how it finds, authorises and refuses operations. */
class OpManagerAPIServletTest
{
    static String apiKey;

    /** The super administrator every server has, an administrator and its API key, made the way the admin API makes them, then cached for the servlet. */
    @BeforeAll
    static void userAndKey() throws Exception
    {
        TestServer.start();
        Properties admin = new Properties();
        admin.setProperty("userName", "admin");
        admin.put("group", 1L);
        admin.setProperty("password", "Admin@pass1");
        AuthUtil.createUserAccount(MickeyLiteUtil.constructAddUserDO(admin));
        Properties user = new Properties();
        user.setProperty("userName", "apitester");
        user.put("group", 2L);
        user.setProperty("password", "Api@tester1");
        DataObject userDO = MickeyLiteUtil.constructAddUserDO(user);
        AuthUtil.createUserAccount(userDO);
        Long userId = (Long) userDO.getFirstValue("AaaLogin", "USER_ID");
        apiKey = new APIKeyGenerator().generateAPIKey(userId, -1L);
        UserCacheUtil.getInstance().loadOpManagerAPICache();
    }

    private static JSONObject error(String[] answer)
    {
        return new JSONObject(answer[1].trim()).getJSONObject("error");
    }

    @Test
    void unknownOperationIsRefused() throws Exception
    {
        String[] answer = TestServer.http("GET", "/api/json/plugin/noSuchOperation?apiKey=" + apiKey, null, null);
        assertEquals(5002, error(answer).getInt("code"));
    }

    @Test
    void unknownOrMissingKeyIsRefused() throws Exception
    {
        assertEquals(5000, error(TestServer.http("GET", "/api/json/plugin/getProbes?apiKey=nosuchkey", null, null)).getInt("code"));
        assertEquals(5000, error(TestServer.http("GET", "/api/json/plugin/getProbes", null, null)).getInt("code"));
    }

    /**
     * J10 behind the licence check: with no licence the edition is unknown, the API cache is not loaded, and even
     * a key made through the program's own code is refused before any operation runs or is audited.
     */
    @Test
    void keyIsRefusedWhileTheLicenceIsRefused() throws Exception
    {
        assertEquals(5000, error(TestServer.http("GET", "/api/json/plugin/getPluginData?apiKey=" + apiKey, null, null)).getInt("code"));
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT 1 FROM APIAccessAudit WHERE OPERATIONNAME = 'getPluginData'")) {
            assertFalse(rs.next());
        }
    }
}
