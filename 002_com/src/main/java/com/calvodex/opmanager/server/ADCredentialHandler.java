/*
 * Stores and reads ADAuthConfig rows, each keyed by domain id, filter id, type and category, with
 * a Long array held in GROUPIDS as Java-serialized bytes. Writes pass the array through serialize.
 * Reads return each column through toStream, which only opens an ObjectInputStream, so the caller
 * must call readObject to get the Long[] back. updateADAuthConfig falls back to addADAuthConfig
 * when no row matched, so it acts as an insert-or-update.
 */
package com.calvodex.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The scopes given to Active Directory domains and their group filters (ADAuthConfig): for a domain,
 * filter (-1: the whole domain) and type, the ids (e.g. business views) a product category grants,
 * kept serialized. Readers get each stored id list as an ObjectInputStream.
 */
public class ADCredentialHandler {

    private static ADCredentialHandler handler = null;

    /**
     * Synchronized so that two threads making the first call together do not each build an
     * instance; later calls return the stored one.
     */
    public static synchronized ADCredentialHandler getInstance() {
        if (handler == null) {
            handler = new ADCredentialHandler();
        }
        return handler;
    }

    /**
     * A null ids array is still serialized as a serialized null, so GROUPIDS gets bytes rather
     * than SQL NULL, and readObject later returns null.
     */
    public void addADAuthConfig(long domainID, long filterID, int type, int category, Long[] ids) throws Exception {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into ADAuthConfig (AD_ID, FILTERID, TYPE, CATEGORY, GROUPIDS) values (?, ?, ?, ?, ?)")) {
            ps.setLong(1, domainID);
            ps.setLong(2, filterID);
            ps.setInt(3, type);
            ps.setInt(4, category);
            ps.setBytes(5, serialize(ids));
            ps.executeUpdate();
        }
    }

    public void updateADAuthConfig(long domainID, long filterID, int type, int category, Long[] ids) throws Exception {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("update ADAuthConfig set GROUPIDS=? where AD_ID=? and FILTERID=? and TYPE=? and CATEGORY=?")) {
            ps.setBytes(1, serialize(ids));
            ps.setLong(2, domainID);
            ps.setLong(3, filterID);
            ps.setInt(4, type);
            ps.setInt(5, category);
            // The update counted 0 rows, meaning no row with this domain, filter, type and
            // category exists yet, so the same values are inserted instead, as on the first save
            // for category 3 of a filter.
            if (ps.executeUpdate() == 0) {
                addADAuthConfig(domainID, filterID, type, category, ids);
            }
        }
    }

    /**
     * Removes the filter's rows of every type and category at once.
     */
    public void deleteADAuthConfig(long domainID, long filterID) throws Exception {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from ADAuthConfig where AD_ID=? and FILTERID=?")) {
            ps.setLong(1, domainID);
            ps.setLong(2, filterID);
            ps.executeUpdate();
        }
    }

    /** The stored id lists of the domain's filter and type, by category. */
    public HashMap getADAuthConfig(long domainID, long filterID, int type) throws Exception {
        // Keyed by the category as an Integer; if two rows share a category, the one read later
        // replaces the earlier.
        HashMap details = new HashMap();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CATEGORY, GROUPIDS from ADAuthConfig where AD_ID=? and FILTERID=? and TYPE=?")) {
            ps.setLong(1, domainID);
            ps.setLong(2, filterID);
            ps.setInt(3, type);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The value is null when GROUPIDS is null or its bytes cannot be opened as a
                    // serialized stream.
                    details.put(rs.getInt(1), toStream(rs.getBytes(2)));
                }
            }
        }
        return details;
    }

    /** Every stored entry of the type: for each, the domain id with its groupIds (stream), category and filterID. */
    public ArrayList<HashMap<Long, HashMap>> getADAuthConfig(int type) throws Exception {
        // Each row becomes one single-entry map from domain id to details, kept in a list because
        // a domain can have several rows of the type, one per filter and category.
        ArrayList<HashMap<Long, HashMap>> entries = new ArrayList<HashMap<Long, HashMap>>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select AD_ID, FILTERID, CATEGORY, GROUPIDS from ADAuthConfig where TYPE=?")) {
            ps.setInt(1, type);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    HashMap details = new HashMap();
                    details.put("filterID", rs.getLong(2));
                    details.put("category", rs.getInt(3));
                    details.put("groupIds", toStream(rs.getBytes(4)));
                    HashMap<Long, HashMap> entry = new HashMap<Long, HashMap>();
                    entry.put(rs.getLong(1), details);
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Closing the ObjectOutputStream flushes its buffered bytes into the array, which is why
     * toByteArray is read only after the try block.
     */
    private static byte[] serialize(Long[] ids) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ids);
        }
        return bytes.toByteArray();
    }

    private static ObjectInputStream toStream(byte[] bytes) {
        try {
            // Building the ObjectInputStream reads the stream header at once, so bytes that do not
            // start a serialized stream fail here; the failure is logged and null is returned
            // instead of an exception.
            return bytes == null ? null : new ObjectInputStream(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "ADCredentialHandler: cannot read the stored ids", e);
            return null;
        }
    }
}
