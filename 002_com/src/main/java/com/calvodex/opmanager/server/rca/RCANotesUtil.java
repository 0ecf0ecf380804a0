/*
 * Writes the notes of a saved analysis into RCANotes and notes pinned to a point of a monitor's
 * graph into MonitorAnnotation, signing each with the current API user's name and the current
 * time. Every method builds its statement on a ConnectionPool connection and closes it through
 * OpManagerDBUtil. Each answers with a map whose "success" is the string "true" or "false" plus a
 * message, and new rows can also return their generated "notesId". Errors are logged and turned
 * into a failure reply.
 */
package com.calvodex.opmanager.server.rca;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Notes of a root cause analysis (RCANotes) and the annotations put on a monitor's graph from it
 * (MonitorAnnotation), written under the API user's name.
 */
public class RCANotesUtil {

    private Map result(boolean success, String message) {
        Map response = new HashMap();
        response.put("success", String.valueOf(success));
        response.put("message", message);
        return response;
    }

    /**
     * An absent user name is stored as "", so USERNAME is never null in these writes.
     */
    private String getUserName() {
        String userName = APIUtil.getInstance().getUserName();
        return userName == null ? "" : userName;
    }

    /** Adds a note to the analysis, or changes the note notesId when isEdit. */
    public Map addOrUpdateRCANotes(long rcaId, String notes, String notesId, boolean isEdit) {
        // Blank notes are refused before any database work, for edits and additions alike.
        if (notes == null || notes.trim().equals("")) {
            return result(false, "The notes are empty");
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if (isEdit) {
                // An edit matches both NOTESID and RCAID, so a note belonging to another analysis
                // is left alone. The edit also replaces the author and time, which moves the note
                // to the top of RCADBUtil.getNotes.
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("UPDATE RCANotes SET NOTES = ?, USERNAME = ?, ADDEDTIME = ? WHERE NOTESID = ? AND RCAID = ?");
                ps.setString(1, notes);
                ps.setString(2, getUserName());
                ps.setLong(3, System.currentTimeMillis());
                // notesId arrives as text; a null or non-numeric value throws here and ends in the
                // "Failed to save the notes" reply.
                ps.setLong(4, Long.parseLong(notesId));
                ps.setLong(5, rcaId);
                return ps.executeUpdate() > 0 ? result(true, "Notes updated successfully") : result(false, "No such notes");
            }
            // Selecting RCAID from RCADetails adds no row when the analysis does not exist, so no
            // key comes back and the reply is "No such RCA".
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO RCANotes (RCAID, NOTES, USERNAME, ADDEDTIME) SELECT RCAID, ?, ?, ? FROM RCADetails WHERE RCAID = ?",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, notes);
            ps.setString(2, getUserName());
            ps.setLong(3, System.currentTimeMillis());
            ps.setLong(4, rcaId);
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (rs.next()) {
                Map response = result(true, "Notes added successfully");
                response.put("notesId", String.valueOf(rs.getLong(1)));
                return response;
            }
            return result(false, "No such RCA");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCANotesUtil: cannot save the notes of RCA " + rcaId, e);
            return result(false, "Failed to save the notes");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Puts a note on the monitor graph (graphData: {"pollId", "monitorType"}) at the collected point,
     * or changes the annotation notesId when isEdit.
     */
    public Map addOrUpdateMonitorAnnotation(String graphData, String notes, long collectedTime, double collectedValue, boolean isEdit, long notesId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // graphData is parsed even for edits, so it must always be valid JSON with a numeric
            // pollId. monitorType defaults to "device", the same default deleteGraphAnnotation
            // uses.
            JSONObject graph = new JSONObject(graphData);
            long pollId = graph.getLong("pollId");
            String monitorType = graph.optString("monitorType", "device");
            if (isEdit) {
                // An edit changes only the text, author and time, never the poll or the collected
                // point, and it is matched by NOTESID together with the monitor type.
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("UPDATE MonitorAnnotation SET NOTES = ?, USERNAME = ?, ADDEDTIME = ? WHERE NOTESID = ? AND MONITORTYPE = ?");
                ps.setString(1, notes);
                ps.setString(2, getUserName());
                ps.setLong(3, System.currentTimeMillis());
                ps.setLong(4, notesId);
                ps.setString(5, monitorType);
                return ps.executeUpdate() > 0 ? result(true, "Annotation updated successfully") : result(false, "No such annotation");
            }
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO MonitorAnnotation (POLLID, MONITORTYPE, COLLECTEDTIME, COLLECTEDVALUE, NOTES, USERNAME, ADDEDTIME)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            ps.setLong(1, pollId);
            ps.setString(2, monitorType);
            ps.setLong(3, collectedTime);
            ps.setDouble(4, collectedValue);
            ps.setString(5, notes);
            ps.setString(6, getUserName());
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            // Unlike a note, an annotation insert reports success even when the driver returns no
            // key, and notesId is then absent from the reply; empty notes are not checked here.
            Map response = result(true, "Annotation added successfully");
            if (rs.next()) {
                response.put("notesId", String.valueOf(rs.getLong(1)));
            }
            return response;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCANotesUtil: cannot save the annotation " + graphData, e);
            return result(false, "Failed to save the annotation");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    public Map deleteGraphAnnotation(long notesId, String monitorType) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("DELETE FROM MonitorAnnotation WHERE NOTESID = ? AND MONITORTYPE = ?");
            ps.setLong(1, notesId);
            // A null type is taken as "device", so annotations saved without a monitorType can be
            // deleted without one.
            ps.setString(2, monitorType == null ? "device" : monitorType);
            return ps.executeUpdate() > 0 ? result(true, "Annotation deleted successfully") : result(false, "No such annotation");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "RCANotesUtil: cannot delete the annotation " + notesId, e);
            return result(false, "Failed to delete the annotation");
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
}
