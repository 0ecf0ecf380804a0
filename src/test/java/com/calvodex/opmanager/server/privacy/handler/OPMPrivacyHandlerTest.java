/*
 * Seeds one discovery profile with a mail address, then calls the privacy endpoint's getModuleData
 * operation through ApiCall and reads the data array from its JSON answer. Both inserts use ON
 * CONFLICT DO NOTHING, so starting again on the same database keeps a single profile, which the
 * count of one in the first test relies on.
 */
package com.calvodex.opmanager.server.privacy.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.api.ApiCall;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J31: the privacy API's lookup of personal data in a module, through the operation declared for it (run past the API key check, which refuses every key unlicensed). */
class OPMPrivacyHandlerTest
{
    @BeforeAll
    static void profile() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO DiscoveryProfile (PROFILEID, PROFILENAME, USERNAME) VALUES (1500003, 'upkeep-profile', 'upkeep.owner') ON CONFLICT DO NOTHING");
            st.executeUpdate("INSERT INTO DiscoveryAdditionalParams (PROFILEID, EMAIL) VALUES (1500003, 'upkeep.owner@example.com') ON CONFLICT DO NOTHING");
        }
    }

    private static JSONArray data(String email) throws Exception
    {
        // After the operation name, the arguments are given as name-value pairs: the module, the
        // personal-data type and the searched address.
        String answer = ApiCall.run("GET", null, "/privacy", "getModuleData", "moduleName", "discoveryProfile", "piiType", "emailId", "piiSearchStr", email);
        return new JSONObject(answer.trim()).getJSONArray("data");
    }

    @Test
    void discoveryProfileOfTheMailAddressIsListed() throws Exception
    {
        JSONArray found = data("upkeep.owner@example.com");
        assertEquals(1, found.length(), found.toString());
        JSONObject profile = found.getJSONObject(0);
        assertEquals("upkeep-profile", profile.getString("name"));
        // The matched value comes back as colVal in the first entry of the profile's columnList.
        assertEquals("upkeep.owner@example.com", profile.getJSONArray("columnList").getJSONObject(0).getString("colVal"));
    }

    @Test
    void otherMailAddressFindsNothing() throws Exception
    {
        // An address that belongs to no profile gives an empty data array rather than an error.
        assertEquals(0, data("nobody.upkeep@example.com").length());
    }
}
