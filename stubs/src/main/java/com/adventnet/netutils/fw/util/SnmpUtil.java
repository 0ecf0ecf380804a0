// Stand-in for the address-management add-on's SNMP helper (a sibling product, not installed here): its
// bridge-MIB switch check. Without the add-on no device is taken for a switch.
package com.adventnet.netutils.fw.util;

import java.util.Hashtable;

public class SnmpUtil
{
    /** SNMP v3: whether the device answers the bridge MIB with the given v3 settings. */
    public static boolean getIsSwitch(int port, int retries, int timeout, Hashtable snmpV3Settings)
    {
        return false;
    }

    /** SNMP v1/v2c: whether the device answers the bridge MIB with the given community. */
    public static boolean getIsSwitch(String deviceName, String community, int port, int timeout, int retries, int version)
    {
        return false;
    }
}
