/*
 * Reads, removes and reports on devices held in two discovery tables, where each row names a
 * device by IPADDRESS and DEVICENAME. It also updates the per-device rows of
 * NetworkDiscoveryReport. Each method takes a pooled connection and runs one prepared statement,
 * rebinding it per device when given a list. Each logs an SQL failure instead of throwing it and
 * closes the statement in finally. Lookups and deletes match a device string against either
 * column, so a list may mix addresses and names.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Devices a discovery found but did not add: those waiting for approval
 * (DiscoveryUnapprovedDevices) and those the user ignores (DiscoveryIgnoredDevices), each known
 * by IP address and name; and the discovery report line of each device (NetworkDiscoveryReport).
 */
public class ShallowDiscoveryUtil {

    /**
     * Lazy singleton; getInstance is synchronized so only one instance is ever built.
     */
    private static ShallowDiscoveryUtil shallowUtil = null;

    private ShallowDiscoveryUtil() {
    }

    public static synchronized ShallowDiscoveryUtil getInstance() {
        if (shallowUtil == null) {
            shallowUtil = new ShallowDiscoveryUtil();
        }
        return shallowUtil;
    }

    private List<String> getDevices(String table) {
        List<String> devices = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select IPADDRESS, DEVICENAME from " + table);
            rs = ps.executeQuery();
            while (rs.next()) {
                for (int i = 1; i <= 2; i++) {
                    String value = rs.getString(i);
                    if (value != null && !devices.contains(value)) {
                        devices.add(value);
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "ShallowDiscoveryUtil: cannot read " + table, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return devices;
    }

    /** IP addresses and names of the devices waiting for approval. */
    public List<String> getAllUnapprovedDevices() {
        return getDevices("DiscoveryUnapprovedDevices");
    }

    /** IP addresses and names of the ignored devices. */
    public List<String> getAllIgnoredDevices() {
        return getDevices("DiscoveryIgnoredDevices");
    }

    /** The display names, in the given table, of the listed devices (by IP address or name). */
    public List<String> getDevicesDisplayName(String table, List devices) {
        List<String> names = new ArrayList<String>();
        // The table name is spliced into the SQL text. A name with anything beyond letters, digits
        // and underscore therefore returns the empty list, just as a null or empty device list
        // does.
        if (devices == null || devices.isEmpty() || !table.matches("\\w+")) {
            return names;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select DISPLAYNAME, DEVICENAME from " + table + " where IPADDRESS=? or DEVICENAME=?");
            for (Object device : devices) {
                ps.setString(1, String.valueOf(device));
                ps.setString(2, String.valueOf(device));
                rs = ps.executeQuery();
                // Only the first matching row counts for each device.
                if (rs.next()) {
                    // DISPLAYNAME is preferred, with a fallback to DEVICENAME when it is null.
                    String name = rs.getString(1) != null ? rs.getString(1) : rs.getString(2);
                    if (name != null && !names.contains(name)) {
                        names.add(name);
                    }
                }
                // Closes each result set before the next query. Setting rs to null keeps finally
                // from closing it a second time.
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "ShallowDiscoveryUtil: cannot read the display names in " + table, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return names;
    }

    /**
     * Deletes every row whose address or name equals the device string, so one entry can remove
     * several rows. Does nothing on a null or empty list.
     */
    private void removeDevices(String table, List devices) {
        if (devices == null || devices.isEmpty()) {
            return;
        }
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from " + table + " where IPADDRESS=? or DEVICENAME=?");
            for (Object device : devices) {
                ps.setString(1, String.valueOf(device));
                ps.setString(2, String.valueOf(device));
                ps.executeUpdate();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "ShallowDiscoveryUtil: cannot remove devices from " + table, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    public void removeFromUnApprovedDevices(List devices) {
        removeDevices("DiscoveryUnapprovedDevices", devices);
    }

    public void removeFromIgnoredDevices(List devices) {
        removeDevices("DiscoveryIgnoredDevices", devices);
    }

    /** Sets the discovery report line (status, message, time) of each listed device. */
    public void updateNetworkDiscoveryReports(String status, String message, List devices) {
        // Reports the devices as not coming from the ignored list.
        updateNetworkDiscoveryReports(status, message, devices, false);
    }

    /** The same, noting whether the devices came from the ignored list. */
    public void updateNetworkDiscoveryReports(String status, String message, List devices, boolean fromIgnored) {
        if (devices == null || devices.isEmpty()) {
            return;
        }
        PreparedStatement ps = null;
        try {
            // Unlike the lookups, this matches DEVICENAME only, so an IP address updates nothing.
            // A device with no report row is skipped silently.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("update NetworkDiscoveryReport set STATUS=?, MESSAGE=?, IGNORED=?, UPDATEDTIME=? where DEVICENAME=?");
            for (Object device : devices) {
                ps.setString(1, status);
                ps.setString(2, message);
                ps.setBoolean(3, fromIgnored);
                // The time is taken per device, so rows updated in one call may differ by a few
                // milliseconds.
                ps.setLong(4, System.currentTimeMillis());
                ps.setString(5, String.valueOf(device));
                ps.executeUpdate();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "ShallowDiscoveryUtil: cannot update the discovery report", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
}
