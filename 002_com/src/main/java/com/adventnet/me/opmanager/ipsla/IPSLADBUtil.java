/*
 * Turns SQL results into lists of Properties rows, or maps of those rows keyed by their first
 * column, for the IP SLA reports and monitors. Each query entry point gets a statement, from
 * ConnectionPool or from NmsUtil.relapi by statement id, binds its parameters, and passes the
 * ResultSet to getRows, which toIndexMap and executeQueryAsPreparedStmt share. Failures are logged
 * through OpManagerLogger and end in an empty list or map rather than an exception. The two
 * instance methods read the IpslaProbe table directly; the rest are static and need no instance.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs the report and monitor queries and hands back their rows as Properties keyed by the
 * column labels (upper case); null columns are left out of a row.
 */
public class IPSLADBUtil {

    /**
     * Created on the first getInstance call; only getAllProbeIds and getMonitorDetailsMap need an
     * instance.
     */
    private static IPSLADBUtil ipslaDBUtil = null;

    public static IPSLADBUtil getInstance() {
        if (ipslaDBUtil == null) {
            ipslaDBUtil = new IPSLADBUtil();
        }
        return ipslaDBUtil;
    }

    private IPSLADBUtil() {
    }

    /**
     * Runs the query of a query map: "query" holds the SQL and "param" the list of its
     * parameters, each written as value~Type (Long, Integer, Double or String).
     */
    public static List executeQuery(Map queryMap) {
        // A map without "param" runs the query unbound; entries are bound as text in list order to
        // placeholders 1, 2 and so on, so a null entry becomes the text "null" bound as a String.
        String query = (String) queryMap.get("query");
        List params = (List) queryMap.get("param");
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    setParam(stmt, i + 1, String.valueOf(params.get(i)));
                }
            }
            // The rows are read before finally closes the statement; any failure, including a
            // number that does not parse in a param, lands in the catch and gives an empty list.
            return executeQueryAsPreparedStmt(stmt);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while executing the query : " + query, ex);
        } finally {
            close(null, stmt);
        }
        return new ArrayList();
    }

    private static void setParam(PreparedStatement stmt, int index, String param) throws Exception {
        // Splitting at the last '~' lets the value itself hold '~': "a~b~String" binds "a~b",
        // "42~Long" binds 42 through setLong, and "abc" with no '~' binds "abc" as a String. Type
        // names match ignoring case, and an unknown type also falls back to setString.
        int sep = param.lastIndexOf('~');
        String value = sep == -1 ? param : param.substring(0, sep);
        String type = sep == -1 ? "String" : param.substring(sep + 1);
        if ("Long".equalsIgnoreCase(type)) {
            stmt.setLong(index, Long.parseLong(value));
        } else if ("Integer".equalsIgnoreCase(type)) {
            stmt.setInt(index, Integer.parseInt(value));
        } else if ("Double".equalsIgnoreCase(type)) {
            stmt.setDouble(index, Double.parseDouble(value));
        } else {
            stmt.setString(index, value);
        }
    }

    /**
     * Runs a statement the caller owns and leaves open; only the ResultSet is closed here. The
     * rows are assigned only after all of them are read, so a failure part way returns the empty
     * list, not a partial one.
     */
    public static List executeQueryAsPreparedStmt(PreparedStatement stmt) {
        List rows = new ArrayList();
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            rows = getRows(rs);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while executing the prepared statement", ex);
        } finally {
            close(rs, null);
        }
        return rows;
    }

    /**
     * Prepares the query from the pool, delegates to the statement overload, and closes the
     * statement afterwards.
     */
    public static List executeQueryAsPreparedStmt(String query) {
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            return executeQueryAsPreparedStmt(stmt);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while executing the query : " + query, ex);
        } finally {
            close(null, stmt);
        }
        return new ArrayList();
    }

    /**
     * The same rows as executeQueryAsPreparedStmt, returned under the List<Properties> type.
     */
    public static List<Properties> executeVIQuery(PreparedStatement stmt) {
        return executeQueryAsPreparedStmt(stmt);
    }

    public static List<Properties> executeVIQuery(String query) {
        return executeQueryAsPreparedStmt(query);
    }

    /**
     * Runs the query and keys each row by the text of its first column.
     */
    public static Map formIndexMap(String query) {
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            // toIndexMap closes the ResultSet itself; the statement is closed in finally.
            return toIndexMap(stmt.executeQuery());
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while forming the index map for " + query, ex);
        } finally {
            close(null, stmt);
        }
        return new HashMap();
    }

    /**
     * Binds the criteria with setObject to placeholders 1..n in order, binding nothing when
     * criteria is null, and hands the pooled wrapper back to relapi in finally instead of closing
     * the statement.
     */
    public static Map formIndexMap(int prepStmtId, List criteria) {
        PreparedStatementWrapper psWrapper = null;
        try {
            psWrapper = NmsUtil.relapi.fetchPreparedStatement(prepStmtId);
            PreparedStatement stmt = (PreparedStatement) psWrapper.getPreparedStatement();
            for (int i = 0; criteria != null && i < criteria.size(); i++) {
                stmt.setObject(i + 1, criteria.get(i));
            }
            return toIndexMap(stmt.executeQuery());
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while forming the index map for statement " + prepStmtId, ex);
        } finally {
            if (psWrapper != null) {
                NmsUtil.relapi.returnPreparedStatement(psWrapper);
            }
        }
        return new HashMap();
    }

    private static Map toIndexMap(ResultSet rs) throws Exception {
        Map indexMap = new LinkedHashMap();
        try {
            // The key is the first column's upper-cased label, the same form getRows stores, so
            // each row is looked up under it. A row whose first column is null lacks that key and
            // is filed under "null". A duplicate key keeps the later row, while the LinkedHashMap
            // keeps the position of the first.
            String key = rs.getMetaData().getColumnLabel(1).toUpperCase();
            for (Object row : getRows(rs)) {
                indexMap.put(String.valueOf(((Properties) row).get(key)), row);
            }
        } finally {
            rs.close();
        }
        return indexMap;
    }

    private static List getRows(ResultSet rs) throws Exception {
        List rows = new ArrayList();
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        // Labels are upper-cased so callers read, say, "PROBE_ID" whatever case the database
        // reports; two columns with the same upper-cased label leave only the later value.
        while (rs.next()) {
            Properties row = new Properties();
            for (int i = 1; i <= count; i++) {
                Object value = rs.getObject(i);
                // Because nulls are skipped, a missing key means SQL NULL, and a row whose columns
                // are all null is an empty Properties.
                if (value != null) {
                    row.put(md.getColumnLabel(i).toUpperCase(), value);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Either argument may be null; a failure closing the ResultSet skips closing the statement,
     * and either failure is only logged.
     */
    private static void close(ResultSet rs, Statement stmt) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while closing the statement", ex);
        }
    }

    /** The IP SLA probes of the probe groups (IpslaProbe table). */
    public java.util.Vector<Long> getAllProbeIds(Long[] probeGroupIds) {
        java.util.Vector<Long> probeIds = new java.util.Vector<Long>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT PROBE_ID FROM IpslaProbe WHERE PROBEGROUP_ID = ?")) {
            // One statement is reused for every group by rebinding its parameter; a null array or
            // a null group id raises an exception that is logged, and the ids gathered so far are
            // returned.
            for (Long groupId : probeGroupIds) {
                ps.setLong(1, groupId);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    probeIds.add(rs.getLong(1));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "IPSLADBUtil: cannot read the probes of the groups : " + e);
        }
        return probeIds;
    }

    /** probeGroupId, probeId and source of the IP SLA monitor named after the device; empty when there is none. */
    public Map getMonitorDetailsMap(String deviceName) {
        Map details = new HashMap();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT PROBE_ID, PROBEGROUP_ID, SOURCE FROM IpslaProbe WHERE MONITORNAME = ?")) {
            ps.setString(1, deviceName);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read; an id that is SQL NULL is stored as 0, since
            // getLong returns 0 for it.
            if (rs.next()) {
                details.put("probeId", rs.getLong(1));
                details.put("probeGroupId", rs.getLong(2));
                details.put("source", rs.getString(3));
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "IPSLADBUtil: cannot read the monitor " + deviceName + " : " + e);
        }
        return details;
    }
}
