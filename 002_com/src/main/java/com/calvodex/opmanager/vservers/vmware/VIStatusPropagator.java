/*
 * Implements the UserTester hook by returning -1 from test for every managed object, ignoring both
 * arguments.
 */
package com.calvodex.opmanager.vservers.vmware;

import com.adventnet.nms.netwatch.UserTester;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;

public class VIStatusPropagator implements UserTester {

    @Override
    public int test(ManagedObject mo, TopoAPI topoapi) {
       return -1;
    }
}
