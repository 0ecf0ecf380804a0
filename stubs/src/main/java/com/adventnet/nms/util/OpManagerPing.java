// Stand-in for the host framework's ping of monitored devices (com.adventnet.nms.util.OpManagerPing): whether the
// address answers, as Ping does with its default timeout.
package com.adventnet.nms.util;

public class OpManagerPing
{
    public static boolean ping(String address)
    {
        return Ping.ping(address, 0);
    }
}
