// Stand-in for the host framework's topology front end (com.adventnet.nms.fe.topo.TopoFE): hands out the topology
// session; the front end is up once the TopoAPI is registered.
package com.adventnet.nms.fe.topo;

import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.util.NmsUtil;

public class TopoFE
{
    private static final TopoSessionBean SESSION = new TopoSessionBean();

    public static TopoSessionBean getTopoSession() throws ModuleNotInitializedException
    {
        if (NmsUtil.getAPI("TopoAPI") == null) {
            throw new ModuleNotInitializedException("Topology module not initialized");
        }
        return SESSION;
    }
}
