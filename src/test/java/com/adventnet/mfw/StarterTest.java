package com.adventnet.mfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.CheckLicense;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The start: schema, hooks with the licence refused, registrations, processes and the web server. */
class StarterTest
{
    @Test
    void startRunsHooksRegistrationsAndProcesses() throws Exception
    {
        TestServer.start();
        assertFalse(CheckLicense.getInstance().isLicenseValid(), "no licence: validation refuses");
        assertTrue(StartupHandlerUtil.getInstance().isHoldOn(), "the start-up hook ran");
        assertNotNull(NmsUtil.getAPI("TopoAPI"), "host APIs registered");
        assertTrue(NmsUtil.webNMSModulesStarted);
        assertTrue(NmsUtil.runProcessModules.stream().anyMatch(p -> p.getClass().getSimpleName().equals("PluginProcess")));
        try (Connection c = TestServer.db()) {
            assertTrue(c.createStatement().executeQuery("SELECT 1 FROM information_schema.tables WHERE table_name = 'batchstartid'").next());
        }
        assertEquals("404", TestServer.http("GET", "/no-such-page", null, null)[0]);
    }
}
