package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.Vector;

/**
 * Operations on many managed objects at once: deleting devices, mapping a WMI credential to a device
 * and carrying SNMP settings to a device and its child elements.
 */
public class BulkOperationsUtil {

    private static BulkOperationsUtil bulkOperationsUtil = null;

    private BulkOperationsUtil() {
    }

    public static synchronized BulkOperationsUtil getInstance() {
        if (bulkOperationsUtil == null) {
            bulkOperationsUtil = new BulkOperationsUtil();
        }
        return bulkOperationsUtil;
    }

    /** Deletes the device with its related data (DeleteObject); false when there is no such device. */
    public boolean deleteObject(String moName) {
        Long moID = MODBUtil.getInstance().getIdForMOName(moName);
        if (moID == null) {
            OpManagerLogger.printLog(2, "BulkOperationsUtil: no device " + moName + " to delete");
            return false;
        }
        new DeleteObject(moName, String.valueOf(moID)).deleteObjects();
        return ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(moName) == null;
    }

    /** Deletes each device named in the vector. */
    public void deleteObjects(Vector moNames) {
        for (Object moName : moNames) {
            deleteObject(String.valueOf(moName));
        }
    }

    /** Makes the credential the WMI credential of the device. */
    public void updateWMICredentialMap(Long moID, Long credentialID) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO WMICredentialMap (MOID, CREDENTIALID) VALUES (?, ?) ON CONFLICT (MOID) DO UPDATE SET CREDENTIALID = EXCLUDED.CREDENTIALID");
            ps.setLong(1, moID);
            ps.setLong(2, credentialID);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "BulkOperationsUtil: cannot map the WMI credential " + credentialID + " to " + moID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** Sets the SNMP properties on the device and on its interfaces. */
    public void updateSnmpPropForMOandChildElements(String moName, Properties snmpProps) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Vector names = new Vector();
        names.add(moName);
        names.addAll(topoAPI.getInterfacesOfNode(moName));
        for (Object name : names) {
            ManagedObject mo = topoAPI.getByName(String.valueOf(name));
            if (mo == null) {
                continue;
            }
            mo.setProperties(snmpProps);
            topoAPI.updateObject(mo, false, true);
        }
    }
}
