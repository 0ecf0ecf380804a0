// Stand-in for the host framework's topology session (com.adventnet.nms.fe.topo.TopoSessionBean): topology
// operations on behalf of a user, done through the registered TopoAPI.
package com.adventnet.nms.fe.topo;

import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

public class TopoSessionBean
{
    public boolean deleteObjectAndSubElements(String userName, String objectName) throws java.rmi.RemoteException
    {
        return ((TopoAPI) NmsUtil.getAPI("TopoAPI")).deleteObjectAndSubElements(objectName);
    }
}
