// Stand-in for the host framework's topology API (com.adventnet.nms.topodb.TopoAPI), registered as
// "TopoAPI": keeps the managed objects by name, mirrors each into the tables named after its classes
// (ManagedObject, TopoObject, Node, IpAddress, SnmpInterface, OpManagerObject, ... as far as the
// schema has them, columns matched by name; its group names in GroupTable) so the program's SQL
// sees them, gives out check-out locks, and tells the registered TopoActionListeners of each add,
// update and delete.
package com.adventnet.nms.topodb;

import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopoAPI extends TopoDB implements com.adventnet.nms.util.CommonModuleAPI
{
    private final Map<String, ManagedObject> objects = new LinkedHashMap<>();
    private final Map<String, Thread> locks = new HashMap<>();
    private final List<TopoActionListener> listeners = new CopyOnWriteArrayList<>();
    private final Properties discoveryParameters = seedDiscoveryParameters();
    private final List<String[]> addressRanges = new ArrayList<>();
    private long nextMoID = 0;
    private boolean loaded = false;

    public void addTopoActionListener(TopoActionListener listener)
    {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeTopoActionListener(TopoActionListener listener) { listeners.remove(listener); }

    // ---- lookups ----

    public synchronized ManagedObject getByName(String name)
    {
        load();
        return name == null ? null : objects.get(name);
    }

    public synchronized boolean isManagedObjectPresent(String name)
    {
        load();
        return name != null && objects.containsKey(name);
    }

    public synchronized Properties getPropertiesOfObject(String name)
    {
        ManagedObject mo = getByName(name);
        return mo == null ? null : mo.getProperties();
    }

    public synchronized String getNodeNameByIP(String ip)
    {
        load();
        for (ManagedObject mo : objects.values()) {
            if (mo instanceof Node && ip != null && ip.equals(((Node) mo).getIpAddress())) {
                return mo.getName();
            }
        }
        for (ManagedObject mo : objects.values()) {
            if (mo instanceof IpAddress && ip != null && ip.equals(((IpAddress) mo).getIpAddress())) {
                return ((IpAddress) mo).getParentNode();
            }
        }
        return null;
    }

    public synchronized IpAddress getInterface(String ip)
    {
        load();
        for (ManagedObject mo : objects.values()) {
            if (mo instanceof IpAddress && ip != null && (ip.equals(((IpAddress) mo).getIpAddress()) || ip.equals(mo.getName()))) {
                return (IpAddress) mo;
            }
        }
        return null;
    }

    public synchronized Vector getInterfacesOfNode(String nodeName)
    {
        load();
        Vector names = new Vector();
        for (ManagedObject mo : objects.values()) {
            if (mo instanceof IpAddress && nodeName != null && nodeName.equals(((IpAddress) mo).getParentNode())) {
                names.add(mo.getName());
            }
        }
        return names;
    }

    /** Names of the groups (ManagedGroupObject) in the topology. */
    public synchronized Vector getGroupNames()
    {
        load();
        Vector names = new Vector();
        for (ManagedObject mo : objects.values()) {
            if (mo instanceof ManagedGroupObject) {
                names.add(mo.getName());
            }
        }
        return names;
    }

    public synchronized Vector getNodes()
    {
        load();
        Vector names = new Vector();
        for (ManagedObject mo : objects.values()) {
            if (mo instanceof Node) {
                names.add(mo.getName());
            }
        }
        return names;
    }

    /** Names of the objects whose properties hold every key/value of the criteria. */
    public synchronized Vector getObjectNamesWithProps(Properties criteria)
    {
        load();
        Vector names = new Vector();
        for (ManagedObject mo : objects.values()) {
            if (matches(mo, criteria)) {
                names.add(mo.getName());
            }
        }
        return names;
    }

    public Vector getObjectNamesWithProps(Properties criteria, boolean unused)
    {
        return getObjectNamesWithProps(criteria);
    }

    /** Objects of the class (simple or full name, or a subclass) that match the criteria. */
    public synchronized Vector getObjects(String className, Properties criteria)
    {
        load();
        Vector result = new Vector();
        for (ManagedObject mo : objects.values()) {
            if (isOfClass(mo, className) && matches(mo, criteria)) {
                result.add(mo);
            }
        }
        return result;
    }

    private static boolean isOfClass(ManagedObject mo, String className)
    {
        if (className == null) {
            return true;
        }
        for (Class c = mo.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className) || c.getSimpleName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(ManagedObject mo, Properties criteria)
    {
        if (criteria == null) {
            return true;
        }
        Properties p = mo.getProperties();
        for (Enumeration e = criteria.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String want = criteria.getProperty(key);
            String have = p.getProperty(key);
            if (want == null || have == null || !(want.equals(have) || want.equals("*"))) {
                return false;
            }
        }
        return true;
    }

    // ---- locks ----

    /** Locks the object for the caller (waiting up to timeout seconds) and returns it; null if absent or still locked. */
    public ManagedObject checkOut(String name, int timeoutSeconds)
    {
        long end = System.currentTimeMillis() + Math.max(0, timeoutSeconds) * 1000L;
        synchronized (this) {
            load();
            while (true) {
                ManagedObject mo = objects.get(name);
                if (mo == null) {
                    return null;
                }
                Thread owner = locks.get(name);
                if (owner == null || owner == Thread.currentThread()) {
                    locks.put(name, Thread.currentThread());
                    return mo;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    wait(left);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public ManagedObject checkOut(String name) { return checkOut(name, lockTimeout); }

    public ManagedObject checkOut(String name, byte timeoutSeconds) { return checkOut(name, (int) timeoutSeconds); }

    public synchronized ManagedObject checkOutIfAvailable(String name)
    {
        load();
        Thread owner = locks.get(name);
        if (objects.get(name) == null || (owner != null && owner != Thread.currentThread())) {
            return null;
        }
        locks.put(name, Thread.currentThread());
        return objects.get(name);
    }

    public synchronized void unlock(ManagedObject mo)
    {
        if (mo != null) {
            locks.remove(mo.getName());
            notifyAll();
        }
    }

    // ---- changes ----

    /** Adds the object (see the three-argument form); true when it was added. */
    public boolean addObject(ManagedObject mo) throws NmsStorageException { return addObject(mo, true, true) != null; }

    public String addObject(ManagedObject mo, boolean notify) { return addObject(mo, notify, true); }

    public String addNode(Node node, boolean notify, boolean unused, Boolean unused2) { return addObject(node, notify, true); }

    /** Adds the object under its name (an existing name is refused: null) and tells the listeners. */
    public String addObject(ManagedObject mo, boolean notify, boolean unused)
    {
        synchronized (this) {
            load();
            if (mo == null || mo.getName() == null || objects.containsKey(mo.getName())) {
                return null;
            }
            if (mo.getMoID() == null) {
                mo.setMoID(++nextMoID);
            } else {
                nextMoID = Math.max(nextMoID, mo.getMoID());
            }
            objects.put(mo.getName(), mo);
            if (!store(mo)) {
                objects.remove(mo.getName());
                return null;
            }
            keepMoIDCounter();
        }
        // the host gives each new object the polls it is due (a device its status poll)
        com.adventnet.nms.poll.PollAPI pollAPI = (com.adventnet.nms.poll.PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
        if (pollAPI != null) {
            pollAPI.addPolledDataForMO(mo);
        }
        if (notify) {
            fire(new TopoNotificationEvent("Added", null, mo, null));
        }
        return mo.getName();
    }

    public boolean updateObject(ManagedObject mo) { return updateObject(mo, true, true); }

    public boolean updateObject(ManagedObject mo, Boolean notify, Boolean unlock)
    {
        return updateObject(mo, notify == null || notify, unlock == null || unlock);
    }

    /** Stores the changed object, releases its lock when asked, and tells the listeners which properties changed. */
    public boolean updateObject(ManagedObject mo, boolean notify, boolean unlock)
    {
        ManagedObject old;
        Vector changed = new Vector();
        synchronized (this) {
            load();
            if (mo == null || !objects.containsKey(mo.getName())) {
                return false;
            }
            old = objects.get(mo.getName());
            Properties before = snapshots.getOrDefault(mo.getName(), new Properties());
            Properties after = mo.getProperties();
            Set keys = new HashSet(before.keySet());
            keys.addAll(after.keySet());
            for (Object k : keys) {
                Object a = before.get(k);
                Object b = after.get(k);
                if (a == null ? b != null : !a.equals(b)) {
                    changed.add(k);
                }
            }
            objects.put(mo.getName(), mo);
            store(mo);
            if (unlock) {
                locks.remove(mo.getName());
                notifyAll();
            }
        }
        if (notify && !changed.isEmpty()) {
            fire(new TopoNotificationEvent("Property Update", old, mo, changed));
        }
        return true;
    }

    /** Sets the named object's status (the fault side sets it from the object's alarms) and tells the listeners of the "Status Update"; false when unchanged or absent. */
    public boolean updateStatus(String name, int status)
    {
        ManagedObject old;
        ManagedObject mo;
        synchronized (this) {
            mo = getByName(name);
            if (mo == null || mo.getStatus() == status) {
                return false;
            }
            old = (ManagedObject) mo.clone();
            mo.setStatus(status);
            store(mo);
        }
        fire(new TopoNotificationEvent("Status Update", old, mo, new Vector(List.of("status"))));
        return true;
    }

    /** Manages or unmanages the named object; false when there is no such object. */
    public boolean setManaged(String name, boolean managed)
    {
        ManagedObject mo = getByName(name);
        if (mo == null) {
            return false;
        }
        mo.setManaged(managed);
        return updateObject(mo, true, false);
    }

    public boolean refreshObject(ManagedObject mo)
    {
        synchronized (this) {
            ManagedObject cur = getByName(mo == null ? null : mo.getName());
            if (cur == null) {
                return false;
            }
            mo.setProperties(cur.getProperties());
            return true;
        }
    }

    public boolean deleteObject(ManagedObject mo) { return deleteObject(mo, true, true); }

    public boolean deleteObject(ManagedObject mo, Boolean notify, Boolean unused)
    {
        return deleteObject(mo, notify == null || notify, true);
    }

    /** Removes the object and its rows, and tells the listeners (the deleted object as the old and the new one). */
    public boolean deleteObject(ManagedObject mo, boolean notify, boolean unused)
    {
        ManagedObject old;
        synchronized (this) {
            load();
            if (mo == null || (old = objects.remove(mo.getName())) == null) {
                return false;
            }
            locks.remove(mo.getName());
            unstore(old);
            notifyAll();
        }
        // and the polls the host gave it go with it
        com.adventnet.nms.poll.PollAPI pollAPI = (com.adventnet.nms.poll.PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
        for (Object pd : pollAPI == null ? new Vector() : pollAPI.getPollsForAgent(old.getName().toLowerCase())) {
            pollAPI.removePoll(((com.adventnet.nms.poll.PolledData) pd).getKey());
        }
        if (notify) {
            fire(new TopoNotificationEvent("Deleted", old, old, null));
        }
        return true;
    }

    /** Deletes a node with the addresses and interfaces whose parent node it is, stored as objects or as rows only. */
    public boolean deleteObjectAndSubElements(String name)
    {
        ManagedObject mo = getByName(name);
        if (mo == null) {
            return false;
        }
        for (Object sub : getInterfacesOfNode(name)) {
            deleteObject(getByName((String) sub), true, true);
        }
        // and the address rows written straight into the table (discovery's default interface)
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement del = c.prepareStatement("DELETE FROM IpAddress WHERE PARENTNODE=?")) {
            del.setString(1, name);
            del.executeUpdate();
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot delete the addresses of " + name, e);
        }
        return deleteObject(mo, true, true);
    }

    /** Deletes every object of the class that matches the criteria. */
    public boolean deleteObjects(String className, Properties criteria)
    {
        boolean any = false;
        for (Object mo : getObjects(className, criteria)) {
            any |= deleteObject((ManagedObject) mo, true, true);
        }
        return any;
    }

    private void fire(TopoNotificationEvent event)
    {
        for (TopoActionListener l : listeners) {
            try {
                l.update(event);
            } catch (Throwable t) {
                NmsLogMgr.MISCERR.fail("Topology listener " + l.getClass().getName() + " failed", t instanceof Exception ? (Exception) t : new Exception(t));
            }
        }
    }

    private final Map<String, Properties> snapshots = new HashMap<>();

    // ---- discovery settings ----

    public synchronized Properties getDiscoveryParameters() { return discoveryParameters; }

    /** The discovery settings where the host keeps them: the attributes (SNMP_TIMEOUT, SNMP_RETRIES, ...) of the seed file's DISCOVERY element. */
    private static Properties seedDiscoveryParameters()
    {
        Properties p = new Properties();
        java.io.File seed = new java.io.File(com.adventnet.nms.util.FileConstants.SEED_FILE);
        try {
            org.w3c.dom.Node discovery = seed.exists() ? javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getElementsByTagName("DISCOVERY").item(0) : null;
            for (int i = 0; discovery != null && i < discovery.getAttributes().getLength(); i++) {
                p.setProperty(discovery.getAttributes().item(i).getNodeName(), discovery.getAttributes().item(i).getNodeValue());
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot read the discovery settings of " + seed, e);
        }
        return p;
    }

    public synchronized boolean setDiscoveryParameters(Properties p)
    {
        if (p == null) {
            return false;
        }
        discoveryParameters.putAll(p);
        return true;
    }

    public synchronized void setAddressRangeToDiscover(String startIp, String endIp, String network, String netmask)
    {
        addressRanges.add(new String[]{startIp, endIp, network, netmask});
    }

    public synchronized void removeAddressRangeToDiscover(String startIp, String endIp, String network, String netmask)
    {
        addressRanges.removeIf(r -> r[0].equals(startIp) && r[1].equals(endIp));
    }

    public synchronized List<String[]> getAddressRangesToDiscover() { return new ArrayList<>(addressRanges); }

    // ---- the table mirror ----

    /** The table's column names in upper case (none when it does not exist), from the persistence layer's metadata. */
    public static List<String> columns(String table)
    {
        List<String> cols = new ArrayList<>();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                cols.add(cd.getColumnName().toUpperCase());
            }
        }
        return cols;
    }

    /** Inserts into the table the values (by upper-case name) of its columns; nothing when none is one. */
    public static void insertRow(Connection c, String table, Map<String, String> byUpper) throws Exception
    {
        List<String> use = new ArrayList<>();
        for (String col : columns(table)) {
            if (byUpper.containsKey(col)) {
                use.add(col);
            }
        }
        if (use.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < use.size(); i++) {
            sql.append(i > 0 ? "," : "").append(use.get(i));
            marks.append(i > 0 ? "," : "").append("?");
        }
        sql.append(") VALUES (").append(marks).append(")");
        try (PreparedStatement ins = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < use.size(); i++) {
                ins.setObject(i + 1, byUpper.get(use.get(i)), java.sql.Types.OTHER);
            }
            ins.executeUpdate();
        }
    }

    private static List<String> tablesOf(ManagedObject mo)
    {
        List<String> tables = new ArrayList<>();
        for (Class c = mo.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            tables.add(0, c.getSimpleName());
        }
        return tables;
    }

    /** Mirrors the object into its tables; false when it could not be stored. */
    private boolean store(ManagedObject mo)
    {
        Properties p = mo.getProperties();
        snapshots.put(mo.getName(), (Properties) p.clone());
        Map<String, String> byUpper = new HashMap<>();
        for (String k : p.stringPropertyNames()) {
            byUpper.put(k.toUpperCase(), p.getProperty(k));
        }
        byUpper.put("MOID", String.valueOf(mo.getMoID()));
        byUpper.put("CLASSNAME", mo.getClass().getName());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false); // one change: a reader never finds the object gone between its delete and insert
            for (String table : tablesOf(mo)) {
                List<String> cols = columns(table);
                if (cols.isEmpty() || !cols.contains("NAME")) {
                    continue;
                }
                try (PreparedStatement del = c.prepareStatement("DELETE FROM " + table + " WHERE NAME=?")) {
                    del.setString(1, mo.getName());
                    del.executeUpdate();
                }
                insertRow(c, table, byUpper);
            }
            keepMemberships(c, mo);
            c.commit();
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot store topology object " + mo.getName(), e);
            return false;
        }
        return true;
    }

    /**
     * Keeps the object's group names in GroupTable (NAME the group, MEMBERNAME the member), where the program's SQL
     * reads the groups: a group's names are its members, another object's names the groups it is in.
     */
    private static void keepMemberships(Connection c, ManagedObject mo) throws Exception
    {
        boolean group = mo instanceof ManagedGroupObject;
        try (PreparedStatement del = c.prepareStatement("DELETE FROM GroupTable WHERE " + (group ? "NAME" : "MEMBERNAME") + "=?")) {
            del.setString(1, mo.getName());
            del.executeUpdate();
        }
        try (PreparedStatement ins = c.prepareStatement("INSERT INTO GroupTable (NAME, MEMBERNAME) VALUES (?, ?) ON CONFLICT DO NOTHING")) {
            for (String other : mo.getGroupNames() == null ? new String[0] : mo.getGroupNames()) {
                ins.setString(1, group ? mo.getName() : other);
                ins.setString(2, group ? other : mo.getName());
                ins.executeUpdate();
            }
        }
    }

    /** The ids do not repeat: the last id given is kept in the MOID sequence of ManagedObject, read back at the next start. */
    private void keepMoIDCounter()
    {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT setval(pg_get_serial_sequence('ManagedObject', 'moid'), ?)")) {
            ps.setLong(1, nextMoID);
            ps.executeQuery().close();
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot keep the last object id " + nextMoID, e);
        }
    }

    private void unstore(ManagedObject mo)
    {
        snapshots.remove(mo.getName());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (String table : tablesOf(mo)) {
                if (columns(table).contains("NAME")) {
                    try (PreparedStatement del = c.prepareStatement("DELETE FROM " + table + " WHERE NAME=?")) {
                        del.setString(1, mo.getName());
                        del.executeUpdate();
                    }
                }
            }
            try (PreparedStatement del = c.prepareStatement("DELETE FROM GroupTable WHERE NAME=? OR MEMBERNAME=?")) {
                del.setString(1, mo.getName());
                del.setString(2, mo.getName());
                del.executeUpdate();
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot delete topology object " + mo.getName(), e);
        }
    }

    /** Reads back the objects stored before, each as its CLASSNAME with the columns of its tables. */
    private void load()
    {
        if (loaded) {
            return;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            List<String> cols = columns("ManagedObject");
            if (!cols.contains("NAME") || !cols.contains("CLASSNAME")) {
                return;
            }
            loaded = true;
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT pg_sequence_last_value(pg_get_serial_sequence('ManagedObject', 'moid'))")) {
                nextMoID = rs.next() ? rs.getLong(1) : 0;
            }
            List<String[]> rows = new ArrayList<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT NAME, CLASSNAME FROM ManagedObject ORDER BY MOID")) {
                while (rs.next()) {
                    rows.add(new String[]{rs.getString(1), rs.getString(2)});
                }
            }
            for (String[] row : rows) {
                ManagedObject mo;
                try {
                    mo = (ManagedObject) Class.forName(row[1]).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    mo = new ManagedObject();
                }
                Map<String, String> keyOf = new HashMap<>();
                for (String k : mo.getProperties().stringPropertyNames()) {
                    keyOf.put(k.toUpperCase(), k);
                }
                // a fresh object leaves out its null fields (name, moID, ipAddress, ...): their names come from the fields
                for (Class k = mo.getClass(); k != Object.class; k = k.getSuperclass()) {
                    for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                        keyOf.putIfAbsent(f.getName().toUpperCase(), f.getName());
                    }
                }
                Properties p = new Properties();
                for (String table : tablesOf(mo)) {
                    if (!columns(table).contains("NAME")) {
                        continue;
                    }
                    try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table + " WHERE NAME=?")) {
                        ps.setString(1, row[0]);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                ResultSetMetaData md = rs.getMetaData();
                                for (int i = 1; i <= md.getColumnCount(); i++) {
                                    String col = md.getColumnName(i).toUpperCase();
                                    Object v = rs.getObject(i);
                                    if (v != null && keyOf.containsKey(col)) {
                                        p.setProperty(keyOf.get(col), v.toString());
                                    }
                                }
                            }
                        }
                    }
                }
                // its group names: a group's members, else the groups it is in
                boolean group = mo instanceof ManagedGroupObject;
                try (PreparedStatement ps = c.prepareStatement("SELECT " + (group ? "MEMBERNAME" : "NAME") + " FROM GroupTable WHERE " + (group ? "NAME" : "MEMBERNAME") + "=?")) {
                    ps.setString(1, row[0]);
                    List<String> names = new ArrayList<>();
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            names.add(rs.getString(1));
                        }
                    }
                    if (!names.isEmpty()) {
                        p.setProperty("groupNames", String.join(",", names));
                    }
                }
                p.remove("classname");
                mo.setProperties(p);
                objects.put(mo.getName(), mo);
                snapshots.put(mo.getName(), mo.getProperties());
                if (mo.getMoID() != null) {
                    nextMoID = Math.max(nextMoID, mo.getMoID());
                }
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot read the stored topology", e);
        }
    }
}
