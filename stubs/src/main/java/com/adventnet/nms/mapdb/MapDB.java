// Stand-in for the host framework's map (com.adventnet.nms.mapdb.MapDB): a named map and its properties.
package com.adventnet.nms.mapdb;

import java.util.Properties;

public class MapDB {

    private Properties props = new Properties();

    public MapDB(Properties p) {
        props.putAll(p);
    }

    public String getName() {
        return props.getProperty("name");
    }

    public Properties getProperties() {
        return (Properties) props.clone();
    }
}
