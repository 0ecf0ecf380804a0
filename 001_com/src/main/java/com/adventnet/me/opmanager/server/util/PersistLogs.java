package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Writes the system log entries (SystemLog table) that the notification log reports read: the
 * device, the profile that triggered, the log type, the message and the entity.
 */
public class PersistLogs
{
    /** An entry for a notification profile run on an alarm of the device (by its name). */
    public void addNotificationLog(String source, Long profileID, int type, String message, String entity)
    {
        addLog(source, profileID, type, LogVariables.getInstance().notificationTrigger, message, entity);
    }

    /** An entry for a notification template run on an alarm of the device (by its name). */
    public void addNotificationTemplateLog(String source, long profileID, int type, String message, String entity)
    {
        addLog(source, Long.valueOf(profileID), type, LogVariables.getInstance().notificationTrigger, message, entity);
    }

    private void addLog(String source, Long triggerID, int type, int triggerType, String message, String entity)
    {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("INSERT INTO SystemLog (MOID, TRIGGERID, TYPE, TRIGGERTYPE, LOGMESSAGE, COLLECTIONTIME, LOGENTITY) SELECT MOID, ?, ?, ?, ?, ?, ? FROM ManagedObject WHERE NAME = ?");
            try {
                ps.setLong(1, triggerID.longValue());
                ps.setInt(2, type);
                ps.setInt(3, triggerType);
                ps.setString(4, message);
                ps.setLong(5, System.currentTimeMillis());
                ps.setString(6, entity);
                ps.setString(7, source);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to add the system log for " + source + " : " + e);
        }
    }
}
