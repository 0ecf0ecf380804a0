// Stand-in for the address-management add-on's licence manager (a sibling product): the add-on is
// not licensed (no remaining days, not enabled, every limit counted as exceeded).
package com.adventnet.netutils.fw;

public class OpUtilsLicenseManager
{
    public static long getIPAMAddonRemainingDays() { return 0; }

    public static boolean isOpUtilsAddOnEnabled() { return false; }

    public static boolean isBWMLicenseExceeded() { return true; }

    public static boolean isCFMLicenseExceeded() { return true; }

    public static boolean isNWMLicenseExceeded() { return true; }

    public static boolean isSPMLicenceExceeded() { return true; }
}
