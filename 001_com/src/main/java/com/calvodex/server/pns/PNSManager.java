/*
 * Stores the mobile app devices that receive push notifications and each user's notification
 * settings, keeping one row per device token and one per login ID through upserts. Settings are
 * read back as a string map, and getNotificationStatus reduces that map to "true" unless the
 * stored flag is false. removeOtherDevicesSilently finds a user's other iOS tokens and sends them
 * a content-available payload through the APNS keystore named by the server parameters.
 * checkExpiry reads the same keystore to report the days left on its certificate. Database and
 * push failures are logged and turned into false, an empty map or 0, not thrown.
 */
package com.calvodex.server.pns;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javapns.Push;
import javapns.devices.exceptions.InvalidDeviceTokenFormatException;
import javapns.devices.implementations.basic.BasicDevice;

/**
 * The mobile app devices that get push notifications (PNSDeviceDetails) and each user's notification
 * settings (PNSNotificationSettings). iOS pushes go out through the APNS keystore named by the server
 * parameters PNS_KEYSTORE / PNS_KEYSTORE_PASSWORD.
 */
public class PNSManager {

    private static PNSManager pnsManager = null;

    private PNSManager() {
    }

    public static synchronized PNSManager getInstance() {
        if (pnsManager == null) {
            pnsManager = new PNSManager();
        }
        return pnsManager;
    }

    /**
     * Each call takes a connection from the shared pool; the methods below close their statement
     * and result set through closeResultSetAndPreparedStmt.
     */
    private Connection getConnection() throws Exception {
        return ConnectionPool.getInstance().getConnection();
    }

