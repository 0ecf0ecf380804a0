package com.me.opmanager.extranet.remote.services.probe;

/**
 * Probe side of the central/probe link. Events and alarm operations are sent to the central server at
 * once when sendEventsImmediate is set, else they go with the next scheduled push.
 */
public class DistributedProbeUtil {

    public static boolean sendEventsImmediate = false;

    /**
     * The key the Central server gave this probe when it was registered (ExternalAuthKey, product
     * "opmee", key "authKey"); null when the probe has none.
     */
    public static String getAuthKey() {
        try {
            return com.adventnet.me.itom.framework.ITOMSecurityUtil.getInstance().getExternalAuthKey("opmee", "authKey", false);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "DistributedProbeUtil: cannot read the probe's key", e);
            return null;
        }
    }
}
