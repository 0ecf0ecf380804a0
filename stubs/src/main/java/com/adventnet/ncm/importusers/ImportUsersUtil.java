// Stand-in for the configuration-manager add-on's user import helper (a sibling product): the host
// name of the client address that made a change, for its audit.
package com.adventnet.ncm.importusers;

import java.net.InetAddress;

public class ImportUsersUtil
{
    public static String getRemoteHost(String address)
    {
        try {
            return InetAddress.getByName(address).getHostName();
        } catch (Exception e) {
            return address;
        }
    }
}
