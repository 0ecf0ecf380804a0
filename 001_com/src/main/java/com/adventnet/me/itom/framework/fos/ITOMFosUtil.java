package com.adventnet.me.itom.framework.fos;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

/**
 * The failover (standby server) module: whether it is on, and switching it off when the licence no
 * longer allows it.
 */
public class ITOMFosUtil {

    private static ITOMFosUtil instance = null;

    public static synchronized ITOMFosUtil getInstance() {
        if (instance == null) {
            instance = new ITOMFosUtil();
        }
        return instance;
    }

    public boolean isMickeyFosEnabled() {
        return NmsUtil.failOver;
    }

    /** The virtual IP address the primary and standby servers share (FOS_VIRTUAL_IP setting), or null. */
    public String getVirtualIP() {
        return NmsUtil.getParameter("FOS_VIRTUAL_IP");
    }

    /** The host of the primary (FOS_PRIMARY_HOST) or the standby server (FOS_STANDBY_HOST), or null. */
    public String getFosHostName(boolean isPrimary) {
        return NmsUtil.getParameter(isPrimary ? "FOS_PRIMARY_HOST" : "FOS_STANDBY_HOST");
    }

    /** With "disableFosModule" set to true, switches the failover module off. */
    public void doFOSLicenseHandling(Properties props, boolean licenseChanged) {
        if ("true".equalsIgnoreCase(props.getProperty("disableFosModule"))) {
            NmsUtil.failOver = false;
            OpManagerLogger.printLog(3, "ITOMFosUtil: failover module disabled" + (licenseChanged ? " after the licence change" : ""));
        }
    }
}
