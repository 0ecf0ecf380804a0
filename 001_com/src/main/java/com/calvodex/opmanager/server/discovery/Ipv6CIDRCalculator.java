package com.calvodex.opmanager.server.discovery;

import java.math.BigInteger;
import java.net.InetAddress;

/**
 * The IPv6 addresses of a discovery: a range (from, to) or a network (address and prefix length).
 * The addresses differ only in their interface-ID bits: initialize() gives the low 63 bits of the
 * first address (as a long), how many addresses there are, and how many bits the interface ID has.
 */
public class Ipv6CIDRCalculator
{
    private String fromIP;
    private String toIP;
    private int maskBit = -1;
    private long startIp;
    private long deviceCount;
    private int interfaceIDBits;

    public Ipv6CIDRCalculator(String fromIP, String toIP)
    {
        this.fromIP = fromIP;
        this.toIP = toIP;
    }

    public Ipv6CIDRCalculator(String fromIP, int maskBit)
    {
        this.fromIP = fromIP;
        this.maskBit = maskBit;
    }

    public void initialize() throws Exception
    {
        BigInteger from = new BigInteger(1, InetAddress.getByName(fromIP).getAddress());
        BigInteger first;
        BigInteger count;
        if (maskBit >= 0)
        {
            interfaceIDBits = 128 - maskBit;
            BigInteger hostMask = BigInteger.ONE.shiftLeft(interfaceIDBits).subtract(BigInteger.ONE);
            first = from.andNot(hostMask);
            count = hostMask.add(BigInteger.ONE);
        }
        else
        {
            BigInteger to = new BigInteger(1, InetAddress.getByName(toIP).getAddress());
            interfaceIDBits = from.xor(to).bitLength();
            first = from;
            count = to.subtract(from).add(BigInteger.ONE).max(BigInteger.ZERO);
        }
        BigInteger longMax = BigInteger.valueOf(Long.MAX_VALUE);
        startIp = first.and(longMax).longValue();
        deviceCount = count.min(longMax).longValue();
    }

    public long getStartIp() { return startIp; }
    public long getDeviceCount() { return deviceCount; }
    public int getInterfaceIDBitsCount() { return interfaceIDBits; }
}
