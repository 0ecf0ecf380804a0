/*
 * Reads and writes two tables: SDPODCMDBMapping, which pairs a managed object id with a help desk
 * CI id, and SDPODRequestMapping, which pairs a request id with the alarm entity and time it was
 * raised for. One shared instance comes from getInstance. Each method takes a connection from the
 * pool and runs one statement. Failures go only to the error log: instead of throwing, a method
 * returns 0, null or the list read so far.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CIs the cloud help desk holds for managed objects (SDPODCMDBMapping: MOID, CIID).
 */
public class SDPODDao
{
    /**
     * Created lazily by getInstance; the class holds no other state, so the instance only gives
     * callers a shared handle.
     */
    private static SDPODDao handle;

    private static final Logger TPILOGERR = Logger.getLogger("tpiservice.sdpod.err");

    /**
     * Checks once without the lock and again inside the class lock, so concurrent first callers
     * get the same instance.
     */
    public static SDPODDao getInstance() {
        if (SDPODDao.handle == null) {
            synchronized (SDPODDao.class) {
                SDPODDao.handle = ((SDPODDao.handle == null) ? new SDPODDao() : SDPODDao.handle);
            }
        }
        return SDPODDao.handle;
    }

    /** The CI id of a managed object, 0 when it has none. */
    public long getCiidForMoid(Long moid) {
        // A missing row and a failed query both give 0, so callers can't tell them apart; a null
        // moid fails when setLong unboxes it, and that is caught and also gives 0.
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT CIID FROM SDPODCMDBMapping WHERE MOID = ?")) {
                ps.setLong(1, moid);
                ResultSet rs = ps.executeQuery();
                // Only the first row is read; ON CONFLICT (MOID) in addCIMapping needs MOID to be
                // unique, so at most one row matches.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to read the CI of " + moid + " : " + e);
            return 0L;
        }
    }

    public void addCIMapping(Long moid, long ciid) {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // Upsert: a new MOID inserts a row, and an existing MOID has its CIID replaced, so two
            // calls for the same object leave one row holding the latest CI.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO SDPODCMDBMapping (MOID, CIID) VALUES (?, ?) ON CONFLICT (MOID) DO UPDATE SET CIID = EXCLUDED.CIID")) {
                ps.setLong(1, moid);
                ps.setLong(2, ciid);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to store the CI of " + moid + " : " + e);
        }
    }

    /** The request raised for the alarm (entity, create time); null when none. */
    public String getRequestId(String entity, long time) {
        // The alarm is keyed by both entity and create time, so the same entity raised at another
        // time maps to a different request; null means none was found or the read failed.
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT ID FROM SDPODRequestMapping WHERE ENTITY = ? AND TIME = ?")) {
                ps.setString(1, entity);
                ps.setLong(2, time);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to read the request of " + entity + " : " + e);
            return null;
        }
    }

    public void addRequest(String id, String entity, long time) {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // If the table rejects the row, the error is logged and the method returns normally.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO SDPODRequestMapping (ID, ENTITY, TIME) VALUES (?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, entity);
                ps.setLong(3, time);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to store the request of " + entity + " : " + e);
        }
    }

    public void removeRequest(String id) {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // Removes every row with this request id; an id with no row changes nothing.
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM SDPODRequestMapping WHERE ID = ?")) {
                ps.setString(1, id);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to remove the request " + id + " : " + e);
        }
    }

    /** Every mapping as a map of MOID and CIID. */
    public List<Map<String, Object>> getAllCI() {
        // Created before the query, so a failure partway through returns the rows read so far,
        // possibly none.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT MOID, CIID FROM SDPODCMDBMapping")) {
                while (rs.next()) {
                    Map<String, Object> ci = new HashMap<String, Object>();
                    // Values are stored as boxed Longs under the keys MOID and CIID.
                    ci.put("MOID", rs.getLong(1));
                    ci.put("CIID", rs.getLong(2));
                    list.add(ci);
                }
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to read the CI mappings : " + e);
        }
        return list;
    }

    /**
     * Static, unlike the other methods, so it is called on the class without getInstance.
     */
    public static void deleteCIMapping(Long moid) {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM SDPODCMDBMapping WHERE MOID = ?")) {
                ps.setLong(1, moid);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to delete the CI mapping of " + moid + " : " + e);
        }
    }

    /**
     * Deletes every CI mapping and leaves the request mapping table untouched.
     */
    public void clearCMDBMapping() {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (Statement st = con.createStatement()) {
                st.executeUpdate("DELETE FROM SDPODCMDBMapping");
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Unable to clear the CI mappings : " + e);
        }
    }
}
