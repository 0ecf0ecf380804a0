package com.me.opmanager.itomee.fw.sum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// The update service run as a process: its argument check, and the status page it serves on the local port while it
// applies the update pack once the server is down.
public class SmartUpdateServiceTest
{
    private Process start(File home, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=" + home,
                "-cp", System.getProperty("java.class.path"), SmartUpdateService.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
    }

    @Test
    void wrongArgumentCountExitsWith2() throws Exception
    {
        File home = Files.createTempDirectory("opm-sum").toFile();
        assertEquals(2, start(home, "-localPort", "8060").waitFor());
    }

    @Test
    void statusPageIsServedOnLocalPort() throws Exception
    {
        File home = Files.createTempDirectory("opm-sum").toFile();
        new File(home, "conf/smartupdate").mkdirs();
        Files.copy(Paths.get("conf/smartupdate/upgrade.html"), new File(home, "conf/smartupdate/upgrade.html").toPath());
        new File(home, "Patch/sum").mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(home, "Patch/sum/sp1.ppm"))))
        {
            zip.putNextEntry(new java.util.zip.ZipEntry("conf/sp1.txt"));
            zip.write("sp1".getBytes(StandardCharsets.UTF_8));
        }
        int port;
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
            assertTrue(new File(home, "skipServerRunning.txt").exists());
            // A minute on, the updater applies the pack and the page shows it done.
            for (int i = 0; i < 120 && !body.contains("UpgradeCompleted"); i++)
            {
                Thread.sleep(1000);
                body = new String(new URL("http://localhost:" + port + "/").openStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(body.contains("100% completed"), body);
            assertEquals("sp1", Files.readString(new File(home, "conf/sp1.txt").toPath()));
        }
        finally
        {
            p.destroyForcibly();
        }
    }
}
