package com.calvodex.opmanager.vservers.util;

import com.adventnet.nms.util.CheckLicense;
import com.adventnet.nms.util.NmsUtil;

/**
 * Licence check of virtual device monitoring: vCenter/ESX and Hyper-V servers are discovered
 * only under a valid licence.
 */
public class VirtualDeviceLicense {

    /**
     * Returns null when the licence allows virtual devices, otherwise the message to show.
     */
    public static String getLicenseErrorMessage() {
        if (CheckLicense.getInstance().isLicenseValid()) {
            return null;
        }
        return NmsUtil.GetString("webclient.vimonitor.license.notallowed");
    }
}
