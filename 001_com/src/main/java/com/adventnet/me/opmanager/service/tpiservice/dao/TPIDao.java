/*
 * Reads and writes the integrations' settings in two tables: one TPIService row per product, and
 * TPIProps rows that point to it by TPIID. Adding inserts the row, takes the generated id and
 * writes the properties under that id; updating rewrites the row and replaces all its properties.
 * Reading by product name rebuilds a TPISettings with its property list, or gives null when there
 * is no row. Each connection comes from the shared ConnectionPool. Every failure of a public
 * method is rethrown as a TPIException with code 7000, whose message is the "common_db_error"
 * text, " : " and the cause's message.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stores the integrations' settings: one TPIService row per product, its further settings in
 * TPIProps.
 */
public class TPIDao
{
    /**
     * The single instance, created on first use by getInstance.
     */
    private static TPIDao handle;

    /**
     * The null test is repeated inside the lock, so two threads that both see null still keep one
     * instance: the second one to enter reuses the first one's object.
     */
    public static TPIDao getInstance() {
        if (TPIDao.handle == null) {
            synchronized (TPIDao.class) {
                TPIDao.handle = ((TPIDao.handle == null) ? new TPIDao() : TPIDao.handle);
            }
        }
        return TPIDao.handle;
    }

    /**
     * The new id is written into the given settings before addProps runs, because every property
     * row is stored under that id.
     */
    public TPISettings addTPIService(TPISettings settings) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO TPIService (PRODUCTNAME, SERVERURL, USERNAME, PASSWORD, APIKEY, STATUS, LASTUPDATEDTIME, APPINSTANCEID, CONSENTSTATUS, INCIDENT_PERMISSION, ASSET_PERMISSION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                setColumns(ps, settings);
                ps.executeUpdate();
                ResultSet keys = ps.getGeneratedKeys();
                // Only the first generated key is read, as a single row was inserted.
                keys.next();
                settings.setId(keys.getLong(1));
            }
            addProps(con, settings);
            return settings;
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error") + " : " + e.getMessage(), 7000);
        }
    }

    /**
     * Parameters 1 to 11 are the same columns as in the insert; the id at 12 picks the row, so
     * settings without an id fail.
     */
    public TPISettings updateTPIService(TPISettings settings) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("UPDATE TPIService SET PRODUCTNAME = ?, SERVERURL = ?, USERNAME = ?, PASSWORD = ?, APIKEY = ?, STATUS = ?, LASTUPDATEDTIME = ?, APPINSTANCEID = ?, CONSENTSTATUS = ?, INCIDENT_PERMISSION = ?, ASSET_PERMISSION = ? WHERE ID = ?")) {
                setColumns(ps, settings);
                ps.setLong(12, settings.getId());
                ps.executeUpdate();
            }
            // Old properties are deleted before the list is inserted again, so a removed key
            // disappears and a kept key is not stored twice.
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM TPIProps WHERE TPIID = ?")) {
                ps.setLong(1, settings.getId());
                ps.executeUpdate();
            }
            addProps(con, settings);
            return settings;
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error") + " : " + e.getMessage(), 7000);
        }
    }

    /** Removes the settings of the product. */
    public void removeTPIService(String productName) throws TPIException {
        // Property rows go first, found through their TPIService ids by product name; once the
        // service rows are deleted, that subquery would match nothing.
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM TPIProps WHERE TPIID IN (SELECT ID FROM TPIService WHERE PRODUCTNAME = ?)")) {
                ps.setString(1, productName);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM TPIService WHERE PRODUCTNAME = ?")) {
                ps.setString(1, productName);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error") + " : " + e.getMessage(), 7000);
        }
    }

    /** The stored settings of the product (with its settings list); null when it is not configured. */
    public TPISettings getTPIService(String productName) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            TPISettings settings = null;
            // Only six columns are read. Status, lastUpdatedTime, appinstanceid and consentStatus
            // stay at their zero or null defaults, and asset_permission stays "000".
            try (PreparedStatement ps = con.prepareStatement("SELECT ID, SERVERURL, USERNAME, PASSWORD, APIKEY, INCIDENT_PERMISSION FROM TPIService WHERE PRODUCTNAME = ?")) {
                ps.setString(1, productName);
                ResultSet rs = ps.executeQuery();
                // No row means the product is not configured. When several rows share the name,
                // only the first is read.
                if (!rs.next()) {
                    return null;
                }
                settings = new TPISettings();
                settings.setId(rs.getLong(1));
                settings.setProductName(productName);
                settings.setServerURL(rs.getString(2));
                settings.setUserName(rs.getString(3));
                settings.setPassword(rs.getString(4));
                settings.setApikey(rs.getString(5));
                settings.setIncident_permission(rs.getString(6));
            }
            // Properties are loaded by the id just read and appended in the order the database
            // returns them.
            try (PreparedStatement ps = con.prepareStatement("SELECT PROPERTY, VALUE FROM TPIProps WHERE TPIID = ?")) {
                ps.setLong(1, settings.getId());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    settings.getTpiProps().add(new TPIProps(rs.getString(1), rs.getString(2)));
                }
            }
            return settings;
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error") + " : " + e.getMessage(), 7000);
        }
    }

    /** The setting of the product under the key; null when it has none. */
    public TPIProps getTPIPropValue(String productName, String key) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // Joins on the product's name, so no id is needed; the first matching row wins.
            try (PreparedStatement ps = con.prepareStatement("SELECT p.VALUE FROM TPIProps p JOIN TPIService s ON p.TPIID = s.ID WHERE s.PRODUCTNAME = ? AND p.PROPERTY = ?")) {
                ps.setString(1, productName);
                ps.setString(2, key);
                java.sql.ResultSet rs = ps.executeQuery();
                return rs.next() ? new TPIProps(key, rs.getString(1)) : null;
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error") + " : " + e.getMessage(), 7000);
        }
    }

    /**
     * Fills parameters 1 to 11 in the column order that both the INSERT and the UPDATE list, so
     * the two statements stay in step.
     */
    private void setColumns(PreparedStatement ps, TPISettings settings) throws Exception {
        ps.setString(1, settings.getProductName());
        ps.setString(2, settings.getServerURL());
        ps.setString(3, settings.getUserName());
        ps.setString(4, settings.getPassword());
        ps.setString(5, settings.getApikey());
        ps.setInt(6, settings.getStatus());
        ps.setLong(7, settings.getLastUpdatedTime());
        ps.setString(8, settings.getAppinstanceid());
        ps.setInt(9, settings.getConsentStatus());
        ps.setString(10, settings.getIncident_permission());
        ps.setString(11, settings.getAsset_permission());
    }

    /**
     * One prepared statement is reused for every property. Each property's id is set to its owning
     * settings' id, and an empty list inserts nothing.
     */
    private void addProps(Connection con, TPISettings settings) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO TPIProps (TPIID, PROPERTY, VALUE) VALUES (?, ?, ?)")) {
            for (TPIProps prop : settings.getTpiProps()) {
                prop.setId(settings.getId());
                ps.setLong(1, settings.getId());
                ps.setString(2, prop.getKey());
                ps.setString(3, prop.getValue());
                ps.executeUpdate();
            }
        }
    }
}
