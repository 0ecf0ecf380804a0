package com.adventnet.me.opmanager.server.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * IPv4 address arithmetic of discovery: the host addresses of a network (an address and its mask)
 * and the addresses of a range.
 */
public class CIDRCalculator
{
    private long network = 0;
    private long broadcast = 0;

    public CIDRCalculator()
    {
    }

    public CIDRCalculator(String ipAddress, String netMask)
    {
        long ip = toLong(ipAddress);
        long mask = toLong(netMask);
        network = ip & mask;
        broadcast = network | (~mask & 0xFFFFFFFFL);
    }

    /** The first host address of the network (the network address itself for a /31 or /32). */
    public String getStartingIP()
    {
        return toIP(broadcast - network > 1 ? network + 1 : network);
    }

    /** The last host address of the network (the broadcast address itself for a /31 or /32). */
    public String getFinalIP()
    {
        return toIP(broadcast - network > 1 ? broadcast - 1 : broadcast);
    }

    /** The number of addresses from fromIP to toIP, both included; 0 when toIP comes before fromIP. */
    public int checkIP(String fromIP, String toIP)
    {
        long count = toLong(toIP) - toLong(fromIP) + 1;
        return count > 0 ? (int) Math.min(count, Integer.MAX_VALUE) : 0;
    }

    /** count addresses from startIP on. */
    public List getDevicesList(String startIP, int count)
    {
        List devices = new ArrayList();
        long ip = toLong(startIP);
        for (int i = 0; i < count && ip + i <= 0xFFFFFFFFL; i++)
        {
            devices.add(toIP(ip + i));
        }
        return devices;
    }

    private static long toLong(String ip)
    {
        String[] parts = ip.trim().split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++)
        {
            value = (value << 8) | (Integer.parseInt(parts[i]) & 0xFF);
        }
        return value;
    }

    private static String toIP(long value)
    {
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
