// Stand-in for the host application-discovery framework's ResourceTypeIfc: a check that tells whether a
// target runs a given kind of service (resource type).
package com.adventnet.nms.applnfw.discovery.server;

import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;

public interface ResourceTypeIfc
{
    boolean checkResourceType(DiscoveryInfo discInfo, int timeout);
}
