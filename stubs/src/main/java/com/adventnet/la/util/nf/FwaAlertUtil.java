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

    /** Records whether the notification of the alert (by its entity) failed. */
    public void updateNotificationStatus(Properties alertProps, boolean failed)
    {
        String entity = alertProps.getProperty("entity");
        if (entity != null) {
            notified.put(entity, !failed);
        }
    }
}
