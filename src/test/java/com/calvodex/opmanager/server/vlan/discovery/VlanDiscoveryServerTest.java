/*
 * Checks VLAN discovery for one Cisco switch that both tests share. Setup starts the test server,
 * makes sure a Cisco vendor row exists, stores one VLAN row for switch "l2vlan-sw", and adds the
 * switch to the topology with the vendor id read back from the table. The first test fills the
 * retriever's member tables by hand and checks the VLAN properties built from them. The second
 * runs real discovery against the switch's loopback-range address and checks that the stored VLAN
 * row survives a discovery that finds nothing.
 */
package com.calvodex.opmanager.server.vlan.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import testsupport.TestServer;

/** VLAN discovery (J25): a Cisco switch's VLANs from its VLAN, port and status tables; a switch that gives none. */
public class VlanDiscoveryServerTest {

    /**
     * Set once in start and used by both tests.
     */
    static OpManagerObject sw;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // ON CONFLICT keeps the insert from failing when a Cisco row already exists, and that
            // row may carry another id.
            st.executeUpdate("insert into VENDORDETAILS (VENDORID, NAME) values (1650101, 'Cisco') on conflict (NAME) do nothing");
            // The one stored VLAN of the switch; the second test expects it to remain.
            st.executeUpdate("insert into VLANOBJECT (NAME, SWITCHNAME, VLANINDEX, VLANNAME, VLANSTATUS) values ('l2vlan-sw_VLAN1', 'l2vlan-sw', 1, 'default', 2)");
        }
        sw = new OpManagerObject();
        sw.setMoID(1650101L);
        sw.setName("l2vlan-sw");
        sw.setIpAddress("127.165.2.1");
        sw.setCategory("Switch");
        // Reads the id actually stored for Cisco rather than assuming 1650101, because the insert
        // above may have been skipped.
        try (Connection c = TestServer.db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select VENDORID from VENDORDETAILS where NAME='Cisco'")) {
            rs.next();
            sw.setVendorID(rs.getLong(1));
        }
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(sw);
    }

    @Test
    void ciscoVlansTakeTheirPortsAndHighestStatusFromTheTables() {
        // The tables are set on vlanMembers directly, so getVlanProps works on them without
        // querying the switch.
        CiscoVlanRetriever retriever = new CiscoVlanRetriever(new VlanDiscoveryParams(sw));
        retriever.vlanMembers.setVlanIndexNameMap(Map.of("10", "users", "20", "voice"));
        retriever.vlanMembers.setVlanIndexVsIfIndex(Map.of("10", "101,102"));
        retriever.vlanMembers.setPortIndexMap(Map.of("1", "101", "2", "102", "3", "103"));
        retriever.vlanMembers.setPortVlanIndexMap(Map.of("103", "20"));
        // The status map is keyed by ifIndex: 101→2 and 102→3.
        retriever.vlanMembers.setVlanIndexStatusMap(Map.of("101", "2", "102", "3", "103", "1"));

        Map<Integer, Properties> vlans = retriever.getVlanProps();

        // VLAN 10 lists ifIndexes 101 and 102, which the port map gives as ports 1 and 2. Its
        // status is the higher of 2 and 3, so "3". VLAN 20 gets ifIndex 103 only through the
        // port-to-VLAN map, and takes status "1" from 103.
        assertEquals(Set.of(1, 2), vlans.get(10).get("ports"));
        assertEquals("3", vlans.get(10).get("vlanStatus"));
        assertEquals(Set.of(103), vlans.get(20).get("ifIndexes"));
        assertEquals("1", vlans.get(20).get("vlanStatus"));
    }

    @Test
    void switchWhoseAgentGivesNoTablesKeepsItsVlans() throws Exception {
        // -1 is the result when the agent gives no tables. The count below checks that discovery
        // removed no stored VLAN.
        assertEquals(-1, VlanDiscoveryServer.getInstance().discoverVlans(sw));
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from VLANOBJECT where SWITCHNAME='l2vlan-sw'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
