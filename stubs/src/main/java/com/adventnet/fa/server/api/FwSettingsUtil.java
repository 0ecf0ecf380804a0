// Stand-in for the firewall-analysis product's settings helper (com.adventnet.fa.server.api.FwSettingsUtil, a
// sibling product, not installed): no availability alert or archived file of it is given to any user.
package com.adventnet.fa.server.api;

public class FwSettingsUtil
{
    private static final FwSettingsUtil INSTANCE = new FwSettingsUtil();

    public static FwSettingsUtil getInstance() { return INSTANCE; }

    public boolean isAuthorisedFWAvailAlert(long userID, String alertID) { return false; }

    public boolean isAuthorisedArchivedFile(long userID, String fileName) { return false; }
}
