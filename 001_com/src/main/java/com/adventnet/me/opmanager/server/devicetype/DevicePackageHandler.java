package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * The device templates (DevicePackage, with their vendor in DevicePackageToVendor) and the
 * vendors (VENDORDETAILS).
 */
public class DevicePackageHandler {

    private static DevicePackageHandler handler = null;

    private DevicePackageHandler() {
    }

    public static synchronized DevicePackageHandler getInstance() {
        if (handler == null) {
            handler = new DevicePackageHandler();
        }
        return handler;
    }

    /** The device type names of all templates, in name order. */
    public Vector getAllDeviceTemplates() {
        Vector deviceTypes = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select DEVICETYPE from DevicePackage order by DEVICETYPE");
            rs = ps.executeQuery();
            while (rs.next()) {
                deviceTypes.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read the device templates", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceTypes;
    }

    /** The ID of the named vendor, or null when there is no such vendor. */
    public Long getVendorID(String vendorName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select VENDORID from VENDORDETAILS where NAME=?");
            ps.setString(1, vendorName);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read the vendor " + vendorName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }
}
