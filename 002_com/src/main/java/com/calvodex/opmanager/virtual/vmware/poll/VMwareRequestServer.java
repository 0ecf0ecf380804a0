/*
 * Answers poll requests for VMware entities through the session a session handler keeps for each
 * vCenter/ESX server, looked up by the server's managed object name. Every public method first
 * resolves a ServiceInstance from that session. It then finds entities by type and name with an
 * inventory search from the root folder. Counter polls are batched into one performance query per
 * entity, and property polls are read one by one with failures kept per poll. Hardware sensors are
 * filtered and handed to the sensor store rather than returned.
 */
package com.calvodex.opmanager.virtual.vmware.poll;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.HostNumericSensorInfo;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Collects the VMware polls from the vCenter/ESX server they are reported by (the session kept
 * under its managed object name): performance counters through the performance manager, the
 * values that are no counters (datastore free space, VM disk use) from the entities'
 * properties, and the hardware sensors of hosts.
 */
public class VMwareRequestServer {

    /** The real-time sampling interval of the performance manager, in seconds. */
    private static final int REALTIME_INTERVAL = 20;

    /**
     * Fails with "No session with" plus the name when the handler holds no VIM service for the
     * server, so callers never work on an absent connection. Otherwise it returns the service
     * instance of the stored server connection.
     */
    private static ServiceInstance getServiceInstance(String serverMO) throws Exception {
        VMwareSessionHandler sessionHandler = VMwareSessionHandler.getInstance();
        if (sessionHandler.getVimService(serverMO) == null) {
            throw new Exception("No session with " + serverMO);
        }
        ServerConnection sc = sessionHandler.getServerConnection(serverMO);
        return sc.getServiceInstance();
    }

    /**
     * Searches the whole inventory below the root folder for an entity of the given type with that
     * name. A name that is not found gives null, and each caller handles that itself.
     */
    private static ManagedEntity findEntity(ServiceInstance si, String type, String name) throws Exception {
        return new InventoryNavigator(si.getRootFolder()).searchManagedEntity(type, name);
    }

