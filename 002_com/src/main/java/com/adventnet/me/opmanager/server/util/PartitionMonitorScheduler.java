/*
 * Periodically re-adds partition graph polling for devices on a dedicated scheduler thread. Each
 * construction reads the PARTITION_MONITOR_REINDEX parameters and, when enabled, queues the first
 * run one minute later. Each run loads the partition-monitored devices, fetches their graph
 * definitions, passes each graph with the device object and its deleted-graph map to
 * OIDDataUtil.addMultipleNodeGraph, then queues itself again. The interval defaults to 24 hours,
 * and configured values below 6 hours are ignored. getInstance shares one instance, but the
 * constructor is public, so each extra construction also schedules itself when enabled.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.monitor.MonitorHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PartitionMonitorScheduler implements Runnable {

    private static PartitionMonitorScheduler diskSchd = null;
    /**
     * Static, and overwritten by initialize on every construction.
     */
    public static boolean isPartitionSchedulerEnabled = Boolean.FALSE;
    /**
     * Default of 86,400,000 ms; initialize may replace it from configuration.
     */
    private long interval = 24 * 60l * 60l * 1000l; // 24 hrs
    Scheduler scheduler = null;
    TopoAPI topoAPI = null;

    public PartitionMonitorScheduler() {
        if (topoAPI == null) {
            // Looked up before initialize so that run, which may be queued there, can resolve
            // device names.
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }

        initialize();
    }

    public static synchronized PartitionMonitorScheduler getInstance() {
        if (diskSchd == null) {
            diskSchd = new PartitionMonitorScheduler();
        }
        return diskSchd;
    }

    private void initialize() {
        // True only when the parameter is present and equals "true" ignoring case; any other value
        // leaves the scheduler off.
        isPartitionSchedulerEnabled = ((NmsUtil.getParameter("PARTITION_MONITOR_REINDEX") != null) && ("true".equalsIgnoreCase(NmsUtil.getParameter("PARTITION_MONITOR_REINDEX")))) ? true : false;

        if (isPartitionSchedulerEnabled) {
            if (NmsUtil.getParameter("PARTITION_MONITOR_REINDEX_INTERVAL") != null) {
                try {
                    Long intervalInHrs = Long.parseLong(NmsUtil.getParameter("PARTITION_MONITOR_REINDEX_INTERVAL"));
                    // A value of 4 keeps the 24-hour default, while 12 gives 43,200,000 ms; a
                    // non-numeric value is caught below and also keeps the default.
                    if (intervalInHrs < 6l) {
                        OpManagerLogger.printLog(4, "PARTITION_MONITOR_REINDEX_INTERVAL is confgured less than 6 hrs which is not advisable. Scheduler will now run through Default interval of 24 hrs");
                    } else {
                        interval = intervalInHrs * 60L * 60L * 1000L;
                    }
                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "PartitionMonitorScheduler :: Exception while parsing Interval from the PARTITION_MONITOR_REINDEX_INTERVAL value", ex);
                }
            }

            String threadName = "partition_scheduler_thread";
            // An existing scheduler under this thread name is reused; a new one is created and
            // started only when none exists.
            scheduler = Scheduler.getScheduler(threadName);
            if (scheduler == null) {
                scheduler = Scheduler.createScheduler(threadName, 4);
                scheduler.start();
            }
            // The first run is queued 60,000 ms from now; later runs are queued by run itself.
            scheduler.scheduleTask(this, System.currentTimeMillis() + 60000l);
            OpManagerLogger.printLog(4, "PartitionMonitorScheduler is added to the scheduler with Interval - " + interval);
        } else {
            OpManagerLogger.printLog(4, "PartitionMonitorScheduler is not enabled to be added to the scheduler");
        }
    }

    @Override
    public void run() {
        List<HashMap> allDevicesList = null;
        try {
            allDevicesList = OpManagerDBUtil.getInstance().getAllPartitionMonitoredDevices();
            OpManagerLogger.printLog(4, "PartitionMonitorScheduler is started for [" + allDevicesList.size() + "] devices.");
            // Computed before the devices are processed, so the interval counts from the start of
            // this run, not its end.
            long nextScheduleTime = System.currentTimeMillis() + interval;
            for (HashMap devDetails : allDevicesList) {
                // Per-device guard: a failure on one device is logged and the loop moves on to the
                // next.
                try {
                    String devName = (String) devDetails.get("deviceName");
                    List graphIdList = (List) devDetails.get("graphIDList");
                    // Sized to the list so that toArray fills this array and returns it.
                    Long[] graphIdArray = new Long[graphIdList.size()];

                    long moid = (Long) devDetails.get("moid");

                    List graphDetails = APIDBUtil.getInstance().getGraphDetails((Long[]) graphIdList.toArray(graphIdArray));
                    Iterator itr = graphDetails.iterator();
                    while (itr.hasNext()) {
                        Properties graphProp = (Properties) itr.next();
                        OpManagerLogger.printLog(4, "PartitionMonitorScheduler :: DeviceName - " + devName + " | GraphProp :" + graphProp);
                        OpManagerObject opmObj = (OpManagerObject) topoAPI.getByName(devName);
                        // Fetched for each graph inside the loop, so the exclusion map reflects
                        // deletions at the moment that graph is added.
                        Map<Long, List<String>> graphsToBeExcluded = MonitorHandler.getInstance().getDeletedGraphsForThisDevice(moid);
                        OpManagerLogger.printLog(4, "PartitionMonitorScheduler :: DeviceName - " + devName + " | GraphsToBeExcluded :" + graphsToBeExcluded);
                        // A device name not found in the topology skips the graph, leaving only
                        // the log lines above.
                        if (opmObj != null) {
                            OpManagerLogger.printLog(4, "Partitionmonitorscheduler is initiated for " + devName);
                            OIDDataUtil.getInstance().addMultipleNodeGraph(graphProp, opmObj, graphsToBeExcluded, false);
                        }
                    }

                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "PartitionMonitorScheduler :: Exception while adding the parition poll details", ex);
                }
            }
            // Reached only when the device list loads; if loading throws, or the list is null and
            // size fails, the outer catch logs it and no further run is queued.
            scheduler.scheduleTask(this, nextScheduleTime);
            OpManagerLogger.printLog(4, "PartitionMonitorScheduler is finished for " + allDevicesList.size() + " devices.");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "PartitionMonitorScheduler :: Exception while starting parition scheduler", ex);
        }
    }
}
