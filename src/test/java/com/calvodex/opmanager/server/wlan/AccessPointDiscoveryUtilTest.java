/*
 * Checks the Aruba access point handling for one wireless controller. The test adds a controller
 * and one access point whose parent moID is the controller, then checks that the static wlcDevices
 * map holds the controller's name with its moID. It runs Aruba discovery against the controller,
 * which does not answer, and checks the access point count is unchanged. It then removes the
 * controller's access points and polls until the controller leaves the map, before checking that
 * no access point rows remain.
 */
package com.calvodex.opmanager.server.wlan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import testsupport.TestServer;

/** Aruba access points (J25): controllers known by their access points; a silent controller gives none; a controller's access points removed. */
public class AccessPointDiscoveryUtilTest {

    @Test
    void controllerWithAccessPointsIsKnownAndItsAccessPointsGoWithIt() throws Exception {
        // Each call starts the shared test server; there is no BeforeAll here.
        TestServer.start();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject wlc = new OpManagerObject();
        wlc.setMoID(1650401L);
        wlc.setName("aruba-wlc-1650");
        wlc.setIpAddress("127.165.5.1");
        wlc.setCategory("WirelessController");
        topoAPI.addObject(wlc);
        APObject ap = new APObject();
        ap.setMoID(1650402L);
        ap.setName("ap-1650-1");
        ap.setIpAddress("127.165.5.11");
        // This parent link is what the PARENTMOID queries below count on.
        ap.setParentMoID(1650401L);
        ap.setCategory("Wireless");
        topoAPI.addObject(ap);

        AccessPointDiscoveryUtil apUtil = AccessPointDiscoveryUtil.getInstance();
        // Checked only after the controller was added, as the map is expected to list it by name
        // with moID 1650401.
        assertEquals(1650401L, AccessPointDiscoveryUtil.wlcDevices.get("aruba-wlc-1650"));

        // the controller's agent does not answer: no access point is added under it
        apUtil.discoverArubaAccessPoints(wlc, topoAPI);
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from APObject where PARENTMOID=1650401")) {
            rs.next();
            // Still one row: the access point added above, with nothing added by discovery.
            assertEquals(1, rs.getInt(1));
        }

        apUtil.removeAPs("aruba-wlc-1650");
        // Waits at most 50 × 100 ms = 5 s, because the test does not wait on the removal itself.
        for (int i = 0; i < 50 && AccessPointDiscoveryUtil.wlcDevices.containsKey("aruba-wlc-1650"); i++) {
            Thread.sleep(100);
        }
        assertFalse(AccessPointDiscoveryUtil.wlcDevices.containsKey("aruba-wlc-1650"));
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from APObject where PARENTMOID=1650401")) {
            rs.next();
            // The removal also deletes the controller's access point rows.
            assertEquals(0, rs.getInt(1));
        }
    }
}
