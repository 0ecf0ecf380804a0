package com.adventnet.me.opmanager.urlmonitor;

import HTTPClient.CookiePolicyHandler;

/**
 * The cookie policy of the server's own HTTP requests: every cookie a site sets is kept and sent
 * back, without asking.
 */
public class OpManagerDefaultCookiePolicyHandler implements CookiePolicyHandler
{
}
