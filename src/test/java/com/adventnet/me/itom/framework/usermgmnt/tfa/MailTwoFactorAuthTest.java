/*
 * Checks two-factor sign-in by mail end to end. A local SMTP server captures mail, the product's
 * mail settings point at it, a new user gets a contact address, and mail TFA is turned on. The
 * password step and the two code submissions go through post() and share one session cookie. The
 * finally block turns TFA off, removes the contact row and stops the mail server.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.persistence.DataObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

import testsupport.TestServer;

/** Two-factor sign-in by mail: the code is mailed after the password passes, a wrong code is refused, the mailed one accepted. */
class MailTwoFactorAuthTest
{
    /** POSTs the form in the session of the cookie; {status, body, Set-Cookie, Location}. */
    private static String[] post(String path, String form, String cookie) throws Exception
    {
        // start() is called again only to get the base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        // For codes of 400 and above the error stream is read, since the input stream throws
        // there; a missing stream gives an empty body.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(code), body.trim(), c.getHeaderField("Set-Cookie"), c.getHeaderField("Location")};
    }

    @Test
    void mailedCodeIsAcceptedAndAWrongOneRefused() throws Exception
    {
        TestServer.start();
        // Mail is delivered on the SMTP server's own threads while the test thread polls, so a
        // CopyOnWriteArrayList is used; each entry is the recipient, a newline, then the raw
        // message.
        List<String> mails = new CopyOnWriteArrayList<String>();
        // Port 0 on the loopback address takes any free local port, later read with
        // getPortAllocated().
        SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).simpleMessageListener(new SimpleMessageListener() {
            public boolean accept(String from, String to) { return true; }
            public void deliver(String from, String to, InputStream data) throws java.io.IOException
            {
                mails.add(to + "\n" + new String(data.readAllBytes(), StandardCharsets.UTF_8));
            }
        }).build();
        smtp.start();
        // Points the product's mail settings at the capture server through the admin API, with an
        // empty mail password.
        ApiCall.runMultipart("POST", "/v2", "/admin", "ConfigureMailServerSettings", "mailservername", "127.0.0.1", "mailserverport", String.valueOf(smtp.getPortAllocated()),
                "emailid", "admin@example.com", "fromemailid", "opm@example.com", "timeout", "10", "mailpassword", "");
        Long userId = null;
        try {
            Properties user = new Properties();
            user.setProperty("userName", "tfauser1920001");
            user.put("group", 2L);
            user.setProperty("password", "Tfa@user1");
            DataObject userDO = MickeyLiteUtil.constructAddUserDO(user);
            AuthUtil.createUserAccount(userDO);
            // The new user's id is read back from the AaaLogin row of the DataObject after the
            // account is created.
            userId = (Long) userDO.getFirstValue("AaaLogin", "USER_ID");
            // The code is mailed to this ContactDetails address; the recipient check below relies
            // on it.
            try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement("INSERT INTO ContactDetails (USERID, EMAILID) VALUES (?, 'tfa1920001@example.com')")) {
                ps.setLong(1, userId);
                ps.executeUpdate();
            }
            // The user cache a licensed server loads at its start (UserCacheUtil); with the licence refused it stays empty.
            OpManagerAPICache cached = new OpManagerAPICache();
            cached.setUserId(userId);
            cached.setUserName("tfauser1920001");
            ITOMCacheUtil.getInstance().put("userIdcache", userId, cached);
            assertTrue(TFAUtil.configureTFA(TFAUtil.EMAIL, 0));

            // '@' in the password is sent as %40; the body two_factor_auth shows the password
            // passed and the second factor is pending.
            String[] signIn = post("/j_security_check", "j_username=tfauser1920001&j_password=Tfa%40user1", null);
            assertEquals("two_factor_auth", signIn[1], "the password passes, the sign-in waits for the second factor");
            String cookie = signIn[2].split(";")[0];
            // Delivery is asynchronous, so this waits up to 100 × 100 ms = 10 s for the first
            // mail.
            for (int i = 0; i < 100 && mails.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, mails.size());
            assertTrue(mails.get(0).startsWith("tfa1920001@example.com"), mails.get(0));
            // The code is taken as the six digits after "is " and before a period.
            Matcher m = Pattern.compile("is (\\d{6})\\.").matcher(mails.get(0));
            assertTrue(m.find(), mails.get(0));
            String code = m.group(1);

            // The wrong code is 111111, or 222222 when the real code happens to be 111111, so it
            // never equals the mailed one.
            String[] wrong = post("/two_factor_auth", "2factor_password=" + (code.equals("111111") ? "222222" : "111111"), cookie);
            assertEquals("302", wrong[0]);
            assertTrue(wrong[3].endsWith("/two_factor_auth?verification=failed"), wrong[3]);
            // The same cookie still works after the refusal, so a wrong code does not end the
            // pending sign-in.
            assertEquals("signed in", post("/two_factor_auth", "2factor_password=" + code, cookie)[1]);
        } finally {
            TFAUtil.disableTFA();
            try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement("DELETE FROM ContactDetails WHERE USERID = ?")) {
                // -1 is used when setup failed before the id was read.
                ps.setLong(1, userId == null ? -1L : userId);
                ps.executeUpdate();
            }
            smtp.stop();
        }
    }
}
