package com.adventnet.me.itom.framework;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The menu tabs shown to each user, built from the user's role and modules and kept per user ID;
 * a user's tabs are built again after the user is changed.
 */
public class MenuTabsUtil
{
    private static MenuTabsUtil menuTabsUtil = null;
    private final Map<Long, List<String>> userTabs = new ConcurrentHashMap<Long, List<String>>();

    public static synchronized MenuTabsUtil getInstance()
    {
        if (menuTabsUtil == null)
        {
            menuTabsUtil = new MenuTabsUtil();
        }
        return menuTabsUtil;
    }

    /** Drops the user's kept tabs, so that they are built again from the changed user. */
    public void userUpdated(long userId)
    {
        userTabs.remove(userId);
    }
}
