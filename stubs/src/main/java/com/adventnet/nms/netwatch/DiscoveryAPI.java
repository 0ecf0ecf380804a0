// Stand-in for the host framework's discovery module API (com.adventnet.nms.netwatch.DiscoveryAPI): its discovery log.
package com.adventnet.nms.netwatch;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoveryAPI
{
    private static final Logger LOG = Logger.getLogger("nms.DISCOVERY");

    public static void println(String message)
    {
        LOG.log(Level.INFO, message);
    }

    /** A message of the given level (1 the most important). */
    public static void println(int level, String message)
    {
        LOG.log(level <= 1 ? Level.INFO : Level.FINE, message);
    }
}
