/*
 * Checks the plugin operations after seeding two probe rows and placing one plugin's details
 * straight into the parser's map. The cache is reloaded after the insert, so that getProbes sees
 * the new rows. getPluginData answers a plugin's module list as JSON, an empty array for an
 * unknown plugin, and error 5003 when no pluginName is given.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.calvodex.opmanager.server.plugin.PluginXmlParser;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J10: the plugin operations answer the probes the server knows and the plugin details the parser holds. */
class PluginApiResponseHandlerTest
{
    @Test
    void probesAndPluginDetails() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Two probes with distinct names, both of which getProbes must list.
            st.executeUpdate("insert into RegionalServerInfo (STARTID, NAME, DISPLAYNAME) values (1960001, 'plug-probe-east', 'East'), (1960002, 'plug-probe-west', 'West')");
        }
        // Reloads the cache after the insert, so getProbes answers with the new rows.
        OpmeeHandler.getInstance().reInitializeCache();
        String probes = ApiCall.run("GET", null, "/plugin", "getProbes");
        assertTrue(probes.contains("\"NAME\":\"plug-probe-east\"") && probes.contains("\"NAME\":\"plug-probe-west\""), probes);

        // a plugin's modules as the parser reads them from the plugin-details file
        Properties data = new Properties();
        // One data entry naming a table; it is placed under the module key "Inventory".
        data.setProperty("type", "table");
        data.setProperty("value", "PluginIntegration");
        Properties module = new Properties();
        module.put("Inventory", List.of(data));
        // getInstance is called before getAllPluginDetails, so the parser exists before its map is
        // changed.
        PluginXmlParser.getInstance();
        // Puts the module list into the map that getPluginData reads, under the plugin name
        // plugtest.
        PluginXmlParser.getAllPluginDetails().put("plugtest", List.of(module));
        JSONArray details = new JSONArray(ApiCall.run("GET", null, "/plugin", "getPluginData", "pluginName", "plugtest"));
        // The path is: first module, then its Inventory list, then the first entry's value.
        assertEquals("PluginIntegration", details.getJSONObject(0).getJSONArray("Inventory").getJSONObject(0).getString("value"));
        // An unknown plugin name answers an empty JSON array.
        assertEquals("[]", ApiCall.run("GET", null, "/plugin", "getPluginData", "pluginName", "noplugin").trim());
        assertEquals(5003, new JSONObject(ApiCall.run("GET", null, "/plugin", "getPluginData")).getJSONObject("error").getInt("code"));
    }
}
