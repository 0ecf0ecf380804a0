package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

/**
 * Keeps the Central server's copy of a probe's monitors in step: a probe sends the changed monitor
 * data to the Central server's module; a server that is no probe has no one to tell.
 */
public class MonitorNotifier
{
    /**
     * Sends the current status of the file/folder monitor monitorId (of the device deviceId) to the
     * Central server's module moduleID.
     */
    public static void sendFileFolderAlarm(Long monitorId, Long deviceId, int moduleID)
    {
        if (!NmsUtil.isProbe)
        {
            return;
        }
        try
        {
            DataObject dobj = new DataObject();
            dobj.setObjectData(DataAccess.get("filemonitorstatus", new Criteria(new Column("filemonitorstatus", "FILEMONITORID"), monitorId, QueryConstants.EQUAL)));
            NOCServerCommAPI.getInstance().sendData(dobj, moduleID, 1);
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.log("MonitorNotifier: cannot send the status of file monitor " + monitorId + " of device " + deviceId + " : " + e, 1);
        }
    }

    // The change the Central server's module applies (as NocModuleListener does): 0 adds the rows of
    // a data object, 1 updates them, 2 runs an update query, 3 deletes the rows a criteria selects.
    private static void send(Object change, int operation, int moduleID, int priority)
    {
        if (!NmsUtil.isProbe)
        {
            return;
        }
        DataObject dobj = new DataObject();
        dobj.setObjectData(change);
        dobj.setOperationType(operation);
        if (!NOCServerCommAPI.getInstance().sendData(dobj, moduleID, priority))
        {
            OpManagerLogger.DISTERR.log("MonitorNotifier: cannot queue operation " + operation + " for module " + moduleID, 1);
        }
    }

    /** Sends rows a probe added. */
    public static void sendData(com.adventnet.persistence.DataObject added, int moduleID)
    {
        send(added, 0, moduleID, 1);
    }

    /** Sends rows a probe changed: operation 0 added, 1 updated; at the given priority. */
    public static void sendData(com.adventnet.persistence.DataObject changed, int moduleID, int operation, int priority)
    {
        send(changed, operation, moduleID, priority);
    }

    /** Sends rows a probe updated. */
    public static void updateData(com.adventnet.persistence.DataObject updated, int moduleID)
    {
        send(updated, 1, moduleID, 1);
    }

    /** Sends an update query a probe ran. */
    public static void sendUpdateQuery(com.adventnet.ds.query.UpdateQuery updateQuery, int moduleID)
    {
        send(updateQuery, 2, moduleID, 1);
    }

    /** Sends the criteria of rows a probe deleted. */
    public static void sendDeleteCriteria(Criteria criteria, int moduleID)
    {
        sendDeleteCriteria(criteria, moduleID, 1);
    }

    public static void sendDeleteCriteria(Criteria criteria, int moduleID, int priority)
    {
        send(criteria, 3, moduleID, priority);
    }
}
