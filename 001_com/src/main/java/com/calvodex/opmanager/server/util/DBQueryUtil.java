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
            close(rs, stmt);
        }
        return -1;
    }

    private static void close(ResultSet rs, Statement stmt) {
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

    /**
     * The query's rows, each a list of its column values; with withColumnNames the first row lists
     * the column labels. With i18n the text values (and labels) are given through NmsUtil.GetString,
     * with nullAsEmpty a null value is given as "".
     */
    public static java.util.List getDataAsArrays(String query, boolean withColumnNames, boolean i18n, boolean nullAsEmpty) {
        java.util.List rows = new java.util.ArrayList();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            int count = rs.getMetaData().getColumnCount();
            if (withColumnNames) {
                java.util.List names = new java.util.ArrayList();
                for (int i = 1; i <= count; i++) {
                    String label = rs.getMetaData().getColumnLabel(i);
                    names.add(i18n ? com.adventnet.nms.util.NmsUtil.GetString(label) : label);
                }
                rows.add(names);
            }
            while (rs.next()) {
                java.util.List row = new java.util.ArrayList();
                for (int i = 1; i <= count; i++) {
                    Object value = rs.getObject(i);
                    if (value == null && nullAsEmpty) {
                        value = "";
                    } else if (value instanceof String && i18n) {
                        value = com.adventnet.nms.util.NmsUtil.GetString((String) value);
                    }
                    row.add(value);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "DBQueryUtil: query failed: " + query, e);
        } finally {
            close(rs, stmt);
        }
        return rows;
    }
}
