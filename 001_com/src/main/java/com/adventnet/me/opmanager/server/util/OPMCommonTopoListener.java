package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;

/**
 * Passes devices added by discovery on to the other modules of the product: the configuration
 * manager (NCM) and the address manager (IPAM). The device is marked with the modules that are to
 * take it, which read these marks when they pick up new devices.
 */
public class OPMCommonTopoListener {

    private static OPMCommonTopoListener listener = null;

    private OPMCommonTopoListener() {
    }

    public static synchronized OPMCommonTopoListener getInstance() {
        if (listener == null) {
            listener = new OPMCommonTopoListener();
        }
        return listener;
    }

    /** Marks the device for NCM and/or IPAM ("true"/"false" each). */
    public void addDevicesToOtherModules(ManagedObject mo, String addToNCM, String addToIPAM) {
        if (mo == null) {
            return;
        }
        boolean ncm = "true".equalsIgnoreCase(addToNCM);
        boolean ipam = "true".equalsIgnoreCase(addToIPAM);
        if (ncm) {
            mo.setUserProperty("addToNCM", "true");
        }
        if (ipam) {
            mo.setUserProperty("addToIPAM", "true");
        }
        OpManagerLogger.printLog(4, "OPMCommonTopoListener: device " + mo.getName() + " for NCM : " + ncm + " , for IPAM : " + ipam);
    }
}
