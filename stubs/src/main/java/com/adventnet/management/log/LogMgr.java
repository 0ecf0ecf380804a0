// Stand-in for the host framework's LogMgr: hands out the named log users (one per name).
package com.adventnet.management.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogMgr
{
    private static final Map<String, LogUser> users = new ConcurrentHashMap<>();

    public static final LogUser MISCUSER = getLogUser("MISCUSER");
    public static final LogUser MISCERR = getLogUser("MISCERR");

    public static LogUser getLogUser(String name)
    {
        return users.computeIfAbsent(name, n -> new DefaultLogUser(n, 3, null));
    }
}
