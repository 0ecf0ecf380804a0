package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;

/**
 * Helpers of the scheduled credential tests: the alarm a credential test raised for an entity.
 */
public class ScheduleTestCredentialUtil {

    private static ScheduleTestCredentialUtil util = null;

    public static synchronized ScheduleTestCredentialUtil getInstance() {
        if (util == null) {
            util = new ScheduleTestCredentialUtil();
        }
        return util;
    }

    /** The alarm of the entity, or null when there is none. */
    public Alert getAlert(String entity) {
        try {
            return ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert(entity);
        } catch (Exception e) {
            OpManagerLogger.printLog(3, "ScheduleTestCredentialUtil: no alarm for " + entity);
            return null;
        }
    }
}
