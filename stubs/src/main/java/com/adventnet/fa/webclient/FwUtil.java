// Stand-in for the firewall-analysis product's web-client helper (a sibling product, not installed):
// no user is limited to some firewalls, so every user sees all of them ("1=1"), and no device group
// narrows them.
package com.adventnet.fa.webclient;

public class FwUtil
{
    public static String getUserDevice(Object userID) { return "1=1"; }

    /** The user's restricted-access mode: none. */
    public static String getRAMode(String userID) { return null; }

    public static String getDeviceGroupRids(String userID, Object deviceGroup) { return null; }

    public static String getI18nTimeValue(String duration) { return duration; }
}
