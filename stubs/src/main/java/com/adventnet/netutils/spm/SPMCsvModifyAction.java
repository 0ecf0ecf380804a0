// Stand-in for the address-management add-on's switch port mapper import action (a sibling product, not
// installed here): its SNMP v3 settings table and its subnet list from a request.
package com.adventnet.netutils.spm;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SPMCsvModifyAction
{
    /** The v3 settings of the switch as the add-on keys them (the values of the given credential map). */
    public Hashtable getSnmpV3Settings(HashMap credMap, String deviceName)
    {
        Hashtable settings = new Hashtable();
        for (Object key : credMap.keySet()) {
            if (credMap.get(key) != null) {
                settings.put(key, credMap.get(key));
            }
        }
        settings.put("deviceName", deviceName);
        return settings;
    }

    /** The subnet addresses and masks of the request (subnetAddress / subnetMask, comma separated). */
    public static void constructParamList(Vector subAdd, Vector subMask, HttpServletRequest request)
    {
        String addresses = request.getParameter("subnetAddress");
        String masks = request.getParameter("subnetMask");
        if (addresses == null || masks == null) {
            return;
        }
        String[] addr = addresses.split(",");
        String[] mask = masks.split(",");
        for (int i = 0; i < addr.length && i < mask.length; i++) {
            subAdd.add(addr[i].trim());
            subMask.add(mask[i].trim());
        }
    }
}
