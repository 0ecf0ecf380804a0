/*
 * Exercises the discovery API handler through ApiCall.run against the shared test server. A
 * fixture device is seeded once, and the tests then list it by category, search for it by display
 * name, check refusals, add devices from an address list and delete a business view. Two tests
 * also call Discovery and the ACI handler directly. The seeded device apitest-j3-1150001 is shared
 * by the listing, search and SDN tests, so its ManagedObject, TopoObject and OpManagerObject rows
 * must stay consistent. Other tests build their own objects on the database that TestServer
 * provides.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedGroupObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.sdn.ACIDBHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J3 devices and discovery, run as the API servlet runs an operation once its key is accepted. */
class RestAPIDiscoveryHandlerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
        // The deletes run before the inserts so the fixture can be seeded again on a database that
        // still holds rows from an earlier run.
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM ManagedObject WHERE MOID=1150001");
            st.executeUpdate("DELETE FROM TopoObject WHERE NAME='apitest-j3-1150001'");
            st.executeUpdate("DELETE FROM OpManagerObject WHERE NAME='apitest-j3-1150001'");
            st.executeUpdate("DELETE FROM CategoryDefinition WHERE CATEGORYID=1150001");
            st.executeUpdate("INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (1150001, 'ApiTestJ3Category')");
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE, STATUS) VALUES (1150001, 'apitest-j3-1150001', 'J3 Search Box', 'Linux', 1)");
            // The address stored here is the one that both the category listing and the SDN
            // details are checked against.
            st.executeUpdate("INSERT INTO TopoObject (NAME, IPADDRESS, ISNODE) VALUES ('apitest-j3-1150001', '127.115.0.1', 'true')");
            st.executeUpdate("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE) VALUES ('apitest-j3-1150001', 'ApiTestJ3Category', 'Linux')");
        }
    }

    @Test
    void listsTheDevicesOfACategory() throws Exception
    {
        // The category was stored as ApiTestJ3Category but is asked for in lower case, so the
        // lookup is expected to ignore case.
        JSONObject view = new JSONObject(ApiCall.run("GET", null, "/discovery", "getInfrastructureDetailsView", "categoryName", "apitestj3category"));
        // totalRecords comes back as a string, so it is compared with "1". A count of exactly one
        // means no other device carries this test category.
        assertEquals("1", view.getString("totalRecords"));
        JSONObject device = view.getJSONArray("getInfraDetailsView").getJSONObject(0);
        assertEquals("apitest-j3-1150001", device.getString("name"));
        assertEquals("127.115.0.1", device.getString("ipAddress"));
    }

    @Test
    void searchFindsTheDeviceByDisplayName() throws Exception
    {
        // The search text differs in case from the display name 'J3 Search Box'. The match returns
        // the device under its name, not its display name.
        JSONArray found = new JSONArray(ApiCall.run("GET", null, "/discovery", "doSearch", "searchString", "j3 search box", "type", "DEVICE"));
        assertEquals(1, found.length());
        assertEquals("apitest-j3-1150001", found.getJSONObject(0).getString("name"));
    }

    @Test
    void missingSearchStringAndUnknownCategoryAreRefused() throws Exception
    {
        // A doSearch without searchString is refused with 5003. An unknown category name gets 5011
        // rather than an empty list.
        assertEquals(5003, new JSONObject(ApiCall.run("GET", null, "/discovery", "doSearch", "type", "DEVICE")).getJSONObject("error").getInt("code"));
        assertEquals(5011, new JSONObject(ApiCall.run("GET", null, "/discovery", "getInfrastructureDetailsView", "categoryName", "NoSuchJ3Category")).getJSONObject("error").getInt("code"));
    }

    /** Devices added the way discovery adds them (a list of addresses): each gets its default interface, and the add is audited. */
    @Test
    void discoveredDevicesGetTheirDefaultInterface() throws Exception
    {
        // deviceName carries a comma-separated address list. The call answers with error code
        // 7008, yet the devices are still added, so the test goes on to wait for their rows.
        assertEquals(7008, new JSONObject(ApiCall.run("POST", null, "/discovery", "addDevice", "deviceName", "127.0.0.61,127.0.0.62", "netmask", "255.0.0.0"))
                .getJSONObject("error").getInt("code"));
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            String interfaces = "select count(*) from IpAddress where NAME in ('IF-127.0.0.61', 'IF-127.0.0.62') and PARENTNET = '127.0.0.0'";
            // Polls up to 100 times at 100 ms, about ten seconds, because the interface rows
            // appear after the call returns. The assertion after the loop reports the last count
            // if they never arrive.
            for (int i = 0; i < 100 && !count(st, interfaces).equals("2"); i++) {
                Thread.sleep(100);
            }
            assertEquals("2", count(st, interfaces));
            assertEquals("2", count(st, "select count(*) from OpManagerObject where NAME in ('127.0.0.61', '127.0.0.62') and POLLUSINGIPADDRESS = 'false'"));
            // least(count(*), 1) folds any number of matching audit rows into 1, so audit rows
            // left by earlier runs do not fail the check.
            assertEquals("1", count(st, "select least(count(*), 1) from OPMAudit where DESCRIPTION = 'webclient.audit.discoverdevice.initiated' and USERNAME = 'admin'"));
        }
    }

    /** A business view as the map maker makes it (its map, its group of devices), deleted through the API: map, group and membership go. */
    @Test
    void deletedBusinessViewLosesItsMapAndGroup() throws Exception
    {
        // Builds the view by hand: the device names the group, the map file is the label plus
        // _bview.netmap, and the group is the label plus _bv and lists the device.
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        MapAPI maps = (MapAPI) NmsUtil.getAPI("MapAPI");
        OpManagerObject device = new OpManagerObject();
        device.setName("apitest-j3-bv-dev");
        device.setIpAddress("127.0.0.63");
        device.setGroupNames(new String[] {"apitestbv_bv"});
        topo.addObject(device);
        Properties map = new Properties();
        map.setProperty("label", "apitestbv");
        maps.addMap("apitestbv_bview.netmap", map);
        ManagedGroupObject group = new ManagedGroupObject();
        group.setName("apitestbv_bv");
        group.setGroupNames(new String[] {"apitest-j3-bv-dev"});
        topo.addObject(group);
        // the view keeps its member over a restart, in the table the program reads it from
        assertEquals("apitest-j3-bv-dev", new TopoAPI().getByName("apitestbv_bv").getGroupNames()[0]);
        assertEquals(Arrays.asList("apitest-j3-bv-dev"), DeviceDetailsUtil.getDevicesInBusinessView("apitestbv_bv"));
        // Only the label apitestbv is passed; the handler finds the map and the group through
        // those two name patterns.
        assertTrue(ApiCall.run("POST", null, "/discovery", "deleteBusinessView", "bvName", "apitestbv").contains("deletebv.success"));
        // After the delete, the map and the group object are gone. The device object stays, but
        // its group list must be empty and DeviceDetailsUtil must report no members.
        assertTrue(!maps.doesTheMapExist("apitestbv_bview.netmap") && topo.getByName("apitestbv_bv") == null);
        assertEquals(0, topo.getByName("apitest-j3-bv-dev").getGroupNames().length);
        assertTrue(DeviceDetailsUtil.getDevicesInBusinessView("apitestbv_bv").isEmpty());
    }

    /** The categories discovery gives devices (here Unknown) have their infrastructure details. */
    @Test
    void unknownCategoryHasItsDetails() throws Exception
    {
        assertTrue(new JSONObject(ApiCall.run("GET", null, "/discovery", "getInfrastructureDetailsView", "categoryName", "Unknown")).has("totalRecords"));
    }

    /** A device that cannot be discovered (here: a bad netmask) gives an empty answer, which the add-device step reads as not reachable. */
    @Test
    void undiscoverableDeviceGivesAnEmptyAnswer() throws Exception
    {
        // The netmask '[bad]' cannot be used, so discovery returns an empty collection instead of
        // throwing.
        assertEquals(0, new Discovery().performNmapDiscoveryForADevice("127.0.0.64", "[bad]", null, null, false).size());
    }

    /** The ACI handler's device details take the address from the topology. */
    @Test
    void sdnDeviceDetailsHaveTheAddress() throws Exception
    {
        // The details are keyed first by device name and then by property. The address must be the
        // one seeded into TopoObject.
        assertEquals("127.115.0.1", ACIDBHandler.getInstance().getSDNMODetails(Arrays.asList("apitest-j3-1150001"), "MO").get("apitest-j3-1150001").get("ipAddress"));
    }

    /**
     * Returns the first column of the first row as a string. Every query passed here is a
     * single-row aggregate, so the result of next() is not checked.
     */
    private static String count(Statement st, String sql) throws Exception
    {
        ResultSet rs = st.executeQuery(sql);
        rs.next();
        return rs.getString(1);
    }
}
