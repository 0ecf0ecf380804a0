package com.calvodex.opmanager.server.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J39: the tool's main, run as its own program, waiting for a server to go down (exit 0) or giving up (exit 1001). */
class RestoreCentralProbeDataTest
{
    private static int run(int port) throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                RestoreCentralProbeData.class.getName(), "check", "-", "127.0.0.1", String.valueOf(port), "-", "1", "0").inheritIO().start();
        return p.waitFor();
    }

    @Test
    void serverThatIsDownEndsTheWait() throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals(0, run(port));
    }

    // The running server answers its connection-check page, so the tool gives up waiting.
    @Test
    void serverStillUpAfterTheRetriesFails() throws Exception
    {
        // exit(1001) reaches the shell as 1001 & 0xFF
        assertEquals(1001 & 0xFF, run(new URL(TestServer.start()).getPort()));
    }
}
