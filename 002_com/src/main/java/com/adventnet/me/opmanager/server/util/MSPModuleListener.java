/*
 * Applies a database change sent by the Central server to the probe's own data through DataAccess.
 * The operation type picks both the DataAccess call and the class the payload is cast to. Only
 * object data (data type 0) is handled; any other data type is logged and dropped. Failures are
 * logged and not rethrown, so the sender learns nothing of them.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

/**
 * The module listener of a probe of the MSP edition for the Central server's modules above 500: it applies the
 * change the Central server sends, as the operation type of the data tells (0 add, 1 update, 2 update query,
 * 3/4 delete).
 */
public class MSPModuleListener implements ModuleListener
{
    public void setRequest(DataObject dataObject)
    {
        // Data type 0 marks the payload as an object; any other type is skipped before the payload
        // is read.
        if(dataObject.getDataType() != 0)
        {
            OpManagerLogger.printLog(2, "MSPModuleListener: data of module " + dataObject.getNotificationType() + " is not an object, ignored");
            return;
        }
        Object incomingDO = dataObject.getObjectData();
        try
        {
            // A payload of the wrong class for its operation type throws ClassCastException, which
            // the catch below logs.
            switch(dataObject.getOperationType())
            {
                case 0:
                    DataAccess.add((com.adventnet.persistence.DataObject)incomingDO);
                    break;
                case 1:
                    DataAccess.update((com.adventnet.persistence.DataObject)incomingDO);
                    break;
                case 2:
                    DataAccess.update((UpdateQuery)incomingDO);
                    break;
                // Operation types 3 and 4 are handled alike: both delete the rows the Criteria
                // matches.
                case 3:
                case 4:
                    DataAccess.delete((Criteria)incomingDO);
                    break;
                default:
                    OpManagerLogger.printLog(2, "MSPModuleListener: operation " + dataObject.getOperationType() + " of module " + dataObject.getNotificationType() + " is not known");
            }
        }
        catch(Exception e)
        {
            OpManagerLogger.printErr(2, "MSPModuleListener: cannot apply the data of module " + dataObject.getNotificationType(), e);
        }
    }

    public int getModuleID()
    {
        return 0;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void shutDown()
    {
    }
}
