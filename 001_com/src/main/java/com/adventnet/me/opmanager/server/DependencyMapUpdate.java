/*
 * Rebuilds parent-child device dependency rows in DEPENDENCYMAPPING on a timer, with one scheduled
 * task per row of DEPENDENCYCONFIGURATIONS. The singleton constructor reads those rows, seeding
 * three defaults if the table is empty, and works out each task's first delay from its
 * LASTEXECUTIONTIME. It then schedules a DependencyMapRunnable on a one-thread executor. Each
 * runnable calls, by reflection on the shared handler, the public update method named for its ID.
 * That method deletes the rows of its TYPEID, rebuilds them from source queries through
 * addDeviceMapping and writes them back. It then stamps LASTEXECUTIONTIME, which sets the first
 * delay after the next restart.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DependencyMapUpdate  {

    /**
     * Single instance, and also the target object that DependencyMapRunnable passes to
     * Method.invoke, so it must be set before any task fires.
     */
    private static DependencyMapUpdate handler = null;
    /**
     * One thread, so the scheduled update tasks run one at a time; a long run delays the start of
     * the others. It stays null when the constructor's server check fails.
     */
    private static ScheduledExecutorService executor = null;

    /**
     * Creates the instance lazily under the class lock. Creating it is what schedules the tasks,
     * so the first call decides whether any dependency updates run at all.
     */
    public static DependencyMapUpdate getInstance() {
        if (handler == null) {
            synchronized (DependencyMapUpdate.class) {
                handler = (handler == null) ? new DependencyMapUpdate() : handler;
            }
        }
        return handler;
    }

    private DependencyMapUpdate(){
        // Tasks are scheduled only when one of the two NmsUtil flags is true and the server role
        // is not 1; otherwise the instance exists but does nothing.
        if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && NmsUtil.getServerRole() != 1) {
            executor = Executors.newScheduledThreadPool(1);
            try {
                List<DependencyMapObject> dependencyList = getDependencies();

                for (DependencyMapObject dObj : dependencyList) {
                    long interval = dObj.interval;
                    long scheduleInterval = dObj.scheduleInterval;
                    DependencyMapRunnable runnable = new DependencyMapRunnable(dObj);
                    OpManagerLogger.printLog(1, "DependencyMapUpdate scheduling the task -- "+dObj.dependency+" after " + interval + " ms. Schedule interval = " + scheduleInterval);
                    // The first run comes after interval ms, then one every scheduleInterval ms.
                    // For example, interval 3600000 with scheduleInterval 86400000 runs in one
                    // hour and then daily.
                    executor.scheduleAtFixedRate(runnable, interval, scheduleInterval, TimeUnit.MILLISECONDS);
                }

            } catch (Exception ex) {
                // An exception stops scheduling of the tasks not yet reached, but the constructor
                // still returns and the instance is stored.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Holds the name of the update method to call, the first delay in ms and the repeat period in
     * ms. The only constructor overwrites both default values.
     */
    public class DependencyMapObject {

        String dependency;
        long interval = -1;
        long scheduleInterval = (24 * 60 * 60)*10;

        public DependencyMapObject(String dependency, long interval, long scheduleInterval){
            this.dependency = dependency;
            this.interval = interval;
            this.scheduleInterval = scheduleInterval;
        }
    }

    public class DependencyMapRunnable implements Runnable {

        DependencyMapObject dObj;

        DependencyMapRunnable(DependencyMapObject dObj) {
            this.dObj = dObj;
        }

        @Override
        public void run() {
            try {
                // Looks up a public method by the stored name with one DependencyMapObject
                // parameter. The name must match one of the update methods exactly, or a
                // NoSuchMethodException is printed on every period.
                Method method = DependencyMapUpdate.class.getMethod(dObj.dependency, new Class[] { DependencyMapObject.class});
                // Calls the method on the static handler and ignores the returned object.
                method.invoke(DependencyMapUpdate.handler, dObj);
            } catch (Exception ex) {
                // Catching here keeps exceptions inside run(); a scheduleAtFixedRate task whose
                // run throws is never run again.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns each configuration row into a task descriptor with its first delay, creating the
     * default rows first when the table is empty.
     */
    private List<DependencyMapObject> getDependencies() throws Exception {
        List<DependencyMapObject> taskList = new ArrayList();
        int id = -1;
        long scheduleInterval = -1;
        long lastUpdatedTime = -1 ;
        try {
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("DEPENDENCYCONFIGURATIONS"));
            selQuery.addSelectColumn(new Column("DEPENDENCYCONFIGURATIONS", "*"));

            DataObject dataObj = DataAccess.get(selQuery);

            // On an empty table, three rows with IDs 1 to 3 are seeded. Each gets a one-day
            // INTERVAL of 86400000 ms and LASTEXECUTIONTIME -1, so each is treated as overdue
            // below.
            if (dataObj.isEmpty()) {
                Row toAdd = new Row("DEPENDENCYCONFIGURATIONS");
                toAdd.set("ID", 1);
                toAdd.set("NAME", "UPLINK DEPENDENCY");
                toAdd.set("INTERVAL", (24 * 60 * 60 * 1000l));
                toAdd.set("LASTEXECUTIONTIME", -1l);
                dataObj.addRow(toAdd);

                toAdd = new Row("DEPENDENCYCONFIGURATIONS");;
                toAdd.set("ID", 2);
                toAdd.set("NAME", "LAYER2 DEPENDENCY");
                toAdd.set("INTERVAL", (24 * 60 * 60 * 1000l));
                toAdd.set("LASTEXECUTIONTIME", -1l);
                dataObj.addRow(toAdd);

                toAdd = new Row("DEPENDENCYCONFIGURATIONS");;
                toAdd.set("ID", 3);
                toAdd.set("NAME", "VIRTUAL DEVICES DEPENDENCY");
                toAdd.set("INTERVAL", (24 * 60 * 60 * 1000l));
                toAdd.set("LASTEXECUTIONTIME", -1l);
                dataObj.addRow(toAdd);

                // Persists the seeded rows so later starts read them instead of seeding again; the
                // same DataObject is then iterated below.
                DataAccess.add(dataObj);
            }

            Iterator iter = dataObj.getRows("DEPENDENCYCONFIGURATIONS");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                long delay;
                long currentTime = System.currentTimeMillis();
                id = (int) row.get("ID");
                scheduleInterval = (long) row.get("INTERVAL");
                lastUpdatedTime = (long) row.get("LASTEXECUTIONTIME");

                // The first delay is the time left until the next due run. Example: last run 20
                // hours ago with a 24-hour interval gives 4 hours.
                delay  = lastUpdatedTime + scheduleInterval - currentTime;
                // A negative delay means the run is overdue, as with LASTEXECUTIONTIME -1, so the
                // first run is put 10 minutes (600000 ms) ahead.
                delay = (delay>= 0 )? (lastUpdatedTime + scheduleInterval - currentTime) : (10 * 60 * 1000l);

                // The ID chooses which update method the task calls by name; rows with any other
                // ID get no task.
                switch (id) {
                    case 1:
                        // UpLink Dependency
                        taskList.add(new DependencyMapObject("updateUplinkDependency",delay,scheduleInterval));
                        break;
                    case 2:
                        // Layer2 Dependency
                        taskList.add(new DependencyMapObject("updateLayer2Dependency",delay,scheduleInterval));
                        break;
                    case 3:
                        // Virtual Devices (VM, XEN, HyperV)
                        taskList.add(new DependencyMapObject("updateVirtualDevicesDependency",delay,scheduleInterval));
                        break;
                }
            }

        } catch(Exception ex) {
            // On failure the list holds the tasks collected so far, which may be none, and the
            // constructor schedules just those.
            ex.printStackTrace();
        }
        return taskList;
    }

    /**
     * Rebuilds TYPEID 1 rows from the DEPENDENT column of OpManagerObject, with the dependent
     * device as parent and the named device as child.
     */
    public DependencyMapObject updateUplinkDependency(DependencyMapObject dObj) {

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            OpManagerLogger.printLog(1,"----- DependencyMapUpdate Updating UpLink Dependency ----");
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("DEPENDENCYMAPPING"));
            selQuery.addSelectColumn(new Column("DEPENDENCYMAPPING", "*"));
            Criteria crt = new Criteria(new Column("DEPENDENCYMAPPING", "TYPEID"), 1, QueryConstants.EQUAL);
            selQuery.setCriteria(crt);

            DataObject dataObj = DataAccess.get(selQuery);

            // Existing type 1 rows are deleted and the deletion is committed here. New rows are
            // written later with DataAccess.add rather than update.
            if (dataObj.getRows("DEPENDENCYMAPPING") != null) {
                dataObj.deleteRows("DEPENDENCYMAPPING", (Criteria) null);
                DataAccess.update(dataObj);
            }
            // Each row with a non-empty DEPENDENT gives one edge from DEPENDENT (the parent) to
            // NAME (the child). ORDER BY NAME fixes the order of children in each list.
            String query = "SELECT NAME, DEPENDENT FROM OpManagerObject WHERE DEPENDENT != '' ORDER BY NAME";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            rs = APIDBUtil.getInstance().getResultSet(ps);

            String deviceName;String dependent;
            List devList = new ArrayList();
            List<String> list = new ArrayList();
            Map devMap = new HashMap();
            // devList gathers each distinct name from both ends for one MOID lookup. devMap groups
            // distinct children under each parent. Example: rows (a, r1) and (b, r1) give devMap
            // {r1: [a, b]} and devList [a, r1, b].
            while (rs.next()) {
                deviceName = (String) rs.getString(1);
                dependent = (String) rs.getString(2);
                if (!devList.contains(deviceName)) {
                    devList.add(deviceName);
                }
                if (!devList.contains(dependent)) {
                    devList.add(dependent);
                }
                list = new ArrayList();
                if (devMap.get(dependent)!= null){
                    list = (List) devMap.get(dependent);
                }

                if (!list.contains(deviceName)){
                    list.add(deviceName);
                }
                devMap.put(dependent, list);
            }

            if (!devList.isEmpty()) {
                // Resolves all collected names to MOIDs in a single call and looks up parent and
                // child in the result below.
                Map moidMap = (Map) com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().getMOIDsForDeviceNames(devList);
                list = new ArrayList();
                for (String devName : (Set<String>) devMap.keySet()) {
                    Long parentMOID = (Long) moidMap.get(devName);
                    list = (List) devMap.get(devName);
                    for (String childName : list) {
                        addDeviceMapping(parentMOID, (Long) moidMap.get(childName), dataObj, 1);
                    }
                }
            }

            // Rows are added only when the DataObject holds any.
            if (!dataObj.isEmpty()) {
                DataAccess.add(dataObj);
            }
            // Inside the try, so the run time is stamped only when every step above succeeded.
            updateLastUpdatedTime(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        OpManagerLogger.printLog(1,"----- DependencyMapUpdate Successfully updated UpLink Dependency ----");

        // Returns the argument unchanged; the reflective caller discards it.
        return dObj;
    }

    /**
     * Rebuilds TYPEID 2 rows from LAYER2MAPPING address pairs. Pairs whose ends are not both known
     * by MOID are recorded by IP in LAYER2_NOTMONITOREDDEVICES instead.
     */
    public DependencyMapObject updateLayer2Dependency(DependencyMapObject args) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            OpManagerLogger.printLog(1, "----- DependencyMapUpdate Updating Layer2 Dependency ----");
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("DEPENDENCYMAPPING"));
            selQuery.addSelectColumn(new Column("DEPENDENCYMAPPING", "*"));
            Criteria crt = new Criteria(new Column("DEPENDENCYMAPPING", "TYPEID"), 2, QueryConstants.EQUAL);
            selQuery.setCriteria(crt);
            DataObject dataObj = DataAccess.get(selQuery);

            // Unlike the uplink run, the deletion only marks rows in the DataObject. It is written
            // together with the new rows by the single update at the end.
            if (dataObj.getRows("DEPENDENCYMAPPING") != null) {
                dataObj.deleteRows("DEPENDENCYMAPPING", (Criteria) null);
            }
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("LAYER2_NOTMONITOREDDEVICES"));
            selectQuery.addSelectColumn(new Column("LAYER2_NOTMONITOREDDEVICES", "*"));
            DataObject dataObj1 = DataAccess.get(selectQuery);
            // The not-monitored table is also cleared in memory and refilled from scratch on each
            // run.
            if (!dataObj1.isEmpty()) {
                dataObj1.deleteRows("LAYER2_NOTMONITOREDDEVICES", (Criteria) null);
            }

            List devList = new ArrayList();
            Map devMap = new HashMap();
            List<String> list = new ArrayList();

            // FROMNODEADDRESS is the parent and ENDNODEADDRESS the child; DISTINCT drops repeated
            // pairs at the source.
            String query = "SELECT DISTINCT FROMNODEADDRESS,ENDNODEADDRESS from LAYER2MAPPING";

            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            rs = APIDBUtil.getInstance().getResultSet(ps);

            String parentIP, childIP;
            while (rs.next()) {
                parentIP = (String) rs.getString(1);
                childIP = (String) rs.getString(2);

                // Groups distinct child IPs under each parent IP and collects every distinct IP
                // from both ends for one MOID lookup.
                list = new ArrayList();
                if (devMap.get(parentIP) != null) {
                    list = (List) devMap.get(parentIP);
                }

                if (!list.contains(childIP)) {
                    list.add(childIP);
                }
                devMap.put(parentIP, list);

                if (!devList.contains(parentIP)) {
                    devList.add(parentIP);
                }
                if (!devList.contains(childIP)) {
                    devList.add(childIP);
                }
            }

            if (!devList.isEmpty()) {
                list = new ArrayList();
                Map moidMap = com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().getMOIDsForIPAddress(devList);

                for (String ipAddress : (Set<String>) devMap.keySet()) {
                    list = (List) devMap.get(ipAddress);
                    for (String childIP1 : list) {
                        // A dependency row needs an MOID for both ends. If either IP has no MOID,
                        // the pair goes to the not-monitored table by address.
                        if (moidMap.keySet().contains(ipAddress) && moidMap.keySet().contains(childIP1)) {
                            addDeviceMapping((Long) moidMap.get(ipAddress), (Long) moidMap.get(childIP1), dataObj, 2);
                        } else {
                            addNotMonitoredLayer2Devices(ipAddress, childIP1, dataObj1);
                        }
                    }
                }
            }
            // Merging lets one update write both the TYPEID 2 changes and the not-monitored table
            // changes.
            dataObj.merge(dataObj1);
            DataAccess.update(dataObj);
            updateLastUpdatedTime(2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        OpManagerLogger.printLog(1, "----- DependencyMapUpdate Successfully updated Layer2 Dependnecy ----");
        return args;
    }

    /**
     * Collects every device reachable from devName through dependencyMap into toBeAdded, leaving
     * out names in scheduledDevices or already collected. Example: {A: [B], B: [C]} with nothing
     * scheduled returns [B, C] from A. The lists stored in dependencyMap are changed in place by
     * removeAll.
     */
    private List getDependencyDevices(String devName, Map dependencyMap, List toBeAdded, List scheduledDevices) {
        List<String> devList = new ArrayList();
        if (dependencyMap.get(devName) == null) {
            return toBeAdded;
        }
        devList = (List) dependencyMap.get(devName);
        devList.removeAll(scheduledDevices);
        devList.removeAll(toBeAdded);
        toBeAdded.addAll(devList);
        for (String deviceName : devList) {
            getDependencyDevices(deviceName, dependencyMap, toBeAdded, scheduledDevices);
        }
        return toBeAdded;
    }
    
    /**
     * Rebuilds TYPEID 3 rows linking virtualization hosts to their virtual machines, plus managing
     * center to host for the first query, from three sets of mapping tables.
     */
    public DependencyMapObject updateVirtualDevicesDependency(DependencyMapObject dObj) {
        ResultSet rs = null;
        try {
            OpManagerLogger.printLog(1, "----- DependencyMapUpdate Updating Virtual Devices Dependency ----");
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("DEPENDENCYMAPPING"));
            selQuery.addSelectColumn(new Column("DEPENDENCYMAPPING", "*"));
            Criteria crt = new Criteria(new Column("DEPENDENCYMAPPING", "TYPEID"), 3, QueryConstants.EQUAL);
            selQuery.setCriteria(crt);

            DataObject dataObj = DataAccess.get(selQuery);

            // The deletion stays in memory until the single update at the end, which writes
            // removals and additions together.
            if (dataObj.getRows("DEPENDENCYMAPPING") != null) {
                dataObj.deleteRows("DEPENDENCYMAPPING", (Criteria) null);
            }

            // Each row yields center, VM and host MOIDs. The joins to ManagedObject and TopoObject
            // keep only VMs whose managed object name is also in TopoObject.
            String vmWareQuery = "select VwVCENTERPROPS.MOID AS VCENTERMOID,VM1.MOID AS VMMOID, VM2.MOID AS HOSTMOID from VwENTITYMOMAPPING VM1 INNER JOIN VwVMProps ON VM1.ENTITY_ID=VM_ID INNER JOIN VwENTITYMOMAPPING VM2 ON VM2.ENTITY_ID= VwVMProps.VHOST_ID "
                    + "INNER JOIN VwVCENTERPROPS ON VwVCENTERPROPS.VCENTER_ID = VM2.VCENTER_ID "
                    + "INNER JOIN ManagedObject ON ManagedObject.MOID = VM1.MOID "
                    + "INNER JOIN TopoObject ON ManagedObject.NAME = TopoObject.NAME";

            rs = getResultSet(vmWareQuery);
            while (rs.next()) {
                // JDBC getLong returns 0 for an SQL NULL, so a missing MOID becomes 0 here.
                Long vcenterMoID = rs.getLong(1);
                Long vmMoID = rs.getLong(2);
                Long hostMoID = rs.getLong(3);
                // Two edges per row: center to host and host to VM. Many VMs share a host, so the
                // repeated center-host edge is skipped by addDeviceMapping.
                addDeviceMapping(vcenterMoID, hostMoID, dataObj, 3);
                addDeviceMapping(hostMoID, vmMoID, dataObj, 3);
            }
            
            // This query and the next give only host-to-VM edges, with the same TopoObject name
            // filter on the VM.
            String hyperVQuery = "select HV1.MOID AS HOSTMOID,HV2.MOID AS VMMOID from HyperVEntityMOMap HV1 INNER JOIN HyperVVMProps ON HV1.ENTITYID=HyperVVMProps.HOSTID INNER JOIN HyperVEntityMOMap HV2 ON  HyperVVMProps.VMID=HV2.ENTITYID "
                    + "INNER JOIN ManagedObject ON ManagedObject.MOID=HV2.MOID "
                    + "INNER JOIN TopoObject ON ManagedObject.NAME = TopoObject.NAME";

            rs = getResultSet(hyperVQuery);
            while (rs.next()) {
                Long hostMoID = rs.getLong(1);
                Long vmMoID = rs.getLong(2);
                addDeviceMapping(hostMoID, vmMoID, dataObj, 3);
            }
            
            String xenQuery = "select XEN1.MOID AS HOSTID, XEN2.MOID AS VMMOID FROM XenEntityMOMap XEN1 INNER JOIN XenVMToHostMap ON XEN1.ENTITY_ID = XenVMToHostMap.XENSERVER_ID INNER JOIN XenEntityMOMap XEN2 ON XenVMToHostMap.VM_ID=XEN2.ENTITY_ID "
                    + "INNER JOIN ManagedObject ON ManagedObject.MOID = XEN2.MOID "
                    + "INNER JOIN TopoObject ON ManagedObject.NAME = TopoObject.NAME";
            rs = getResultSet(xenQuery);
            while (rs.next()) {
                Long hostMoID = rs.getLong(1);
                Long vmMoID = rs.getLong(2);
                addDeviceMapping(hostMoID, vmMoID, dataObj, 3);
            }
            // Writes the deletions and all new rows of type 3 in one update, then stamps the run
            // time.
            DataAccess.update(dataObj);
            updateLastUpdatedTime(3);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            APIDBUtil.getInstance().closeResultSet(rs);
        }
        OpManagerLogger.printLog(1, "----- DependencyMapUpdate Successfully updated Virtual Devices Dependency ----");
        return dObj;
    }

    /**
     * Prepares and runs a query on the REST API connection from ConnectionPool. It returns null if
     * that fails, and the caller's rs.next() then throws into its own catch, skipping the
     * timestamp.
     */
    private ResultSet getResultSet(String query) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            return rs;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Adds a parent-child row of the given type only if the DataObject holds no matching row
     * already, so repeated pairs within one run produce a single row. The same DataObject is
     * returned either way.
     */
    private DataObject addDeviceMapping(Long parentMOID, Long childMOID, DataObject writeDataObj, int type) {
        try {
            Criteria crt1 = new Criteria(new Column("DEPENDENCYMAPPING", "TYPEID"), type, QueryConstants.EQUAL);
            Criteria crt2 = new Criteria(new Column("DEPENDENCYMAPPING", "PARENTMOID"), parentMOID, QueryConstants.EQUAL).and(new Criteria(new Column("DEPENDENCYMAPPING", "CHILDMOID"), childMOID, QueryConstants.EQUAL));
            Criteria crt3 = crt1.and(crt2);
            Row dependenyRow = writeDataObj.getRow("DEPENDENCYMAPPING", crt3);

            if (dependenyRow == null) {
                Row rowToAdd = new Row("DEPENDENCYMAPPING");
                rowToAdd.set("PARENTMOID", parentMOID);
                rowToAdd.set("CHILDMOID", childMOID);
                rowToAdd.set("TYPEID", type);
                writeDataObj.addRow(rowToAdd);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return writeDataObj;
    }
    
    /**
     * Records a parent-child IP pair once: a row is added only if no row with the same PARENTIP
     * and CHILDIP is already in the DataObject.
     */
    private DataObject addNotMonitoredLayer2Devices(String parentIP, String childIP, DataObject writeDataObj) {
        try {
            Criteria crt = new Criteria(new Column("LAYER2_NOTMONITOREDDEVICES", "PARENTIP"), parentIP, QueryConstants.EQUAL).and(new Criteria(new Column("LAYER2_NOTMONITOREDDEVICES", "CHILDIP"), childIP, QueryConstants.EQUAL));
            Row row = writeDataObj.getRow("LAYER2_NOTMONITOREDDEVICES", crt);

            if (row == null) {
                Row rowToAdd = new Row("LAYER2_NOTMONITOREDDEVICES");
                rowToAdd.set("PARENTIP", parentIP);
                rowToAdd.set("CHILDIP", childIP);
                writeDataObj.addRow(rowToAdd);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return writeDataObj;
    }

    /**
     * Sets LASTEXECUTIONTIME of the configuration row with this ID to now. getDependencies reads
     * this value at the next start to work out the first delay.
     */
    private void updateLastUpdatedTime(int id) {
        try {
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("DEPENDENCYCONFIGURATIONS"));
            selQuery.addSelectColumn(new Column("DEPENDENCYCONFIGURATIONS", "*"));
            selQuery.setCriteria(new Criteria(new Column("DEPENDENCYCONFIGURATIONS", "ID"), id, QueryConstants.EQUAL));

            DataObject dataObj = DataAccess.get(selQuery);
            Row row = (Row) dataObj.getRow("DEPENDENCYCONFIGURATIONS");
            row.set("LASTEXECUTIONTIME", System.currentTimeMillis());
            dataObj.updateRow(row);
            DataAccess.update(dataObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
}
