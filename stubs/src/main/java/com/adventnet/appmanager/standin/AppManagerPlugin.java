// Stand-in for the application-monitoring plug-in (a sibling product, not installed here), as the program reads and
// calls it. Put in place as <server root>/AppManager (the files of stubs/AppManager), it is started by AppManagerProcess
// through startApplicationsManager.sh. It keeps its database on the server's PostgreSQL (DATABASE of conf/install.txt,
// which the server writes): its auth token (AM_PLUGIN_AUTHKEY, encrypted with the key the server leaves in
// conf/apmconfig.properties) and its users (AM_UserPasswordTable, its own admin first). It marks itself running (working/am.lock and am.pid, its process
// id) and serves on am.webserver.port of conf/AMServer.properties the connection-check page and, with its token only,
// the user pushes (addPluginUser, updatePluginUser); its licence is never applied (ApplyAPMLicense is refused). It keeps
// the server's device updates as they come (OPMDevicesHandlerServlet, AM_OPMDeviceUpdates), which a get reads back.
// As it starts it does the plug-in's part once the server answers: it asks for the user sync with the server's key for
// it (PluginAuthKey of APM_PLUGIN, in the server's database of conf/database_params.conf under the server root) and, as
// the answer bids (PopulateFeedLoginResult), writes where it serves into the server's FEED_LOGIN_PARAMS (AppManager).
package com.adventnet.appmanager.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class AppManagerPlugin
{
    /** Starts the plug-in of the folder given (else the current one) and returns once it serves. */
    public static void main(String[] args) throws Exception
    {
        File home = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        Properties server = load(new File(home, "conf/AMServer.properties"));
        Properties install = load(new File(home, "conf/install.txt"));
        String key = load(new File(home.getParentFile(), "conf/apmconfig.properties")).getProperty("APM_TAG");
        String url = "jdbc:postgresql://" + install.getProperty("HOSTNAME") + ":" + install.getProperty("PORTNUMBER") + "/";
        String user = install.getProperty("USERNAME");
        String db = install.getProperty("DATABASE").toLowerCase(); // an unquoted name, as PostgreSQL folds it and the server reaches it
        try (Connection c = DriverManager.getConnection(url + "postgres", user, null);
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            ps.setString(1, db);
            if (!ps.executeQuery().next()) {
                c.createStatement().executeUpdate("CREATE DATABASE \"" + db.replace("\"", "") + "\"");
            }
        }
        Connection con = DriverManager.getConnection(url + db, user, null);
        con.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS AM_PLUGIN_AUTHKEY (TYPE VARCHAR(50) PRIMARY KEY, AUTHTOKEN VARCHAR(500))");
        con.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS AM_UserPasswordTable (USERID SERIAL PRIMARY KEY, USERNAME VARCHAR(250) UNIQUE, EMAILID VARCHAR(250), ROLE VARCHAR(50))");
        con.createStatement().executeUpdate("INSERT INTO AM_UserPasswordTable (USERNAME, ROLE) VALUES ('admin', 'ADMIN') ON CONFLICT DO NOTHING");
        con.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS AM_OPMDeviceUpdates (ID SERIAL PRIMARY KEY, DEVICEXML TEXT)");
        String token;
        ResultSet rs = con.createStatement().executeQuery("SELECT AUTHTOKEN FROM AM_PLUGIN_AUTHKEY WHERE TYPE='APMPLUGIN'");
        if (rs.next()) {
            token = CryptoUtil.decrypt(rs.getString(1), 2, key);
        } else {
            token = UUID.randomUUID().toString();
            PreparedStatement ps = con.prepareStatement("INSERT INTO AM_PLUGIN_AUTHKEY (TYPE, AUTHTOKEN) VALUES ('APMPLUGIN', ?)");
            ps.setString(1, CryptoUtil.encrypt(token, 2, key));
            ps.executeUpdate();
        }
        File lock = new File(home, "working/am.lock");
        lock.getParentFile().mkdirs();
        Files.writeString(lock.toPath(), String.valueOf(ProcessHandle.current().pid()));
        // The server deletes am.lock as it runs the stop script: the stop script reads the process id from am.pid.
        Files.writeString(new File(home, "working/am.pid").toPath(), String.valueOf(ProcessHandle.current().pid()));
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(server.getProperty("am.webserver.port"))), 0);
        http.createContext("/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet", ex -> answer(ex, "running"));
        http.createContext("/AppManager/json/", ex -> answer(ex, call(con, token, ex)));
        http.createContext("/servlet/OPMDevicesHandlerServlet", ex -> answer(ex, devices(con, ex)));
        http.start();
        new Thread(() -> sync(home.getParentFile(), server), "AppManagerPlugin sync").start();
    }

    // The server's key for the plug-in, posted with initiateSync until the server answers; then the plug-in's address.
    private static void sync(File root, Properties server)
    {
        try {
            Properties params = load(new File(root, "conf/database_params.conf"));
            URL url = new URL("http://localhost:" + load(new File(root, "conf/serverparameters.conf")).getProperty("WEBSERVER_PORT")
                    + "/servlet/AppManagerServlet?action=initiateSync");
            try (Connection c = DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"))) {
                ResultSet rs = c.createStatement().executeQuery("SELECT AUTH_KEY FROM PluginAuthKey JOIN PluginIntegration"
                        + " ON PluginIntegration.PLUGIN_ID = PluginAuthKey.PLUGIN_ID WHERE PLUGIN_NAME = 'APM_PLUGIN'");
                String key = rs.next() ? rs.getString(1) : "";
                Properties answer = new Properties();
                for (int i = 0; answer.isEmpty() && i < 150; i++) {
                    try {
                        HttpURLConnection h = (HttpURLConnection) url.openConnection();
                        h.setRequestMethod("POST");
                        h.setRequestProperty("APM_AUTHTOKEN", key);
                        answer.load(h.getInputStream());
                    } catch (IOException e) {
                        Thread.sleep(2000);
                    }
                }
                System.out.println("AppManagerPlugin: the user sync answered " + answer);
                if ("true".equals(answer.getProperty("PopulateFeedLoginResult"))) {
                    for (String sql : new String[] {"UPDATE FEED_LOGIN_PARAMS SET PROTOCOL = 'http', HOST = ?, PORT = ? WHERE PRODUCT_NAME = 'AppManager'",
                            "INSERT INTO FEED_LOGIN_PARAMS (PROTOCOL, HOST, PORT, PRODUCT_NAME) VALUES ('http', ?, ?, 'AppManager')"}) {
                        PreparedStatement ps = c.prepareStatement(sql);
                        ps.setString(1, server.getProperty("am.ntlm.hostname"));
                        ps.setInt(2, Integer.parseInt(server.getProperty("am.webserver.port")));
                        if (ps.executeUpdate() > 0) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A device update (its XML) is kept as it came; a get answers those kept, one a line.
    private static synchronized String devices(Connection con, HttpExchange ex)
    {
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                PreparedStatement ps = con.prepareStatement("INSERT INTO AM_OPMDeviceUpdates (DEVICEXML) VALUES (?)");
                ps.setString(1, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                ps.executeUpdate();
                return "";
            }
            StringBuilder kept = new StringBuilder();
            ResultSet rs = con.createStatement().executeQuery("SELECT DEVICEXML FROM AM_OPMDeviceUpdates ORDER BY ID");
            while (rs.next()) {
                kept.append(rs.getString(1).replace('\n', ' ')).append('\n');
            }
            return kept.toString();
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    // An API call: refused without the plug-in's token; "4000" when done.
    private static synchronized String call(Connection con, String token, HttpExchange ex)
    {
        if (!token.equals(ex.getRequestHeaders().getFirst("authtoken"))) {
            return result("4001", "The authtoken is not valid");
        }
        try {
            Map<String, String> params = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String operation = ex.getRequestURI().getPath().substring("/AppManager/json/".length());
            if (operation.equals("addPluginUser") || operation.equals("updatePluginUser")) {
                PreparedStatement ps = con.prepareStatement(operation.equals("addPluginUser")
                        ? "INSERT INTO AM_UserPasswordTable (EMAILID, ROLE, USERNAME) VALUES (?, ?, ?) ON CONFLICT (USERNAME) DO NOTHING"
                        : "UPDATE AM_UserPasswordTable SET EMAILID = ?, ROLE = ? WHERE USERNAME = ?");
                ps.setString(1, params.get("email"));
                ps.setString(2, params.get("role"));
                ps.setString(3, params.get("userName"));
                return ps.executeUpdate() == 1 ? result("4000", "Done") : result("4002", operation.equals("addPluginUser") ? "The user exists" : "No such user");
            }
            if (operation.equals("ApplyAPMLicense")) {
                return result("4002", "No licence is applied");
            }
            return result("4004", "Unknown operation " + operation);
        } catch (Exception e) {
            return result("4002", String.valueOf(e.getMessage()));
        }
    }

    private static String result(String code, String message)
    {
        return "{\"response-code\":\"" + code + "\",\"response\":{\"result\":[{\"message\":\"" + message.replace("\"", "'") + "\"}]}}";
    }

    private static void answer(HttpExchange ex, String text) throws java.io.IOException
    {
        byte[] b = (text + "\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static Properties load(File file) throws Exception
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
