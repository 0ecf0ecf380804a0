package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Business views: the older kind is a map (MapDB) with no business view details of its own.
 */
public class BusinessViewUtil {

    private static BusinessViewUtil instance = null;

    private BusinessViewUtil() {
    }

    public static synchronized BusinessViewUtil getInstance() {
        if (instance == null) {
            instance = new BusinessViewUtil();
        }
        return instance;
    }

    /** Whether bvName (any business view when null) is of the older kind. */
    public boolean isOLDBV(String bvName) {
        String query = "SELECT m.NAME FROM MapDB m WHERE NOT EXISTS (SELECT 1 FROM BusinessViewDetails b WHERE b.GROUPNAME = m.NAME)" + (bvName == null ? "" : " AND m.NAME = ?");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            if (bvName != null) {
                ps.setString(1, bvName);
            }
            rs = ps.executeQuery();
            return rs.next();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "BusinessViewUtil: cannot check the business view " + bvName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
    }
}
