// Stand-in for the address-management add-on's switch port mapper helper (a sibling product, not
// installed here): it holds no scanned switch or port.
package com.adventnet.netutils.spm.util;

public class SPMUtil
{
    public static int getScannedSwitchCount() { return 0; }

    public static int getNoOfPorts() { return 0; }

    public static int addedPortCount() { return 0; }

    /** Removes the devices (comma separated names) from the add-on's switches: it holds none. */
    public static void deleteSwitchFromOpUtils(String switchNames) { }

    /** Whether the switch (address or name) is already in the add-on: it holds none. */
    public static boolean isExist(String ipAddress, String switchName) { return false; }
}