    /** Registers the app device (deviceToken, loginID, isAndroid); an iOS token must be a valid APNS token. */
    public void addDevice(Properties prop) throws InvalidDeviceTokenFormatException {
        String deviceToken = prop.getProperty("deviceToken");
        // parseBoolean gives false for a missing value, so a device with no isAndroid property is
        // treated as iOS and its token is validated.
        boolean isAndroid = Boolean.parseBoolean(prop.getProperty("isAndroid"));
        if (!isAndroid) {
            // An invalid iOS token throws here before the database is touched; this is the only
            // exception the method lets out.
            BasicDevice.validateTokenFormat(deviceToken);
        }
        PreparedStatement ps = null;
        try {
            // Re-registering a known token moves it to the new login and refreshes its added time,
            // so a token never appears twice.
            ps = getConnection().prepareStatement("INSERT INTO PNSDeviceDetails (DEVICETOKEN, LOGINID, ISANDROID, ADDEDTIME) VALUES (?, ?, ?, ?)"
                    + " ON CONFLICT (DEVICETOKEN) DO UPDATE SET LOGINID = EXCLUDED.LOGINID, ISANDROID = EXCLUDED.ISANDROID, ADDEDTIME = EXCLUDED.ADDEDTIME");
            ps.setString(1, deviceToken);
            ps.setString(2, prop.getProperty("loginID"));
            ps.setBoolean(3, isAndroid);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PNSManager: cannot add the device of " + prop.getProperty("loginID"), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** Stores the user's settings (loginID, severity, devices, notificationEnabled). */
    public boolean updateNotificationSettings(Properties settingsProp) {
        PreparedStatement ps = null;
        try {
            ps = getConnection().prepareStatement("INSERT INTO PNSNotificationSettings (LOGINID, SEVERITY, DEVICES, NOTIFICATIONENABLED) VALUES (?, ?, ?, ?)"
                    + " ON CONFLICT (LOGINID) DO UPDATE SET SEVERITY = EXCLUDED.SEVERITY, DEVICES = EXCLUDED.DEVICES, NOTIFICATIONENABLED = EXCLUDED.NOTIFICATIONENABLED");
            ps.setString(1, settingsProp.getProperty("loginID"));
            ps.setString(2, settingsProp.getProperty("severity"));
            ps.setString(3, settingsProp.getProperty("devices"));
            // Only "false", in any case, turns notifications off: null, "FALSE " with a space, or
            // "no" all store true.
            ps.setBoolean(4, !"false".equalsIgnoreCase(settingsProp.getProperty("notificationEnabled")));
            return ps.executeUpdate() > 0;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PNSManager: cannot update the settings of " + settingsProp.getProperty("loginID"), e);
            return false;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    public Map getNotificationSettingsForUser(String loginID) {
        Map settings = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getConnection().prepareStatement("SELECT SEVERITY, DEVICES, NOTIFICATIONENABLED FROM PNSNotificationSettings WHERE LOGINID = ?");
            ps.setString(1, loginID);
            rs = ps.executeQuery();
            if (rs.next()) {
                settings.put("severity", rs.getString(1));
                // The stored DEVICES column comes back under the key "selectedDevices", not
                // "devices".
                settings.put("selectedDevices", rs.getString(2));
                settings.put("notificationEnabled", String.valueOf(rs.getBoolean(3)));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PNSManager: cannot read the settings of " + loginID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return settings;
    }

    /** "false" only when the user turned the notifications off. */
    public String getNotificationStatus(Long userId) {
        // The user ID is looked up as the login ID text; a null userId becomes the string "null".
        Object enabled = getNotificationSettingsForUser(String.valueOf(userId)).get("notificationEnabled");
        // There is no entry when the user has no settings row or the read failed, so both cases
        // count as enabled.
        return enabled == null ? "true" : (String) enabled;
    }

    /** Tells the user's other iOS devices, silently, that the alarm (entityID) was read on this one. */
    public void removeOtherDevicesSilently(Properties deviceProp) {
        List tokens = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Leaves out the device that read the alarm and all Android devices; only the
            // remaining iOS tokens are told.
            ps = getConnection().prepareStatement("SELECT DEVICETOKEN FROM PNSDeviceDetails WHERE LOGINID = ? AND DEVICETOKEN <> ? AND ISANDROID = FALSE");
            ps.setString(1, deviceProp.getProperty("loginID"));
            ps.setString(2, deviceProp.getProperty("deviceToken"));
            rs = ps.executeQuery();
            while (rs.next()) {
                tokens.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PNSManager: cannot read the devices of " + deviceProp.getProperty("loginID"), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        // With no other iOS device, or a failed read, nothing is sent and the keystore is not
        // needed.
        if (tokens.isEmpty()) {
            return;
        }
        String keystore = NmsUtil.getParameter("PNS_KEYSTORE");
        if (keystore == null) {
            OpManagerLogger.printLog(4, "PNSManager: no APNS keystore; " + tokens.size() + " devices not told of " + deviceProp.getProperty("entityID"));
            return;
        }
        try {
            PNSPayload payload = PNSPayload.complex();
            // content-available set to 1 marks the APNS payload as a background update, with no
            // alert shown to the user.
            payload.addCustomDictionary("content-available", 1);
            payload.addCustomDictionary("entityID", deviceProp.getProperty("entityID"));
            // The true argument selects the production APNS servers; all tokens go out in one call
            // with the keystore password from the server parameters.
            Push.payload(payload, keystore, NmsUtil.getParameter("PNS_KEYSTORE_PASSWORD"), true, tokens);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PNSManager: silent push failed for " + deviceProp.getProperty("loginID"), e);
        }
    }

    public boolean removeDeviceDetails(String loginID, String deviceToken) {
        PreparedStatement ps = null;
        try {
            // Both the login and the token must match; the method returns false when no row
            // matched or on error.
            ps = getConnection().prepareStatement("DELETE FROM PNSDeviceDetails WHERE LOGINID = ? AND DEVICETOKEN = ?");
            ps.setString(1, loginID);
            ps.setString(2, deviceToken);
            return ps.executeUpdate() > 0;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PNSManager: cannot remove the device of " + loginID, e);
            return false;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** Days left before the APNS certificate expires; 0 when there is none or it cannot be read. */
    public int checkExpiry() {
        String keystore = NmsUtil.getParameter("PNS_KEYSTORE");
        if (keystore == null) {
            return 0;
        }
        try (FileInputStream in = new FileInputStream(keystore)) {
            String password = NmsUtil.getParameter("PNS_KEYSTORE_PASSWORD");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A missing password parameter loads the keystore with an empty password.
            ks.load(in, password == null ? new char[0] : password.toCharArray());
            Enumeration aliases = ks.aliases();
            // The first alias holding an X.509 certificate decides the answer; any later
            // certificates are ignored.
            while (aliases.hasMoreElements()) {
                Object cert = ks.getCertificate((String) aliases.nextElement());
                if (cert instanceof X509Certificate) {
                    long left = ((X509Certificate) cert).getNotAfter().getTime() - System.currentTimeMillis();
                    // Milliseconds left, divided by one day and truncated toward zero: 36 hours
                    // left gives 1, 12 hours past expiry gives 0, and 36 hours past gives -1.
                    return (int) (left / (24L * 60 * 60 * 1000));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PNSManager: cannot read the APNS keystore " + keystore, e);
        }
        // Reached when the keystore holds no X.509 certificate or cannot be opened or loaded.
        return 0;
    }
}
