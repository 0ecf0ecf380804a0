package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;

/**
 * The TCP services monitored on the devices (InetService objects of the topology, named
 * device_service_port).
 */
public class ServicesUtil {

    private static ServicesUtil servicesUtil = null;

    private ServicesUtil() {
    }

    public static synchronized ServicesUtil getInstance() {
        if (servicesUtil == null) {
            servicesUtil = new ServicesUtil();
        }
        return servicesUtil;
    }

    /**
     * After a service-down alarm is cleared or deleted by hand, the service (the alarm's entity) is
     * clear again and its failure count starts from zero.
     */
    public void manualClear(TopoAPI topoAPI, String entity) {
        if (topoAPI == null || entity == null) {
            return;
        }
        try {
            ManagedObject mo = topoAPI.checkOutIfAvailable(entity);
            if (mo == null) {
                return;
            }
            if (mo instanceof InetService) {
                mo.setStatus(SeverityInfo.getInstance().getClear());
                mo.setFailureCount(0);
                topoAPI.updateObject(mo, false, true);
            } else {
                topoAPI.unlock(mo);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ServicesUtil: cannot clear the service " + entity, e);
        }
    }
}
