package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Business views: the older kind is a map (MapDB) with no business view details of its own.
 */
public class BusinessViewUtil {

    private static BusinessViewUtil instance = null;

    /** The business views (name + "_bv") with a shortcut, against the shortcut. */
    public static java.util.Map businessViewVsShortcut = new java.util.concurrent.ConcurrentHashMap();

    /** The business views (name + "_bv") known to the web client. */
    public static java.util.List businessViewNames = new java.util.Vector();

    /** The last status of each business view (name + "_bv"). */
    private static java.util.Map<String, Integer> businessViewStatus = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

    private BusinessViewUtil() {
    }

    public static synchronized BusinessViewUtil getInstance() {
        if (instance == null) {
            instance = new BusinessViewUtil();
        }
        return instance;
    }

    /** Whether bvName (any business view when null) is of the older kind. */
    public boolean isOLDBV(String bvName) {
        String query = "SELECT m.NAME FROM MapDB m WHERE NOT EXISTS (SELECT 1 FROM BusinessViewDetails b WHERE b.GROUPNAME = m.NAME)" + (bvName == null ? "" : " AND m.NAME = ?");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            if (bvName != null) {
                ps.setString(1, bvName);
            }
            rs = ps.executeQuery();
            return rs.next();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "BusinessViewUtil: cannot check the business view " + bvName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
    }

    /** Gives the business views named (comma separated map names) to the user's login; domain "NULL": a local user. */
    public void associateBVToUser(String bvNames, String userName, String domainName) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select LOGIN_ID from AaaLogin where NAME=? and coalesce(DOMAINNAME, '-')=coalesce(?, '-')");
            ps.setString(1, userName);
            ps.setString(2, "NULL".equals(domainName) ? null : domainName);
            rs = ps.executeQuery();
            if (rs.next()) {
                associateBVToUser(bvNames, rs.getLong(1));
            }
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** Gives the business views named (comma separated, by name or map name) to the login. */
    public void associateBVToUser(String bvNames, Long loginId) throws Exception {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into USERTOBUSINESSVIEWMAPPINGS (LOGIN_ID, BV_ID) select ?, ID from BusinessViewDetails where NAME=? or GROUPNAME=? on conflict do nothing")) {
            for (String bvName : bvNames.split(",")) {
                if (bvName.trim().isEmpty()) {
                    continue;
                }
                ps.setLong(1, loginId);
                ps.setString(2, bvName.trim());
                ps.setString(3, bvName.trim());
                ps.executeUpdate();
            }
        }
    }

    /** Gives the business views (by ID) to the login. */
    public void associateBVToUser(Long[] bvIds, Long loginId) throws Exception {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into USERTOBUSINESSVIEWMAPPINGS (LOGIN_ID, BV_ID) values (?, ?) on conflict do nothing")) {
            for (Long bvId : bvIds) {
                ps.setLong(1, loginId);
                ps.setLong(2, bvId);
                ps.executeUpdate();
            }
        }
    }

    /** Takes the business views named (comma separated; null: all) from the login. */
    public void removeBVFromUser(String bvNames, Long loginId) throws Exception {
        if (bvNames == null) {
            try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from USERTOBUSINESSVIEWMAPPINGS where LOGIN_ID=?")) {
                ps.setLong(1, loginId);
                ps.executeUpdate();
            }
            return;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from USERTOBUSINESSVIEWMAPPINGS where LOGIN_ID=? and BV_ID in (select ID from BusinessViewDetails where NAME=? or GROUPNAME=?)")) {
            for (String bvName : bvNames.split(",")) {
                ps.setLong(1, loginId);
                ps.setString(2, bvName.trim());
                ps.setString(3, bvName.trim());
                ps.executeUpdate();
            }
        }
    }

    /**
     * Updates the status of the business view (name + "_bv"): the worst status of the devices on its map; a
     * business view whose map is gone has none.
     */
    public void updateBVStatus(String bvKey) {
        String mapName = bvKey.substring(0, bvKey.length() - "_bv".length()) + "_bview.netmap";
        com.adventnet.nms.mapdb.MapAPI mapAPI = (com.adventnet.nms.mapdb.MapAPI) com.adventnet.nms.util.NmsUtil.getAPI("MapAPI");
        if (mapAPI == null || !mapAPI.doesTheMapExist(mapName)) {
            businessViewStatus.remove(bvKey);
            return;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT MIN(mo.STATUS) FROM ManagedObject mo JOIN MapSymbol s ON s.OBJNAME = mo.NAME WHERE s.MAPNAME = ?");
            ps.setString(1, mapName);
            rs = ps.executeQuery();
            if (rs.next() && rs.getObject(1) != null) {
                businessViewStatus.put(bvKey, rs.getInt(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "BusinessViewUtil: cannot update the status of " + bvKey, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** Takes the devices (comma separated names) off the business view's map; false when one of them could not be removed. */
    public boolean removeBVElements(String bvName, String deviceNames) {
        com.adventnet.nms.mapdb.MapAPI mapAPI = (com.adventnet.nms.mapdb.MapAPI) com.adventnet.nms.util.NmsUtil.getAPI("MapAPI");
        boolean success = true;
        for (String deviceName : deviceNames.split(",")) {
            success &= mapAPI.deleteSymbol(bvName, deviceName.trim());
        }
        return success;
    }
}
