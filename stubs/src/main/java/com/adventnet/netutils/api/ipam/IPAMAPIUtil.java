// Stand-in for the address-management add-on's IP address API helper (a sibling product, not
// installed here): it has scanned no subnet.
package com.adventnet.netutils.api.ipam;

public class IPAMAPIUtil
{
    public static int getScannedSubnetCount() { return 0; }

    public static int getTotalIPCount() { return 0; }

    public static boolean isNotNull(String value) { return value != null && !value.trim().isEmpty() && !value.equals("null"); }
}
