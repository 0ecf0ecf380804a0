package com.calvodex.opmanager.virtual.hyperv.poll;

import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.HashMap;
import java.util.Vector;

/**
 * Turns the WMI values a Hyper-V poll collected into the poll's value (its expression evaluated
 * over them) and stores the collected batch.
 */
public class HyperVStoreData {

    private ExpressionEvaluator evaluator = new ExpressionEvaluator();

    /**
     * A host value: instance from the row's Name (a CPU, disk or adapter), none otherwise.
     */
    public void insertHostData(HashMap valueHashMap, String collectDataName, PolledData pd, Vector expPostFix, CollectedInfo colInfo) {
        Object name = valueHashMap.get("Name");
        insert(valueHashMap, collectDataName, pd, expPostFix, colInfo, name == null ? "" : String.valueOf(name));
    }

    /**
     * A VM value: instance from the row's DeviceID (a virtual CPU), none otherwise.
     */
    public void insertVmData(HashMap valueHashMap, String collectDataName, PolledData pd, Vector expPostFix, CollectedInfo colInfo) {
        Object deviceId = valueHashMap.get("DeviceID");
        insert(valueHashMap, collectDataName, pd, expPostFix, colInfo, deviceId == null ? "" : String.valueOf(deviceId));
    }

    private void insert(HashMap valueHashMap, String collectDataName, PolledData pd, Vector expPostFix, CollectedInfo colInfo, String instance) {
        Double value = evaluator.evaluateExpr(expPostFix, valueHashMap);
        if (value == null) {
            colInfo.setErrorMessage(pd, "The expression of " + collectDataName + " has no value for " + valueHashMap);
            return;
        }
        // negative values (a counter that went back) are stored as 0
        colInfo.setValue(pd, Math.max(0.0, value), instance);
        VirtualLogger.logHyperVOut(4, "Hyper-V " + collectDataName + " of " + pd.getKey() + " : " + value + " instance " + instance);
    }

    public void storeCollectedInfo(CollectedInfo colInfo) {
        new StoreData(colInfo);
    }
}
