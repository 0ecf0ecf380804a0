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

    // The probes' share of the add-on's rows: none, as it is not installed.
    public java.util.List getObjectsForProbe(String probeName, String tableName, String columnName) { return new java.util.ArrayList(); }

    public void addDeviceToProbeMap(String resourceId, String probeName) { }

    public void removeDevicesFromProbeMap(Long[] deviceIds) { }
}
