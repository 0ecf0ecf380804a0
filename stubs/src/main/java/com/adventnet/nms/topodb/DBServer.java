// Stand-in for the host framework's DBServer: the server's topology database (topodb), the TopoAPI the start
// registers as "TopoAPI" (one is made and registered if the start has not registered one yet).
package com.adventnet.nms.topodb;

import com.adventnet.nms.util.NmsUtil;

public class DBServer
{
    public static TopoAPI topodb = topology();

    /** The host's discovery found-filters, which make a discovered node the managed object to add. */
    public static FoundFilterList filterList = new FoundFilterList();

    /** The host's object access: comapi.comtorel reads topology objects by name. */
    public static final ComAPI comapi = new ComAPI();

    public static class ComAPI
    {
        public final ComToRel comtorel = new ComToRel();
    }

    public static class ComToRel
    {
        /** The device of that name, or null when there is none or it is no OpManager device. */
        public com.adventnet.me.opmanager.topodb.OpManagerObject getOpManagerObject(String name)
        {
            ManagedObject mo = name == null ? null : topodb.getByName(name);
            return mo instanceof com.adventnet.me.opmanager.topodb.OpManagerObject ? (com.adventnet.me.opmanager.topodb.OpManagerObject) mo : null;
        }
    }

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
