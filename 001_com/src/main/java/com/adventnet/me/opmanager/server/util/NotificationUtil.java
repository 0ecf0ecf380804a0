package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Notification profile helpers: the profiles associated with a device (ProfileAssociation),
 * whether a profile is a template (NotificationTemplateDetails), and the audit trail of profile
 * changes.
 */
public class NotificationUtil
{
    /** Profile id to profile name of each profile associated with the device. */
    public static Properties getNotificationProps(String objName)
    {
        Properties props = new Properties();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("SELECT NotificationProfile.PROFILEID, PROFILENAME FROM NotificationProfile INNER JOIN ProfileAssociation ON NotificationProfile.PROFILEID = ProfileAssociation.PROFILEID WHERE AGENT = ?");
            try {
                ps.setString(1, objName);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    props.setProperty(String.valueOf(rs.getLong(1)), rs.getString(2));
                }
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to get the notification profiles of " + objName + " : " + e);
        }
        return props;
    }

    /** Associates the device with each profile (by id, the table's keys) it is not yet associated with. */
    public static void assignNotifications(String objectName, Hashtable notActions)
    {
        if (objectName == null || notActions == null) {
            return;
        }
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("INSERT INTO ProfileAssociation (AGENT, PROFILEID) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM ProfileAssociation WHERE AGENT = ? AND PROFILEID = ?)");
            try {
                for (Enumeration e = notActions.keys(); e.hasMoreElements();) {
                    long profileID = Long.parseLong(e.nextElement().toString());
                    ps.setString(1, objectName);
                    ps.setLong(2, profileID);
                    ps.setString(3, objectName);
                    ps.setLong(4, profileID);
                    ps.executeUpdate();
                }
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to assign the notification profiles to " + objectName + " : " + e);
        }
    }

    public static boolean isNotificationTemplate(long profileID)
    {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("SELECT 1 FROM NotificationTemplateDetails WHERE TEMPLATEID = ?");
            try {
                ps.setLong(1, profileID);
                return ps.executeQuery().next();
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to check the notification template " + profileID + " : " + e);
        }
        return false;
    }

    /** Records the change of the profile (or template) in the notification audit log. */
    public static void auditNotificationProfileChanges(Long profileID, String description, String operation, boolean isTemplate)
    {
        OpManagerLogger.printLog(3, (isTemplate ? "Notification template " : "Notification profile ") + profileID + " " + operation + " : " + description);
    }
}
