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

    // A server root with the settings of conf/, on a fresh database.
    private static Path root(String db) throws Exception
    {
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
        return root;
    }

    private static String query(String db, String sql) throws Exception
    {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", null); ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    // The central server's backup (PostgreSQL's plain dump, with its configuration files) is restored into its database,
    // then the tool's own steps run: the probes' status polls and server marks are taken off, the configuration is put
    // in place and the restore is marked done (exit 162).
    @Test
    void restoreRunsTheStepsAfterTheDatabase() throws Exception
    {
        String db = TestServer.DB + "_restore";
        Path root = root(db);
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
        assertEquals("0/0/null/SNMPtrue", query(db, "SELECT mo.PROBEID || '/' || mo.SITEID || '/' || coalesce(mo.WEBNMS, 'null') || '/' || string_agg(pd.PROTOCOL || pd.ACTIVE, ',')"
            + " FROM ManagedObject mo, PolledData pd GROUP BY mo.PROBEID, mo.SITEID, mo.WEBNMS"));
        assertEquals("restored interfaces\n", Files.readString(root.resolve("conf/NmsInterfaces.conf")));
        assertEquals(true, Files.exists(root.resolve("LEEMigration/CentralRestore.txt")));
    }

    // A probe's backed-up tables (one file a table, its rows in the backup's form) go into the central database, as
    // conf/MigrationFile.xml says: a table it does not name, as it is.
    @Test
    void probeRestoreLoadsTheProbesTables() throws Exception
    {
        String db = TestServer.DB + "_restore";
        Path root = root(db);
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", null)) {
            c.createStatement().executeUpdate("CREATE TABLE OpManagerTag (TAGID BIGINT PRIMARY KEY, NAME VARCHAR(250))");
        }
        Files.createDirectories(root.resolve("LEEMigration"));
        Files.writeString(root.resolve("LEEMigration/ProbeDetails.csv"), "probe1,5000\n");
        Path backup = Files.createDirectories(root.resolve("backup/probe1_ConfigData_Backup"));
        Files.writeString(backup.resolve("1_OpManagerTag.txt"), "77#OPM#probe-tag#OPM#\r\n</EOR>\r\n");
        assertEquals(0, run(root.toString(), "ProbeRestore", "probe1", root.resolve("backup") + File.separator));
        assertEquals("probe-tag", query(db, "SELECT NAME FROM OpManagerTag WHERE TAGID = 77"));
    }
}
