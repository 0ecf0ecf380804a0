package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.DeleteObject;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

/**
 * Deletes devices by name, one after the other, each with its related data (DeleteObject).
 */
public class DeleteDevices {

    public int delete(String[] deviceNames) {
        return delete(null, deviceNames);
    }

    /**
     * @return 1 when every device is deleted, 0 when one is unknown or still present afterwards
     */
    public int delete(String userId, String[] deviceNames) {
        int result = 1;
        if (deviceNames == null) {
            return result;
        }
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (String deviceName : deviceNames) {
            long moID = MODBUtil.getInstance().getMoID(deviceName);
            if (moID == -1) {
                OpManagerLogger.printLog(1, "DeleteDevices: no device " + deviceName + " to delete, user " + userId);
                result = 0;
                continue;
            }
            new DeleteObject(deviceName, String.valueOf(moID)).deleteObjects();
            // External nodes are added back by DeleteObject, so only other devices must be gone.
            try {
                if (topoAPI.getByName(deviceName) != null && !DiscoveryUtil.isExternalNode(deviceName)) {
                    OpManagerLogger.printLog(1, "DeleteDevices: device " + deviceName + " not deleted, user " + userId);
                    result = 0;
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "DeleteDevices: cannot check the deletion of " + deviceName, e);
                result = 0;
            }
        }
        return result;
    }
}
