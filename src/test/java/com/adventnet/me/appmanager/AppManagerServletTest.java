package com.adventnet.me.appmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The plug-in sync servlet (conf/web.xml): the plug-in's auth token is checked, and a sync needs the plug-in's own token. */
class AppManagerServletTest
{
    private static String post(String query, String token) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "/servlet/AppManagerServlet?" + query).openConnection();
        c.setRequestMethod("POST");
        if (token != null) {
            c.setRequestProperty("APM_AUTHTOKEN", token);
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void syncRefusedWithoutValidToken() throws Exception
    {
        assertTrue(post("action=initiateSync", null).contains("SyncResult=false"));
        assertEquals("INIT_SYNC_FAILURE", AppManagerAuthUtil.apmSyncStatus);
        assertTrue(post("action=initiateSync", "not-the-key").contains("invalid authToken"));
        assertFalse(AppManagerAuthUtil.isAuthTokenBasedAPMPlugin);
        assertTrue(post("action=initiateSync&apm_key=k", null).contains("older version"));

        // The server's key for the plug-in passes; the plug-in itself (not installed) has made no token.
        String body = post("action=initiateSync", PluginFrameworkUtil.getInstance().getCommunicationKey(AppManagerAuthUtil.APM_PLUGIN_KEY));
        assertTrue(body.contains("Authtoken is not generated in APM Plugin"), body);
        assertTrue(AppManagerAuthUtil.isAuthTokenBasedAPMPlugin);
        assertEquals("INIT_SYNC_FAILURE", AppManagerAuthUtil.apmSyncStatus);
    }
}
