/*
 * Drives the SAML assertion consumer servlet with responses signed by a throwaway identity
 * provider. A once-per-class setup makes an RSA key and certificate with the JDK keytool, stores
 * that certificate and the identity provider's entity id as the only SAML settings row, and adds
 * two CORP-domain logins, one active and one expired. signedResponse builds and signs each
 * response and open posts it as a form. The tests then check either the session cookie through the
 * sign-on ticket servlet or the test-connection results ITOMSAMLUtil keeps.
 */
package com.adventnet.me.itom.framework.usermgmnt.saml.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil;
import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil.TestConnectionStatus;
import com.adventnet.nms.util.NmsUtil;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** SAML responses to the response servlet of conf/web.xml, signed with an identity provider key the test made. */
class SamlResponseServletTest
{
    /**
     * Base URL of the running test server; every response also names it as its audience.
     */
    private static String base;
    /**
     * Set once by identityProvider and used to sign every response; cert is the one the settings
     * row stores, so signatures made with key verify.
     */
    private static PrivateKey key;
    private static X509Certificate cert;

    @BeforeAll
    static void identityProvider() throws Exception
    {
        base = TestServer.start();
        File dir = Files.createTempDirectory("idp").toFile();
        File store = new File(dir, "idp.p12");
        // keytool writes a 2048-bit RSA pair valid for two days into a PKCS12 store; the error
        // stream is merged so a single read drains all of its output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
            "-alias", "idp", "-dname", "CN=idp", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1")
            .redirectErrorStream(true).start();
        // Reading the output before waitFor keeps the tool from stalling on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret1".toCharArray());
        }
        key = (PrivateKey) ks.getKey("idp", "secret1".toCharArray());
        cert = (X509Certificate) ks.getCertificate("idp");

