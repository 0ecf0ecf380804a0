// Stand-in for the host framework's fault manager: alarm reads and changes (notes, clear, update,
// delete) made through the AlertAPI, with alertapi the registered AlertAPI.
package com.adventnet.nms.alertdb;

import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class FaultMgr
{
    public static AlertAPI alertapi = null;

    private static AlertAPI api()
    {
        if (alertapi == null) {
            alertapi = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        }
        return alertapi;
    }

    public static Alert getAlert(String entity) throws Exception
    {
        return api() == null ? null : api().getAlert(entity);
    }

    public static Properties getPropertiesOfAlert(String entity) throws Exception
    {
        Alert a = getAlert(entity);
        return a == null ? null : a.getProperties();
    }

    /** Writes the note on the alarm of its entity. */
    public boolean addAnnotation(AlertAnnotation note, String userName, boolean unused) throws Exception
    {
        Alert a = api().checkOut(note.getEntity(), 5);
        if (a == null) {
            return false;
        }
        a.setNotes(note.getNotes());
        a.setWho(note.getWho() != null ? note.getWho() : userName);
        a.setModTime(System.currentTimeMillis());
        return updateAlert(a, userName, true, false);
    }

    /** Stores the changed alarm (its release stores it and tells the listeners). */
    public boolean updateAlert(Alert alert, String who, boolean notify, boolean unused) throws Exception
    {
        api().unlock(alert);
        return true;
    }

    /** Clears the alarm of the entity. */
    public boolean clearAlert(String entity, String who) throws Exception
    {
        Alert a = getAlert(entity);
        return a != null && clearAlert(a, true, who);
    }

    public boolean clearAlert(Alert alert, boolean notify, String who) throws Exception
    {
        alert.setPreviousSeverity(alert.getSeverity());
        alert.setSeverity(AlertAPI.CLEAR_SEVERITY);
        alert.setWho(who);
        alert.setModTime(System.currentTimeMillis());
        return updateAlert(alert, who, notify, false);
    }

    /** The entities of the alarms with these IDs (Alert.ID), comma separated in the given order; null when none is found. */
    public String getEntityForAlarm(String[] alarmIds) throws Exception
    {
        StringBuilder entities = new StringBuilder();
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement ps = c.prepareStatement("SELECT ENTITY FROM Alert WHERE ID=?")) {
            for (String id : alarmIds) {
                try {
                    ps.setLong(1, Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    continue;
                }
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        entities.append(entities.length() > 0 ? "," : "").append(rs.getString(1));
                    }
                }
            }
        }
        return entities.length() == 0 ? null : entities.toString();
    }

    public boolean deleteAlert(Alert alert, String who, boolean notify) throws Exception
    {
        api().deleteAlert(alert, notify);
        return true;
    }
}
