// Stand-in for the host framework's ICMP ping (com.adventnet.nms.util.Ping): whether the address answers within the
// timeout (seconds; 0 takes the default of 1 s), through InetAddress.isReachable.
package com.adventnet.nms.util;

import java.net.InetAddress;

public class Ping
{
    public static boolean ping(String address, int timeoutSeconds)
    {
        try {
            return InetAddress.getByName(address).isReachable(1000 * (timeoutSeconds > 0 ? timeoutSeconds : 1));
        } catch (Exception e) {
            return false;
        }
    }
}
