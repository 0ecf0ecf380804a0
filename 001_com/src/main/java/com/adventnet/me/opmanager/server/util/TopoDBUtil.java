package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Prepared statement helpers of the topology queries: value lists for IN (?,?), one-value queries
 * and result sets. The value types are ReportUtil's.
 */
public class TopoDBUtil {

    public static final int STRING = ReportUtil.STRING;
    public static final int LONG = ReportUtil.LONG;

    private static TopoDBUtil topoDBUtil = null;

    private TopoDBUtil() {
    }

    public static synchronized TopoDBUtil getInstance() {
        if (topoDBUtil == null) {
            topoDBUtil = new TopoDBUtil();
        }
        return topoDBUtil;
    }

    /** "?,?,?": one mark for each of the comma separated values. */
    public String getQuesCommasforPS(String values) {
        StringBuffer toRet = new StringBuffer();
        String[] parts = values == null ? new String[0] : values.split(",");
        for (int i = 0; i < parts.length; i++) {
            toRet.append(i == 0 ? "?" : ",?");
        }
        return toRet.toString();
    }

    /** Adds each of the comma separated values, of the type given, to the statement's values. */
    public void addPsValueTypeForList(String values, ArrayList stmtValues, ArrayList<Integer> stmtTypes, int type) {
        String[] parts = values == null ? new String[0] : values.split(",");
        for (int i = 0; i < parts.length; i++) {
            stmtValues.add(type == LONG ? (Object) Long.valueOf(parts[i].trim()) : parts[i].trim());
            stmtTypes.add(type);
        }
    }

    /** Runs the query with the values bound; the caller closes the statement. */
    public static ResultSet getResultSet(PreparedStatement ps, String query, ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws Exception {
        ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
        if (stmtValues != null) {
            ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
        }
        return ps.executeQuery();
    }

    /** The first column of the first row as text, or null. */
    public String getDataAsString(String query, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            if (stmtValues != null) {
                ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
            }
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "TopoDBUtil: query failed: " + query, e);
            return null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** The first column of the first row as a number; 0 when there is none. */
    public int getDataAsInt(String query, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        String value = getDataAsString(query, stmtValues, stmtTypes);
        return value == null ? 0 : (int) Double.parseDouble(value);
    }

    /** The count that a count query gives (its first column of its first row). */
    public int execAndReturnCount(String query, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        return getDataAsInt(query, stmtValues, stmtTypes);
    }
}
