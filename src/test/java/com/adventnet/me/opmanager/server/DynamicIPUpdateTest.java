/*
 * Checks the per-device step of the dynamic IP update. Two devices are added with the same stored
 * address and different DNS names, and the private updateIpAddress method is invoked on each
 * through reflection. The address is then read back from the TopoObject table. A resolvable name
 * must replace the stored address with the resolved one, and a name that does not resolve must
 * leave it unchanged. The devices are added once for the whole class, so both tests depend on that
 * setup.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * J31: the dynamic IP update that the start schedules, run once on devices the test made (its per-device step,
 * so that the other tests' devices are not re-resolved).
 */
class DynamicIPUpdateTest
{
    static TopoAPI topo;

    @BeforeAll
    static void devices() throws Exception
    {
        TestServer.start();
        topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        add("upkeep-dynip-1", 1500011L, "localhost");
        // A name under the reserved .invalid domain, so resolving it fails.
        add("upkeep-dynip-2", 1500012L, "upkeep-no-such-host.invalid");
    }

    private static void add(String name, long moid, String dnsName)
    {
        OpManagerObject mo = new OpManagerObject();
        mo.setName(name);
        mo.setMoID(moid);
        mo.setIpAddress("127.255.0.9");
        mo.setDnsName(dnsName);
        mo.setPollUsingIPAddress("false");
        topo.addObject(mo, false, true);
    }

    private static String updateAndRead(String name) throws Exception
    {
        Method step = DynamicIPUpdate.class.getDeclaredMethod("updateIpAddress", OpManagerObject.class, String.class);
        step.setAccessible(true);
        // The device is checked out of the topology store before the call. The result is then read
        // from the database, not from the object, so the test sees only what the step persisted.
        step.invoke(DynamicIPUpdate.getInstance(), topo.checkOut(name), name);
        try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement("SELECT IPADDRESS FROM TopoObject WHERE NAME=?")) {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            // The device row is assumed to exist; the result of next() is not checked.
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void addressFollowsTheDnsName() throws Exception
    {
        assertEquals(InetAddress.getByName("localhost").getHostAddress(), updateAndRead("upkeep-dynip-1"));
    }

    @Test
    void unresolvedNameKeepsTheAddress() throws Exception
    {
        assertEquals("127.255.0.9", updateAndRead("upkeep-dynip-2"));
    }
}
