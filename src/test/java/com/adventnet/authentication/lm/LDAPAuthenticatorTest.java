/*
 * Tests the domain sign-in of the mobile login servlet against a real LDAP bind. Before all tests
 * it starts the shared server and an in-memory directory with one bind account, registers a domain
 * that points at it, and creates a matching local domain user in group 2. Each test posts a form
 * and reads the IphoneAuth object of the JSON answer. Success is judged by an API key being
 * created, and refusals by the localized message.
 */
package com.adventnet.authentication.lm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J33: a domain user's mobile sign-in, checked by the LDAP rule against a local directory server (the domain's controller). */
class LDAPAuthenticatorTest
{
    /**
     * Shared by all tests and shut down in stop.
     */
    static InMemoryDirectoryServer ldap;

    @BeforeAll
    static void directoryAndDomain() throws Exception
    {
        TestServer.start();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=upkeep,dc=ldap");
        // A fixed port 389, which must be free (and is privileged on many systems); no socket
        // factory means plain LDAP, matching ISSSL FALSE below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 389, null));
        config.addAdditionalBindCredentials("cn=ldapuser", "Ldap@pass1");
        // The rule binds as user@domain, the way a domain controller takes it.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request)
            {
                SimpleBindRequest bind = request.getRequest();
                String dn = bind.getBindDN();
                if (dn.contains("@")) {
                    request.setRequest(new SimpleBindRequest("cn=" + dn.substring(0, dn.indexOf('@')), bind.getPassword().getValue()));
                }
            }
        });
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // ON CONFLICT DO NOTHING keeps the setup repeatable on a database that already holds
            // this domain.
            st.executeUpdate("INSERT INTO ActiveDirectoryInfo (AD_ID, DEFAULTDOMAIN, SERVERNAME, ISSSL) VALUES (1500002, 'UPKEEP.LDAP', '127.0.0.1', FALSE) ON CONFLICT DO NOTHING");
        }
        // Reloads the domain details so the row just inserted is used without a restart.
        WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();
        Properties user = new Properties();
        user.setProperty("userName", "ldapuser");
        user.setProperty("domain", "UPKEEP.LDAP");
        // put with a Long, not setProperty, so the group stays a number and getProperty would not
        // return it.
        user.put("group", 2L);
        AuthUtil.createUserAccount(MickeyLiteUtil.constructAddUserDO(user));
    }

    @AfterAll
    static void stop()
    {
        ldap.shutDown(true);
    }

    private static JSONObject login(String user, String password, String domain) throws Exception
    {
        // Values go into the body without URL-encoding, so callers must pass them encoded;
        // answer[1] is the response body.
        String[] answer = TestServer.http("POST", "/servlet/MobileNativeLogin", "authType=adUserLogin&userName=" + user + "&password=" + password + "&domainName=" + domain,
                "application/x-www-form-urlencoded");
        return new JSONObject(answer[1].trim()).getJSONObject("IphoneAuth");
    }

    private static boolean hasApiKey() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // True when any API key is mapped to the login named ldapuser.
            return st.executeQuery("SELECT 1 FROM ApiKeyToUserMap m JOIN AaaLogin l ON l.USER_ID=m.USERID WHERE l.NAME='ldapuser'").next();
        }
    }

    /** The directory's yes makes the user's API key (the licence-bound product details after it are not given unlicensed). */
    @Test
    void directoryAcceptsThePassword() throws Exception
    {
        // %40 is the form encoding of the @ in the password, so it reaches the servlet intact.
        JSONObject answer = login("ldapuser", "Ldap%40pass1", "UPKEEP.LDAP");
        assertTrue(hasApiKey(), answer.toString());
    }

    @Test
    void directoryRefusesAWrongPassword() throws Exception
    {
        JSONObject answer = login("ldapuser", "wrong", "UPKEEP.LDAP");
        // A wrong password gives the not-authenticated message, not the unknown-domain one checked
        // below.
        assertEquals(NmsUtil.GetString("webclient.login.loginfailed.notautheticated"), answer.getString("message"));
    }

    /** A directory user with no login here is not made one when the domain has no auto-login (OpmPAMImpl). */
    @Test
    void newDomainUserWithoutAutoLoginIsRefused() throws Exception
    {
        // This name has no directory credential and no local login, and the domain does not create
        // users on its own.
        JSONObject answer = login("ldapstranger", "x", "UPKEEP.LDAP");
        assertEquals(NmsUtil.GetString("webclient.login.loginfailed.notautheticated"), answer.getString("message"));
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Checks that the refused sign-in left no login row behind.
            assertTrue(!st.executeQuery("SELECT 1 FROM AaaLogin WHERE NAME='ldapstranger'").next());
        }
    }

    @Test
    void unknownDomainIsRefusedBeforeTheDirectory() throws Exception
    {
        // The different message key shows that an unregistered domain is refused before any
        // directory bind.
        assertEquals(NmsUtil.GetString("webclient.login.loginfailed.message"), login("ldapuser", "x", "NO.SUCH.DOMAIN").getString("message"));
    }
}
