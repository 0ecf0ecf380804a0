/*
 * Checks MickeyInit, the process module that sets the server role and the batch start id, in three
 * situations. The first is as run by the server start, the second is called directly after a
 * serverRole entry is appended to the interfaces configuration, and the third is given a start id
 * that is not a number. The second test rewrites a shared configuration file, so it restores the
 * file and resets the role to 0 in finally.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class MickeyInitTest
{
    // The start runs MickeyInit: a standalone server (no serverRole) keeps role 0 and stores batch start id 0.
    @Test
    void startStoresTheBatchStartId() throws Exception
    {
        TestServer.start();
        // The module is looked up among the process modules registered by the start, not created
        // here.
        assertTrue(NmsUtil.runProcessModules.stream().anyMatch(p -> p instanceof MickeyInit && ((MickeyInit) p).isInitialized()));
        assertEquals(0, NmsUtil.getServerRole());
        assertEquals(0L, NmsUtil.getBatch_StartID());
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("select STARTID from BatchStartID")) {
            assertTrue(rs.next());
            assertEquals(0L, rs.getLong(1));
            assertFalse(rs.next());
        }
    }

    // A probe's interfaces list makes the server role 2; the stored start id wins over the argument.
    @Test
    void probeRoleFromInterfacesListAndStoredStartId() throws Exception
    {
        TestServer.start();
        Path conf = Paths.get(FileConstants.NMSINTERFACES_CONF);
        String before = Files.readString(conf);
        try {
            Files.writeString(conf, before + "\nserverRole=com.me.opmanager.extranet.remote.operations.probe.InitializeProbe\n");
            MickeyInit process = new MickeyInit();
            // 77 is passed as the start id argument, yet getBatch_StartID still returns 0, the
            // value the earlier start stored.
            process.callMain(new String[] {"conf", "conf-files.xml", "77", "false", "false"});
            assertTrue(process.isInitialized());
            assertEquals(2, NmsUtil.getServerRole());
            assertEquals(0L, NmsUtil.getBatch_StartID());
        } finally {
            Files.writeString(conf, before);
            NmsUtil.setServerRole(0);
        }
    }

    @Test
    void badStartIdLeavesItUninitialized()
    {
        MickeyInit process = new MickeyInit();
        // "x" in the start id position leaves the process not initialized; this test needs no
        // server start.
        process.callMain(new String[] {"conf", "conf-files.xml", "x", "false", "false"});
        assertFalse(process.isInitialized());
    }
}
