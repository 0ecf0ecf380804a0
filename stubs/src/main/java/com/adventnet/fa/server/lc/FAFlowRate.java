// Stand-in for the firewall-analysis product's log-rate collector (com.adventnet.fa.server.lc.FAFlowRate): the
// length of the window its incoming/processed log counts (FAFlowRate table) are taken over.
package com.adventnet.fa.server.lc;

public class FAFlowRate
{
    private static FAFlowRate instance = null;

    public static synchronized FAFlowRate getInstance()
    {
        if (instance == null) {
            instance = new FAFlowRate();
        }
        return instance;
    }

    /** Five minutes, in milliseconds. */
    public long getTimeInterval()
    {
        return 5 * 60 * 1000L;
    }
}
