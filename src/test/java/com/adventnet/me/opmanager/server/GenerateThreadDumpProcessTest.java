/*
 * Starts the thread-dump process with a zero initial delay and a 600000 ms period. It then polls
 * the dump directory every 200 ms, for up to 20 seconds, until the file count exceeds the count
 * taken before the call. The delay setting is swapped in the shared system settings. In finally,
 * the old value is restored and the process is shut down, so later tests see the previous setting.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

import java.io.File;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class GenerateThreadDumpProcessTest
{
    private static int dumps(File dir)
    {
        String[] names = dir.list();
        // A directory that does not exist or cannot be listed counts as zero dumps.
        return names == null ? 0 : names.length;
    }

    // callMain schedules the thread dumps: the first after THREADDUMP_DELAY_TIME, then one a period.
    @Test
    void callMainWritesThreadDumps() throws Exception
    {
        TestServer.start();
        File dir = com.calvodex.opmanager.server.diagnostics.GenerateThreadDump.getInstance().getDumpDir();
        int before = dumps(dir);
        Object delay = OpManagerServerUtil.systemSettingsProps.put("THREADDUMP_DELAY_TIME", "0");
        GenerateThreadDump process = new GenerateThreadDump();
        try {
            process.callMain(new String[] {"-", "600000"});
            assertTrue(process.isInitialized());
            long end = System.currentTimeMillis() + 20000;
            while (dumps(dir) == before && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(dumps(dir) > before);
        } finally {
            process.shutDown();
            OpManagerServerUtil.systemSettingsProps.put("THREADDUMP_DELAY_TIME", delay);
        }
    }
}
