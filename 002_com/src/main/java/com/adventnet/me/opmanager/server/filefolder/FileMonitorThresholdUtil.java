package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;

/**
 * Threshold state of the file monitors. The "file modified" check counts the polls that found the
 * file changed; when its alarm is cleared or deleted the count starts again from zero.
 */
public class FileMonitorThresholdUtil {

    private static FileMonitorThresholdUtil util = null;

    private FileMonitorThresholdUtil() {
    }

    public static synchronized FileMonitorThresholdUtil getInstance() {
        if (util == null) {
            util = new FileMonitorThresholdUtil();
        }
        return util;
    }

    /** The entity is "FileMonitor_FileModified_<monitor id>". */
    public void updateFileModifiedThresh(String entity) {
        try {
            long monitorID = Long.parseLong(entity.substring(entity.lastIndexOf('_') + 1));
            FileMonitorDBUtil.getInstance().updateFileMonitorStatus(monitorID, "FileModified", SeverityInfo.getInstance().getClear(), 0, 0);
        } catch (NumberFormatException e) {
            OpManagerLogger.printErr(1, "FileMonitorThresholdUtil: no monitor id in the entity " + entity, e);
        }
    }
}
