/*
 * Checks one run of PartitionMonitorScheduler on a device that has a multiple-node graph. The test
 * adds a device and an SNMP poll with period 600, and links the poll to a graph of type
 * multiplenode through GRAPHDETAILS and GRAPHTOPOLLMAP. It also records instance D: in
 * DeletedMultipleNodeGraphs. After run(), the poll under the same key must be a new one, with the
 * old period, D: in its excludedInstances and its own GRAPHTOPOLLMAP row.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * The partition monitor re-index: each device's partition (multiple-node) graph poll is replaced by a fresh
 * one that keeps its period and leaves out the instances deleted from the device.
 */
class PartitionMonitorSchedulerTest
{
    @Test
    void partitionGraphPollIsReAddedWithoutDeletedInstances() throws Exception
    {
        TestServer.start();
        OpManagerObject mo = new OpManagerObject();
        mo.setName("s002b-srv");
        mo.setType("Linux");
        mo.setMoID(1750042L);
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        PolledData old = new PolledData();
        old.setName("S002B-PartitionDetails");
        old.setAgent("s002b-srv");
        old.setOid(".1.3.6.1.2.1.25.2.3.1.6");
        old.setProtocol("SNMP");
        old.setPeriod(600);
        // addPoll assigns the id that GRAPHTOPOLLMAP uses below.
        pollAPI.addPoll(old);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // ON CONFLICT keeps the insert from failing when the type already exists. The select
            // then takes the lowest id named multiplenode, which may be an existing row.
            st.executeUpdate("INSERT INTO GRAPHTYPE VALUES (1750043, 'multiplenode') ON CONFLICT DO NOTHING");
            ResultSet rs = st.executeQuery("SELECT GRAPHTYPEID FROM GRAPHTYPE WHERE GRAPHTYPENAME = 'multiplenode' ORDER BY GRAPHTYPEID LIMIT 1");
            rs.next();
            st.executeUpdate("INSERT INTO GRAPHDETAILS (GRAPHID, GRAPHNAME, DISPLAYNAME, GRAPHTYPEID) VALUES (1750041, 'S002B-PartitionDetails', 'Partitions', " + rs.getLong(1) + ")");
            st.executeUpdate("INSERT INTO GRAPHTOPOLLMAP VALUES (1750041, " + old.getId() + ")");
            // Marks instance D: as deleted for this device (MOID 1750042) and graph 1750041.
            st.executeUpdate("INSERT INTO DeletedMultipleNodeGraphs VALUES (1750042, 1750041, 'D:')");

            PartitionMonitorScheduler.getInstance().run();

            // The key is the name, agent and OID joined by tabs.
            PolledData pd = pollAPI.getPolledData("S002B-PartitionDetails\ts002b-srv\t.1.3.6.1.2.1.25.2.3.1.6");
            assertNotEquals(old.getId(), pd.getId(), "a fresh poll replaces the old one");
            assertTrue(pd.getIsMultiplePolledData());
            assertEquals(600, pd.getPeriod());
            assertEquals("D:", pd.getUserProperty("excludedInstances"));
            // The graph must now point at the new poll id.
            rs = st.executeQuery("SELECT count(*) FROM GRAPHTOPOLLMAP WHERE GRAPHID = 1750041 AND POLLID = " + pd.getId());
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
