package com.adventnet.me.itom.framework;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constants of the product framework: each module a user may be given, to the key of its status in
 * the user's module map (the system setting of the same name turns the module on for the server).
 */
public class ITOMConstants
{
    public static final Map<String, String> MODULE_STATUS_KEY_MAP;

    static
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("OPM", "enableOPMModule");
        map.put("NCM", "enableNCMModule");
        map.put("NFA", "enableNFAModule");
        map.put("FWA", "enableFWAModule");
        map.put("IPAM", "enableIPAMModule");
        map.put("APM", "enableAPMModule");
        map.put("DPI", "enableDPIModule");
        MODULE_STATUS_KEY_MAP = Collections.unmodifiableMap(map);
    }
}
