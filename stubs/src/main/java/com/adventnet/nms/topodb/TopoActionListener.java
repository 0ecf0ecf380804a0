// Stand-in for the host framework's topology listener interface: told of each object added to,
// updated in or deleted from the topology database.
package com.adventnet.nms.topodb;

import java.rmi.RemoteException;

public interface TopoActionListener
{
    void update(TopoNotificationEvent tne) throws RemoteException;
}
