package com.adventnet.me.itom.framework.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * The client API's authentication provider (conf/web.xml): a request with no signed-in user and no key is refused
 * by the security layer before the API servlet, and the error report valve answers it as an authentication failure.
 */
class CustomAuthenticationProviderTest
{
    @Test
    void requestWithoutUserOrKeyIsRefusedBeforeTheServlet() throws Exception
    {
        // Without the provider the servlet itself answers an unknown path (5002).
        assertTrue(TestServer.http("GET", "/api/nosuch", null, null)[1].contains("<code>5002</code>"));
        String[] answer = TestServer.http("GET", "/client/api/nosuch", null, null);
        assertTrue(answer[1].contains("<code>5000</code>") && answer[1].contains("apikeynotavialable"), answer[1]);
        assertTrue(TestServer.http("GET", "/client/api/json/plugin/getProbes?apiKey=nosuchkey", null, null)[1].contains("authfailed"));
    }
}
