// Stand-in for the host application framework's logs: APPLNOUT and APPLNERR (the host's named log
// users, like NmsLogMgr's).
package com.adventnet.nms.applnfw.services.server;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class ApplnLogManager
{
    public static final LogUser APPLNOUT = orDefault(LogMgr.getLogUser("APPLNOUT"));
    public static final LogUser APPLNERR = orDefault(LogMgr.getLogUser("APPLNERR"));

    private static LogUser orDefault(LogUser user)
    {
        return user != null ? user : new DefaultLogUser("APPLN", 3, null);
    }
}
