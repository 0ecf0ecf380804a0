/*
 * Stores and reads root cause analyses in RCADetails, per-user favourite marks in RCAFavorites and
 * notes in RCANotes, and hands rows back as maps of strings that callers such as RCAUtil pass on.
 * Each method prepares its statement on a ConnectionPool connection and closes the statement and
 * any result set through OpManagerDBUtil in finally. Failures are logged rather than thrown: reads
 * return null or an empty list, and writes return -1 or a map whose "success" is "false" with a
 * message. Notes and favourites refer to an analysis by the generated RCAID, so deleteRCA removes
 * those rows before the analysis itself.
 */
package com.calvodex.opmanager.server.rca;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved root cause analyses (RCADetails), the users' favourites among them (RCAFavorites) and
 * their notes (RCANotes).
 */
public class RCADBUtil {

    /**
     * Every single-table query selects these columns so that toRCAMap can read them by name;
     * RCADATA is included so getRCADetails can add it, although toRCAMap itself leaves it out.
     */
    private static final String DETAILS_COLUMNS = "RCAID, RCANAME, DESCRIPTION, RCADATA, STATUS, USERID, CUSTOMERID, GROUPID, ENTITY, CREATEDTIME, MODIFIEDTIME";

    private PreparedStatement prepare(String sql) throws Exception {
        return ConnectionPool.getInstance().getConnection().prepareStatement(sql);
    }

    /**
     * The write methods reply with this shape: "success" holds the string "true" or "false", never
     * a Boolean, next to a readable "message".
     */
    private Map result(boolean success, String message) {
        Map response = new HashMap();
        response.put("success", String.valueOf(success));
        response.put("message", message);
        return response;
    }

    /**
     * Turns the current row into a map of strings, and text columns that are SQL NULL become "".
     * GROUPID is tested with getObject first because getLong would give 0 for NULL, so a missing
     * group reads as "" and not as "0".
     */
    private Map toRCAMap(ResultSet rs) throws Exception {
        Map rca = new LinkedHashMap();
        rca.put("rcaId", String.valueOf(rs.getLong("RCAID")));
        rca.put("rcaName", rs.getString("RCANAME"));
        rca.put("rcaDescription", rs.getString("DESCRIPTION") == null ? "" : rs.getString("DESCRIPTION"));
        rca.put("status", rs.getString("STATUS"));
        rca.put("userId", String.valueOf(rs.getLong("USERID")));
        rca.put("customerId", rs.getString("CUSTOMERID") == null ? "" : rs.getString("CUSTOMERID"));
        rca.put("groupId", rs.getObject("GROUPID") == null ? "" : String.valueOf(rs.getLong("GROUPID")));
        rca.put("entity", rs.getString("ENTITY") == null ? "" : rs.getString("ENTITY"));
        rca.put("createdTime", String.valueOf(rs.getLong("CREATEDTIME")));
        rca.put("modifiedTime", String.valueOf(rs.getLong("MODIFIEDTIME")));
        return rca;
    }

