// Stand-in for the host framework's InitializeServer: (re)reads the server parameters (conf/serverparameters.conf).
package com.adventnet.nms.startnms;

import com.adventnet.nms.util.NmsUtil;

public class InitializeServer
{
    public static void setServerParams()
    {
        NmsUtil.readServerParams();
    }
}
