// Stand-in for the host framework's alarm (com.adventnet.nms.alertdb.Alert): one per entity, with its
// source device, message, severity and times, and free user properties (ALARMCODE, POLLID, ...).
package com.adventnet.nms.alertdb;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

public class Alert implements Serializable, Cloneable
{
    private String entity;
    private String source;
    private String message;
    private String category;
    private String who;
    private String notes;
    private String groupName;
    private String ownerName;
    private int severity;
    private int previousSeverity;
    private int id;
    private long createTime;
    private long modTime;
    private Properties userProperties = new Properties();

    public String getKey() { return entity; }
    public String getEntity() { return entity; }
    public void setEntity(String entity) { this.entity = entity; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getWho() { return who; }
    public void setWho(String who) { this.who = who; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public int getSeverity() { return severity; }
    public void setSeverity(int severity) { this.severity = severity; }
    public int getPreviousSeverity() { return previousSeverity; }
    public void setPreviousSeverity(int previousSeverity) { this.previousSeverity = previousSeverity; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }

    public String getUserProperty(String key) { return userProperties.getProperty(key); }
    public void setUserProperty(String key, String value)
    {
        if (value == null) {
            userProperties.remove(key);
        } else {
            userProperties.setProperty(key, value);
        }
    }
    public Object getAttribute(String key) { return getProperties().get(key); }
    public void setAttribute(String key, String value)
    {
        Properties p = new Properties();
        p.setProperty(key, value);
        setProperties(p);
    }

    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(userProperties);
        put(p, "entity", entity);
        put(p, "source", source);
        put(p, "message", message);
        put(p, "category", category);
        put(p, "who", who);
        put(p, "notes", notes);
        put(p, "groupName", groupName);
        put(p, "ownerName", ownerName);
        p.setProperty("severity", String.valueOf(severity));
        put(p, "stringseverity", com.adventnet.nms.severity.SeverityInfo.getInstance().getName(severity));
        p.setProperty("previousSeverity", String.valueOf(previousSeverity));
        p.setProperty("id", String.valueOf(id));
        p.setProperty("createTime", String.valueOf(createTime));
        p.setProperty("modTime", String.valueOf(modTime));
        return p;
    }

    public void setProperties(Properties p)
    {
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = p.getProperty(key);
            if (value == null) {
                continue;
            }
            switch (key) {
                case "entity": entity = value; break;
                case "source": source = value; break;
                case "message": message = value; break;
                case "category": category = value; break;
                case "who": who = value; break;
                case "notes": notes = value; break;
                case "groupName": groupName = value; break;
                case "ownerName": ownerName = value; break;
                case "severity": severity = Integer.parseInt(value); break;
                case "previousSeverity": previousSeverity = Integer.parseInt(value); break;
                case "id": id = Integer.parseInt(value); break;
                case "createTime": createTime = Long.parseLong(value); break;
                case "modTime": modTime = Long.parseLong(value); break;
                default: userProperties.setProperty(key, value);
            }
        }
    }

    private static void put(Properties p, String key, String value)
    {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    @Override
    public Object clone()
    {
        try {
            Alert a = (Alert) super.clone();
            a.userProperties = (Properties) userProperties.clone();
            return a;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
