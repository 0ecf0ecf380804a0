// Stand-in for the host framework's NetWatchUtil: the domain of an address and the name the
// topology gives a device (its name, lower case, qualified with the domain when it has none).
package com.adventnet.nms.util;

import java.net.InetAddress;

public class NetWatchUtil
{
    /** The domain part of the address's host name (after its first dot), or null. */
    public static String getDomainName(String ipAddress)
    {
        if (ipAddress == null) {
            return null;
        }
        try {
            String host = InetAddress.getByName(ipAddress).getCanonicalHostName();
            int dot = host.indexOf('.');
            if (dot > 0 && !Character.isDigit(host.charAt(0))) {
                return host.substring(dot + 1);
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("NetWatchUtil: cannot resolve " + ipAddress, e);
        }
        return null;
    }

    /** name in lower case; a name without dots (not an address) gets ".domain" when a domain is given. */
    public static String getRealName(String name, String domain)
    {
        if (name == null) {
            return null;
        }
        String realName = name.trim().toLowerCase();
        boolean isAddress = realName.matches("[0-9.]+") || realName.contains(":");
        if (!isAddress && realName.indexOf('.') == -1 && domain != null && !domain.trim().isEmpty()) {
            realName = realName + "." + domain.trim().toLowerCase();
        }
        return realName;
    }
}
