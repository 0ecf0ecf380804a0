// Stand-in for the host framework's NmsLogMgr: the named server logs, written through java.util.logging.
package com.adventnet.nms.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each named log writes to the java.util.logging logger "nms." plus its name. log sends levels up
 * to 1 as INFO and higher levels as FINE, and fail logs WARNING with the throwable.
 */
public class NmsLogMgr
{
    public static final NmsLogMgr TOPOERR = new NmsLogMgr("TOPOERR"), NOTIFICATION = new NmsLogMgr("NOTIFICATION"),
            EVENTUSER = new NmsLogMgr("EVENTUSER"), EVENTERR = new NmsLogMgr("EVENTERR"), OPMMISC = new NmsLogMgr("OPMMISC"),
            CONFIG = new NmsLogMgr("CONFIG"), MISCERR = new NmsLogMgr("MISCERR"), MISCUSER = new NmsLogMgr("MISCUSER"),
            MONITORS = new NmsLogMgr("MONITORS"), MAPERR = new NmsLogMgr("MAPERR"), MAPUSER = new NmsLogMgr("MAPUSER");

    private final Logger logger;

    private NmsLogMgr(String name)
    {
        logger = Logger.getLogger("nms." + name);
    }

    public static void init()
    {
    }

    public void log(String message, int level)
    {
        logger.log(level <= 1 ? Level.INFO : Level.FINE, message);
    }

    public void fail(String message, Throwable t)
    {
        logger.log(Level.WARNING, message, t);
    }
}
