/*
 * Drives the map operations through ApiCall.run. A layer 2 map's layout is saved and read back by
 * map name, and a map widget's properties are saved and read back by widget ID through both /maps
 * and /embed. Bad input must be refused with specific codes, which errorCode pulls out of the
 * answer.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.api.ApiCall;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J8 maps, run as the API servlet runs an operation once its key is accepted. */
class MapsApiHandlerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
    }

    /**
     * Expects an answer holding an error object. On a success answer, getJSONObject throws a
     * JSONException, which fails the test.
     */
    private static int errorCode(String text)
    {
        return new JSONObject(text).getJSONObject("error").getInt("code");
    }

    @Test
    void layer2MapKeepsItsLayout() throws Exception
    {
        // radialRadius is sent together with the RadialTree layout.
        ApiCall.run("POST", null, "/maps", "updateLayer2VisualProps", "mapName", "apitest_1100001", "layOut", "RadialTree", "radialRadius", "120");
        JSONObject props = new JSONObject(ApiCall.run("GET", null, "/maps", "getLayer2VisualProps", "mapName", "apitest_1100001"));
        assertEquals("RadialTree", props.getString("layOut"));
        // The radius is sent as text and read back as the string "120".
        assertEquals("120", props.getString("radialRadius"));
    }

    @Test
    void mapWidgetKeepsItsSettings() throws Exception
    {
        // selectedView and mapType are stored under widget 1100001.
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
        // An unknown layout name and a radialRadius of 0 are both expected to answer 5009. A map
        // that was never saved (apitest_1100002) answers 5187 when read, and updateMapProperties
        // without its view settings answers 5003.
        assertEquals(5009, errorCode(ApiCall.run("POST", null, "/maps", "updateLayer2VisualProps", "mapName", "apitest_1100002", "layOut", "Spiral")));
        assertEquals(5009, errorCode(ApiCall.run("POST", null, "/maps", "updateLayer2VisualProps", "mapName", "apitest_1100002", "layOut", "RadialTree", "radialRadius", "0")));
        assertEquals(5187, errorCode(ApiCall.run("GET", null, "/maps", "getLayer2VisualProps", "mapName", "apitest_1100002")));
        assertEquals(5003, errorCode(ApiCall.run("POST", null, "/maps", "updateMapProperties", "widgetID", "1100001")));
    }
}
