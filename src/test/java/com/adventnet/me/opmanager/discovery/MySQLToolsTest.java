/*
 * Runs the discovery tool as a separate program and the availability test in process, both against
 * a local port that was free a moment before. Both must report failure: the tool prints RESULT
 * =false, and the test gives no success and a response time of -1.
 */
package com.adventnet.me.opmanager.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The MySQL discovery and availability tools, run as programs against a port where no MySQL listens. */
class MySQLToolsTest
{
    private static String run(String... args) throws Exception
    {
        // Builds a command for a new JVM with the same java binary and class path, followed by the
        // main class and its arguments; stderr is merged into the returned output.
        String[] cmd = new String[args.length + 3];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void toolsReportNoMySQLOnAClosedPort() throws Exception
    {
        int port;
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String out = run(MySQLDiscovery.class.getName(), "127.0.0.1", String.valueOf(port), "3");
        assertTrue(out.contains("RESULT =false"), out);
        // With only a host argument the tool prints its usage text.
        assertTrue(run(MySQLDiscovery.class.getName(), "127.0.0.1").contains("Usage:"));

        MySQLTest test = new MySQLTest();
        test.setTargetAddress("127.0.0.1");
        test.setUserProperty("portNo", String.valueOf(port));
        var result = test.test();
        assertEquals(false, result.getTestSucceded());
        assertEquals(-1, result.getResponseTime());
    }
}
