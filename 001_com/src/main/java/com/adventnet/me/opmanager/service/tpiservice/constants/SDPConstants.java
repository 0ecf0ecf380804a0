package com.adventnet.me.opmanager.service.tpiservice.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the help-desk integration: the stored setting of each form field, the asset
 * category classes, and what was learnt of the help desk server (its API level).
 */
public class SDPConstants {

    /** Setting key to form field of the help-desk settings. */
    public static final Map<String, String> SDP_PROPS_MAP;
    /** As SDP_PROPS_MAP, for the MSP help desk on the MSP central server. */
    public static final Map<String, String> SDP_MSP_OPM_MSP_PROPS;
    /** Setting key to form field of the MSP account and site tickets are raised in. */
    public static final Map<String, String> MSP_PROPS_MAP;
    /** Asset category of this product to the class that names the fields sent for it. */
    public static final Map<String, String> CATEGORY_CLASS_MAP;

    /** The help-desk build from which the V3 admin API is served. */
    public static final long SDP_V3_VERSION = 11000L;

    /** The help desk serves the V3 admin API (found by the version check). */
    public static boolean isSDPAdminApiV3 = false;
    /** The MSP help desk is of the newer API (found by the connection check). */
    public static boolean isLatestSDPMSP = false;
    /** The MSP help desk still needs its prerequisite configuration. */
    public static boolean showSDPMSPConfigAlert = false;

    static {
        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("ReopenTicket", "ReopenTicket");
        props.put("MergeAsset", "MergeAsset");
        props.put("AutoSync", "AutoSync");
        props.put("futureSync", "futureSync");
        props.put("deleteCIAuto", "deleteCIAuto");
        SDP_PROPS_MAP = Collections.unmodifiableMap(props);

        Map<String, String> mspCentralProps = new LinkedHashMap<String, String>();
        mspCentralProps.put("ReopenTicket", "ReopenTicket");
        mspCentralProps.put("AutoSync", "AutoSync");
        mspCentralProps.put("futureSync", "futureSync");
        mspCentralProps.put("deleteCIAuto", "deleteCIAuto");
        SDP_MSP_OPM_MSP_PROPS = Collections.unmodifiableMap(mspCentralProps);

        Map<String, String> mspProps = new LinkedHashMap<String, String>();
        mspProps.put("mspAccountName", "mspAccountName");
        mspProps.put("mspSiteName", "mspSiteName");
        MSP_PROPS_MAP = Collections.unmodifiableMap(mspProps);

        String pkg = "com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.";
        Map<String, String> categories = new LinkedHashMap<String, String>();
        categories.put("Server", pkg + "SDPAssetServer");
        categories.put("Desktop", pkg + "SDPAssetWorkstation");
        categories.put("Firewall", pkg + "SDPAssetFirewall");
        categories.put("Printer", pkg + "SDPAssetPrinter");
        categories.put("Router", pkg + "SDPAssetRouter");
        categories.put("Switch", pkg + "SDPAssetSwitch");
        categories.put("UPS", pkg + "SDPAssetUPS");
        categories.put("Unknown", pkg + "SDPAssetUnknown");
        CATEGORY_CLASS_MAP = Collections.unmodifiableMap(categories);
    }
}
