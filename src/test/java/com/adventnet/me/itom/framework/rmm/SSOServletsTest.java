/*
 * Checks the two sign-on ticket servlets on the started server. The static RMM central flag is
 * switched off and on during the test and restored in finally, so later tests see its original
 * value. A ticket is issued only on an RMM central with a signed-in user. A stored ticket is
 * accepted once, and an expired one is refused.
 */
package com.adventnet.me.itom.framework.rmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.ads.fw.servlet.GetSSOTicket;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The sign-on servlets of conf/web.xml, on the started server. */
class SSOServletsTest
{
    private static final String FORM = "application/x-www-form-urlencoded";

    @Test
    void ticketServletsAnswerOnlyOnRMMCentral() throws Exception
    {
        TestServer.start();
        boolean central = NmsUtil.isRMMCentral;
        try {
            NmsUtil.isRMMCentral = false;
            String[] r = TestServer.http("POST", "/GetSSOTicket", "", FORM);
            assertEquals("200", r[0]);
            // Off an RMM central the servlet answers 200 with an empty body.
            assertEquals("", r[1]);

            NmsUtil.isRMMCentral = true;
            assertEquals("401", TestServer.http("POST", "/GetSSOTicket", "", FORM)[0], "no signed-in user, no ticket");

            // Each ticket is stored as the user name and an expiry time in milliseconds; T1 is
            // valid for another minute and T2 expired one millisecond ago.
            ITOMCacheUtil.getInstance().put(GetSSOTicket.TICKET_CACHE, "T1", new Object[] {"jdoe", System.currentTimeMillis() + 60000});
            ITOMCacheUtil.getInstance().put(GetSSOTicket.TICKET_CACHE, "T2", new Object[] {"jdoe", System.currentTimeMillis() - 1});
            r = TestServer.http("POST", "/HSKeyAuthenticator", "ticket=T1", FORM);
            assertEquals("200", r[0]);
            assertTrue(r[1].contains("\"userName\":\"jdoe\""), r[1]);
            // The second use of T1 is refused, so a ticket is removed when it is first accepted.
            assertEquals("401", TestServer.http("POST", "/HSKeyAuthenticator", "ticket=T1", FORM)[0], "a ticket is good once");
            assertEquals("401", TestServer.http("POST", "/HSKeyAuthenticator", "ticket=T2", FORM)[0], "expired ticket");
        } finally {
            NmsUtil.isRMMCentral = central;
        }
    }
}
