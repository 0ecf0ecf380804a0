package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

/**
 * Managed objects by their MOID.
 */
public class MODBUtil {

    private static MODBUtil moDBUtil = null;

    private MODBUtil() {
    }

    public static synchronized MODBUtil getInstance() {
        if (moDBUtil == null) {
            moDBUtil = new MODBUtil();
        }
        return moDBUtil;
    }

    /** The NAME of the managed object, or null. */
    public String getMONameForId(Long moID) {
        return moID == null ? null : getMoDetailsforID(java.util.Arrays.asList(moID.toString())).get(moID);
    }

    /** MOID to NAME for the IDs (as text) that name managed objects; others are left out. */
    public HashMap<Long, String> getMoDetailsforID(List moIDs) {
        HashMap<Long, String> toRet = new HashMap<Long, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID, NAME from ManagedObject where MOID=?");
            for (Object id : moIDs) {
                if (id == null || id.toString().trim().equals("")) {
                    continue;
                }
                ps.setLong(1, Long.parseLong(id.toString().trim()));
                rs = ps.executeQuery();
                if (rs.next()) {
                    toRet.put(rs.getLong(1), rs.getString(2));
                }
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "MODBUtil: cannot read the managed objects " + moIDs, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
}
