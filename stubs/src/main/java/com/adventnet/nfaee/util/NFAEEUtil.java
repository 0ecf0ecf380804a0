// Stand-in for the flow-analyzer enterprise edition helper (a sibling product, not installed here):
// this server is no collector or reporting server of it and no enterprise edition.
package com.adventnet.nfaee.util;

public class NFAEEUtil
{
    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance() { return INSTANCE; }

    public boolean isCollectorServer() { return false; }

    public boolean isReportingServer() { return false; }

    public boolean isEnterpriseEdition() { return false; }

    /** The central server's user of a collector request: this server is no collector, so the user of the API key. */
    public Long getNFACentralUserIDInNFACollector(javax.servlet.http.HttpServletRequest request)
    {
        return com.adventnet.me.opmanager.server.api.APIUtil.getInstance().getUserId();
    }
}
