// Stand-in for the host framework's poll API (register as "PollAPI"): the polls by key (name, agent,
// OID) mirrored into the PolledData table (columns matched by name, and all properties) and read back
// at the next start, a new device's status poll, the polling objects and thresholds, check-out locks,
// and the poll runner: every 10 seconds each active poll that is due (of a managed object) is handed to the
// ProtocolProvider of its protocol, which conf/protocolproviders.conf names ("PROTOCOL CLASS" a line).
package com.adventnet.nms.poll;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PollAPI implements com.adventnet.nms.util.CommonModuleAPI
{
    private final Map<String, PolledData> polls = new LinkedHashMap<>();
    private final Map<String, PollingObject> pollingObjects = new HashMap<>();
    private final Map<String, ThresholdObject> thresholds = ThresholdUtil.threshHash;
    private final Map<String, Thread> locks = new HashMap<>();
    private final Map<String, ProtocolProvider> providers = new HashMap<>();
    private List<String> tableColumns;
    private ScheduledExecutorService runner;

    public PollAPI()
    {
        load();
    }

    public boolean isInitialized() { return true; }

    // ---- the poll runner ----

    public synchronized void setProtocolProvider(String protocol, ProtocolProvider provider) { providers.put(protocol, provider); }

    private synchronized ProtocolProvider providerFor(String protocol)
    {
        if (!providers.containsKey(protocol)) {
            File conf = new File(PureUtils.confDir, "protocolproviders.conf");
            try {
                for (String line : conf.exists() ? Files.readAllLines(conf.toPath()) : new ArrayList<String>()) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length == 2 && !f[0].startsWith("#") && f[0].equals(protocol)) {
                        Class c = Class.forName(f[1]);
                        try {
                            providers.put(protocol, (ProtocolProvider) c.getMethod("getInstance").invoke(null));
                        } catch (NoSuchMethodException e) {
                            providers.put(protocol, (ProtocolProvider) c.getDeclaredConstructor().newInstance());
                        }
                    }
                }
            } catch (Exception e) {
                NmsLogMgr.MISCERR.fail("Cannot load the poller of protocol " + protocol, e);
            }
            providers.putIfAbsent(protocol, null);
        }
        return providers.get(protocol);
    }

    private synchronized void startRunner()
    {
        if (runner == null) {
            runner = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "PollRunner");
                t.setDaemon(true);
                return t;
            });
            runner.scheduleWithFixedDelay(this::runDuePolls, 10, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Hands each active poll that is due, but for an unmanaged object, to its protocol's provider, one a call (a
     * provider such as the status poller polls the first it is handed). A poll's schedule time is the time of its
     * last run (0 before the first; the providers set it to the time they poll), so it is due a period after it.
     */
    public void runDuePolls()
    {
        List<PolledData> due = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (PolledData pd : polls.values()) {
                if (pd.getActive() && pd.getScheduleTime() + pd.getPeriod() * 1000L <= now) {
                    due.add(pd);
                    pd.setScheduleTime(now);
                }
            }
        }
        com.adventnet.nms.topodb.TopoAPI topoAPI = (com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
        for (PolledData pd : due) {
            // the host polls no unmanaged object
            ManagedObject parent = topoAPI == null ? null : topoAPI.getByName(pd.getParentObj());
            ProtocolProvider provider = parent != null && !parent.getManaged() ? null : providerFor(pd.getProtocol());
            if (provider != null) {
                try {
                    provider.collectData(new Vector(List.of(pd)));
                } catch (Throwable t) {
                    NmsLogMgr.MISCERR.fail("Poller of " + pd.getProtocol() + " failed", t instanceof Exception ? (Exception) t : new Exception(t));
                }
            }
        }
    }

    // ---- polls ----

    public synchronized PolledData getPolledData(String key) { return polls.get(key); }

    public synchronized Vector getPollsForAgent(String agent)
    {
        Vector v = new Vector();
        for (PolledData pd : polls.values()) {
            if (agent != null && agent.equals(pd.getAgent())) {
                v.add(pd);
            }
        }
        return v;
    }

    private static boolean matches(PolledData pd, Properties criteria)
    {
        if (criteria == null) {
            return true;
        }
        Properties p = pd.getProperties();
        for (Enumeration e = criteria.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            String want = criteria.getProperty(k);
            if (want == null || !(want.equals("*") || want.equals(p.getProperty(k)))) {
                return false;
            }
        }
        return true;
    }

    public synchronized Vector getObjectNamesWithProps(Properties criteria)
    {
        Vector v = new Vector();
        for (PolledData pd : polls.values()) {
            if (matches(pd, criteria)) {
                v.add(pd.getKey());
            }
        }
        return v;
    }

    public synchronized Vector getObjects(String className, Properties criteria)
    {
        Vector v = new Vector();
        for (PolledData pd : polls.values()) {
            if (matches(pd, criteria)) {
                v.add(pd);
            }
        }
        return v;
    }

    /** Adds the poll under its key (an existing key is refused: false), with a poll id when it has none. */
    public boolean addPoll(PolledData pd)
    {
        synchronized (this) {
            if (polls.containsKey(pd.getKey())) {
                return false;
            }
            if (pd.getId() == 0) {
                pd.setId(PollMgr.getNextPollId());
            }
            polls.put(pd.getKey(), pd);
        }
        store(pd);
        startRunner();
        return true;
    }

    /** Adds the polls of a new managed object: a device gets its status poll (made as the program makes it); true when it has one. */
    public boolean addPolledDataForMO(ManagedObject mo)
    {
        if (!(mo instanceof OpManagerObject)) {
            return false;
        }
        AgentUtil.getInstance().checkForStatusPoll((OpManagerObject) mo);
        return getPolledData("stat\t" + mo.getName().toLowerCase() + "\t2.2.1.16") != null;
    }

    public boolean modifyPoll(PolledData pd) { return modifyPoll(pd, true); }

    public boolean modifyPoll(PolledData pd, Boolean unlock) { return modifyPoll(pd, unlock == null || unlock); }

    public boolean modifyPoll(PolledData pd, boolean unlock)
    {
        synchronized (this) {
            polls.values().removeIf(p -> p.getId() == pd.getId());
            polls.put(pd.getKey(), pd);
            if (unlock) {
                locks.remove(pd.getKey());
                notifyAll();
            }
        }
        store(pd);
        return true;
    }

    public boolean removePoll(String key)
    {
        PolledData pd;
        synchronized (this) {
            pd = polls.remove(key);
            locks.remove(key);
        }
        if (pd != null) {
            unstore(pd);
        }
        return pd != null;
    }

    public boolean removePoll(PolledData pd, boolean unused) { return removePoll(pd.getKey()); }

    public boolean deletePoll(String key) { return removePoll(key); }

    /** Locks the poll for this thread, waiting while another holds it; null for an unknown poll. */
    public synchronized PolledData checkOut(String key)
    {
        while (polls.containsKey(key) && locks.get(key) != null && locks.get(key) != Thread.currentThread()) {
            try {
                wait(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return checkOutIfAvailable(key);
    }

    public synchronized PolledData checkOutIfAvailable(String key)
    {
        Thread owner = locks.get(key);
        if (!polls.containsKey(key) || (owner != null && owner != Thread.currentThread())) {
            return null;
        }
        locks.put(key, Thread.currentThread());
        return polls.get(key);
    }

    public synchronized void unlock(PolledData pd)
    {
        if (pd != null) {
            locks.remove(pd.getKey());
            notifyAll();
        }
    }

    /** The numeric values STATSDATA holds for the poll since the time, oldest first; null for an unknown poll. */
    public CollectedData getCollectedData(String type, String key, long since)
    {
        PolledData pd = getPolledData(key);
        if (pd == null) {
            return null;
        }
        List<Long> times = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT TTIME, VAL FROM STATSDATA WHERE POLLID=? AND TTIME>=? ORDER BY TTIME")) {
            ps.setLong(1, pd.getId());
            ps.setLong(2, since);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    times.add(rs.getLong(1));
                    values.add(rs.getDouble(2));
                }
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot read collected data of " + key, e);
            return null;
        }
        long[] t = new long[times.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = times.get(i);
        }
        return new CollectedData(t, values.toArray(new Double[0]));
    }

    // ---- polling objects and thresholds ----

    public synchronized PollingObject getPollingObject(String name) { return pollingObjects.get(name); }

    public synchronized boolean modifyPollingObject(PollingObject po, boolean unused)
    {
        pollingObjects.put(po.getName(), po);
        return true;
    }

    public synchronized boolean addThresholdObject(ThresholdObject to)
    {
        return thresholds.putIfAbsent(to.getName(), to) == null;
    }

    public synchronized boolean modifyThresholdObject(ThresholdObject to)
    {
        thresholds.put(to.getName(), to);
        return true;
    }

    public synchronized boolean deleteThresholdObject(String name) { return thresholds.remove(name) != null; }

    public synchronized ThresholdObject getThresholdObject(String name) { return thresholds.get(name); }

    // ---- the table mirror ----

    private synchronized List<String> columns(Connection c) throws Exception
    {
        if (tableColumns == null) {
            tableColumns = new ArrayList<>();
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, "polleddata", null)) {
                while (rs.next()) {
                    tableColumns.add(rs.getString("COLUMN_NAME").toUpperCase());
                }
            }
        }
        return tableColumns;
    }

    private void store(PolledData pd)
    {
        Properties p = pd.getProperties();
        Map<String, String> byUpper = new HashMap<>();
        for (String k : p.stringPropertyNames()) {
            byUpper.put(k.toUpperCase(), p.getProperty(k));
        }
        byUpper.put("CLASSNAME", pd.getClass().getName());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            StringWriter all = new StringWriter();
            p.store(all, null);
            byUpper.put("PROPERTIES", all.toString());
            List<String> cols = new ArrayList<>();
            for (String col : columns(c)) {
                if (byUpper.containsKey(col)) {
                    cols.add(col);
                }
            }
            if (cols.isEmpty()) {
                return;
            }
            try (PreparedStatement del = c.prepareStatement("DELETE FROM PolledData WHERE ID=?")) {
                del.setLong(1, pd.getId());
                del.executeUpdate();
            }
            StringBuilder sql = new StringBuilder("INSERT INTO PolledData (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? "," : "").append(cols.get(i));
                marks.append(i > 0 ? "," : "").append("?");
            }
            try (PreparedStatement ins = c.prepareStatement(sql.append(") VALUES (").append(marks).append(")").toString())) {
                for (int i = 0; i < cols.size(); i++) {
                    ins.setObject(i + 1, byUpper.get(cols.get(i)), java.sql.Types.OTHER);
                }
                ins.executeUpdate();
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot store poll " + pd.getKey(), e);
        }
    }

    /** Reads back the polls stored before, each as its class with its stored properties, and runs them. */
    private void load()
    {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT CLASSNAME, PROPERTIES FROM PolledData WHERE PROPERTIES IS NOT NULL ORDER BY ID")) {
            while (rs.next()) {
                PolledData pd = (PolledData) Class.forName(rs.getString(1)).getDeclaredConstructor().newInstance();
                Properties p = new Properties();
                p.load(new StringReader(rs.getString(2)));
                pd.setProperties(p);
                polls.put(pd.getKey(), pd);
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot read the stored polls", e);
        }
        if (!polls.isEmpty()) {
            startRunner();
        }
    }

    private void unstore(PolledData pd)
    {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement del = c.prepareStatement("DELETE FROM PolledData WHERE ID=?")) {
            del.setLong(1, pd.getId());
            del.executeUpdate();
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot delete poll " + pd.getKey(), e);
        }
    }
}
