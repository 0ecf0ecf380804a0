/*
 * Seeds two switches and their bridge forwarding rows once, then draws the networks map through
 * TopoMapMaker and reads the result from MapSymbol and MapLink. Each switch is added through
 * TopoAPI with its MOID and gets an interface, made of an SnmpInterface row and an IpAddress row
 * named IF- plus its address. That interface's MAC is the one the other switch has learnt. The
 * second test draws a business-view map seeded from l2sw-a, then deletes it through the discovery
 * API and checks that its details row goes with it.
 */
package com.adventnet.me.opmanager.server.layer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import testsupport.TestServer;

/** The layer-2 networks map drawn from bridge forwarding rows the test stored for two switches that see each other. */
public class TopoMapMakerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Each entry holds the MOID, name, address and MAC, in that order, and is read by
            // index below.
            String[][] sw = {{"1600201", "l2sw-a", "127.160.2.1", "00:16:00:00:02:01"}, {"1600202", "l2sw-b", "127.160.2.2", "00:16:00:00:02:02"}};
            // Defines the device type 'L2 Test Switch' that both switches are given.
            st.executeUpdate("insert into DevicePackage (DEVICETYPEID, DEVICETYPE, ICONNAME) values (1600200, 'L2 Test Switch', 'switch.png')");
            for (String[] s : sw) {
                OpManagerObject mo = new OpManagerObject();
                mo.setName(s[1]);
                mo.setMoID(Long.parseLong(s[0]));
                mo.setIpAddress(s[2]);
                mo.setCategory("Switch");
                mo.setType("L2 Test Switch");
                ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
                // The interface is tied to its switch through IpAddress.PARENTNODE and carries the
                // MAC that the other switch's forwarding row holds.
                st.executeUpdate("insert into SnmpInterface (NAME, IFINDEX, PHYSADDR) values ('IF-" + s[2] + "', 1, '" + s[3] + "')");
                st.executeUpdate("insert into IpAddress (NAME, PARENTNODE) values ('IF-" + s[2] + "', '" + s[1] + "')");
            }
            // Each switch learnt the other's MAC address on its port 5.
            st.executeUpdate("insert into BridgeFdbTable (MOID, SAMPLINGCOUNT, MACADDRESS, PORTNO, IFINDEX) values "
                    + "(1600201, 1, '00:16:00:00:02:02', 5, 5), (1600202, 1, '00:16:00:00:02:01', 5, 5)");
            // LASTSAMPLINGCOUNT 1 equals the SAMPLINGCOUNT of the forwarding rows, and l2sw-a is
            // the seed device of TopoMap.netmap, which the first test's queries read.
            st.executeUpdate("insert into NetworksMapDetails (MAPNAME, SEEDDEVICE, LAYOUT, LASTSAMPLINGCOUNT) values ('TopoMap.netmap', 'l2sw-a', 'custom', 1)");
        }
    }

    @Test
    void mapLinksTheSwitchesFoundInEachOthersBridgeTable() throws Exception {
        // drawNetworksMap returns a status that must equal DRAW_SUCCESS.
        assertEquals(L2MapConstants.DRAW_SUCCESS, TopoMapMaker.getInstance().drawNetworksMap(L2MapConstants.NETWORK_MAPNAME));

        Set<String> symbols = new HashSet<>();
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select OBJNAME from MapSymbol where MAPNAME='TopoMap.netmap'")) {
            while (rs.next()) {
                symbols.add(rs.getString(1));
            }
        }
        assertTrue(symbols.contains("l2sw-a") && symbols.contains("l2sw-b"), symbols.toString());
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select SOURCE, DEST from MapLink where MAPNAME='TopoMap.netmap'")) {
            // At least one link must exist, and the ends of the first link, in either order, must
            // be the two switches.
            assertTrue(rs.next());
            assertEquals(Set.of("l2sw-a", "l2sw-b"), Set.of(rs.getString(1), rs.getString(2)));
        }
    }

    /** A map drawn as a business view: its group's symbol on the business-view map and its details row, dropped when the view is deleted. */
    @Test
    void mapDrawnAsAViewHasItsDetailsRowUntilDeleted() throws Exception {
        Properties map = new Properties();
        map.setProperty("label", "l2view");
        ((MapAPI) NmsUtil.getAPI("MapAPI")).addMap("l2view_bview.netmap", map);
        // Draws into the business-view map added just above, seeded from l2sw-a with the custom
        // layout.
        TopoMapMaker.getInstance().drawNetworksMap("l2view_bview.netmap", "l2sw-a", "custom", false, false);
        // The details row is found by its group name l2view_bv and must have a symbol of that
        // group on BusinessView.netmap. Its NAME must be the map file.
        String view = "select b.NAME from BusinessViewDetails b join MapSymbol s on s.NAME=b.GROUPNAME and s.MAPNAME='BusinessView.netmap' where b.GROUPNAME='l2view_bv'";
        try (Connection c = TestServer.db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(view)) {
            assertTrue(rs.next());
            assertEquals("l2view_bview.netmap", rs.getString(1));
        }
        ApiCall.run("POST", null, "/discovery", "deleteBusinessView", "bvName", "l2view");
        // A left join keeps the details row even when its symbol is gone, so an empty result shows
        // that the row itself was deleted.
        try (Connection c = TestServer.db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(view.replace(" join ", " left join "))) {
            assertTrue(!rs.next());
        }
    }
}
