package com.adventnet.me.appmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The plug-in process of conf/processes.conf: without an installed plug-in it is ready at once and starts nothing. */
class AppManagerProcessTest
{
    @Test
    void readyWithoutPlugin() throws Exception
    {
        TestServer.start();
        Object process = NmsUtil.runProcessModules.stream().filter(p -> p instanceof AppManagerProcess).findFirst().orElse(null);
        assertTrue(process != null, "the start ran AppManagerProcess");
        assertTrue(!CommonUtil.isAppManagerInstalled());
        assertTrue(((AppManagerProcess) process).isInitialized());
    }
}
