/*
 * Keeps an in-memory copy of the BenchmarkUploadDetails table (PROPERTY to STATUS), read once when
 * the singleton is built, and answers enable checks from that copy. A status change writes the
 * table, updates the copy, switches tracking on or off for the metrackupload key, and records an
 * audit entry. Rows changed directly in the table are not seen by this instance, because the copy
 * is never reloaded. Upload checks are also suppressed on hosts whose canonical name ends with a
 * fixed suffix.
 */
package com.adventnet.me.opmanager.server.benchmark;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.metracker.METrackerHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

public class BenchmarkUtil {

    private static BenchmarkUtil util = null;
    public static final String DIRECT_CONNECTION_TO_INTERNET = "DIRECT_CONNECTION_TO_INTERNET";
    /**
     * Resolved once in the constructor; stays null if local host lookup throws.
     */
    private String hostname;
    private Properties benchMarkProps;

    /**
     * The Properties object is created before caching so the query can fill it; a failure in host
     * lookup comes later and leaves the cache intact.
     */
    private BenchmarkUtil() {
        try {
            this.benchMarkProps = new Properties();
            this.cacheBenchMarkUploadProps();
            this.hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized static BenchmarkUtil getInstance() {
        if (util == null) {
            util = new BenchmarkUtil();
        }
        return util;
    }

    /**
     * Does nothing when the cached status already matches, ignoring case; for example, cached
     * "enable" and status "ENABLE" means no write. Otherwise it updates an existing key or inserts
     * a new row. A null status throws NullPointerException before any work.
     */
    public void checkandupdateUploaddetails(String coloumvalue, String status) throws Exception {

        Map auditOperations = OpManagerServerUtil.auditOperations;
        String query = null;
        PreparedStatement stmt = null;
        boolean isColoumnavaliable;
        Properties auditProps = new Properties();
        // If the operation key is missing from the map, the concatenation stores the string
        // "null".
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updatesyssettings") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);

        boolean isUpdateRequired = !status.equalsIgnoreCase(this.benchMarkProps.getProperty(coloumvalue));
        isColoumnavaliable = this.iscoloumnExist(coloumvalue);
        if (isUpdateRequired) {
            boolean isUpdate = isColoumnavaliable;
            if (isColoumnavaliable) {
                query = "update BenchmarkUploadDetails set STATUS=? where PROPERTY = ?";

            } else {
                query = "insert into BenchmarkUploadDetails values(?,?)";
            }
            // The cache takes the new value before the database write, so it holds it even if the
            // write fails.
            this.benchMarkProps.setProperty(coloumvalue, status);
            try {
                stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                // Parameter order differs by statement: the update binds STATUS then PROPERTY,
                // while the insert relies on the table's column order being PROPERTY, STATUS.
                if (isUpdate) {
                    stmt.setString(1, status);
                    stmt.setString(2, coloumvalue);
                } else {
                    stmt.setString(1, coloumvalue);
                    stmt.setString(2, status);
                }
                stmt.executeUpdate();
                auditProps.put("DESCRIPTION", coloumvalue + " updated to - " + status + " status ");
                auditProps.put("LEVEL", 3);

                // Only the exact words enable or disable (any case) toggle tracking; other
                // statuses are stored but leave tracking unchanged.
                if ("metrackupload".equalsIgnoreCase(coloumvalue)) {
                    if ("enable".equalsIgnoreCase(status)) {
                        METrackerHandler.enableTracking();
                    } else if ("disable".equalsIgnoreCase(status)) {
                        METrackerHandler.disableTracking();
                    }
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                auditProps.put("DESCRIPTION", "Exception while changing system settings");
                auditProps.put("LEVEL", 1);
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }

                }
                // Written in finally, so every attempted change is audited: level 3 on success,
                // level 1 with a generic description on failure.
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
    }

    /**
     * Requires the cached value to be exactly "enable", case-sensitive. So "Enable", which
     * checkandupdateUploaddetails accepts and stores, returns false here.
     */
    public boolean isUploadDataenable(String coloumnvalue) throws Exception {
        boolean toreturn = false;

        try {

            // Internal hosts never upload unless testing is explicitly enabled
            if (!Boolean.getBoolean("enableMetrackForTesting")) {
                if ((this.hostname != null) && (this.hostname.endsWith("internal.example"))) {
                    return toreturn;
                }
            }

            String value = this.benchMarkProps.getProperty(coloumnvalue);
            if ((value != null) && (value.equals("enable"))) {
                toreturn = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return toreturn;
    }

    /**
     * Same case-sensitive "enable" check as isUploadDataenable, but without the hostname rule.
     */
    public boolean fetchBenchMarkProps(String coloumnvalue) throws Exception {
        boolean toreturn = false;

        try {

            String value = this.benchMarkProps.getProperty(coloumnvalue);
            if ((value != null) && (value.equals("enable"))) {
                toreturn = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return toreturn;
    }

    /**
     * Loads every row into the cache. A row with a null PROPERTY or STATUS makes setProperty
     * throw; the catch below stops loading at that row and keeps the rows read before it.
     */
    private void cacheBenchMarkUploadProps() {
        String query = "select * from BenchmarkUploadDetails";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                this.benchMarkProps.setProperty(rs.getString("PROPERTY"), rs.getString("STATUS"));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Checks the cache, not the table, so a key counts as existing once it was loaded at startup
     * or set by checkandupdateUploaddetails.
     */
    public boolean iscoloumnExist(String coloumnvalue) throws Exception {
        boolean toreturn = false;

        try {

            toreturn = this.benchMarkProps.getProperty(coloumnvalue) != null;
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return toreturn;
    }
}
