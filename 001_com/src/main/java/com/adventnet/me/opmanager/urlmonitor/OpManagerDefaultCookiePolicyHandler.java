package com.adventnet.me.opmanager.urlmonitor;

import HTTPClient.Cookie;
import HTTPClient.CookiePolicyHandler;
import HTTPClient.RoRequest;
import HTTPClient.RoResponse;

/**
 * The cookie policy of the server's own HTTP requests: every cookie a site sets is kept and sent
 * back, without asking.
 */
public class OpManagerDefaultCookiePolicyHandler implements CookiePolicyHandler
{
    public boolean acceptCookie(Cookie cookie, RoRequest req, RoResponse resp)
    {
        return true;
    }

    public boolean sendCookie(Cookie cookie, RoRequest req)
    {
        return true;
    }
}
