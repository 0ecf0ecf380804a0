/*
 * Reads and writes the help-desk tables through connections taken from ConnectionPool, with every
 * value passed as a prepared-statement parameter. Each method closes its statement with
 * try-with-resources and turns any exception, including a NumberFormatException from parsing an id
 * or a time, into a TPIException carrying the common database error code and 7030, so callers see
 * one failure type. The instance is created lazily, though most methods are static and need no
 * instance.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * The help desk's rows in this server: the request raised for an alarm (ProcessTicket: request id,
 * alarm entity and time, read back by LogaTicket.getWID), the CI added for a managed object
 * (SDPAssetMapping) and the settings of the configured help desk product (TPIProps).
 */
public class SDPDao
{
    private static SDPDao handle;

    /**
     * Product names whose TPIService row owns the settings read by getValueForProps; they fill the
     * query's first three placeholders in this order, so the array must hold exactly three names
     * to match IN (?, ?, ?).
     */
    private static final String[] SDP_PRODUCTS = {"SDPRESTAPI", "SDPSERVLETAPI", "SDPMSPRESTAPI"};

    /**
     * Double-checked lazy creation: the outer null test skips the lock once the instance exists,
     * and the inner test stops two racing threads from both creating one.
     */
    public static SDPDao getInstance() {
        if (SDPDao.handle == null) {
            synchronized (SDPDao.class) {
                SDPDao.handle = ((SDPDao.handle == null) ? new SDPDao() : SDPDao.handle);
            }
        }
        return SDPDao.handle;
    }

    /**
     * Records the request id raised for an alarm entity at a given time; time must parse as a long
     * (for example "12345"), otherwise the parse error is reported as a database error. A null
     * woId fails on unboxing in the same way.
     */
    public static void addReqDetailstoDB(Long woId, String entity, String time) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO ProcessTicket (ID, Entity, Time) VALUES (?, ?, ?)")) {
                ps.setLong(1, woId);
                ps.setString(2, entity);
                ps.setLong(3, Long.parseLong(time));
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 7030);
        }
    }

    /** Forgets every request raised for an alarm (the help desk is being removed). */
    public void deleteMappedTickets() throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (Statement st = con.createStatement()) {
                st.executeUpdate("DELETE FROM ProcessTicket");
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 7030);
        }
    }

    public static void addAssetDetailinDB(SDPAssetRecord asset) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // Upsert keyed on MOID: adding a managed object again replaces its CI id and name
            // instead of failing on the key, so each MOID keeps one row. The moID must be numeric
            // text.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO SDPAssetMapping (MOID, CIID, CINAME) VALUES (?, ?, ?) ON CONFLICT (MOID) DO UPDATE SET CIID = EXCLUDED.CIID, CINAME = EXCLUDED.CINAME")) {
                ps.setLong(1, Long.parseLong(asset.getMoID()));
                ps.setString(2, asset.getCiId());
                ps.setString(3, asset.getCiName());
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 7030);
        }
    }

    /** Managed object id to the CI id the help desk gave it. */
    public static Map<Long, String> getAllAssetsMappings() throws TPIException {
        // An empty table gives an empty map; on a failure the partly filled map is dropped and the
        // exception is thrown instead.
        Map<Long, String> map = new HashMap<Long, String>();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT MOID, CIID FROM SDPAssetMapping")) {
                while (rs.next()) {
                    map.put(rs.getLong(1), rs.getString(2));
                }
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 7030);
        }
        return map;
    }

    /** The CI id of a managed object, empty when it has none. */
    public static String getAssetIDForDevice(String moid) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT CIID FROM SDPAssetMapping WHERE MOID = ?")) {
                ps.setLong(1, Long.parseLong(moid));
                ResultSet rs = ps.executeQuery();
                // An unmapped device gives "" rather than null; isDeviceAlreadyMapped relies on
                // that empty value.
                return rs.next() ? rs.getString(1) : "";
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 7030);
        }
    }

    /**
     * True when getAssetIDForDevice finds a CI id; a non-numeric moID makes the lookup throw
     * instead of returning false.
     */
    public boolean isDeviceAlreadyMapped(String moID) throws TPIException {
        return !getAssetIDForDevice(moID).isEmpty();
    }

    /**
     * Deleting a MOID that has no row changes nothing and is not an error.
     */
    public static void removeEntryfrommaptable(Long moid) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM SDPAssetMapping WHERE MOID = ?")) {
                ps.setLong(1, moid);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 7030);
        }
    }

    /** A setting (TPIProps) of the configured help desk product, null when not set. */
    public static String getValueForProps(String key) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // Joins each setting to its owning TPIService row and accepts any of the three product
            // names, so the lookup works whichever of those products is configured; if several
            // rows match, the first one the database returns is used.
            try (PreparedStatement ps = con.prepareStatement("SELECT p.VALUE FROM TPIProps p JOIN TPIService s ON p.TPIID = s.ID WHERE s.PRODUCTNAME IN (?, ?, ?) AND p.PROPERTY = ?")) {
                for (int i = 0; i < SDP_PRODUCTS.length; i++) {
                    ps.setString(i + 1, SDP_PRODUCTS[i]);
                }
                // The key takes the fourth placeholder, after the three product names.
                ps.setString(4, key);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 7030);
        }
    }
}
