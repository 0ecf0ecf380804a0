package com.adventnet.me.opmanager.server;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.severity.SeverityInfo;

import java.util.Properties;

/**
 * Event filter action with a name, a suppress-all flag and a suppression interval, stored as
 * string properties.
 */
public class FilterAction {

    public String name = "action";
    public boolean isTemplate = false;
    public boolean isErrorLogged = false;
    public String profileName = null;
    /** The notification profile the action runs for (set when the profile triggers it). */
    public String profileID = null;
    private String triggerType = "";
    private boolean suppressAll = true;
    private int suppressInt = 0;
    
    public FilterAction() { }
    
    public Properties getProperties() {
        Properties props = new Properties();
        if (name != null)
            props.setProperty("name", name);
        props.setProperty("suppressAll", Boolean.toString(suppressAll));
        props.setProperty("suppressInt", ""+suppressInt);
        return props;
    }
    
    public void setProperties(Properties props) {
        // A missing name becomes the empty string, unlike FilterCommand, which keeps the current
        // name.
        String name = props.getProperty("name","");
        this.name = name;
        String boolStr = props.getProperty("suppressAll","true");
        this.suppressAll = Boolean.parseBoolean(boolStr);
        String supIntStr = props.getProperty("suppressInt","0");
        // A non-numeric suppressInt throws NumberFormatException before suppressAll is applied.
        this.suppressInt = Integer.parseInt(supIntStr);
        if (this.suppressAll)
            this.suppressInt = 0 ;  //need to suppress all events unconditionally
    }
    
    public String toString() {
        return name;
    }

    /** What set the action off this time (a delayed or repeated run, or "" for the alarm itself). */
    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getTriggerType() {
        return triggerType;
    }

    /**
     * The text with each $name of the alarm's properties replaced by its value ($message,
     * $source, $entity, $category, $ALARMCODE, ...), and $severity by the severity's name.
     */
    public String parseStr(String text, Alert alert) {
        if (text == null || alert == null) {
            return text;
        }
        Properties p = alert.getProperties();
        p.setProperty("severity", String.valueOf(SeverityInfo.getInstance().getName(alert.getSeverity())));
        return replaceVariables(text, p);
    }

    /** The text with each $name of the event's properties, and its fields, replaced by their values. */
    public String parseStr(String text, Event event, boolean unused) {
        if (text == null || event == null) {
            return text;
        }
        Properties p = new Properties();
        p.putAll(event.getProperties());
        if (event.getSource() != null) p.setProperty("source", event.getSource());
        if (event.getEntity() != null) p.setProperty("entity", event.getEntity());
        if (event.getText() != null) p.setProperty("message", event.getText());
        if (event.getCategory() != null) p.setProperty("category", event.getCategory());
        p.setProperty("severity", String.valueOf(SeverityInfo.getInstance().getName(event.getSeverity())));
        return replaceVariables(text, p);
    }

    /** The text with each $name of the properties replaced by its value. */
    public static String replaceVariables(String text, Properties p) {
        String result = text;
        java.util.List<String> keys = new java.util.ArrayList<String>(p.stringPropertyNames());
        // Longer names first, so $sourceName is not taken for $source followed by "Name".
        keys.sort((a, b) -> b.length() - a.length());
        for (String key : keys) {
            result = result.replace("$" + key, p.getProperty(key));
        }
        return result;
    }

    /** Records that the action failed for the alarm: in the notification log and the alarm's notes. */
    public void addErrorLog(Alert alert, Exception e) {
        isErrorLogged = true;
        notificationLog().log("Action " + name + " failed for " + alert.getEntity() + ": " + e, 1);
        alert.setNotes((alert.getNotes() == null ? "" : alert.getNotes() + " ") + e.getMessage());
    }

    /** Records that the action failed for the alarm, with the failure's text. */
    public void addErrorLog(Alert alert, String errorMsg) {
        isErrorLogged = true;
        notificationLog().log("Action " + name + " failed for " + alert.getEntity() + ": " + errorMsg, 1);
    }

    /** Records that the action failed for the entity of the source, in the notification log. */
    public void addErrorLog(String source, String entity, Exception e) {
        isErrorLogged = true;
        notificationLog().log("Action " + name + " failed for " + entity + " of " + source + ": " + e, 1);
    }

    protected static LogUser notificationLog() {
        LogUser log = LogMgr.getLogUser("NOTIFLOGS");
        return log != null ? log : new com.adventnet.management.log.DefaultLogUser(null, 3, null);
    }

    /** An event passes an action that does nothing with events unchanged. */
    public Event runAction(Event evt) {
        return evt;
    }

    /** An alarm passes an action that does nothing with alarms unchanged. */
    public Alert runAction(Alert alt) {
        return alt;
    }
    
  

    /**
     * The custom fields of the device (objectType 1) or interface (2) by field name, read from the
     * object's row of the custom field table (each field a column named by its alias); null when
     * they cannot be read.
     */
    public Properties customFieldReplacement(String objName, Integer objectType, String tableName) {
        Properties cfProps = new Properties();
        String keyColumn = objectType.intValue() == 1 ? "DEVICENAME" : "NAME";
        try {
            java.sql.Connection con = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection();
            java.util.Map<String, String> fieldVsAlias = new java.util.HashMap<String, String>();
            try (java.sql.PreparedStatement ps = con.prepareStatement("select FIELDNAME, ALIASNAME from CustomFieldsDefinition INNER JOIN RelationshipTable ON CustomFieldsDefinition.CUSTOMFIELDID=RelationshipTable.CUSTOMFIELDID INNER JOIN FieldsMetaData ON RelationshipTable.ID=FieldsMetaData.ID where CustomFieldsDefinition.OBJECTTYPE = ?")) {
                ps.setInt(1, objectType.intValue());
                java.sql.ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    fieldVsAlias.put(rs.getString(1), rs.getString(2));
                }
            }
            if (fieldVsAlias.isEmpty()) {
                return cfProps;
            }
            try (java.sql.PreparedStatement ps = con.prepareStatement("select * from " + tableName + " where " + keyColumn + " = ?")) {
                ps.setString(1, objName);
                java.sql.ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    for (java.util.Map.Entry<String, String> field : fieldVsAlias.entrySet()) {
                        String value = rs.getString(field.getValue());
                        if (value != null) {
                            cfProps.setProperty(field.getKey(), value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            notificationLog().log("Custom fields of " + objName + " could not be read: " + e, 1);
            return null;
        }
        return cfProps;
    }
}
