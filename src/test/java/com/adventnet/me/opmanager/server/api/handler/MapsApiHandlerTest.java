/*
 * Calls the maps operations through ApiCall on a started TestServer. It checks that settings
 * written by one call come back from another, that layer-2 maps put straight into the database are
 * listed and drawn, and that bad input is answered with an error code. Written settings persist in
 * the server between calls. The layer-2 test seeds LAYER2CONFIGURATION and LAYER2MAPPING by SQL
 * before asking for them.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J8 maps, run as the API servlet runs an operation once its key is accepted. */
class MapsApiHandlerTest
{
    /**
     * Runs once before any test, because the ApiCall operations below need the server up.
     */
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
    }

    private static int errorCode(String text)
    {
        // A body without an error object makes getJSONObject throw, so a call that unexpectedly
        // succeeds fails here instead of returning a code.
        return new JSONObject(text).getJSONObject("error").getInt("code");
    }

    @Test
    void layer2MapKeepsItsLayout() throws Exception
    {
        // The radius is sent as the string 120, and the read below expects it back as the same
        // string.
        ApiCall.run("POST", null, "/maps", "updateLayer2VisualProps", "mapName", "apitest_1100001", "layOut", "RadialTree", "radialRadius", "120");
        JSONObject props = new JSONObject(ApiCall.run("GET", null, "/maps", "getLayer2VisualProps", "mapName", "apitest_1100001"));
        assertEquals("RadialTree", props.getString("layOut"));
        assertEquals("120", props.getString("radialRadius"));
    }

    /** The layer-2 maps made are listed, and a map's last run is answered as drawn. */
    @Test
    void layer2MapsListedAndDrawn() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Two maps, 1100011 and 1100012, are added, but only apil2-a gets a mapping row. Its
            // drawn map should therefore hold exactly one link.
            st.executeUpdate("insert into LAYER2CONFIGURATION (MAPID, MAPNAME, SEEDDEVICE, SCHEDULEINTERVAL, LASTUPDATED) values (1100011, 'apil2-a', '127.110.0.1', 1, 0), (1100012, 'apil2-b', '127.110.1.1', 1, 0)");
            st.executeUpdate("insert into LAYER2MAPPING (MAPID, FROMNODEADDRESS, ENDNODEADDRESS, LEVEL) values (1100011, '127.110.0.1', '127.110.0.2', 1)");
        }
        String maps = ApiCall.run("GET", null, "/maps", "getLayer2Maps");
        // The raw answer is matched by substring, so the test does not depend on how the list is
        // nested. The answer is also the failure message.
        assertTrue(maps.contains("\"mapName\":\"apil2-a\"") && maps.contains("\"mapName\":\"apil2-b\""), maps);
        JSONObject drawn = new JSONObject(ApiCall.run("GET", null, "/discovery", "getDiscoveredLayer2Map", "mapName", "apil2-a"));
        assertEquals(1, drawn.getJSONArray("links").length(), drawn.toString());
    }

    @Test
    void mapWidgetKeepsItsSettings() throws Exception
    {
        // Widget 1100001 is also used by the refusal test, which sends it with no view and no map
        // type.
        ApiCall.run("POST", null, "/maps", "updateMapProperties", "widgetID", "1100001", "selectedView", "Google_Map.netmap", "mapType", "satellite");
        JSONObject props = new JSONObject(ApiCall.run("GET", null, "/maps", "getMapProperties", "widgetID", "1100001"));
        assertEquals("satellite", props.getJSONObject("mapProperties").getString("mapType"));
        // an embedded view reads the same settings through the embed API
        JSONObject embedded = new JSONObject(ApiCall.run("GET", null, "/embed", "getMapProperties", "widgetID", "1100001"));
        assertEquals("satellite", embedded.getJSONObject("mapProperties").getString("mapType"));
    }

    @Test
    void badLayoutsAndMissingViewAreRefused() throws Exception
    {
        // Spiral is refused with 5009, and so is a RadialTree radius of 0.
        assertEquals(5009, errorCode(ApiCall.run("POST", null, "/maps", "updateLayer2VisualProps", "mapName", "apitest_1100002", "layOut", "Spiral")));
        assertEquals(5009, errorCode(ApiCall.run("POST", null, "/maps", "updateLayer2VisualProps", "mapName", "apitest_1100002", "layOut", "RadialTree", "radialRadius", "0")));
        // No call in this file writes map apitest_1100002 successfully, so reading its properties
        // is expected to give 5187.
        assertEquals(5187, errorCode(ApiCall.run("GET", null, "/maps", "getLayer2VisualProps", "mapName", "apitest_1100002")));
        // Only widgetID is sent, and the answer is expected to carry 5003.
        assertEquals(5003, errorCode(ApiCall.run("POST", null, "/maps", "updateMapProperties", "widgetID", "1100001")));
    }
}
