/*
 * Runs the password reset tool as a separate JVM against a database made for this test, answering
 * its one prompt through standard input. It checks the exit codes and the password rows. A copied
 * conf directory, with the database name rewritten in its connection URL, points the tool at that
 * database.
 */
package com.calvodex.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The ResetPassword tool, run as its own program on a test database, as the README shows. */
class ResetPasswordToolTest
{
    /**
     * Uses the test database name from opm.test.db, opmanager_test by default, plus _reset, so
     * this test does not share the main test database.
     */
    private static final String DB = System.getProperty("opm.test.db", "opmanager_test") + "_reset";

    private static int runTool(Path home, String answer) throws Exception
    {
        // Starts the tool with the same Java binary and class path, and with server.dir set to the
        // temporary home.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.dir=" + home, ResetPassword.class.getName());
        pb.redirectErrorStream(true);
        // Output and errors both go to tool.log, which is passed as the message of the asserts.
        pb.redirectOutput(home.resolve("tool.log").toFile());
        Process p = pb.start();
        // Writes the answer and a newline, then closes stdin, so the tool reads one line followed
        // by end of input.
        p.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // exitValue throws while the process still runs, so the 120-second wait is asserted first.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "tool did not end");
        return p.exitValue();
    }

    @Test
    void resetsSuperAdminPasswordOfANewDatabase() throws Exception
    {
        Path home = Files.createTempDirectory("opm-reset");
        Path conf = Files.createDirectories(home.resolve("conf"));
        // Copies only the top-level files of conf.
        for (File f : new File("conf").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), conf.resolve(f.getName()));
            }
        }
        Path params = conf.resolve("database_params.conf");
        // Only the database name in the URL changes, from opmanager to the test database.
        Files.writeString(params, Files.readString(params).replace("5432/opmanager", "5432/" + DB));
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", null);
             Statement st = c.createStatement()) {
            // WITH (FORCE) ends other sessions on the database so the drop can go through.
            st.executeUpdate("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            st.executeUpdate("CREATE DATABASE " + DB);
        }

        // A database the tool had to make the schema in is refused; the schema it made (a new database) has the default admin.
        assertEquals(1, runTool(home, "y"), Files.readString(home.resolve("tool.log")));

        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", null);
             Statement st = c.createStatement()) {
            // Answering 'n' must exit with 0 and keep the default password row, account 1 with
            // password 1.
            assertEquals(0, runTool(home, "n"));
            assertTrue(st.executeQuery("SELECT 1 FROM AaaAccPassword WHERE ACCOUNT_ID=1 AND PASSWORD_ID=1").next(), "'n' must change nothing");

            assertEquals(0, runTool(home, "y"), Files.readString(home.resolve("tool.log")));
            // A reset stores a new password row, so the query looks for account 1 linked to a
            // password id other than 1.
            ResultSet rs = st.executeQuery("SELECT p.PASSWORD, p.SALT FROM AaaAccPassword ap JOIN AaaPassword p ON p.PASSWORD_ID=ap.PASSWORD_ID WHERE ap.ACCOUNT_ID=1 AND p.PASSWORD_ID<>1");
            assertTrue(rs.next(), Files.readString(home.resolve("tool.log")));
            // The stored hash must equal AuthUtil's hash of "admin" with the stored salt, which
            // means the password was reset to admin.
            assertEquals(AuthUtil.hashPassword("admin", rs.getString(2)), rs.getString(1));
        }
    }
}
