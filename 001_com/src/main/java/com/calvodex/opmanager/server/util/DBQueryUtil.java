package com.calvodex.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * One-value queries.
 */
public class DBQueryUtil {

    /** The first column of the query's first row as a number; -1 when there is no row or it fails. */
    public static long getDataAsLong(String query) {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "DBQueryUtil: query failed: " + query, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "DBQueryUtil: cannot close the statement", e);
            }
        }
        return -1;
    }
}
