/*
 * Drives one scheduled poll of the Windows protocol object end to end and checks what it stores.
 * The test takes the shared instance, fills its poll list, agent, host properties and the
 * category-to-script and category-to-polls maps by hand, calls schedulePoll, then waits for a
 * STRINGDATA row keyed by the poll's ID. The stored value must begin with the error text for
 * disk.vbs on the host. The finally block deletes that row so a later run starts with no value.
 */
package com.adventnet.me.opmanager.server.hostresource;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.poll.PolledData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * The Windows host-resource protocol class (HostResourceProtocols): a poll scheduled on it runs its category's
 * script on the WMI scheduler and stores the script's answer for the poll; here, with no Windows, the error line.
 */
class WindowsPerformDataCollectionIfcImplTest
{
    @Test
    void scheduledPollStoresTheScriptAnswer() throws Exception
    {
        TestServer.start();
        // The cast expects the "Windows" protocol class to be this implementation; any other type
        // fails here with ClassCastException.
        WindowsPerformDataCollectionIfcImpl store = (WindowsPerformDataCollectionIfcImpl) HostResourceUtil.getInstance().getProtocolClass("Windows");
        PolledData pd = new PolledData();
        pd.setId(1700010L);
        pd.setName("Disk Utilization");
        pd.setAgent("winhost.s002.test");
        pd.setStatsEnabled(true);
        Vector pds = new Vector();
        pds.add(pd);
        // These fields are set directly before schedulePoll is called; the ID 1700010 set above is
        // the POLLID the query below matches.
        store.polledDataList = pds;
        store.agent = "winhost.s002.test";
        store.hostProps.setProperty("agentName", "winhost.s002.test");
        store.hostProps.setProperty("dnsName", "winhost.s002.test");
        store.listOfCmds = new Hashtable();
        store.listOfCmds.put("disk.vbs", new Vector());
        // The script name disk.vbs links the category DISK to the command table entry added just
        // above, which holds an empty vector.
        store.catIdVsCmd.put("DISK", "disk.vbs");
        store.catVsPDs.put("DISK", pds);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            store.schedulePoll(store);
            String value = null;
            // Checks up to 100 times at 100 ms, so the asynchronous poll gets about 10 seconds to
            // store its answer; value stays null if no row appears.
            for (int i = 0; i < 100 && value == null; i++) {
                Thread.sleep(100);
                ResultSet rs = st.executeQuery("SELECT VALUE FROM STRINGDATA WHERE POLLID = 1700010");
                value = rs.next() ? rs.getString(1) : null;
            }
            assertTrue(value != null && value.startsWith("Error: disk.vbs not run on winhost.s002.test"), "stored " + value);
        } finally {
            try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM STRINGDATA WHERE POLLID = 1700010");
            }
        }
    }
}
