// Stand-in for the configuration-manager enterprise edition helper (a sibling product, not installed
// here): no valid installation, no enterprise edition, so no request is one for a probe of it.
package com.adventnet.ncm.ncmee;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMEEUtil
{
    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance() { return INSTANCE; }

    public boolean isValidInstallation() { return false; }

    public boolean isEnterpriseEdition() { return false; }

    public boolean isRequestForProbe(HttpServletRequest request, HttpServletResponse response) { return false; }

    public void handleProbeRequest(HttpServletRequest request, HttpServletResponse response) { }
}
