package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The device templates' own data: the thresholds a template holds (DevicePackageThreshold), which
 * stay when a device's thresholds are removed.
 */
public class DevicePackageUtil {

    private static DevicePackageUtil devicePackageUtil = null;

    private DevicePackageUtil() {
    }

    public static synchronized DevicePackageUtil getInstance() {
        if (devicePackageUtil == null) {
            devicePackageUtil = new DevicePackageUtil();
        }
        return devicePackageUtil;
    }

    /** True when a device template holds the threshold of that name. */
    public boolean isDevicePackageThreshold(String thresholdName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select 1 from DevicePackageThreshold where THRESHOLDNAME=?");
            ps.setString(1, thresholdName);
            rs = ps.executeQuery();
            return rs.next();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageUtil: cannot read the template thresholds", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
    }
}
