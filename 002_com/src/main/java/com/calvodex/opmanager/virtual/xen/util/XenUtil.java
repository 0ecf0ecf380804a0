package com.calvodex.opmanager.virtual.xen.util;

import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.opmanager.virtual.xen.XenServerObject;

import java.util.Map;

/**
 * XenServer helpers: the stored id of a server and the rescheduling of its inventory update.
 */
public class XenUtil {

    private static XenUtil xenUtil = null;

    private XenUtil() {
    }

    public static synchronized XenUtil getInstance() {
        if (xenUtil == null) {
            xenUtil = new XenUtil();
        }
        return xenUtil;
    }

    /**
     * The XENSERVER_ID of the server whose managed object is deviceName, or null.
     */
    public Long getXenServerID(String deviceName) {
        Map props = XenDBUtil.getInstance().getXenServerProps(deviceName);
        Object id = props.get("XENSERVER_ID");
        return id == null ? null : ((Number) id).longValue();
    }

    /**
     * Runs the server's inventory update (its XenServerObject) at timeToSchedule on the
     * XEN_REDISCOVERY scheduler.
     */
    public void scheduleXenRediscovery(String serverMO, long timeToSchedule) throws Exception {
        String schName = "XEN_REDISCOVERY";
        Scheduler sch = Scheduler.getScheduler(schName);
        if (sch == null) {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified(schName);
            if (maxThreadNo == -1) {
                maxThreadNo = 5;
            }
            sch = Scheduler.createScheduler(schName, maxThreadNo);
            sch.start();
        }
        sch.scheduleTask(XenServerObject.getInstance(serverMO), timeToSchedule);
    }
}
