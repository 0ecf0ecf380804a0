package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Windows services monitored on the devices (NTServices: MOID, deviceMoid, NAME, DISPLAYNAME).
 */
public class NTServicesDBUtil {

    private static NTServicesDBUtil dbUtil = null;

    private NTServicesDBUtil() {
    }

    public static synchronized NTServicesDBUtil getInstance() {
        if (dbUtil == null) {
            dbUtil = new NTServicesDBUtil();
        }
        return dbUtil;
    }

    /** Each monitored service's MOID (as text) to its display name, in display name order. */
    public Map getAllServicesIDVsUniqueDispName() {
        Map toRet = new LinkedHashMap();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery("select MOID, DISPLAYNAME from NTServices order by DISPLAYNAME");
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot read the services", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return toRet;
    }

    /** The number of Windows services monitored on the device. */
    public long getDevNTServicesCount(Long deviceMoID) {
        long count = 0;
        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select count(*) from NTServices where deviceMoid=?");
            ps.setLong(1, deviceMoID);
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot count the services of device " + deviceMoID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return count;
    }

    /** The display names (lower case) that more than one service monitored on the device has. */
    public java.util.List<String> isUniqueDispNameInDeviceLevel(Long deviceMoID) {
        java.util.List<String> toRet = new java.util.ArrayList<String>();
        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select lower(DISPLAYNAME) from NTServices where deviceMoid=? group by lower(DISPLAYNAME) having count(*) > 1");
            ps.setLong(1, deviceMoID);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot read the services of device " + deviceMoID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * After a Windows service alarm is cleared or deleted the service's managed object (the alarm's
     * entity) is clear again.
     */
    public void manualClear(String entity) {
        try {
            com.adventnet.nms.topodb.TopoAPI topoAPI = (com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
            com.adventnet.nms.topodb.ManagedObject mo = topoAPI.checkOutIfAvailable(entity);
            if (mo != null) {
                mo.setStatus(com.adventnet.nms.severity.SeverityInfo.getInstance().getClear());
                mo.setFailureCount(0);
                topoAPI.updateObject(mo, false, true);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot clear the service " + entity, e);
        }
    }
}
