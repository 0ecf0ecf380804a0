// Stand-in for the host framework's polling object: a named set of polling settings (period, OIDs,
// match criteria) as properties.
package com.adventnet.nms.poll;

import java.util.Properties;

public class PollingObject
{
    private String name;
    private Properties properties = new Properties();

    public PollingObject(String name, Properties properties)
    {
        this.name = name;
        this.properties = properties == null ? new Properties() : properties;
    }

    public String getName() { return name; }
    public Properties getProperties() { return properties; }
    public void setProperties(Properties properties) { this.properties = properties; }
}
