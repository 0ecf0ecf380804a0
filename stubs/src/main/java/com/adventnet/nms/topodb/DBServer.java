// Stand-in for the host framework's DBServer: the server's topology database (topodb), the TopoAPI the start
// registers as "TopoAPI" (one is made and registered if the start has not registered one yet).
package com.adventnet.nms.topodb;

import com.adventnet.nms.util.NmsUtil;

public class DBServer
{
    public static TopoAPI topodb = topology();

    private static synchronized TopoAPI topology()
    {
        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if (api == null)
        {
            api = new TopoAPI();
            NmsUtil.setAPI("TopoAPI", api);
        }
        return api;
    }
}
