// Stand-in for the flow analyzer add-on's NetFlowUtil: the add-on is not installed here, so it has no RADIUS users; its report type IDs.
package com.adventnet.netflow.flow.util;

public class NetFlowUtil
{
    public static boolean radiusUserEnabled = false;

    /** The add-on's router ids by device address: empty, the add-on is not installed. */
    public static final java.util.Map ipVsId = new java.util.HashMap();

    /** The IDs of the add-on's report types (the TYPEID of its NFAWidget rows). */
    public static final java.util.Map TYPENAME_VS_ID = new java.util.HashMap();

    static
    {
        String[] types = {"Device", "Interface", "Interface Group", "IP Group", "Wlc Device", "Across Collector Top Stats"};
        for (int i = 0; i < types.length; i++)
        {
            TYPENAME_VS_ID.put(types[i], Long.valueOf(i + 1));
        }
    }

    private static final NetFlowUtil INSTANCE = new NetFlowUtil();

    public static NetFlowUtil getInstance()
    {
        return INSTANCE;
    }

    /** Reloads the add-on's device cache after probes report devices; with no add-on there is nothing cached. */
    public void populateCache()
    {
    }
}
