/*
 * Adds and re-checks UCS systems by signing in to their UCS Manager over HTTP. On add, discover
 * tries the given credential names in order through getUCSCredential and login, then runs the
 * network discovery and the device add, and only after a successful add maps the credential that
 * signed in to the new managed object. On rediscover, the mapped credential's name is read back
 * and the same getUCSCredential and login steps are repeated. Nothing is kept between calls; the
 * database and the device's answer carry all state.
 */
package com.adventnet.me.opmanager.server.ucs;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

/**
 * Discovery of a UCS system: its UCS Manager must accept a UCS credential (aaaLogin of its XML API at /nuova);
 * then the system is added as a device, with the credential that signed in mapped to it. A rediscovery signs in
 * again with that credential.
 */
public class UCSDiscovery {

    public UCSDiscovery() {
    }

    /**
     * Adds the UCS system: "Device added successfully", "No UCS Credential present in OpManager", "Unable to get
     * device details" (no credential signs in, or the system does not answer), or the add's own answer.
     */
    public String discover(String deviceName, String netmask, String[] credNames, String userID) {
        // Stays null unless a sign-in succeeds; with the flag below it separates "no name is a UCS
        // credential" from "some are, but none signs in".
        Long credID = null;
        boolean hasUCSCredential = false;
        // A null array counts as empty and ends in the no-credential answer. Names are trimmed and
        // tried in order, and the first that signs in wins: with [a, b], where a is no UCS
        // credential and b signs in, b's id is used.
        for (String credName : credNames == null ? new String[0] : credNames) {
            Properties cred = getUCSCredential(credName.trim());
            if (cred != null) {
                hasUCSCredential = true;
                if (login(deviceName, cred)) {
                    credID = (Long) cred.get("CRED_ID");
                    break;
                }
            }
        }
        if (!hasUCSCredential) {
            return "No UCS Credential present in OpManager";
        }
        if (credID == null) {
            return "Unable to get device details";
        }
        Discovery discovery = new Discovery();
        // Gets every given name, not only the one that signed in.
        HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName, netmask, null, credNames, false);
        if (masterMap == null || masterMap.isEmpty()) {
            return "Unable to get device details";
        }
        // Any value under "message" is reported as an existing node, whatever its text.
        if (masterMap.get("message") != null) {
            return "Node already exists in the database";
        }
        Properties userProps = new Properties();
        if (userID != null) {
            userProps.setProperty("USERID", userID);
        }
        Properties result = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credNames, discovery.getNetworkID(), userProps);
        // A missing result becomes the text "null", which fails the check below and is returned as
        // is.
        String resStr = String.valueOf(result.get("result")).trim();
        if (!resStr.contains("Device added successfully")) {
            return resStr;
        }
        // The mapping needs the id of the object just added, looked up by name; a mapping failure
        // is only logged, so the add still reports success.
        long moID = MODBUtil.getInstance().getMoID(deviceName);
        mapCredential(moID, credID);
        return "Device added successfully";
    }

    /** Signs in to the UCS system again with its credential: whether it answered. */
    public boolean rediscover(String deviceName, String rediscoveryType) {
        long moID = MODBUtil.getInstance().getMoID(deviceName);
        // -1 means no managed object has this name, so no sign-in is tried.
        if (moID == -1) {
            return false;
        }
        String credName = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT c.CREDENTIALNAME FROM UCSCredentialMap m JOIN CredentialManager c ON c.CREDENTIALID = m.CREDENTIALID WHERE m.MOID = ?");
            ps.setLong(1, moID);
            rs = ps.executeQuery();
            // When several credentials are mapped, only the first row is used.
            credName = rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "UCSDiscovery: cannot read the UCS credential of " + deviceName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        // A missing mapping or a failed read gives false without opening any connection.
        Properties cred = credName == null ? null : getUCSCredential(credName);
        boolean success = cred != null && login(deviceName, cred);
        OpManagerLogger.printLog(1, "UCSDiscovery: rediscovery (" + rediscoveryType + ") of " + deviceName + (success ? " done" : " failed"));
        return success;
    }

    /** The UCS credential named: CRED_ID, USERNAME, PASSWORD (decrypted), PROTOCOL, PORT, TIMEOUT; null when it is none. */
    private Properties getUCSCredential(String credName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT u.CRED_ID, u.USERNAME, u.PASSWORD, u.PROTOCOL, u.PORT, u.TIMEOUT FROM UCSCredential u JOIN CredentialManager c ON c.CREDENTIALID = u.CRED_ID WHERE c.CREDENTIALNAME = ?");
            ps.setString(1, credName);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Properties cred = new Properties();
            // Stored with put as a Long, because setProperty takes only strings; discover casts it
            // back.
            cred.put("CRED_ID", rs.getLong(1));
            cred.setProperty("USERNAME", rs.getString(2));
            cred.setProperty("PASSWORD", new OpManagerPasswordDecoder().decrypt(rs.getString(3)));
            // Defaults: https when no protocol is stored, port 443 and a timeout of 10 seconds
            // when the column reads 0, which getInt also gives for SQL NULL.
            cred.setProperty("PROTOCOL", rs.getString(4) == null ? "https" : rs.getString(4));
            cred.put("PORT", rs.getInt(5) == 0 ? 443 : rs.getInt(5));
            cred.put("TIMEOUT", rs.getInt(6) == 0 ? 10 : rs.getInt(6));
            return cred;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "UCSDiscovery: cannot read the UCS credential " + credName, e);
            return null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** Whether the UCS Manager of the device gives a session (outCookie) to the credential's aaaLogin. */
    private boolean login(String deviceName, Properties cred) {
        HttpURLConnection conn = null;
        try {
            // The credential's protocol, lowercased, and its port build the URL, with the device
            // name as the host.
            conn = (HttpURLConnection) new URL(cred.getProperty("PROTOCOL").toLowerCase(), deviceName, (Integer) cred.get("PORT"), "/nuova").openConnection();
            // Seconds to milliseconds: the default 10 gives 10000 ms, used for both connect and
            // read.
            int timeout = (Integer) cred.get("TIMEOUT") * 1000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Both attributes go through xml(), so a quote or an ampersand in them cannot end the
            // attribute early.
            String body = "<aaaLogin inName=\"" + xml(cred.getProperty("USERNAME")) + "\" inPassword=\"" + xml(cred.getProperty("PASSWORD")) + "\" />";
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Success needs a non-empty outCookie attribute; an empty one or none counts as
                // refused. An HTTP error status makes getInputStream throw, which the catch turns
                // into false.
                return answer.contains("outCookie=\"") && !answer.contains("outCookie=\"\"");
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "UCSDiscovery: " + deviceName + " does not accept the UCS credential: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Escapes & first, so the entities added next are not escaped a second time; > is left as is,
     * which an attribute value allows.
     */
    private static String xml(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /**
     * ON CONFLICT DO NOTHING turns mapping an already mapped pair into a no-op; errors are logged,
     * not thrown.
     */
    private void mapCredential(long moID, Long credID) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO UCSCredentialMap (MOID, CREDENTIALID) VALUES (?, ?) ON CONFLICT DO NOTHING");
            ps.setLong(1, moID);
            ps.setLong(2, credID);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "UCSDiscovery: cannot map the UCS credential to " + moID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
}
