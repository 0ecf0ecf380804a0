// Stand-in for the host framework's address helpers: name/address lookups and IPv4 network
// arithmetic (addresses as longs).
package com.adventnet.nms.util;

import java.net.InetAddress;

public class WatchUtil
{
    /** The address of a host name or address; null when it cannot be resolved. */
    public static String getIP(String host)
    {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** The host name of an address; the address itself when it has none. */
    public static String getDNSName(String ip)
    {
        try {
            return InetAddress.getByName(ip).getCanonicalHostName();
        } catch (Exception e) {
            return ip;
        }
    }

    public static long getAddrLong(String ip)
    {
        String[] p = ip.trim().split("\\.");
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (Long.parseLong(p[i]) & 0xff);
        }
        return v;
    }

    public static String convertAddr(long v)
    {
        return ((v >> 24) & 0xff) + "." + ((v >> 16) & 0xff) + "." + ((v >> 8) & 0xff) + "." + (v & 0xff);
    }

    /** The network address of the address under the mask. */
    public static String getNetAddr(String ip, String netmask)
    {
        return convertAddr(getAddrLong(ip) & getAddrLong(netmask));
    }

    /** The number of addresses the network holds under the mask. */
    public static long getNumIPs(String network, String netmask)
    {
        return (~getAddrLong(netmask) & 0xffffffffL) + 1;
    }
}
