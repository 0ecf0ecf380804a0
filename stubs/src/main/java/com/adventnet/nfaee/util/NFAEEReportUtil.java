// Stand-in for the flow-analyzer enterprise report forwarder (a sibling product, not installed here):
// nothing is forwarded to a collector, so every request goes on to be handled locally (true).
package com.adventnet.nfaee.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NFAEEReportUtil
{
    private static final NFAEEReportUtil INSTANCE = new NFAEEReportUtil();

    public static NFAEEReportUtil getInstance() { return INSTANCE; }

    public boolean handleCSRequest(HttpServletRequest request, HttpServletResponse response, boolean isAPI) { return true; }

    public boolean handleCSRequest(HttpServletRequest request, HttpServletResponse response) { return true; }

    public void replicateConf(HttpServletRequest request, HttpServletResponse response) { }
}
