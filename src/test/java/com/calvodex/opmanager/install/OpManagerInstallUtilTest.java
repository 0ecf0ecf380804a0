/*
 * Runs OpManagerInstallUtil in a child JVM and checks its exit codes and the properties files it
 * writes. Each test gets a new temporary server folder, passed in as the server.dir system
 * property. The folder's conf directory is created in advance so the tool has somewhere to write.
 * The load helper reads those files back after each run.
 */
package com.calvodex.opmanager.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The installer tool run as the install script runs it: java -cp ... OpManagerInstallUtil ACTION ARGS, on a temporary server folder.
public class OpManagerInstallUtilTest
{
    /**
     * Each test gets a new folder, so files from one run cannot affect the next.
     */
    private File home;

    @BeforeEach
    void makeHome() throws Exception
    {
        home = Files.createTempDirectory("opm-install").toFile();
        // Port and proxy settings are written under conf, so that directory must already exist.
        new File(home, "conf").mkdirs();
    }

    private int run(String... args) throws Exception
    {
        // The child uses the same java binary and class path as the test JVM, with the action code
        // and its arguments appended after the class name.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=" + home,
                "-cp", System.getProperty("java.class.path"), OpManagerInstallUtil.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged into stdout and drained before waitFor, so the child cannot block on a
        // full output pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        return p.waitFor();
    }

    private Properties load(String name) throws Exception
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, name)))
        {
            props.load(in);
        }
        return props;
    }

    @Test
    void wrongArgumentCountExitsWithUsage() throws Exception
    {
        // Action 2 given four arguments exits with 1, and action 10 given one argument also exits
        // with 1.
        assertEquals(1, run("2", "http", "HTTP_PORT", "80"));
        assertEquals(1, run("10", "8060"));
    }

    @Test
    void portsAreWrittenWithoutQuotes() throws Exception
    {
        // Arguments after the action and type are key and value pairs, and the quotes around each
        // value are stripped before writing.
        assertEquals(0, run("2", "http", "HTTP_PORT", "\"8061\"", "NETFLOW_LISTENER_PORT", "\"9996\""));
        Properties ports = load("conf/port.properties");
        assertEquals("8061", ports.getProperty("HTTP_PORT"));
        assertEquals("9996", ports.getProperty("NETFLOW_LISTENER_PORT"));
    }

    @Test
    void portCheckRejectsMalformedPorts() throws Exception
    {
        // A non-numeric port exits with 4 and an eleven-digit port exits with 3.
        assertEquals(4, run("10", "80a", "true"));
        assertEquals(3, run("10", "12345678901", "true"));
        // For action 15, a second port padded with spaces exits with 2.
        assertEquals(2, run("15", "8060", " 8060 "));
    }

    @Test
    void proxyDetailsAreStoredWithCodedPassword() throws Exception
    {
        // Action 12 takes host, port, user and password, strips the quotes from the user and exits
        // with 21 when it succeeds.
        assertEquals(21, run("12", "proxy.example", "3128", "\"bob\"", "secret"));
        Properties proxy = load("conf/ProxyServer.properties");
        assertEquals("proxy.example", proxy.getProperty("host"));
        assertEquals("3128", proxy.getProperty("port"));
        assertEquals("bob", proxy.getProperty("username"));
        assertNotEquals("secret", proxy.getProperty("password"));
        // A blank host gives a different exit code, 23.
        assertEquals(23, run("12", " ", "3128", "bob", "secret"));
    }

    @Test
    void enterpriseFileTakesKeysWithoutValues() throws Exception
    {
        // Because proxy.port is itself a key, proxy.host is stored with an empty value rather than
        // taking proxy.port as its value.
        assertEquals(21, run("13", "CollectorIP", "127.1.1.5", "proxy.host", "proxy.port", "8080"));
        Properties ent = load("enterprise.txt");
        assertEquals("127.1.1.5", ent.getProperty("CollectorIP"));
        assertEquals("", ent.getProperty("proxy.host"));
        assertEquals("8080", ent.getProperty("proxy.port"));
        assertTrue(ent.size() == 3);
    }
}