    /**
     * The performance counters (a poll's OID names its counter as group.name.rollup, e.g.
     * cpu.usage.average) of the entities in entityInfo, latest real-time sample, one
     * CollectedInfo per entity managed object.
     */
    public static Map<String, CollectedInfo> getPerformanceStatistics(String agentDNS, String serverMO, VIPollEntityInfo entityInfo) throws Exception {
        Map<String, CollectedInfo> collected = new HashMap<String, CollectedInfo>();
        ServiceInstance si = getServiceInstance(serverMO);
        PerformanceManager perfManager = si.getPerformanceManager();
        // Maps each counter's group.name.rollup key to the server's numeric counter id, e.g.
        // cpu.usage.average to its key. A poll OID is matched against these keys as is, so its
        // case and its rollup part must agree.
        Map<String, Integer> counterIds = new HashMap<String, Integer>();
        for (PerfCounterInfo counter : perfManager.getPerfCounter()) {
            counterIds.put(counter.getGroupInfo().getKey() + "." + counter.getNameInfo().getKey() + "." + counter.getRollupType(), counter.getKey());
        }
        Map<String, String> entityNames = entityInfo.getEntityNameInfo();
        for (String moName : entityInfo.getAllEntityMONames()) {
            List<PolledData> pds = entityInfo.getEntityPDList(moName);
            // The entity is searched under the display name stored for the managed object, not
            // under the managed object name itself.
            ManagedEntity entity = findEntity(si, entityInfo.getEntityType(moName), entityNames.get(moName));
            CollectedInfo info = new CollectedInfo();
            info.setAgent(moName);
            // The CollectedInfo is stored before any check, so an entity with only errors still
            // appears in the result.
            collected.put(moName, info);
            // An entity absent from the server marks every one of its polls with the same error,
            // and its query is skipped.
            if (entity == null) {
                for (PolledData pd : pds) {
                    info.setErrorMessage(pd, "The entity " + entityNames.get(moName) + " is not found in " + agentDNS);
                }
                continue;
            }
            Map<Integer, List<PolledData>> pdsByCounter = new HashMap<Integer, List<PolledData>>();
            List<PerfMetricId> metricIds = new ArrayList<PerfMetricId>();
            for (PolledData pd : pds) {
                Integer counterId = counterIds.get(pd.getOid());
                if (counterId == null) {
                    info.setErrorMessage(pd, "The counter " + pd.getOid() + " is not available in " + agentDNS);
                    continue;
                }
                // Polls asking for the same counter share one metric id, so the query holds each
                // counter once and the value is copied to all of them.
                if (!pdsByCounter.containsKey(counterId)) {
                    pdsByCounter.put(counterId, new ArrayList<PolledData>());
                    PerfMetricId metricId = new PerfMetricId();
                    metricId.setCounterId(counterId);
                    // The empty instance asks for the entity's aggregate value rather than
                    // per-device instances.
                    metricId.setInstance("");
                    metricIds.add(metricId);
                }
                pdsByCounter.get(counterId).add(pd);
            }
            // When every poll had an unknown counter there is nothing to query, and the entity's
            // result holds only errors.
            if (metricIds.isEmpty()) {
                continue;
            }
            PerfQuerySpec spec = new PerfQuerySpec();
            spec.setEntity(entity.getMOR());
            spec.setMetricId(metricIds.toArray(new PerfMetricId[metricIds.size()]));
            // Interval 20 selects real-time statistics and maxSample 1 the latest sample, so each
            // query returns at most one value per counter.
            spec.setIntervalId(REALTIME_INTERVAL);
            spec.setMaxSample(1);
            PerfEntityMetricBase[] results = perfManager.queryPerf(new PerfQuerySpec[]{spec});
            for (int i = 0; results != null && i < results.length; i++) {
                // The cast relies on the normal result format, which the spec leaves at its
                // default rather than CSV.
                PerfMetricSeries[] series = ((PerfEntityMetric) results[i]).getValue();
                for (int s = 0; series != null && s < series.length; s++) {
                    // Only integer series are read; other series types are passed over, and their
                    // polls get no value.
                    if (!(series[s] instanceof PerfMetricIntSeries)) {
                        continue;
                    }
                    long[] values = ((PerfMetricIntSeries) series[s]).getValue();
                    List<PolledData> counterPds = pdsByCounter.get(series[s].getId().getCounterId());
                    if (values == null || values.length == 0 || counterPds == null) {
                        continue;
                    }
                    for (PolledData pd : counterPds) {
                        // The last value of the series is taken, which with maxSample 1 is the
                        // only one, and the series' instance is stored with it.
                        info.setValue(pd, values[values.length - 1], series[s].getId().getInstance());
                    }
                }
            }
        }
        return collected;
    }

