package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

/**
 * Managed objects by their MOID.
 */
public class MODBUtil {

    private static MODBUtil moDBUtil = null;

    private MODBUtil() {
    }

    public static synchronized MODBUtil getInstance() {
        if (moDBUtil == null) {
            moDBUtil = new MODBUtil();
        }
        return moDBUtil;
    }

    /** Raises the alarm that the device was added or deleted (action "Add" or "Delete"). */
    public void generateAlarmOnDeviceActions(com.adventnet.nms.topodb.ManagedObject mo, String action) {
        OpManagerServerUtil.generateEvent(mo.getName(), 3, mo.getName() + "_Device" + action, mo.getType(), "Device " + mo.getDisplayName() + " : " + action, "DEVICE_" + action.toUpperCase(), mo.getDisplayName());
    }

    /** The NAME of the managed object, or null. */
    public String getMONameForId(Long moID) {
        return moID == null ? null : getMoDetailsforID(java.util.Arrays.asList(moID.toString())).get(moID);
    }

    /** The MOID of the managed object of that name, or -1. */
    /** The vendor of the device type (its DevicePackage's vendor), or null. */
    public String getVendorName(String deviceType) {
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select v.NAME from DevicePackage d join DevicePackageToVendor dv on dv.DEVICETYPEID=d.DEVICETYPEID join VENDORDETAILS v on v.VENDORID=dv.VENDORID where d.DEVICETYPE=?");
            ps.setString(1, deviceType);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(4, "MODBUtil: cannot read the vendor of the type " + deviceType, e);
            return null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    public long getMoID(String moName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID from ManagedObject where NAME=?");
            ps.setString(1, moName);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "MODBUtil: cannot read the managed object " + moName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return -1;
    }

    /** Adds the managed object to the topology; its MOID, or null when it cannot be added. */
    public Long addMODetails(com.adventnet.nms.topodb.ManagedObject mo) throws Exception {
        com.adventnet.nms.topodb.TopoAPI topoAPI = (com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
        if (!topoAPI.addObject(mo)) {
            return null;
        }
        return mo.getMoID();
    }

    /** Removes the managed object of the MOID (with its sub-elements) from the topology, when it is still there. */
    public void deleteMODetails(Long moID) throws Exception {
        String moName = getMONameForId(moID);
        if (moName != null) {
            com.adventnet.nms.topodb.TopoAPI topoAPI = (com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
            topoAPI.deleteObjectAndSubElements(moName);
        }
    }

    /** The MOID of the managed object of that name, or null. */
    public Long getIdForMOName(String moName) {
        long moID = getMoID(moName);
        return moID == -1 ? null : moID;
    }

    /**
     * The rows of the query, one HashMap each, keyed by column label: upper case, unless the query
     * writes the label in double quotes (as "count"). Null values are kept; an error gives the rows
     * read so far.
     */
    public List executeQuery(String qry) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
            return readRows(ps, qry, false);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MODBUtil: cannot run " + qry, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
        return new java.util.ArrayList();
    }

    public List executeQueryAsPreparedStmt(PreparedStatement ps) {
        return readRows(ps, "", false);
    }

    /** As executeQuery, with null values left out of the rows. */
    public List executeVIQuery(String qry) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
            return readRows(ps, qry, true);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MODBUtil: cannot run " + qry, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
        return new java.util.ArrayList();
    }

    public List executeVIQueryAsPreparedStmt(PreparedStatement ps) {
        return readRows(ps, "", true);
    }

    /** The number of rows in the table, or -1 when it cannot be counted. */
    public Integer getRowsCount(String tableName) {
        List rows = executeQuery("SELECT COUNT(*) AS \"count\" FROM " + tableName);
        if (rows.isEmpty()) {
            return -1;
        }
        return ((Number) ((HashMap) rows.get(0)).get("count")).intValue();
    }

    /** Runs the update/delete statement; the number of rows changed, or -1 on error. */
    public int executeUpdateAsPreparedStmt(PreparedStatement ps) {
        try {
            return ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MODBUtil: cannot run the update", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
        return -1;
    }

    private List readRows(PreparedStatement ps, String qry, boolean skipNulls) {
        List rows = new java.util.ArrayList();
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            java.sql.ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                HashMap row = new HashMap();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String label = md.getColumnLabel(i);
                    String key = qry.contains("\"" + label + "\"") ? label : label.toUpperCase();
                    Object value = rs.getObject(i);
                    if (value instanceof Boolean) {
                        value = value.toString(); // booleans as the host reads them back, true/false
                    }
                    if (value != null || !skipNulls) {
                        row.put(key, value);
                    }
                }
                rows.add(row);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MODBUtil: cannot read the rows of " + qry, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return rows;
    }

    /** MOID to NAME for the IDs (as text) that name managed objects; others are left out. */
    public HashMap<Long, String> getMoDetailsforID(List moIDs) {
        HashMap<Long, String> toRet = new HashMap<Long, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID, NAME from ManagedObject where MOID=?");
            for (Object id : moIDs) {
                if (id == null || id.toString().trim().equals("")) {
                    continue;
                }
                ps.setLong(1, Long.parseLong(id.toString().trim()));
                rs = ps.executeQuery();
                if (rs.next()) {
                    toRet.put(rs.getLong(1), rs.getString(2));
                }
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "MODBUtil: cannot read the managed objects " + moIDs, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /** The name and display name ("name", "displayname") of the managed object with this MOID; empty when there is none. */
    public java.util.Map getMoDetailsForID(long moID) {
        java.util.Map<String, String> details = new HashMap<String, String>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select NAME, DISPLAYNAME from ManagedObject where MOID=?")) {
            ps.setLong(1, moID);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    details.put("name", rs.getString(1));
                    details.put("displayname", rs.getString(2) != null ? rs.getString(2) : rs.getString(1));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "MODBUtil: cannot read the managed object " + moID, e);
        }
        return details;
    }

    /**
     * Records now as the time the wireless access point mo was added as a device of its own
     * (DeviceAddedTime), replacing the time of an earlier add.
     */
    public void updateAddedTimeForWLC(com.adventnet.nms.topodb.ManagedObject mo) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into DeviceAddedTime (MOID, ADDEDTIME) values (?, ?) on conflict (MOID) do update set ADDEDTIME = excluded.ADDEDTIME")) {
            ps.setLong(1, mo.getMoID());
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "MODBUtil: cannot store the added time of " + mo.getName(), e);
        }
    }

    /** The display name of the managed object of that name, or null. */
    public String getDisplayName(String moName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select DISPLAYNAME from ManagedObject where NAME=?");
            ps.setString(1, moName);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "MODBUtil: cannot read the display name of " + moName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    /** The status of each of the managed objects, by MOID. */
    public java.util.Map<Long, Integer> getMOvsStatusMap(List<Long> moIDs) {
        java.util.Map<Long, Integer> statusMap = new HashMap<Long, Integer>();
        if (moIDs == null || moIDs.isEmpty()) {
            return statusMap;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID, STATUS from ManagedObject where MOID = any(?)");
            ps.setArray(1, ps.getConnection().createArrayOf("bigint", moIDs.toArray()));
            rs = ps.executeQuery();
            while (rs.next()) {
                statusMap.put(rs.getLong(1), rs.getInt(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "MODBUtil: cannot read the status of " + moIDs, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return statusMap;
    }

    /** Those of the named managed objects that are virtual devices (mapped to a virtual entity). */
    public List<String> getVirtualDeviceNames(List<String> moNames) {
        List<String> names = new java.util.ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select mo.NAME from ManagedObject mo join VIEntityMOMap vie on mo.MOID = vie.MO_ID where mo.NAME = any(?)");
            ps.setArray(1, ps.getConnection().createArrayOf("varchar", moNames.toArray()));
            rs = ps.executeQuery();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "MODBUtil: cannot read the virtual devices among " + moNames, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return names;
    }

    /** The display name of the managed object with that MOID, or null. */
    public String getDisplayNameForID(long moID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select DISPLAYNAME from ManagedObject where MOID=?");
            ps.setLong(1, moID);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "MODBUtil: cannot read the display name of " + moID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    /** The names among moNames that are no managed object. */
    public List getNonMoList(List<String> moNames) {
        List nonMoList = new java.util.ArrayList();
        for (String moName : moNames) {
            if (getMoID(moName) == -1) {
                nonMoList.add(moName);
            }
        }
        return nonMoList;
    }

    /** The names among moNames that are no external node. */
    public List<String> getNonExternalObjects(List<String> moNames) {
        List<String> list = new java.util.ArrayList<String>();
        for (String moName : moNames) {
            if (!com.adventnet.me.opmanager.server.discovery.DiscoveryUtil.isExternalNode(moName)) {
                list.add(moName);
            }
        }
        return list;
    }
}
