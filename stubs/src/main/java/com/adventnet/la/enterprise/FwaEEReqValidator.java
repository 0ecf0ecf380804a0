// Stand-in for the firewall-analyzer enterprise request validator (a sibling product, not installed
// here): no request is taken over by it, so processReq always answers false.
package com.adventnet.la.enterprise;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FwaEEReqValidator
{
    private static final FwaEEReqValidator INSTANCE = new FwaEEReqValidator();

    public static FwaEEReqValidator getInstance() { return INSTANCE; }

    public boolean processReq(HttpServletRequest request, HttpServletResponse response) { return false; }
}
