package com.calvodex.opmanager.server.discovery;

import java.net.InetAddress;

/**
 * IPv6 address helpers of discovery.
 */
public class Ipv6Util
{
    public Ipv6Util()
    {
    }

    /** The text form of a 16-byte IPv6 address. */
    public String getIpv6AddressAsString(byte[] address) throws Exception
    {
        return InetAddress.getByAddress(address).getHostAddress();
    }
}
