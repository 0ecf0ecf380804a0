// Stand-in for the firewall-analyzer add-on's alert helper (com.adventnet.la.util.nf.FwaAlertUtil, a sibling
// product). The add-on is not installed: it keeps the notification status it is told of, nothing more.
package com.adventnet.la.util.nf;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class FwaAlertUtil
{
    private static FwaAlertUtil instance = new FwaAlertUtil();
    private final ConcurrentHashMap<String, Boolean> notified = new ConcurrentHashMap<String, Boolean>();

    public static FwaAlertUtil getInstance()
    {
        return instance;
    }

    /** No alert profile of the add-on is given to any user. */
    public boolean isAuthorisedAlertProfile(long userID, String profileID) { return false; }

    public boolean isAuthorisedProfileID(long userID, String profileID, String profileType) { return false; }

    /** Records whether the notification of the alert (by its entity) failed. */
    public void updateNotificationStatus(Properties alertProps, boolean failed)
    {
        String entity = alertProps.getProperty("entity");
        if (entity != null) {
            notified.put(entity, !failed);
        }
    }
}
