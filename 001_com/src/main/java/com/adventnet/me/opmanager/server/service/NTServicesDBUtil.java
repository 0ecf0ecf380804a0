/*
 * Reads and writes the Windows service tables through the shared connection pool, and clears a
 * service's managed object through the topology API. Each query method opens one statement, reads
 * its rows and closes the result set and statement afterwards. On any exception it logs the error
 * and returns its starting value (an empty map, vector or list, zero, or false) instead of
 * throwing. The single instance is created lazily under the class lock in getInstance.
 */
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
        // A LinkedHashMap keeps the display-name order of the query; a MOID seen twice would keep
        // only the last display name read for it.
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

    /** The number of Windows services monitored on the device. */
    public long getDevNTServicesCount(Long deviceMoID) {
        long count = 0;
        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select count(*) from NTServices where deviceMoid=?");
            // setLong unboxes deviceMoID, so a null ID throws here; the exception is caught below,
            // logged, and the method returns 0.
            ps.setLong(1, deviceMoID);
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot count the services of device " + deviceMoID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return count;
    }

    /** The display names (lower case) that more than one service monitored on the device has. */
    public java.util.List<String> isUniqueDispNameInDeviceLevel(Long deviceMoID) {
        java.util.List<String> toRet = new java.util.ArrayList<String>();
        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Grouping on lower(DISPLAYNAME) makes the check ignore case: "DNS Client" and "dns
            // client" on one device count together and give "dns client". An empty list means
            // every display name on the device is unique.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select lower(DISPLAYNAME) from NTServices where deviceMoid=? group by lower(DISPLAYNAME) having count(*) > 1");
            ps.setLong(1, deviceMoID);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot read the services of device " + deviceMoID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * After a Windows service alarm is cleared or deleted the service's managed object (the alarm's
     * entity) is clear again.
     */
    public void manualClear(String entity) {
        try {
            com.adventnet.nms.topodb.TopoAPI topoAPI = (com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
            // A null result means the entity names no available object in the topology, and
            // nothing is changed.
            com.adventnet.nms.topodb.ManagedObject mo = topoAPI.checkOutIfAvailable(entity);
            if (mo != null) {
                // The status goes to clear and the failure count back to zero before the object is
                // written back through updateObject.
                mo.setStatus(com.adventnet.nms.severity.SeverityInfo.getInstance().getClear());
                mo.setFailureCount(0);
                topoAPI.updateObject(mo, false, true);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot clear the service " + entity, e);
        }
    }

    /** The names of the monitored Windows services, each once. */
    public java.util.Vector getAllServices() {
        java.util.Vector services = new java.util.Vector();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            // distinct collapses a service monitored on several devices into one name, and the
            // names come back sorted.
            rs = stmt.executeQuery("select distinct NAME from NTServices order by NAME");
            while (rs.next()) {
                services.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot read the services", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return services;
    }

    /** Whether the Windows service (display name and service name) is defined (NTServicesDefinition). */
    public boolean isServicePresent(String name, String serviceName) {
        try (java.sql.PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select 1 from NTServicesDefinition where NAME=? and SERVICENAME=?")) {
            ps.setString(1, name);
            ps.setString(2, serviceName);
            // Any matching row makes this true, and both names must match. Closing the statement
            // at the end of the try also closes the result set it produced.
            return ps.executeQuery().next();
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot read the service definitions", e);
        }
        return false;
    }

    /** Adds the Windows service definition with the id the central server gave it. */
    public void addService(String id, String name, String serviceName, int status) {
        try (java.sql.PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into NTServicesDefinition (ID, NAME, SERVICENAME, STATUS) values (?, ?, ?, ?)")) {
            // A non-numeric id throws NumberFormatException, which is logged like a database
            // error, and no row is inserted.
            ps.setLong(1, Long.parseLong(id));
            ps.setString(2, name);
            ps.setString(3, serviceName);
            ps.setInt(4, status);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "NTServicesDBUtil: cannot add the service " + serviceName, e);
        }
    }
}
