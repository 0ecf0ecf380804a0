/*
 * Adds a network through the registered TopoAPI and expects its address and mask to appear among
 * the plugin's discovered subnets, carried there by the topology listener.
 */
package com.adventnet.oputils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import org.junit.jupiter.api.Test;
import testsupport.TestServer;

/** A network added to the topology reaches the address-management add-on through the registered listener. */
class PluginTopoObserverTest
{
    @Test
    void addedNetworkIsHandedToTheAddOn() throws Exception
    {
        TestServer.start();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topoAPI.addObject(new Network("127.77.3.0", "255.255.255.0"));
        // Each entry is an address and mask pair, matched field by field.
        assertTrue(PluginUtil.getDiscoveredSubnets().stream().anyMatch(s -> s[0].equals("127.77.3.0") && s[1].equals("255.255.255.0")));
    }
}
