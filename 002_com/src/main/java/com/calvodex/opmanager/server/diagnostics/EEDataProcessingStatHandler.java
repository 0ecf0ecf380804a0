/*
 * Collects in-memory processing statistics for each probe and notification-type pair, counting how
 * many items were handled and summing and tracking the maximum of their processing times. Each
 * addorUpdateValue overload fills in defaults and delegates to the four-argument form, which
 * creates or updates one DataCollectionStatistics entry per key. getClonedProbeVsModuleMap hands
 * the accumulated map to the caller and starts a fresh one, so each snapshot covers only the
 * period since the previous call. Each entry can then be written as one row of the
 * DataCollectionStatistics table through addObject.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class EEDataProcessingStatHandler {

    /**
     * Lazily created by getInstance; the synchronized method keeps concurrent first calls from
     * building two handlers.
     */
    private static EEDataProcessingStatHandler handle = null;

    /**
     * Keyed by probeName + "_" + notificationType, for example probe "P1" with type "12" gives
     * "P1_12".
     */
    private Map<String, DataCollectionStatistics> probe_module_Map = new HashMap<String, DataCollectionStatistics>();

    /**
     * Type codes stored in the TYPE column; the shorter overloads record object (1).
     */
    public final int object = 1;
    public final int file = 2;
    public final int object_recevied_from_central = 3;

    public static synchronized EEDataProcessingStatHandler getInstance() {
        return handle == null ? (handle = new EEDataProcessingStatHandler()) : handle;
    }

    public void addorUpdateValue(String probeName, String notificationType) {
        addorUpdateValue(probeName, notificationType, 0);
    }

    public void addorUpdateValue(String probeName, String notificationType, long time) {
        addorUpdateValue(probeName, notificationType, time, object);
    }

    /**
     * Negative times are clamped to 0, so they add to the count but not to the total or maximum.
     */
    public void addorUpdateValue(String probeName, String notificationType, long time, int type) {
        if (time < 0) {
            time = 0;
        }
        String key = probeName + "_" + notificationType;
        if (probe_module_Map.containsKey(key)) {
            DataCollectionStatistics dpr = probe_module_Map.get(key);
            dpr.updateValue(time);
        } else {
            DataCollectionStatistics dpr = new DataCollectionStatistics(time, time, 1, notificationType, type, probeName);
            probe_module_Map.put(key, dpr);
        }
    }

    public Map getClonedProbeVsModuleMap() {
        Map<String, DataCollectionStatistics> clonedprobeMap = new HashMap<String, DataCollectionStatistics>(probe_module_Map);
        // Swapping in a new map means later updates go to the fresh map and never touch the
        // returned snapshot.
        probe_module_Map = new HashMap<String, DataCollectionStatistics>();
        return clonedprobeMap;
    }

    class DataCollectionStatistics implements Serializable {

        private long processingTime;
        private long maximumProcessingTime;
        private long moduleCount;
        private String module;
        private String probeName;
        private int type;

        public DataCollectionStatistics(long processingTime, long maximumProcessingTime, long moduleCount, String module, int type, String probeName) {
            this.processingTime = processingTime;
            this.maximumProcessingTime = maximumProcessingTime;
            this.moduleCount = moduleCount;
            this.module = module;
            this.type = type;
            this.probeName = probeName;
        }

        /**
         * For times 30, 50 and 10 the entry ends with count 3, total 90 and maximum 50.
         */
        public void updateValue(long time) {
            moduleCount += 1;
            processingTime += time;
            if (time > maximumProcessingTime) {
                maximumProcessingTime = time;
            }
        }

        public void addObject(Timestamp currTime) {
            DiagnosticsApiUtil dauObj = DiagnosticsApiUtil.getInstance();
            final Map<Integer, String> modulesMap = dauObj.getModulesMap();
            try {
                DataObject dataObj = DataAccess.constructDataObject();
                Row row = new Row("DataCollectionStatistics");
                // module holds a numeric string that is parsed and translated into a module name
                // through the diagnostics modules map.
                row.set("MODULE", modulesMap.get(Integer.parseInt(module)));
                row.set("COLLECTIONTIME", currTime);
                // The average is total over count, for example 90 / 3 = 30.
                row.set("AVGPROCESSTIME", ((int) (Math.round(processingTime / moduleCount))));
                row.set("MAXPROCESSTIME", maximumProcessingTime);
                row.set("COUNT", moduleCount);
                row.set("PROBENAME", probeName);
                row.set("TYPE", type);

                dataObj.addRow(row);
                DataAccess.add(dataObj);
            } catch (Exception e) {
                // A failed insert is only logged with data(), so the statistics for this entry are
                // dropped.
                DistributedLogManager.DISTERR.fail("Enterprise Data collection statistics :: Failed to insert a row in DB :: " + data(), e);
            }
        }

        public String data() {
            return "Probe={" + probeName + "}, module={" + module + "}, moduleCount={" + moduleCount + "},total processing time={" + processingTime + "},max processing time={" + maximumProcessingTime + "}";
        }

    }
}
