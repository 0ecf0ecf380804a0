/*
 * Keeps the TCP service definitions and the state of monitored service objects. The read methods
 * turn ServicesDefinition rows into Properties, or into a map of Properties; addService inserts
 * one row with an ID computed by the database; manualClear resets a topology object. The database
 * and topology methods catch and log their exceptions, so callers get an empty or partial result,
 * or no change, rather than an error.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;

/**
 * The TCP services monitored on the devices (InetService objects of the topology, named
 * device_service_port).
 */
public class ServicesUtil {

    private static ServicesUtil servicesUtil = null;

    private ServicesUtil() {
    }

    public static synchronized ServicesUtil getInstance() {
        if (servicesUtil == null) {
            servicesUtil = new ServicesUtil();
        }
        return servicesUtil;
    }

    /**
     * After a service-down alarm is cleared or deleted by hand, the service (the alarm's entity) is
     * clear again and its failure count starts from zero.
     */
    public void manualClear(TopoAPI topoAPI, String entity) {
        // Without a topology API or an entity name there is nothing to look up, so the call does
        // nothing.
        if (topoAPI == null || entity == null) {
            return;
        }
        try {
            ManagedObject mo = topoAPI.checkOutIfAvailable(entity);
            if (mo == null) {
                return;
            }
            // Only InetService objects are reset; any other object the entity names is handed back
            // unchanged through unlock.
            if (mo instanceof InetService) {
                mo.setStatus(SeverityInfo.getInstance().getClear());
                mo.setFailureCount(0);
                topoAPI.updateObject(mo, false, true);
            } else {
                topoAPI.unlock(mo);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ServicesUtil: cannot clear the service " + entity, e);
        }
    }

    /** The TCP services that can be monitored (ServicesDefinition): service name to display name. */
    public java.util.Properties getSupportedServices() {
        java.util.Properties services = new java.util.Properties();
        try (java.sql.Statement stmt = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().createStatement()) {
            java.sql.ResultSet rs = stmt.executeQuery("select SERVICENAME, DISPLAYNAME from ServicesDefinition");
            while (rs.next()) {
                // A null display name falls back to the service name, e.g. SERVICENAME "FTP" with
                // no display name maps to "FTP". A null SERVICENAME makes setProperty throw; the
                // exception is logged and the services read before it are returned.
                services.setProperty(rs.getString(1), rs.getString(2) == null ? rs.getString(1) : rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ServicesUtil: cannot read the service definitions : " + e);
        }
        return services;
    }

    /** Each TCP service definition by name: its port, time-out, failure threshold and auto-discovery flag. */
    public java.util.Map getServiceDetails() {
        java.util.Map services = new java.util.HashMap();
        try (java.sql.Statement stmt = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().createStatement()) {
            java.sql.ResultSet rs = stmt.executeQuery("select SERVICENAME, PORT, TIMEOUT, FAILURETHRESHOLD, AUTODISC from ServicesDefinition");
            while (rs.next()) {
                java.util.Properties p = new java.util.Properties();
                // getInt and getBoolean read SQL NULL as 0 and false, so a missing port comes out
                // as "0" and a missing flag as "false".
                p.setProperty("port", String.valueOf(rs.getInt(2)));
                p.setProperty("timeOut", String.valueOf(rs.getInt(3)));
                p.setProperty("failureThreshold", String.valueOf(rs.getInt(4)));
                p.setProperty("autoDisc", String.valueOf(rs.getBoolean(5)));
                services.put(rs.getString(1), p);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ServicesUtil: cannot read the service definitions : " + e);
        }
        return services;
    }

    /** Adds a TCP service definition. */
    public void addService(String serviceName, int port, int timeOut, int failureThreshold, boolean autoDisc) {
        // The new ID is computed inside the insert: if the highest SERVICEDEFINITIONID is 7 the
        // row gets 8, and on an empty table coalesce turns the null max into 0, giving 1. The
        // display name is set to the service name and TYPE is always TCP.
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("insert into ServicesDefinition (SERVICEDEFINITIONID, SERVICENAME, DISPLAYNAME, TYPE, PORT, TIMEOUT, FAILURETHRESHOLD, AUTODISC) select coalesce(max(SERVICEDEFINITIONID), 0) + 1, ?, ?, 'TCP', ?, ?, ?, ? from ServicesDefinition")) {
            ps.setString(1, serviceName);
            ps.setString(2, serviceName);
            ps.setInt(3, port);
            ps.setInt(4, timeOut);
            ps.setInt(5, failureThreshold);
            ps.setBoolean(6, autoDisc);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ServicesUtil: cannot add the service " + serviceName + " : " + e);
        }
    }
}
