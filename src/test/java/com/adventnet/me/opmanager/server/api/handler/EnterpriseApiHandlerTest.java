/*
 * Runs the central and probe operations through ApiCall.run and checks the results: a probe's
 * auto-download setting read back from ProbeUpgradeDetails, the errors for a missing setting and
 * for a probe with nothing to download, and the connection check when no central server is set.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J9 central/probe API, run as the API servlet runs an operation once its key is accepted. */
class EnterpriseApiHandlerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
    }

    @Test
    void probeAutoDownloadSettingIsSaved() throws Exception
    {
        // autoDownload is sent as the string "false", and the stored column should hold boolean
        // false.
        ApiCall.run("POST", null, "/enterprise", "saveUpgradeSettings", "probeID", "1100001", "autoDownload", "false");
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT AUTODOWNLOAD FROM ProbeUpgradeDetails WHERE PROBEID=1100001")) {
            // No setup here inserts this probe's row, so the save itself must have created it.
            assertTrue(rs.next());
            assertFalse(rs.getBoolean(1));
        }
    }

    @Test
    void missingSettingsAndUnknownProbeAreErrors() throws Exception
    {
        // Without autoDownload, the save answers error 5000.
        assertEquals(5000, new JSONObject(ApiCall.run("POST", null, "/enterprise", "saveUpgradeSettings", "probeID", "1100001")).getJSONObject("error").getInt("code"));
        // a probe never given a pack has nothing to download again
        assertEquals(5000, new JSONObject(ApiCall.run("POST", null, "/enterprise", "retryPPMDownload", "probeID", "1100002")).getJSONObject("error").getInt("code"));
    }

    @Test
    void noCentralServerSetMeansNoConnection() throws Exception
    {
        // No central server has been configured here, so the check cannot connect.
        JSONObject answer = new JSONObject(ApiCall.run("GET", null, "/enterprise", "testCentralConnection"));
        assertFalse(answer.getBoolean("connCheck"));
        // A failed check carries no dataObj key.
        assertFalse(answer.has("dataObj"));
    }
}
