/*
 * Starts the server at most once per JVM and returns its base URL, with start synchronized on the
 * class so concurrent tests share one instance. start copies the files of conf/ and
 * conf/application into a temporary root, rewrites the trap port and the database name in the
 * copies, drops any earlier test database, then points server.dir at the copy before calling
 * Starter.start. db opens a connection to that test database, and http calls start itself, so a
 * test needs no separate set-up call.
 */
package testsupport;

import com.adventnet.mfw.Starter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Starts the program once per test run, from a copy of conf/ on a fresh test database and a free port. */
public final class TestServer
{
    public static final String DB = System.getProperty("opm.test.db", "opmanager_test");
    private static String base;

    public static synchronized String start() throws Exception
    {
        // base doubles as the started flag: if anything below throws, it stays null and the next
        // call starts over in a new temporary folder.
        if (base == null) {
            Path root = Files.createTempDirectory("opm-server");
            Path conf = root.resolve("conf");
            Files.createDirectories(conf);
            for (File f : new File("conf").listFiles()) {
                if (f.isFile()) {
                    Files.copy(f.toPath(), conf.resolve(f.getName()));
                }
            }
            // Settings a tool reads from a folder of conf/ (application/default_event_rules.xml).
            Files.createDirectories(conf.resolve("application"));
            for (File f : new File("conf/application").listFiles()) {
                Files.copy(f.toPath(), conf.resolve("application").resolve(f.getName()));
            }
            // Binding UDP port 0 lets the system pick a free port; the socket is closed once the
            // file is written, releasing the port for the server.
            try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) {
                Path server = conf.resolve("serverparameters.conf");
                Files.writeString(server, Files.readString(server).replace("TRAP_PORT=162", "TRAP_PORT=" + free.getLocalPort()));
            }
            Path params = conf.resolve("database_params.conf");
            Files.writeString(params, Files.readString(params).replace("5432/opmanager", "5432/" + DB));
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", null);
                 Statement st = c.createStatement()) {
                // WITH (FORCE) ends sessions still open on the old database, which would otherwise
                // block the drop.
                st.executeUpdate("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            }
            System.setProperty("server.dir", root.toString());
            // With web port 0, the base URL uses the port that Starter.start returns.
            System.setProperty("opm.web.port", "0");
            base = "http://127.0.0.1:" + Starter.start();
        }
        return base;
    }

    public static Connection db() throws Exception
    {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", null);
    }

    /** Sends a request to the started server; returns the status code and the body. */
    public static String[] http(String method, String path, String body, String contentType) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Error statuses carry their body on the error stream, which can be null, hence the empty
        // text below.
        var in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(code), text};
    }
}
