// Stand-in for the host framework's IPv6 helper (com.adventnet.nms.util.IPv6UtilManager): tells IPv6
// addresses apart and gives the netmask that covers an address and its network address.
package com.adventnet.nms.util;

import java.net.Inet6Address;
import java.net.InetAddress;

public class IPv6UtilManager
{
    private static final IPv6UtilManager util = new IPv6UtilManager();

    public static IPv6UtilManager getIpv6Util()
    {
        return util;
    }

    public boolean isIpv6Address(String address)
    {
        if (address == null || address.indexOf(':') < 0) {
            return false;
        }
        try {
            return InetAddress.getByName(address) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    /** The mask of the bits the address and its network address share, in IPv6 text form. */
    public String getNetMask(String address, String networkAddress)
    {
        try {
            byte[] a = InetAddress.getByName(address).getAddress();
            byte[] n = InetAddress.getByName(networkAddress).getAddress();
            byte[] mask = new byte[a.length];
            boolean same = true;
            for (int bit = 0; bit < a.length * 8 && same; bit++) {
                int i = bit / 8, m = 0x80 >> (bit % 8);
                same = (a[i] & m) == (n[i] & m);
                if (same) {
                    mask[i] |= m;
                }
            }
            return InetAddress.getByAddress(mask).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
