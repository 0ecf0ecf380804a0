// Stand-in for the host fault framework's AlertAPI (registered as host API "AlertAPI"): the alarms, one
// per entity, kept in the Alert table with the display name of their source device. An event of an entity
// makes or updates its alarm (severity 5 clears it); every change is told to the registered AlertListeners
// and the live alarm queue, and sets the status of the alarm's source object from its alarms.
package com.adventnet.nms.alertdb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.RealtimeAlertNofitication;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertAPI
{
    public static final int CLEAR_SEVERITY = 5;
    private static final Logger LOG = Logger.getLogger("AlertAPI");
    private final CopyOnWriteArrayList<AlertListener> listeners = new CopyOnWriteArrayList<>();
    // The alarms checked out and not yet released: one object an alarm until its release.
    private final Map<String, Alert> checkedOut = new ConcurrentHashMap<>();
    // The program's live alarm queue ("AlertAPI setLiveAlertQueue CLASS"): each alarm change but a deletion is handed to
    // it, to be pushed to the browsers' push channel.
    private RealtimeAlertNofitication liveAlerts;

    public void setLiveAlertQueue(RealtimeAlertNofitication queue)
    {
        liveAlerts = queue;
    }

    public boolean addAlertListener(AlertListener listener)
    {
        return listener != null && listeners.addIfAbsent(listener);
    }

    public void removeAlertListener(AlertListener listener)
    {
        listeners.remove(listener);
    }

    /** Makes or updates the alarm of the event's entity. */
    public synchronized void processEvent(Event event) throws Exception
    {
        Alert alert = getAlert(event.getEntity());
        boolean isNew = alert == null;
        if (isNew) {
            if (event.getSeverity() == CLEAR_SEVERITY) {
                return;
            }
            alert = new Alert();
            alert.setEntity(event.getEntity());
            alert.setCreateTime(event.getTime());
        }
        if (alert.getSeverity() == event.getSeverity() && !isNew && event.getText() != null && event.getText().equals(alert.getMessage())) {
            return;
        }
        alert.setPreviousSeverity(isNew ? CLEAR_SEVERITY : alert.getSeverity());
        alert.setSource(event.getSource());
        alert.setCategory(event.getCategory());
        alert.setMessage(event.getText());
        alert.setSeverity(event.getSeverity());
        alert.setModTime(event.getTime());
        alert.setProperties(event.getProperties());
        save(alert, isNew);
        notifyListeners(alert, isNew ? AlertActionInformer.ADDED : (event.getSeverity() == CLEAR_SEVERITY ? AlertActionInformer.CLEARED : AlertActionInformer.UPDATED));
    }

    /** The alarm of the entity: the checked-out one while it is, else as stored. */
    public Alert getAlert(String entity) throws Exception
    {
        Alert out = entity == null ? null : checkedOut.get(entity);
        if (out != null) {
            return out;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT ID, ENTITY, SOURCE, CATEGORY, MMESSAGE, WHO, NOTES, SEVERITY, PREVIOUSSEVERITY, CREATETIME, MODTIME, PROPERTIES FROM Alert WHERE ENTITY=?")) {
            ps.setString(1, entity);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Alert a = new Alert();
                if (rs.getString(12) != null) {
                    Properties p = new Properties();
                    p.load(new StringReader(rs.getString(12)));
                    a.setProperties(p);
                }
                a.setId(rs.getInt(1));
                a.setEntity(rs.getString(2));
                a.setSource(rs.getString(3));
                a.setCategory(rs.getString(4));
                a.setMessage(rs.getString(5));
                a.setWho(rs.getString(6));
                a.setNotes(rs.getString(7));
                a.setSeverity(rs.getInt(8));
                a.setPreviousSeverity(rs.getInt(9));
                a.setCreateTime(rs.getLong(10));
                a.setModTime(rs.getLong(11));
                return a;
            }
        }
    }

    public synchronized Alert checkOut(String entity, int lockTimeout) throws Exception
    {
        Alert a = getAlert(entity);
        if (a != null) {
            checkedOut.put(entity, a);
        }
        return a;
    }

    public Alert checkOutIfAvailable(String entity) throws Exception
    {
        return checkOut(entity, 0);
    }

    /** Stores the changes made to a checked-out alarm and releases it. */
    public synchronized void unlock(Alert alert) throws Exception
    {
        if (alert != null && alert.getEntity() != null) {
            checkedOut.remove(alert.getEntity(), alert);
        }
        if (alert != null && getAlert(alert.getEntity()) != null) {
            save(alert, false);
            notifyListeners(alert, AlertActionInformer.UPDATED);
        }
    }

    public void deleteAlert(Alert alert, boolean notify) throws Exception
    {
        checkedOut.remove(alert.getEntity());
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM Alert WHERE ENTITY=?")) {
            ps.setString(1, alert.getEntity());
            ps.executeUpdate();
        }
        updateStatusOf(alert.getSource());
        if (notify) {
            notifyListeners(alert, AlertActionInformer.DELETED);
        }
    }

    public void deleteAlert(String entity) throws Exception
    {
        Alert alert = getAlert(entity);
        if (alert != null) {
            deleteAlert(alert, true);
        }
    }

    private void save(Alert a, boolean isNew) throws Exception
    {
        String sql = isNew
                ? "INSERT INTO Alert (SOURCE, CATEGORY, MMESSAGE, WHO, NOTES, SEVERITY, PREVIOUSSEVERITY, CREATETIME, MODTIME, ALARMCODE, EVENTTYPE, PROPERTIES, DISPLAYNAME, ENTITY) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, COALESCE((SELECT DISPLAYNAME FROM ManagedObject WHERE NAME=?), ?), ?) RETURNING ID"
                : "UPDATE Alert SET SOURCE=?, CATEGORY=?, MMESSAGE=?, WHO=?, NOTES=?, SEVERITY=?, PREVIOUSSEVERITY=?, CREATETIME=?, MODTIME=?, ALARMCODE=?, EVENTTYPE=?, PROPERTIES=?, DISPLAYNAME=COALESCE((SELECT DISPLAYNAME FROM ManagedObject WHERE NAME=?), ?) WHERE ENTITY=? RETURNING ID";
        StringWriter all = new StringWriter();
        a.getProperties().store(all, null);
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, a.getSource());
            ps.setString(2, a.getCategory());
            ps.setString(3, a.getMessage());
            ps.setString(4, a.getWho());
            ps.setString(5, a.getNotes());
            ps.setInt(6, a.getSeverity());
            ps.setInt(7, a.getPreviousSeverity());
            ps.setLong(8, a.getCreateTime());
            ps.setLong(9, a.getModTime());
            ps.setString(10, a.getUserProperty("ALARMCODE"));
            ps.setString(11, a.getUserProperty("EVENTTYPE"));
            ps.setString(12, all.toString());
            ps.setString(13, a.getSource());
            ps.setString(14, a.getSource());
            ps.setString(15, a.getEntity());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    a.setId(rs.getInt(1));
                }
            }
        }
        updateStatusOf(a.getSource());
    }

    /** The source object's status follows its alarms: the highest severity of those raised, Clear when none is. */
    private void updateStatusOf(String source) throws Exception
    {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if (topoAPI == null || source == null) {
            return;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT COALESCE(MIN(SEVERITY), ?) FROM Alert WHERE SOURCE=? AND SEVERITY<?")) {
            ps.setInt(1, CLEAR_SEVERITY);
            ps.setString(2, source);
            ps.setInt(3, CLEAR_SEVERITY);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                topoAPI.updateStatus(source, rs.getInt(1));
            }
        }
    }

    private void notifyListeners(Alert alert, int operation)
    {
        if (liveAlerts != null && operation != AlertActionInformer.DELETED) {
            liveAlerts.addLiveAlertToQueue(alert.getProperties());
        }
        for (AlertListener listener : listeners) {
            AlertActionInformer info = new AlertActionInformer();
            info.setAlert(alert);
            info.setOperation(operation);
            try {
                listener.listenAlert(info);
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Alert listener " + listener + " failed", t);
            }
        }
    }
}
