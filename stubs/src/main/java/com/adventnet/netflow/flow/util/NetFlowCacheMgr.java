// Stand-in for the flow analyzer's cache (a sibling product, not installed): it knows no autonomous
// systems.
package com.adventnet.netflow.flow.util;

import java.util.List;

public class NetFlowCacheMgr
{
    private static final NetFlowCacheMgr INSTANCE = new NetFlowCacheMgr();

    public static NetFlowCacheMgr getSingletonInstance() { return INSTANCE; }

    public List getASInfo(int asNumber) { return null; }
}
