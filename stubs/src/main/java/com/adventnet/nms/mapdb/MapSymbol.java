// Stand-in for the host framework's map symbol (com.adventnet.nms.mapdb.MapSymbol): one object drawn on a map,
// held as its properties (name, mapName, objName, label, x, y, ...).
package com.adventnet.nms.mapdb;

import java.util.Properties;

public class MapSymbol {

    protected Properties props = new Properties();

    public MapSymbol() {
    }

    public MapSymbol(Properties p) {
        setProperties(p);
    }

    public String getName() {
        return props.getProperty("name");
    }

    public String getMapName() {
        return props.getProperty("mapName");
    }

    public String getObjName() {
        return props.getProperty("objName");
    }

    public Properties getProperties() {
        return (Properties) props.clone();
    }

    public void setProperties(Properties p) {
        props.putAll(p);
    }
}
