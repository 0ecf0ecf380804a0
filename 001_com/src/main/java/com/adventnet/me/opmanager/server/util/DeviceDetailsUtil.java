/*
 * Reads device and interface information straight from the topology tables through NmsUtil.relapi
 * and the connection pool. The two licence counts each run a count(*) query that joins
 * ManagedObject and keeps only managed objects. The other methods list the members of a business
 * view and the monitored URLs, or mark SNMP-answering devices in TopoObject. Most read failures
 * are logged and yield an empty or partial result, but the count queries pass their exceptions to
 * the caller.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.util.Properties;

/**
 * Counts of the managed devices (OpManagerObject) and interfaces (SnmpInterface) the licence
 * counts.
 */
public class DeviceDetailsUtil {

    /** "deviceCount" and "intfCount": the managed devices and the managed interfaces. */
    public static Properties getDeviceIntfCount() throws Exception {
        Properties p = new Properties();
        // An OpManagerObject or SnmpInterface row counts only when a ManagedObject row of the same
        // NAME has MANAGED true.
        p.setProperty("deviceCount", String.valueOf(count("select count(*) from OpManagerObject o join ManagedObject m on m.NAME=o.NAME where m.MANAGED=true")));
        p.setProperty("intfCount", String.valueOf(count("select count(*) from SnmpInterface i join ManagedObject m on m.NAME=i.NAME where m.MANAGED=true")));
        return p;
    }

    private static long count(String sql) throws Exception {
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(sql);
            // Returns 0 when the query gives no row.
            return rs.next() ? rs.getLong(1) : 0;
        } finally {
            // A failure while closing is only logged, so the count, or the query's own exception,
            // still reaches the caller.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    OpManagerLogger.printErr(4, "DeviceDetailsUtil: cannot close", e);
                }
            }
        }
    }

    /** Marks as SNMP devices (TopoObject.ISSNMP) the devices that answered SNMP (have a SnmpNode row). */
    public void updateSnmpDevices() {
        try {
            // Only rows that are not already true are updated, so repeated runs change nothing
            // new; any failure is logged and not rethrown.
            com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().createStatement().executeUpdate("update TopoObject set ISSNMP=true where NAME in (select NAME from SnmpNode) and (ISSNMP is null or ISSNMP=false)");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DeviceDetailsUtil: cannot update the SNMP devices", e);
        }
    }

    /** The names of the devices in the business view (its members in GroupTable). */
    public static java.util.Vector getDevicesInBusinessView(String bvName) {
        java.util.Vector devices = new java.util.Vector();
        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Matches the view name exactly and adds each MEMBERNAME row in the order the database
            // returns it.
            ps = NmsUtil.relapi.getConnection().prepareStatement("select MEMBERNAME from GroupTable where NAME=?");
            ps.setString(1, bvName);
            rs = ps.executeQuery();
            while (rs.next()) {
                devices.add(rs.getString(1));
            }
        } catch (Exception e) {
            // On failure the vector holds whatever rows were read before the error, possibly none.
            OpManagerLogger.printErr(4, "DeviceDetailsUtil: cannot read the devices of " + bvName, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "DeviceDetailsUtil: cannot close", e);
            }
        }
        return devices;
    }

    /** The names of the monitored URLs (UrlObject). */
    public java.util.Vector getURLs() {
        java.util.Vector urls = new java.util.Vector();
        try {
            ResultSet rs = NmsUtil.relapi.query("select NAME from UrlObject");
            while (rs.next()) {
                urls.add(rs.getString(1));
            }
            rs.close();
        } catch (Exception e) {
            // A failed query or read is logged, and the names read so far are still returned.
            OpManagerLogger.printLog(1, "DeviceDetailsUtil: cannot read the URL monitors : " + e);
        }
        return urls;
    }
}
