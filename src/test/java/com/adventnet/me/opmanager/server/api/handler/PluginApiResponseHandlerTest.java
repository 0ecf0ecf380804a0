package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.api.ApiCall;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J10: the plugin operations are declared on their handler and, as written, answer with no body. */
class PluginApiResponseHandlerTest
{
    @Test
    void pluginOperationsAnswerWithNoBody() throws Exception
    {
        TestServer.start();
        assertEquals("", ApiCall.run("GET", null, "/plugin", "getPluginData"));
        assertEquals("", ApiCall.run("GET", null, "/plugin", "getProbes"));
    }
}
