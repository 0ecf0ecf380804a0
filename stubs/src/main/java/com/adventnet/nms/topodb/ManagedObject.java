// Stand-in for the host framework's topology object (com.adventnet.nms.topodb.ManagedObject): the
// properties every object in the topology database has, plus free user properties.
package com.adventnet.nms.topodb;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

public class ManagedObject implements Serializable, Cloneable
{
    protected String name;
    protected String displayName;
    protected String type;
    protected String classname;
    protected String tester;
    protected String ownerName;
    protected String parentKey;
    protected Long moID;
    protected int status = 5;
    protected int state = 0;
    protected int failureCount = 0;
    protected boolean managed = true;
    protected long probeID = -1;
    protected long siteID = -1;
    protected String[] groupNames;
    protected boolean isContainer;
    protected boolean statusPollEnabled = true;
    protected String webNMS;
    protected Properties userProperties = new Properties();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getKey() { return name; }
    public String getDisplayName() { return displayName != null ? displayName : name; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getClassname() { return classname != null ? classname : getClass().getName(); }
    public void setClassname(String classname) { this.classname = classname; }
    public String getTester() { return tester; }
    public void setTester(String tester) { this.tester = tester; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getParentKey() { return parentKey; }
    public void setParentKey(String parentKey) { this.parentKey = parentKey; }
    public Long getMoID() { return moID; }
    public void setMoID(Long moID) { this.moID = moID; }
    public void setMoID(long moID) { this.moID = moID; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getFailureCount() { return failureCount; }
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }
    public boolean getManaged() { return managed; }
    public void setManaged(boolean managed) { this.managed = managed; }
    public long getProbeID() { return probeID; }
    public void setProbeID(long probeID) { this.probeID = probeID; }
    public long getSiteID() { return siteID; }
    public void setSiteID(long siteID) { this.siteID = siteID; }
    public String[] getGroupNames() { return groupNames; }
    public void setGroupNames(String[] groupNames) { this.groupNames = groupNames; }
    public void addGroupNames(String[] names)
    {
        java.util.LinkedHashSet<String> all = new java.util.LinkedHashSet<String>();
        if (groupNames != null) {
            all.addAll(java.util.Arrays.asList(groupNames));
        }
        all.addAll(java.util.Arrays.asList(names));
        groupNames = all.toArray(new String[0]);
    }
    public boolean getIsContainer() { return isContainer; }
    public void setIsContainer(boolean isContainer) { this.isContainer = isContainer; }
    public boolean getStatusPollEnabled() { return statusPollEnabled; }
    public void setStatusPollEnabled(boolean statusPollEnabled) { this.statusPollEnabled = statusPollEnabled; }
    public String getWebNMS() { return webNMS; }
    public void setWebNMS(String webNMS) { this.webNMS = webNMS; }

    public String getUserProperty(String key) { return userProperties.getProperty(key); }
    public void setUserProperty(String key, String value)
    {
        if (value == null) {
            userProperties.remove(key);
        } else {
            userProperties.setProperty(key, value);
        }
    }
    public String removeUserProperty(String key) { return (String) userProperties.remove(key); }
    public Properties getUserProperties() { return userProperties; }

    /** The object's fields under their property names, then its user properties. */
    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(userProperties);
        put(p, "name", name);
        put(p, "displayName", getDisplayName());
        put(p, "type", type);
        put(p, "classname", getClassname());
        put(p, "tester", tester);
        put(p, "ownerName", ownerName);
        put(p, "parentKey", parentKey);
        put(p, "moid", moID);
        // the program reads the id under both names (syslog "moid", data center / run book "moID")
        put(p, "moID", moID);
        p.setProperty("status", String.valueOf(status));
        p.setProperty("state", String.valueOf(state));
        p.setProperty("failureCount", String.valueOf(failureCount));
        p.setProperty("managed", String.valueOf(managed));
        p.setProperty("probeID", String.valueOf(probeID));
        p.setProperty("siteID", String.valueOf(siteID));
        if (groupNames != null) {
            p.setProperty("groupNames", String.join(",", groupNames));
        }
        p.setProperty("isContainer", String.valueOf(isContainer));
        p.setProperty("statusPollEnabled", String.valueOf(statusPollEnabled));
        put(p, "webNMS", webNMS);
        return p;
    }

    /** Sets each known field from its property; the other keys become user properties. */
    public void setProperties(Properties p)
    {
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = p.getProperty(key);
            if (value == null || !setField(key, value)) {
                Object raw = p.get(key);
                if (raw != null) {
                    userProperties.put(key, raw instanceof String ? raw : raw.toString());
                }
            }
        }
    }

    /** Sets the field a property names; false when the key is not one of this class's fields. */
    protected boolean setField(String key, String value)
    {
        switch (key) {
            case "name": name = value; return true;
            case "displayName": displayName = value; return true;
            case "type": type = value; return true;
            case "classname": classname = value; return true;
            case "tester": tester = value; return true;
            case "ownerName": ownerName = value; return true;
            case "parentKey": parentKey = value; return true;
            case "moid": case "moID": moID = Long.valueOf(value); return true;
            case "status": status = Integer.parseInt(value); return true;
            case "state": state = Integer.parseInt(value); return true;
            case "failureCount": failureCount = Integer.parseInt(value); return true;
            case "managed": managed = Boolean.parseBoolean(value); return true;
            case "probeID": probeID = Long.parseLong(value); return true;
            case "siteID": siteID = Long.parseLong(value); return true;
            case "groupNames": groupNames = value.isEmpty() ? new String[0] : value.split(","); return true;
            case "isContainer": isContainer = Boolean.parseBoolean(value); return true;
            case "statusPollEnabled": statusPollEnabled = Boolean.parseBoolean(value); return true;
            case "webNMS": webNMS = value; return true;
            default: return false;
        }
    }

    protected static void put(Properties p, String key, Object value)
    {
        if (value != null) {
            p.setProperty(key, String.valueOf(value));
        }
    }

    @Override
    public Object clone()
    {
        try {
            ManagedObject copy = (ManagedObject) super.clone();
            copy.userProperties = (Properties) userProperties.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() { return name; }
}
