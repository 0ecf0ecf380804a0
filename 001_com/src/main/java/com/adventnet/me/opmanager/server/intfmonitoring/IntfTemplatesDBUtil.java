package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.nms.util.NmsUtil;

/**
 * Interface monitoring data of the interface templates and their interfaces.
 */
public class IntfTemplatesDBUtil {

    private static IntfTemplatesDBUtil instance = null;

    /** The names of the IF-MIB ifAdminStatus/ifOperStatus values 1 to 7. */
    private static final String[] STATUS_NAMES = {"Up", "Down", "Testing", "Unknown", "Dormant", "NotPresent", "LowerLayerDown"};

    public static synchronized IntfTemplatesDBUtil getInstance() {
        if (instance == null) {
            instance = new IntfTemplatesDBUtil();
        }
        return instance;
    }

    /** The (localized) name of an interface's admin or operational status; Unknown for none or a value out of range. */
    public String getIntfStatusString(Integer status) {
        if (status == null || status < 1 || status > STATUS_NAMES.length) {
            return NmsUtil.GetString("Unknown");
        }
        return NmsUtil.GetString(STATUS_NAMES[status - 1]);
    }

    /** Traffic in bits per second from the octets counted over deltaTime (ms). */
    public double calculateValueForTraffic(long octets, long deltaTime) {
        if (deltaTime <= 0) {
            return 0;
        }
        return (octets * 8.0 * 1000) / deltaTime;
    }

    /** Traffic (bits per second) as a percentage of the interface speed. */
    public double calculatePercentForUtilisation(double traffic, long speed) {
        if (speed <= 0) {
            return 0;
        }
        return (traffic * 100) / speed;
    }
}
