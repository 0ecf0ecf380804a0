/*
 * Saves pass-through sign-on details through the SingleSignonUtil singleton and checks four
 * things. Saving turns sign-on on. The details read back in plain form, while the stored service
 * password differs from what was given. A connection test with no reachable directory returns the
 * failure key. Disabling turns sign-on off again.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The pass-through (Windows) sign-on settings and their connection test. */
class PassThroughSSOSettingsTest
{
    @Test
    void settingsAreKeptWithTheServicePasswordEncodedAndTestedAgainstTheDirectory() throws Exception
    {
        TestServer.start();
        SingleSignonUtil sso = SingleSignonUtil.getInstance();
        Map<String, String> details = new HashMap<>();
        details.put("jespa.bindstr", "dc1.corp.example");
        details.put("jespa.service.acctname", "opm$@corp.example");
        details.put("jespa.service.password", "Svc#Pass1");
        sso.saveDetails(details);
        assertTrue(sso.isSSOEnabled());
        assertTrue(sso.isSSODetailsUpdated());

        Map<String, String> read = sso.getDetails();
        assertEquals("Svc#Pass1", read.get("jespa.service.password"));
        assertEquals("dc1.corp.example", read.get("jespa.bindstr"));
        // getDetails leaves out the isEnabled flag, which is read through isSSOEnabled instead.
        assertFalse(read.containsKey("isEnabled"));
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT CONFIG_VALUE FROM PassthroughConfiguration WHERE CONFIG_KEY='jespa.service.password'")) {
            assertTrue(rs.next());
            // The database row holds a value that differs from the given password, yet getDetails
            // returned the given one, so reading undoes the encoding that saving applied.
            assertNotEquals("Svc#Pass1", rs.getString(1));
        }

        // No directory's login module is reachable here: the test reports the failure text.
        assertEquals("webclient.usermanagement.passthrough.test.failed", sso.testAuthentication(read));

        sso.disableSingleSignon();
        assertFalse(sso.isSSOEnabled());
    }
}
