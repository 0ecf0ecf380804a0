/*
 * Checks what a full start leaves behind, and how device ids behave across starts on one database.
 * The first test reads state left by the started server: the licence answer, the start-up hook,
 * registered APIs, modules, the schema and the web server. The second adds devices through the
 * live TopoAPI and through new TopoAPI instances. It treats each new instance as a later start
 * reading the same tables, and compares the ids they hand out.
 */
package com.adventnet.mfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.CheckLicense;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The start: schema, hooks with the licence refused, registrations, processes and the web server. */
class StarterTest
{
    @Test
    void startRunsHooksRegistrationsAndProcesses() throws Exception
    {
        TestServer.start();
        // No licence is installed, so validation refuses. The start still runs through.
        assertFalse(CheckLicense.getInstance().isLicenseValid(), "no licence: validation refuses");
        assertTrue(StartupHandlerUtil.getInstance().isHoldOn(), "the start-up hook ran");
        assertNotNull(NmsUtil.getAPI("TopoAPI"), "host APIs registered");
        assertTrue(NmsUtil.webNMSModulesStarted);
        // At least one running process module must have a class whose simple name is
        // PluginProcess.
        assertTrue(NmsUtil.runProcessModules.stream().anyMatch(p -> p.getClass().getSimpleName().equals("PluginProcess")));
        try (Connection c = TestServer.db()) {
            // PostgreSQL folds unquoted names to lower case, so information_schema lists the table
            // as batchstartid.
            assertTrue(c.createStatement().executeQuery("SELECT 1 FROM information_schema.tables WHERE table_name = 'batchstartid'").next());
        }
        // The first element of TestServer.http's answer is the status code as text. An unknown
        // path must give 404.
        assertEquals("404", TestServer.http("GET", "/no-such-page", null, null)[0]);
    }

    @Test
    void devicesStoredBeforeAStopAreFoundAtTheNextStart() throws Exception
    {
        TestServer.start();
        OpManagerObject first = new OpManagerObject();
        first.setName("restart-1.test");
        first.setIpAddress("127.0.0.1");
        first.setIsSNMP(true);
        first.setTester("snmp");
        // Added with both boolean flags false. A non-null result means the device was stored.
        assertNotNull(((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(first, false, false));
        // the topology of a second start on the same database
        TopoAPI again = new TopoAPI();
        // The new instance must find the device by name with the same MoID, the same address and
        // SNMP polling.
        OpManagerObject found = (OpManagerObject) again.getByName("restart-1.test");
        assertEquals(first.getMoID(), found.getMoID());
        assertEquals("127.0.0.1", found.getIpAddress());
        assertTrue(OpmStatusPollDAO.getInstance().useSNMP(found), "a device polled over SNMP still is");
        // (plain nodes: no status poll of the live server's for a device only the second start knows)
        Node next = new Node("restart-2.test", "127.0.0.1", null, "Desktop");
        assertNotNull(again.addObject(next, false, false));
        // Takes the largest id among the other devices. The new node's id must be greater than it.
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("SELECT MAX(MOID) FROM ManagedObject WHERE NAME<>'restart-2.test'")) {
            rs.next();
            assertTrue(next.getMoID() > rs.getLong(1), "a new device gets the next id");
        }
        // A node given the id that was just used must be refused, with addObject returning false.
        Node taken = new Node("restart-3.test", "127.0.0.1", null, "Desktop");
        taken.setMoID(next.getMoID());
        assertFalse(again.addObject(taken), "nothing stored under a taken id");
        // The device is deleted before the next instance is made, so the check below covers the id
        // of a deleted device.
        again.deleteObject(next);
        // the id of a device deleted before a stop is not given again after it
        TopoAPI third = new TopoAPI();
        Node after = new Node("restart-4.test", "127.0.0.1", null, "Desktop");
        assertNotNull(third.addObject(after, false, false));
        // The new id must be greater than the deleted one, so ids keep rising across instances and
        // deletions.
        assertTrue(after.getMoID() > next.getMoID(), "a deleted device's id is not given again");
        third.deleteObject(after);
    }
}
