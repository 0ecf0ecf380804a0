/*
 * Keeps a shared in-memory count of managed interfaces, in total and per parent device, checked
 * against MAX_INTF_COUNT. Both counts are loaded from the database by reInitializeIntfCount,
 * lazily on first use of the total. After that, callers lower them with the decrement and delete
 * methods as interfaces go away. The class also reads the InterfaceSettings name-value pairs and
 * appends rows to DeletedInterfaces. All state is static; the singleton instance is needed only
 * for addToDeletedInterfacesTable.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The count of managed interfaces, in all and per device, against the limit MAX_INTF_COUNT
 * (server parameter MAX_INTF_COUNT); the interface settings (InterfaceSettings) and the record of
 * deleted interfaces (DeletedInterfaces).
 */
public class InterfaceHandlingDBUtil {

    /**
     * Read once when the class loads; a missing or non-numeric MAX_INTF_COUNT parameter gives
     * 1000.
     */
    public static final int MAX_INTF_COUNT = getMaxIntfCount();

    private static InterfaceHandlingDBUtil dbUtil = null;
    /**
     * Stays null until the first successful recount.
     */
    private static AtomicInteger intfCount = null;
    /**
     * A ConcurrentHashMap, since decrements may come from several threads without a lock.
     */
    private static Map<String, Integer> devIntfCountMap = new ConcurrentHashMap<String, Integer>();

    private InterfaceHandlingDBUtil() {
    }

    public static synchronized InterfaceHandlingDBUtil getInstance() {
        if (dbUtil == null) {
            dbUtil = new InterfaceHandlingDBUtil();
        }
        return dbUtil;
    }

    private static int getMaxIntfCount() {
        String max = NmsUtil.getParameter("MAX_INTF_COUNT");
        try {
            // The value is trimmed before parsing, so " 500 " gives 500.
            return (max == null) ? 1000 : Integer.parseInt(max.trim());
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    /** Counts the managed interfaces again from the database, in all and per parent device. */
    public static synchronized void reInitializeIntfCount() {
        int total = 0;
        Map<String, Integer> perDevice = new HashMap<String, Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Groups managed interfaces by their parent's key. For groups with a NULL PARENTKEY,
            // the count is added to the total but no per-device entry is made.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select mo.PARENTKEY, count(*) from SnmpInterface si join ManagedObject mo on mo.NAME = si.NAME where mo.MANAGED = true group by mo.PARENTKEY");
            rs = ps.executeQuery();
            while (rs.next()) {
                total += rs.getInt(2);
                if (rs.getString(1) != null) {
                    perDevice.put(rs.getString(1), rs.getInt(2));
                }
            }
            // The total counter is replaced only after every row has been read; on failure both
            // counts keep their previous values.
            intfCount = new AtomicInteger(total);
            devIntfCountMap.clear();
            // The per-device map is cleared and refilled, so devices with no managed interfaces
            // left drop out of it.
            devIntfCountMap.putAll(perDevice);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "InterfaceHandlingDBUtil: cannot count the interfaces", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Counts on first use. If that recount fails, a new zero counter is returned but not stored,
     * so the next call tries again.
     */
    private static AtomicInteger getIntfCount() {
        if (intfCount == null) {
            reInitializeIntfCount();
        }
        return (intfCount == null) ? new AtomicInteger(0) : intfCount;
    }

    /** Whether the managed interfaces have reached the limit. */
    public static boolean checkIfCountExceeds() {
        // True at the limit, not only above it: with a limit of 1000, a count of 1000 already
        // gives true.
        return getIntfCount().get() >= MAX_INTF_COUNT;
    }

    /**
     * Lowers the total by one but never below 0.
     */
    public static void decrementIntfCount() {
        AtomicInteger count = getIntfCount();
        if (count.get() > 0) {
            count.decrementAndGet();
        }
    }

    public static void decrementDevIntfCount(String deviceName) {
        if (deviceName != null) {
            // Changes only devices already in the map and floors the count at 0; 1 becomes 0, and
            // 0 stays 0.
            devIntfCountMap.computeIfPresent(deviceName, (k, v) -> v > 0 ? v - 1 : 0);
        }
    }

    /**
     * Drops the device's entry; a null name is ignored.
     */
    public static void deleteFromDevIntfCountMap(String deviceName) {
        if (deviceName != null) {
            devIntfCountMap.remove(deviceName);
        }
    }

    /** The interface settings (InterfaceSettings), name to value. */
    public static HashMap getInterfaceSettings() {
        // Rows with the same PROPNAME overwrite one another, so the last one read wins.
        HashMap settings = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select PROPNAME, PROPVAL from InterfaceSettings");
            rs = ps.executeQuery();
            while (rs.next()) {
                settings.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "InterfaceHandlingDBUtil: cannot read the interface settings", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return settings;
    }

    /** Records a deleted interface with the reason it was deleted for. */
    public void addToDeletedInterfacesTable(int ifIndex, String name, String parentNode, String displayName, String ifDescr, long ifSpeed, String ipAddress, boolean isSubInterface, String reason) {
        // Each call inserts one new row; DELETEDTIME is taken from System.currentTimeMillis() at
        // the moment of insertion.
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into DeletedInterfaces (NAME, IFINDEX, PARENTNODE, DISPLAYNAME, IFDESCR, IFSPEED, IPADDRESS, ISSUBINTERFACE, REASON, DELETEDTIME) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, name);
            ps.setInt(2, ifIndex);
            ps.setString(3, parentNode);
            ps.setString(4, displayName);
            ps.setString(5, ifDescr);
            ps.setLong(6, ifSpeed);
            ps.setString(7, ipAddress);
            ps.setBoolean(8, isSubInterface);
            ps.setString(9, reason);
            ps.setLong(10, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception e) {
            // A failed insert is only logged, so the caller's delete proceeds with nothing
            // recorded.
            OpManagerLogger.printErr(1, "InterfaceHandlingDBUtil: cannot record the deleted interface " + name, e);
        }
    }
}
