/*
 * Fetches the stored properties of one XenServer host by its managed object name. The query joins
 * the server's property row through its entity mapping and managed object to the node's DNS name.
 * The lazily created single instance is shared. Each call borrows a prepared statement from the
 * connection pool and closes it when done.
 */
package com.calvodex.opmanager.virtual.xen.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the stored XenServer records.
 */
public class XenDBUtil {

    private static XenDBUtil xenDBUtil = null;

    private XenDBUtil() {
    }

    public static synchronized XenDBUtil getInstance() {
        if (xenDBUtil == null) {
            xenDBUtil = new XenDBUtil();
        }
        return xenDBUtil;
    }

    /**
     * The stored properties of the XenServer host whose managed object is moName, with its
     * DNSNAME; empty when no such server is stored.
     */
    public Map getXenServerProps(String moName) {
        Map props = new HashMap();
        String qry = "SELECT XenServerProps.*, Node.DNSNAME FROM XenServerProps JOIN XenEntityMOMap ON XenServerProps.XENSERVER_ID=XenEntityMOMap.ENTITY_ID JOIN ManagedObject ON ManagedObject.MOID=XenEntityMOMap.MOID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE ManagedObject.NAME=?";
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            stmt.setString(1, moName);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is read; any further rows are ignored.
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // Null columns are left out, so to callers a missing key and a null column
                    // look the same.
                    if (value != null) {
                        // Labels are upper-cased, so callers look up keys such as XENSERVER_ID or
                        // DNSNAME in upper case, whatever case the database reports.
                        props.put(md.getColumnLabel(i).toUpperCase(), value);
                    }
                }
            }
            rs.close();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to get the XenServer props of " + moName, ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "Unable to close the statement", ex);
            }
        }
        return props;
    }
}
