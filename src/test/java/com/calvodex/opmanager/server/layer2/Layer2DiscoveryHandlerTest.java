/*
 * Seeds two layer-2 maps and three devices, then drives the discovery handler, the DB handler, the
 * mapping and the util class against them. The silent map has one SNMP credential and the
 * neighbour and mapping rows of an earlier run; since its seed answers no credential, a run clears
 * its links and leaves a diff row. The stored map carries neighbour, bridge and ARP rows as a run
 * would store them, and links and dependencies are rebuilt from these alone. A further test adds
 * and deletes a map, and checks that an unknown credential name stops the add.
 */
package com.calvodex.opmanager.server.layer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import testsupport.TestServer;

/** Layer-2 discovery (J25): a map's run, and the links and uplink dependencies drawn from the rows a run stores. */
public class Layer2DiscoveryHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // The credential and its SNMP details share ID 1650001, and the credential map row
            // below links that ID to the silent map.
            st.executeUpdate("insert into CredentialManager (CREDENTIALID, CREDENTIALNAME, TYPE) values (1650001, 'l2disc-snmp', 'SNMP v1/v2')");
            st.executeUpdate("insert into SnmpCredentialDetails (CREDENTIALID, READCOMMUNITY, VERSION, PORT, TIMEOUT, RETRIES) values (1650001, 'public', 'v1/v2', 161, 1, 0)");
            // The silent map has AUTODEPENDENCY false; the stored map has it true, and its test
            // checks the DEPENDENT values that result.
            st.executeUpdate("insert into LAYER2CONFIGURATION (MAPID, MAPNAME, SEEDDEVICE, SCHEDULEINTERVAL, LASTUPDATED, AUTODEPENDENCY, AUTODISCOVERY) values "
                    + "(1650001, 'l2disc-silent', '127.165.0.1', 1, 0, false, false), (1650002, 'l2disc-stored', '127.165.1.1', 1, 0, true, false)");
            st.executeUpdate("insert into LAYER2CREDENTIALMAP (MAPID, CREDENTIALID) values (1650001, 1650001)");
            st.executeUpdate("insert into LAYER2DISCOVERYPROTOCOL (MAPID, PROTOCOLID) values (1650001, 1), (1650001, 5)");
            // What the earlier run of the silent map found and drew.
            st.executeUpdate("insert into LAYER2NEIGHBOUR (MAPID, LEVEL, DISCTYPE, DEVICEADDRESS, ENDNODEADDRESS) values (1650001, 1, 1, '127.165.0.1', '127.165.0.2')");
            st.executeUpdate("insert into LAYER2MAPPING (MAPID, FROMNODEADDRESS, ENDNODEADDRESS, LEVEL) values (1650001, '127.165.0.1', '127.165.0.2', 1)");
            // The stored map's run: the router sees the switch by CDP; the switch's port 7 learnt one MAC
            // (a host the router's ARP table knows), its port 8 two (the uplink, no direct neighbour).
            st.executeUpdate("insert into LAYER2NEIGHBOUR (MAPID, LEVEL, DISCTYPE, DEVICEADDRESS, IFINDEX, ENDNODEADDRESS, ENDNODETYPE) values (1650002, 1, 1, '127.165.1.1', '3', '127.165.1.2', 'Switch')");
            // The bridge rows sit at LEVEL 2, the switch's level, while the router's neighbour and
            // ARP rows are at LEVEL 1.
            st.executeUpdate("insert into LAYER2FDB (MAPID, LEVEL, DEVICEADDRESS, DEVICEPORT, IFINDEX, IFNAME, ENDPHYSADDRESS, PORTSTATUS) values "
                    + "(1650002, 2, '127.165.1.2', '7', 7, 'Gi0/7', '00:16:50:00:00:03', '3'), (1650002, 2, '127.165.1.2', '8', 8, 'Gi0/8', '00:16:50:00:00:04', '3'), (1650002, 2, '127.165.1.2', '8', 8, 'Gi0/8', '00:16:50:00:00:05', '3')");
            // Only two of the three learnt MACs get an IP here, and the address of the port-8 MAC
            // has no device added below, so only the host can become a node.
            st.executeUpdate("insert into LAYER2ARP (MAPID, LEVEL, DEVICEADDRESS, IFINDEX, ENDPHYSADDRESS, ENDNETADDRESS, TYPE) values "
                    + "(1650002, 1, '127.165.1.1', 3, '00:16:50:00:00:03', '127.165.1.3', '3'), (1650002, 1, '127.165.1.1', 3, '00:16:50:00:00:04', '127.165.1.4', '3')");
        }
        // Each device gets a fixed MOID and the Server category; the switch and host addresses
        // match the bridge and ARP rows, and their names are what the dependency check reads back.
        String[][] devices = {{"1650011", "l2disc-rtr", "127.165.1.1"}, {"1650012", "l2disc-sw", "127.165.1.2"}, {"1650013", "l2disc-host", "127.165.1.3"}};
        for (String[] d : devices) {
            OpManagerObject mo = new OpManagerObject();
            mo.setMoID(Long.parseLong(d[0]));
            mo.setName(d[1]);
            mo.setIpAddress(d[2]);
            mo.setCategory("Server");
            ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        }
    }

    @Test
    void runOfAMapWhoseSeedAnswersNoCredentialClearsItsLinks() throws Exception {
        // A run of the silent map is expected to return 1 even though no credential works, and the
        // seed address it failed on is left in the handler's static credFail.
        assertEquals(1, Layer2DiscoveryHandler.getInstance().discoverLayer2Map("l2disc-silent"));

        assertEquals("127.165.0.1", Layer2DiscoveryHandler.credFail);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select count(*) from LAYER2NEIGHBOUR where MAPID=1650001");
            rs.next();
            assertEquals(0, rs.getInt(1));
            assertFalse(st.executeQuery("select 1 from LAYER2MAPPING where MAPID=1650001").next());
            // The diff row with ACTION 3 is expected to name the end node of the earlier link.
            rs = st.executeQuery("select DEVICEADDRESS from LAYER2DIFFMAPPING where MAPID=1650001 and ACTION=3");
            rs.next();
            assertEquals("127.165.0.2", rs.getString(1));
        }
        // An unknown map name gives -1 instead of a run.
        assertEquals(-1, Layer2DiscoveryHandler.getInstance().discoverLayer2Map("l2disc-nosuchmap"));
    }

    @Test
    void aMapWhoseCredentialsAreUnknownIsNotKept() throws Exception {
        Layer2DiscoveryHandler handler = Layer2DiscoveryHandler.getInstance();
        // A credential name missing from CredentialManager makes the add return -1, and getMapId
        // then also gives -1 because no map was stored.
        assertEquals(-1, handler.addLayer2Map("l2disc-nocred", "127.165.4.1", 1, "127.165.4.1", "127.165.4.254", "255.255.255.0", "1,2", Set.of("no-such-cred"), false, false));
        assertEquals(-1, Layer2DBHandler.getInstance().getMapId("l2disc-nocred"));

        assertEquals(1, handler.addLayer2Map("l2disc-added", "127.165.4.1", 1, "127.165.4.1", "127.165.4.254", "255.255.255.0", "1,2", Set.of("l2disc-snmp"), true, false));
        // The complete configuration reads back the credential name, protocol string and end
        // address exactly as they were passed to addLayer2Map.
        Map config = Layer2Util.getInstance().getCompleteL2Configuration("l2disc-added");
        assertEquals("l2disc-snmp", config.get("credentialName"));
        assertEquals("1,2", config.get("discProtocols"));
        assertEquals("127.165.4.254", config.get("endAddr"));
        assertEquals(true, handler.deleteLayer2Map("l2disc-added"));
        assertEquals(-1, Layer2DBHandler.getInstance().getMapId("l2disc-added"));
    }

    @Test
    void storedNeighbourAndBridgeRowsGiveLinksAndUplinkDependencies() throws Exception {
        // Mapping builds the links from the stored rows first; only then do discovery and
        // dependency run for the same map ID.
        new Layer2Mapping(1650002, 2).startLayer2Mapping(1650002);
        Layer2DiscoveryHandler.getInstance().startDiscoveryAndDependency(1650002);

        Map<String, String> links = new HashMap<>();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select ENDNODEADDRESS, FROMNODEADDRESS from LAYER2MAPPING where MAPID=1650002");
            while (rs.next()) {
                links.put(rs.getString(1), rs.getString(2));
            }
            // Links are keyed by end node. The router reaches the switch through its neighbour
            // row. The switch reaches the host through port 7, whose single MAC the router's ARP
            // row resolves to the host's address. Port 8 holds two MACs and gives no link.
            assertEquals(Map.of("127.165.1.2", "127.165.1.1", "127.165.1.3", "127.165.1.2"), links);
            // Ordered by name, l2disc-host comes before l2disc-sw, so the first row is the host
            // depending on the switch and the second is the switch depending on the router.
            rs = st.executeQuery("select NAME, DEPENDENT from OpManagerObject where NAME in ('l2disc-sw', 'l2disc-host') order by NAME");
            rs.next();
            assertEquals("l2disc-sw", rs.getString(2));
            rs.next();
            assertEquals("l2disc-rtr", rs.getString(2));
        }
        Map drawn = Layer2Util.getInstance().getDiscoveredLayer2Mapping("l2disc-stored");
        // Three nodes (router, switch and host) joined by two links, the same two as in
        // LAYER2MAPPING.
        assertEquals(3, ((List) drawn.get("nodes")).size());
        assertEquals(2, ((List) drawn.get("links")).size());
        assertEquals(null, Layer2Util.getInstance().getDiscoveredLayer2Mapping("l2disc-silent"));
    }
}
