// Stand-in for the host framework's map API (com.adventnet.nms.mapdb.MapAPI), registered as "MapAPI": keeps the
// maps, their symbols and links by name and mirrors them into the tables MapDB, MapSymbol and MapLink (columns
// matched to property names, as far as the schema has them) so the program's SQL sees them. A business view (its group's
// symbol on BusinessView.netmap, drilling down to the view's map) has its BusinessViewDetails row while the symbol is there.
package com.adventnet.nms.mapdb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.CommonModuleAPI;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class MapAPI implements CommonModuleAPI {

    private static MapAPI instance;

    private final Map<String, Properties> maps = new LinkedHashMap<>();
    /** "MapSymbol" or "MapLink" -> map name -> object name -> properties. */
    private final Map<String, Map<String, Map<String, Properties>>> objects = new HashMap<>();
    private boolean loaded = false;

    public static synchronized MapAPI getInstance() {
        if (instance == null) {
            instance = new MapAPI();
        }
        return instance;
    }

    public MapAPI() {
        synchronized (MapAPI.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    public synchronized boolean doesTheMapExist(String mapName) {
        load();
        return mapName != null && maps.containsKey(mapName);
    }

    public synchronized boolean addMap(String mapName, Properties p) {
        load();
        if (mapName == null || maps.containsKey(mapName)) {
            return false;
        }
        Properties props = (Properties) p.clone();
        props.setProperty("name", mapName);
        maps.put(mapName, props);
        store("MapDB", props, "NAME", mapName, null);
        return true;
    }

    public synchronized boolean deleteMap(String mapName) {
        load();
        if (maps.remove(mapName) == null) {
            return false;
        }
        for (String kind : new String[]{"MapSymbol", "MapLink"}) {
            objects.computeIfAbsent(kind, k -> new HashMap<>()).remove(mapName);
            delete(kind, "MAPNAME", mapName, null);
        }
        delete("MapDB", "NAME", mapName, null);
        return true;
    }

    public synchronized MapDB getMap(String mapName) {
        load();
        Properties p = maps.get(mapName);
        return p == null ? null : new MapDB(p);
    }

    public synchronized Vector getMapNames() {
        load();
        return new Vector(maps.keySet());
    }

    public boolean addSymbol(String mapName, Properties p) {
        return addObject("MapSymbol", mapName, p);
    }

    /** Adds each symbol (or link) of the vector to the map it names. */
    public boolean addObjects(String className, Vector objects) {
        boolean added = true;
        for (Object o : objects) {
            Properties p = o instanceof MapLink ? ((MapLink) o).getProperties() : ((MapSymbol) o).getProperties();
            added &= addObject(className.endsWith("MapLink") ? "MapLink" : "MapSymbol", p.getProperty("mapName"), p);
        }
        return added;
    }

    public boolean addLink(String mapName, Properties p) {
        return addObject("MapLink", mapName, p);
    }

    public synchronized boolean deleteSymbol(String mapName, String symbolName) {
        load();
        Map<String, Properties> m = objects.computeIfAbsent("MapSymbol", k -> new HashMap<>()).get(mapName);
        if (m == null || m.remove(symbolName) == null) {
            return false;
        }
        delete("MapSymbol", "MAPNAME", mapName, symbolName);
        if (mapName.equals("BusinessView.netmap")) {
            businessView(symbolName, null);
        }
        return true;
    }

    /** The symbols or links whose properties hold every value of the criteria. */
    public synchronized Vector getObjects(String className, Properties criteria) throws NmsStorageException, UserTransactionException {
        load();
        String kind = className.endsWith("MapLink") ? "MapLink" : "MapSymbol";
        Vector result = new Vector();
        for (Map<String, Properties> m : objects.computeIfAbsent(kind, k -> new HashMap<>()).values()) {
            for (Properties p : m.values()) {
                boolean match = true;
                for (String key : criteria.stringPropertyNames()) {
                    if (!criteria.getProperty(key).equals(p.getProperty(key))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    result.add(kind.equals("MapLink") ? new MapLink(p) : new MapSymbol(p));
                }
            }
        }
        return result;
    }

    /** Forgets what is held in memory; the next call reads the tables again. */
    public synchronized void clearMemory() {
        maps.clear();
        objects.clear();
        loaded = false;
    }

    private synchronized boolean addObject(String kind, String mapName, Properties p) {
        load();
        if (!maps.containsKey(mapName)) {
            return false;
        }
        Properties props = (Properties) p.clone();
        props.setProperty("mapName", mapName);
        String name = props.getProperty("name");
        if (name == null) {
            name = props.getProperty("objName");
            if (name == null) {
                return false;
            }
            props.setProperty("name", name);
        }
        objects.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(mapName, k -> new LinkedHashMap<>()).put(name, props);
        store(kind, props, "MAPNAME", mapName, name);
        if (kind.equals("MapSymbol") && mapName.equals("BusinessView.netmap") && props.getProperty("drillDownTo") != null) {
            businessView(name, props.getProperty("drillDownTo"));
        }
        return true;
    }

    /** Writes the details row of the business view of the group (NAME its map; keeps its ID), or drops it when map is null. */
    private void businessView(String groupName, String map) {
        String sql = map == null ? "DELETE FROM BusinessViewDetails WHERE GROUPNAME=?"
            : "INSERT INTO BusinessViewDetails (GROUPNAME, NAME) VALUES (?, ?) ON CONFLICT (GROUPNAME) DO UPDATE SET NAME=EXCLUDED.NAME";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, groupName);
            if (map != null) {
                ps.setString(2, map);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot keep the business view " + groupName, e);
        }
    }

    // ---- the table mirror ----

    private void store(String table, Properties p, String keyCol, String keyVal, String name) {
        delete(table, keyCol, keyVal, name);
        Map<String, String> byUpper = new HashMap<>();
        for (String k : p.stringPropertyNames()) {
            byUpper.put(k.toUpperCase(), p.getProperty(k));
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TopoAPI.insertRow(c, table, byUpper);
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot store " + table + " " + keyVal, e);
        }
    }

    private void delete(String table, String keyCol, String keyVal, String name) {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            List<String> cols = TopoAPI.columns(table);
            if (!cols.contains(keyCol) || (name != null && !cols.contains("NAME"))) {
                return;
            }
            String sql = "DELETE FROM " + table + " WHERE " + keyCol + "=?" + (name != null ? " AND NAME=?" : "");
            try (PreparedStatement del = c.prepareStatement(sql)) {
                del.setString(1, keyVal);
                if (name != null) {
                    del.setString(2, name);
                }
                del.executeUpdate();
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot delete " + table + " " + keyVal, e);
        }
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (Properties p : read(c, "MapDB")) {
                maps.put(p.getProperty("name"), p);
            }
            for (String kind : new String[]{"MapSymbol", "MapLink"}) {
                for (Properties p : read(c, kind)) {
                    objects.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(p.getProperty("mapName"), k -> new LinkedHashMap<>()).put(p.getProperty("name"), p);
                }
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot read the stored maps", e);
        }
    }

    /** Rows as properties keyed by the lower-camel column names the callers use (NAME -> name, MAPNAME -> mapName, ...). */
    private List<Properties> read(Connection c, String table) throws Exception {
        List<Properties> rows = new ArrayList<>();
        if (!TopoAPI.columns(table).contains("NAME")) {
            return rows;
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Properties p = new Properties();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v != null) {
                        p.setProperty(propertyName(md.getColumnName(i)), v.toString());
                    }
                }
                rows.add(p);
            }
        }
        return rows;
    }

    private static final String[] KNOWN = {"name", "mapName", "objName", "label", "x", "y", "width", "height", "iconName", "imageName",
        "menuName", "objType", "parentNode", "source", "dest", "status", "topology", "currentTopology", "anchored", "autoPlacement",
        "backgroundColor", "isBusinessView", "isCustomMap", "latitude", "longitude", "thickness", "treeIconFileName", "groupName", "type"};

    private static String propertyName(String column) {
        for (String k : KNOWN) {
            if (k.equalsIgnoreCase(column)) {
                return k;
            }
        }
        return column.toLowerCase();
    }
}
