/*
 * Tests the update service both in process and as its own JVM. The helper launches the service's
 * main class with the test's classpath and a server.dir pointing at a fresh temporary home,
 * sending combined output to out.txt there. One test checks the exit code for a bad argument
 * count. Another lays out an HTML page and a one-entry update pack in that home, waits for the
 * page on a free port, then waits for the pack's file to be extracted. The last sends a probe's
 * log file over the probe link and checks what the registered listener receives.
 */
package com.me.opmanager.itomee.fw.sum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

// The update service run as a process: its argument check, and the status page it serves on the local port while it
// applies the update pack once the server is down; a probe's failed-update log sent to the Central.
public class SmartUpdateServiceTest
{
    /**
     * Returns without waiting; callers either waitFor the exit code or must destroy the process
     * themselves.
     */
    private Process start(File home, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=" + home,
                "-cp", System.getProperty("java.class.path"), SmartUpdateService.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
    }

    // A probe's failed-update log goes to the Central over the probe's link, to the module registered there.
    @Test
    void failedUpdateLogReachesCentral() throws Exception
    {
        String base = TestServer.start();
        BlockingQueue<DataObject> received = new LinkedBlockingQueue<>();
        ModuleListener listener = new ModuleListener() {
            public void setRequest(DataObject d) { received.add(d); }
            public int getModuleID() { return ModuleRegistrationID.PPM_DOWNLOAD; }
            public void shutDown() { }
        };
        File logs = Files.createTempDirectory("opm-sum-logs").toFile();
        Files.writeString(new File(logs, "sum-probe-1_failed.zip").toPath(), "log");
        Properties init = new Properties();
        init.setProperty("centralHost", "127.0.0.1");
        init.setProperty("centralPort", base.replaceAll(".*:", ""));
        init.setProperty("probeName", "sum-probe-1");
        init.setProperty("probeID", "7");
        init.setProperty("authKey", "sum-key-1");
        try (Connection c = TestServer.db()) {
            // ON CONFLICT leaves an existing key for this probe name in place, so reruns against
            // the same database do not fail.
            c.createStatement().executeUpdate("insert into ProbeAuthKey (PROBENAME, AUTHKEY) values ('sum-probe-1', 'sum-key-1') on conflict (PROBENAME) do nothing");
            // The role is set before registering and sending; finally puts it back to 0 and
            // deregisters the listener so later tests see neither.
            NmsUtil.setServerRole(1);
            SPPNOCHandler.getInstance().registerForNotification(ModuleRegistrationID.PPM_DOWNLOAD, listener);
            RegionalSUMUtil.getInstance().init(init);
            assertTrue(RegionalSUMUtil.getInstance().sendDataToCentral(null, true, logs.getPath(), "sum-probe-1_failed.zip"));
            // Waits up to 10 s; a null here means nothing arrived, and the next line then fails.
            DataObject d = received.poll(10, TimeUnit.SECONDS);
            assertEquals("sum-probe-1_failed.zip", d.getUserProperties().getProperty("fileName"));
            assertEquals("log", new String((byte[]) d.getObjectData(), StandardCharsets.UTF_8));
            // Re-initialising with a key that no longer matches the stored one makes the next send
            // return false.
            init.setProperty("authKey", "other");
            RegionalSUMUtil.getInstance().init(init);
            assertFalse(RegionalSUMUtil.getInstance().sendDataToCentral(new Properties()));
        } finally {
            NmsUtil.setServerRole(0);
            SPPNOCHandler.getInstance().deRegister(ModuleRegistrationID.PPM_DOWNLOAD);
        }
    }

    @Test
    void wrongArgumentCountExitsWith2() throws Exception
    {
        File home = Files.createTempDirectory("opm-sum").toFile();
        // Only two arguments; the service is expected to exit with status 2.
        assertEquals(2, start(home, "-localPort", "8060").waitFor());
    }

    @Test
    void statusPageIsServedOnLocalPort() throws Exception
    {
        File home = Files.createTempDirectory("opm-sum").toFile();
        new File(home, "conf/smartupdate").mkdirs();
        // Copied from conf in the working directory, so the test must run from the project root.
        Files.copy(Paths.get("conf/smartupdate/upgrade.html"), new File(home, "conf/smartupdate/upgrade.html").toPath());
        new File(home, "Patch/sum").mkdirs();
        // The update pack is a zip with one entry, conf/sp1.txt holding sp1, which the final
        // assertion expects extracted under the home directory.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(home, "Patch/sum/sp1.ppm"))))
        {
            zip.putNextEntry(new java.util.zip.ZipEntry("conf/sp1.txt"));
            zip.write("sp1".getBytes(StandardCharsets.UTF_8));
        }
        int port;
        // Opening and closing a socket on port 0 yields a port that was free a moment ago, for the
        // child process to bind.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        Process p = start(home, "-localPort", String.valueOf(port), "-isSSLEnabled", "false", "-isProbe", "false",
                "-UpdClassPath", System.getProperty("java.class.path"));
        try
        {
            String body = null;
            int status = 0;
            // Retries up to 60 times at 500 ms, about 30 s, while the child starts; a failed
            // connection just sleeps and tries again.
            for (int i = 0; i < 60 && body == null; i++)
            {
                try
                {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
                    status = c.getResponseCode();
                    body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                }
                catch (Exception e)
                {
                    Thread.sleep(500);
                }
            }
            assertEquals(200, status);
            assertTrue(body.contains("Update will be Started. Please wait..."), body);
            assertTrue(body.contains("display:none"), body);
            HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:" + port + "/other").openConnection();
            assertEquals(404, other.getResponseCode());
            // Checked once the page responds, so the service is expected to have written this
            // marker into its home by then.
            assertTrue(new File(home, "skipServerRunning.txt").exists());
            // A minute on, the updater applies the pack and the page shows it done.
            for (int i = 0; i < 120 && !body.contains("UpgradeCompleted"); i++)
            {
                Thread.sleep(1000);
                body = new String(new URL("http://localhost:" + port + "/").openStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            // Checked even when the 120 one-second polls run out, so a timeout shows up here with
            // the last body in the message.
            assertTrue(body.contains("100% completed"), body);
            // Proves the pack's entry was written to conf/sp1.txt under the home directory.
            assertEquals("sp1", Files.readString(new File(home, "conf/sp1.txt").toPath()));
        }
        finally
        {
            // Kills the child JVM even on failure, so it does not keep holding the port or its
            // files.
            p.destroyForcibly();
        }
    }
}
