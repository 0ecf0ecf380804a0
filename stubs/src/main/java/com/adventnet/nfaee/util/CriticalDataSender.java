// Stand-in for the flow-analyzer enterprise edition's sender of urgent data from a collector to its reporting
// server (a sibling product, not installed here: there is no reporting server, so the data is only logged).
package com.adventnet.nfaee.util;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CriticalDataSender
{
    private static final CriticalDataSender INSTANCE = new CriticalDataSender();

    public static CriticalDataSender getInstance() { return INSTANCE; }

    public void informServer(Map data, String dataType, boolean wait)
    {
        Logger.getLogger(CriticalDataSender.class.getName()).log(Level.INFO, "No reporting server to inform of {0}: {1}", new Object[] {dataType, data});
    }
}