    /** Adds an analysis, or changes it when rcaId is above 0; returns its id, -1 when not stored. */
    public long saveRCADetails(long rcaId, String rcaName, String description, String rcaData, long userId, String customerId, Long groupId, String entity) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        long now = System.currentTimeMillis();
        try {
            // An id above 0 means an edit, which changes only the name, description, data, group,
            // entity and modified time and keeps the status, owner, customer and created time; an
            // id of 0 or -1 falls through to the insert.
            if (rcaId > 0) {
                ps = prepare("UPDATE RCADetails SET RCANAME = ?, DESCRIPTION = ?, RCADATA = ?, GROUPID = ?, ENTITY = ?, MODIFIEDTIME = ? WHERE RCAID = ?");
                ps.setString(1, rcaName);
                ps.setString(2, description);
                ps.setString(3, rcaData);
                ps.setObject(4, groupId);
                ps.setString(5, entity);
                ps.setLong(6, now);
                ps.setLong(7, rcaId);
                // When no row is updated, as for an unknown RCAID, the result is -1, the same
                // value a failure gives.
                return ps.executeUpdate() > 0 ? rcaId : -1;
            }
            // A new analysis always starts with status Open and with equal created and modified
            // times; RETURN_GENERATED_KEYS lets the new RCAID be read back below.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO RCADetails (RCANAME, DESCRIPTION, RCADATA, STATUS, USERID, CUSTOMERID, GROUPID, ENTITY, CREATEDTIME, MODIFIEDTIME)"
                    + " VALUES (?, ?, ?, 'Open', ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, rcaName);
            ps.setString(2, description);
            ps.setString(3, rcaData);
            ps.setLong(4, userId);
            ps.setString(5, customerId);
            ps.setObject(6, groupId);
            ps.setString(7, entity);
            ps.setLong(8, now);
            ps.setLong(9, now);
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            // The first generated column is taken as the new RCAID; a driver that returns no key
            // yields -1 even though the insert ran.
            return rs.next() ? rs.getLong(1) : -1;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot save the RCA " + rcaName, e);
            return -1;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** The analysis with its stored data under "rcaData"; null when there is none. */
    public Map getRCADetails(long rcaId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("SELECT " + DETAILS_COLUMNS + " FROM RCADetails WHERE RCAID = ?");
            ps.setLong(1, rcaId);
            rs = ps.executeQuery();
            if (rs.next()) {
                Map rca = toRCAMap(rs);
                // This is the raw stored text; RCAUtil replaces it with the parsed JSON object.
                rca.put("rcaData", rs.getString("RCADATA"));
                return rca;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot read the RCA " + rcaId, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    /** The analyses (of the customer, when one is given), the user's favourites first. */
    public List listAllRCA(Long userId, String customerId) {
        List rcaList = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A null or blank customer means all customers; the WHERE clause and its second
            // parameter are only ever added together.
            boolean byCustomer = customerId != null && !customerId.trim().equals("");
            // The LEFT JOIN keeps every analysis and fills FAVUSER only where this user marked it.
            // ORDER BY (f.USERID IS NULL) sorts false before true, so marked rows come first, and
            // each group is ordered newest-modified first.
            ps = prepare("SELECT d.RCAID, d.RCANAME, d.DESCRIPTION, d.RCADATA, d.STATUS, d.USERID, d.CUSTOMERID, d.GROUPID, d.ENTITY, d.CREATEDTIME, d.MODIFIEDTIME,"
                    + " f.USERID AS FAVUSER FROM RCADetails d LEFT JOIN RCAFavorites f ON f.RCAID = d.RCAID AND f.USERID = ?"
                    + (byCustomer ? " WHERE d.CUSTOMERID = ?" : "") + " ORDER BY (f.USERID IS NULL), d.MODIFIEDTIME DESC");
            // A null user is bound as -1, so no favourite matches unless one is stored under user
            // -1, and every analysis is listed as not a favourite.
            ps.setLong(1, userId == null ? -1L : userId);
            if (byCustomer) {
                ps.setString(2, customerId);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                Map rca = toRCAMap(rs);
                rca.put("isFavorite", String.valueOf(rs.getObject("FAVUSER") != null));
                rcaList.add(rca);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot list the RCAs", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return rcaList;
    }

    public Map markRCAAsFav(long rcaId, long userId) {
        PreparedStatement ps = null;
        try {
            // INSERT ... SELECT adds nothing when the RCAID is not in RCADetails, and ON CONFLICT
            // DO NOTHING makes a repeated mark a no-op. Because the update count alone cannot tell
            // these cases apart, the isFavorite check below decides the reply.
            ps = prepare("INSERT INTO RCAFavorites (RCAID, USERID) SELECT RCAID, ? FROM RCADetails WHERE RCAID = ? ON CONFLICT DO NOTHING");
            ps.setLong(1, userId);
            ps.setLong(2, rcaId);
            ps.executeUpdate();
            // Marking an analysis that is already a favourite also reports success; only an
            // unknown analysis gives "No such RCA".
            return isFavorite(rcaId, userId) ? result(true, "RCA marked as favorite") : result(false, "No such RCA");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot mark the RCA " + rcaId + " as favorite", e);
            return result(false, "Failed to mark the RCA as favorite");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /**
     * Throws instead of logging, so that the catch in markRCAAsFav turns a failed check into its
     * failure reply.
     */
    private boolean isFavorite(long rcaId, long userId) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("SELECT 1 FROM RCAFavorites WHERE RCAID = ? AND USERID = ?");
            ps.setLong(1, rcaId);
            ps.setLong(2, userId);
            rs = ps.executeQuery();
            return rs.next();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Removes only this user's mark; other users' favourite marks on the same analysis stay.
     */
    public Map unMarkRCAAsFav(long rcaId, long userId) {
        PreparedStatement ps = null;
        try {
            ps = prepare("DELETE FROM RCAFavorites WHERE RCAID = ? AND USERID = ?");
            ps.setLong(1, rcaId);
            ps.setLong(2, userId);
            // Zero deleted rows covers both an unknown analysis and one this user never marked.
            return ps.executeUpdate() > 0 ? result(true, "RCA removed from favorites") : result(false, "The RCA is not a favorite");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot unmark the RCA " + rcaId, e);
            return result(false, "Failed to remove the RCA from favorites");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** Deletes the analysis with its notes and favourite marks. */
    public Map deleteRCA(long rcaId) {
        PreparedStatement ps = null;
        try {
            // Notes and favourite marks are deleted before the RCADetails row, so that none is
            // left referring to an analysis that is gone.
            String[] tables = {"RCANotes", "RCAFavorites", "RCADetails"};
            int deleted = 0;
            for (String table : tables) {
                ps = prepare("DELETE FROM " + table + " WHERE RCAID = ?");
                ps.setLong(1, rcaId);
                // Only the count of the last delete, on RCADetails, survives the loop, so the
                // reply shows whether the analysis itself existed.
                deleted = ps.executeUpdate();
                // Closing and nulling here keeps the finally block from closing an already-closed
                // statement, while a failure mid-loop still leaves the open statement to the
                // finally block.
                ps.close();
                ps = null;
            }
            return deleted > 0 ? result(true, "RCA deleted successfully") : result(false, "No such RCA");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot delete the RCA " + rcaId, e);
            return result(false, "Failed to delete the RCA");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /**
     * Returns the analyses tied to the group, newest modified first; after an error the rows read
     * so far are returned, possibly none.
     */
    public List getGroupAssociatedRCA(long groupId) {
        List rcaList = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("SELECT " + DETAILS_COLUMNS + " FROM RCADetails WHERE GROUPID = ? ORDER BY MODIFIEDTIME DESC");
            ps.setLong(1, groupId);
            rs = ps.executeQuery();
            while (rs.next()) {
                rcaList.add(toRCAMap(rs));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot read the RCAs of group " + groupId, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return rcaList;
    }

    /** The latest analysis made for the alarm; null when there is none. */
    public Map getAlarmAssociatedRCA(String entity) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("SELECT " + DETAILS_COLUMNS + " FROM RCADetails WHERE ENTITY = ? ORDER BY MODIFIEDTIME DESC");
            ps.setString(1, entity);
            rs = ps.executeQuery();
            // Several analyses can share an ENTITY; only the first row of the descending order is
            // read.
            if (rs.next()) {
                return toRCAMap(rs);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot read the RCA of alarm " + entity, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    /**
     * Deletes a note only when it belongs to the given analysis, so a note id paired with the
     * wrong RCAID deletes nothing and the reply is "No such notes".
     */
    public Map deleteRCANotes(long notesId, long rcaId) {
        PreparedStatement ps = null;
        try {
            ps = prepare("DELETE FROM RCANotes WHERE NOTESID = ? AND RCAID = ?");
            ps.setLong(1, notesId);
            ps.setLong(2, rcaId);
            return ps.executeUpdate() > 0 ? result(true, "Notes deleted successfully") : result(false, "No such notes");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot delete the notes " + notesId, e);
            return result(false, "Failed to delete the notes");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    public List getNotes(long rcaId) {
        List notes = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Newest notes come first, and NOTESID DESC orders notes added in the same
            // millisecond.
            ps = prepare("SELECT NOTESID, NOTES, USERNAME, ADDEDTIME FROM RCANotes WHERE RCAID = ? ORDER BY ADDEDTIME DESC, NOTESID DESC");
            ps.setLong(1, rcaId);
            rs = ps.executeQuery();
            while (rs.next()) {
                Map note = new LinkedHashMap();
                note.put("notesId", String.valueOf(rs.getLong(1)));
                note.put("notes", rs.getString(2));
                note.put("userName", rs.getString(3) == null ? "" : rs.getString(3));
                note.put("addedTime", String.valueOf(rs.getLong(4)));
                notes.add(note);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot read the notes of RCA " + rcaId, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return notes;
    }

    public Map changeRCAStatus(long rcaId, String status) {
        // A null or blank status is refused before any database work; any other text is stored as
        // given and is not compared with a list of statuses.
        if (status == null || status.trim().equals("")) {
            return result(false, "The status is missing");
        }
        PreparedStatement ps = null;
        try {
            ps = prepare("UPDATE RCADetails SET STATUS = ?, MODIFIEDTIME = ? WHERE RCAID = ?");
            ps.setString(1, status);
            ps.setLong(2, System.currentTimeMillis());
            ps.setLong(3, rcaId);
            // MODIFIEDTIME is updated as well, which moves the analysis up in listAllRCA and
            // getGroupAssociatedRCA.
            return ps.executeUpdate() > 0 ? result(true, "RCA status changed to " + status) : result(false, "No such RCA");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCADBUtil: cannot change the status of RCA " + rcaId, e);
            return result(false, "Failed to change the RCA status");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
}
