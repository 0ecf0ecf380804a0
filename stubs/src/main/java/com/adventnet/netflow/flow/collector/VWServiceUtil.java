// Stand-in for the flow analyzer's columnar-store service (com.adventnet.netflow.flow.collector.VWServiceUtil):
// this server keeps flows in its own database, not in the columnar store.
package com.adventnet.netflow.flow.collector;

public class VWServiceUtil
{
    public static boolean isVWDB()
    {
        return false;
    }
}
