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

    /**
     * Appends the device to the notification profile criteria given as "PROFILEID:CRITERIAID" (its
     * ProfileAssociation row, when not there yet); with remove, takes it off instead.
     */
    public static void appendNotificationForDevice(String deviceName, String profileKey, boolean remove)
    {
        String[] ids = profileKey.split(":");
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement(remove ? "DELETE FROM ProfileAssociation WHERE AGENT = ? AND PROFILEID = ? AND CRITERIAID = ?" : "INSERT INTO ProfileAssociation (AGENT, PROFILEID, CRITERIAID) SELECT ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM ProfileAssociation WHERE AGENT = ? AND PROFILEID = ? AND CRITERIAID = ?)");
            try {
                for (int i = 0; i < (remove ? 1 : 2); i++) {
                    ps.setString(3 * i + 1, deviceName);
                    ps.setLong(3 * i + 2, Long.parseLong(ids[0]));
                    ps.setLong(3 * i + 3, Long.parseLong(ids[1]));
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to append the notification profile " + profileKey + " to " + deviceName + " : " + e);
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

    /** Each criteria column of ProfileCriteria with the key of the message that names it. */
    public static java.util.Map<String, String> getCriteriaMap()
    {
        java.util.Map<String, String> critMap = new java.util.LinkedHashMap<String, String>();
        String[] columns = {"CLEAR", "STATUSPOLL", "THRESHOLD", "SERVICE", "WINSERVICE", "TRAP", "SYSLOG", "EVENTLOG", "URL", "INTF", "IPSLAMONITOR", "FILEMONITOR"};
        for (String column : columns) {
            critMap.put(column, "webclient.admin.notification.criteria." + column.toLowerCase());
        }
        return critMap;
    }

    /** A profile name not yet taken: name itself, else name_1, name_2, ... */
    public String getNewProfileName(String name)
    {
        String newName = name;
        try {
            PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT 1 FROM NotificationProfile WHERE PROFILENAME = ?");
            try {
                for (int i = 1; ; i++) {
                    ps.setString(1, newName);
                    ResultSet rs = ps.executeQuery();
                    if (!rs.next()) {
                        return newName;
                    }
                    newName = name + "_" + i;
                }
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to check the notification profile name " + newName + " : " + e);
        }
        return newName;
    }

    /** The name of the profile with this id, or null. */
    public String getProfileNameByID(long profileID)
    {
        try {
            PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT PROFILENAME FROM NotificationProfile WHERE PROFILEID = ?");
            try {
                ps.setLong(1, profileID);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to get the notification profile " + profileID + " : " + e);
        }
        return null;
    }

    /** Audits the change of the profile, or of the template when the request is one (attribute isTemplate). */
    public static void addNPAuditLog(javax.servlet.http.HttpServletRequest request, String description, Long profileID, String operation)
    {
        auditNotificationProfileChanges(profileID, description, operation, "true".equals(String.valueOf(request.getAttribute("isTemplate"))));
    }

    /** The user who made the template, or null. */
    public static Long getNotificationTemplateUserID(Long templateID)
    {
        try {
            PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT USERID FROM NotificationTemplateDetails WHERE TEMPLATEID = ?");
            try {
                ps.setLong(1, templateID);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getLong(1) : null;
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Unable to get the owner of the notification template " + templateID + " : " + e);
        }
        return null;
    }

    /** Whether the template exists and the user made it or is an administrator. */
    public static boolean isNotificationTemplateValid(Long templateID, Long userID)
    {
        if (!isNotificationTemplate(templateID)) {
            return false;
        }
        Long owner = getNotificationTemplateUserID(templateID);
        return (owner != null && owner.equals(userID)) || (userID != null && com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil.checkUserPermission(userID, "adminAccess"));
    }

    public java.util.Map saveProfileCriteria(javax.servlet.http.HttpServletRequest request, String profileID, java.util.List devices) throws Exception
    {
        return saveProfileCriteria(request, profileID, null, devices);
    }

    /**
     * Saves the criteria of the profile (columns of getCriteriaMap, each "all" when the request has
     * it as all (any such alarm), "yes" as true/yes (its selected rules), else "no"): a new one when criteriaID is null, named after the device ("device_profileID")
     * for one device's profile (request parameter deviceName), else "GLOBAL". Returns its "criteriaID".
     */
    public java.util.Map saveProfileCriteria(javax.servlet.http.HttpServletRequest request, String profileID, Long criteriaID, java.util.List devices) throws Exception
    {
        java.util.List<String> columns = new java.util.ArrayList<String>(getCriteriaMap().keySet());
        java.util.List<String> values = new java.util.ArrayList<String>();
        for (String column : columns) {
            String value = request.getParameter(column) != null ? request.getParameter(column) : request.getParameter(column.toLowerCase());
            values.add(value == null ? "no" : value.equalsIgnoreCase("all") ? "all" : value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") ? "yes" : "no");
        }
        Connection con = ConnectionPool.getInstance().getConnection();
        if (criteriaID == null) {
            String name = request.getParameter("deviceName") != null ? request.getParameter("deviceName") + "_" + profileID : "GLOBAL";
            PreparedStatement ps = con.prepareStatement("INSERT INTO ProfileCriteria (CRITERIANAME, " + String.join(", ", columns) + ") VALUES (?" + ", ?".repeat(columns.size()) + ") RETURNING CRITERIAID");
            try {
                ps.setString(1, name);
                for (int i = 0; i < values.size(); i++) {
                    ps.setString(i + 2, values.get(i));
                }
                ResultSet rs = ps.executeQuery();
                rs.next();
                criteriaID = rs.getLong(1);
            } finally {
                ps.close();
            }
        } else {
            PreparedStatement ps = con.prepareStatement("UPDATE ProfileCriteria SET " + String.join(" = ?, ", columns) + " = ? WHERE CRITERIAID = ?");
            try {
                for (int i = 0; i < values.size(); i++) {
                    ps.setString(i + 1, values.get(i));
                }
                ps.setLong(values.size() + 1, criteriaID);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
        java.util.Map result = new java.util.HashMap();
        result.put("criteriaID", criteriaID);
        return result;
    }
}
