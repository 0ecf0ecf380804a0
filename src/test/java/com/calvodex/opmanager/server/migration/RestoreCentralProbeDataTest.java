package com.calvodex.opmanager.server.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J39: the tool's main, run as its own program, waiting for a server to go down (exit 0) or giving up (exit 1001). */
class RestoreCentralProbeDataTest
{
    private static int run(String root, String... args) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=" + root, "-cp", System.getProperty("java.class.path"),
                RestoreCentralProbeData.class.getName());
        pb.command().addAll(java.util.Arrays.asList(args));
        return pb.inheritIO().start().waitFor();
    }

    private static int run(int port) throws Exception
    {
        return run(new File(".").getAbsolutePath(), "check", "-", "127.0.0.1", String.valueOf(port), "-", "1", "0");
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

    // The central server's backup (PostgreSQL's plain dump, with its configuration files) is restored into its database,
    // then the tool's own steps run: the probes' status polls and server marks are taken off, the configuration is put
    // in place and the restore is marked done (exit 162).
    @Test
    void restoreRunsTheStepsAfterTheDatabase() throws Exception
    {
        String db = TestServer.DB + "_restore";
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", null); Statement st = c.createStatement()) {
            st.executeUpdate("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
            st.executeUpdate("CREATE DATABASE " + db);
        }
        Path root = Files.createTempDirectory("opm-restore");
        Path conf = Files.createDirectories(root.resolve("conf"));
        for (File f : new File("conf").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), conf.resolve(f.getName()));
            }
        }
        Path params = conf.resolve("database_params.conf");
        Files.writeString(params, Files.readString(params).replace("5432/opmanager", "5432/" + db));
        Files.createDirectories(root.resolve("bin/backup"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(root.resolve("bin/backup/ConfigData_pgsql_CentralData.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("opmanager.sql"));
            zip.write(("CREATE TABLE ManagedObject (MOID BIGINT PRIMARY KEY, NAME VARCHAR(250), PROBEID BIGINT, SITEID BIGINT, WEBNMS VARCHAR(250));\n"
                + "INSERT INTO ManagedObject VALUES (1, 'probe-device', 2, 3, 'probe-2');\n"
                + "CREATE TABLE PolledData (ID BIGINT PRIMARY KEY, PROTOCOL VARCHAR(50), ACTIVE BOOLEAN);\n"
                + "INSERT INTO PolledData VALUES (1, 'PROBE_SPOLL', false), (2, 'SNMP', false);\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Lee_Configuration_Files/conf/OpManager/nmsInterfaces.conf"));
            zip.write("restored interfaces\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(162, run(root.toString(), "restore"));
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", null); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT mo.PROBEID, mo.SITEID, mo.WEBNMS, string_agg(pd.PROTOCOL || pd.ACTIVE, ',') FROM ManagedObject mo, PolledData pd GROUP BY 1, 2, 3")) {
            rs.next();
            assertEquals("0/0/null/SNMPtrue", rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4));
        }
        assertEquals("restored interfaces\n", Files.readString(conf.resolve("NmsInterfaces.conf")));
        assertEquals(true, Files.exists(root.resolve("LEEMigration/CentralRestore.txt")));
    }
}
