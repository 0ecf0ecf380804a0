/*
 * Starts the test server and checks that no PluginDetails scheduler exists in its default role. It
 * then sets the server role to 2, runs the plug-in process, and expects it to be initialized with
 * the scheduler present. The original role is restored in finally, even when an assertion fails,
 * so later tests see it unchanged.
 */
package com.calvodex.opmanager.server.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.NmsUtil;

import org.junit.jupiter.api.Test;
import testsupport.TestServer;

/** The plug-in process schedules plug-in data syncs only on a probe. */
class PluginProcessTest
{
    @Test
    void schedulesOnlyOnAProbe() throws Exception
    {
        TestServer.start();
        assertNull(Scheduler.getScheduler("PluginDetails"), "the standalone start made a plug-in scheduler");
        int role = NmsUtil.getServerRole();
        try {
            NmsUtil.setServerRole(2);
            PluginProcess process = new PluginProcess();
            process.callMain(new String[0]);
            assertTrue(process.isInitialized());
            assertNotNull(Scheduler.getScheduler("PluginDetails"));
            process.releaseResources();
        } finally {
            NmsUtil.setServerRole(role);
        }
    }
}
