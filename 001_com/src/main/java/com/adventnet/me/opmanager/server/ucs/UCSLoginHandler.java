/*
 * Checks whether the UCS credential mapped to a device can open a session on its manager.
 * ucsTestCredential reads the credential and the device's address from the database and sends
 * aaaLogin through post. On success it logs the returned cookie out again, so no session is left
 * open.
 */
package com.adventnet.me.opmanager.server.ucs;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Logins to the UCS managers: the XML API's aaaLogin (POST to /nuova) with the UCS credential
 * mapped to the device (UCSCredentialMap, UCSCredential).
 */
public class UCSLoginHandler {

    private static UCSLoginHandler handler = null;

    public static synchronized UCSLoginHandler getInstance() {
        if (handler == null) {
            handler = new UCSLoginHandler();
        }
        return handler;
    }

    /** True when the manager gives a session (outCookie) for the device's credential; the session is logged out. */
    public boolean ucsTestCredential(String deviceName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The left join keeps devices with no TopoObject row; their IPADDRESS is null, and the
            // device name is then used as the host. Only the first row is read.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select c.USERNAME, c.PASSWORD, c.PROTOCOL, c.PORT, c.TIMEOUT, t.IPADDRESS from UCSCredentialMap m join ManagedObject mo on mo.MOID=m.MOID join UCSCredential c on c.CRED_ID=m.CREDENTIALID left join TopoObject t on t.NAME=mo.NAME where mo.NAME=?");
            ps.setString(1, deviceName);
            rs = ps.executeQuery();
            if (!rs.next()) {
                OpManagerLogger.printLog(1, "UCSLoginHandler: no UCS credential for " + deviceName);
                return false;
            }
            String host = rs.getString(6) != null ? rs.getString(6) : deviceName;
            String protocol = rs.getString(3) != null ? rs.getString(3).toLowerCase() : "https";
            // Null columns fall back to https, and to port 80 for http or 443 otherwise; so
            // protocol HTTP with no port targets port 80.
            int port = rs.getObject(4) != null ? rs.getInt(4) : ("http".equals(protocol) ? 80 : 443);
            // The timeout is in seconds: post multiplies it by 1000, so the default 10 becomes
            // 10000 ms.
            int timeout = rs.getObject(5) != null ? rs.getInt(5) : 10;
            URL url = new URL(protocol, host, port, "/nuova");
            String answer = post(url, "<aaaLogin inName=\"" + xml(rs.getString(1)) + "\" inPassword=\"" + xml(rs.getString(2)) + "\" />", timeout);
            int start = answer.indexOf("outCookie=\"");
            // A reply counts only with an outCookie attribute and no errorCode anywhere in it.
            if (start < 0 || answer.contains("errorCode=")) {
                return false;
            }
            // 11 is the length of outCookie=" so the cookie runs to the next quote. Without a
            // closing quote, substring throws and the catch returns false.
            String cookie = answer.substring(start + 11, answer.indexOf('"', start + 11));
            post(url, "<aaaLogout inCookie=\"" + xml(cookie) + "\" />", timeout);
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "UCSLoginHandler: login to " + deviceName + " failed", e);
            return false;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    private String post(URL url, String body, int timeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(timeout * 1000);
            conn.setReadTimeout(timeout * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * & is replaced first, so the entities added for quotes and < are not escaped twice.
     */
    private static String xml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
