package com.calvodex.opstor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class OpStorProcessTest
{
    // Without the storage plug-in installed the process starts nothing and still reports itself initialized.
    @Test
    void withoutThePlugInNothingIsStarted() throws Exception
    {
        TestServer.start();
        assertFalse(OpStorUtil.isOpStorInstalled());
        OpStorProcess process = new OpStorProcess();
        process.callMain(new String[0]);
        assertTrue(process.isInitialized());
        assertFalse(OpStorUtil.isOpStorRunning());
    }
}
