/*
 * Adds a device through the topology API and builds a rack named R1 that lists it. It then checks
 * the stored rack row, its device map row and the device's node flag. Finally it updates the rack
 * to delete the device and checks that the map row is gone. Both the add and the update are
 * asserted to return 0.
 */
package com.calvodex.opmanager.server.datacenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import testsupport.TestServer;

/** A rack added with its devices maps them; a later update moves a device out. */
class RackDevicesTest
{
    @Test
    void rackHoldsItsDevices() throws Exception
    {
        TestServer.start();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject dev = new OpManagerObject();
        dev.setName("srv1.rack");
        dev.setIpAddress("127.63.0.11");
        topoAPI.addObject(dev);
        // The device's MOID is read back by name so the rack's map row can be matched against it.
        long devId = topoAPI.getByName("srv1.rack").getMoID();

        Properties props = new Properties();
        props.setProperty("name", "R1");
        props.setProperty("rackLength", "42");
        // addedDevices is a JSON array of objects keyed by deviceName, so the device is named
        // rather than given by its ID.
        props.setProperty("addedDevices", "[{\"deviceName\":\"srv1.rack\"}]");
        assertEquals(0, DataCenterFactory.addObject("Rack", props));

        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The rack given the name R1 is looked up as R1_Rack and joined to its device map
            // rows.
            ResultSet rs = st.executeQuery("SELECT r.RACKLENGTH, m.DEVICEMOID FROM RackObject r JOIN RackToDeviceMap m ON m.RACKMOID=r.MOID WHERE r.NAME='R1_Rack'");
            assertTrue(rs.next(), "the device is not in the rack");
            assertEquals(42, rs.getInt(1));
            assertEquals(devId, rs.getLong(2));
            rs = st.executeQuery("SELECT ISNODE FROM TopoObject WHERE NAME='srv1.rack'");
            // ISNODE is read as a string and compared with the text true.
            assertTrue(rs.next() && "true".equals(rs.getString(1)), "the device is not stored as a node");
        }

        Properties update = new Properties();
        update.setProperty("name", "R1");
        // The update names the same rack and lists the device under deletedDevices, with no other
        // rack settings.
        update.setProperty("deletedDevices", "[{\"deviceName\":\"srv1.rack\"}]");
        assertEquals(0, DataCenterFactory.updateObject("Rack", update));
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            assertFalse(st.executeQuery("SELECT 1 FROM RackToDeviceMap WHERE DEVICEMOID=" + devId).next(), "the device stayed in the rack");
        }
    }
}
