// Stand-in for the host framework's start-up utility (com.adventnet.start.StartupUtil): the web server port
// of the server installed under a home directory (this server's WEBSERVER_PORT setting).
package com.adventnet.start;

import com.adventnet.nms.util.NmsUtil;

public class StartupUtil
{
    public static String getServerPort(String serverHome)
    {
        return NmsUtil.getWebServerPort();
    }
}