        try (Connection c = TestServer.db()) {
            c.createStatement().execute("DELETE FROM ITOMSAMLSettings");
            // Nothing listens on port 1, where the login and logout URLs point; the certificate is
            // stored as Base64 of its DER encoding.
            PreparedStatement ps = c.prepareStatement("INSERT INTO ITOMSAMLSettings (ENABLED, IDPLOGOUTURL, IDPENTITYID, IDPLOGINURL, IDPCERTIFICATE) VALUES (TRUE, ?, 'urn:test:idp', ?, ?)");
            ps.setString(1, "http://127.0.0.1:1/slo");
            ps.setString(2, "http://127.0.0.1:1/sso");
            ps.setString(3, Base64.getEncoder().encodeToString(cert.getEncoded()));
            ps.executeUpdate();
            // Both users are in domain CORP, while the tests send the domain in lower case, so the
            // assertions expect the domain match to ignore case.
            c.createStatement().execute("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (4711, 'jdoe', 'CORP'), (4712, 'jroe', 'CORP')");
            // 4712 is EXPIRED, which the first test expects to be refused a ticket.
            c.createStatement().execute("INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (4711, 'ACTIVE'), (4712, 'EXPIRED')");
        }
    }

    /** An active user is signed in to the web session and gets a sign-on ticket; an expired one is not signed in. */
    @Test
    void loginSignsAnActiveUserInToTheWebSession() throws Exception
    {
        assertEquals(200, ticketAfterLogin("corp\\jdoe"), "the signed-in user gets a sign-on ticket");
        assertEquals(401, ticketAfterLogin("corp\\jroe"), "an expired user is refused");
    }

    /**
     * Logs in through the ACS with no RelayState, expects a 302, then asks for a sign-on ticket
     * with the new session cookie and gives back that request's status code.
     */
    private static int ticketAfterLogin(String nameId) throws Exception
    {
        String acs = base + "/SamlResponseServlet";
        HttpURLConnection conn = open(acs, null, signedResponse(acs, base, nameId, key, cert));
        assertEquals(302, conn.getResponseCode());
        // Keeps only the name=value part of the cookie the login set, dropping its attributes, so
        // the ticket request carries the new session.
        String cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
        // The central flag is saved, forced on only for the ticket request, and restored in
        // finally so later tests see its old value.
        boolean central = NmsUtil.isRMMCentral;
        try {
            NmsUtil.isRMMCentral = true;
            HttpURLConnection ticket = (HttpURLConnection) new URL(base + "/GetSSOTicket").openConnection();
            ticket.setRequestMethod("POST");
            ticket.setRequestProperty("Cookie", cookie);
            return ticket.getResponseCode();
        } finally {
            NmsUtil.isRMMCentral = central;
        }
    }

    @Test
    void testConnectionChecksTheResponseAndTheAccount() throws Exception
    {
        String acs = base + "/SamlResponseServlet";
        Map<String, Map<String, TestConnectionStatus>> data;

        // Replacing the name after signing breaks the signature, so the servlet still redirects
        // but records the response check, and the summary, as failed.
        String tampered = signedResponse(acs, base, "corp\\jdoe", key, cert).replace("corp\\jdoe", "corp\\root");
        assertEquals(302, open(acs, "testConnection", tampered).getResponseCode());
        data = ITOMSAMLUtil.getInstance().getTestConnectionData();
        assertEquals(TestConnectionStatus.FAILED, data.get("summary").get("status"));
        assertEquals(TestConnectionStatus.FAILED, data.get("loginResults").get("samlResponse"), "a changed response is refused");

        // A valid signature for a name with no login: the response passes, user validation fails,
        // and so does the summary.
        assertEquals(302, open(acs, "testConnection", signedResponse(acs, base, "corp\\nobody", key, cert)).getResponseCode());
        data = ITOMSAMLUtil.getInstance().getTestConnectionData();
        assertEquals(TestConnectionStatus.SUCCESS, data.get("loginResults").get("samlResponse"));
        assertEquals(TestConnectionStatus.FAILED, data.get("loginResults").get("userValidation"), "no such login");
        assertEquals(TestConnectionStatus.FAILED, data.get("summary").get("status"));

        HttpURLConnection conn = open(acs, "testConnection", signedResponse(acs, base, "corp\\jdoe", key, cert));
        assertEquals(302, conn.getResponseCode());
        // A passing check hands on to the logout request with testConnection=true.
        assertTrue(conn.getHeaderField("Location").endsWith("/sso_logoutreq?testConnection=true"), conn.getHeaderField("Location"));
        data = ITOMSAMLUtil.getInstance().getTestConnectionData();
        assertEquals(TestConnectionStatus.SUCCESS, data.get("loginResults").get("userValidation"));
        assertEquals(TestConnectionStatus.SUCCESS, data.get("summary").get("status"));
    }

    private static String signedResponse(String acs, String sp, String nameId, PrivateKey key, X509Certificate cert) throws Exception
    {
        // Truncated to whole seconds, Instant.toString prints no fraction, so every timestamp is a
        // plain ISO-8601 UTC value.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String later = now.plus(5, ChronoUnit.MINUTES).toString();
        // Response and assertion ids are prefixed with an underscore and a letter because XML ids
        // may not begin with a digit. The assertion is valid from one minute before now to five
        // minutes after, with the ACS URL as destination and recipient and the server base as
        // audience.
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
            + " ID=\"_r" + System.nanoTime() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + acs + "\">"
            + "<saml:Issuer>urn:test:idp</saml:Issuer>"
            + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
            + "<saml:Assertion ID=\"_a" + System.nanoTime() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
            + "<saml:Issuer>urn:test:idp</saml:Issuer>"
            + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + nameId + "</saml:NameID>"
            + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
            + "<saml:SubjectConfirmationData NotOnOrAfter=\"" + later + "\" Recipient=\"" + acs + "\"/></saml:SubjectConfirmation></saml:Subject>"
            + "<saml:Conditions NotBefore=\"" + now.minus(1, ChronoUnit.MINUTES) + "\" NotOnOrAfter=\"" + later + "\">"
            + "<saml:AudienceRestriction><saml:Audience>" + sp + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
            + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"_s1\"><saml:AuthnContext>"
            + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef>"
            + "</saml:AuthnContext></saml:AuthnStatement></saml:Assertion></samlp:Response>";
        // Signs the parsed document with key, using RSA-SHA256 and a SHA-256 digest, so any later
        // change to the text fails verification.
        return Util.addSign(Util.loadXML(xml), key, cert, Constants.RSA_SHA256, Constants.SHA256);
    }

    private static HttpURLConnection open(String url, String relayState, String xml) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so callers can assert the 302 and read its Location and
        // Set-Cookie headers.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The form carries the optional RelayState first, then the Base64 of the UTF-8 XML,
        // URL-encoded because Base64 can contain +, / and =.
        String body = (relayState == null ? "" : "RelayState=" + relayState + "&") + "SAMLResponse="
            + URLEncoder.encode(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        // The reply is not read here; callers get it through getResponseCode, which completes the
        // request.
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return c;
    }
}