    /**
     * The polls whose values are entity properties: datastore.summary.freeSpace (MB),
     * datastore.summary.freeSpace.percentage and vm.disk.used.space (MB over the guest disks),
     * one CollectedInfo per entity managed object.
     */
    public static Map<String, CollectedInfo> getNonPerformanceStatistics(List<PolledData> pds) throws Exception {
        Map<String, CollectedInfo> collected = new HashMap<String, CollectedInfo>();
        for (PolledData pd : pds) {
            // Results are grouped by the poll's parent object, so all polls of one entity fill one
            // CollectedInfo.
            String moName = pd.getParentObj();
            CollectedInfo info = collected.get(moName);
            if (info == null) {
                info = new CollectedInfo();
                info.setAgent(moName);
                collected.put(moName, info);
            }
            // Each poll is read in its own try. An unknown server, a missing entity or a failed
            // call marks only that poll with the exception's message, and the loop goes on.
            try {
                // The session is looked up per poll from its reporting server, so polls of
                // different servers can share one list.
                ServiceInstance si = getServiceInstance(pd.getReportingServer());
                String entityName = pd.getAgent();
                if (pd.getOid().startsWith("datastore.")) {
                    Datastore ds = (Datastore) findEntity(si, "Datastore", entityName);
                    long capacity = ds.getSummary().getCapacity();
                    long free = ds.getSummary().getFreeSpace();
                    // Gives the percentage of free space: 25 GiB free of 100 GiB gives 25.0. A
                    // zero capacity yields 0.0 instead of the Infinity or NaN of a division by
                    // zero.
                    if (pd.getOid().endsWith(".percentage")) {
                        info.setValue(pd, capacity == 0 ? 0.0 : (free * 100.0) / capacity, "");
                    } else {
                        // Converts bytes to whole MB by integer division, e.g. 5368709120 bytes
                        // gives 5120.
                        info.setValue(pd, free / (1024L * 1024L), "");
                    }
                } else {
                    // Any OID that does not start with datastore. is treated as the VM disk poll.
                    VirtualMachine vm = (VirtualMachine) findEntity(si, "VirtualMachine", entityName);
                    long used = 0L;
                    GuestDiskInfo[] disks = vm.getGuest() == null ? null : vm.getGuest().getDisk();
                    // Used space is the sum of capacity minus free space over the guest disks.
                    // Disks of 10 GiB with 4 free and 20 GiB with 15 free give 11 GiB, stored as
                    // 11264 MB. A VM without guest info gives 0.
                    for (int i = 0; disks != null && i < disks.length; i++) {
                        used += disks[i].getCapacity() - disks[i].getFreeSpace();
                    }
                    info.setValue(pd, used / (1024L * 1024L), "");
                }
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "Unable to collect " + pd.getOid() + " of " + moName, ex);
                info.setErrorMessage(pd, ex.getMessage());
            }
        }
        return collected;
    }

    /**
     * Same as the four-argument form with no polling info, so no collection time is recorded.
     */
    public static void getESXHardwareStatistics(String agentDNS, String hostMO, String serverMO) throws Exception {
        getESXHardwareStatistics(agentDNS, hostMO, serverMO, null);
    }

    /**
     * Reads the host's numeric hardware sensors and stores them as its sensor details (those
     * of the sensor categories that are monitored).
     */
    public static void getESXHardwareStatistics(String agentDNS, String hostMO, String serverMO, PollingInfo pollingInfo) throws Exception {
        // Hosts whose sensors are not monitored return before any server call.
        long hostMOID = MODBUtil.getInstance().getMoID(hostMO);
        if (!HardwareSensorUtil.isMonitored(hostMOID)) {
            return;
        }
        ServiceInstance si = getServiceInstance(serverMO);
        // The host is searched under the entity name stored for its managed object id. With no
        // stored row, the managed object name itself is used.
        List rows = MODBUtil.getInstance().executeQuery("select ENTITY_NAME from VwENTITYMOMAPPING where MOID=" + hostMOID);
        String hostName = rows.isEmpty() ? hostMO : (String) ((Map) rows.get(0)).get("ENTITY_NAME");
        HostSystem host = (HostSystem) findEntity(si, "HostSystem", hostName);
        if (host == null) {
            throw new Exception("The host " + hostMO + " is not found in " + agentDNS);
        }
        HostNumericSensorInfo[] sensors = host.getRuntime().getHealthSystemRuntime().getSystemHealthInfo().getNumericSensorInfo();
        List categoryTypes = HardwareSensorUtil.getHardwareSensorType();
        List<Properties> sensorList = new ArrayList<Properties>();
        // One timestamp, taken before the loop, is stamped on every sensor and afterwards on the
        // polling info, so all readings of a run share it.
        long collectionTime = System.currentTimeMillis();
        // A sensor is kept only when its lower-cased type is among the monitored category types
        // and it reports base units.
        for (int i = 0; sensors != null && i < sensors.length; i++) {
            String sensorType = sensors[i].getSensorType().toLowerCase();
            String units = sensors[i].getBaseUnits() == null ? "" : sensors[i].getBaseUnits().toLowerCase();
            if (!categoryTypes.contains(sensorType) || units.equals("")) {
                continue;
            }
            // The lower-cased name is split. The first part is the sensor name, and a second part,
            // when present, becomes the status string.
            String[] nameParts = HardwareSensorUtil.splitSensorName(sensors[i].getName().toLowerCase());
            Properties sensor = new Properties();
            sensor.put("categoryType", sensorType);
            sensor.put("sensorName", nameParts[0]);
            sensor.put("statustr", nameParts.length > 1 ? nameParts[1] : "");
            sensor.put("unitName", units);
            sensor.put("sensorStatus", HardwareSensorUtil.getHealthStateValue(sensors[i].getHealthState().getKey()));
            sensor.put("sensorTimeStamp", new java.sql.Timestamp(collectionTime));
            // The reading is divided by 100 in integer arithmetic, so 2550 is stored as 25.
            sensor.put("value", sensors[i].getCurrentReading() / 100);
            sensorList.add(sensor);
        }
        // The filtered list is stored for the host in one call, after all sensors are read.
        HardwareSensorUtil.addOrUpdateSensorDetails(sensorList, hostMOID);
        if (pollingInfo != null) {
            pollingInfo.setCollectionTime(collectionTime);
        }
    }
}
