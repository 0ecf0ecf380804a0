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
}
