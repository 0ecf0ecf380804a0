// Stand-in for the host framework's SocketUtil: the address the server's listeners bind to (the server
// parameter SERVER_BIND_ADDRESS, all addresses when unset).
package com.adventnet.nms.util;

public class SocketUtil
{
    public static String getServerHost()
    {
        String host = NmsUtil.getParameter("SERVER_BIND_ADDRESS");
        return host == null || host.trim().isEmpty() ? "0.0.0.0" : host.trim();
    }
}
