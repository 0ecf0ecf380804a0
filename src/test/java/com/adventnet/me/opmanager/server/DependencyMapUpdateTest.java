/*
 * Checks the uplink dependency upkeep. Two devices are added through TopoAPI, the child naming the
 * parent as its dependent. One updateUplinkDependency run must then write a TYPEID 1 parent/child
 * row for the pair and a last run time in dependency configuration 1.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import testsupport.TestServer;

/** The dependency upkeep started with the server: uplink dependencies become parent/child pairs. */
class DependencyMapUpdateTest
{
    /**
     * The dependent is the parent device's name; an empty string marks a device with no uplink.
     */
    private static OpManagerObject device(String name, String ip, String dependent)
    {
        OpManagerObject mo = new OpManagerObject();
        mo.setName(name);
        mo.setIpAddress(ip);
        mo.setDependent(dependent);
        return mo;
    }

    @Test
    void uplinkDependenciesBecomeMappings() throws Exception
    {
        TestServer.start();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topoAPI.addObject(device("core-rtr.dep", "127.62.0.1", ""));
        topoAPI.addObject(device("srv1.dep", "127.62.0.11", "core-rtr.dep"));
        long parent = topoAPI.getByName("core-rtr.dep").getMoID();
        long child = topoAPI.getByName("srv1.dep").getMoID();

        DependencyMapUpdate update = DependencyMapUpdate.getInstance();
        // DependencyMapObject is an inner class, so it is built on the update instance; the run
        // happens on the test thread.
        update.updateUplinkDependency(update.new DependencyMapObject("updateUplinkDependency", 0, 86400000L));

        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The row for the child must name the parent's MO id as its parent.
            ResultSet rs = st.executeQuery("SELECT PARENTMOID FROM DEPENDENCYMAPPING WHERE TYPEID=1 AND CHILDMOID=" + child);
            assertTrue(rs.next(), "no uplink mapping");
            assertEquals(parent, rs.getLong(1));
            rs = st.executeQuery("SELECT LASTEXECUTIONTIME FROM DEPENDENCYCONFIGURATIONS WHERE ID=1");
            // The uplink task's run time must be stored as a positive value.
            assertTrue(rs.next() && rs.getLong(1) > 0, "the run time of the uplink task was not kept");
        }
    }
}
