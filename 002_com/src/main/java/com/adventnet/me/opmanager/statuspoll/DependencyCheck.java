package com.adventnet.me.opmanager.statuspoll;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;

/**
 * Status-poll dependency: a device that depends on another (its "dependent" device, e.g. the
 * switch it hangs off) is neither polled nor alarmed as down while that device is down.
 */
public class DependencyCheck {

    /**
     * True when the device may be polled: it depends on no device, its device is not found, or
     * its device is not down.
     */
    public boolean checkDependency(OpManagerObject empObj, TopoAPI topoAPI) {
        String depends = empObj.getDependent();
        if (depends == null || depends.trim().length() == 0 || depends.equals(empObj.getName())) {
            return true;
        }
        try {
            ManagedObject dependsObj = topoAPI.getByName(depends);
            if (dependsObj instanceof OpManagerObject) {
                return checkDependency(empObj, (OpManagerObject) dependsObj, topoAPI);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "DependencyCheck: cannot read the dependent device " + depends + " of " + empObj.getName(), e);
        }
        return true;
    }

    /**
     * True when the device's own down state counts: the device it depends on (freshly polled)
     * is not down.
     */
    public boolean checkDependency(OpManagerObject empObj, OpManagerObject dependsObj, TopoAPI topoAPI) {
        if (dependsObj == null) {
            return true;
        }
        boolean dependsUp = dependsObj.getStatus() != SeverityInfo.getInstance().getCritical();
        if (!dependsUp) {
            OpManagerLogger.printLog(4, "DependencyCheck: " + empObj.getName() + " depends on " + dependsObj.getName() + ", which is down");
        }
        return dependsUp;
    }
}
