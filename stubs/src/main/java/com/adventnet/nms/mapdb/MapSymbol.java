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

    public MapSymbol(String name) {
        setName(name);
    }

    public void setLatitude(Double latitude) {
        props.setProperty("latitude", String.valueOf(latitude));
    }

    public void setLongitude(Double longitude) {
        props.setProperty("longitude", String.valueOf(longitude));
    }

    public void setStatus(int status) {
        props.setProperty("status", String.valueOf(status));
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

    public void setName(String name) {
        props.setProperty("name", name);
    }

    public void setObjName(String objName) {
        props.setProperty("objName", objName);
    }

    public void setLabel(String label) {
        props.setProperty("label", label);
    }

    public void setMapName(String mapName) {
        props.setProperty("mapName", mapName);
    }

    public void setAnchored(boolean anchored) {
        props.setProperty("anchored", String.valueOf(anchored));
    }

    public void setMenuName(String menuName) {
        props.setProperty("menuName", menuName);
    }

    public void setObjType(int objType) {
        props.setProperty("objType", String.valueOf(objType));
    }

    public void setIconName(String iconName) {
        props.setProperty("iconName", iconName);
    }

    public void setWidth(int width) {
        props.setProperty("width", String.valueOf(width));
    }

    public void setHeight(int height) {
        props.setProperty("height", String.valueOf(height));
    }

    /** Any other property of the symbol (status, managed, category, ...). */
    public void setParameter(String key, String value) {
        props.setProperty(key, value);
    }

    public Properties getProperties() {
        return (Properties) props.clone();
    }

    public void setProperties(Properties p) {
        props.putAll(p);
    }
}
