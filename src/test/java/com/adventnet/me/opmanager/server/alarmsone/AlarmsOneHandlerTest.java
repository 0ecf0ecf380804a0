package com.adventnet.me.opmanager.server.alarmsone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * Cloud alert service integration with no service set up here: the stored key is shown masked, its status is kept,
 * and a request to the service gives the code's connection error.
 */
class AlarmsOneHandlerTest
{
    @BeforeAll
    static void key() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db()) {
            c.createStatement().executeUpdate("INSERT INTO AlarmsOneDetails (AO_APIKEY, AO_APPKEY, AO_STATUS, AO_USER_EMAIL, OAUTH_SUPPORTED, SYNC_STATUS) VALUES ('upkeep2-ao-key', 'upkeep2-app', 0, 'ops@example.com', 'false', 'false')");
        }
    }

    @Test
    void storedKeyMaskedAndStatusKept() throws Exception
    {
        AlarmsOneHandler handler = AlarmsOneHandler.getInstance();
        Properties shown = handler.getAlarmsOneDetails("OpManager");
        assertEquals("CCC2A716CF87DE820B40262637A409D72B11061A60", shown.getProperty("AO_APIKEY"));
        assertNull(shown.getProperty("aoSignupUrl"));
        assertEquals("upkeep2-ao-key", handler.checkAOPseudoKey("CC31****2496"));
        assertEquals("other-key", handler.checkAOPseudoKey("other-key"));

        handler.parseIntegration("upkeep2-ao-key", 1);
        assertTrue(AlarmsOneConstants.isAOIntegEnabled);
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("SELECT AO_STATUS FROM AlarmsOneDetails WHERE AO_APIKEY='upkeep2-ao-key'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void requestWithoutServiceFails()
    {
        Exception e = assertThrows(Exception.class, () -> AlarmsOneHandler.getInstance().syncToAlarmsOne(new org.json.JSONArray()));
        assertEquals("webclient.admin.alarmsone.connection.failure", e.getMessage());
    }
}
