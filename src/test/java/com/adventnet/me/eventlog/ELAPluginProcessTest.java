package com.adventnet.me.eventlog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.ela.EventLogDetails;
import com.adventnet.nms.util.NmsUtil;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The event-log plug-in process of conf/processes.conf: without the bundled EventLog server it launches nothing and is ready. */
class ELAPluginProcessTest
{
    @Test
    void readyWithoutEventLogServer() throws Exception
    {
        TestServer.start();
        Object process = NmsUtil.runProcessModules.stream().filter(p -> p instanceof ELAPluginProcess).findFirst().orElse(null);
        assertTrue(process != null, "the start ran ELAPluginProcess");
        assertFalse(EventLogDetails.getInstance().isEventLogInstalled());
        assertTrue(((ELAPluginProcess) process).isInitialized());
    }
}
