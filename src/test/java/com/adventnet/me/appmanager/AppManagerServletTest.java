package com.adventnet.me.appmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.standin.AppManagerPlugin;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * The plug-in sync servlet (conf/web.xml): the plug-in's auth token is checked, and a sync needs the plug-in's own token;
 * with the plug-in's stand-in put in place and started, it asks for the sync itself, which pushes the server's users to it.
 */
class AppManagerServletTest
{
    private static String post(String query, String token) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "/servlet/AppManagerServlet?" + query).openConnection();
        c.setRequestMethod("POST");
        if (token != null) {
            c.setRequestProperty("APM_AUTHTOKEN", token);
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void syncNeedsBothTokensAndPushesTheUsersToThePlugin() throws Exception
    {
        assertTrue(post("action=initiateSync", null).contains("SyncResult=false"));
        assertEquals("INIT_SYNC_FAILURE", AppManagerAuthUtil.apmSyncStatus);
        assertTrue(post("action=initiateSync", "not-the-key").contains("invalid authToken"));
        assertFalse(AppManagerAuthUtil.isAuthTokenBasedAPMPlugin);
        assertTrue(post("action=initiateSync&apm_key=k", null).contains("older version"));

        // The server's key for the plug-in passes; the plug-in itself (not installed) has made no token.
        String body = post("action=initiateSync", PluginFrameworkUtil.getInstance().getCommunicationKey(AppManagerAuthUtil.APM_PLUGIN_KEY));
        assertTrue(body.contains("Authtoken is not generated in APM Plugin"), body);
        assertTrue(AppManagerAuthUtil.isAuthTokenBasedAPMPlugin);
        assertEquals("INIT_SYNC_FAILURE", AppManagerAuthUtil.apmSyncStatus);

        // The plug-in's stand-in put in place (stubs/AppManager) on a free port and its own database, started as at the
        // server's start: the process prepares it, the plug-in runs.
        Path home = Path.of(PureUtils.rootDir, "AppManager");
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (Stream<Path> files = Files.walk(Path.of("stubs/AppManager"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, home.resolve(Path.of("stubs/AppManager").relativize(f).toString()));
            }
        }
        String apmDB = TestServer.DB + "_apm";
        Files.writeString(home.resolve("conf/AMServer.properties"), "am.webserver.port=" + port + "\nam.ntlm.hostname=localhost\n");
        Files.writeString(home.resolve("conf/Plugin.properties"), "APM_DBNAME=" + apmDB + "\nAPM_Context=/\n");
        CommonUtil.apm_dbname = apmDB; // as read from Plugin.properties when the plug-in is there at start
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", null); Statement st = c.createStatement()) {
            st.executeUpdate("DROP DATABASE IF EXISTS " + apmDB + " WITH (FORCE)");
        }
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO AaaUser (USER_ID) VALUES (1600001)");
            st.executeUpdate("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1600001, 1600001, 'apmsync')");
            st.executeUpdate("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1600001, 1600001)");
            st.executeUpdate("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1600001, 2)");
        }
        try {
            new AppManagerProcess().callMain(new String[0]);
            assertTrue(AppManagerAuthUtil.isAPM_OPMversionsCompatible, "the plug-in's build is checked as it is started");
            assertTrue(Files.readString(home.resolve("conf/install.txt")).contains("DBType=pgsql"), "the plug-in is set up on the server's database type");
            // As it starts, the plug-in asks the server (its port in conf/serverparameters.conf) for the sync with the key the
            // process made, and writes where it serves, where the device updates go.
            Path params = Path.of(PureUtils.rootDir, "conf/serverparameters.conf");
            Files.writeString(params, Files.readString(params).replaceAll("WEBSERVER_PORT=\\d+", "WEBSERVER_PORT=" + new URL(TestServer.start()).getPort()));
            AppManagerPlugin.main(new String[] {home.toString()});
            for (int i = 0; i < 150; i++) {
                try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("SELECT 1 FROM FEED_LOGIN_PARAMS WHERE PRODUCT_NAME = 'AppManager'")) {
                    if (rs.next()) {
                        break;
                    }
                }
                Thread.sleep(200);
            }
            assertEquals(String.valueOf(port), OpManagerUtil.getInstance().getAPMInfo().getProperty("port"));
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + apmDB, "postgres", null);
                 ResultSet rs = c.createStatement().executeQuery("SELECT ROLE FROM AM_UserPasswordTable WHERE USERNAME='apmsync'")) {
                assertTrue(rs.next());
                assertEquals("ADMIN", rs.getString(1));
            }
            body = post("action=checkStatus&port=" + port, PluginFrameworkUtil.getInstance().getCommunicationKey(AppManagerAuthUtil.APM_PLUGIN_KEY));
            assertTrue(body.startsWith("true") && body.contains("apm_status:"), body);
            assertTrue(post("action=checkStatus&port=" + port, "not-the-key").contains("invalid authToken"));
            // each user's sync status to the plug-in, which a sign-in reads, is kept for the next start
            com.adventnet.me.opmanager.server.util.UserCacheUtil.getInstance().loadApmUserStatusCache();
            try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("SELECT SYNC_STATUS FROM APMUSERSYNC WHERE USER_ID=1600001")) {
                assertTrue(rs.next() && !rs.getBoolean(1));
            }
        } finally {
            try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM FEED_LOGIN_PARAMS WHERE PRODUCT_NAME = 'AppManager'");
            }
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
