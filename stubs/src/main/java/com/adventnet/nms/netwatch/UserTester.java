// Stand-in for the host framework's status-poll tester interface (com.adventnet.nms.netwatch.UserTester):
// a class named as a managed object's tester gives its status (a severity, or -1 to leave it as it is).
package com.adventnet.nms.netwatch;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;

public interface UserTester
{
    int test(ManagedObject mo, TopoAPI topoapi);
}
