// Stand-in for the host fault framework's Event (com.adventnet.nms.eventdb.Event): one event raised
// about an entity of a source (device), with a severity, text, category, time and free properties.
package com.adventnet.nms.eventdb;

import java.io.Serializable;
import java.util.Properties;

public class Event implements Serializable
{
    protected int id;
    protected String source;
    protected String entity;
    protected String text;
    protected String category;
    protected int severity;
    protected long time;
    protected Properties properties = new Properties();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getEntity() { return entity; }
    public void setEntity(String entity) { this.entity = entity; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public int getSeverity() { return severity; }
    public void setSeverity(int severity) { this.severity = severity; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public Properties getProperties() { return properties; }
    public void setProperties(Properties properties) { this.properties = properties == null ? new Properties() : properties; }

    @Override
    public String toString() { return "Event[" + entity + "," + severity + "," + text + "]"; }
}
