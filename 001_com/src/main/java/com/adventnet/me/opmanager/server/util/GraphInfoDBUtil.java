/*
 * Reads graph (monitor) definitions from GRAPHDETAILS and vendor and MIB-standard rows, and
 * inserts new vendors. Lookups go through the connection pool with prepared statements and are
 * closed by OpManagerDBUtil.closeResultSetAndPreparedStmt. Failures are logged and give a neutral
 * result such as false, null, 0 or an empty or partial list, so callers cannot tell an error from
 * missing data. getGraphDetails runs one query per requested name and turns each found row into
 * Properties keyed by lower-case column names, plus a few camel-case aliases. Vendor-ID lookup is
 * delegated to DevicePackageHandler; the full vendor and standard tables are read through
 * DataAccess.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The graph (monitor) definitions (GRAPHDETAILS) and the vendors they belong to.
 */
public class GraphInfoDBUtil {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static GraphInfoDBUtil graphInfoDBUtil = null;

    private GraphInfoDBUtil() {
    }

    public static synchronized GraphInfoDBUtil getInstance() {
        if (graphInfoDBUtil == null) {
            graphInfoDBUtil = new GraphInfoDBUtil();
        }
        return graphInfoDBUtil;
    }

    /** True when a graph of that name is defined. */
    public boolean doesGraphExist(String graphName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select 1 from GRAPHDETAILS where GRAPHNAME=?");
            ps.setString(1, graphName);
            rs = ps.executeQuery();
            // True as soon as one row matches; a failed query gives false, the same as a missing
            // graph.
            return rs.next();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "GraphInfoDBUtil: cannot look up the graph " + graphName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
    }

    /**
     * The definitions of the named graphs, in the order asked (a name not defined is left out): each
     * as Properties with name and policyName (the graph name), graphID, displayName, yAxisText, and
     * the other columns under their lower case names.
     */
    public List getGraphDetails(String[] graphNames) {
        List details = new ArrayList();
        for (String graphName : graphNames) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                // One query per name, so the result order follows the array and names with no row
                // simply add nothing.
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("select * from GRAPHDETAILS where GRAPHNAME=?");
                ps.setString(1, graphName);
                rs = ps.executeQuery();
                if (rs.next()) {
                    Properties graphProp = new Properties();
                    ResultSetMetaData md = rs.getMetaData();
                    // Columns whose value is null get no key at all, so callers must expect absent
                    // properties and not empty strings.
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        if (value != null) {
                            graphProp.setProperty(md.getColumnName(i).toLowerCase(), value.toString());
                        }
                    }
                    // name and policyName are both set to the name that was asked for, overriding
                    // any lower-case "name" column copied above.
                    graphProp.setProperty("name", graphName);
                    graphProp.setProperty("policyName", graphName);
                    // getLong yields 0 for a SQL NULL, so a row without GRAPHID gets graphID "0".
                    graphProp.setProperty("graphID", String.valueOf(rs.getLong("GRAPHID")));
                    // Adds camel-case keys beside the lower-case ones; a DISPLAYNAME column "CPU"
                    // appears under both "displayname" and "displayName".
                    copy(graphProp, "displayname", "displayName");
                    copy(graphProp, "yaxistext", "yAxisText");
                    details.add(graphProp);
                }
            } catch (Exception e) {
                // A failure for one name is logged and the loop goes on with the next name.
                OpManagerLogger.printErr(2, "GraphInfoDBUtil: cannot read the graph " + graphName, e);
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        }
        return details;
    }

    /**
     * Copies only when the source key is present, so an absent column gives no alias either.
     */
    private static void copy(Properties p, String from, String to) {
        if (p.getProperty(from) != null) {
            p.setProperty(to, p.getProperty(from));
        }
    }

    /** The ID of the named vendor, or null. */
    public Long getVendorID(String vendorName) {
        return DevicePackageHandler.getInstance().getVendorID(vendorName);
    }

    /** Adds the vendor; its new ID, or 0 when it cannot be added. */
    public Long addNewVendor(String vendorName) {
        // Inserts the row and reads the generated VENDORID back from the same statement.
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("insert into VENDORDETAILS (NAME) values (?) returning VENDORID")) {
            ps.setString(1, vendorName);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // If no row comes back, getLong throws, which is caught below and turned into 0.
                rs.next();
                return rs.getLong(1);
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "GraphInfoDBUtil: cannot add the vendor " + vendorName, e);
            return 0L;
        }
    }

    /** Every vendor (VENDORDETAILS rows). */
    public com.adventnet.persistence.DataObject getAllVendors() throws com.adventnet.persistence.DataAccessException {
        // A null Criteria makes DataAccess return every row of the table.
        return com.adventnet.persistence.DataAccess.get("VENDORDETAILS", (com.adventnet.ds.query.Criteria) null);
    }

    /** Every MIB standard the graphs follow (STANDARDDETAILS rows). */
    public com.adventnet.persistence.DataObject getAllStandards() throws com.adventnet.persistence.DataAccessException {
        return com.adventnet.persistence.DataAccess.get("STANDARDDETAILS", (com.adventnet.ds.query.Criteria) null);
    }

    /** Every vendor as a map of its vendorid and name, in name order. */
    public List getAllVendorDetailsWithID() {
        return getIDsAndNames("select VENDORID, NAME from VENDORDETAILS order by NAME", "vendorid");
    }

    /** Every standard as a map of its standardid and name, in name order. */
    public List getAllStandardDetails() {
        return getIDsAndNames("select STANDARDID, NAME from STANDARDDETAILS order by NAME", "standardid");
    }

    /**
     * Runs a two-column query and maps each row to {idKey: first column, "name": second}, both as
     * strings; on failure it returns the rows read so far.
     */
    private List getIDsAndNames(String query, String idKey) {
        List toRet = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                java.util.HashMap row = new java.util.HashMap();
                row.put(idKey, rs.getString(1));
                row.put("name", rs.getString(2));
                toRet.add(row);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "GraphInfoDBUtil: query failed: " + query, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /** The data type of the graph (GRAPHDETAILS.DATATYPE, e.g. GraphConstants.BAR), or null. */
    public Integer getDataType(String graphName) {
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select DATATYPE from GRAPHDETAILS where GRAPHNAME=?")) {
            ps.setString(1, graphName);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // Checks for SQL NULL first, because getInt would turn NULL into 0; a null
                // DATATYPE therefore gives null, like a missing graph.
                if (rs.next() && rs.getObject(1) != null) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "GraphInfoDBUtil: cannot read the data type of " + graphName, e);
        }
        return null;
    }
}
