// Stand-in for the flow-analyzer API database helper: the user id and role of an API key, looked up in
// the program's "apicache" (ITOMCacheUtil).
package com.adventnet.netflow.api;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;

public class ApiDBUtil
{
    private static final ApiDBUtil INSTANCE = new ApiDBUtil();

    public static ApiDBUtil getInstance() { return INSTANCE; }

    /** The add-on's router id of a device address: none, the add-on is not installed. */
    public String getRID(String ipAddress) { return null; }

    /** The flow analyzer's licence details: none, the add-on is not installed. */
    public java.util.HashMap getLicenseInfo() { return new java.util.HashMap(); }

    private OpManagerAPICache get(String apiKey)
    {
        return apiKey == null ? null : (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", apiKey);
    }

    public long getuID(String apiKey)
    {
        OpManagerAPICache cache = get(apiKey);
        return cache == null ? -1L : cache.getUserId();
    }

    public String getUserRole(String apiKey)
    {
        OpManagerAPICache cache = get(apiKey);
        return (cache == null || cache.getUserRole() == null || cache.getUserRole().isEmpty()) ? null : cache.getUserRole().get(0);
    }

    /** The interface, its router's address, name and ID of a flow-analyzer interface: none, the add-on collects no flows. */
    public java.util.ArrayList getDevDetailsForDevDBoard(String interfaceID) { return new java.util.ArrayList(); }

    /** As getDevDetailsForDevDBoard, of a wireless access point: none. */
    public java.util.ArrayList getDevDetailsForWlcDBoard(String accessPointID) { return new java.util.ArrayList(); }

    /** The time zone of the key's user: the add-on keeps none, so the server's. */
    public String getTimeZone(String apiKey) { return java.util.TimeZone.getDefault().getID(); }
}
