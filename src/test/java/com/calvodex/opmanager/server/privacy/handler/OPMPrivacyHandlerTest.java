package com.calvodex.opmanager.server.privacy.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J31: the privacy API's lookup of personal data in a module, through the operation declared for it. */
class OPMPrivacyHandlerTest
{
    static String apiKey;

    @BeforeAll
    static void profileAndKey() throws Exception
    {
        TestServer.start();
        Properties user = new Properties();
        user.setProperty("userName", "upkeepprivacy");
        user.put("group", 1L);
        user.setProperty("password", "Privacy@pass1");
        DataObject userDO = MickeyLiteUtil.constructAddUserDO(user);
        AuthUtil.createUserAccount(userDO);
        apiKey = new APIKeyGenerator().generateAPIKey((Long) userDO.getFirstValue("AaaLogin", "USER_ID"), -1L);
        UserCacheUtil.getInstance().loadOpManagerAPICache();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO DiscoveryProfile (PROFILEID, PROFILENAME, USERNAME) VALUES (1500003, 'upkeep-profile', 'upkeep.owner') ON CONFLICT DO NOTHING");
            st.executeUpdate("INSERT INTO DiscoveryAdditionalParams (PROFILEID, EMAIL) VALUES (1500003, 'upkeep.owner@example.com') ON CONFLICT DO NOTHING");
        }
    }

    private static JSONArray data(String query) throws Exception
    {
        String[] answer = TestServer.http("GET", "/api/json/privacy/getModuleData?apiKey=" + apiKey + "&" + query, null, null);
        JSONObject json = new JSONObject(answer[1].trim());
        assertEquals(true, json.has("data"), answer[0] + " " + answer[1]);
        return json.getJSONArray("data");
    }

    @Test
    void discoveryProfileOfTheMailAddressIsListed() throws Exception
    {
        JSONArray found = data("moduleName=discoveryProfile&piiType=emailId&piiSearchStr=upkeep.owner@example.com");
        assertEquals(1, found.length(), found.toString());
        JSONObject profile = found.getJSONObject(0);
        assertEquals("upkeep-profile", profile.getString("name"));
        assertEquals("upkeep.owner@example.com", profile.getJSONArray("columnList").getJSONObject(0).getString("colVal"));
    }

    @Test
    void otherMailAddressFindsNothing() throws Exception
    {
        assertEquals(0, data("moduleName=discoveryProfile&piiType=emailId&piiSearchStr=nobody.upkeep@example.com").length());
    }
}
